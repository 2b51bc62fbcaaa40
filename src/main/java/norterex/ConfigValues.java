package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives configuration values by key or by section, subsection and key.
 */
public interface ConfigValues {
    Collection getValues(@NotNull String key) throws ConfigValueException;

    String getValue(@NotNull String section, @Nullable String subsection, @NotNull String key)
        throws ConfigValueException;
}
