/*
 * Describes C and C++ to LanguageSupport under the id CPP with the display name "C(++)", covering
 * seven extensions. createLexer wraps the CharStream in a CppLexer, and mapTokenType translates
 * that lexer's integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CppLanguage extends LanguageSupport {

    public CppLanguage() {
        super(LanguageId.CPP, "C(++)");
    }

    @Override
    public List getFileExtensions() {
        // One language entry serves headers and sources alike, so "h" files get the same lexer as
        // "cpp" files.
        return List.of("c", "cc", "cpp", "cxx", "cyc", "h", "ino");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new CppLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Six types give STRING, and two each give COMMENT and ESCAPE. Types 16 and 19 are listed
        // beside default, so they give INVALID just as any unlisted number does.
        switch (tokenType) {
            case 1:
                return TokenKind.PRAGMA_SHEBANG;
            case 2:
            case 3:
            case 4:
            case 13:
            case 14:
            case 17:
                return TokenKind.STRING;
            case 5:
                return TokenKind.LITERAL;
            case 6:
                return TokenKind.PUNCTUATION;
            case 7:
                return TokenKind.TYPE;
            case 8:
                return TokenKind.KEYWORD;
            case 9:
                return TokenKind.IDENTIFIER;
            case 10:
                return TokenKind.WHITESPACE;
            case 11:
            case 12:
                return TokenKind.COMMENT;
            case 15:
            case 18:
                return TokenKind.ESCAPE;
            case 16:
            case 19:
            default:
                return TokenKind.INVALID;
        }
    }
}
