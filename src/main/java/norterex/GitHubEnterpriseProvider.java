/*
 * Provider for GitHub Enterprise servers, obtained only through the static create factory because
 * the constructor is private. It reports a fixed id and a fixed display name whatever the brief
 * flag or configuration, and it claims no URL as its own. Its settings page is a
 * GitHubEnterpriseSettings built from owner, VCS type and progress; the host, store, collection,
 * executor and cache passed to createSettings are not used.
 */
package norterex;

import java.util.Collection;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GitHub Enterprise provider
 */
public final class GitHubEnterpriseProvider extends BaseHostingProvider {
  public static BaseHostingProvider create(@NotNull LicenseObserver host, @NotNull SettingsStore settingsStore, @NotNull VcsType vcs, @NotNull RepositoryCache repositoryCache) {
    return new GitHubEnterpriseProvider(host, settingsStore, vcs, repositoryCache);
  }

  private GitHubEnterpriseProvider(@NotNull LicenseObserver host, @NotNull SettingsStore settingsStore, @NotNull VcsType vcs, @NotNull RepositoryCache repositoryCache) {
    super(host, settingsStore, vcs, repositoryCache);
  }

  @Override
  @NotNull
  public String getId() {
    // The base class stamps this id into each configuration made by createAccount,
    // createConfiguration and createConfigurationFrom.
    return "github.enterprise";
  }

  @Override
  @NotNull
  public String getDisplayName(boolean brief) {
    return "GitHub Enterprise";
  }

  @NotNull
  public String getDisplayNameFor(@NotNull HostingConfiguration configuration) {
    return "GitHub Enterprise";
  }

  @Override
  public boolean supportsCredentials() {
    return true;
  }

  @Override
  public boolean isHostingFor(@NotNull Url url) {
    // Returns false for every URL, whatever its host.
    return false;
  }

  @Override
  protected HostingSettings createSettings(@Nullable ConfigurationOwner owner, VcsType vcsType, LicenseObserver host, SettingsStore settingsStore, @NotNull Collection collection, Executor executor, RepositoryCache repositoryCache, Progress progress) {
    return new GitHubEnterpriseSettings(owner, vcsType, progress);
  }

  @Override
  @NotNull
  public String getAccountLabel(@NotNull Settings settings) {
    // The label is the fixed display name; settings must be a HostingConfiguration or the cast
    // throws.
    return getDisplayNameFor((HostingConfiguration) settings);
  }
}
