/*
 * Reads os.name once, lowercased in the root locale, and tests its prefix, so a missing property
 * makes both checks false.
 */
package norterex;

import java.util.Locale;

/**
 * Tells which operating system this runs on.
 */
public final class Platform {

  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

  private Platform() {
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("windows");
  }

  public static boolean isMac() {
    return OS_NAME.startsWith("mac");
  }
}
