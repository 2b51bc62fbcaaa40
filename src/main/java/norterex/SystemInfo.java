/*
 * Writes three debug lines to the log: the Java version and vendor, the operating system's name,
 * version and architecture, and the installation's settings and install directories.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Logs what the program runs on.
 */
public final class SystemInfo {

  private SystemInfo() {
  }

  public static void log(@NotNull Installation installation, @NotNull Logger log) {
    log.debug("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ") on "
              + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
    log.debug("Settings directory: " + installation.getSettingsDir());
    log.debug("Install directory: " + installation.getInstallDir());
  }
}
