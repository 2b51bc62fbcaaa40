package norterex;

import org.eclipse.swt.SWT;

/**
 * How serious what a dialog says is; it picks the dialog's symbol.
 */
public enum Severity {
  info(SWT.ICON_INFORMATION),
  warning(SWT.ICON_WARNING),
  error(SWT.ICON_ERROR);

  final int systemImage;

  Severity(int systemImage) {
    this.systemImage = systemImage;
  }
}
