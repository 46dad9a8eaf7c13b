/*
 * Converts recipe rows to RecipeData and back, scaling the water reduction to a fixed-point long
 * and turning null texts into empty strings. The cursor is read by position (0 to 8), while
 * writing uses the names in IRecipeDataTableProperties. Writing also derives the accent-free,
 * lower-cased name and stores it both in the ContentValues and back on the record, so the caller's
 * object changes as a side effect.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

import textutil.AccentRemover;

public class RecipeDataConverter implements IDatabaseEntryConverter {

	/**
	 * Amounts are stored as thousandths, which gives three decimal places of precision.
	 */
	private static final double AMOUNT_TO_DB_FACTOR = 1000d;

	private long convertAmountToDatabase(final double amount) {
		// Adding 0.5 before the cast rounds non-negative amounts to the nearest thousandth: 0.0017
		// becomes 1.7 + 0.5 = 2.2, which is stored as 2.
		return (long) ((amount * AMOUNT_TO_DB_FACTOR) + 0.5d);
	}

	private double convertDatabaseToAmount(final long databaseValue) {
		return (databaseValue / AMOUNT_TO_DB_FACTOR);
	}

	public RecipeDataConverter() {
		// ivars not needed
	}

	/**
	 * Sorts by position 0, the ID column, for every locale.
	 */
	public int getColumnSortIndex(AppLocale locale) {
		return 0;
	}

	/**
	 * Position 8 holds the accent-free name, and convertCursorToEntry reads it through this
	 * method.
	 */
	public int getColumnNoAccentIndex(AppLocale locale) {
		return 8;
	}

	public String getSortOrder() {
		return "ASC";
	}

	public IIdProvider convertCursorToEntry(Cursor cursor, AppLocale locale) {
		final long id = cursor.getLong(0);
		final double waterReduction = convertDatabaseToAmount(cursor.getLong(1));
		String name = cursor.getString(2);
		final int numberOfPortions = cursor.getInt(3);
		final String amountTypeAsString = cursor.getString(4);
		AmountType amountType = null;
		// An empty or null acronym leaves the amount type null instead of looking it up.
		if (!Util.isNullOrEmpty(amountTypeAsString)) {
			amountType = AmountType.getAmountTypeForAcronym(amountTypeAsString);
		}
		String comment = cursor.getString(5);
		final int privateAsInt = cursor.getInt(6);
		final long copiedFromId = cursor.getLong(7);
		final String nameNoAccent = cursor.getString(getColumnNoAccentIndex(locale));

		final RecipeData result = new RecipeData();
		result.setId(id);
		result.setWaterReduction(waterReduction);
		if (name == null) {
			name = "";
		}
		result.setName(name);
		result.setNumberOfPortions(numberOfPortions);
		result.setAmountType(amountType);
		if (comment == null) {
			comment = "";
		}
		result.setComment(comment);
		// Any positive stored value counts as private, and writing stores only 1 or 0.
		result.setPrivate(privateAsInt > 0);
		result.setCopiedFromPublicRecipeId(copiedFromId);
		result.setNameNoAccent((nameNoAccent != null) ? nameNoAccent : "");
		return result;
	}

	public ContentValues convertEntryToContentValues(IIdProvider recordIn,
			boolean forUpdate) {
		final RecipeData inputRecord = (RecipeData) recordIn;
		final String[] dbColumns = IRecipeDataTableProperties.DB_COLUMNS;
		final ContentValues values = new ContentValues();
		final String cutName = DatabaseUtil.cutStringLength(inputRecord.getName(), 240);
		final Locale DEFAULT_LOCALE = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
		// The name is lower-cased with the display locale, stripped of accents, then passed to
		// cutStringLength with the same 240 limit as the name. A null name gives an empty string.
		String nameNoAccent = (inputRecord.getName() == null) ? "" : (DatabaseUtil.cutStringLength(
				AccentRemover.removeAccents(inputRecord.getName().toLowerCase(DEFAULT_LOCALE)), 240));
		inputRecord.setNameNoAccent(nameNoAccent);

		// The ID is always written, also when updating
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_FOOD_ID], inputRecord.getId());
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_WATER_REDUCTION], convertAmountToDatabase(inputRecord.getWaterReduction()));
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_NAME], cutName);
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_NUM_PORTIONS], inputRecord.getNumberOfPortions());
		// A missing amount type is stored as an empty string, which reading turns back into null.
		String amountTypeAsString = "";
		if (inputRecord.getAmountType() != null) {
			amountTypeAsString = inputRecord.getAmountType().getAcronym();
		}
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_AMOUNT_TYPE], amountTypeAsString);
		String inputComment = inputRecord.getComment();
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_COMMENT], (inputComment != null) ? inputComment : "");
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_PRIVATE], inputRecord.isPrivate() ? 1 : 0);
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_COPIED_FROM_PUBLIC_RECIPE_ID], inputRecord.getCopiedFromPublicRecipeId());
		values.put(dbColumns[IRecipeDataTableProperties.INDEX_NAME_NO_ACCENT], nameNoAccent);
		
		return values;
	}

}
