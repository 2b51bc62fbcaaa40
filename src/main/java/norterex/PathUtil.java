package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Path string helpers.
 */
public final class PathUtil {

  private PathUtil() {
  }

  /**
   * @return the part after the last '/' or '\', such as "a.png" for "dir/a.png"
   */
  @NotNull
  public static String getFileName(@NotNull String path) {
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
}
