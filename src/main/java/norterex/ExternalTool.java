package norterex;

import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A program that the client runs for files whose names match the tool's patterns, as a diff tool
 * or as a viewer. A new tool is the catch-all default: it matches every file and is neither.
 */
public final class ExternalTool {
  /** The command that hands the program the file to show. */
  public static final ToolCommand DEFAULT_COMMAND = new ToolCommand(null, "\"${file}\"");

  private String filePatterns = "*";
  private boolean diffTool;
  private boolean viewer;
  private final ToolCommand command = new ToolCommand(null, null);

  @NotNull
  public static ExternalTool load(@NotNull Map<String, String> setting) {
    final ExternalTool tool = new ExternalTool();
    tool.setFilePatterns(setting.getOrDefault("patterns", "*"));
    tool.diffTool = Boolean.parseBoolean(setting.get("diffTool"));
    tool.viewer = Boolean.parseBoolean(setting.get("viewer"));
    tool.command.setExecutable(setting.get("executable"));
    tool.command.setArguments(setting.get("arguments"));
    return tool;
  }

  public void save(@NotNull Map<String, String> settings) {
    settings.put("patterns", filePatterns);
    settings.put("diffTool", String.valueOf(diffTool));
    settings.put("viewer", String.valueOf(viewer));
    if (command.getExecutable() != null) {
      settings.put("executable", command.getExecutable());
    }
    if (command.getArguments() != null) {
      settings.put("arguments", command.getArguments());
    }
  }

  /**
   * A tool is named by its file patterns, such as "*.gif, *.png, *.jpg".
   */
  @NotNull
  public String getName() {
    return filePatterns;
  }

  public void setFilePatterns(@NotNull String filePatterns) {
    this.filePatterns = filePatterns;
  }

  /**
   * @return whether one of the comma-separated patterns, where "*" stands for any characters and
   * "?" for one, matches the whole file name
   */
  public boolean matches(@NotNull String fileName) {
    for (String pattern : filePatterns.split(",")) {
      if (toRegex(pattern.trim()).matcher(fileName).matches()) {
        return true;
      }
    }
    return false;
  }

  public void markAsDiffTool() {
    diffTool = true;
    viewer = false;
  }

  public void markAsViewer() {
    viewer = true;
    diffTool = false;
  }

  public boolean isDiffTool() {
    return diffTool;
  }

  public boolean isViewer() {
    return viewer;
  }

  @NotNull
  public ToolCommand getCommand() {
    return command;
  }

  private static Pattern toRegex(String glob) {
    final StringBuilder regex = new StringBuilder();
    for (String part : glob.split("((?<=[*?])|(?=[*?]))")) {
      regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
    }
    return Pattern.compile(regex.toString());
  }
}
