package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration that can't be saved, with the message's id, the message and details. The field to
 * fix is not kept.
 */
public class ConfigurationException extends Exception {
  private final String id;
  private final String details;

  public ConfigurationException(@NotNull CheckableEditor field, @NotNull String id, String message, @Nullable String details) {
    super(message);
    this.id = id;
    this.details = details;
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
