package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Splits a text into tokens.
 */
public interface Tokenizer {
    /**
     * @return the tokens, or {@code null} if this tokenizer can't handle the text
     */
    @Nullable
    TokenizedText tokenize(@NotNull String text, int fileType);
}
