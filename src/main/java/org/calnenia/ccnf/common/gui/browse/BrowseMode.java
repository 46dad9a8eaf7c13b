package org.calnenia.ccnf.common.gui.browse;

/**
 * Modes for browsing the database.
 */
public enum BrowseMode {
	/**
	 * Standard browsing
	 */
	BROWSE,
	/**
	 * Choosing an ingredient
	 */
	INGREDIENT,
	/**
	 * Choosing an entry to assign a barcode to
	 */
	BARCODE_ASSIGNMENT,
	/**
	 * List browsing mode
	 */
	LIST,
	
	/**
	 * Configuring the food list
	 */
	FOOD_LIST_CONFIG
}
