package org.calnenia.ccnf.common.io.database;

/**
 * The interface {@link ISportTableProperties} defines constants and convenience methods for the DB table containing the
 * sports.
 */
interface ISportTableProperties {
	
	/**
	 * {@value} {@link String}
	 */
	String TABLE_NAME = "sportentry";
	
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
	int INDEX_NAME_DE = 3;

	/**
	 * {@value}
	 */
	int INDEX_MET = 4;

	/**
	 * {@value}
	 */
	int INDEX_KCAL_PER_HOUR = 5;

	/**
	 * {@value}
	 */
	int INDEX_DISPLAY_TRAINING_DISTANCE = 6;

	/** 
	 * {@value}
	 */
	int INDEX_DELETED = 7;

	/**
	 * {@value}
	 */
	int INDEX_NAME_ES = 8;

	/**
	 * {@value}
	 */
	int INDEX_DESC = 9;

	/**
	 * {@value}
	 */
	int INDEX_CATEGORY_ID2 = 10;

	/**
	 * {@value}
	 */
	int INDEX_CATEGORY_ID3 = 11;

	/**
	 * {@value}
	 */
	int INDEX_CATEGORY_ID4 = 12;

	/**
	 * {@value}
	 */
	int INDEX_NAME_IT = 13;

	/**
	 * {@value}
	 */
	int INDEX_NAME_FR = 14;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_EN = 15;

	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_DE = 16;
	
	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_ES = 17;
	
	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_FR = 18;
	
	/**
	 * {@value}
	 */
	int INDEX_NAME_NO_ACCENT_IT = 19;

	/**
	 * {@link String} array with the column names of the table.
	 */
	String[] DB_COLUMNS = { "id", "categoryId", "nameEn", "nameDe", "met", "kcalperhour", "displayDistance", "deleted", "nameEs", "desc",
			"categoryId2", "categoryId3", "categoryId4", "nameIt", "nameFr", "nameNoAccentEn", "nameNoAccentDe",
			"nameNoAccentEs", "nameNoAccentFr", "nameNoAccentIt"
	};

	/**
	 * {@link String} used in onCreate callback for SQLiteDatabase.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[INDEX_ID] + " INTEGER, " + DB_COLUMNS[INDEX_CATEGORY_ID] + " INTEGER, "
			+ DB_COLUMNS[INDEX_NAME_EN] + " VARCHAR, " + DB_COLUMNS[INDEX_NAME_DE] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_MET] + " INTEGER, " + DB_COLUMNS[INDEX_KCAL_PER_HOUR] + " INTEGER, "
			+ DB_COLUMNS[INDEX_DISPLAY_TRAINING_DISTANCE] + " INTEGER, " + DB_COLUMNS[INDEX_DELETED] + " INTEGER, "
			+ DB_COLUMNS[INDEX_NAME_ES] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_DESC] + " VARCHAR, " + DB_COLUMNS[INDEX_CATEGORY_ID2] + " INTEGER, "
			+ DB_COLUMNS[INDEX_CATEGORY_ID3] + " INTEGER, " + DB_COLUMNS[INDEX_CATEGORY_ID4] + " INTEGER, "
			+ DB_COLUMNS[INDEX_NAME_IT] + " VARCHAR, " + DB_COLUMNS[INDEX_NAME_FR] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_EN] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_DE] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_ES] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_FR] + " VARCHAR, "
			+ DB_COLUMNS[INDEX_NAME_NO_ACCENT_IT] + " VARCHAR);";

}
