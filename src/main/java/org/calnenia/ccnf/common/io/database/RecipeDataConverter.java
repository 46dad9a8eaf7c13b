/*
 * Maps recipe rows to RecipeData objects and back. The water reduction is kept as a long in
 * thousandths, the amount type as its acronym, and the private flag as 0 or 1; missing text
 * becomes an empty string. Listings sort by column 0, the id, in ascending order.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts database entries from and to {@link RecipeData} instances.
 */
public class RecipeDataConverter implements IDatabaseEntryConverter {

    /**
     * The factor that is applied when writing amounts to and from the database.
     * The result of a conversion is rounded afterwards.
     */
    private static final double AMOUNT_TO_DB_FACTOR = 1000;

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        final long id = cursor.getLong(0);
        // Stored values are thousandths, so 1250 reads back as 1.25.
        final double waterReduction = convertDatabaseToAmount(cursor.getLong(1));
        final String name = cursor.getString(2);
        final int numberOfPortions = cursor.getInt(3);
        final String amountType = cursor.getString(4);
        final String comment = cursor.getString(5);
        // Any positive stored value counts as private; 0 or a negative value means public.
        final boolean isPrivate = cursor.getInt(6) > 0;
        final long copiedFromPublicRecipeId = cursor.getLong(7);
        // A null or empty acronym gives no amount type, which mirrors the empty string written for
        // a null type; any other acronym is looked up.
        final AmountType amountTypeObject = Util.isNullOrEmpty(amountType) ? null : AmountType.getAmountTypeForAcronym(amountType);

        final RecipeData objectToReturn = new RecipeData();
        objectToReturn.setId(id);
        objectToReturn.setWaterReduction(waterReduction);
        // A null name or comment becomes an empty string, so the object always receives non-null
        // text.
        objectToReturn.setName(name == null ? "" : name);
        objectToReturn.setNumberOfPortions(numberOfPortions);
        objectToReturn.setAmountType(amountTypeObject);
        objectToReturn.setComment(comment == null ? "" : comment);
        objectToReturn.setPrivate(isPrivate);
        objectToReturn.setCopiedFromPublicRecipeId(copiedFromPublicRecipeId);
        return objectToReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final RecipeData inputObject = (RecipeData) inObjectToConvert;
        final String[] dbColumns = IRecipeDataTableProperties.DB_COLUMNS;

        final ContentValues listToReturn = new ContentValues();
        // The id is written regardless of inUpdate, so updates also write the id column.
        listToReturn.put(dbColumns[0], inputObject.getId());
        listToReturn.put(dbColumns[1], convertAmountToDatabase(inputObject.getWaterReduction()));
        // The name goes through DatabaseUtil.cutStringLength with a limit of 240 before storing.
        listToReturn.put(dbColumns[2], DatabaseUtil.cutStringLength(inputObject.getName(), 240));
        listToReturn.put(dbColumns[3], inputObject.getNumberOfPortions());

        final AmountType amountType = inputObject.getAmountType();
        final String amountTypeAcronym = amountType == null ? "" : amountType.getAcronym();
        listToReturn.put(dbColumns[4], amountTypeAcronym);

        final String comment = inputObject.getComment();
        // The comment is stored untrimmed; only null is replaced by an empty string.
        final String trimmedComment = comment != null ? comment : "";
        listToReturn.put(dbColumns[5], trimmedComment);

        // Stored as 1 or 0, which the reader turns back into a boolean with its greater-than-zero
        // test.
        listToReturn.put(dbColumns[6], inputObject.isPrivate() ? 1 : 0);
        listToReturn.put(dbColumns[7], inputObject.getCopiedFromPublicRecipeId());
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
     * Converts a amount (double) to a representation that can be stored within the database.
     * 
     * @param inAmount the amount
     * @return the representation
     */
    private long convertAmountToDatabase(final double inAmount) {
        // Adding 0.5 before the cast rounds non-negative amounts to the nearest thousandth: 2.0006
        // becomes 2000.6 + 0.5 = 2001.1, stored as 2001.
        return (long) (inAmount * AMOUNT_TO_DB_FACTOR + 0.5);
    }

    /**
     * Converts a database stored amount value to a double.
     * 
     * @param inAmount the database amount value
     * @return a double amount
     */
    private double convertDatabaseToAmount(final long inAmount) {
        // Dividing by the double factor keeps the fraction, so 2001 becomes 2.001.
        return inAmount / AMOUNT_TO_DB_FACTOR;
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // Index 0 is the id column.
        return 0;
    }

}
