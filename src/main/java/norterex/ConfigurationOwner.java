package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The host of configuration pages, such as the preferences dialog.
 */
public interface ConfigurationOwner {
  /**
   * Shows why a page's values are not valid, or, for {@code null}, that they are.
   */
  void showValidationMessage(@Nullable String message);
}
