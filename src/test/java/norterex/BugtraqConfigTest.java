/*
 * Checks two adapters that forward reads to an inner source. Results pass through unchanged. Any
 * failure from the source, unchecked or checked, comes back wrapped in the adapter's own exception
 * with the original as its cause.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class BugtraqConfigTest {

  /**
   * Shared instances, so assertSame can prove that the exact thrown object becomes the cause.
   */
  private static final IllegalStateException RUNTIME = new IllegalStateException("broken");
  private static final IOException CHECKED = new IOException("unreadable");

  @Test
  void bugtraqConfigPassesValuesAndWrapsFailures() throws Exception {
    // The fake sources echo their arguments, so each result shows what reached the source and in
    // which order.
    final BugtraqReader good = new BugtraqConfig(new BugtraqFile() {
      public Collection getStringList(String type) {
        return List.of(type + "-1");
      }

      public String getString(String name, String urlEncoding, String value) {
        return name + "/" + urlEncoding + "/" + value;
      }
    });
    assertEquals(List.of("url-1"), good.getValues("url"));
    // The joined result shows all three arguments arrived in order, including the null encoding,
    // which concatenates as "null".
    assertEquals("logregex/null/%BUGID%", good.resolveValue("logregex", null, "%BUGID%"));

    final BugtraqReader failing = new BugtraqConfig(new BugtraqFile() {
      public Collection getStringList(String type) {
        throw RUNTIME;
      }

      public String getString(String name, String urlEncoding, String value) throws Exception {
        throw CHECKED;
      }
    });
    // Unchecked exceptions get wrapped too; they are not rethrown as they are.
    assertSame(RUNTIME, assertThrows(BugtraqException.class, () -> failing.getValues("url")).getCause());
    assertSame(CHECKED, assertThrows(BugtraqException.class, () -> failing.resolveValue("url", null, "x")).getCause());
  }

  @Test
  void configAdapterPassesValuesAndWrapsFailures() throws Exception {
    // The same check for the config adapter: values are echoed on success, and a fake that always
    // throws covers the failure case.
    final ConfigValues good = new BugtraqConfigAdapter(new ConfigSource() {
      public Collection getValues(String key) {
        return List.of(key);
      }

      public String getString(String section, String subsection, String key) {
        return section + "." + subsection + "." + key;
      }
    });
    assertEquals(List.of("bugtraq.url"), good.getValues("bugtraq.url"));
    // The null subsection reaches the source unchanged and appears as "null" in the joined text.
    assertEquals("bugtraq.null.url", good.getValue("bugtraq", null, "url"));

    final ConfigValues failing = new BugtraqConfigAdapter(new ConfigSource() {
      public Collection getValues(String key) {
        throw RUNTIME;
      }

      public String getString(String section, String subsection, String key) throws Exception {
        throw CHECKED;
      }
    });
    assertSame(RUNTIME, assertThrows(ConfigValueException.class, () -> failing.getValues("x")).getCause());
    assertSame(CHECKED, assertThrows(ConfigValueException.class, () -> failing.getValue("a", null, "b")).getCause());
  }
}
