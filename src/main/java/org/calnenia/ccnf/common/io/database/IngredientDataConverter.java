package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converts database entries from and to {@link IngredientData} instances.
 */
public class IngredientDataConverter implements IDatabaseEntryConverter {

    /**
     * The factor that is applied when writing doubles to and from the database.
     * The result of a conversion is rounded afterwards.
     */
    private static final double AMOUNT_TO_DB_FACTOR = 1000;

    /**
     * {@inheritDoc}
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale inAppLocale) {
        // Reads by column position; positions 0 to 5 must match the order of
        // IIngredientDataTableProperties.DB_COLUMNS used on write.
        final long id = cursor.getLong(0);
        final long recipeId = cursor.getLong(1);
        final long foodId = cursor.getLong(2);
        // The amount is stored as a long in thousandths, e.g. 1234 is read back as 1.234.
        final double amount = convertDatabaseToAmount(cursor.getLong(3));
        final long externalId = cursor.getLong(4);
        final String comment = cursor.getString(5);

        final IngredientData objectToReturn = new IngredientData();
        objectToReturn.setId(id);
        objectToReturn.setRecipeId(recipeId);
        objectToReturn.setFoodId(foodId);
        objectToReturn.setAmount(amount);
        objectToReturn.setExternalId(externalId);
        // A null comment in the row is returned as an empty string.
        objectToReturn.setComment(comment == null ? "" : comment);
        return objectToReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inObjectToConvert, final boolean inUpdate) {
        final IngredientData inputObject = (IngredientData) inObjectToConvert;
        final String[] dbColumns = IIngredientDataTableProperties.DB_COLUMNS;

        final ContentValues listToReturn = new ContentValues();
        // The id column is written only for inserts; on update it is left out of the values.
        if (!inUpdate) {
            listToReturn.put(dbColumns[0], inputObject.getId());
        }
        listToReturn.put(dbColumns[1], inputObject.getRecipeId());
        listToReturn.put(dbColumns[2], inputObject.getFoodId());
        listToReturn.put(dbColumns[3], convertAmountToDatabase(inputObject.getAmount()));
        listToReturn.put(dbColumns[4], inputObject.getExternalId());
        final String comment = inputObject.getComment();
        // Comments are stored trimmed, and a null comment is stored as an empty string.
        final String trimmedComment = comment == null ? "" : comment.trim();
        listToReturn.put(dbColumns[5], trimmedComment);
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
        // Scales by 1000 and adds 0.5 before truncating, which rounds non-negative amounts to the
        // nearest thousandth. Example: 0.0126 gives 12.6 + 0.5 = 13.1, stored as 13.
        return (long) (inAmount * AMOUNT_TO_DB_FACTOR + 0.5);
    }

    /**
     * Converts a database stored amount value to a double.
     * 
     * @param inAmount the database amount value
     * @return a double amount
     */
    private double convertDatabaseToAmount(final long inAmount) {
        return inAmount / AMOUNT_TO_DB_FACTOR;
    }

    /**
     * Sorting and accent-free lookup both use column 0, the id.
     */
    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        return 0;
    }

}
