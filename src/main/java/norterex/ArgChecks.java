package norterex;

/**
 * Argument checks.
 */
public final class ArgChecks {

    private ArgChecks() {
    }

    /**
     * @param condition what the caller requires of its arguments
     * @throws IllegalArgumentException if {@code condition} is {@code false}
     */
    public static void check(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}
