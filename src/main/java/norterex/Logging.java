package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out loggers from the factory set up at start; until then they drop everything.
 */
public final class Logging {
  private static LogFactory factory = new NullLogFactory();

  private Logging() {
  }

  public static void setFactory(@NotNull LogFactory factory) {
    Logging.factory = factory;
  }

  @NotNull
  public static Logger getLogger(@NotNull String name) {
    return factory.getLogger(name);
  }
}
