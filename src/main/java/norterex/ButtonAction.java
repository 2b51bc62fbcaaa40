package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a button does, with its text.
 */
public abstract class ButtonAction {
  private final String name;

  protected ButtonAction(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public final String getName() {
    return name;
  }

  protected abstract void onSelected();
}
