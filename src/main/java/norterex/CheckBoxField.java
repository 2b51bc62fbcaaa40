/*
 * Wraps one SWT check box: the constructor creates it in the parent with its text, the accessors
 * read and set its checked state on the button itself, and addTo passes that button to the panel's
 * add.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * A check box with its text.
 */
public final class CheckBoxField {
  private final Button button;

  public CheckBoxField(@NotNull String text, @NotNull Composite parent) {
    button = new Button(parent, SWT.CHECK);
    button.setText(text);
  }

  public boolean isSelected() {
    return button.getSelection();
  }

  public void setSelected(boolean selected) {
    button.setSelection(selected);
  }

  @NotNull
  public Button getControl() {
    return button;
  }

  public void addTo(@NotNull Panel panel) {
    panel.add(button);
  }
}
