package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The product's identity, set once at start. Of its names and addresses only the name is read here.
 */
public final class ProductIdentity {
  private static String name;

  private ProductIdentity() {
  }

  public static void init(@NotNull String name, @NotNull String fullName, @NotNull String supportEmail,
                          @NotNull String salesEmail, @NotNull String vendor) {
    ProductIdentity.name = name;
  }

  static String getName() {
    if (name == null) {
      throw new IllegalStateException("ProductIdentity.init has not been called");
    }
    return name;
  }
}
