package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A settings page for an account on a hosting provider. A host builds it with
 * {@link #build(Composite, Settings)}, then calls {@link #validate(Settings)} to check and save it.
 */
public abstract class HostingSettings {
  @Nullable
  private final ConfigurationOwner owner;

  protected HostingSettings(@Nullable ConfigurationOwner owner) {
    this.owner = owner;
  }

  /**
   * Makes the page's controls on the composite, lays them out and loads the settings into them.
   */
  public final void build(@NotNull Composite composite, @NotNull Settings settings) {
    createControls(composite);
    final Panel panel = new Panel();
    fillPanel(panel);
    panel.applyTabOrder(composite);
    registerCheckers(new CheckerRegistry(owner));
    final LayoutBuilder layout = new LayoutBuilder(composite);
    buildPage(layout, composite);
    layout.nextRow();
    load(settings);
  }

  protected void createControls(@NotNull Composite composite) {
  }

  public void fillPanel(@NotNull Panel panel) {
  }

  public void registerCheckers(@NotNull CheckerRegistry registry) {
  }

  /**
   * Opens the page's group and, inside it, the account group, which the page ends.
   */
  protected void buildPage(LayoutBuilder layout, Composite composite) {
    layout.beginGroup("Hosting Provider");
    layout.beginGroup("Account");
  }

  /**
   * What all pages load; each page loads its own fields.
   */
  protected void load(@NotNull HostingConfiguration configuration) {
  }

  /**
   * What all pages save; each page saves its own fields.
   */
  public void save(@NotNull HostingConfiguration configuration) {
  }

  public abstract void save(@NotNull Settings settings);

  protected abstract void load(@NotNull Settings settings);

  /**
   * Checks the page's values and saves them into the settings.
   */
  public abstract void validate(@NotNull Settings settings) throws ConfigurationException;

  /**
   * Adds a new configuration by running {@code runnable}, unless the page decides against it.
   */
  public abstract void addConfiguration(Settings settings, Runnable runnable);
}
