/*
 * Category converter for sports that sorts ascending by position 0. Everything else comes from
 * CategoryConverter.
 */
package org.calnenia.ccnf.common.io.database.converter;

import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class SportsCategoryConverter extends CategoryConverter {

	public SportsCategoryConverter() {
		// ivars not needed
	}

	public int getColumnSortIndex(final AppLocale locale) {
		return 0;
	}

	public String getSortOrder() {
		return "ASC";
	}

}
