package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * A setting that holds a list, each element a map of fields. The element i's field f is stored
 * under "key.i.f", the number of elements under "key.count".
 */
public final class SettingValue {
  static final String COUNT = ".count";

  private final SettingsSource source;
  private final String key;

  SettingValue(@NotNull SettingsSource source, @NotNull String key) {
    this.source = source;
    this.key = key;
  }

  @NotNull
  public List readList(@NotNull ToolMapper mapper) {
    final Properties properties = source.getProperties();
    final int count = Integer.parseInt(properties.getProperty(key + COUNT, "0"));
    final List list = new ArrayList(count);
    for (int i = 0; i < count; i++) {
      final String prefix = key + "." + i + ".";
      final Map<String, String> fields = new LinkedHashMap<>();
      for (String name : properties.stringPropertyNames()) {
        if (name.startsWith(prefix)) {
          fields.put(name.substring(prefix.length()), properties.getProperty(name));
        }
      }
      list.add(mapper.map(fields));
    }
    return list;
  }

  /**
   * Replaces the stored list and writes the settings.
   *
   * @param writer puts an element's fields into the map it is given
   */
  public void writeList(@NotNull List list, @NotNull BiConsumer<Object, Map<String, String>> writer) {
    final Properties properties = source.getProperties();
    for (String name : properties.stringPropertyNames()) {
      if (name.startsWith(key + ".")) {
        properties.remove(name);
      }
    }
    properties.setProperty(key + COUNT, String.valueOf(list.size()));
    for (int i = 0; i < list.size(); i++) {
      final Map<String, String> fields = new LinkedHashMap<>();
      writer.accept(list.get(i), fields);
      for (Map.Entry<String, String> field : fields.entrySet()) {
        properties.setProperty(key + "." + i + "." + field.getKey(), field.getValue());
      }
    }
    source.write();
  }
}
