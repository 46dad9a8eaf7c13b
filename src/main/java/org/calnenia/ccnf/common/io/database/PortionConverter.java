package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts database entries from and to {@link Portion} instances.
 *
 */
public class PortionConverter implements IDatabaseEntryConverter {

    /**
     * The factor that is applied when writing doubles to and from the database.
     * The result of a conversion is rounded afterwards.
     */
    private static final double DOUBLE_TO_DB_FACTOR = 1000;

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        // Columns are read out of order; positions 0 to 7 match the write order in
        // convertEntryToContentValues.
        final Portion objectToReturn = new Portion();
        objectToReturn.setId(cursor.getLong(0));
        objectToReturn.setFoodId(cursor.getLong(1));
        // Portion factor and weight or volume are stored in thousandths, e.g. 250 is read back as
        // 0.25.
        objectToReturn.setPortionFactor(convertDatabaseToDouble(cursor.getInt(2)));
        // Any positive value counts as read-only; writes store 1 or 0.
        objectToReturn.setReadOnly(cursor.getLong(6) > 0);

        final PredefinedPortionUnit predefinedPortionUnit = PredefinedPortionUnit.getUnitForId(cursor.getInt(3));
        objectToReturn.setPredefinedPortionUnit(predefinedPortionUnit);
        // A blank or null custom unit becomes null on read. Writes store null as an empty string,
        // so both come back as null.
        String customUnit = cursor.getString(4);
        customUnit = customUnit == null ? null : customUnit.trim();
        objectToReturn.setCustomUnit(customUnit == null || customUnit.isEmpty() ? null : customUnit);
        objectToReturn.setWeightOrVolume(convertDatabaseToDouble(cursor.getInt(5)));
        objectToReturn.setExternalId(cursor.getLong(7));
        return objectToReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final Portion inputObject = (Portion) inObjectToConvert;

        String customUnit = inputObject.getCustomUnit();
        customUnit = customUnit == null ? "" : customUnit;

        final String[] dbColumns = IPortionTableProperties.DB_COLUMNS;
        final ContentValues listToReturn = new ContentValues();
        // The id is written only on insert.
        if (!inUpdate) {
            listToReturn.put(dbColumns[0], inputObject.getId());
        }
        listToReturn.put(dbColumns[1], inputObject.getFoodId());
        listToReturn.put(dbColumns[2], convertDoubleToDatabase(inputObject.getPortionFactor()));
        // The predefined unit must not be null here, because its id is read directly.
        listToReturn.put(dbColumns[3], inputObject.getPredefinedPortionUnit().getId());
        listToReturn.put(dbColumns[4], customUnit);
        listToReturn.put(dbColumns[5], convertDoubleToDatabase(inputObject.getWeightOrVolume()));
        listToReturn.put(dbColumns[6], inputObject.isReadOnly() ? 1L : 0L);
        listToReturn.put(dbColumns[7], inputObject.getExternalId());

        return listToReturn;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

    /**
     * Converts a double value to a representation that can be stored within the database.
     * 
     * @param inDouble the double value
     * @return the representation
     */
    static Long convertDoubleToDatabase(final double inDouble) {
        // Rounds non-negative values to the nearest thousandth, e.g. 0.2504 gives 250.4 + 0.5 =
        // 250.9, truncated to 250. It is static and package-visible, so the same scaling is
        // available to other classes.
        return (long) (inDouble * DOUBLE_TO_DB_FACTOR + 0.5);
    }

    /**
     * Sorting and accent-free lookup use column 5, weight or volume, ascending.
     */
    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        return 5;
    }

    /**
     * Converts a database stored double value to a double.
     * 
     * @param inDouble the database double value
     * @return a double amount
     */
    private static double convertDatabaseToDouble(final long inDouble) {
        return inDouble / DOUBLE_TO_DB_FACTOR;
    }

}
