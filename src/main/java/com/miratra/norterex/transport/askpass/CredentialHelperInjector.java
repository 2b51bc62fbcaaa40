/*
 * Configures a Git child process so that its credential and password prompts are answered by the
 * running application. The constructor builds a credential store and a listener, registers the
 * listener under this injector's id, and records once whether the effective Git config already
 * names a usable credential helper. prepareEnvironment points GIT_ASKPASS at the askpass program,
 * passes the http id and remote id, and can add proxy variables. configureCredentialHelper adds a
 * credential.helper command that runs the helper main class with the same id, unless a helper is
 * already configured. handleResult unregisters the listener and finishes it, so it pairs with the
 * registration done in the constructor.
 */
package com.miratra.norterex.transport.askpass;

import com.miratra.q.core.prop.BooleanProperty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.AbstractInjector;
import norterex.ConfigException;
import norterex.ConfigReader;
import norterex.CredentialDialogs;
import norterex.CredentialListener;
import norterex.CredentialNotifier;
import norterex.CredentialStore;
import norterex.DialogOwner;
import norterex.EffectiveConfig;
import norterex.GitConfig;
import norterex.GitConfigs;
import norterex.GitEnvironment;
import norterex.GitRemote;
import norterex.InjectorContext;
import norterex.InjectorException;
import norterex.Installation;
import norterex.Logger;
import norterex.Logging;
import norterex.NativeLauncher;
import norterex.OperationResult;
import norterex.PasswordException;
import norterex.Platform;
import norterex.ProxyCredentials;
import norterex.ProxySettings;
import norterex.RemoteUri;
import norterex.StringUtil;
import norterex.SystemProps;

public final class CredentialHelperInjector extends AbstractInjector {

  private static final Logger log = Logging.getLogger("norterex.transport.injector");
  /**
   * Global switch, read again on every prepareEnvironment call, that decides whether the
   * application's own proxy settings are passed to Git.
   */
  private static final BooleanProperty proxyInjection = new ProxyInjectionProperty();

  private final Path homeDir;
  private final String remoteId;
  /**
   * True when no dialog owner was given; it is passed on to the helper as --silent.
   */
  private final boolean silent;
  private final boolean useHttpPath;
  @NotNull
  private final InjectorContext context;
  private final CredentialListener listener;
  private final GitEnvironment environment;
  private final Installation installation;
  /**
   * Computed once at construction from the effective config, so a helper added to the config later
   * is not seen by this instance.
   */
  private final boolean helperConfigured;
  private final ProxySettings proxySettings;
  private final ProxyCredentials proxyCredentials;

  public CredentialHelperInjector(
                @NotNull Path homeDir, @NotNull GitRemote remote, @NotNull InjectorContext context, @NotNull CredentialNotifier notifier,
                CredentialDialogs ui, @NotNull GitEnvironment environment, @NotNull Installation installation,
                @NotNull ProxySettings proxySettings, @NotNull ProxyCredentials proxyCredentials, @Nullable DialogOwner owner)
                throws ConfigException {
    super();

    CredentialStore credentials = CredentialStore.create(remote.getUrl(), ui, proxySettings, proxyCredentials, context, owner);
    this.homeDir = homeDir;
    this.remoteId = remote.getId();
    this.silent = owner == null;
    this.useHttpPath = credentials.useHttpPath();
    this.context = context;
    // The listener is keyed by getId(), the same id that configureCredentialHelper writes into
    // --credential=, which lets the helper's requests reach this listener.
    this.listener = new CredentialListener(getId(), notifier, credentials, context.getListeners(), owner);
    this.environment = environment;
    this.helperConfigured = hasCredentialHelper((ConfigReader)EffectiveConfig.load(homeDir, environment));
    this.installation = installation;
    this.proxySettings = proxySettings;
    this.proxyCredentials = proxyCredentials;

    // This registration stays in place until handleResult unregisters it, and isRegistered reports
    // on it.
    context.getListeners().register(getId(), listener);
  }

  @Override
  protected void prepareEnvironment(String httpId, @NotNull Map env) {
    applyInstallation(installation, env);
    // Proxy variables are added after the installation settings, so they are set on top of
    // whatever applyInstallation put in env.
    if (proxyInjection.getValue()) {
      configureProxy(env);
    }
    env.put("QBOOTLOADER_CHECK_PORT", "");
    // for all platforms: set askpass and httpId
    env.put("GIT_ASKPASS", getProgramPath("askpass"));
    env.put("norterex_intern_httpId", httpId);
    if (CredentialArgs.isLoggingEnabled()) {
      env.put("NORTEREX_INJECTOR_LOGGING", "true");
    }
    // When the remote has no id, the variable is left out rather than set to null.
    if (remoteId != null) {
      env.put("norterex_intern_remoteId", remoteId);
    }
  }

