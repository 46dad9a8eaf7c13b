package app.nutrition;

/**
 * Simple converters in between centimetres and inches.
 *
 */
public abstract class CentimetreConverter {

  /**
   * Converts centimetres to inches.
   * @param amountInCm amount in centimetres (negative value for invalid input)
   * @return amount in inches (negative value for invalid input)
   */
  public static double centimetresToInches(double amountInCm) {
    // 2.54 cm per inch: 254 cm gives 100 inches. Any negative input gives -1.
    return (amountInCm < 0.0 ? -1.0 : (amountInCm / 2.54));
  }

  /**
   * Multiplies the given amount in cm by 1.54.
   * @param amountInCm amount in centimetres (negative value for invalid input)
   * @return scaled amount (negative value for invalid input)
   */
  public static double centimetresScaled(double amountInCm) {
    // For example, 10 cm gives 15.4.
    return (amountInCm < 0.0 ? -1.0 : (amountInCm * 1.54));
  }

  /**
   * Converts inches to centimetres.
   * @param amountInInches amount in inches (negative value for invalid input)
   * @return amount in centimetres (negative value for invalid input)
   */
  public static double inchesToCentimetres(double amountInInches) {
    // For example, 10 inches gives 25.4 cm.
    return (amountInInches < 0.0 ? -1.0 : (amountInInches * 2.54));
  }

}
