package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Learns that a task failed.
 */
public interface Callbacks {
  /** Ignores failures. */
  Callbacks none = e -> {
  };

  void failed(@NotNull Exception e);
}
