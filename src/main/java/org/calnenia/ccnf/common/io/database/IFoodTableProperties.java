package org.calnenia.ccnf.common.io.database;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;

/**
 * The inteface {@link IFoodTableProperties} defines constants and convenience methods for the DB table containing the
 * foods.
 */
public interface IFoodTableProperties {

	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "foodentry";

	/**
	 * {@value}
	 */
	int INDEX_ID = 0;

	/**
	 * {@value}
	 */
	int INDEX_CATEGORY_ID = 1;

	/**
	 * {@value}
	 */
	int INDEX_NAME_EN = 2;

	/**
	 * {@value}
	 */
	int INDEX_AMOUNT_TYPE = 3;

	/**
	 * {@value}
	 */
	int INDEX_ALKALI_ACID = 27;

	/**
	 * {@value}
	 */
	int INDEX_REVIEW = 28;

	/**
	 * {@value}
	 */
	int INDEX_NAME_DE = 32;

	/**
	 * {@value}
	 */
	int INDEX_CATEGORY_ID2 = 36;

	/**
	 * {@value}
	 */
	int INDEX_WW_PRO_PLUS_EXCEPTION = 37;

	/**
	 * {@value}
	 */
	int INDEX_COMMENT = 38;

	/**
	 * {@value}
	 */
	int INDEX_COPIED_ID = 39;

	/**
	 * {@value}
	 */
	int INDEX_DELETED = 40;

	/**
	 * {@value}
	 */
	int INDEX_STORAGE_TIMEOUT_DATE = 41;

	/**
	 * {@value}
	 */
	int INDEX_UPLOADED_2_COMMUNITY_SERVER = 42;

	/**
	 * {@value}
	 */
	int INDEX_NAME_ES = 43;

	/**
	 * {@value}
	 */
	int INDEX_WW_FLEX_EXCEPTION = 51;

	/**
	 * {@value}
	 */
	int INDEX_BRAND = 52;

	/**
	 * {@value}
	 */
	int INDEX_NAME_IT = 57;

	/**
	 * {@value}
	 */
	int INDEX_NAME_FR = 58;

	/**
	 * {@value}
	 */
	int INDEX_VEGETARIAN_VEGAN = 59;

	/**
	 * {@value}
	 */
	int INDEX_LACTOSE_FREE = 60;

	/**
	 * {@value}
	 */
	int INDEX_GLUTEN_FREE = 61;

	/**
	 * {@value}
	 */
	int INDEX_NATURAL_PRODUCT = 62;

	/**
	 * {@value}
	 */
	int INDEX_CREATION_DATE = 63;

	/**
	 * {@value}
	 */
	int INDEX_CHANGE_DATE = 64;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_EN = 66;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_DE = 67;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_ES = 68;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_FR = 69;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_IT = 70;

	/**
	 * {@value}
	 */
	int INDEX_BRAND_NO_ACCENT = 71;

	/**
	 * {@link String} array with the column names of the table.
	 */
	String[] DB_COLUMNS = { "id", "categoryId", "name", "amountType", "energy", "carb", "be", "protein", "cholesterol",
			"fat", "unsatFat", "natrium", "potassium", "magnesium", "calcium", "phosphor", "iron", "zinc", "vitaminA",
			"betaCarotin", "vitaminE", "folicAcid", "vitaminB1", "vitaminB2", "vitaminB6", "vitaminC", "water",
			"alkaliAcid", "glyx", "smallPortion", "normalPortion", "hugePortion",
			"nameDe", "vitaminB12", "vitaminB3", "alcohol",

			"categoryId2", "wwException", "comment", "originalId", "deleted",

			"serverId", "serverRev",

			"nameEs",

			"vitaminD", "copper", "sulfur",
			"manganese", "chlorine", "fluorine",

			"phosphor2",
			"wwFlexException",

			"brand",

			"vitaminK", "fructose", "starch",
			"vitaminB5",

			"nameIt", "nameFr",

			"vegetarianVeganFlags", "lactoseFreeFlag", "glutenFreeFlag", "naturalProductFlag", "creationDate",
			"changeDate",

			"purine",

			// accent-free projections used for searching
			"nameNoAccentEn", "nameNoAccentDe", "nameNoAccentEs", "nameNoAccentFr", "nameNoAccentIt", "brandNoAccent"

	};

