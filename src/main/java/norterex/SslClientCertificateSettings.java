/*
 * Builds the two text fields of a client certificate group, a file path and a masked password, and
 * hands their values to the settings page that hosts it. createControls must run before any other
 * method, because the others use the fields it creates. fillPanel, registerCheckingEditors and
 * layoutControls then give those same two fields to the panel, the checker registry and the
 * layout.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client certificate part of a settings page: the certificate file and its password.
 */
public final class SslClientCertificateSettings {
  private LabeledTextField certificateField;
  private LabeledTextField passwordField;

  public SslClientCertificateSettings(@NotNull Progress progress) {
  }

  public void createControls(@NotNull Composite composite) {
    certificateField = new LabeledTextField("Certificate file", composite);
    certificateField.initialize();
    passwordField = new LabeledTextField("Certificate password", composite);
    passwordField.initialize();
    // Typed password characters show as asterisks.
    passwordField.getControl().setEchoChar('*');
  }

  public void fillPanel(@NotNull Panel panel) {
    certificateField.addTo(panel);
    passwordField.addTo(panel);
  }

  /**
   * A certificate file that is given must exist.
   */
  public void registerCheckingEditors(@NotNull CheckerRegistry registry) {
    registry.registerCheckingEditor(certificateField, editor -> {
      final String path = certificateField.getTrimmedValue();
      // A null trimmed value passes. Any other value must name an existing regular file, so a
      // directory path fails as well.
      if (path != null && !Files.isRegularFile(Paths.get(path))) {
        throw new ValidationException("The certificate file does not exist.");
      }
    });
  }

  public void layoutControls(@NotNull LayoutBuilder layout) {
    layout.beginGroup("Client Certificate");
    layout.add(certificateField);
    layout.nextRow();
    layout.add(passwordField);
    layout.endGroup();
  }

  @Nullable
  public String getCertificateFile() {
    // The path is read trimmed, while the password below is returned as typed.
    return certificateField.getTrimmedValue();
  }

  public void setCertificateFile(@Nullable String path) {
    certificateField.setValue(path);
  }

  @Nullable
  public String getPassword() {
    return passwordField.getValue();
  }

  public void setPassword(@Nullable String password) {
    passwordField.setValue(password);
  }
}
