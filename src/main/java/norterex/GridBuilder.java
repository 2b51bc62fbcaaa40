package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lays out the children of a composite in a grid, row by row: each control goes to the column it
 * is given, in the current row or, if that column is passed, in the next. Skipped cells get empty
 * fillers, so the controls may have been created in any order.
 */
public final class GridBuilder {
  private static final int SPACING = 8;
  private static final int NORMAL = 0;
  private static final int FILL = 1;
  private static final int SPACER = 2;

  private final Composite composite;
  private final GridLayout layout = new GridLayout(0, false);
  private final List<Integer> columnKinds = new ArrayList<>();
  private int column;
  private boolean fillRow;
  private Control last;

  private GridBuilder(Composite composite) {
    this.composite = composite;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);
  }

  @NotNull
  public static GridBuilder create(@NotNull Composite composite) {
    return new GridBuilder(composite);
  }

  @NotNull
  public Composite getComposite() {
    return composite;
  }

  public void addColumn() {
    addColumn(NORMAL);
  }

  /** Adds a column that takes the extra width. */
  public void addFillColumn() {
    addColumn(FILL);
  }

  /** Adds an empty column that keeps its neighbours apart. */
  public void addSpacingColumn() {
    addColumn(SPACER);
  }

  /** Starts a row whose controls take the extra height. */
  public void addFillRow() {
    endRow();
    fillRow = true;
  }

  @NotNull
  public GridData fillHorizontal() {
    return new GridData(SWT.FILL, SWT.CENTER, true, false);
  }

  @NotNull
  public GridData fillBoth() {
    return new GridData(SWT.FILL, SWT.FILL, true, true);
  }

  @NotNull
  public GridData alignTop() {
    return new GridData(SWT.FILL, SWT.TOP, false, false);
  }

  public void add(@NotNull Control control, @NotNull GridData data, int column) {
    addSpanning(control, data, column, 1, 1);
  }

  public void add(@NotNull GridBuilder builder, @NotNull GridData data, int column) {
    add(builder.composite, data, column);
  }

  /**
   * Adds a control that spans rows and columns. Size hints that the control has already are kept.
   */
  public void addSpanning(@NotNull Control control, @NotNull GridData data, int column, int rowSpan, int columnSpan) {
    if (column < this.column) {
      endRow();
    }
    while (this.column < column) {
      addFiller();
    }
    if (control.getLayoutData() instanceof GridData) {
      final GridData hints = (GridData)control.getLayoutData();
      data.widthHint = hints.widthHint;
      data.heightHint = hints.heightHint;
    }
    data.verticalSpan = rowSpan;
    data.horizontalSpan = columnSpan;
    data.grabExcessVerticalSpace |= fillRow;
    place(control, data, columnSpan);
  }

  private void addColumn(int kind) {
    columnKinds.add(kind);
    layout.numColumns = columnKinds.size();
  }

  private void endRow() {
    while (column != 0) {
      addFiller();
    }
    fillRow = false;
  }

  private void addFiller() {
    final int kind = columnKinds.get(column);
    final GridData data = new GridData(SWT.FILL, SWT.FILL, kind == FILL, false);
    if (kind == SPACER) {
      data.widthHint = SPACING;
    }
    place(new Label(composite, SWT.NONE), data, 1);
  }

  private void place(Control control, GridData data, int span) {
    control.setLayoutData(data);
    last = moveAfter(control, last);
    column = (column + span) % columnKinds.size();
  }

  /**
   * Moves the control behind {@code previous} in its parent's children, or first if there is none,
   * since grid layouts place the children in that order.
   *
   * @return the control
   */
  static Control moveAfter(@NotNull Control control, @Nullable Control previous) {
    if (previous == null) {
      control.moveAbove(null);
    }
    else {
      control.moveBelow(previous);
    }
    return control;
  }
}