	/**
	 * {@link String} used in onCreate method to create the table.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER, "
			+ DB_COLUMNS[INDEX_CATEGORY_ID] + " INTEGER, " + DB_COLUMNS[INDEX_NAME_EN] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_AMOUNT_TYPE] + " VARCHAR(1), " + DB_COLUMNS[FoodValueIndices.INDEX_ENERGY.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_CARB.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_IODINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_PROTEIN.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_CHOLESTEROL.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_FAT.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_PUFA.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_NATRIUM.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_POTASSIUM.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_MAGNESIUM.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_CALCIUM.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_FIBER.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_IRON.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_ZINC.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_A.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_SUGAR.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_E.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_FOLIC_ACID.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B1.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B2.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B6.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_C.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_WATER.getIndex()] + " INTEGER, " + DB_COLUMNS[INDEX_ALKALI_ACID]
			+ " INTEGER, " + DB_COLUMNS[INDEX_REVIEW] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_SFA.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_MUFA.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_TRANS_FAT.getIndex()] + " INTEGER, " + DB_COLUMNS[INDEX_NAME_DE]
			+ " VARCHAR, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B12.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B3.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_ALCOHOL.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[INDEX_CATEGORY_ID2]
			+ " INTEGER, " + DB_COLUMNS[INDEX_WW_PRO_PLUS_EXCEPTION] + " INTEGER, "
			+ DB_COLUMNS[INDEX_COMMENT] + " VARCHAR, " + DB_COLUMNS[INDEX_COPIED_ID] + " INTEGER, "
			+ DB_COLUMNS[INDEX_DELETED] + " INTEGER, " + DB_COLUMNS[INDEX_STORAGE_TIMEOUT_DATE] + " INTEGER, "
			+ DB_COLUMNS[INDEX_UPLOADED_2_COMMUNITY_SERVER] + " INTEGER, " + DB_COLUMNS[INDEX_NAME_ES]
			+ " VARCHAR, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_D.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_COPPER.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_SULFUR.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_MANGANESE.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_CHLORINE.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_FLUORINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_PHOSPHOR.getIndex()] + " INTEGER, " + DB_COLUMNS[INDEX_WW_FLEX_EXCEPTION]
			+ " INTEGER, " + DB_COLUMNS[INDEX_BRAND] + " VARCHAR, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_K.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_FRUCTOSE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_STARCH.getIndex()] + " INTEGER, " + DB_COLUMNS[FoodValueIndices.INDEX_VITAMIN_B5.getIndex()]
			+ " INTEGER, " + DB_COLUMNS[INDEX_NAME_IT]
			+ " VARCHAR, " + DB_COLUMNS[INDEX_NAME_FR]
			+ " VARCHAR, " + DB_COLUMNS[INDEX_VEGETARIAN_VEGAN]
			+ " INTEGER, " + DB_COLUMNS[INDEX_LACTOSE_FREE] + " INTEGER, "
			+ DB_COLUMNS[INDEX_GLUTEN_FREE] + " INTEGER, " + DB_COLUMNS[INDEX_NATURAL_PRODUCT] + " INTEGER, "
			+ DB_COLUMNS[INDEX_CREATION_DATE] + " INTEGER, " + DB_COLUMNS[INDEX_CHANGE_DATE] + " INTEGER, "
			+ DB_COLUMNS[FoodValueIndices.INDEX_PURINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_EN] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_DE] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_ES] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_FR] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_IT] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_BRAND_NO_ACCENT] + " VARCHAR);";

}
