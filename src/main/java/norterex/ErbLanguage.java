/*
 * Describes ERB templates to LanguageSupport under the display name "Embedded Ruby Template", for
 * "erb" files. createLexer wraps the CharStream in an ErbLexer, and mapTokenType maps its many
 * integer token types onto markup-oriented kinds such as TAG, ATTRIB_NAME, ATTRIB_VALUE and
 * PLAIN_TEXT alongside the usual ones.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ErbLanguage extends LanguageSupport {

    public ErbLanguage() {
        super(LanguageId.Erb, "Embedded Ruby Template");
    }

    @Override
    public List getFileExtensions() {
        return List.of("erb");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new ErbLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Groups of lexer types share a kind: nine give TAG, seven give PUNCTUATION and six give
        // PLAIN_TEXT. Types 19, 25, 27, 28, 32 and 34 have no case and give INVALID, as does any
        // number outside 1 to 41.
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 10:
            case 20:
            case 22:
            case 29:
            case 36:
                return TokenKind.TAG;
            case 4:
                return TokenKind.COMMENT;
            case 6:
            case 12:
            case 14:
            case 16:
            case 24:
            case 31:
            case 38:
                return TokenKind.PUNCTUATION;
            case 7:
            case 8:
            case 21:
            case 26:
            case 33:
            case 39:
                return TokenKind.PLAIN_TEXT;
            case 9:
            case 40:
                return TokenKind.LITERAL;
            case 11:
            case 15:
            case 35:
            case 41:
                return TokenKind.WHITESPACE;
            case 13:
                return TokenKind.ATTRIB_NAME;
            case 17:
            case 18:
                return TokenKind.ATTRIB_VALUE;
            case 23:
            case 30:
            case 37:
                return TokenKind.STRING;
            default:
                return TokenKind.INVALID;
        }
    }
}
