package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which items a table shows.
 */
public interface ItemFilter {
  boolean accept(@NotNull Object item);
}
