package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The window that a screen's dialogs open over.
 */
public interface DialogParent {
  @NotNull
  Shell getShell();
}
