/*
 * Sets the optional flag before calling initialize, so the label and text widgets of a URL field
 * exist once the constructor returns.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * A labeled field for a URL.
 */
public final class LabeledUrlField extends LabeledTextField {

  public LabeledUrlField(@NotNull String label, boolean optional, @NotNull Composite parent) {
    super(label, parent);
    this.optional = optional;
    initialize();
  }
}
