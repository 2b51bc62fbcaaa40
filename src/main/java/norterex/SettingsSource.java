package norterex;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's settings, kept in a properties file that every change is written to.
 */
public final class SettingsSource implements SettingsStore {
  private final Path file;
  private final Properties properties = new Properties();

  public SettingsSource(@NotNull Path file) throws IOException {
    this.file = file;
    if (Files.exists(file)) {
      try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
        properties.load(reader);
      }
    }
  }

  /**
   * @return the setting, or {@code null} if nothing is stored under the key
   */
  @Nullable
  public SettingValue find(@NotNull String key) {
    return properties.containsKey(key + SettingValue.COUNT) ? new SettingValue(this, key) : null;
  }

  /**
   * @return the setting under the key, which may hold nothing yet
   */
  @NotNull
  public SettingValue getSettingValue(@NotNull String key) {
    return new SettingValue(this, key);
  }

  @NotNull
  Properties getProperties() {
    return properties;
  }

  void write() {
    try {
      Files.createDirectories(file.toAbsolutePath().getParent());
      try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
        properties.store(writer, null);
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
