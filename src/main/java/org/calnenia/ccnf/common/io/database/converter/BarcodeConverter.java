/*
 * Maps barcode rows to BarcodeAssignment objects and back: convertCursorToEntry reads the EAN,
 * food id and upload food id by the fixed cursor positions 0 to 2, and convertEntryToContentValues
 * writes the same three values under column names taken from IBarcodeTableProperties.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class BarcodeConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        // Positions 0, 1 and 2 assume a projection ordered EAN, food id, upload food id, so
        // reordering the query's columns means changing these indices.
        final String ean = inCursor.getString(0);
        final long foodId = inCursor.getLong(1);
        final long uploadFoodId = inCursor.getLong(2);
        final BarcodeAssignment result = new BarcodeAssignment(ean, foodId);
        // The upload food id is not a constructor argument, so it is set on the new assignment
        // afterwards.
        result.setUploadFoodId(uploadFoodId);
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry,
            final boolean inExcludeId) {
        final BarcodeAssignment barcodeAssignment = (BarcodeAssignment) inEntry;
        final String[] cols = IBarcodeTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        result.put(cols[IBarcodeTableProperties.INDEX_EAN], barcodeAssignment.getEan());
        result.put(cols[IBarcodeTableProperties.INDEX_FOOD_ID], barcodeAssignment.getFoodId());
        result.put(cols[IBarcodeTableProperties.INDEX_UPLOAD_FOOD_ID], barcodeAssignment.getUploadFoodId());
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // no translatable table, therefore same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Sorting and accent-free lookup both use position 0, which convertCursorToEntry reads as
        // the EAN, in ascending order.
        return 0;
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
