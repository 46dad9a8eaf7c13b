package energy2;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * The daily values (the amounts that count as 100 % DV on nutrition labels) per nutrient, in the nutrient's
 * default unit.
 */
abstract class FoodEnergyValues {

	/**
	 * @param index
	 *        the nutrient, mustn't be null
	 * @return the amount of 100 % DV in the nutrient's default unit (kcal for energy), or -1 if the nutrient has
	 *         no daily value
	 */
	static double getDailyValue(final FoodValueIndices index) {
		switch (index) {
			case INDEX_ENERGY:
				return 2000.0;
			case INDEX_FAT:
				return 78.0;
			case INDEX_SFA:
				return 20.0;
			case INDEX_CHOLESTEROL:
				return 300.0;
			case INDEX_NATRIUM:
				return 2300.0;
			case INDEX_CARB:
				return 275.0;
			case INDEX_FIBER:
				return 28.0;
			case INDEX_SUGAR:
				return 50.0;
			case INDEX_PROTEIN:
				return 50.0;
			case INDEX_VITAMIN_A:
				return 900.0;
			case INDEX_VITAMIN_C:
				return 90.0;
			case INDEX_VITAMIN_D:
				return 20.0;
			case INDEX_VITAMIN_E:
				return 15.0;
			case INDEX_VITAMIN_K:
				return 120.0;
			case INDEX_VITAMIN_B1:
				return 1.2;
			case INDEX_VITAMIN_B2:
				return 1.3;
			case INDEX_VITAMIN_B3:
				return 16.0;
			case INDEX_VITAMIN_B5:
				return 5.0;
			case INDEX_VITAMIN_B6:
				return 1.7;
			case INDEX_VITAMIN_B12:
				return 2.4;
			case INDEX_FOLIC_ACID:
				return 400.0;
			case INDEX_CALCIUM:
				return 1300.0;
			case INDEX_IRON:
				return 18.0;
			case INDEX_MAGNESIUM:
				return 420.0;
			case INDEX_PHOSPHOR:
				return 1250.0;
			case INDEX_POTASSIUM:
				return 4700.0;
			case INDEX_ZINC:
				return 11.0;
			case INDEX_IODINE:
				return 150.0;
			case INDEX_CHLORINE:
				return 2300.0;
			default:
				return -1.0;
		}
	}
}
