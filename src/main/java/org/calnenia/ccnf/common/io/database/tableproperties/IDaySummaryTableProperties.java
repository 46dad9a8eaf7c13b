/*
 * Describes the daily summary table, whose 46 columns are an id, a date and one INTEGER per
 * tracked value. Only the first two positions have constants here. Every other column in the
 * CREATE statement is looked up through the index of a DaySummaryValueIndices constant, so that
 * enum decides which names from DB_COLUMNS are used and in what order they appear. The schema
 * stays valid only while the array and the enum's indices are kept in step.
 */
package org.calnenia.ccnf.common.io.database.tableproperties;

import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;

public interface IDaySummaryTableProperties {

	String TABLE_NAME = "statisticsentry";

	/**
	 * Positions in this array are read through the indices DaySummaryValueIndices returns. Names
	 * therefore cannot be inserted or moved without changing those indices; new names belong at
	 * the end. The blank lines only group names, and positions are counted straight through them.
	 */
	String[] DB_COLUMNS = {
		"id",			// Integer
		"date",			// Integer
		"energy",		// Integer
		"carb",			// Integer
		"be",			// Integer
		"protein",		// Integer
		"cholesterol",	// Integer
		"fat",			// Integer
		"unsatFat",		// Integer
		"natrium",		// Integer
		"potassium",	// Integer
		"magnesium",	// Integer
		"calcium",		// Integer
		"phosphor",		// Integer
		"iron",			// Integer
		"zinc",			// Integer
		"vitaminA",		// Integer
		"betaCarotin",	// Integer
		"vitaminE",		// Integer
		"folicAcid",	// Integer
		"vitaminB1",	// Integer
		"vitaminB2",	// Integer
		"vitaminB6",	// Integer
		"vitaminC",		// Integer
		"water",		// Integer
		"alkaliAcid",	// Integer
		"glyx",			// Integer
        "smallPortion",     // Integer
        "normalPortion",    // Integer
        "hugePortion",      // Integer
        
        "vitaminB12",       // Integer
        "vitaminB3",        // Integer
        "alcohol",          // Integer
        "vitaminD",         // Integer
        "copper",           // Integer
        "sulfur",           // Integer
        "manganese",        // Integer
        "chlorine",         // Integer
        "fluorine",         // Integer
        "phosphor2",        // Integer
        
        "vitaminK",         // Integer
        "fructose",         // Integer
        "starch",           // Integer
        "vitaminB5",        // Integer
        "purine",           // Integer
        "oxalicAcid"        // Integer
	};
	
	/**
	 * Each getIndex() result is used directly as an array position. An index below 0 or of 46 or
	 * more throws while the interface is initialised. Two constants with the same index would name
	 * one column twice, which SQL rejects. Column 0 auto-increments as primary key and column 1
	 * holds the date; the remaining 44 clauses come from the enum. For example, if
	 * INDEX_ENERGY.getIndex() returns 2, that clause reads "energy INTEGER".
	 */
	String CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + " ("
		+ DB_COLUMNS[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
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
        + DB_COLUMNS[DaySummaryValueIndices.INDEX_PURINE.getIndex()] + " INTEGER, "
        + DB_COLUMNS[DaySummaryValueIndices.INDEX_OXALIC_ACID.getIndex()] + " INTEGER);";
	
	/**
	 * Only the id and date positions are fixed here; the value columns are addressed through
	 * DaySummaryValueIndices.
	 */
	int INDEX_ID = 0;
	int INDEX_DATE = 1;
}
