package norterex;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * A color of the client's theme, by name.
 */
public final class ThemeColor {
  private static final Map<String, Integer> SYSTEM_COLORS = Map.of(
    "table.auxiliary.foregroundDark", SWT.COLOR_DARK_GRAY);

  private final String name;

  public ThemeColor(@NotNull String name) {
    this.name = name;
  }

  /**
   * @return the color, the list foreground for a name the theme does not know
   */
  @NotNull
  public Color getColor(@NotNull Display display) {
    return display.getSystemColor(SYSTEM_COLORS.getOrDefault(name, SWT.COLOR_LIST_FOREGROUND));
  }
}
