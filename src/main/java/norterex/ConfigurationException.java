package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration that can't be saved, with the field to fix, the message's id, the message and
 * details.
 */
public class ConfigurationException extends Exception {
  private final CheckableEditor field;
  private final String id;
  private final String details;

  public ConfigurationException(@NotNull CheckableEditor field, @NotNull String id, String message, @Nullable String details) {
    super(message);
    this.field = field;
    this.id = id;
    this.details = details;
  }

  @NotNull
  public CheckableEditor getField() {
    return field;
  }

  @NotNull
  public String getId() {
    return id;
  }

  @Nullable
  public String getDetails() {
    return details;
  }
}
