package energy2;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * Helper class for determining the energy of a food.
 */
public abstract class FoodEnergy {

	/**
	 * Computes the amount that the given percentage of the daily value of the nutrient represented by the index
	 * stands for.
	 *
	 * @param index
	 *        the index of the nutrient. Mustn't be null
	 * @param dvPercent
	 *        the percentage of the daily value
	 * @return the amount in the nutrient's default unit, or -1 if we know no daily value for the nutrient. If the
	 *         given percentage is &lt;= 0, this method returns 0.0
	 */
	public static double computeAmountFromDvPercent(final FoodValueIndices index, final double dvPercent) {
		if (null == index) {
			throw new IllegalArgumentException("index was null");
		}
		double amount = 0.0;

		// Zero and negative percentages return 0.0; a NaN percentage passes this test and reaches the
		// computation.
		if (!(dvPercent <= 0.0)) {
			final double dailyValue = FoodEnergyValues.getDailyValue(index);

			// A negative daily value marks an unknown daily value and is reported as -1.
			if (dailyValue < 0.0) {
				// daily value unknown
				amount = -1.0;
			} else {
				// Example: a daily value of 250 kcal and 40 % give 100 kcal.
				amount = (dailyValue * dvPercent) / 100;
			}
		}

		return amount;
	}
}
