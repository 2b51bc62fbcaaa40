package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Makes widgets.
 */
public final class Widgets {

  private Widgets() {
  }

  /**
   * @return a push button that runs the action when pressed
   */
  @NotNull
  public static Button button(@NotNull ButtonAction action, @NotNull Composite parent) {
    final Button button = new Button(parent, SWT.PUSH);
    button.setText(action.getName());
    button.addListener(SWT.Selection, event -> action.onSelected());
    return button;
  }
}
