package app.nutrition;

/**
 * Simple converters for scaling factors.
 *
 */
public abstract class ScaleConverter {

  /**
   * Scales a value up by a factor of 2.4.
   * @param value value to scale (negative value for invalid input)
   * @return scaled value (negative value for invalid input)
   */
  public static double scaleUp(double value) {
    // For example, 5 gives 12. Any negative input gives -1.
    return (value < 0.0 ? -1.0 : (value * 2.4));
  }

  /**
   * Scales a value down by a factor of 2.4.
   * @param value value to scale (negative value for invalid input)
   * @return scaled value (negative value for invalid input)
   */
  public static double scaleDown(double value) {
    // Inverse of scaleUp: 12 gives 5.
    return (value < 0.0 ? -1.0 : (value / 2.4));
  }

}
