package app.nutrition;

/**
 * Simple converters from carbs to carb units of 10 or 12.
 *
 */
public abstract class CarbUnitConverter {

  /**
   * Converts carbs to carb units of 10.
   * @param amount amount of carbs (negative value for invalid input)
   * @return amount in carb units (negative value for invalid input)
   */
  public static double carbsToCarbUnitsBase10(double amount) {
    // Any negative input gives -1, not a converted value. For example, 25 gives 2.5.
    return (amount < 0.0 ? -1.0 : (amount / 10d));
  }

  /**
   * Converts carbs to carb units of 12.
   * @param amount amount of carbs (negative value for invalid input)
   * @return amount in carb units (negative value for invalid input)
   */
  public static double carbsToCarbUnitsBase12(double amount) {
    // For example, 30 gives 2.5.
    return (amount < 0.0 ? -1.0 : (amount / 12d));
  }

}
