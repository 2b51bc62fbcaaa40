/*
 * Describes Dart to LanguageSupport for "dart" files. createLexer wraps the CharStream in a
 * DartLexer, and mapTokenType translates that lexer's integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class DartLanguage extends LanguageSupport {

    public DartLanguage() {
        super(LanguageId.Dart, "Dart");
    }

    @Override
    public List getFileExtensions() {
        return List.of("dart");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new DartLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 1 to 8 each get their own kind, type 6 giving ANNOTATION. Types 9 and 10 both give
        // COMMENT, and any other number gives INVALID.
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
                return TokenKind.ANNOTATION;
            case 7:
                return TokenKind.IDENTIFIER;
            case 8:
                return TokenKind.WHITESPACE;
            case 9:
            case 10:
                return TokenKind.COMMENT;
            default:
                return TokenKind.INVALID;
        }
    }
}
