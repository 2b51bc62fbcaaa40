package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Logs where the program's classes are loaded from.
 */
public final class ClassLoaderInfo {

  private ClassLoaderInfo() {
  }

  public static void log(@NotNull ClassLoader classLoader, @NotNull Logger log) {
    log.debug("Class loader: " + classLoader);
    log.debug("Class path: " + System.getProperty("java.class.path"));
  }
}
