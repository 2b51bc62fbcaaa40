/*
 * Opens an SWT window with one tab per settings screen and runs its event loop until the window
 * closes. The external tools tab is loaded from and saved to one SettingsSource file, and each
 * hosting tab builds its page onto a HostingConfiguration backed by that same source. The hosting
 * tabs share one configurations collection, so a page's OK either just reports its configuration
 * or first lets the page add it.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ForkJoinPool;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * An example host of the settings screens: a window with the external tools screen and the two
 * GitHub pages, doing what the client's preferences dialog does for them. Save writes the tools
 * into the settings file given as argument; OK checks and saves a page and prints its configuration.
 */
public final class PreferencesExample {

  private PreferencesExample() {
  }

  public static void main(String[] args) throws IOException {
    // Without an argument, the settings go to a file under target, relative to the working
    // directory.
    final Path settingsFile = Paths.get(args.length > 0 ? args[0] : "target/example-settings.properties");
    final SettingsSource settings = new SettingsSource(settingsFile);
    final Display display = new Display();
    final Shell shell = new Shell(display);
    shell.setText("Preferences");
    shell.setLayout(new GridLayout(1, false));
    final TabFolder tabs = new TabFolder(shell, SWT.NONE);
    tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    final Label status = new Label(shell, SWT.WRAP);
    status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Progress may be called off the UI thread, so the label update is posted to the display and
    // skipped once the label is disposed.
    final Progress progress = message -> display.asyncExec(() -> {
      if (!status.isDisposed()) {
        status.setText(StringUtil.notNull(message));
      }
    });

    final ExternalToolRegistry registry = new ExternalToolRegistry(settings);
    final ExternalToolsPanel toolsPanel = new ExternalToolsPanel(registry, () -> shell, 400, false, Collections.emptyList());
    final Composite toolsPage = addTab(tabs, "External Tools");
    toolsPanel.createControl(toolsPage).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    addButton(toolsPage, "Save", () -> {
      toolsPanel.saveTo(registry);
      status.setText("Saved the external tools to " + settingsFile);
    });

    final Collection configurations = new ArrayList();
    // The owner sets the label directly, so SWT requires it to be called on the UI thread.
    final ConfigurationOwner owner = message -> status.setText(StringUtil.notNull(message));
    addPage(tabs, "GitHub", new GitHubSettings(owner, new LicenseObserver() {}, settings, configurations, ForkJoinPool.commonPool(),
                                               new RepositoryCache() {}, progress),
            new HostingConfiguration(settings, "github.com"), configurations, status);
    addPage(tabs, "GitHub Enterprise", new GitHubEnterpriseSettings(owner, VcsType.git, progress),
            new HostingConfiguration(settings, "enterprise"), configurations, status);

    shell.setSize(900, 600);
    shell.open();
    // Dispatches pending events and sleeps when none are left, until the shell is disposed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
  }

  private static void addPage(TabFolder tabs, String title, HostingSettings page, HostingConfiguration configuration,
                              Collection configurations, Label status) {
    final Composite tab = addTab(tabs, title);
    final Composite pageComposite = new Composite(tab, SWT.NONE);
    pageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The page is built on its own composite inside the tab because LayoutBuilder gives that
    // composite a two-column layout, while the tab keeps its one-column layout for the OK button.
    page.build(pageComposite, configuration);
    addButton(tab, "OK", () -> {
      try {
        page.validate(configuration);
      }
      catch (ConfigurationException e) {
        // notNull guards the status text against a null detail.
        status.setText(e.getMessage() + " " + StringUtil.notNull(e.getDetails()));
        return;
      }
      final Runnable print = () -> {
        System.out.println(title + ": " + configuration);
        status.setText("Saved: " + configuration);
      };
      // A configuration already in the collection was added by an earlier OK, so it is only
      // reported. Otherwise addConfiguration lets the page decide, and its callback adds the
      // configuration and reports it.
      if (configurations.contains(configuration)) {
        print.run();
      }
      else {
        page.addConfiguration(configuration, () -> {
          configurations.add(configuration);
          print.run();
        });
      }
    });
  }

  private static Composite addTab(TabFolder tabs, String title) {
    final Composite tab = new Composite(tabs, SWT.NONE);
    tab.setLayout(new GridLayout(1, false));
    final TabItem item = new TabItem(tabs, SWT.NONE);
    item.setText(title);
    item.setControl(tab);
    return tab;
  }

  private static Control addButton(Composite parent, String text, Runnable runnable) {
    final Button button = Widgets.button(new ButtonAction(text) {
      @Override
      protected void onSelected() {
        runnable.run();
      }
    }, parent);
    // Right-aligns the button in its parent's one-column grid.
    button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    return button;
  }
}
