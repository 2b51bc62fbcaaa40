package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Removes the surrounding whitespace, so that stored values such as " 42 " read as "42".
     *
     * @param s the string or {@code null}
     * @return the trimmed string, or {@code null} for {@code null}
     */
    @Nullable
    public static String normalize(@Nullable String s) {
        return s != null ? s.trim() : null;
    }

    @NotNull
    public static String notNull(@Nullable String s) {
        return s != null ? s : "";
    }

    /**
     * Splits at every occurrence of the separator.
     *
     * @param s         the string to split
     * @param separator the separator
     * @param skipEmpty whether empty parts are left out
     * @return the parts in order
     */
    @NotNull
    public static List<String> split(@NotNull String s, @NotNull String separator, boolean skipEmpty) {
        final List<String> parts = new ArrayList<>();
        int from = 0;
        while (true) {
            final int index = s.indexOf(separator, from);
            final String part = s.substring(from, index < 0 ? s.length() : index);
            if (!skipEmpty || !part.isEmpty()) {
                parts.add(part);
            }
            if (index < 0) {
                return parts;
            }
            from = index + separator.length();
        }
    }
}
