/*
 * Describes Forth to LanguageSupport for "forth" and "fs" files. createLexer wraps the CharStream
 * in a ForthLexer, and mapTokenType translates its few integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ForthLanguage extends LanguageSupport {

    public ForthLanguage() {
        super(LanguageId.Forth, "Forth");
    }

    @Override
    public List getFileExtensions() {
        return List.of("forth", "fs");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new ForthLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 5 and 6 both give COMMENT. Numbers outside 1 to 6 give INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.LITERAL;
            case 2:
                return TokenKind.PUNCTUATION;
            case 3:
                return TokenKind.IDENTIFIER;
            case 4:
                return TokenKind.WHITESPACE;
            case 5:
            case 6:
                return TokenKind.COMMENT;
            default:
                return TokenKind.INVALID;
        }
    }
}