  @Override
  public void configureCredentialHelper(@NotNull Map options) {
    // Leaves options untouched so that Git uses the helper already configured by the user.
    if (helperConfigured) {
      return;
    }

    final String path;
    // The Windows launcher name is the default, and Mac and other Unix systems replace it; without
    // a native launcher a temporary script is written instead.
    if (NativeLauncher.isAvailable()) {
      String file = "smartgitc.exe";
      if (Platform.isMac()) {
        file = "NorteRex";
      }
      else if (Platform.isUnix()) {
        file = "norterex.sh";
      }
      path = getLauncherPath(file, installation).replace(File.separatorChar, '/');
    }
    else {
      path = writeHelperScript();
    }
    // escape the characters which the shell would interpret
    final String quotedPath;
    // On Windows, backslashes become slashes and spaces and parentheses are escaped: "C:\Program
    // Files (x86)\x" becomes "C:/Program\ Files\ \(x86\)/x".
    if (Platform.isWindows()) {
      quotedPath = path.replace(File.separatorChar, '/')
          .replace(" ", "\\ ")
          .replace("(", "\\(")
          .replace(")", "\\)");
    } else {
      // Elsewhere only spaces are escaped, so "/opt/my app/norterex.sh" becomes "/opt/my\
      // app/norterex.sh".
      quotedPath = path.replace(" ", "\\ ");
    }
    final StringBuilder command = new StringBuilder();
    command.append(quotedPath);
    // For that Unix path with silent on and logging off, the command is "/opt/my\ app/norterex.sh
    // --credential=<id> --silent"; Git appends the operation such as get when it calls it.
    command.append(" ").append("--credential").append("=").append(getId());
    if (silent) {
      command.append(" ").append("--silent");
    }
    if (CredentialArgs.isLoggingEnabled()) {
      command.append(" ").append("--logging");
    }

    options.put("credential.helper", command.toString());
    // With credential.useHttpPath, Git includes the URL path in what it sends to the helper, and
    // SgCredentialsHelperMain forwards that path.
    if (useHttpPath) {
      options.put("credential.useHttpPath", "true");
    }
  }

  @NotNull
  @Override
  public RemoteUri normalize(@NotNull RemoteUri uri) {
    return uri;
  }

  @Override
  public boolean isRegistered() {
    return context.getListeners().isRegistered(getId());
  }

  @Override
  protected void handleResult(@NotNull OperationResult state) throws InjectorException {
    // The listener is finished with true for every result except failure_authentication, so a
    // network failure also counts as true here.
    context.getListeners().unregister(listener);
    listener.finish(state != OperationResult.failure_authentication);
  }

  /**
   * Sets http_proxy and https_proxy only when a proxy host is set, and only when neither the Git
   * config nor the process environment already defines a proxy.
   */
  private void configureProxy(@NotNull Map env) {
    final String httpProxyHost = proxySettings.getHost();
    if (httpProxyHost == null) {
      // Proxy is not configured
      return;
    }

    // The user config is loaded on top of the system config. If loadSystem fails, gitConfig stays
    // null and only the environment check applies; a later failure leaves the last assigned config
    // in use.
    GitConfig gitConfig = null;
    try {
      gitConfig = GitConfigs.loadSystem(environment);
      gitConfig = GitConfig.load(gitConfig,
          homeDir.resolve(GitConfigs.USER_LOCATION.getPath()).resolve("config"),
          environment);
      gitConfig.read();
    } catch (ConfigException ex) {
      // continue without the Git configuration
    }

    if (gitConfig == null || !hasProxyConfig(gitConfig)) {
      final Map systemEnvMap = System.getenv();
      // Only the upper-case names HTTP_PROXY, HTTPS_PROXY and NO_PROXY are checked, and any one of
      // them being present stops the injection.
      if (!systemEnvMap.containsKey("HTTP_PROXY")
          && !systemEnvMap.containsKey("HTTPS_PROXY")
          && !systemEnvMap.containsKey("NO_PROXY")) {
        log.debug("Using configured http proxy " + httpProxyHost);
        final StringBuilder proxyUri = new StringBuilder();
        proxyUri.append("http://");
        final String proxyUserName = proxySettings.getUserName();
        if (proxyUserName != null) {
          proxyUri.append(StringUtil.urlEncode(proxyUserName));
          String proxyPass;
          try {
            proxyPass = StringUtil.emptyToNull(proxyCredentials.getPassword());
          } catch (PasswordException ex) {
            // the proxy password is not available
            return;
          }
          if (proxyPass != null) {
            proxyUri.append(":").append(StringUtil.urlEncode(proxyPass));
          }
          proxyUri.append("@");
        }
        proxyUri.append(httpProxyHost);
        proxyUri.append(":").append(proxySettings.getPort());
        env.put("http_proxy", proxyUri.toString());
        env.put("https_proxy", proxyUri.toString());

        // When http.nonProxyHosts is unset, no_proxy is not set. A value of "localhost|*.corp"
        // becomes "localhost,*.corp".
        final String nonProxyHosts = SystemProps.get("http.nonProxyHosts");
        if (nonProxyHosts != null) {
          // Java separates the hosts with '|', Git's no_proxy with ','.
          env.put("no_proxy", nonProxyHosts.replace('|', ','));
        }
      }
      else {
        // do not apply own proxy settings, as system environment contains proxy settings
        log.warn("Ignoring our own proxy configuration, as system contains proxy configuration.");
      }
    } else {
      // do not apply own proxy settings, as configuration contains proxy settings
      log.warn("Ignoring our own proxy configuration, as config contains proxy configuration.");
    }
  }

