/*
 * Describes CSS to LanguageSupport. It registers the extensions "css", "css-kw" and "css-str", all
 * handled by one CssLexer that wraps the CharStream, and mapTokenType translates that lexer's
 * integer token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CssLanguage extends LanguageSupport {

    public CssLanguage() {
        super(LanguageId.CSS, "CSS");
    }

    @Override
    public List getFileExtensions() {
        return List.of("css", "css-kw", "css-str");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new CssLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 1 to 7 each map to a distinct kind; any other number gives INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.STRING;
            case 2:
                return TokenKind.LITERAL;
            case 3:
                return TokenKind.PUNCTUATION;
            case 4:
                return TokenKind.KEYWORD;
            case 5:
                return TokenKind.IDENTIFIER;
            case 6:
                return TokenKind.WHITESPACE;
            case 7:
                return TokenKind.COMMENT;
            default:
                return TokenKind.INVALID;
        }
    }
}
