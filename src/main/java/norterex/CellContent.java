package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The text of a table cell, built from segments.
 */
public interface CellContent {
  void append(@NotNull TextSegment segment);

  void append(@NotNull String text);
}
