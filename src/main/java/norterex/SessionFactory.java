package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The OAuth sign-in at a hosting provider: the authorization page that the browser opens, which
 * redirects to a loopback port with a code, and the exchange of that code for a token.
 */
final class SessionFactory {
  static final String CLIENT_ID = "norterex";
  static final String SCOPES = "repo,read:org";

  private SessionFactory() {
  }

  /**
   * @return the authorization page that redirects to the given loopback port
   */
  @NotNull
  static String authorizationUrl(@NotNull Session session, int port) {
    return session.baseUrl + "/login/oauth/authorize?" + RequestContext.encodeForm(Map.of(
      "client_id", CLIENT_ID,
      "redirect_uri", "http://127.0.0.1:" + port + "/callback",
      "scope", SCOPES));
  }

  /**
   * Exchanges the code for the token and its scopes.
   *
   * @throws IllegalStateException if the provider refuses the code
   */
  @NotNull
  static TokenPair requestToken(@NotNull String code, @NotNull Session session, @NotNull RepositoryCache repositoryCache,
                            @NotNull LicenseObserver host, @NotNull RequestContext context, @NotNull Progress progress) {
    final Map<String, String> reply = context.postForm(session.baseUrl + "/login/oauth/access_token",
                                                       Map.of("client_id", CLIENT_ID, "code", code));
    final String token = reply.get("access_token");
    if (token == null) {
      throw new IllegalStateException("The authorization was refused: " + reply.get("error"));
    }
    return new TokenPair(token, reply.get("scope"));
  }
}
