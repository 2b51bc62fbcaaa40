package norterex;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The items of a table.
 */
public final class ItemList extends ArrayList {
  public ItemList(@NotNull Collection items) {
    super(items);
  }
}
