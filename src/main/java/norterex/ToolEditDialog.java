/*
 * Builds a modal SWT shell with a two-column grid of labelled fields for a tool's file patterns,
 * kind, executable and arguments, filled from an ExternalTool. openForAdd and openForEdit both go
 * through open, each passing its own OK callback: add copies the fields into a fresh ExternalTool
 * and hands it to the consumer, while edit writes into the given tool and then runs the change
 * handler. open assigns the widget fields and apply reads them, so apply only works while the
 * shell built by that open call is still alive. The button row holds the extra actions first, then
 * OK unless read-only, then Cancel, and both OK and Cancel dispose the shell.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The dialog that adds or edits an external tool: its file patterns, whether it is a diff tool or
 * a viewer, its executable and arguments. OK applies the fields, Cancel changes nothing; a
 * read-only dialog shows the fields disabled and has no OK. The dialog's id is the shell's data.
 */
final class ToolEditDialog {
  /**
   * The index order is what open and apply rely on: index 0 means diff tool and index 1 means
   * viewer.
   */
  private static final String[] KINDS = {"Diff tool", "Viewer"};

  private final String id;
  private final String title;
  private final Image icon;
  /**
   * A raw list; open casts each element to ButtonAction, so any other element type fails with a
   * ClassCastException when the dialog opens.
   */
  private final List extraActions;
  private final boolean readOnly;
  private final DialogParent parent;

  /**
   * Each call to open sets this and the widget fields below it anew, and apply reads those
   * widgets.
   */
  private Shell shell;
  private Text patternsText;
  private Combo kindCombo;
  private Text executableText;
  private Text argumentsText;

  ToolEditDialog(@NotNull String id, @NotNull String title, @NotNull Image icon, @NotNull List extraActions,
                 boolean readOnly, @NotNull DialogParent parent) {
    this.id = id;
    this.title = title;
    this.icon = icon;
    this.extraActions = extraActions;
    this.readOnly = readOnly;
    this.parent = parent;
  }

  /**
   * @param tool the tool whose values the fields start with, or {@code null} for a new tool's
   */
  void openForAdd(@Nullable ExternalTool tool, @NotNull Consumer consumer) {
    // Without a template, a default ExternalTool supplies the starting values. Pressing OK fills
    // another new ExternalTool, so the template passed in is never modified.
    open(tool != null ? tool : new ExternalTool(), () -> {
      final ExternalTool newTool = new ExternalTool();
      apply(newTool);
      consumer.accept(newTool);
    });
  }

  void openForEdit(@NotNull ExternalTool tool, @NotNull Runnable changeHandler) {
    // The passed tool is written only when OK is pressed; Cancel leaves it as it was.
    open(tool, () -> {
      apply(tool);
      changeHandler.run();
    });
  }

  private void open(ExternalTool tool, Runnable onOk) {
    // APPLICATION_MODAL blocks input to the application's other windows. open returns right after
    // showing the shell and does not wait for OK or Cancel.
    shell = new Shell(parent.getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    shell.setText(title);
    shell.setImage(icon);
    // With the id stored as shell data, callers can find this dialog among the display's shells.
    shell.setData(id);
    // Two columns, so each label and its field share one row; the button composite spans both
    // columns.
    shell.setLayout(new GridLayout(2, false));

    patternsText = createText("File patterns:", tool.getName());
    new Label(shell, SWT.NONE).setText("Type:");
    kindCombo = new Combo(shell, SWT.READ_ONLY);
    kindCombo.setItems(KINDS);
    // A tool that is neither kind gets index -1, which leaves the combo unselected.
    kindCombo.select(tool.isDiffTool() ? 0 : tool.isViewer() ? 1 : -1);
    kindCombo.setEnabled(!readOnly);
    executableText = createText("Executable:", tool.getCommand().getExecutable());
    argumentsText = createText("Arguments:", tool.getCommand().getArguments());

    final Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
    buttons.setLayout(new RowLayout());
    // Extra actions are placed before OK and Cancel.
    for (Object action : extraActions) {
      Widgets.button((ButtonAction)action, buttons);
    }
    if (!readOnly) {
      final Button ok = Widgets.button(new ButtonAction("OK") {
        @Override
        protected void onSelected() {
          // onOk runs before dispose because apply reads the text widgets, which can't be read
          // once the shell is disposed.
          onOk.run();
          shell.dispose();
        }
      }, buttons);
      // Makes Enter in a field act as OK; a read-only dialog has no default button.
      shell.setDefaultButton(ok);
    }
    Widgets.button(new ButtonAction("Cancel") {
      @Override
      protected void onSelected() {
        shell.dispose();
      }
    }, buttons);

    // pack sizes the shell to its content, so each field's 300-pixel width hint sets the dialog's
    // width.
    shell.pack();
    shell.open();
  }

  private Text createText(String label, @Nullable String value) {
    new Label(shell, SWT.NONE).setText(label);
    final Text text = new Text(shell, SWT.BORDER);
    // SWT's Text.setText throws on null, so the value goes through StringUtil.notNull first.
    text.setText(StringUtil.notNull(value));
    text.setEnabled(!readOnly);
    final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    data.widthHint = 300;
    text.setLayoutData(data);
    return text;
  }

  private void apply(ExternalTool tool) {
    // Patterns are only trimmed, while executable and arguments go through StringUtil.normalize.
    tool.setFilePatterns(patternsText.getText().trim());
    // With no selection (index -1) neither branch runs and the tool keeps its kind: the old kind
    // on edit, or a new ExternalTool's default on add.
    if (kindCombo.getSelectionIndex() == 0) {
      tool.markAsDiffTool();
    }
    else if (kindCombo.getSelectionIndex() == 1) {
      tool.markAsViewer();
    }
    tool.getCommand().setExecutable(StringUtil.normalize(executableText.getText()));
    tool.getCommand().setArguments(StringUtil.normalize(argumentsText.getText()));
  }
}
