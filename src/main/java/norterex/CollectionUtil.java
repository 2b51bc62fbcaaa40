package norterex;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

  private CollectionUtil() {
  }

  /**
   * Makes {@code target} hold the elements of {@code source}.
   */
  public static void replace(@NotNull Collection target, @NotNull Collection source) {
    target.clear();
    target.addAll(source);
  }

  /**
   * @throws IndexOutOfBoundsException if the list is empty
   */
  public static Object getFirst(@NotNull List list) {
    return list.get(0);
  }
}
