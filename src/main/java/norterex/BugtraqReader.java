/*
 * Gives a repository's bugtraq values by type and resolves named values; each failure surfaces as
 * BugtraqException, so callers handle one checked type.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the bugtraq settings of a repository.
 */
public interface BugtraqReader {
  Collection getValues(@NotNull String type) throws BugtraqException;

  String resolveValue(@NotNull String name, @Nullable String urlEncoding, @NotNull String valueWithPlaceholders)
      throws BugtraqException;
}
