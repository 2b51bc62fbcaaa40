package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the client's configurations, kept by its owner.
 */
public abstract class ConfigurationItem implements Settings {

  /**
   * @param owner what keeps the item; nothing here reads it
   */
  protected ConfigurationItem(@NotNull Object owner) {
  }
}
