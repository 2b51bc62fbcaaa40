/*
 * Declares the reads of a bugtraq settings file: value lists by type and single named strings,
 * where getString may throw any exception.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file that holds bugtraq settings.
 */
public interface BugtraqFile {
  Collection getStringList(@NotNull String type);

  String getString(@NotNull String name, @Nullable String urlEncoding, @NotNull String valueWithPlaceholders)
      throws Exception;
}
