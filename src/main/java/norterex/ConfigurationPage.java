package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the value of an editor on a configuration page.
 */
public interface ConfigurationPage {
  /**
   * @throws ValidationException with the message to show if the editor's value is not valid
   */
  void checkEditor(@NotNull CheckableEditor editor) throws ValidationException;
}
