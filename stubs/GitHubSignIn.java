// Stand-in for github.com's sign-in service, which runs and tests may not call. A small HTTP
// server on loopback with the three pages the client uses: the OAuth authorization page, which
// redirects at once to the redirect_uri with a new code (no user to ask); the token endpoint,
// which exchanges a code it handed out, once, for a new token starting with "gho_" and the scopes
// that were asked for; and the application settings page. It prints its address first, then each
// request as "METHOD path". Run as: java stubs/GitHubSignIn.java [port]

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GitHubSignIn {
  private static final Map<String, String> scopesByCode = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
      switch (exchange.getRequestURI().getPath()) {
        case "/login/oauth/authorize": {
          final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
          final String code = UUID.randomUUID().toString();
          scopesByCode.put(code, query.getOrDefault("scope", ""));
          exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
          exchange.sendResponseHeaders(302, -1);
          exchange.close();
          break;
        }
        case "/login/oauth/access_token": {
          final Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          final String scopes = scopesByCode.remove(form.getOrDefault("code", ""));
          reply(exchange, scopes == null
                          ? "error=bad_verification_code"
                          : "access_token=gho_" + UUID.randomUUID().toString().replace("-", "") + "&scope=" + scopes.replace(",", "%2C") + "&token_type=bearer");
          break;
        }
        case "/settings/applications":
          reply(exchange, "Authorized OAuth Apps");
          break;
        default:
          exchange.sendResponseHeaders(404, -1);
          exchange.close();
      }
    });
    server.start();
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static Map<String, String> parseForm(String text) {
    final Map<String, String> form = new HashMap<>();
    for (String pair : (text != null ? text : "").split("&")) {
      final int index = pair.indexOf('=');
      if (index > 0) {
        form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                 URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static void reply(HttpExchange exchange, String text) throws IOException {
    final byte[] body = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
