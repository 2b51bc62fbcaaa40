package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of an account on a hosting provider: its token and the token's scopes, whether
 * repositories are reached by SSH, and for a server of its own the server URL and client certificate.
 */
public final class HostingConfiguration extends AccountConfiguration {
  @Nullable
  private String scopes;
  private boolean useSsh;
  @Nullable
  private Url url;
  @Nullable
  private String certificatePath;
  private final Ssl ssl = new Ssl();

  public HostingConfiguration(@NotNull Object owner, @NotNull String host) {
    super(owner, host);
  }

  @Nullable
  public String getScopes() {
    return scopes;
  }

  public void setScopes(@Nullable String scopes) {
    this.scopes = scopes;
  }

  public boolean isUseSsh() {
    return useSsh;
  }

  public void setUseSsh(boolean useSsh) {
    this.useSsh = useSsh;
  }

  @Nullable
  public Url getServerUrl() {
    return url;
  }

  public void setUrl(@Nullable Url url) {
    this.url = url;
  }

  @Nullable
  public String getCertificatePath() {
    return certificatePath;
  }

  public void setCertificatePath(@Nullable String certificatePath) {
    this.certificatePath = certificatePath;
  }

  @NotNull
  public Ssl getSsl() {
    return ssl;
  }

  /**
   * Secrets are shown as "<set>".
   */
  @Override
  public String toString() {
    return "host=" + getHost() + ", url=" + url + ", token=" + (getAuth().getSecret() != null ? "<set>" : null)
           + ", scopes=" + scopes + ", ssh=" + useSsh + ", certificate=" + certificatePath
           + ", certificatePassword=" + (ssl.getPassword() != null ? "<set>" : null);
  }

  /**
   * The client certificate's password.
   */
  public static final class Ssl {
    @Nullable
    private String password;

    @Nullable
    public String getPassword() {
      return password;
    }

    public void setPassword(@Nullable String password) {
      this.password = password;
    }
  }
}
