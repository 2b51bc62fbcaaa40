/*
 * Runs as the program Git calls through GIT_ASKPASS, with the prompt as its first argument. It
 * reads a preset password, the main port and the http id, asks the running application over that
 * port with "get-http-credentials", and prints either the user name or the password to stdout. The
 * exit code is 0 when an answer is printed, 1 when there is none, and 2 on an exception.
 */
package com.miratra.norterex.transport.askpass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import norterex.InjectedMain;
import norterex.Logger;
import norterex.Logging;
import norterex.MainClient;
import norterex.RemoteUrl;

public final class SgAskPasswordMain extends InjectedMain {

  public static void main(String[] args) throws IOException {
    String password = readPassword(false);
    int port = readPort();
    long httpId = readLongEnv("norterex_intern_httpId");
    initLogging("norterex-http");
    final Logger log = Logging.getLogger("ask-password");
    log.debug("Asking for password " + httpId + " (args=" + Arrays.asList(args) + ")");
    try {
      String result = requestCredentials(password, httpId, port, args, log);
      if (result == null) {
        System.exit(1);
      }
      else {
        System.out.println(result);
        System.exit(0);
      }
    }
    catch (Exception e) {
      log.error(e);
      System.exit(2);
    }
  }

  /**
   * @param args          Git prompt
   * @return null if there is no prompt or the request failed. Otherwise the user name or password returned by NorteRex.
   */
  @Nullable
  private static String requestCredentials(@Nullable String password, long httpId, int port, String[] args, Logger log) throws IOException {
    if (args.length == 0) {
      return null;
    }
    List<String> callArgs = new ArrayList<>();
    callArgs.add(String.valueOf(httpId));
    String prompt = args[0];
    // Sends "true" and the preset password when one exists; otherwise it sends "false" and Git's
    // prompt, so the request always has the http id plus two entries before the user name.
    if (password != null) {
      callArgs.add("true");
      callArgs.add(password);
    }
    else {
      callArgs.add("false");
      callArgs.add(prompt);
    }
    String askUsername = "";
    boolean askPassword = prompt.toLowerCase().contains("password");
    if (askPassword) {
      // for asking only password, try to parse a username from the prompt
      String userName = extractQuotedValue(prompt);
      if (userName != null) {
        askUsername = userName;
      }
    }
    callArgs.add(askUsername);
    List<String> result = MainClient.call(port, "get-http-credentials", 1, callArgs.toArray(new String[0]));
    if (!"ok".equals(result.get(0))) {
      log.debug("result != OK");
      return null;
    }
    // Index 1 holds the user name and index 2 the password. Only the absolute hash code modulo
    // 100000 is logged, never the password itself.
    String replyPassword = (result.size() >= 3) ? result.get(2) : null;
    String hashCode = replyPassword != null ? String.valueOf(Math.abs(replyPassword.hashCode()) % 100000) : "<not available>";
    if (askPassword) {
      log.debug("password hash: " + hashCode);
      return replyPassword;
    }
    String userName = result.get(1);
    log.debug("username: " + userName);
    log.debug("password hash: " + hashCode);
    return userName;
  }

  @Nullable
  private static String extractQuotedValue(String prompt) {
    // Returns null unless the prompt contains two single quotes.
    int from = prompt.indexOf("'");
    if (from < 0) {
      return null;
    }
    int to = prompt.indexOf("'", from+1);
    if (to < 0) {
      return null;
    }
    String substring = prompt.substring(from + 1, to);
    return RemoteUrl.parse(substring).getUser();
  }
}
