package org.calnenia.ccnf.common.io.database;

import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * {@link IDatabaseEntryConverter} implementation for sports categories.
 */
class SportsCategoryConverter extends CategoryConverter {

	// default is good for CategoryConverter

	/**
	 * Returns sort order: ASC
	 * 
	 * @return sort order: ASC
	 */
	@Override
	public String getSortOrder() {
		// This is plain ascending order without NOCASE, unlike SportConverter.
		return "ASC";
	}

	/**
	 * Always 0 here.
	 * 
	 * @param p_ColumnIndex local {@link AppLocale}
	 * @return 0
	 */
	@Override
	public int getColumnSortIndex(final AppLocale p_ColumnIndex) {
		// Categories sort by column 0 whatever the locale.
		return 0;
	}
}
