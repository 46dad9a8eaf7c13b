/*
 * Converts food rows to Food objects and back. A row keeps the name in five per-language columns
 * and a lowercase, accent-free copy in five more. Reading takes the name from the column for the
 * given AppLocale, falls back through the other languages, then strips the brand suffix that
 * writing appended; flags, enums and dates are decoded with defaults for unknown or missing data.
 * Writing stores the same "name [brand]" text in all five language columns, recomputes the
 * accent-free name and brand (also setting them on the Food), and scales every nutrient value to
 * thousandths.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import textutil.AccentRemover;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class FoodConverter implements IDatabaseEntryConverter {

    private static final String TAG = FoodConverter.class.getName();

    private static final long DATE_CONVERSION_DIVIDER = 1000L;

    private static final double DOUBLE_TO_DB_FACTOR = 1000.0;

    /**
     * Zero means no date and reads as null. Otherwise the seconds become milliseconds and the
     * offset for that instant is subtracted.
     */
    private Date convertDatabaseToDate(final long databaseValue) {
        if (databaseValue == 0) {
            return null;
        }
        final long normalizedDate = databaseValue * DATE_CONVERSION_DIVIDER;
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(new Date(normalizedDate));
        return new Date(normalizedDate - timezoneOffset);
    }

    /**
     * A null date is stored as 0, the value the read side turns back into null.
     */
    private Long convertDateToDatabase(final Date date) {
        if (date == null) {
            return 0L;
        }
        final int timezoneOffset = DateUtil.getCurrentTimezoneOffset(date);
        return (date.getTime() + timezoneOffset) / DATE_CONVERSION_DIVIDER;
    }

    /**
     * Rounds half up to thousandths: 12.3456 gives 12345.6 + 0.5, cast to 12346.
     */
    static Long convertDoubleToDatabase(final double value) {
        return (long) (value * DOUBLE_TO_DB_FACTOR + 0.5);
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        Food result = new Food();
        long id = cursor.getLong(0);
        String localeColumnLangName = cursor.getString(this.getColumnSortIndex(locale));
        // Fallback chain for a null or empty name, in order: EN column 2, DE 32, ES 43, FR 58, IT
        // 57. The step for the requested locale is skipped because its column was already tried,
        // and the first non-empty name wins. If every column is empty, the name stays null or
        // empty.
        if (localeColumnLangName == null || localeColumnLangName.isEmpty()) {
            if (!AppLocale.EN.equals(locale)) {
                localeColumnLangName = cursor.getString(2);
            }
        }
        if (localeColumnLangName == null || localeColumnLangName.isEmpty()) {
            if (!AppLocale.DE.equals(locale)) {
                localeColumnLangName = cursor.getString(32);
            }
        }
        if (localeColumnLangName == null || localeColumnLangName.isEmpty()) {
            if (!AppLocale.ES.equals(locale)) {
                localeColumnLangName = cursor.getString(43);
            }
        }
        if (localeColumnLangName == null || localeColumnLangName.isEmpty()) {
            if (!AppLocale.FR.equals(locale)) {
                localeColumnLangName = cursor.getString(58);
            }
        }
        if (localeColumnLangName == null || localeColumnLangName.isEmpty()) {
            if (!AppLocale.IT.equals(locale)) {
                localeColumnLangName = cursor.getString(57);
            }
        }
        result.setCategoryId(cursor.getLong(1));
        result.setCategoryId2(cursor.getLong(36));
        result.setCopiedId(cursor.getLong(39));
        // These integer flags count as true only when greater than zero, so negative values read
        // as false.
        result.setWwFlexException(cursor.getLong(51) > 0L);
        result.setWwProPlusException(cursor.getLong(37) > 0L);
        final String amountTypeAcronym = cursor.getString(3);
        AmountType amountType = AmountType.getAmountTypeForAcronym(amountTypeAcronym);
        // An unknown acronym is logged and read as GRAMS, so the row still loads.
        if (amountType == null) {
            Log.e(TAG, "Unknown amount type \"" + amountTypeAcronym + "\" for ID " + id);
            amountType = AmountType.GRAMS;
        }
        result.setAmountType(amountType);
        final int acid = cursor.getInt(27);
        AlkaliAcid alkaliAcid = AlkaliAcid.getForValue(acid);
        // An unknown alkali/acid value is handled the same way: it is logged and becomes NEUTRAL.
        if (alkaliAcid == null) {
            Log.e(TAG, "Unknown alkali/acid \"" + acid + "\" for ID " + id);
            alkaliAcid = AlkaliAcid.NEUTRAL;
        }
        result.setAlkaliAcid(alkaliAcid);
        result.setIsReviewed(cursor.getInt(28) > 0);
        final String comment = cursor.getString(38);
        if (comment == null) {
            result.setComment("");
        } else {
            result.setComment(comment);
        }
        // The Food gets "" for a null brand, but the raw cursor value, possibly null, is what the
        // name extraction below receives.
        final String brand = cursor.getString(52);
        if (brand == null) {
            result.setBrand("");
        } else {
            result.setBrand(brand);
        }
        // Removes the " [brand]" suffix that convertEntryToContentValues appends to every language
        // column.
        result.setName(DatabaseUtil.extractNameFromNameAndBrand(localeColumnLangName, brand));
        // The no-accent name comes only from the locale's own column, with no fallback chain.
        result.setNameNoAccent(cursor.getString(this.getColumnNoAccentIndex(locale)));
        result.setBrandNoAccent(cursor.getString(71));
        // Unlike the other flags, any non-zero value, including a negative one, counts as deleted.
        result.setDeleted(cursor.getInt(40) != 0);
        result.setStorageTimeoutDate(cursor.getLong(41));
        result.setUploaded2CommunityServer(cursor.getLong(42));
        // One column encodes both diet flags: 0 means neither, 1 vegetarian and 2 vegan. A vegan
        // row therefore also reads as vegetarian.
        final int vegetarian = cursor.getInt(59);
        result.setVegetarian(vegetarian > 0);
        result.setVegan(vegetarian > 1);
        result.setLactoseFree(cursor.getInt(60) > 0);
        result.setGlutenFree(cursor.getInt(61) > 0);
        result.setNaturalProduct(cursor.getInt(62) > 0);
        result.setCreationDate(convertDatabaseToDate(cursor.getLong(63)));
        result.setChangeDate(convertDatabaseToDate(cursor.getLong(64)));

        // Each FoodValueIndices constant reads its own column. A negative energy is clamped to 0,
        // while other negative values are kept.
        for (final FoodValueIndices index : FoodValueIndices.values()) {
            double value = convertDatabaseToDouble(cursor.getLong(index.getIndex()));
            if ((value < 0) && (FoodValueIndices.INDEX_ENERGY.equals(index))) {
                value = 0.0;
            }
            result.setValue(index, value);
        }
        // Food read from this table is marked as neither a virtual recipe food nor from a public
        // recipe.
        result.setIsVirtualFromRecipe(false);
        result.setWasFromPublicRecipe(false);
        result.setId(id, false);
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
            final boolean excludeId) {
        final Food food = (Food) entry;
        long category2 = food.getCategoryId2();
        // A second category of 0, or one equal to the first category, is stored as -1: category 5
        // with category2 5 stores -1. Other negative values are kept. The object itself is changed
        // only when the food is editable, but the row gets -1 either way.
        if ((category2 == 0L) || ((category2 > 0L) && (food.getCategoryId() == category2))) {
            category2 = -1L;
            if (food.isEditable()) {
                food.setCategoryId2(category2);
            }
        }
        final String[] dbColumns = IFoodTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // excludeId is ignored here: the id column is always written.
        contentValues.put(dbColumns[0], Long.valueOf(food.getId()));
        contentValues.put(dbColumns[1], Long.valueOf(food.getCategoryId()));
        contentValues.put(dbColumns[36], Long.valueOf(category2));
        contentValues.put(dbColumns[51], Long.valueOf(food.isWwFlexException() ? 1 : 0));
        contentValues.put(dbColumns[37], Long.valueOf(food.isWwProPlusException() ? 1 : 0));
        contentValues.put(dbColumns[39], Long.valueOf(food.getCopiedId()));
        // The same text goes into all five language columns, so every locale reads back the same
        // name, and any distinct per-language names are overwritten on each write.
        final String friendlyName = DatabaseUtil
                .concatNameAndBrand(food.getName(), food.getBrand());
        contentValues.put(dbColumns[2], friendlyName);
        contentValues.put(dbColumns[32], friendlyName);
        contentValues.put(dbColumns[43], friendlyName);
        contentValues.put(dbColumns[57], friendlyName);
        contentValues.put(dbColumns[58], friendlyName);
        contentValues.put(dbColumns[3], food.getAmountType().getAcronym());
        contentValues.put(dbColumns[27], Integer.valueOf(food.getAlkaliAcid().getValue()));
        contentValues.put(dbColumns[28], Integer.valueOf(food.isReviewed() ? 1 : 0));
        String comment = food.getComment();
        if (comment == null) {
            contentValues.put(dbColumns[38], "");
        } else {
            contentValues.put(dbColumns[38], comment);
        }
        String brand = food.getBrand();
        if (brand == null) {
            contentValues.put(dbColumns[52], "");
        } else {
            contentValues.put(dbColumns[52], brand);
        }
        contentValues.put(dbColumns[40], Integer.valueOf(food.isDeleted() ? 1 : 0));
        contentValues.put(dbColumns[41], Long.valueOf(food.getStorageTimeoutDate()));
        contentValues.put(dbColumns[42], Long.valueOf(food.getUploaded2CommunityServer()));
        // Vegan takes precedence and is stored as 2, which the read side turns back into both
        // vegan and vegetarian.
        contentValues.put(dbColumns[59],
                Integer.valueOf(food.isVegan() ? 2 : food.isVegetarian() ? 1 : 0));
        contentValues.put(dbColumns[60], Integer.valueOf(food.isLactoseFree() ? 1 : 0));
        contentValues.put(dbColumns[61], Integer.valueOf(food.isGlutenFree() ? 1 : 0));
        contentValues.put(dbColumns[62], Integer.valueOf(food.isNaturalProduct() ? 1 : 0));
        String name = food.getName();
        Locale defaultLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        // The name is lowercased with the display locale's rules, accent-stripped and cut to 240
        // characters. Unlike the name columns it has no brand suffix, and a null name gives "".
        // The result goes into all five no-accent columns and onto the Food.
        String nameNoAccent = name == null ? "" : DatabaseUtil.cutStringLength(AccentRemover.removeAccents(name
                .toLowerCase(defaultLocale)), 240);
        food.setNameNoAccent(nameNoAccent);
        contentValues.put(dbColumns[66], nameNoAccent);
        contentValues.put(dbColumns[67], nameNoAccent);
        contentValues.put(dbColumns[68], nameNoAccent);
        contentValues.put(dbColumns[69], nameNoAccent);
        contentValues.put(dbColumns[70], nameNoAccent);
        String brandNoAccent = "";
        // A null brand gives an empty no-accent brand, matching the "" stored in column 52 above.
        if (brand != null) {
            brandNoAccent = DatabaseUtil.cutStringLength(AccentRemover.removeAccents(brand.toLowerCase(defaultLocale)),
                    240);
        }
        food.setBrandNoAccent(brandNoAccent);
        contentValues.put(dbColumns[71], brandNoAccent);
        contentValues.put(dbColumns[63], convertDateToDatabase(food.getCreationDate()));
        contentValues.put(dbColumns[64], convertDateToDatabase(food.getChangeDate()));

        for (final FoodValueIndices index : FoodValueIndices.values()) {
            // Uses the same index scheme as the read loop, so each nutrient round-trips through
            // one column.
            contentValues.put(dbColumns[index.getIndex()],
                    convertDoubleToDatabase(food.getValue(index)));
        }
        return contentValues;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        // No-accent columns are EN 66, DE 67, ES 68, FR 69 and IT 70. Any other locale falls
        // through default into the EN case.
        switch (locale) {
        case DE:
            return 67;
        case ES:
            return 68;
        case IT:
            return 70;
        case FR:
            return 69;
        default:
        case EN:
            return 66;
        }
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Name columns are EN 2, DE 32, ES 43, IT 57 and FR 58, and they are also the first column
        // convertCursorToEntry tries. Any other locale uses the EN column.
        switch (locale) {
        case DE:
            return 32;
        case ES:
            return 43;
        case IT:
            return 57;
        case FR:
            return 58;
        default:
        case EN:
            return 2;
        }
    }

    private static double convertDatabaseToDouble(final long dbValue) {
        return dbValue / DOUBLE_TO_DB_FACTOR;
    }

    @Override
    public String getSortOrder() {
        // Uses SQLite's NOCASE collation, so names sort ascending without regard to ASCII letter
        // case.
        return "COLLATE NOCASE ASC";
    }

}
