package org.calnenia.ccnf.common.io.database;

/**
 * The table used to store category entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE categoryentry (
 *                  id INTEGER,
 *                  parentId INTEGER,
 *                  name VARCHAR,
 *                  nameDe VARCHAR,
 *                  imageName VARCHAR,
 *                  nameEs VARCHAR,
 *                  nameIt VARCHAR,
 *                  nameFr VARCHAR,
 *                  amountType VARCHAR(1));
 * </pre></code>
 * </p>
 */
interface ICategoryTableProperties {
	String TABLE_NAME = "categoryentry";
	/**
	 * The key column is named "id", not "_id". Language names are not contiguous: imageName sits
	 * between nameDe and nameEs, and the INDEX_* constants below follow this order.
	 */
	String[] DB_COLUMNS = {"id", "parentId", "name", "nameDe", "imageName", "nameEs", "nameIt", "nameFr", "amountType"};
	/**
	 * This table has no primary key. amountType is declared VARCHAR(1), but SQLite does not
	 * enforce that length.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0] + " INTEGER, " + DB_COLUMNS[1]
			+ " INTEGER, " + DB_COLUMNS[2] + " VARCHAR, " + DB_COLUMNS[3] + " VARCHAR, " + DB_COLUMNS[4]
			+ " VARCHAR, " + DB_COLUMNS[5] + " VARCHAR, " + DB_COLUMNS[6] + " VARCHAR, " + DB_COLUMNS[7]
			+ " VARCHAR, " + DB_COLUMNS[8] + " VARCHAR(1));";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_PARENT_ID = 1;
	/** 2 */
	int INDEX_NAME_EN = 2;
	/** 3 */
	int INDEX_NAME_DE = 3;
	/** 4 */
	int INDEX_IMAGE_NAME = 4;
	/** 5 */
	int INDEX_NAME_ES = 5;
	/** 6 */
	int INDEX_NAME_IT = 6;
	/** 7 */
	int INDEX_NAME_FR = 7;
	/** 8 */
	int INDEX_AMOUNT_TYPE = 8;

}
