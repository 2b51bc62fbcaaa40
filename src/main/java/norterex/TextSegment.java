package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of text with its own font or color; {@code null} stands for the widget's own.
 */
public final class TextSegment {
  private static final String BOLD_FONT = "norterex.boldFont";

  final String text;
  @Nullable
  final Font font;
  @Nullable
  final Color color;

  TextSegment(@NotNull String text, @Nullable Font font, @Nullable Color color) {
    this.text = text;
    this.font = font;
    this.color = color;
  }

  /**
   * @param parent the control whose font the segment's font derives from
   */
  @NotNull
  public static TextSegment create(@NotNull String text, @NotNull TextKind kind, @NotNull Control parent) {
    Font bold = (Font)parent.getData(BOLD_FONT);
    if (bold == null) {
      final FontData[] data = parent.getFont().getFontData();
      for (FontData fontData : data) {
        fontData.setStyle(SWT.BOLD);
      }
      final Font font = new Font(parent.getDisplay(), data);
      parent.setData(BOLD_FONT, font);
      parent.addDisposeListener(e -> font.dispose());
      bold = font;
    }
    return new TextSegment(text, bold, null);
  }
}
