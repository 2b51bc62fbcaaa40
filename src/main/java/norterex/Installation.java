package norterex;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

/**
 * Where the program is installed and where it keeps its settings. The system properties
 * "norterex.settings" and "norterex.install" override the defaults.
 */
public final class Installation {
  private final Path settingsDir;
  private final Path installDir;

  private Installation(Path settingsDir, Path installDir) {
    this.settingsDir = settingsDir;
    this.installDir = installDir;
  }

  /**
   * @param settingsName the name of the settings directory below the user's configuration directory
   */
  @NotNull
  public static Installation create(@NotNull String settingsName, @NotNull Path installDir) {
    final String settings = System.getProperty("norterex.settings");
    final Path settingsDir = settings != null
                             ? Paths.get(settings)
                             : Paths.get(System.getProperty("user.home"), ".config", settingsName);
    return new Installation(settingsDir.toAbsolutePath(), installDir);
  }

  /**
   * @return the install directory: the program's jar lies in its "lib" directory
   */
  @NotNull
  public static Path getDefaultDir() {
    final String dir = System.getProperty("norterex.install");
    if (dir != null) {
      return Paths.get(dir).toAbsolutePath();
    }
    try {
      final Path code = Paths.get(Installation.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return code.getParent().getParent();
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  @NotNull
  public Path getSettingsDir() {
    return settingsDir;
  }

  @NotNull
  public Path getInstallDir() {
    return installDir;
  }
}
