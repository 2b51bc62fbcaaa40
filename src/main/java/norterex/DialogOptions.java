/*
 * Holds three window flags and turns them into SWT shell style bits for dialog code in this
 * package.
 */
package norterex;

import org.eclipse.swt.SWT;

/**
 * Whether a dialog window can be resized, maximized and minimized.
 */
public final class DialogOptions {
  private final boolean resizable;
  private final boolean maximizable;
  private final boolean minimizable;

  public DialogOptions(boolean resizable, boolean maximizable, boolean minimizable) {
    this.resizable = resizable;
    this.maximizable = maximizable;
    this.minimizable = minimizable;
  }

  /**
   * ORs the chosen bits, so (true, false, true) gives SWT.RESIZE | SWT.MIN, and all false gives 0,
   * which leaves a caller's base style unchanged.
   */
  int getShellStyle() {
    return (resizable ? SWT.RESIZE : 0) | (maximizable ? SWT.MAX : 0) | (minimizable ? SWT.MIN : 0);
  }
}
