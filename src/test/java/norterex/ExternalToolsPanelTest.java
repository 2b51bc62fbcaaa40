/*
 * Drives the tools panel through its SWT widgets. One test adds and edits a tool through the edit
 * dialog, saves into another registry and filters the table; the other checks that Cancel leaves
 * both table and model unchanged. Each test gets a new shell and a registry on an empty properties
 * file, so the table starts with the single built-in entry.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;
import static norterex.SwtSupport.*;

import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalToolsPanelTest {

  @TempDir
  Path dir;
  private Shell shell;
  private ExternalToolsPanel panel;
  private Table table;

  @BeforeEach
  void openPanel() throws Exception {
    shell = newShell();
    panel = new ExternalToolsPanel(new ExternalToolRegistry(new SettingsSource(dir.resolve("a.properties"))),
                                   () -> shell, 300, false, Collections.emptyList());
    // Index 1 depends on the order in which the panel's control creates its children.
    table = (Table)((Composite)panel.createControl(shell)).getChildren()[1];
    shell.open();
  }

  @AfterEach
  void close() {
    shell.dispose();
  }

  /**
   * The three columns are patterns, kind with executable, and arguments.
   */
  private static String[] row(TableItem item) {
    return new String[] {item.getText(0), item.getText(1), item.getText(2)};
  }

  /**
   * Fields are found by their label text. Kind 0 selects diff tool and 1 selects viewer, matching
   * the dialog's combo order, and OK applies the values and closes.
   */
  private static void fill(Shell dialog, String patterns, int kind, String executable, String arguments) {
    field(dialog, "File patterns", Text.class).setText(patterns);
    field(dialog, "Type", Combo.class).select(kind);
    field(dialog, "Executable", Text.class).setText(executable);
    field(dialog, "Arguments", Text.class).setText(arguments);
    press(button(dialog, "OK"));
  }

  @Test
  void addEditSaveAndFilterTools() throws Exception {
    // The built-in entry from the initial list.
    assertArrayEquals(new String[] {"*", "Built-in file compare", ""}, row(table.getItem(0)));

    press(button(shell, "Add..."));
    // The add and edit dialogs have different ids, so each lookup also checks which dialog opened.
    fill(dialog("scFileComparatorAdd"), "*.png", 0, "/usr/bin/open", "\"${file}\"");
    assertEquals(2, table.getItemCount());
    // The new tool is appended after the built-in one. Its kind column shows the executable's file
    // name followed by its directory in parentheses.
    assertArrayEquals(new String[] {"*.png", "Diff tool: open (/usr/bin)", "\"${file}\""}, row(table.getItem(1)));

    table.select(1);
    press(button(shell, "Edit..."));
    fill(dialog("scFileComparatorEdit"), "*.png, *.jpg", 1, "viewer", "-x");
    // An executable without a directory shows only its name.
    assertArrayEquals(new String[] {"*.png, *.jpg", "Viewer: viewer", "-x"}, row(table.getItem(1)));

    final ExternalToolRegistry other = new ExternalToolRegistry(new SettingsSource(dir.resolve("b.properties")));
    // Saving into a registry on another file shows that the panel's own list, with the edit, is
    // what gets written.
    panel.saveTo(other);
    assertEquals(2, other.getTools().size());
    assertTrue(((ExternalTool)other.getTools().get(1)).isViewer());

    // After filtering to viewers only the edited tool is left, now at row 0.
    panel.applyFilter(item -> ((ExternalTool)item).isViewer());
    assertEquals(1, table.getItemCount());
    assertEquals("*.png, *.jpg", table.getItem(0).getText(0));
  }

  @Test
  void cancelChangesNothing() {
    table.select(0);
    press(button(shell, "Edit..."));
    final Shell dialog = dialog("scFileComparatorEdit");
    field(dialog, "File patterns", Text.class).setText("*.txt");
    press(button(dialog, "Cancel"));
    assertTrue(dialog.isDisposed());
    assertEquals("*", table.getItem(0).getText(0));
    // Both the table row and the model keep the old pattern after Cancel.
    assertEquals("*", ((ExternalTool)panel.getModel().get(0)).getName());
  }
}
