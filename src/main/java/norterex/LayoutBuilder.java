package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out a page in two columns, labels and fields, row by row. Groups have a title and indent
 * what they hold. Controls go in the order they are added, whatever order they were created in.
 */
public final class LayoutBuilder {
  private static final int INDENT = 16;

  private final Composite composite;
  private int depth;
  private int column;
  private Control last;

  public LayoutBuilder(@NotNull Composite composite) {
    this.composite = composite;
    composite.setLayout(new GridLayout(2, false));
  }

  public void beginGroup(@NotNull String title) {
    nextRow();
    final Label label = new Label(composite, SWT.NONE);
    label.setText(title);
    place(label, new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    depth++;
  }

  public void endGroup() {
    nextRow();
    depth--;
  }

  /**
   * Puts the field's label and its control into the row.
   */
  public void add(@NotNull LabeledTextField field) {
    place(field.getLabel(), new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
    place(field.getControl(), new GridData(SWT.FILL, SWT.CENTER, true, false));
  }

  /**
   * Puts the control into the field column.
   */
  public void addAligned(@NotNull Control control, @NotNull Align align) {
    if (column == 0) {
      place(new Label(composite, SWT.NONE), new GridData());
    }
    place(control, new GridData(align.swtAlignment, SWT.CENTER, false, false));
  }

  /**
   * Puts the label across both columns. A width hint that the label has is kept.
   */
  public void addLabel(@NotNull Control label, @NotNull Align align) {
    nextRow();
    final GridData data = new GridData(align.swtAlignment, SWT.CENTER, align == Align.FILL, false, 2, 1);
    if (label.getLayoutData() instanceof GridData) {
      data.widthHint = ((GridData)label.getLayoutData()).widthHint;
    }
    place(label, data);
  }

  public void addSingle(@NotNull CheckBoxField field) {
    nextRow();
    place(field.getControl(), new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
  }

  public void nextRow() {
    if (column != 0) {
      place(new Label(composite, SWT.NONE), new GridData());
    }
  }

  private void place(Control control, GridData data) {
    if (column == 0) {
      data.horizontalIndent = depth * INDENT;
    }
    control.setLayoutData(data);
    last = GridBuilder.moveAfter(control, last);
    column = (column + data.horizontalSpan) % 2;
  }
}
