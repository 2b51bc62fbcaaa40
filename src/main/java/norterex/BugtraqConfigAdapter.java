/*
 * Adapts a ConfigSource to the ConfigValues interface by passing lookups straight through, so that
 * callers deal with one exception type, ConfigValueException.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BugtraqConfigAdapter implements ConfigValues {

    private final ConfigSource config;

    public BugtraqConfigAdapter(ConfigSource config) {
        this.config = config;
    }

    @Override
    public Collection getValues(@NotNull String key)
        throws ConfigValueException {
        // Only runtime exceptions are wrapped here, while getValue below wraps any Exception from
        // its lookup.
        try {
            return config.getValues(key);
        } catch (RuntimeException e) {
            throw new ConfigValueException(e);
        }
    }

    @Override
    public String getValue(@NotNull String section, @Nullable String subsection, @NotNull String key)
        throws ConfigValueException {
        try {
            return config.getString(section, subsection, key);
        } catch (Exception e) {
            throw new ConfigValueException(e);
        }
    }
}
