/*
 * Implements the provider operations shared by hosting providers: it creates configuration entries
 * and settings pages, fetches repository lists and builds remote listers that turn a URL into a
 * server result. The four constructor values (host, settings store, VCS type, cache) are passed to
 * createSettings and into every SessionRequest built here, so all requests from one provider share
 * them. Many interface methods only cast their argument to the concrete configuration type and
 * delegate. For example, testConnection delegates to fetchRepositories, and createConfigurator
 * goes through createBackend to createRemoteLister. Subclasses supply createSettings and the id
 * stamped into each new configuration.
 */
package norterex;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for HostingProvider implementations
 */
public abstract class BaseHostingProvider implements HostingProvider {
  final LicenseObserver host;
  private final SettingsStore settingsStore;
  final VcsType vcsType;
  final RepositoryCache cache;

  protected BaseHostingProvider(@NotNull LicenseObserver host, @NotNull SettingsStore settingsStore, @NotNull VcsType vcs, @NotNull RepositoryCache repositoryCache) {
    this.host = host;
    this.settingsStore = settingsStore;
    this.vcsType = vcs;
    this.cache = repositoryCache;
  }

  @Override
  @NotNull
  public HostingSettings createAccountLoader(@Nullable ConfigurationOwner owner, @NotNull Collection collection, @NotNull Executor executor, @NotNull Progress progress) {
    // Forwards the stored collaborators to the subclass hook unchanged; owner may be null.
    return createSettings(owner, this.vcsType, this.host, this.settingsStore, collection, executor, this.cache, progress);
  }

  public HostingProviderPanel createBackend(@NotNull ProviderConfiguration configuration, @NotNull Account account, @NotNull HostingProviderRegistry registry) {
    // Each panel gets its own lister, bound to this account and configuration.
    RemoteLister lister = createRemoteLister(account, configuration, registry);
    return new ProviderPanelImpl(configuration, lister);
  }

  public void fetchRepositories(@NotNull HostingConfiguration configuration, @NotNull Progress progress)
    throws IOException {
    // The thread check runs before any session or request is built.
    Ui.checkThread();

    // A configuration without a stored secret is stopped here by Checks.require, before any
    // request is made.
    final String secret = Checks.require(configuration.getAuth().getSecret());
    final Session session = ConfigUtils.toSession(configuration, vcsType);
    final SessionRequest request = new SessionRequest(session, secret, null, host, new RequestContext(settingsStore, progress), cache, progress);
    final RepositoryFetcher fetcher = new RepositoryFetcher(request);
    fetcher.fetch();
    // Repositories are replaced only after fetch returns; if it throws IOException, the
    // configuration keeps its previous list.
    configuration.setRepositories(fetcher.getResult());
  }

  @Override
  @NotNull
  public RepositoryListing createRepositoryLister(@NotNull Progress progress) {
    // Each lister gets a new RequestContext tied to the given progress.
    RequestContext requestContext = new RequestContext(settingsStore, progress);
    return new RepositoryLister(this, requestContext, progress);
  }

  public void configureCredentials(@NotNull ProviderConfiguration configuration, @NotNull CredentialSink sink) {
    // Only the remote URL is handed to the sink.
    sink.accept(configuration.getRemoteUrl());
  }

  protected abstract HostingSettings createSettings(@Nullable ConfigurationOwner owner, VcsType vcsType, LicenseObserver host, SettingsStore settingsStore, @NotNull Collection collection, Executor executor, RepositoryCache repositoryCache, Progress progress);

  @Override
  @NotNull
  public HostingConfiguration createAccount(@NotNull Object owner) {
    return new HostingConfiguration(owner, getId());
  }

  @Override
  @NotNull
  public ConfigurationEntry createConfiguration(@NotNull Account account) {
    return new ProviderConfiguration(null, account, getId());
  }

  @Override
  @NotNull
  public ConfigurationEntry createConfigurationFrom(@NotNull ConfigurationRoot root, @NotNull Account account) {
    return new ProviderConfiguration(root, account, getId());
  }

  public boolean isSameConfiguration(@NotNull AccountConfiguration configuration, @NotNull AccountConfiguration other) {
    // Configurations match when both name and host are equal under Objects.equals, so two null
    // names with equal hosts also count as the same.
    return Objects.equals(configuration.getName(), other.getName()) &&
      Objects.equals(AccountConfiguration.getHost(configuration), AccountConfiguration.getHost(other));
  }

  @NotNull
  public RemoteLister createRemoteLister(@NotNull Account account, @NotNull ProviderConfiguration configuration, @NotNull HostingProviderRegistry registry) {
    // The lister returns null instead of throwing when the configuration can't be fetched, no
    // server matches the URL or no secret is stored.
    return (url, progress) -> {
      final HostingConfiguration hostingConfiguration = (HostingConfiguration) configuration.fetch(account, ProgressUtils.wrap(progress));
      if (hostingConfiguration == null) {
        return null;
      }

      // The server is searched for only among this one account.
      final ServerInfo server = ConfigUtils.findServer(url, Collections.singleton(hostingConfiguration.getAccount()), false);
      final String secret = hostingConfiguration.getAuth().getSecret();
      if (server == null || secret == null) {
        return null;
      }

      // Combines the stored session settings with the URL being resolved, so requests target that
      // URL.
      final Session newSession = Session.of(ConfigUtils.toSession(hostingConfiguration, vcsType), UrlHelper.fromUrl(url));
      final SessionRequest request = new SessionRequest(newSession, secret, null, host, new RequestContext(settingsStore, progress), cache, progress);

      // Runs two probes: the first finds the next server, and a second run against that server
      // gives the result; null from the first ends the lookup.
      final ServerInfo next = new ServerProbe(server, request).run().getServer();
      if (next == null) {
        return null;
      }

      return new ServerProbe(next, request).run().getResult();
    };
  }

  @Override
  @Nullable
  public Image getIcon() {
    return com.miratra.norterex.Images.getGitHubIcon();
  }

  @Override
  @NotNull
  public RemoteLister resolveAccountLink(@NotNull Account account, @NotNull ConfigurationEntry entry, @NotNull HostingProviderRegistry registry) {
    // The entry must be a ProviderConfiguration, or the cast throws ClassCastException.
    return createRemoteLister(account, (ProviderConfiguration) entry, registry);
  }

  @Override
  public boolean isDuplicate(@NotNull ConfigurationItem item, @NotNull ConfigurationItem other) {
    return isSameConfiguration((AccountConfiguration) item, (AccountConfiguration) other);
  }

  @Override
  public void configureRepository(@NotNull ConfigurationEntry entry, @NotNull CredentialSink sink) {
    configureCredentials((ProviderConfiguration) entry, sink);
  }

  @Override
  public void testConnection(@NotNull Settings settings, @NotNull Progress progress)
    throws IOException {
    // A connection test runs the full fetch, so a successful test also stores the fetched
    // repositories into the settings.
    fetchRepositories((HostingConfiguration) settings, progress);
  }

  @Override
  public HostingProviderPanel createConfigurator(@NotNull ConfigurationEntry entry, @NotNull Account account, @NotNull HostingProviderRegistry registry) {
    return createBackend((ProviderConfiguration) entry, account, registry);
  }
}
