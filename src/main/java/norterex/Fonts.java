package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Font measures.
 */
public final class Fonts {

  private Fonts() {
  }

  /**
   * @return the average character width of the control's font in pixels
   */
  public static int averageCharWidth(@NotNull Control control) {
    final GC gc = new GC(control);
    try {
      return (int)Math.round(gc.getFontMetrics().getAverageCharacterWidth());
    }
    finally {
      gc.dispose();
    }
  }
}
