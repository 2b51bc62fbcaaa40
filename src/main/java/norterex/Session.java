package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The sign-in to a hosting provider at its address.
 */
public final class Session {
  @NotNull
  final String baseUrl;

  private Session(@NotNull String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @NotNull
  public static Session of(@NotNull String baseUrl) {
    return new Session(baseUrl);
  }

  /**
   * @return the page where the user reviews the applications that the account has authorized
   */
  @NotNull
  public static String applicationSettingsUrl(@NotNull Session session) {
    return session.baseUrl + "/settings/applications";
  }
}
