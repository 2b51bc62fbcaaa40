package norterex;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives SWT screens in tests as a user would: finds controls by their labels, presses buttons and
 * runs the event loop.
 */
final class SwtSupport {

  private SwtSupport() {
  }

  static Shell newShell() {
    final Shell shell = new Shell(Display.getDefault());
    shell.setLayout(new FillLayout());
    return shell;
  }

  /**
   * Runs the event loop until the condition holds, failing after 30 seconds.
   */
  static void pumpUntil(BooleanSupplier condition) {
    final Display display = Display.getDefault();
    final long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      if (!display.readAndDispatch()) {
        display.timerExec(20, () -> { });
        display.sleep();
      }
    }
  }

  static void pump() {
    while (Display.getDefault().readAndDispatch()) {
      // run what waits
    }
  }

  /**
   * @return the dialog whose id is the given one, once it is open
   */
  static Shell dialog(String id) {
    final Shell[] found = new Shell[1];
    pumpUntil(() -> {
      for (Shell shell : Display.getDefault().getShells()) {
        if (!shell.isDisposed() && id.equals(shell.getData())) {
          found[0] = shell;
        }
      }
      return found[0] != null;
    });
    return found[0];
  }

  /**
   * @return the control of the given type that follows the label "text:"
   */
  static <T extends Control> T field(Composite composite, String label, Class<T> type) {
    boolean labelSeen = false;
    for (Control child : composite.getChildren()) {
      if (labelSeen && type.isInstance(child)) {
        return type.cast(child);
      }
      labelSeen = child instanceof Label && (label + ":").equals(((Label)child).getText());
    }
    throw new AssertionError("no field " + label);
  }

  static Button button(Composite composite, String text) {
    for (Control child : composite.getChildren()) {
      if (child instanceof Button && text.equals(((Button)child).getText())) {
        return (Button)child;
      }
      if (child instanceof Composite) {
        try {
          return button((Composite)child, text);
        }
        catch (AssertionError ignored) {
          // look further
        }
      }
    }
    throw new AssertionError("no button " + text);
  }

  static void press(Control control) {
    control.notifyListeners(SWT.Selection, new Event());
  }
}
