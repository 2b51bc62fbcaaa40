/*
 * Wraps an SWT table whose columns come from ColumnProviders and whose rows are rebuilt from the
 * stored items on each refresh, skipping any item the optional filter rejects. ToolRenderer
 * columns get a TextBuilder for each cell, stored on the row under CELL plus the column index. The
 * EraseItem and PaintItem listeners find it there and draw its styled segments in place of the
 * plain text. New items, a new filter and added columns take effect only at the next refresh.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table whose columns show the items of a {@link TableModel} that its filter accepts. The cells of
 * {@link ToolRenderer} columns are painted segment by segment.
 */
public final class TableView {
  private static final String CELL = "norterex.cell.";

  private final Table table;
  private final List<ColumnProvider> columns = new ArrayList<>();
  private List items = Collections.emptyList();
  @Nullable
  private ItemFilter filter;

  public TableView(boolean multiSelection, @NotNull Composite parent) {
    table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | (multiSelection ? SWT.MULTI : SWT.SINGLE));
    table.setHeaderVisible(true);
    table.addListener(SWT.EraseItem, event -> {
      if (getCell(event) != null) {
        // Clearing the FOREGROUND bit keeps SWT from drawing the cell's plain text, so only the
        // segments painted below appear, while background and selection are still drawn.
        event.detail &= ~SWT.FOREGROUND;
      }
    });
    table.addListener(SWT.PaintItem, event -> {
      final TextBuilder cell = getCell(event);
      if (cell != null) {
        // Segments start 3 pixels in from the cell's left edge.
        cell.paint(event.gc, event.x + 3, event.y, event.height);
      }
    });
  }

  public void addColumn(@NotNull ColumnProvider column) {
    final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
    tableColumn.setText(column.getHeader());
    // Every column starts 160 pixels wide. Table column i matches columns.get(i), which refresh
    // relies on for setText and the cell keys.
    tableColumn.setWidth(160);
    columns.add(column);
  }

  public void setPreferredSize(@NotNull Point size) {
    final GridData data = new GridData();
    data.widthHint = size.x;
    data.heightHint = size.y;
    table.setLayoutData(data);
  }

  @NotNull
  public Control getControl() {
    return table;
  }

  void setItems(@NotNull List items) {
    this.items = items;
  }

  void setFilter(@Nullable ItemFilter filter) {
    this.filter = filter;
  }

  /**
   * Shows the items anew.
   */
  public void refresh() {
    // All rows are removed and rebuilt, so rows and cells from an earlier refresh never linger.
    table.removeAll();
    for (Object item : items) {
      if (filter != null && !filter.accept(item)) {
        continue;
      }
      final TableItem tableItem = new TableItem(table, SWT.NONE);
      tableItem.setData(item);
      for (int i = 0; i < columns.size(); i++) {
        final ColumnProvider column = columns.get(i);
        if (column instanceof ToolRenderer) {
          final TextBuilder cell = ((ToolRenderer)column).render(item);
          tableItem.setData(CELL + i, cell);
          // The plain text is set too, though the EraseItem listener keeps it from being drawn.
          tableItem.setText(i, cell.getText());
        }
        else {
          tableItem.setText(i, StringUtil.notNull(column.getValue(item)));
        }
      }
    }
  }

  /**
   * @return the selected item, or {@code null}
   */
  @Nullable
  Object getSelection() {
    final TableItem[] selection = table.getSelection();
    // With multiple selection, only the first selected row's item is returned.
    return selection.length > 0 ? selection[0].getData() : null;
  }

  @Nullable
  private static TextBuilder getCell(Event event) {
    // Null for columns that are not ToolRenderers, because refresh stores cells only for those
    // columns.
    return (TextBuilder)event.item.getData(CELL + event.index);
  }
}
