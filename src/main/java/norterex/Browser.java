package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Opens pages in the system browser, or in the command that the system property "norterex.browser"
 * names.
 */
public final class Browser {

  private Browser() {
  }

  public static void open(@NotNull String url) {
    final String command = System.getProperty("norterex.browser", Platform.isWindows() ? "explorer" : Platform.isMac() ? "open" : "xdg-open");
    try {
      new ProcessBuilder(command, url).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }
    catch (IOException e) {
      Logging.getLogger("browser").error("Could not open " + url, e);
    }
  }
}
