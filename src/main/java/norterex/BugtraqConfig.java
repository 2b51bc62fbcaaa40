/*
 * Serves bugtraq lookups from a BugtraqFile by forwarding each call unchanged and rethrowing any
 * failure as BugtraqException, so callers handle only one checked type.
 */
package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BugtraqConfig implements BugtraqReader {
  private final BugtraqFile source;

  public BugtraqConfig(BugtraqFile source) {
    this.source = source;
  }

  @Override
  public Collection getValues(@NotNull String type)
      throws BugtraqException {
    try {
      // Only unchecked exceptions can escape getStringList here, so they are wrapped into
      // BugtraqException.
      return source.getStringList(type);
    } catch (RuntimeException e) {
      throw new BugtraqException(e);
    }
  }

  @Override
  public String resolveValue(@NotNull String name,
                             @Nullable String urlEncoding,
                             @NotNull String valueWithPlaceholders)
      throws BugtraqException {
    try {
      // Catches Exception rather than RuntimeException, so checked failures from getString are
      // wrapped too.
      return source.getString(name, urlEncoding, valueWithPlaceholders);
    } catch (Exception e) {
      throw new BugtraqException(e);
    }
  }
}
