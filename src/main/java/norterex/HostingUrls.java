package norterex;

/**
 * The addresses of hosting providers. The system property "norterex.github.url" points github.com
 * elsewhere.
 */
public final class HostingUrls {
  public static final String github = System.getProperty("norterex.github.url", "https://github.com");

  private HostingUrls() {
  }
}
