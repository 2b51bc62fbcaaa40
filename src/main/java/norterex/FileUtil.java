package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File helpers.
 */
public final class FileUtil {

  private FileUtil() {
  }

  /**
   * @return the parent of the path, or {@code null} for {@code null} or a root
   */
  @Nullable
  public static Path getParent(@Nullable Path path) {
    return path != null ? path.toAbsolutePath().getParent() : null;
  }

  public static void createDirectories(@NotNull Path dir) throws IOException {
    Files.createDirectories(dir);
  }
}
