/*
 * Fixed English texts for the external tools screen, each returned by its own static getter; the
 * class has no instances.
 */
package norterex;

/**
 * Texts of the external tools screen.
 */
public final class ToolStrings {

  private ToolStrings() {
  }

  public static String getToolsLabel() {
    return "External tools to compare or view files, tried in this order:";
  }

  public static String getNameColumnTitle() {
    return "File Patterns";
  }

  public static String getDefaultToolLabel() {
    return "Built-in file compare";
  }
}
