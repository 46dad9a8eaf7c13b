package activity;

import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * Estimates a food's water content per 100 g: what remains of 100 g after carbs, protein, fat, fiber and
 * alcohol. Unset values count as 0.
 */
public abstract class WaterCalculator {

	private static final FoodValueIndices[] DRY_MATTER = { FoodValueIndices.INDEX_CARB,
			FoodValueIndices.INDEX_PROTEIN, FoodValueIndices.INDEX_FAT, FoodValueIndices.INDEX_FIBER,
			FoodValueIndices.INDEX_ALCOHOL };

	/**
	 * @param food
	 *        the food, mustn't be null
	 * @param notNegative
	 *        true to return at least 0; false returns a negative value when the nutrients weigh more than
	 *        100 g
	 * @return the water in g per 100 g
	 */
	public static double calculateWater(final Food food, final boolean notNegative) {
		double water = 100.0;
		for (final FoodValueIndices index : DRY_MATTER) {
			final double value = food.getValue(index);
			if (value > 0.0) {
				water -= value;
			}
		}
		if (notNegative && water < 0.0) {
			return 0.0;
		}
		return water;
	}

	public static double calculate(final Food food, final boolean notNegative) {
		return calculateWater(food, notNegative);
	}
}
