/*
 * Hands out loggers with no writer and debug off, so every call on them returns without output.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Creates loggers that drop everything.
 */
public final class NullLogFactory implements LogFactory {
  @Override
  @NotNull
  public Logger getLogger(@NotNull String name) {
    return new Logger(name, null, false);
  }
}
