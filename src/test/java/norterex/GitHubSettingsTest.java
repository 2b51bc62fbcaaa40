/*
 * Tests the github.com settings page against a local sign-in server process started once for the
 * class. Its first output line is the base URL given to the page through a system property. A
 * daemon thread queues every later line, one per request the server receives, so tests can wait
 * for a request. Each test builds the page on a new shell with a configuration holding an old
 * token, a scope and the SSH flag. The tests cover validation and saving, token generation, a
 * token that arrives after the page is closed, confirming a second account, and the help link.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;
import static norterex.SwtSupport.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The github.com page against the sign-in stand-in, with the browser stand-in as system browser.
 */
class GitHubSettingsTest {

  private static Process signIn;
  /**
   * Static and fed by the reader thread, so lines from every test arrive here; buildPage clears it
   * before each test.
   */
  private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

  private final List<String> messages = new ArrayList<>();
  /**
   * The existing configurations the page checks when a github.com account is added.
   */
  private final Collection configurations = new ArrayList();
  private Shell shell;
  private GitHubSettings page;
  private HostingConfiguration configuration;

  @BeforeAll
  static void startSignIn() throws Exception {
    signIn = new ProcessBuilder("java", "stubs/GitHubSignIn.java").redirectErrorStream(true).start();
    final BufferedReader output = new BufferedReader(new InputStreamReader(signIn.getInputStream(), StandardCharsets.UTF_8));
    // The URL line is read before the reader thread starts, so it can't end up in the request
    // queue.
    System.setProperty("norterex.github.url", output.readLine());
    // Points the browser launch at the script under stubs, so links the page opens also reach the
    // sign-in server.
    System.setProperty("norterex.browser", Paths.get("stubs/browser.sh").toAbsolutePath().toString());
    final Thread reader = new Thread(() -> output.lines().forEach(requests::add));
    // A daemon thread, so the thread blocked reading the server's output can't keep the JVM
    // running.
    reader.setDaemon(true);
    reader.start();
  }

  @AfterAll
  static void stopSignIn() {
    signIn.destroy();
  }

  @BeforeEach
  void buildPage() {
    // Drops lines left by earlier tests, so awaitRequest only sees this test's requests.
    requests.clear();
    shell = newShell();
    // The empty anonymous implementations serve interfaces these tests don't exercise; messages
    // collects what the page reports.
    page = new GitHubSettings(messages::add, new LicenseObserver() {}, new SettingsStore() {}, configurations,
                              ForkJoinPool.commonPool(), new RepositoryCache() {}, message -> { });
    configuration = new HostingConfiguration(new Object(), "github.com");
    configuration.getAuth().setSecret("gho_old");
    configuration.setScopes("repo");
    configuration.setUseSsh(true);
    page.build(new Composite(shell, 0), configuration);
    shell.open();
  }

  @AfterEach
  void close() {
    shell.dispose();
    pump();
  }

  private Text tokenField() {
    return field((Composite)shell.getChildren()[0], "Token", Text.class);
  }

  /**
   * Skips other request lines until the expected one arrives, and fails if any wait for the next
   * line exceeds 30 seconds.
   */
  private void awaitRequest(String request) throws InterruptedException {
    String line;
    do {
      line = requests.poll(30, TimeUnit.SECONDS);
      assertNotNull(line, "no request " + request);
    }
    while (!line.equals(request));
  }

  @Test
  void validatesSavesAndLoads() throws Exception {
    assertEquals("gho_old", tokenField().getText());
    assertTrue(button(shell, "Use SSH instead of HTTPS to access repositories").getSelection());

    tokenField().setText("  ");
    // Typing blank text reports the error at once; only the latest message is checked.
    assertEquals(List.of("Please enter the API token."), messages.subList(messages.size() - 1, messages.size()));
    final ConfigurationException error = assertThrows(ConfigurationException.class, () -> page.validate(configuration));
    assertEquals("Please enter the API token.", error.getMessage());
    assertEquals("sgGitHubSettingsInvalidApiToken", error.getId());
    // A failed validate keeps the old token in the configuration.
    assertEquals("gho_old", configuration.getAuth().getSecret());

    // Sets server URL, certificate path and password, which validate must clear for github.com.
    configuration.setUrl(Url.of("https://old.example"));
    configuration.setCertificatePath("/old.p12");
    configuration.getSsl().setPassword("old");
    tokenField().setText(" gho_new ");
    page.validate(configuration);
    // The typed token is stored trimmed, and the scopes are left as they were.
    assertEquals("gho_new", configuration.getAuth().getSecret());
    assertEquals("repo", configuration.getScopes());
    assertNull(configuration.getServerUrl());
    assertNull(configuration.getCertificatePath());
    assertNull(configuration.getSsl().getPassword());

    tokenField().setText("ghp_personal");
    page.save((Settings)configuration);
    // Saving a token typed by hand clears the scopes, while a generated token keeps them, as the
    // next test shows.
    assertNull(configuration.getScopes());
  }

  @Test
  void generatedTokenFillsTheFieldAndKeepsItsScopes() throws Exception {
    press(button(shell, "Generate Token"));
    // The token arrives asynchronously, so UI events are pumped until the field holds a new token
    // that is not the old one.
    pumpUntil(() -> tokenField().getText().startsWith("gho_") && !tokenField().getText().equals("gho_old"));
    page.save(configuration);
    // A generated token is saved with the scopes from SessionFactory.SCOPES.
    assertEquals(SessionFactory.SCOPES, configuration.getScopes());
  }

  @Test
  void tokenArrivingAfterThePageIsClosedIsDropped() throws Exception {
    press(button(shell, "Generate Token"));
    // Closes the page before the token arrives; the test passes if the late result is dropped
    // without an error on the disposed widgets.
    shell.dispose();
    // Waits until the server has received the token request, then pumps events for one second so
    // any late callback gets to run.
    awaitRequest("POST /login/oauth/access_token");
    final long end = System.currentTimeMillis() + 1000;
    pumpUntil(() -> System.currentTimeMillis() > end);
  }

  @Test
  void anotherGitHubAccountIsAddedOnlyWhenConfirmed() {
    final List<String> added = new ArrayList<>();
    // With only an enterprise configuration present, adding a github.com one runs the callback at
    // once and opens no confirmation dialog.
    configurations.add(new HostingConfiguration(new Object(), "enterprise"));
    page.addConfiguration(configuration, () -> added.add("first"));
    assertEquals(List.of("first"), added);
    pump();
    for (Shell open : Display.getDefault().getShells()) {
      assertNotEquals("sgGitHubSettingsCreateAnotherConfiguration", open.getData());
    }

    configurations.add(configuration);
    final HostingConfiguration second = new HostingConfiguration(new Object(), "github.com");
    // A github.com configuration now exists, so a confirmation dialog opens. Closing it skips the
    // callback, and only pressing Create runs it.
    page.addConfiguration(second, () -> added.add("closed"));
    dialog("sgGitHubSettingsCreateAnotherConfiguration").close();
    page.addConfiguration(second, () -> added.add("created"));
    press(button(dialog("sgGitHubSettingsCreateAnotherConfiguration"), "Create"));
    pump();
    assertEquals(List.of("first", "created"), added);
  }

  @Test
  void hereLinkOpensTheApplicationSettings() throws Exception {
    // Presses every Link on the page; the link opens the browser script, which sends its request
    // to the server.
    for (Control control : ((Composite)shell.getChildren()[0]).getChildren()) {
      if (control instanceof Link) {
        press(control);
      }
    }
    // The server logging this request proves the link opened the applications settings page.
    awaitRequest("GET /settings/applications");
  }
}
