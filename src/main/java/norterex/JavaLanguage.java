/*
 * Describes Java to LanguageSupport for "java" files. createLexer wraps the CharStream in a
 * JavaLexer, and mapTokenType maps its integer token types to TokenKind values. Unlike the other
 * mappings, it splits strings and comments into separate start/end and content kinds.
 */
package norterex;

import java.util.List;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;

final class JavaLanguage extends LanguageSupport {

    public JavaLanguage() {
        super(LanguageId.Java, "Java");
    }

    @Override
    public List getFileExtensions() {
        return List.of("java");
    }

    @Override
    protected Lexer createLexer(CharStream stream) {
        return new JavaLexer(stream);
    }

    @Override
    protected TokenKind mapTokenType(int tokenType) {
        // Every type from 1 to 44 has a case. Strings are reported as STRING_START_END delimiters,
        // STRING_CONTENT, ESCAPE and STRING_INTERPOLATION pieces, and comments as
        // COMMENT_START_END and COMMENT_CONTENT. Types 23, 28 and 31 give INVALID explicitly, the
        // same result that default gives for numbers outside 1 to 44.
        switch (tokenType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 19:
            case 24:
            case 29:
            case 33:
            case 34:
            case 37:
                return TokenKind.STRING_START_END;
            case 5:
            case 38:
                return TokenKind.LITERAL;
            case 6:
            case 39:
                return TokenKind.PUNCTUATION;
            case 8:
            case 41:
                return TokenKind.TYPE;
            case 9:
            case 42:
                return TokenKind.KEYWORD;
            case 10:
                return TokenKind.ANNOTATION;
            case 7:
            case 11:
            case 40:
            case 43:
                return TokenKind.IDENTIFIER;
            case 22:
            case 27:
            case 30:
                return TokenKind.ESCAPE;
            case 23:
            case 28:
            case 31:
                return TokenKind.INVALID;
            case 14:
            case 44:
                return TokenKind.WHITESPACE;
            case 12:
            case 13:
            case 15:
            case 17:
            case 35:
            case 36:
                return TokenKind.COMMENT_START_END;
            case 21:
            case 26:
                return TokenKind.STRING_CONTENT;
            case 16:
            case 18:
                return TokenKind.COMMENT_CONTENT;
            case 20:
            case 25:
            case 32:
                return TokenKind.STRING_INTERPOLATION;
            default:
                return TokenKind.INVALID;
        }
    }
}
