package norterex;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Finds resources that ship with the program.
 */
public final class ResourceUtil {

  private ResourceUtil() {
  }

  /**
   * @return the resource at the absolute path, or {@code null} if there is none
   */
  @Nullable
  public static URL getResource(Class<?> anchor, String path) {
    return anchor.getResource(path);
  }
}
