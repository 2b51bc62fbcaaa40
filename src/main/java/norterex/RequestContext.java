/*
 * Sends a URL-encoded form by HTTP POST, announcing each request on the host's progress first, and
 * decodes the URL-encoded reply into a map. encodeForm and decodeForm are static so that
 * SessionFactory can build its authorization query with the same encoding. A failed request, a
 * status other than 200 and an interrupt all surface to callers as UncheckedIOException.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the requests of a sign-in and shows them in the host's progress.
 */
public final class RequestContext {
  private final Progress progress;

  public RequestContext(@NotNull SettingsStore settings, @NotNull Progress progress) {
    this.progress = progress;
  }

  /**
   * Posts a form and reads the form that comes back.
   *
   * @throws UncheckedIOException if the request fails
   */
  @NotNull
  Map<String, String> postForm(@NotNull String url, @NotNull Map<String, String> form) {
    // The message is set before the request, so it stays up while send blocks.
    progress.setMessage("Requesting " + url);
    try {
      final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(encodeForm(form)))
        .build();
      // A new HttpClient is made for each call; send blocks until the whole body has been read as
      // a string.
      final HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      // Only exactly 200 counts as success; any other status becomes an IOException that the catch
      // below wraps.
      if (response.statusCode() != 200) {
        throw new IOException(url + " answered " + response.statusCode());
      }
      return decodeForm(response.body());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (InterruptedException e) {
      // Restoring the interrupt flag lets code further up still see the interrupt after it has
      // been turned into an unchecked exception.
      Thread.currentThread().interrupt();
      throw new UncheckedIOException(new IOException(e));
    }
  }

  @NotNull
  static String encodeForm(@NotNull Map<String, String> form) {
    // Keys and values are UTF-8 encoded and pairs are joined with '&' in the map's iteration
    // order, so {scope=repo,read:org} gives scope=repo%2Cread%3Aorg. An empty map gives an empty
    // string.
    return form.entrySet().stream()
      .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }

  @NotNull
  static Map<String, String> decodeForm(@NotNull String text) {
    final Map<String, String> form = new HashMap<>();
    // A pair without '=', or with an empty key (index 0), is dropped, so "a=1&b&=2" yields only
    // a=1. A later duplicate key overwrites an earlier one, and an empty text yields an empty map.
    for (String pair : text.split("&")) {
      final int index = pair.indexOf('=');
      if (index > 0) {
        form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                 URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }
}
