/*
 * Collects text segments in order, each with an optional font and color, and provides both their
 * joined plain text and a way to paint them with a GC. TableView keeps one for each renderer cell
 * and calls paint from its PaintItem listener.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Collects the segments of a cell's text and paints them.
 */
public final class TextBuilder implements CellContent {
  private final List<TextSegment> segments = new ArrayList<>();

  @Override
  public void append(@NotNull TextSegment segment) {
    segments.add(segment);
  }

  @Override
  public void append(@NotNull String text) {
    segments.add(new TextSegment(text, null, null));
  }

  public void append(@NotNull String text, @NotNull ThemeColor color) {
    // The color is looked up on the current display, so this is meant for the UI thread, where
    // getCurrent is not null.
    segments.add(new TextSegment(text, null, color.getColor(Display.getCurrent())));
  }

  @NotNull
  public String getText() {
    final StringBuilder text = new StringBuilder();
    for (TextSegment segment : segments) {
      text.append(segment.text);
    }
    return text.toString();
  }

  /**
   * Paints the segments one after another, each centered vertically in the given height.
   */
  void paint(@NotNull GC gc, int x, int y, int height) {
    final Font font = gc.getFont();
    final Color foreground = gc.getForeground();
    for (TextSegment segment : segments) {
      // A null font or color falls back to what the GC had on entry, not to the previous
      // segment's.
      gc.setFont(segment.font != null ? segment.font : font);
      gc.setForeground(segment.color != null ? segment.color : foreground);
      final Point extent = gc.textExtent(segment.text);
      // With a height of 20 and text 14 high, the text moves down by 3. x then advances by the
      // text's width, so the segments sit side by side.
      gc.drawText(segment.text, x, y + (height - extent.y) / 2, true);
      x += extent.x;
    }
    // The GC's font and foreground are restored for whatever draws after.
    gc.setFont(font);
    gc.setForeground(foreground);
  }
}
