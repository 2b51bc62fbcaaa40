package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The user interface thread and theme.
 */
public final class Ui {
  private static final Theme THEME = new Theme();

  private Ui() {
  }

  /**
   * Runs the runnable on the user interface thread, after the events that are waiting.
   */
  public static void runLater(@NotNull Runnable runnable) {
    Display.getDefault().asyncExec(runnable);
  }

  @NotNull
  public static Theme theme() {
    return THEME;
  }
}
