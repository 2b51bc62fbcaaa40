/*
 * Loads a properties file from a URL to decide whether debug output is on, then opens one UTF-8
 * writer on the log file, which every logger handed out shares.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Creates loggers that write into one file. The configuration's "level" is "debug" or "error".
 */
public final class FileLogFactory implements LogFactory {
  private final PrintWriter out;
  private final boolean debugEnabled;

  private FileLogFactory(PrintWriter out, boolean debugEnabled) {
    this.out = out;
    this.debugEnabled = debugEnabled;
  }

  @NotNull
  public static FileLogFactory create(@NotNull URL configuration, @NotNull Path logFile) throws IOException {
    final Properties properties = new Properties();
    // The stream is closed even if loading fails; any I/O error reaches the caller, and no factory
    // is built.
    try (InputStream in = configuration.openStream()) {
      properties.load(in);
    }
    // A missing level counts as debug; any other value, ignoring case, such as "error", turns
    // debug output off.
    final boolean debug = "debug".equalsIgnoreCase(properties.getProperty("level", "debug"));
    // newBufferedWriter with no options creates the file or truncates an existing one, so each
    // call starts a fresh log.
    return new FileLogFactory(new PrintWriter(Files.newBufferedWriter(logFile, StandardCharsets.UTF_8)), debug);
  }

  @Override
  @NotNull
  public Logger getLogger(@NotNull String name) {
    return new Logger(name, out, debugEnabled);
  }
}
