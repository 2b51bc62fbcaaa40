/*
 * Form that edits a GitHub Enterprise account configuration. The fields are null until
 * createControls runs, so load, save, checkEditor and validate depend on it having run first. load
 * copies the configuration into the fields and certificate settings, and save copies them back.
 * validate rejects bad input and then calls save, so it writes the configuration only when every
 * check passes. Overloads taking Settings cast to HostingConfiguration and delegate. Scopes have
 * no field: they are kept from load and written back only for certain tokens.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page for a GitHub Enterprise server: server URL, token, SSH choice, and client
 * certificate settings handled by certificateSettings.
 */
public final class GitHubEnterpriseSettings extends HostingSettings implements ConfigurationPage {
  private final SslClientCertificateSettings certificateSettings;

  private LabeledTextField tokenField;
  /**
   * Set only by load; save writes it back only for tokens beginning with "gho_".
   */
  private @Nullable String scopes;
  private LabeledUrlField serverUrlField;
  private CheckBoxField sshCheckBox;

  public GitHubEnterpriseSettings(@Nullable ConfigurationOwner owner, @NotNull VcsType vcsType, @NotNull Progress progress) {
    super(owner);

    // Passes the VCS type name through Checks.require; the value itself is not kept.
    Checks.require(vcsType.getType().getName());

    certificateSettings = new SslClientCertificateSettings(progress);
  }

  @Override
  public void checkEditor(@NotNull CheckableEditor editor)
    throws ValidationException {
    // Matches editors by identity, so only the token and server URL fields are checked and any
    // other editor passes.
    if (editor == tokenField) {
      // A missing token is an error only when the field is not optional.
      if (!tokenField.isOptional() && tokenField.getValue() == null) {
        throw new ValidationException("Please enter the API token.");
      }
    }
    else if (editor == serverUrlField && serverUrlField.getValue() == null) {
      throw new ValidationException("Please enter the root URL of your GitHub Enterprise server.");
    }
  }

  protected void load(@NotNull HostingConfiguration configuration) {
    super.load(configuration);

    tokenField.setValue(configuration.getAuth().getSecret());
    scopes = configuration.getScopes();
    sshCheckBox.setSelected(configuration.isUseSsh());

    final Url url = configuration.getServerUrl();
    // A configuration without a server URL shows an empty field, not the text "null".
    serverUrlField.setValue(url != null ? url.toString() : "");

    certificateSettings.setCertificateFile(configuration.getCertificatePath());
    certificateSettings.setPassword(configuration.getSsl().getPassword());
  }

  @Override
  protected void createControls(@NotNull Composite composite) {
    super.createControls(composite);

    serverUrlField = new LabeledUrlField("Server URL", false, composite);
    tokenField = new LabeledTextField("Token", composite);
    tokenField.initialize();
    sshCheckBox = new CheckBoxField("Use SSH instead of HTTPS to access repositories", composite);

    // Certificate controls are created after the page's own fields, on the same composite.
    certificateSettings.createControls(composite);
  }

  @Override
  public void fillPanel(@NotNull Panel panel) {
    super.fillPanel(panel);
    tokenField.addTo(panel);
    sshCheckBox.addTo(panel);
    serverUrlField.addTo(panel);
    certificateSettings.fillPanel(panel);
  }

  @Override
  public void registerCheckers(@NotNull CheckerRegistry registry) {
    super.registerCheckers(registry);

    registry.registerCheckingEditor(tokenField, this);
    registry.registerCheckingEditor(serverUrlField, this);

    certificateSettings.registerCheckingEditors(registry);
  }

  @Override
  protected void buildPage(LayoutBuilder layout, Composite composite) {
    super.buildPage(layout, composite);

    layout.add(serverUrlField);
    layout.nextRow();
    layout.add(tokenField);
    layout.nextRow();
    layout.addLabel(TextLabels.create("Provide a 'personal access token' which you can generate in your GitHub account settings.", Ui.theme().font(), composite), Align.BEGIN);
    // The server URL, token and help label form one group, and the SSH checkbox forms the next,
    // before the certificate layout.
    layout.endGroup();
    layout.addSingle(sshCheckBox);
    layout.endGroup();

    certificateSettings.layoutControls(layout);
  }

  public void validate(@NotNull HostingConfiguration configuration)
    throws ConfigurationException {
    if (serverUrlField.getText().toLowerCase().contains("github.com")) {
      throw new ConfigurationException(serverUrlField, "sgGitHubSettingsInvalidRootUrl", "A GitHub Enterprise instance can't be located at 'github.com'.", "Do you mean to configure a corporate GitHub account instead?");
    }

    try {
      // A failure from either check becomes a ConfigurationException attached to the token field,
      // keeping the check's message.
      checkEditor(serverUrlField);
      checkEditor(tokenField);
    } catch (ValidationException e) {
      throw new ConfigurationException(tokenField, "sgGitHubSettingsInvalidApiToken", e.getMessage(), "Enter the API token for " + ProductNames.getName() + " to access GitHub.");
    }
    // Reached only after all checks pass, so a rejected configuration is left untouched.
    save(configuration);
  }

  public void save(@NotNull HostingConfiguration configuration) {
    super.save(configuration);

    final String token = tokenField.getTrimmedValue();
    configuration.getAuth().setSecret(token);
    // Scopes survive only for tokens starting "gho_"; a null token or any other token stores null
    // scopes.
    configuration.setScopes(token != null && token.startsWith("gho_") ? scopes : null);
    configuration.setUseSsh(sshCheckBox.isSelected());
    configuration.setUrl(Url.of(serverUrlField.getText()));
    // Certificate path and password come from certificateSettings, mirroring load.
    configuration.setCertificatePath(certificateSettings.getCertificateFile());
    // Certificate path and password come from certificateSettings, the counterpart of load().
    configuration.getSsl().setPassword(certificateSettings.getPassword());
  }

  public void addConfiguration(HostingConfiguration configuration, Runnable runnable) {
    // Adds nothing itself; it runs the continuation at once.
    runnable.run();
  }

  //
  // Overridden Methods
  //

  @Override
  public void save(@NotNull Settings settings) {
    // Each Settings overload must get a HostingConfiguration, or the cast throws
    // ClassCastException.
    save((HostingConfiguration) settings);
  }

  @Override
  protected void load(@NotNull Settings settings) {
    load((HostingConfiguration) settings);
  }

  @Override
  public void addConfiguration(Settings settings, Runnable runnable) {
    addConfiguration((HostingConfiguration) settings, runnable);
  }

  @Override
  public void validate(@NotNull Settings settings)
    throws ConfigurationException {
    validate((HostingConfiguration) settings);
  }
}
