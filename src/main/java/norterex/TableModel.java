/*
 * Holds the current item list for one TableView and passes every new list on to that view.
 */
package norterex;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * The items that a {@link TableView} shows.
 */
public final class TableModel {
  private final TableView view;
  private ItemList items = new ItemList(Collections.emptyList());

  public TableModel(@NotNull TableView view) {
    this.view = view;
  }

  @NotNull
  public ItemList getItems() {
    return items;
  }

  public void setItems(@NotNull ItemList items) {
    this.items = items;
    // The view only stores the list; the rows change at its next refresh.
    view.setItems(items);
  }

  @NotNull
  TableView getView() {
    return view;
  }
}
