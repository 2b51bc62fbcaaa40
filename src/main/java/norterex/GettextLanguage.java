/*
 * Describes Gettext catalogs to LanguageSupport for "po" and "pot" files. createLexer wraps the
 * CharStream in a GettextLexer, and mapTokenType translates its integer token types into TokenKind
 * values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class GettextLanguage extends LanguageSupport {

    public GettextLanguage() {
        super(LanguageId.Gettext, "Gettext");
    }

    @Override
    public List getFileExtensions() {
        return List.of("po", "pot");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new GettextLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 4, 7 and 8 give STRING. Types 6 and 10 are listed beside default, so they give
        // INVALID just like any unlisted number.
        switch (tokenType) {
            case 1:
                return TokenKind.COMMENT;
            case 2:
                return TokenKind.ANNOTATION;
            case 3:
                return TokenKind.KEYWORD;
            case 4:
            case 7:
            case 8:
                return TokenKind.STRING;
            case 5:
                return TokenKind.WHITESPACE;
            case 9:
                return TokenKind.ESCAPE;
            case 6:
            case 10:
            default:
                return TokenKind.INVALID;
        }
    }
}
