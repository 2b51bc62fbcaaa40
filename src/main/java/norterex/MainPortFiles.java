package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The files in the settings directory through which the running main process tells its main port.
 * The main process holds a lock on the main port file while it runs.
 */
public final class MainPortFiles {

  private MainPortFiles() {
  }

  @NotNull
  public static Path getMainPortFile(@NotNull Installation installation) {
    return installation.getSettingsDir().resolve("port");
  }

  @NotNull
  public static Path getStartupLockFile(@NotNull Installation installation) {
    return installation.getSettingsDir().resolve("startup.lock");
  }

  /**
   * @return the file that exists once the main process has passed the lock and written its port
   */
  @NotNull
  public static Path getPostLockFile(@NotNull Path lockFile) {
    return lockFile.resolveSibling(lockFile.getFileName() + ".post");
  }

  public static int readMainPort(@NotNull Installation installation) throws IOException {
    final String text = Files.readString(getMainPortFile(installation)).trim();
    try {
      return Integer.parseInt(text);
    }
    catch (NumberFormatException e) {
      throw new IOException("Invalid main port: " + text, e);
    }
  }
}
