package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A token and the scopes it was granted.
 */
public final class TokenPair {
  @NotNull
  public final String token;
  @Nullable
  public final String scopes;

  public TokenPair(@NotNull String token, @Nullable String scopes) {
    this.token = token;
    this.scopes = scopes;
  }
}
