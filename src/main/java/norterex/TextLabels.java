/*
 * Creates wrapping labels in a given font, optionally capping their width hint so that long text
 * breaks into lines.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Makes labels that show a text.
 */
public final class TextLabels {

  private TextLabels() {
  }

  @NotNull
  public static Label create(@NotNull String text, @NotNull Font font, @NotNull Composite parent) {
    final Label label = new Label(parent, SWT.WRAP);
    label.setFont(font);
    label.setText(text);
    return label;
  }

  /**
   * @param wrapWidth the widest the label gets; a longer text wraps
   */
  @NotNull
  public static Label create(@NotNull String text, @NotNull Font font, int wrapWidth, @NotNull Composite parent) {
    final Label label = create(text, font, parent);
    final GridData data = new GridData();
    // The hint is the smaller of the cap and the unwrapped width, so a short label keeps its
    // natural width: text 120 wide with a cap of 300 gets 120, and text 500 wide gets 300.
    // GridData takes effect only under a GridLayout.
    data.widthHint = Math.min(wrapWidth, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    label.setLayoutData(data);
    return label;
  }
}
