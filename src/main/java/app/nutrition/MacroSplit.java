package app.nutrition;

/**
 * This class is used to calculate the macro split (percentage of the diets' energy that is provided
 * by each of carbs, fat, protein and alcohol).
 *
 */
public abstract class MacroSplit {

  /**
   * Calculates the macro split for given amounts of macros in a diet.
   * @param totalFatAmount the total amount of fat
   * @param totalCarbAmount the total amount of carbs
   * @param totalProteinAmount the total amount of protein
   * @param totalAlcoholAmount the total amount of alcohol
   * @return the macro split
   */
  public static Split calculateSplit(double totalFatAmount, double totalCarbAmount,
      double totalProteinAmount, double totalAlcoholAmount) {
    // Energy per unit amount: fat 9.3, carbs and protein 4.1, alcohol 7.1. Non-positive amounts
    // count as zero. For 10 fat and 20 carbs: 93 + 82 = 175, so fat is 53.1 % and carbs 46.9 %.
    final double fatEnergy = totalFatAmount > 0 ? (totalFatAmount * 9.3d) : 0.0;
    final double carbEnergy = totalCarbAmount > 0 ? (totalCarbAmount * 4.1d) : 0.0;
    final double proteinEnergy = totalProteinAmount > 0 ? (totalProteinAmount * 4.1d) : 0.0;
    final double alcoholEnergy = totalAlcoholAmount > 0 ? (totalAlcoholAmount * 7.1d) : 0.0;
    final double totalEnergy = fatEnergy + carbEnergy + proteinEnergy + alcoholEnergy;
    // All-zero or all-negative input returns an all-zero split and avoids dividing by zero.
    // Otherwise the four shares add up to 100, apart from rounding.
    if (totalEnergy == 0.0d) {
      return new Split(0.0, 0.0, 0.0, 0.0);
    } else {
      final double fatPercent = (fatEnergy * 100.0d) / totalEnergy;
      final double carbPercent = (carbEnergy * 100.0d) / totalEnergy;
      final double proteinPercent = (proteinEnergy * 100.0d) / totalEnergy;
      final double alcoholPercent = (alcoholEnergy * 100.0d) / totalEnergy;
      return new Split(fatPercent, carbPercent, proteinPercent, alcoholPercent);
    }
  }

  /**
   * Immutable. Each share is clamped to [0, 100] on its own, and values are not rescaled to sum to
   * 100.
   */
  public static class Split {

    private final double fatPercent;
    private final double carbPercent;
    private final double proteinPercent;
    private final double alcoholPercent;

    /**
     * Creates an instance of this class. The given split percentages are corrected to be always
     * within the inclusive range [0, 100].
     * @param fatPercent percentage of the diets' energy that is provided by fat
     * @param carbPercent percentage of the diets' energy that is provided by carbs
     * @param proteinPercent percentage of the diets' energy that is provided by protein
     * @param alcoholPercent percentage of the diets' energy that is provided by alcohol
     */
    public Split(double fatPercent, double carbPercent, double proteinPercent,
        double alcoholPercent) {
      // A NaN input stays NaN: the comparison is false and Math.min returns NaN.
      if (fatPercent < 0) {
        this.fatPercent = 0.0;
      } else {
        this.fatPercent = Math.min(fatPercent, 100.0);
      }
      if (carbPercent < 0) {
        this.carbPercent = 0.0;
      } else {
        this.carbPercent = Math.min(carbPercent, 100.0);
      }
      if (proteinPercent < 0) {
        this.proteinPercent = 0.0;
      } else {
        this.proteinPercent = Math.min(proteinPercent, 100.0);
      }
      if (alcoholPercent < 0) {
        this.alcoholPercent = 0.0;
      } else {
        this.alcoholPercent = Math.min(alcoholPercent, 100.0);
      }
    }

    /**
     * Returns the percentage of the diets' energy that is provided by alcohol.
     * @return alcohol split
     */
    public double getAlcoholPercent() {
      return this.alcoholPercent;
    }

    /**
     * Returns the percentage of the diets' energy that is provided by carbs.
     * @return carb split
     */
    public double getCarbPercent() {
      return this.carbPercent;
    }

    /**
     * Returns the percentage of the diets' energy that is provided by fat.
     * @return fat split
     */
    public double getFatPercent() {
      return this.fatPercent;
    }

    /**
     * Returns the percentage of the diets' energy that is provided by protein.
     * @return protein split
     */
    public double getProteinPercent() {
      return this.proteinPercent;
    }
  }
}
