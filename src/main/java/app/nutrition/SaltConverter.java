package app.nutrition;

/**
 * Simple converters in between sodium, salt and chlorine.
 *
 */
public abstract class SaltConverter {

  /**
   * Converts salt to sodium.
   * @param saltAmount amount of salt (negative value for invalid input)
   * @return amount of sodium (negative value for invalid input)
   */
  public static double saltToSodium(double saltAmount) {
    // 2.54 g of salt per g of sodium: 254 g of salt gives 100 g of sodium. Any negative input gives -1.
    return (saltAmount < 0.0 ? -1.0 : (saltAmount / 2.54));
  }

  /**
   * Multiplies the given amount of sodium by 1.54.
   * @param sodiumAmount amount of sodium (negative value for invalid input)
   * @return amount of chlorine (negative value for invalid input)
   */
  public static double sodiumToChlorine(double sodiumAmount) {
    // For example, 10 g gives 15.4 g.
    return (sodiumAmount < 0.0 ? -1.0 : (sodiumAmount * 1.54));
  }

  /**
   * Converts sodium to salt.
   * @param sodiumAmount amount of sodium (negative value for invalid input)
   * @return amount of salt (negative value for invalid input)
   */
  public static double sodiumToSalt(double sodiumAmount) {
    // For example, 10 g of sodium gives 25.4 g of salt.
    return (sodiumAmount < 0.0 ? -1.0 : (sodiumAmount * 2.54));
  }

}
