/*
 * Maps brand rows, with an id at cursor position 0 and a name at position 1, to Brand objects, and
 * writes both values back under the IBrandTableProperties column names.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.database.tableproperties.IBrandTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BrandConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        final Brand result = new Brand();
        result.setId(inCursor.getLong(0));
        result.setName(inCursor.getString(1));
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry, final boolean inExcludeId) {
        final Brand brand = (Brand) inEntry;
        final String[] cols = IBrandTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        result.put(cols[IBrandTableProperties.INDEX_ID], brand.getId());
        result.put(cols[IBrandTableProperties.INDEX_NAME], brand.getName());
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // no translatable table, therefore same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Sorting and accent-free lookup use position 0, which convertCursorToEntry reads as the
        // id, in ascending order.
        return 0;
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
