package norterex;

/**
 * The product's names as shown to the user.
 */
public final class ProductNames {

  private ProductNames() {
  }

  public static String getName() {
    return "NorteRex";
  }
}
