/*
 * Wraps another Tokenizer so that its token boundaries are kept while the text becomes lower case.
 * The static table is filled once when the class loads. tokenize lets the delegate split the
 * original text, then pairs those boundaries with a same-length lower-cased copy through
 * TokenizedText.withText. Because the offsets are not shifted, they still index the lowered
 * string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LowerCaseTokenizer implements Tokenizer {

    // Maps each char to its lower case, where that is a single char
    private static final char[] lowerCaseTable = new char[65536];

    static {
        // Each of the 65536 UTF-16 code units is lowered alone through String.toLowerCase, which
        // uses the default locale.
        for (int ch = 0; ch <= 0xffff; ch ++) {
            var chArr = new char[] { (char) ch };
            var str = new String(chArr);
            var strLowerCase = str.toLowerCase();

            var chArrResult = strLowerCase.toCharArray();
            // A char whose lower case is longer than one char keeps itself; for example U+0130
            // lowers to two chars, "i" plus a combining dot, so it stays U+0130. This keeps the
            // length equal, which withText requires.
            lowerCaseTable[ch] = chArrResult.length == 1 ? chArrResult[0] : (char) ch;
        }
    }

    public static String toLowerCaseKeepingLength(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The mapping works per UTF-16 unit, so the result always has exactly s.length()
            // chars; "ABc" becomes "abc".
            chars[i] = lowerCaseTable[chars[i]];
        }
        return new String(chars);
    }

    private final Tokenizer delegate;

    public LowerCaseTokenizer(Tokenizer delegate) {
        this.delegate = delegate;
    }

    @Override
    public @Nullable TokenizedText tokenize(@NotNull String text, int fileType) {
        // Tokenizing the original text, not the lowered one, means the boundaries come from the
        // delegate as it sees the input.
        var tokenizedText = delegate.tokenize(text, fileType);
        // A null from the delegate passes straight through and no lowering is done.
        if (tokenizedText == null) return null;
        return TokenizedText.withText(toLowerCaseKeepingLength(text), tokenizedText);
    }

    @Override
    public String toString() {
        return "to-lower-case (" + delegate + ")";
    }
}
