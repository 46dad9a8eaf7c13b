/*
 * Converts ingredient rows, each tying an amount of a food to a recipe, to IngredientData objects
 * and back. Reading uses fixed cursor positions 0 to 6, while writing uses the
 * IIngredientDataTableProperties column constants, so the query's column order must match those
 * positions. The amount is stored as a long scaled by 1000.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * This is a database converter for {@link IngredientData} objects, which ensures
 * a conversion between java objects and database items.
 */
public class IngredientDataConverter implements IDatabaseEntryConverter {

    /**
     * The database stores all Double values as long integer values which are
     * multiplied by this factor.
     */
    private static final double AMOUNT_TO_DB_FACTOR = 1000.0d;

    /**
     * Adds 0.5 before truncating, so 0.2506 gives 250.6 + 0.5 = 251.1, stored as 251. Negative
     * inputs truncate toward zero after the shift.
     */
    private long convertAmountToDatabase(final double amount) {
        return (long) (amount * AMOUNT_TO_DB_FACTOR + 0.5d);
    }

    /**
     * A stored 251 reads back as 0.251.
     */
    private double convertDatabaseToAmount(final long amountFromDatabase) {
        return amountFromDatabase / AMOUNT_TO_DB_FACTOR;
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale appLocale) {
        final long id = cursor.getLong(0);
        final long recipeId = cursor.getLong(1);
        final long foodId = cursor.getLong(2);
        // Any positive value in column 6 marks a virtual food.
        final boolean virtualFood = cursor.getLong(6) > 0;
        final double amount = convertDatabaseToAmount(cursor
                .getLong(3));
        final long externalId = cursor.getLong(4);
        String comment = cursor
                .getString(5);
        // A null comment is read as empty; unlike on the write side, it is not trimmed here.
        if (comment == null) {
            comment = "";
        }

        final IngredientData result = new IngredientData();
        result.setId(id);
        result.setRecipeId(recipeId);
        result.setFoodId(foodId);
        result.setVirtualFood(virtualFood);
        result.setAmount(amount);
        result.setExternalId(externalId);
        result.setComment(comment);
        return result;
    }

    /**
     * This Method converts an {@link IngredientData} object into a
     * ContentValues object to call INSERTs/UPDATEs on the Database directly
     * with the database API.
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
                                                     final boolean doNotUseId) {
        final IngredientData ingredientData = (IngredientData) entry;
        final String[] tableColumns = IIngredientDataTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // When doNotUseId is set, the ID column is left out of the values.
        if (!doNotUseId) {
            contentValues.put(
                    tableColumns[IIngredientDataTableProperties.INDEX_ID],
                    ingredientData.getId());
        }
        contentValues.put(
                tableColumns[IIngredientDataTableProperties.INDEX_RECIPE_ID],
                ingredientData.getRecipeId());
        contentValues
                .put(tableColumns[IIngredientDataTableProperties.INDEX_FOOD_ID],
                        ingredientData.getFoodId());
        contentValues.put(
                tableColumns[IIngredientDataTableProperties.INDEX_IS_VIRTUAL_FOOD],
                ingredientData.isVirtualFood() ? 1 : 0);
        contentValues.put(
                tableColumns[IIngredientDataTableProperties.INDEX_AMOUNT],
                convertAmountToDatabase(ingredientData.getAmount()));
        contentValues.put(
                tableColumns[IIngredientDataTableProperties.INDEX_EXTERNAL_ID],
                ingredientData.getExternalId());
        // A null comment is stored as empty, and any other comment has its surrounding whitespace
        // trimmed.
        final String comment = ingredientData.getComment();
        final String trimmedComment = comment == null ? "" : comment.trim();
        contentValues
                .put(tableColumns[IIngredientDataTableProperties.INDEX_COMMENT],
                        trimmedComment);
        return contentValues;
    }

    /**
     * Sorts by column 0, the ID, in ascending order.
     */
    @Override
    public int getColumnSortIndex(final AppLocale appLocale) {
        return 0;
    }

    /**
     * Returns the sort column here as well.
     */
    @Override
    public int getColumnNoAccentIndex(final AppLocale appLocale) {
        return getColumnSortIndex(appLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
