package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Makes labels with links, written as {@code <a href="...">text</a>}.
 */
public final class LinkLabels {

  private LinkLabels() {
  }

  /**
   * @param listener runs when a link is clicked
   */
  @NotNull
  public static Link create(@NotNull String text, @NotNull Font font, @NotNull Listener listener, @NotNull Composite parent) {
    final Link link = new Link(parent, SWT.NONE);
    link.setFont(font);
    link.setText(text);
    link.addListener(SWT.Selection, listener);
    return link;
  }
}
