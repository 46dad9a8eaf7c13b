package org.calnenia.ccnf.common.io.database;

import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;

/**
 * The table used to store day summary entries.
 * <p>
 * <code><pre>
 *  CREATE TABLE statisticsentry (
 *                 id INTEGER PRIMARY KEY AUTOINCREMENT, 
 *                 date INTEGER, 
 *                 energy INTEGER, 
 *                 carb INTEGER, 
 *                 be INTEGER, 
 *                 protein INTEGER, 
 *                 cholesterol INTEGER, 
 *                 fat INTEGER, 
 *                 unsatFat INTEGER, 
 *                 natrium INTEGER, 
 *                 potassium INTEGER, 
 *                 magnesium INTEGER, 
 *                 calcium INTEGER, 
 *                 phosphor INTEGER, 
 *                 iron INTEGER, 
 *                 zinc INTEGER, 
 *                 vitaminA INTEGER, 
 *                 betaCarotin INTEGER, 
 *                 vitaminE INTEGER, 
 *                 folicAcid INTEGER, 
 *                 vitaminB1 INTEGER, 
 *                 vitaminB2 INTEGER, 
 *                 vitaminB6 INTEGER, 
 *                 vitaminC INTEGER, 
 *                 water INTEGER, 
 *                 alkaliAcid INTEGER, 
 *                 glyx INTEGER, 
 *                 smallPortion INTEGER, 
 *                 normalPortion INTEGER, 
 *                 hugePortion INTEGER, 
 *                 vitaminB12 INTEGER, 
 *                 vitaminB3 INTEGER, 
 *                 alcohol INTEGER, 
 *                 vitaminD INTEGER, 
 *                 copper INTEGER, 
 *                 sulfur INTEGER, 
 *                 manganese INTEGER, 
 *                 chlorine INTEGER, 
 *                 fluorine INTEGER, 
 *                 phosphor2 INTEGER, 
 *                 vitaminK INTEGER, 
 *                 fructose INTEGER, 
 *                 starch INTEGER, 
 *                 vitaminB5 INTEGER, 
 *                 purine INTEGER);
 * </pre></code>
 * </p>
 */
// CHECKSTYLE IGNORE InterfaceFanOut FOR NEXT 1 LINE
interface IDaySummaryTableProperties {
	String TABLE_NAME = "statisticsentry";
	/**
	 * There are 45 names: id and date at 0 and 1, then 43 value columns. Value columns are reached
	 * through DaySummaryValueIndices.getIndex() rather than constants here, so each name's
	 * position must equal the index its constant reports. A string need not match its constant's
	 * name, because the SQL column name is whatever stands at that position.
	 */
	String[] DB_COLUMNS = { "id", "date", "energy", "carb", "be", "protein", "cholesterol", "fat", "unsatFat",
			"natrium", "potassium", "magnesium", "calcium", "phosphor", "iron", "zinc", "vitaminA", "betaCarotin",
			"vitaminE", "folicAcid", "vitaminB1", "vitaminB2", "vitaminB6", "vitaminC", "water", "alkaliAcid", "glyx",
			"smallPortion", "normalPortion", "hugePortion", "vitaminB12", "vitaminB3", "alcohol", "vitaminD", "copper",
			"sulfur", "manganese", "chlorine", "fluorine", "phosphor2", "vitaminK", "fructose", "starch", "vitaminB5",
			"purine" };
	/**
	 * This is evaluated when the interface is initialized, because getIndex() is a method call and
	 * not a compile-time constant. Each value index must be distinct and within 2..44. An index
	 * past the array end makes loading this interface fail. A repeated index gives a duplicate
	 * column name, which SQLite rejects when the table is created. A name that no constant points
	 * to is left out of the table. Apart from the autoincrementing id, every column is INTEGER. A
	 * new value column needs an entry here, in DB_COLUMNS and in DaySummaryValueIndices.
	 */
	String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + DB_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DB_COLUMNS[1] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_ENERGY.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_CARB.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_IODINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_PROTEIN.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_CHOLESTEROL.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_FAT.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_PUFA.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_NATRIUM.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_POTASSIUM.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_MAGNESIUM.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_CALCIUM.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_FIBER.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_IRON.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_ZINC.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_A.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_SUGAR.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_E.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_FOLIC_ACID.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B1.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B2.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B6.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_C.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_WATER.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_ALKALI_ACID.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_GLYX.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_SFA.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_MUFA.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_TRANS_FAT.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B12.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B3.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_ALCOHOL.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_D.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_COPPER.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_SULFUR.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_MANGANESE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_CHLORINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_FLUORINE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_PHOSPHOR.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_K.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_FRUCTOSE.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_STARCH.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_VITAMIN_B5.getIndex()] + " INTEGER, "
			+ DB_COLUMNS[DaySummaryValueIndices.INDEX_PURINE.getIndex()] + " INTEGER);";

	/** 0 */
	int INDEX_ID = 0;
	/** 1 */
	int INDEX_DATE = 1;

	// the indices of the value columns are given by DaySummaryValueIndices

}
