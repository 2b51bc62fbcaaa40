/*
 * Holds a text together with the start offset of each token and, optionally, each token's end
 * offset. A TokenVisitor walks the tokens, receiving the shared text and each token's half-open
 * range. withText swaps in a different text of the same length while keeping the same boundary
 * arrays, as LowerCaseTokenizer does.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TokenizedText {

    public static TokenizedText withText(String text, TokenizedText tokenizedText) {
        // The lengths must match so that offsets computed for the old text still fall inside the
        // new one. The boundary arrays are shared with the source object, not copied.
        ArgChecks.check(text.length() == tokenizedText.text.length());
        return new TokenizedText(text, tokenizedText.tokenStarts, tokenizedText.tokenEnds);
    }

    private final String text;
    private final int[] tokenStarts;
    /**
     * When null, each token's end is derived from the next start; see forEachTokenInRange.
     */
    @Nullable
    private final int[] tokenEnds;

    public TokenizedText(@NotNull String text, @NotNull int[] tokenStarts, @Nullable int[] tokenEnds) {
        // When explicit ends exist, there must be exactly one per start.
        ArgChecks.check(tokenEnds == null || tokenStarts.length == tokenEnds.length);
        this.text = text;

        this.tokenStarts = tokenStarts;
        this.tokenEnds = tokenEnds;
    }

    /**
     * No range check is made here, so an index outside 0 to getTokenCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getTokenStart(int tokenNumber) {
        return tokenStarts[tokenNumber];
    }

    public void forEachToken(TokenVisitor visitor) {
        forEachTokenInRange(0, tokenStarts.length, visitor);
    }

    // Without explicit ends, a token ends where the next one starts
    public void forEachTokenInRange(int fromToken, int toToken, TokenVisitor visitor) {
        // Worked example without ends: text "ab cd" with starts {0, 2, 3} gives the ranges [0,2),
        // [2,3) and [3,5). The last token runs to text.length(), which is 5.
        for (int i = fromToken; i < toToken; i++) {
            int tokenStart = tokenStarts[i];
            int tokenEnd;
            if (tokenEnds != null) {
                tokenEnd = tokenEnds[i];
            } else {
                if (i < tokenStarts.length - 1) {
                    tokenEnd = tokenStarts[i + 1];
                } else {
                    tokenEnd = text.length();
                }
            }
            // The visitor's false return ends the walk at once, and the remaining tokens are
            // skipped.
            if (!visitor.token(text, i, tokenStart, tokenEnd)) return;
        }
    }

    /**
     * The count comes from tokenStarts, which is also the bound used by forEachToken.
     */
    public int getTokenCount() {
        return tokenStarts.length;
    }

    public String getText() {
        return text;
    }
}
