/*
 * Converts portion rows, which give a food's portion factor, unit and weight or volume, to Portion
 * objects and back. The factor and the weight or volume are stored as longs scaled by 1000. The
 * unit is either a predefined unit stored by its ID or a custom text. Reading uses fixed cursor
 * positions 0 to 7, and writing uses the IPortionTableProperties constants.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * This is a database converter for {@link Portion} objects, which ensures
 * a conversion between java objects and database items.
 */
public class PortionConverter implements IDatabaseEntryConverter {

    /**
     * The database stores all double values using long integer values which are
     * multiplied using this factor.
     */
    private static final double DOUBLE_TO_DB_FACTOR = 1000.0d;

    /**
     * Undoes the scaling: a stored 1500 reads back as 1.5.
     */
    private static double convertDatabaseToDouble(final long databaseLongValue) {
        return ((double) databaseLongValue) / DOUBLE_TO_DB_FACTOR;
    }

    /**
     * This is public, so other code can scale values the same way. For example, 1.2346 gives
     * 1234.6 + 0.5 = 1235.1 and is stored as 1235. Negative inputs truncate toward zero after the
     * shift.
     */
    public static Long convertDoubleToDatabase(final double amount) {
        return Long.valueOf((long) ((amount * DOUBLE_TO_DB_FACTOR) + 0.5d));
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale appLocale) {
        final Portion result = new Portion();
        result.setId(cursor.getLong(0));
        result.setFoodId(cursor.getLong(1));
        result.setPortionFactor(convertDatabaseToDouble(cursor.getInt(2)));
        // Any positive value in column 6 marks the portion as read-only.
        result.setReadOnly(cursor.getLong(6) > 0);
        result.setPredefinedPortionUnit(PredefinedPortionUnit
                .getUnitForId(cursor.getInt(3)));
        // A custom unit made only of blanks becomes null, so null means there is no custom unit.
        // The write side turns null back into an empty string.
        String customUnit = cursor.getString(4);
        if (customUnit != null) {
            customUnit = customUnit.trim();
            if (customUnit.isEmpty()) {
                customUnit = null;
            }
        }
        result.setCustomUnit(customUnit);
        result.setWeightOrVolume(convertDatabaseToDouble(cursor.getInt(5)));
        result.setExternalId(cursor.getLong(7));
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean doNotUseId) {
        Portion portion = (Portion) entry;
        String customUnit = portion.getCustomUnit();
        if (customUnit == null) {
            customUnit = "";
        }
        final String[] tableColumns = IPortionTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // When doNotUseId is set, the ID column is left out.
        if (!doNotUseId) {
            contentValues.put(tableColumns[IPortionTableProperties.INDEX_ID], portion.getId());
        }
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_FOOD_ID], portion.getFoodId());
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_PORTION_FACTOR], convertDoubleToDatabase(portion.getPortionFactor()));
        // A predefined unit must be set, because getId is called on it. It is stored by its ID and
        // restored with getUnitForId.
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_PREDEFINED_UNIT], portion.getPredefinedPortionUnit().getId());
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_CUSTOM_UNIT], customUnit);
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_WEIGHT_OR_VOLUME], convertDoubleToDatabase(portion.getWeightOrVolume()));
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_READ_ONLY], portion.isReadOnly() ? 1L : 0L);
        contentValues.put(tableColumns[IPortionTableProperties.INDEX_EXTERNAL_ID], portion.getExternalId());
        return contentValues;
    }

    /**
     * Sorts by column 5, the weight or volume, in ascending order.
     */
    @Override
    public int getColumnSortIndex(final AppLocale appLocale) {
        return 5;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale appLocale) {
        return getColumnSortIndex(appLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
