/*
 * Wraps a BigInteger and prints it in base 10 with no grouping and a leading minus for negatives,
 * e.g. -1234567 as "-1234567".
 */
package norterex;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Prints a number as decimal digits.
 */
public final class NumberFormatter {
    private final BigInteger value;

    private NumberFormatter(BigInteger value) {
        this.value = value;
    }

    @NotNull
    public static NumberFormatter of(@NotNull BigInteger value) {
        return new NumberFormatter(value);
    }

    @NotNull
    public String format() {
        return value.toString(10);
    }
}
