package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the client's configurations, kept by its owner.
 */
public abstract class ConfigurationItem implements Settings {
  private final Object owner;

  protected ConfigurationItem(@NotNull Object owner) {
    this.owner = owner;
  }

  @NotNull
  public Object getOwner() {
    return owner;
  }
}
