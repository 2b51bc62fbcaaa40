package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A token and the scopes it was granted.
 */
public final class LicensePair {
  @NotNull
  public final String token;
  @Nullable
  public final String scopes;

  public LicensePair(@NotNull String token, @Nullable String scopes) {
    this.token = token;
    this.scopes = scopes;
  }
}
