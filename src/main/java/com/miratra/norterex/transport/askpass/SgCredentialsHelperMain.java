/*
 * Runs as the Git credential helper process that the credential.helper command starts. It
 * initializes settings and logging, waits for the main application and starts it if no instance
 * holds the port lock, then reads Git's key=value lines from stdin. It asks the application with
 * "get-credentials-helper" and writes username and password lines or "quit=1" to stdout. The
 * static installation is set by initialize and used by logging setup, port waiting and startup, so
 * initialize must run before any of them.
 */
package com.miratra.norterex.transport.askpass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.ClassLoaderInfo;
import norterex.FileLogFactory;
import norterex.FileUtil;
import norterex.InjectedMain;
import norterex.Installation;
import norterex.LockFile;
import norterex.Logger;
import norterex.Logging;
import norterex.MainClient;
import norterex.MainPortFiles;
import norterex.NullLogFactory;
import norterex.Pair;
import norterex.Platform;
import norterex.ProductIdentity;
import norterex.ProductInfo;
import norterex.ResourceUtil;
import norterex.StringUtil;
import norterex.SystemInfo;
import norterex.SystemProps;
import norterex.ThreadUtil;
import norterex.Triple;

public final class SgCredentialsHelperMain {

  /**
   * Null until initialize runs.
   */
  private static Installation installation;

  /**
   * Entry point of the Git credential helper.
   */
  public static void main(String[] args) throws IOException {
    runCredentialHelper(args);
  }

  public static boolean runCredentialHelper(String[] args) throws IOException {
    // Accepts "--credential X" or "--credential=X". At least two arguments are required, because
    // Git appends the operation, such as get, after the helper's own options.
    if (args.length >= 2
        && (args[0].equals("--credential") || args[0].startsWith("--credential="))) {
      final CredentialArgs credArgs = CredentialArgs.parse(args);
      initialize(credArgs.logging);
      final Logger log = Logging.getLogger("credentials");
      try {
        final int port = waitForMainPort(log);
        log.debug("Asking for password (args=" + Arrays.asList(args) + ")");
        final Map data = readCredentialInput(log);
        final List output = handleCredentialRequest(credArgs, data, port, log);
        writeOutput(output, log);
        // Exits with 0 after writing the output. On an IOException it prints a message to stderr
        // and returns true, so main ends without an explicit exit code; false means the arguments
        // were not helper arguments.
        System.exit(0);
      }
      catch (IOException e) {
        log.error(e.getMessage(), e);
        System.err.println("fatal: NorteRex's 'credential.helper' failed. Please enable 'norterex.injectorLogging' to investigate further.");
      }
      return true;
    }
    else {
      return false;
    }
  }

  private static void setupLogging(String loggingPrefix, boolean logging) throws IOException {
    if (!logging) {
      Logging.setFactory(new NullLogFactory());
      return;
    }

    final Path settingsDir = installation.getSettingsDir();
    // The log dir is two levels above the settings dir; requireNonNull throws if the settings path
    // is too shallow to have that ancestor.
    final Path logDir = Objects.requireNonNull(FileUtil.getParent(FileUtil.getParent(settingsDir))).resolve("logs");
    FileUtil.createDirectories(logDir);
    // Each run gets its own uniquely named log file with the given prefix.
    final Path logFile = Files.createTempFile(logDir, loggingPrefix, ".log");
    final URL url = ResourceUtil.getResource(InjectedMain.class, "/norterex/injector.logger.properties");
    // Without the logger properties resource, logging is switched off even when it was requested.
    if (url != null) {
      Logging.setFactory(FileLogFactory.create(url, logFile));
    }
    else {
      Logging.setFactory(new NullLogFactory());
    }
  }

