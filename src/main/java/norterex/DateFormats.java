package norterex;

import java.text.DateFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Sets up date formats the same way everywhere.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /**
     * Makes the format parse strictly, so that a value such as "2024-02-30" fails instead of rolling over.
     *
     * @param format the format to set up
     * @return the same format
     */
    @NotNull
    public static DateFormat configure(@NotNull DateFormat format) {
        format.setLenient(false);
        return format;
    }
}
