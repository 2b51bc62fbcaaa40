package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A configuration that signs in to an account on a host.
 */
public abstract class AccountConfiguration extends ConfigurationItem {
  private static final String GITHUB_HOST = "github.com";

  private final String host;
  private final Auth auth = new Auth();

  protected AccountConfiguration(@NotNull Object owner, @NotNull String host) {
    super(owner);
    this.host = host;
  }

  /**
   * @return whether the configuration is for an account on github.com, where a second account
   * clashes with the first when git authenticates
   */
  public static boolean isGitHubAccount(@NotNull AccountConfiguration configuration) {
    return GITHUB_HOST.equalsIgnoreCase(configuration.host);
  }

  @NotNull
  public String getHost() {
    return host;
  }

  @NotNull
  public Auth getAuth() {
    return auth;
  }

  /**
   * What the account signs in with.
   */
  public static final class Auth {
    @Nullable
    private String secret;

    @Nullable
    public String getSecret() {
      return secret;
    }

    public void setSecret(@Nullable String secret) {
      this.secret = secret;
    }
  }
}
