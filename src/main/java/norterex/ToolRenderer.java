package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A column of a {@link TableView} that renders each item as styled text segments.
 */
public abstract class ToolRenderer extends ColumnProvider {

  protected ToolRenderer(@NotNull String header) {
    super(header);
  }

  public abstract void renderRow(@NotNull Object object, @NotNull CellContent content);

  /**
   * Compares two items for sorting by this column.
   */
  public abstract int compare(@NotNull Object object1, @NotNull Object object2, boolean ascending);

  @Override
  @NotNull
  public final String getValue(@NotNull Object object) {
    return render(object).getText();
  }

  @NotNull
  final TextBuilder render(@NotNull Object object) {
    final TextBuilder builder = new TextBuilder();
    renderRow(object, builder);
    return builder;
  }
}
