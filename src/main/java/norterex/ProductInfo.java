package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * What follows from the product's identity.
 */
public final class ProductInfo {
  private static final ProductInfo INSTANCE = new ProductInfo();

  private ProductInfo() {
  }

  @NotNull
  public static ProductInfo getInstance() {
    return INSTANCE;
  }

  /**
   * @return the name of the settings directory, such as "norterex"
   */
  @NotNull
  public String getSettingsName() {
    return ProductIdentity.getName().toLowerCase(Locale.ROOT);
  }
}
