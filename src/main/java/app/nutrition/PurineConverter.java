package app.nutrition;

/**
 * Simple converters in between purine and uric acid.
 *
 */
public abstract class PurineConverter {

  /**
   * Converts purine to uric acid, a factor of 2.4.
   * @param value amount of purine (negative value for invalid input)
   * @return amount of uric acid (negative value for invalid input)
   */
  public static double purineToUricAcid(double value) {
    // For example, 5 gives 12. Any negative input gives -1.
    return (value < 0.0 ? -1.0 : (value * 2.4));
  }

  /**
   * Converts uric acid to purine, a factor of 1 / 2.4.
   * @param value amount of uric acid (negative value for invalid input)
   * @return amount of purine (negative value for invalid input)
   */
  public static double uricAcidToPurine(double value) {
    // Inverse of purineToUricAcid: 12 gives 5.
    return (value < 0.0 ? -1.0 : (value / 2.4));
  }

}
