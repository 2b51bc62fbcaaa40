/*
 * All three getters return one shared 16x16 image per display, created on first use and kept in
 * the display's data under a fixed key.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Icons of dialogs. The icons are missing: each is a blank placeholder.
 */
public final class DialogIcons {
  private static final String PLACEHOLDER = "norterex.blankIcon";

  private DialogIcons() {
  }

  @NotNull
  public static Image getAddIcon() {
    return placeholder();
  }

  @NotNull
  public static Image getEditIcon() {
    return placeholder();
  }

  @NotNull
  public static Image defaultIcon() {
    return placeholder();
  }

  /**
   * Must run on the UI thread, because Display.getCurrent returns null elsewhere; the display
   * disposes the image when it is disposed, so callers must not dispose it.
   */
  private static Image placeholder() {
    final Display display = Display.getCurrent();
    Image image = (Image)display.getData(PLACEHOLDER);
    if (image == null) {
      final Image blank = new Image(display, 16, 16);
      display.setData(PLACEHOLDER, blank);
      display.disposeExec(blank::dispose);
      image = blank;
    }
    return image;
  }
}