  private static void writeOutput(@NotNull List output, Logger log) throws IOException {
    for (Pair data : (List<Pair>)output) {
      final String key = (String)data.first;
      final String logged = (String)data.second;
      // When a second value is present it is logged instead of the real line, so a password line
      // appears as "password=<set>".
      log.debug("stdout: " + (logged != null ? logged : key));
      System.out.write((key + "\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  @NotNull
  private static List handleCredentialRequest(@NotNull CredentialArgs args, @NotNull Map data, int port, Logger log) {
    final String protocol = (String)data.get("protocol");
    final String host = (String)data.get("host");
    final String path = (String)data.get("path");
    final String username = (String)data.get("username");

    final List output = new ArrayList<>();
    try {
      final Triple response = fetchCredentials(args, protocol, host, path, username, port, log);
      // A false flag yields "quit=1", which tells Git to stop asking for credentials. A true flag
      // with a missing name or password yields no lines at all.
      if ((Boolean)response.first) {
        final String responseUsername = (String)response.second;
        final String responsePassword = (String)response.third;
        if (responseUsername != null && responsePassword != null) {
          output.add(new Pair("username=" + responseUsername, "username=" + responseUsername + " " + Arrays.toString(responseUsername.getBytes(StandardCharsets.UTF_8))));
          output.add(new Pair("password=" + responsePassword, "password=<set>"));
        }
      }
      else {
        output.add(new Pair("quit=1", null));
      }
    }
    catch (SocketTimeoutException ex) {
      log.error("socket timed out, quitting Git operation");
      output.add(new Pair("quit=1", null));
    }
    catch (ConnectException ex) {
      log.error("socket error " + ex.toString());
      output.add(new Pair("quit=1", null));
    }
    catch (Exception e) {
      log.error(e);
      System.exit(2);
    }

    return output;
  }

  @NotNull
  private static Map readCredentialInput(Logger log) throws IOException {
    // The input consists of "key=value" pairs, one per line.
    final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    final Map data = new HashMap<>();
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      // Everything after "password=" is masked before logging and before the split, so
      // "password=secret" becomes "password=<set>" and data never holds the real password.
      int idx = line.indexOf("password=");
      if (idx >= 0) {
        line = line.substring(0, idx) + "password=<set>";
      }
      log.debug("stdin: " + line + (line.contains("username") ? " " + Arrays.toString(line.getBytes(StandardCharsets.UTF_8)) : ""));
      // Lines that do not split into exactly two parts are dropped.
      List kv = StringUtil.split(line, "=", false);
      if (kv.size() == 2) {
        data.put(kv.get(0), kv.get(1));
      }
    }

    return data;
  }

  /**
   * Polls every 100 ms, first for the post-lock file, then, after reading the port, for the
   * "startup" marker. The port is read only once the post-lock file exists. If both have not
   * appeared within a minute, an IOException ends the wait.
   */
  private static int waitForMainPort(Logger log) throws IOException {
    final Path mainPortFile = MainPortFiles.getMainPortFile(installation);
    final LockFile mainPortLock = new LockFile(mainPortFile);
    // Getting the lock means no running instance holds it. It is released at once so that the
    // newly started application can take it.
    if (mainPortLock.tryLock(true, false)) {
      mainPortLock.release();
      log.debug("NorteRex not running. Starting NorteRex.");
      startNorteRex();
      log.debug("NorteRex started.");
    }

    // A single deadline covers both waits, so together they may take at most one minute.
    final long deadline = System.currentTimeMillis() + 60 * 1000;
    Path postlockFile = MainPortFiles.getPostLockFile(MainPortFiles.getStartupLockFile(installation));
    log.debug("Waiting for postlock to exist.");
    while (!postlockFile.toFile().exists()) {
      if (System.currentTimeMillis() > deadline) {
        throw new IOException("NorteRex did not start: " + postlockFile + " is missing.");
      }
      ThreadUtil.sleep(100);
    }

    // The port is read only after the post-lock file exists.
    final int port = MainPortFiles.readMainPort(installation);
    log.debug("Found main port %d.".formatted(port));

    log.debug("Waiting for startup marker to be written.");
    final Path startupFile = installation.getSettingsDir().resolve("startup");
    while (!startupFile.toFile().exists()) {
      if (System.currentTimeMillis() > deadline) {
        throw new IOException("NorteRex did not start: " + startupFile + " is missing.");
      }
      ThreadUtil.sleep(100);
    }

    return port;
  }

  private static void initialize(boolean logging) throws IOException {
    SystemProps.initialize("norterex");
    ProductIdentity.init("NorteRex", "NorteRex", "support@vendor.example", "sales@vendor.example", "Vendor");
    installation = Installation.create(ProductInfo.getInstance().getSettingsName(), Installation.getDefaultDir());

    setupLogging("norterex-http", logging);

    Logger log = Logging.getLogger("norterex.system");
    SystemInfo.log(installation, log);
    ClassLoaderInfo.log(SgCredentialsHelperMain.class.getClassLoader(), log);
  }

  /**
   * Starts the application with --background and does not wait for it; waitForMainPort does the
   * waiting by polling.
   */
  private static void startNorteRex() throws IOException {
    final ProcessBuilder processBuilder = new ProcessBuilder();
    final Path installDir = installation.getInstallDir();
    processBuilder.directory(installDir.toFile());
    if (Platform.isWindows()) {
      final Path exe = installDir.resolve("bin/norterex.exe");
      processBuilder.command(exe.toFile().getAbsolutePath(), "--background");
    }
    else if (Platform.isMac()) {
      // On Mac the executable is found relative to the install dir, one level up in MacOS.
      final Path app = installDir.resolve("../MacOS/NorteRex");
      processBuilder.command(app.toFile().getAbsolutePath(), "--background");
    }
    else {
      final Path sh = installDir.resolve("bin/norterex.sh");
      processBuilder.command(sh.toFile().getAbsolutePath(), "--background");
    }
    processBuilder.start();
  }

  @NotNull
  private static Triple fetchCredentials(@NotNull CredentialArgs args, @Nullable String protocol,
              @Nullable String host, @Nullable String path, @Nullable String usernameRequested, int port, Logger log)
  throws IOException {
    final List callArgs = new ArrayList<>();
    // The order is id, silent, operation, protocol, host, path and user name. Null fields go
    // through StringUtil.notNull, so the list always has seven entries.
    callArgs.add(String.valueOf(args.id));
    callArgs.add(String.valueOf(args.silent));
    callArgs.add(args.operation);
    callArgs.add(StringUtil.notNull(protocol));
    callArgs.add(StringUtil.notNull(host));
    callArgs.add(StringUtil.notNull(path));
    callArgs.add(StringUtil.notNull(usernameRequested));
    List result = MainClient.call(port, "get-credentials-helper", 1, (String[])callArgs.toArray(new String[0]));
    // A reply other than "ok" gives FALSE, which becomes "quit=1". An "ok" with fewer than three
    // entries gives TRUE with nulls, which produces no output.
    if (!"ok".equals(result.get(0))) {
      log.debug("result != OK");
      return new Triple<>(Boolean.FALSE, null, null);
    }
    if (result.size() < 3) {
      return new Triple<>(Boolean.TRUE, null, null);
    }
    final String usernameOut = (String)result.get(1);
    final String password = (String)result.get(2);
    return new Triple<>(Boolean.TRUE, usernameOut, password);
  }
}
