package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Where the host shows what a task that runs on is doing.
 */
public interface Progress {
  /**
   * Shows the message, or, for {@code null}, that the task has ended.
   */
  void setMessage(@Nullable String message);
}
