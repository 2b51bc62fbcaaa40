package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A URL as the user entered it.
 */
public final class Url {
  private final String text;

  private Url(String text) {
    this.text = text;
  }

  /**
   * @return the URL, or {@code null} for a blank text
   */
  @Nullable
  public static Url of(@NotNull String text) {
    final String trimmed = text.trim();
    return trimmed.isEmpty() ? null : new Url(trimmed);
  }

  @Override
  public String toString() {
    return text;
  }
}
