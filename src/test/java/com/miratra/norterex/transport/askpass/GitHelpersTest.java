/*
 * Runs the credential helper and the password-prompt program as separate Java processes, the way
 * git would, and checks each one's exit status and standard output. Every run gets the same
 * temporary settings directory through the environment. @BeforeAll writes a credentials file there
 * and makes the first helper run, which starts the main process. After that run the directory
 * holds the port and pid files that askPass and the @AfterAll cleanup read. All tests therefore
 * share one running main process and depend on that first run.
 */
package com.miratra.norterex.transport.askpass;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two programs as git runs them, asking the main-process stand-in, which the first run of the
 * credential helper starts.
 */
class GitHelpersTest {

  /**
   * Static, so every test and both class-level methods share one directory; files written by the
   * first helper run stay there for the later tests.
   */
  @TempDir
  static Path settings;
  private static String firstOutput;

  /**
   * @return the exit status, then what the program printed
   */
  private static String[] run(Class<?> main, Map<String, String> env, String input, String... args) throws Exception {
    // Four fixed entries come before the program's own arguments: the java binary, -cp, the class
    // path and the main class name.
    final String[] command = new String[args.length + 4];
    // The child uses the test JVM's Java installation and class path, so it can load the classes
    // under test.
    command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = main.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Standard error is discarded, so only standard output is captured.
    final ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
    builder.environment().put("NORTEREX_SETTINGS", settings.toString());
    builder.environment().put("NORTEREX_INSTALL", Paths.get("stubs").toAbsolutePath().toString());
    // Put in last, so a caller's values override the two defaults, as the launcher test does with
    // its own directories.
    builder.environment().putAll(env);
    final Process process = builder.start();
    // Closing stdin after writing tells the child that its input has ended.
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // Fails the test instead of hanging when the child is still running after 90 seconds.
    assertTrue(process.waitFor(90, TimeUnit.SECONDS), "still running");
    // Index 0 holds the exit code as text and index 1 holds all of standard output decoded as
    // UTF-8.
    return new String[] {String.valueOf(process.exitValue()),
                         new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)};
  }

  private static String[] credentialHelper(String input) throws Exception {
    // Passes the arguments a helper gets from git for a get request; the input string holds git's
    // key=value request lines.
    return run(SgCredentialsHelperMain.class, Map.of(), input, "--credential=1", "get");
  }

  private static String[] askPass(String... prompt) throws Exception {
    // Reads the port from the settings directory and passes it to the child in an environment
    // variable. Calling this before @BeforeAll has run throws, because the file does not exist
    // yet.
    final String port = Files.readString(settings.resolve("port")).trim();
    return run(SgAskPasswordMain.class, Map.of("norterex_intern_port", port), "", prompt);
  }

  @BeforeAll
  static void startMainProcessThroughTheHelper() throws Exception {
    // Two entries, one keyed by a bare host and one by a host with port 8443. The tests look both
    // up by host.
    Files.writeString(settings.resolve("credentials"), "example.test alice s3cret\nother.test:8443 bob pw\n");
    firstOutput = credentialHelper("protocol=https\nhost=example.test\n")[1];
  }

  @AfterAll
  static void stopMainProcess() throws IOException {
    // The pid file names the main process; ifPresent skips destroy when that process has already
    // gone.
    ProcessHandle.of(Long.parseLong(Files.readString(settings.resolve("pid")).trim())).ifPresent(ProcessHandle::destroy);
  }

  @Test
  void helperStartsTheMainProcessAndGetsKnownCredentials() throws Exception {
    // The first run returned the stored user name and password for the requested host.
    assertEquals("username=alice\npassword=s3cret\n", firstOutput);
    // The startup file in the settings directory shows that the first run launched the main
    // process.
    assertTrue(Files.exists(settings.resolve("startup")));
    // A later request naming host, port and the matching user name gets that entry's credentials
    // with exit status 0.
    assertArrayEquals(new String[] {"0", "username=bob\npassword=pw\n"},
                      credentialHelper("protocol=https\nhost=other.test:8443\nusername=bob\n"));
  }

  @Test
  void helperQuitsForUnknownHostsAndIgnoresMalformedLines() throws Exception {
    // An unknown host gives exit 0 and quit=1, which in git's credential protocol stops git from
    // asking further helpers.
    assertArrayEquals(new String[] {"0", "quit=1\n"}, credentialHelper("protocol=https\nhost=unknown.test\n"));
    // A known host asked for a user name other than the stored one is treated like an unknown
    // host.
    assertArrayEquals(new String[] {"0", "quit=1\n"}, credentialHelper("protocol=https\nhost=other.test:8443\nusername=alice\n"));
    // The line without '=' and the second host line after the valid ones do not change the match
    // on the first host.
    assertArrayEquals(new String[] {"0", "username=alice\npassword=s3cret\n"},
                      credentialHelper("protocol=https\nhost=example.test\nusername\nhost=a=b\n\n"));
  }

  @Test
  void helperGivesUpWhenTheMainProcessNeverStarts(@TempDir Path dir) throws Exception {
    // A launcher script that exits at once without starting anything.
    final Path launcher = Files.createDirectories(dir.resolve("install/bin")).resolve("norterex.sh");
    Files.writeString(launcher, "#!/bin/sh\nexit 0\n");
    // setExecutable reports through its return value whether the permission change worked, and the
    // script must be runnable.
    assertTrue(launcher.toFile().setExecutable(true));
    // Separate settings and install directories override the shared ones, so this run can't reach
    // the main process that is already running.
    final Map<String, String> env = Map.of("NORTEREX_SETTINGS", dir.resolve("settings").toString(),
                                           "NORTEREX_INSTALL", dir.resolve("install").toString());
    // With no main process to ask, the helper still exits with 0 and prints nothing.
    assertArrayEquals(new String[] {"0", ""},
                      run(SgCredentialsHelperMain.class, env, "protocol=https\nhost=example.test\n", "--credential=1", "get"));
  }

  @Test
  void askPassAnswersPasswordAndUserNamePrompts() throws Exception {
    // A password prompt whose URL names a user gets that user's password; a user-name prompt gets
    // the stored user name.
    assertArrayEquals(new String[] {"0", "s3cret\n"}, askPass("Password for 'https://alice@example.test': "));
    assertArrayEquals(new String[] {"0", "alice\n"}, askPass("Username for 'https://example.test': "));
    // A password prompt for a user with no entry for that host fails with status 1 and no output.
    assertArrayEquals(new String[] {"1", ""}, askPass("Password for 'https://bob@example.test': "));
    // A call with no prompt argument also gives status 1.
    assertArrayEquals(new String[] {"1", ""}, askPass());
  }
}
