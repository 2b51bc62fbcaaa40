package norterex;

import org.eclipse.swt.SWT;

/**
 * The horizontal alignment of a control in its cell.
 */
public enum Align {
  BEGIN(SWT.BEGINNING),
  FILL(SWT.FILL);

  final int swtAlignment;

  Align(int swtAlignment) {
    this.swtAlignment = swtAlignment;
  }
}
