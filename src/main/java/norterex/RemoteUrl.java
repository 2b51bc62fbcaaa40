package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The URL of a remote repository, such as "https://alice@example.test/repo.git" or
 * "alice@example.test:repo.git".
 */
public final class RemoteUrl {
  @Nullable
  private final String user;

  private RemoteUrl(@Nullable String user) {
    this.user = user;
  }

  @NotNull
  public static RemoteUrl parse(@NotNull String url) {
    final int schemeEnd = url.indexOf("://");
    final int from = schemeEnd >= 0 ? schemeEnd + 3 : 0;
    int to = url.indexOf('/', from);
    if (to < 0) {
      to = url.length();
    }
    final int at = url.lastIndexOf('@', to - 1);
    if (at < from) {
      return new RemoteUrl(null);
    }
    final String userInfo = url.substring(from, at);
    final int colon = userInfo.indexOf(':');
    return new RemoteUrl(colon >= 0 ? userInfo.substring(0, colon) : userInfo);
  }

  /**
   * @return the user name in the URL, or {@code null} if it names none
   */
  @Nullable
  public String getUser() {
    return user;
  }
}