  /**
   * Later entries win. An empty entry resets earlier ones, following Git's rule for
   * credential.helper, and "cache" and "cache ..." entries never count as a configured helper.
   */
  private static boolean hasCredentialHelper(ConfigReader config) {
    // Example: the entries ["store", "", "cache --timeout=300"] give true, then false at the
    // reset, and the cache entry is skipped, so the result is false.
    final String[] configuredHelpers = config.getStringList("credential", null, "helper");
    boolean helperConfigured = false;
    for (String helper : configuredHelpers) {
      final String actualHelper = StringUtil.emptyToNull(helper);
      if (actualHelper == null) {
        // reset configured helpers
        helperConfigured = false;
      }
      else if (actualHelper.equals("cache") || actualHelper.startsWith("cache ")) {
        // ignore all 'cache' variants
        continue;
      }
      else {
        helperConfigured = !StringUtil.isEmpty(actualHelper);
      }
    }
    return helperConfigured;
  }

  private static boolean hasProxyConfig(GitConfig gitConfig) {
    return hasProxyFor(gitConfig, "http") || hasProxyFor(gitConfig, "https");
  }

  /**
   * Checks both the plain scheme.proxy key and the proxy key in every URL subsection, such as
   * http.<url>.proxy.
   */
  private static boolean hasProxyFor(GitConfig gitConfig, String scheme) {
    if (gitConfig.getString(scheme, null, "proxy") != null) {
      return true;
    }

    final Set urls = gitConfig.getSubsections(scheme);
    if (urls != null) {
      for (String url : (Set<String>)urls) {
        if (gitConfig.getString(scheme, url, "proxy") != null) {
          // There is a URL-configuration with proxy settings
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  private String writeHelperScript() {
    Path bin;
    try {
      // The ".cmd" suffix is used on every platform; the file is created through the context's
      // temp-file handling.
      bin = context.getTempFiles().create("credentialhelper", ".cmd");
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    String path = bin.toAbsolutePath().toString();

    if (Platform.isWindows()) {
      final StringBuilder cmd = new StringBuilder();
      cmd.append("@echo off").append(System.lineSeparator());
      // Git's arguments are forwarded with %*, and "exit 0" makes the script end with 0 whatever
      // code Java returns.
      cmd.append("\"").append(SystemProps.get("java.home")).append("\\bin\\java.exe\"");
      appendJavaOptions(cmd);
      cmd.append(" %*");
      cmd.append(System.lineSeparator());
      cmd.append("exit 0");

      try (PrintWriter out = new PrintWriter(path, StandardCharsets.UTF_8)) {
        out.println(cmd.toString());
      } catch (IOException ex) {
        // A write failure is only logged, and the path is still returned and used as the helper
        // command.
        log.error("Could not write to " + path, ex);
      }
    }
    else {
      final StringBuilder cmd = new StringBuilder();
      cmd.append("#!/bin/bash").append(System.lineSeparator());
      cmd.append("\"").append(SystemProps.get("java.home")).append("/bin/java\"");
      appendJavaOptions(cmd);
      cmd.append(" \"$@\"");
      cmd.append(System.lineSeparator());
      cmd.append("exit 0");

      try (PrintWriter out = new PrintWriter(path, StandardCharsets.UTF_8)) {
        out.println(cmd.toString());
      } catch (IOException ex) {
        log.error("Could not write to " + path, ex);
      }

      try {
        // Adds owner-execute to the existing permissions. On a file system without POSIX
        // attributes the error is logged and the script stays non-executable.
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(bin);
        permissions.add(PosixFilePermission.OWNER_EXECUTE);
        Files.setPosixFilePermissions(bin, permissions);
      } catch (UnsupportedOperationException | IOException ex) {
        log.error(ex.getMessage(), ex);
      }
    }

    return path;
  }

  private void appendJavaOptions(StringBuilder cmd) {
    // minimal heap
    cmd.append(" -Xms1m -Xmx64m");
    cmd.append(" -cp \"").append(getClassPath(getClass())).append("\"");
    cmd.append(" -Djava.net.preferIPv4Stack=true");
    cmd.append(" \"-Dsmartgit.settings=").append(installation.getSettingsDir()).append("\"");
    cmd.append(" com.miratra.norterex.transport.askpass.SgCredentialsHelperMain");
  }
}
