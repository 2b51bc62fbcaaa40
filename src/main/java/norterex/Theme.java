package norterex;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The look of the client's screens.
 */
public final class Theme {

  /**
   * @return the font of texts
   */
  @NotNull
  public Font font() {
    return Display.getDefault().getSystemFont();
  }
}
