package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The input controls of a page, in the order that Tab moves through them.
 */
public final class Panel {
  private final List<Control> controls = new ArrayList<>();

  public void add(@NotNull Control control) {
    controls.add(control);
  }

  void applyTabOrder(@NotNull Composite composite) {
    composite.setTabList(controls.toArray(new Control[0]));
  }
}
