package norterex;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * System properties of the program.
 */
public final class SystemProps {

  private SystemProps() {
  }

  /**
   * Takes the environment variables named after the prefix as system properties that are not set
   * on the command line, so that programs started by git or by another program of the client see
   * them too: for the prefix "norterex", NORTEREX_SETTINGS becomes "norterex.settings".
   */
  public static void initialize(@NotNull String prefix) {
    final String envPrefix = prefix.toUpperCase(Locale.ROOT) + "_";
    for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
      final String name = entry.getKey();
      if (name.startsWith(envPrefix)) {
        final String key = prefix + "." + name.substring(envPrefix.length()).toLowerCase(Locale.ROOT).replace('_', '.');
        if (System.getProperty(key) == null) {
          System.setProperty(key, entry.getValue());
        }
      }
    }
  }
}
