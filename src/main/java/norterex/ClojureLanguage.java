/*
 * Describes Clojure to LanguageSupport by passing the Clojure id and display name to the
 * superclass constructor. getFileExtensions lists the single extension "clj". createLexer wraps
 * the given CharStream in a ClojureLexer, and mapTokenType turns that lexer's integer token types
 * into TokenKind values.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class ClojureLanguage extends LanguageSupport {

    public ClojureLanguage() {
        super(LanguageId.Clojure, "Clojure");
    }

    @Override
    public List getFileExtensions() {
        return List.of("clj");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new ClojureLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Types 1 to 6 each get their own kind; any other number, including 0 or a negative, falls
        // to INVALID.
        switch (tokenType) {
            case 1:
                return TokenKind.COMMENT;
            case 2:
                return TokenKind.STRING;
            case 3:
                return TokenKind.LITERAL;
            case 4:
                return TokenKind.PUNCTUATION;
            case 5:
                return TokenKind.IDENTIFIER;
            case 6:
                return TokenKind.WHITESPACE;
            default:
                return TokenKind.INVALID;
        }
    }
}
