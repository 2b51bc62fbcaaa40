package norterex;

import org.eclipse.swt.SWT;

/**
 * The widget styles that screens share.
 */
public final class UiStyles {
  private static final UiStyles INSTANCE = new UiStyles();

  private UiStyles() {
  }

  public static UiStyles getInstance() {
    return INSTANCE;
  }

  /** Labels wrap their text. */
  public int getLabelStyle() {
    return SWT.WRAP;
  }
}
