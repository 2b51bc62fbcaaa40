/*
 * Describes Windows batch scripts to LanguageSupport under the id Cmd, for both "bat" and "cmd"
 * files. createLexer wraps the CharStream in a CmdLexer, and mapTokenType translates its integer
 * token types into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class CmdLanguage extends LanguageSupport {

    public CmdLanguage() {
        super(LanguageId.Cmd, "Cmd");
    }

    @Override
    public List getFileExtensions() {
        return List.of("bat", "cmd");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new CmdLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Several lexer types share one kind: 2 and 11 give PARAMETER, 3 and 12 give VARIABLE, and
        // 4, 10 and 13 all give STRING. Numbers outside 1 to 13 give INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.COMMENT;
            case 2:
            case 11:
                return TokenKind.PARAMETER;
            case 3:
            case 12:
                return TokenKind.VARIABLE;
            case 4:
            case 10:
            case 13:
                return TokenKind.STRING;
            case 5:
                return TokenKind.LITERAL;
            case 6:
                return TokenKind.PUNCTUATION;
            case 7:
                return TokenKind.KEYWORD;
            case 8:
                return TokenKind.IDENTIFIER;
            case 9:
                return TokenKind.WHITESPACE;
            default:
                return TokenKind.INVALID;
        }
    }
}
