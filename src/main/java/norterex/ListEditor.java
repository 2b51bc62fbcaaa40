package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds and edits the items of a table through its delegate.
 */
public final class ListEditor {
  private final TableModel model;
  private final ToolsPanelDelegate delegate;

  public ListEditor(@NotNull TableModel model, @NotNull ToolsPanelDelegate delegate) {
    this.model = model;
    this.delegate = delegate;
  }

  /**
   * A double-click or Enter on a row edits its item.
   */
  public void initialize() {
    model.getView().getControl().addListener(SWT.DefaultSelection, event -> editSelected());
  }

  /**
   * @param extraActions {@link ButtonAction}s shown below Add and Edit
   * @return the column of buttons
   */
  @NotNull
  public GridBuilder createButtons(@NotNull List extraActions, @NotNull Composite parent) {
    final GridBuilder buttons = GridBuilder.create(Panels.create(parent));
    buttons.addColumn();
    buttons.add(Widgets.button(new ButtonAction("Add...") {
      @Override
      protected void onSelected() {
        delegate.addItem(null, item -> {
          delegate.getModel().add(item);
          model.getView().refresh();
        });
      }
    }, buttons.getComposite()), buttons.fillHorizontal(), 0);
    buttons.add(Widgets.button(new ButtonAction("Edit...") {
      @Override
      protected void onSelected() {
        editSelected();
      }
    }, buttons.getComposite()), buttons.fillHorizontal(), 0);
    for (Object action : extraActions) {
      buttons.add(Widgets.button((ButtonAction)action, buttons.getComposite()), buttons.fillHorizontal(), 0);
    }
    return buttons;
  }

  /**
   * Shows only the items that the filter accepts; {@code null} shows all.
   */
  public void setFilter(@Nullable ItemFilter filter) {
    model.getView().setFilter(filter);
    model.getView().refresh();
  }

  private void editSelected() {
    final Object item = model.getView().getSelection();
    if (item != null) {
      delegate.editItem(item, () -> model.getView().refresh());
    }
  }
}
