package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Makes labels.
 */
public final class LabelFactory {

  private LabelFactory() {
  }

  /**
   * @param widthHint the width the label wraps at, or {@link SWT#DEFAULT}
   */
  @NotNull
  public static Label createLabel(@NotNull String text, int style, int widthHint, @NotNull Composite parent) {
    final Label label = new Label(parent, style);
    label.setText(text);
    final GridData data = new GridData();
    data.widthHint = widthHint;
    label.setLayoutData(data);
    return label;
  }
}
