package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the composites that screens are built on.
 */
public final class Panels {

  private Panels() {
  }

  @NotNull
  public static Composite create(@NotNull Composite parent) {
    return new Composite(parent, SWT.NONE);
  }
}
