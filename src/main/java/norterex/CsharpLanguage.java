/*
 * Describes C# to LanguageSupport for "cs" files. createLexer wraps the CharStream in a
 * CsharpLexer, and mapTokenType collapses that lexer's many integer token types into a smaller set
 * of TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CsharpLanguage extends LanguageSupport {

    public CsharpLanguage() {
        super(LanguageId.Csharp, "C#");
    }

    @Override
    public List getFileExtensions() {
        return List.of("cs");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new CsharpLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Many lexer types share one kind: twenty of them give STRING, five give ESCAPE and three
        // give STRING_INTERPOLATION. Types 4, 12, 15, 17, 22 and 41 have no case, so they give
        // INVALID, as does anything above 50.
        switch (tokenType) {
            case 1:
                return TokenKind.PRAGMA_SHEBANG;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 31:
            case 33:
            case 36:
            case 38:
            case 44:
            case 47:
            case 48:
            case 49:
            case 50:
                return TokenKind.STRING;
            case 10:
            case 25:
            case 27:
            case 32:
            case 35:
                return TokenKind.ESCAPE;
            case 11:
            case 42:
                return TokenKind.LITERAL;
            case 13:
            case 43:
                return TokenKind.PUNCTUATION;
            case 14:
            case 45:
                return TokenKind.TYPE;
            case 16:
                return TokenKind.KEYWORD;
            case 18:
            case 40:
                return TokenKind.IDENTIFIER;
            case 19:
            case 20:
            case 46:
                return TokenKind.WHITESPACE;
            case 21:
            case 39:
                return TokenKind.COMMENT;
            case 30:
            case 34:
            case 37:
                return TokenKind.STRING_INTERPOLATION;
            default:
                return TokenKind.INVALID;
        }
    }
}
