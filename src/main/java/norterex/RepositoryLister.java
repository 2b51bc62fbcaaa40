/*
 * Lists repositories for one hosting configuration and reports the host it last worked with.
 * listRepositories stores the session built from the configuration, which getHostName reads later;
 * before the first listing, the host falls back to github.com. Messages from the request are
 * gathered into a list and returned with the repositories.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

class RepositoryLister implements RepositoryListing {
  final BaseHostingProvider provider;
  final Progress progress;
  private Session session;
  final RequestContext requestContext;

  RepositoryLister(BaseHostingProvider provider, RequestContext requestContext, Progress progress) {
    this.provider = provider;
    this.requestContext = requestContext;
    this.progress = progress;
  }

  @Override
  public String getHostName() {
    // Before any listing there is no session, so the host shows as github.com.
    final Url url = session != null ? session.getUrl() : Url.of("http://github.com");
    final String displayString = url.toDisplayString(false);
    // A null display string is shown as "<unknown>".
    return displayString != null ? displayString : "<unknown>";
  }

  public RepositoryListResult listRepositories(@NotNull HostingConfiguration configuration) throws IOException {
    // The session is stored before the secret and scope checks, so getHostName reflects this
    // configuration even if listing then throws.
    session = ConfigUtils.toSession(configuration, provider.vcsType);

    final String secret = Checks.require(configuration.getAuth().getSecret());
    final String scopes = configuration.getScopes();
    // Tokens starting "gho_" need "read:org" among the stored scopes; null scopes count as empty
    // and are rejected.
    if (secret.startsWith("gho_") && !TextUtils.orEmpty(scopes).contains("read:org")) {
      throw new IOException("Token is missing 'read:org'-scope to list organization repositories.");
    }

    final List list = new ArrayList<>();
    // Each message the request reports is appended to the list returned in the result.
    final SessionRequest request = new SessionRequest(session, secret, (Consumer<String>) message -> list.add(message), provider.host, requestContext, provider.cache, progress);
    final RepositoryFetcher fetcher = new RepositoryFetcher(request);
    final List repositories = fetcher.fetch();
    return new RepositoryListResult(ProviderDescriptor.fromProviders(repositories), list);
  }

  @Override
  public RepositoryListResult listRepositories(@NotNull Settings configuration) throws IOException {
    return listRepositories((HostingConfiguration) configuration);
  }
}
