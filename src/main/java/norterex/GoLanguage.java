/*
 * Describes Go to LanguageSupport for "go" files. createLexer wraps the CharStream in a GoLexer,
 * and mapTokenType translates that lexer's integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class GoLanguage extends LanguageSupport {

    public GoLanguage() {
        super(LanguageId.Go, "Go");
    }

    @Override
    public List getFileExtensions() {
        return List.of("go");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new GoLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 1 to 7 each get a distinct kind, while 8 and 9 both give COMMENT. Any other number
        // gives INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.STRING;
            case 2:
                return TokenKind.LITERAL;
            case 3:
                return TokenKind.PUNCTUATION;
            case 4:
                return TokenKind.TYPE;
            case 5:
                return TokenKind.KEYWORD;
            case 6:
                return TokenKind.IDENTIFIER;
            case 7:
                return TokenKind.WHITESPACE;
            case 8:
            case 9:
                return TokenKind.COMMENT;
            default:
                return TokenKind.INVALID;
        }
    }
}
