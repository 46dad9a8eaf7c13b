/*
 * Maps barcode-to-food assignments between database rows and BarcodeAssignment objects. Column 0
 * holds the EAN, column 1 the food id and column 2 the uploaded flag, and rows sort ascending on
 * column 0.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BarcodeConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        final String ean = cursor.getString(0);
        final long foodId = cursor.getLong(1);
        // Any positive stored value counts as uploaded, while writing stores only 1 or 0.
        final boolean uploaded = cursor.getInt(2) > 0;
        final BarcodeAssignment assignment = new BarcodeAssignment(ean, foodId);
        assignment.setUploaded(uploaded);
        return assignment;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean updateId) {
        // updateId is not consulted; all three columns are always written.
        final BarcodeAssignment assignment = (BarcodeAssignment) entry;
        final String[] columns = IBarcodeTableProperties.DB_COLUMNS;
        final ContentValues values = new ContentValues();

        values.put(columns[0], assignment.getEan());
        values.put(columns[1], assignment.getFoodId());
        values.put(columns[2], assignment.isUploaded() ? 1 : 0);

        return values;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        return 0;
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
