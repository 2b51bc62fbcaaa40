package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration, such as a Git config file, that values are read from.
 */
public interface ConfigSource {
    Collection getValues(@NotNull String key);

    String getString(@NotNull String section, @Nullable String subsection, @NotNull String key) throws Exception;
}
