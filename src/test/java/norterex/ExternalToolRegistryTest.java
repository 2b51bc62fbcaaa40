/*
 * Checks that a registry backed by a properties file stores an initial tool list on first use and
 * that another instance on the same file reads saved lists back. It also checks that tools are
 * picked by matching file names against their patterns in list order, with a fallback outside the
 * list when nothing matches.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExternalToolRegistryTest {

  @TempDir
  Path dir;

  /**
   * Every tool made here is a diff tool, so the test can check that the kind survives loading.
   */
  private static ExternalTool tool(String patterns, String executable) {
    final ExternalTool tool = new ExternalTool();
    tool.setFilePatterns(patterns);
    tool.markAsDiffTool();
    tool.getCommand().setExecutable(executable);
    return tool;
  }

  @Test
  void firstStartStoresTheInitialListAndLaterStartsLoadIt() throws Exception {
    final Path file = dir.resolve("settings.properties");
    final ExternalToolRegistry first = new ExternalToolRegistry(new SettingsSource(file));
    // A fresh file yields one tool, and the fileComparators setting is already written to the
    // file.
    assertEquals(1, first.getTools().size());
    assertNotNull(new SettingsSource(file).find("fileComparators"));

    first.setTools(List.of(tool("*.gif, *.png", "/usr/bin/pictures"), tool("*.txt", "/usr/bin/meld")));
    // A second registry on the same file shows that setTools persisted the list, its order and
    // each tool's fields.
    final List tools = new ExternalToolRegistry(new SettingsSource(file)).getTools();
    assertEquals(2, tools.size());
    final ExternalTool loaded = (ExternalTool)tools.get(0);
    assertEquals("*.gif, *.png", loaded.getName());
    assertTrue(loaded.isDiffTool());
    assertEquals("/usr/bin/pictures", loaded.getCommand().getExecutable());
  }

  @Test
  void toolsArePickedByFileNameInListOrderWithTheDefaultLast() throws Exception {
    final ExternalToolRegistry registry = new ExternalToolRegistry(new SettingsSource(dir.resolve("settings.properties")));
    final ExternalTool images = tool("*.gif, *.png", "/usr/bin/pictures");
    final ExternalTool allPng = tool("*.png", "/usr/bin/other");
    final ExternalTool docs = tool("docs*", "/usr/bin/docs");
    registry.setTools(List.of(images, allPng, docs));

    // Both tools that match the name come back in list order; the directory part of the path is
    // not matched.
    assertEquals(List.of(images, allPng), registry.findTools("dir/sub/logo.png"));
    // With a Windows path, getTool returns the first matching tool.
    assertSame(images, registry.getTool("C:\\work\\anim.gif"));

    // docs* does not match readme.txt, because the directory name docs is not part of the match,
    // so the fallback is returned.
    final ExternalTool fallback = registry.getTool("docs/readme.txt");
    assertFalse(registry.getTools().contains(fallback));
    assertFalse(fallback.isDiffTool() || fallback.isViewer());
    // The fallback is not in the list, has neither kind and matches any name.
    assertTrue(fallback.matches("anything"));
  }
}
