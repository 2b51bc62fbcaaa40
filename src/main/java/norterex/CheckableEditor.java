package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An editor whose value is checked whenever it changes.
 */
public interface CheckableEditor {
  void addModifyListener(@NotNull Runnable listener);
}
