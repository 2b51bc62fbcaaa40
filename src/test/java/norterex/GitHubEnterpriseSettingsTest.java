/*
 * Fills the enterprise settings page field by field and checks validate's messages in order:
 * missing server URL, a URL on the public GitHub host, then missing token. Once every field is
 * filled, validate copies all values into the configuration. A second page built from that
 * configuration then shows the same values in its widgets.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;
import static norterex.SwtSupport.*;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class GitHubEnterpriseSettingsTest {

  /**
   * Builds a separate page on its own composite, used to check that the saved configuration loads
   * back into the fields.
   */
  private static Composite build(Shell shell, HostingConfiguration configuration) {
    final Composite composite = new Composite(shell, 0);
    new GitHubEnterpriseSettings(null, VcsType.git, message -> { }).build(composite, configuration);
    return composite;
  }

  @Test
  void checksServerAndTokenAndRoundTripsTheConfiguration() throws Exception {
    final Shell shell = newShell();
    try {
      // A new configuration starts with no server URL, so the first validate call reports the
      // missing URL.
      final HostingConfiguration configuration = new HostingConfiguration(new Object(), "enterprise");
      final GitHubEnterpriseSettings page = new GitHubEnterpriseSettings(null, VcsType.git, message -> { });
      final Composite composite = new Composite(shell, 0);
      page.build(composite, configuration);
      final Text url = field(composite, "Server URL", Text.class);
      final Text token = field(composite, "Token", Text.class);

      assertEquals("Please enter the root URL of your GitHub Enterprise server.",
                   assertThrows(ConfigurationException.class, () -> page.validate(configuration)).getMessage());
      // The host check ignores case, so a mixed-case GitHub host is still rejected.
      url.setText("https://GitHub.com/corp");
      assertEquals("A GitHub Enterprise instance can't be located at 'github.com'.",
                   assertThrows(ConfigurationException.class, () -> page.validate(configuration)).getMessage());
      url.setText("https://git.corp.example");
      assertEquals("Please enter the API token.",
                   assertThrows(ConfigurationException.class, () -> page.validate(configuration)).getMessage());
      // A failed validate stores nothing, not even the valid URL checked before the token.
      assertNull(configuration.getServerUrl());

      token.setText("ghp_corp");
      button(composite, "Use SSH instead of HTTPS to access repositories").setSelection(true);
      field(composite, "Certificate file", Text.class).setText("/certs/me.p12");
      field(composite, "Certificate password", Text.class).setText("secret");
      // Returns normally now that every required field is filled, and writes all the fields into
      // the configuration.
      page.validate(configuration);
      assertEquals("https://git.corp.example", configuration.getServerUrl().toString());
      assertEquals("ghp_corp", configuration.getAuth().getSecret());
      assertTrue(configuration.isUseSsh());
      assertEquals("/certs/me.p12", configuration.getCertificatePath());
      assertEquals("secret", configuration.getSsl().getPassword());

      // A new page for the same configuration must show each value the first page wrote.
      final Composite reloaded = build(shell, configuration);
      assertEquals("https://git.corp.example", field(reloaded, "Server URL", Text.class).getText());
      assertEquals("ghp_corp", field(reloaded, "Token", Text.class).getText());
      assertTrue(button(reloaded, "Use SSH instead of HTTPS to access repositories").getSelection());
      assertEquals("/certs/me.p12", field(reloaded, "Certificate file", Text.class).getText());
      assertEquals("secret", field(reloaded, "Certificate password", Text.class).getText());
    }
    finally {
      // Runs even when an assertion fails, so no shell stays open for later tests.
      shell.dispose();
    }
  }
}
