package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column of a {@link TableView} that shows a text for each item.
 */
public abstract class ColumnProvider {
  private final String header;

  protected ColumnProvider(@NotNull String header) {
    this.header = header;
  }

  @NotNull
  public final String getHeader() {
    return header;
  }

  /**
   * @return the item's text, or {@code null} for none
   */
  @Nullable
  public abstract String getValue(@NotNull Object object);
}
