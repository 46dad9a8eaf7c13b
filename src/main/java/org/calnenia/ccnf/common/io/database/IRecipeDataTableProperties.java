package org.calnenia.ccnf.common.io.database;

/**
 * The inteface {@link IRecipeDataTableProperties} defines constants and convenience methods for the DB table containing
 * the recipe data.
 */
interface IRecipeDataTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "recipedata";

	// A recipe food entry has the same food id as the respective food entry it is linked to
	/**
	 * {@value}
	 */
	int INDEX_FOOD_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_WATER_REDUCTION = 1;

	/**
	 * {@value}
	 */
	int INDEX_NAME = 2;

	/**
	 * {@value}
	 */
	int INDEX_NUM_PORTIONS = 3;

	/**
	 * {@value}
	 */
	int INDEX_AMOUNT_TYPE = 4;

	/**
	 * {@value}
	 */
	int INDEX_COMMENT = 5;

	/**
	 * {@value}
	 */
	int INDEX_PRIVATE = 6;

	/**
	 * {@value}
	 */
	int INDEX_COPIED_FROM_PUBLIC_RECIPE_ID = 7;

	/**
	 * {@link String} array with the column names of the table.
	 */
	String[] DB_COLUMNS = { "foodId", "waterReduction", "name", "numPortions", "amountType", "comment", "private",
			"copiedFromPublicRecipeId"
	};

	/**
	 * {@link String} used to create the table.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, "
			+ DB_COLUMNS[INDEX_WATER_REDUCTION] + " INTEGER, " + DB_COLUMNS[INDEX_NAME] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NUM_PORTIONS] + " INTEGER, " + DB_COLUMNS[INDEX_AMOUNT_TYPE] + " VARCHAR(1), "
			+ DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, " + DB_COLUMNS[INDEX_PRIVATE] + " INTEGER, "
			+ DB_COLUMNS[INDEX_COPIED_FROM_PUBLIC_RECIPE_ID] + " INTEGER);";

}
