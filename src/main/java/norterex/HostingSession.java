package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;
import org.jetbrains.annotations.NotNull;

/**
 * Signs in at a hosting provider in the browser: listens on a loopback port, opens the page that
 * {@code authorizationUrl} gives for that port, and, when the browser is redirected to the port
 * with a code, has {@code tokenRequest} turn the code into a token on the executor. The consumer
 * gets the token on the user interface thread.
 */
public final class HostingSession {
  private final Function<Integer, String> authorizationUrl;
  private final BiFunction<String, Integer, TokenPair> tokenRequest;
  private final Consumer<TokenPair> consumer;
  private final Executor executor;
  private final String name;
  private final Progress progress;

  public HostingSession(@NotNull Function<Integer, String> authorizationUrl, @NotNull BiFunction<String, Integer, TokenPair> tokenRequest,
                        @NotNull Consumer<TokenPair> consumer, @NotNull Executor executor, @NotNull String name,
                        @NotNull Progress progress) {
    this.authorizationUrl = authorizationUrl;
    this.tokenRequest = tokenRequest;
    this.consumer = consumer;
    this.executor = executor;
    this.name = name;
    this.progress = progress;
  }

  public void start(@NotNull Callbacks callbacks) {
    final HttpServer server;
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    }
    catch (IOException e) {
      callbacks.failed(e);
      return;
    }
    final int port = server.getAddress().getPort();
    server.createContext("/callback", exchange -> {
      final String code = RequestContext.decodeForm(StringUtil.notNull(exchange.getRequestURI().getRawQuery())).get("code");
      final byte[] page = ("You can close this page and return to " + ProductNames.getName() + ".").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(page);
      }
      executor.execute(() -> {
        server.stop(0);
        try {
          if (code == null) {
            throw new IllegalStateException("The authorization at " + name + " was refused.");
          }
          final TokenPair pair = tokenRequest.apply(code, port);
          Ui.runLater(() -> consumer.accept(pair));
        }
        catch (RuntimeException e) {
          callbacks.failed(e);
        }
        finally {
          progress.setMessage(null);
        }
      });
    });
    server.start();
    progress.setMessage("Waiting for the authorization at " + name + " in the browser...");
    Browser.open(authorizationUrl.apply(port));
  }
}
