/*
 * Describes HTML to LanguageSupport for "htm", "html" and "xhtml" files. createLexer wraps the
 * CharStream in an HtmlLexer, and mapTokenType maps its integer token types onto markup kinds such
 * as TAG, ATTRIB_NAME and ATTRIB_VALUE, plus CODE and the usual lexical kinds.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class HtmlLanguage extends LanguageSupport {

    public HtmlLanguage() {
        super(LanguageId.HTML, "HTML");
    }

    @Override
    public List getFileExtensions() {
        return List.of("htm", "html", "xhtml");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new HtmlLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 3 and 20 give CODE, while 24, 25 and 26 give TYPE, KEYWORD and IDENTIFIER
        // respectively. Types 6, 9, 13 and 17 have no case and give INVALID, as does any number
        // outside 1 to 29.
        switch (tokenType) {
            case 1:
            case 8:
            case 18:
                return TokenKind.TAG;
            case 2:
            case 27:
            case 28:
                return TokenKind.COMMENT;
            case 3:
            case 20:
                return TokenKind.CODE;
            case 4:
            case 10:
            case 12:
            case 14:
            case 23:
                return TokenKind.PUNCTUATION;
            case 5:
            case 19:
                return TokenKind.PLAIN_TEXT;
            case 21:
                return TokenKind.STRING;
            case 7:
                return TokenKind.ESCAPE;
            case 24:
                return TokenKind.TYPE;
            case 26:
                return TokenKind.IDENTIFIER;
            case 11:
                return TokenKind.ATTRIB_NAME;
            case 15:
            case 16:
                return TokenKind.ATTRIB_VALUE;
            case 25:
                return TokenKind.KEYWORD;
            case 22:
                return TokenKind.LITERAL;
            case 29:
                return TokenKind.WHITESPACE;
            default:
                return TokenKind.INVALID;
        }
    }
}
