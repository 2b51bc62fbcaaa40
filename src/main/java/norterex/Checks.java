package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Checks of what code requires.
 */
public final class Checks {

  private Checks() {
  }

  /**
   * @throws NullPointerException if {@code value} is {@code null}
   */
  @NotNull
  public static <T> T require(T value) {
    return Objects.requireNonNull(value);
  }
}
