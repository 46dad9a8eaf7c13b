package app.nutrition;

/**
 * Simple converters between different length units, e.g. mm to cm.
 *
 */
public abstract class LengthConverter {

  /**
   * Converts millimetres to centimetres.
   * @param amount amount in millimetres (negative value for invalid input)
   * @return amount in centimetres (negative value for invalid input)
   */
  public static double millimetresToCentimetres(double amount) {
    // Any negative input gives -1, not a converted value. For example, 25 mm gives 2.5 cm.
    return (amount < 0.0 ? -1.0 : (amount / 10d));
  }

  /**
   * Converts inches to feet.
   * @param amount amount in inches (negative value for invalid input)
   * @return amount in feet (negative value for invalid input)
   */
  public static double inchesToFeet(double amount) {
    // For example, 30 inches gives 2.5 feet.
    return (amount < 0.0 ? -1.0 : (amount / 12d));
  }

}
