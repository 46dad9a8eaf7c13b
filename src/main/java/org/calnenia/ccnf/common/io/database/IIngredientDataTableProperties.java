package org.calnenia.ccnf.common.io.database;

/**
 * The inteface {@link IIngredientDataTableProperties} defines constants and convenience methods for the DB table
 * containing the ingredient data.
 */
interface IIngredientDataTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "ingredientdata";

	/**
	 * {@value}
	 */
	int INDEX_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_RECIPE_ID = 1;

	/**
	 * {@value}
	 */
	int INDEX_FOOD_ID = 2;

	/**
	 * {@value}
	 */
	int INDEX_AMOUNT = 3;

	/**
	 * {@value}
	 */
	int INDEX_EXTERNAL_ID = 4;

	/**
	 * {@value}
	 */
	int INDEX_COMMENT = 5;

	/**
	 * {@link String} array with the column names of the table.
	 */
	String[] DB_COLUMNS = { "_id", "recipeId", "foodId", "amount", "externalId", "comment" };

	/**
	 * Creates the table. The _id column is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns
	 * row ids. Column names come from DB_COLUMNS through the INDEX constants, which must stay
	 * aligned.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DB_COLUMNS[INDEX_RECIPE_ID]
			+ " INTEGER, " + DB_COLUMNS[INDEX_FOOD_ID] + " INTEGER, " + DB_COLUMNS[INDEX_AMOUNT]
			+ " INTEGER, " + DB_COLUMNS[INDEX_EXTERNAL_ID] + " INTEGER, " + DB_COLUMNS[INDEX_COMMENT]
			+ " VARCHAR);";

}
