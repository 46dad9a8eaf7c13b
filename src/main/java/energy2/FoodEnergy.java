package energy2;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * Helper class for determining the energy of a food.
 */
public abstract class FoodEnergy {

	/**
	 * Computes the energy value for the given amount of foodstuff represented by the index.
	 *
	 * @param index
	 *        the index of the food to measure. Mustn't be null
	 * @param amount
	 *        the amount to take
	 * @return the energy of the given amount of the index' food, or -1 if we know nothing about the foodstuff's
	 *         energy. If the given amount is &lt;= 0, this method returns 0.0
	 */
	public static double computeEnergy(final FoodValueIndices index, final double amount) {
		if (null == index) {
			throw new IllegalArgumentException("index was null");
		}
		double energy = 0.0;

		// Zero and negative amounts return 0.0; a NaN amount passes this test and reaches the
		// computation.
		if (!(amount <= 0.0)) {
			final double dailyValue = FoodEnergyValues.getDailyValue(index);

			// A negative daily value marks an unknown daily value and is reported as -1.
			if (dailyValue < 0.0) {
				// energy unknown
				energy = -1.0;
			} else {
				// Example: a daily value of 250 kcal and an amount of 40 (%) give 100 kcal.
				energy = (dailyValue * amount) / 100;
			}
		}

		return energy;
	}
}
