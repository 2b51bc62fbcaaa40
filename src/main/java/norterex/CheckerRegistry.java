package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks each registered editor by its page whenever it changes, and shows the owner the message
 * of the first editor that fails.
 */
public final class CheckerRegistry {
  @Nullable
  private final ConfigurationOwner owner;
  private final Map<CheckableEditor, String> messages = new LinkedHashMap<>();

  public CheckerRegistry(@Nullable ConfigurationOwner owner) {
    this.owner = owner;
  }

  public void registerCheckingEditor(@NotNull CheckableEditor editor, @NotNull ConfigurationPage page) {
    messages.put(editor, null);
    editor.addModifyListener(() -> {
      try {
        page.checkEditor(editor);
        messages.put(editor, null);
      }
      catch (ValidationException e) {
        messages.put(editor, e.getMessage());
      }
      if (owner != null) {
        owner.showValidationMessage(messages.values().stream().filter(message -> message != null).findFirst().orElse(null));
      }
    });
  }
}
