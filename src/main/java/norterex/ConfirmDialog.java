package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * A dialog that asks whether to go on: the action button runs the added actions, Cancel or closing
 * the window runs the default action. In the details, "[url text]" is a link to the url. The
 * dialog's id is the shell's data.
 */
public final class ConfirmDialog {
  private final Severity severity;
  private final String id;
  private final String title;
  private final String message;
  private final String details;
  private final String actionLabel;
  private final Image icon;
  private final boolean actionIsDefault;
  private final List<ExecutableAction> actions = new ArrayList<>();
  private DialogOptions options = new DialogOptions(false, false, false);
  private ExecutableAction defaultAction = DefaultActions.noop;

  /**
   * @param actionIsDefault whether Enter picks the action rather than Cancel
   */
  public ConfirmDialog(@NotNull Severity severity, @NotNull String id, @NotNull String title, @NotNull String message,
                       @NotNull String details, @NotNull String actionLabel, @NotNull Image icon, boolean actionIsDefault,
                       @NotNull Progress progress) {
    this.severity = severity;
    this.id = id;
    this.title = title;
    this.message = message;
    this.details = details;
    this.actionLabel = actionLabel;
    this.icon = icon;
    this.actionIsDefault = actionIsDefault;
  }

  /**
   * @param defaultAction runs when the dialog is left without the action
   */
  public void setOptions(@NotNull DialogOptions options, @NotNull ExecutableAction defaultAction) {
    this.options = options;
    this.defaultAction = defaultAction;
  }

  public void addAction(@NotNull ExecutableAction action) {
    actions.add(action);
  }

  /**
   * Opens the dialog over the active window and returns; the choice runs its action later.
   */
  public void open() {
    final Display display = Display.getDefault();
    final Shell shell = display.getActiveShell() != null
                        ? new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | options.getShellStyle())
                        : new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | options.getShellStyle());
    shell.setText(title);
    shell.setImage(icon);
    shell.setData(id);
    shell.setLayout(new GridLayout(2, false));
    new Label(shell, SWT.NONE).setImage(display.getSystemImage(severity.systemImage));
    final Label messageLabel = new Label(shell, SWT.WRAP);
    messageLabel.setText(message);
    new Label(shell, SWT.NONE);
    final GridData detailsData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    detailsData.widthHint = 450;
    LinkLabels.create(details.replaceAll("\\[(\\S+) ([^\\]]+)\\]", "<a href=\"$1\">$2</a>"), Ui.theme().font(),
                      event -> Browser.open(event.text), shell).setLayoutData(detailsData);

    final Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
    buttons.setLayout(new RowLayout());
    final boolean[] chosen = {false};
    final Button action = Widgets.button(new ButtonAction(actionLabel) {
      @Override
      protected void onSelected() {
        chosen[0] = true;
        shell.dispose();
        actions.forEach(ExecutableAction::execute);
      }
    }, buttons);
    final Button cancel = Widgets.button(new ButtonAction("Cancel") {
      @Override
      protected void onSelected() {
        shell.dispose();
      }
    }, buttons);
    shell.setDefaultButton(actionIsDefault ? action : cancel);
    shell.addListener(SWT.Dispose, event -> {
      if (!chosen[0]) {
        defaultAction.execute();
      }
    });
    shell.pack();
    shell.open();
  }
}
