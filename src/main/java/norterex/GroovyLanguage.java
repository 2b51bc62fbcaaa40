/*
 * Describes Groovy to LanguageSupport for "groovy" and "gradle" files, so build scripts get the
 * same lexer. createLexer wraps the CharStream in a GroovyLexer, and mapTokenType translates its
 * integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class GroovyLanguage extends LanguageSupport {

    public GroovyLanguage() {
        super(LanguageId.Groovy, "Groovy");
    }

    @Override
    public List getFileExtensions() {
        return List.of("gradle", "groovy");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new GroovyLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        switch (tokenType) {
            case 1:
            case 2:
                return TokenKind.STRING;
            case 3:
                return TokenKind.LITERAL;
            case 13:
                return TokenKind.PRAGMA_SHEBANG;
            case 4:
            case 15:
                return TokenKind.PUNCTUATION;
            case 6:
                return TokenKind.TYPE;
            case 7:
                return TokenKind.KEYWORD;
            case 5:
            case 9:
                return TokenKind.IDENTIFIER;
            case 10:
            case 16:
                return TokenKind.WHITESPACE;
            case 11:
            case 12:
                return TokenKind.COMMENT;
            case 14:
                return TokenKind.STRING_INTERPOLATION;
            default:
                return TokenKind.INVALID;
        }
    }
}
