/*
 * Describes Crystal to LanguageSupport for "cr" files. createLexer wraps the CharStream in a
 * CrystalLexer, and mapTokenType translates that lexer's integer token types into TokenKind
 * values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CrystalLanguage extends LanguageSupport {

    public CrystalLanguage() {
        super(LanguageId.Crystal, "Crystal");
    }

    @Override
    public List getFileExtensions() {
        return List.of("cr");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new CrystalLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 1 to 8 each map to a distinct kind, with 1 giving WHITESPACE and 8 giving
        // STRING_INTERPOLATION. Any other number gives INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.WHITESPACE;
            case 2:
                return TokenKind.COMMENT;
            case 3:
                return TokenKind.STRING;
            case 4:
                return TokenKind.LITERAL;
            case 5:
                return TokenKind.PUNCTUATION;
            case 6:
                return TokenKind.KEYWORD;
            case 7:
                return TokenKind.IDENTIFIER;
            case 8:
                return TokenKind.STRING_INTERPOLATION;
            default:
                return TokenKind.INVALID;
        }
    }
}
