package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Makes a list element from its stored fields.
 */
public interface ToolMapper {
  @NotNull
  Object map(@NotNull Map<String, String> setting);
}
