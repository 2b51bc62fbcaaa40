/*
 * Describes Inno Setup scripts to LanguageSupport for "iss" files. createLexer wraps the
 * CharStream in an InnoSetupLexer, and mapTokenType translates its integer token types into
 * TokenKind values, including TITLE.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class InnoSetupLanguage extends LanguageSupport {

    public InnoSetupLanguage() {
        super(LanguageId.InnoSetup, "InnoSetup");
    }

    @Override
    public List getFileExtensions() {
        return List.of("iss");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new InnoSetupLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Every type from 1 to 15 has a case, and most kinds are reached by exactly two types,
        // such as 1 and 2 for TITLE; only KEYWORD comes from a single type, 9. Numbers outside 1
        // to 15 give INVALID.
        switch (tokenType) {
            case 1:
            case 2:
                return TokenKind.TITLE;
            case 3:
            case 13:
                return TokenKind.STRING;
            case 4:
            case 15:
                return TokenKind.LITERAL;
            case 5:
            case 14:
                return TokenKind.PUNCTUATION;
            case 6:
            case 11:
                return TokenKind.IDENTIFIER;
            case 7:
            case 12:
                return TokenKind.WHITESPACE;
            case 8:
            case 10:
                return TokenKind.COMMENT;
            case 9:
                return TokenKind.KEYWORD;
            default:
                return TokenKind.INVALID;
        }
    }
}
