package norterex;

/**
 * Column titles of the external tools table.
 */
public final class ToolColumnTitles {

  private ToolColumnTitles() {
  }

  public static String getTypeTitle() {
    return "Type";
  }

  public static String getPathTitle() {
    return "Arguments";
  }
}
