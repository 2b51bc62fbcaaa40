package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a {@link ListEditor} asks of the screen whose list it edits.
 */
public interface ToolsPanelDelegate {
  /**
   * @return the edited items
   */
  @NotNull
  ItemList getModel();

  /**
   * Lets the user edit the item; {@code changeHandler} runs if it was changed.
   */
  void editItem(@NotNull Object object, @NotNull Runnable changeHandler);

  /**
   * Lets the user make a new item, starting from {@code object} if given; {@code consumer} takes it.
   */
  void addItem(@Nullable Object object, @NotNull Consumer consumer);
}
