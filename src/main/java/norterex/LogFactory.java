package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the loggers that {@link Logging} hands out.
 */
public interface LogFactory {
  @NotNull
  Logger getLogger(@NotNull String name);
}
