/*
 * Maps food rows to Food objects and back. Reading uses fixed cursor column positions, and writing
 * uses the IFoodTableProperties column constants. Reading picks a name by the given locale,
 * falling back across the five language columns, removes the brand from it, builds a comment from
 * the locale held in LocaleHolder, and decodes flags, dates and nutrient values. Writing puts one
 * combined name-and-brand string into every language column, derives lowercase accent-free search
 * copies, and writes some derived values back into the Food it was given. Numbers are stored as
 * longs scaled by 1000, and dates as whole seconds.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

import org.calnenia.android.common.app.ObjectUtils;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

import textutil.AccentRemover;
import app.locale.LocaleHolder;

/**
 * This is a database converter for {@link Food} objects, which ensures a
 * conversion between java objects and database items.
 */
public class FoodConverter implements IDatabaseEntryConverter {

    /**
     * This tag is used for log messages.
     */
    private static final String TAG = "FoodConverter";

    /**
     * The database stores all double values using long integer values which are
     * multiplied by this factor.
     */
    private static final double DOUBLE_TO_DB_FACTOR = 1000.0d;

    /**
     * Dates are stored as whole seconds, so milliseconds are divided by this on write and
     * multiplied by it on read.
     */
    private static final long DATE_CONVERSION_DIVIDER = 1000;

    /**
     * A stored 0 returns null, which matches how convertDateToDatabase stores a null date. Any
     * other value is turned from seconds into milliseconds, and the offset DateUtil reports for
     * that instant is subtracted. This undoes the offset added on write.
     */
    private DateNoMilliseconds convertDatabaseToDate(final long dateFromDatabase) {
        if (0 == dateFromDatabase) {
            return null;
        }
        // Convert GMT to current device's timezone ...
        final long dateMillis = dateFromDatabase * DATE_CONVERSION_DIVIDER;
        @SuppressWarnings("deprecation")
        final int timezoneOffsetFromDate = DateUtil.getCurrentTimezoneOffset(new Date(dateMillis));
        return new DateNoMilliseconds(dateMillis - timezoneOffsetFromDate);
    }

    /**
     * A null date is stored as 0. Otherwise the DateUtil offset is added to the millisecond time
     * and the sum is integer-divided by 1000, which drops any sub-second part. With a zero offset,
     * 1500 ms is stored as 1.
     */
    private Long convertDateToDatabase(final DateNoMilliseconds dateToInsertInDatabase) {
        if (dateToInsertInDatabase == null) {
            return Long.valueOf(0);
        }
        // Convert current device's timezone to GMT ...
        final int timezoneOffsetFromDate = DateUtil.getCurrentTimezoneOffset(dateToInsertInDatabase);
        return Long.valueOf(
                (dateToInsertInDatabase.getTime() + timezoneOffsetFromDate) / DATE_CONVERSION_DIVIDER);
    }

    /**
     * Undoes the scaling: a stored 12346 reads back as 12.346.
     */
    private static double convertDatabaseToDouble(final long databaseLongValue) {
        return ((double) databaseLongValue) / DOUBLE_TO_DB_FACTOR;
    }

    /**
     * Scales by 1000 and adds 0.5 before the cast, so non-negative values round to the nearest
     * thousandth: 12.3456 gives 12345.6 + 0.5 = 12346.1, stored as 12346. The cast truncates
     * toward zero, so a negative input such as -0.0004 gives -0.4 + 0.5 = 0.1 and is stored as 0.
     */
    static Long convertDoubleToDatabase(final double amount) {
        return Long.valueOf((long) ((amount * DOUBLE_TO_DB_FACTOR) + 0.5d));
    }

    /**
     * This method converts a cursor entry (containing values stored in the
     * database table for food entities) into a Food object.
     */
    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale appLocale) {
        // The comment text follows this app-wide locale, while the name follows the appLocale
        // argument, so the two can come from different language columns.
        final AppLocale prefsLocale = LocaleHolder.INSTANCE.getLocale();
        final Food result = new Food();
        final long id = cursor.getLong(0);

        // getColumnSortIndex switches on appLocale, so a null appLocale throws
        // NullPointerException here before any value is read.
        int columnIdx = getColumnSortIndex(appLocale);
        String name = cursor.getString(columnIdx);

        // Fall back to the names of the other languages
        if ((name == null || name.isEmpty()) && !AppLocale.EN.equals(appLocale)) {
            columnIdx = 2;
            name = cursor.getString(columnIdx);
        }
        if ((name == null || name.isEmpty()) && !AppLocale.DE.equals(appLocale)) {
            columnIdx = 32;
            name = cursor.getString(columnIdx);
        }
        if ((name == null || name.isEmpty()) && !AppLocale.ES.equals(appLocale)) {
            columnIdx = 43;
            name = cursor.getString(columnIdx);
        }
        if ((name == null || name.isEmpty()) && !AppLocale.FR.equals(appLocale)) {
            columnIdx = 58;
            name = cursor.getString(columnIdx);
        }
        if ((name == null || name.isEmpty()) && !AppLocale.IT.equals(appLocale)) {
            columnIdx = 57;
            name = cursor.getString(columnIdx);
        }
        // columnIdx is reused: when prefsLocale is set, that locale's name column is read as the
        // comment text, replacing the index chosen for the name.
        String comment = null;

        // These column numbers must match getColumnSortIndex; a locale not listed throws
        // IncompatibleClassChangeError.
        if (prefsLocale != null) {
            switch (prefsLocale) {
                case EN:
                    columnIdx = 2;
                    break;
                case DE:
                    columnIdx = 32;
                    break;
                case ES:
                    columnIdx = 43;
                    break;
                case FR:
                    columnIdx = 58;
                    break;
                case IT:
                    columnIdx = 57;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            comment = cursor.getString(columnIdx);
        }

        result.setCategoryId(cursor
                .getLong(1));
        result.setCategoryId2(cursor
                .getLong(36));
        result.setCopiedId(cursor.getLong(39));

        // Flags are stored as numbers, and any positive value counts as true.
        result.setWwFlexException(cursor.getLong(51) > 0);
        result.setWwProPlusException(cursor.getLong(37) > 0);

        final String amountTypeAcronym = cursor
                .getString(3);
        AmountType amountType = AmountType.getAmountTypeForAcronym(amountTypeAcronym);
        // An unknown acronym is logged and replaced by GRAMS, so the row still loads.
        if (amountType == null) {
            // This should never happen!
            Log.e(TAG, "Unknown amount type \"" + amountTypeAcronym + "\" for ID " + id);
            amountType = AmountType.GRAMS;
        }
        result.setAmountType(amountType);

        final int alkaliAcidInt = cursor
                .getInt(27);
        AlkaliAcid alkaliAcid = AlkaliAcid.getForValue(alkaliAcidInt);
        // Follows the same fallback as the amount type, defaulting to NEUTRAL.
        if (alkaliAcid == null) {
            // This should never happen!
            Log.e(TAG, "Unknown alkali/acid \"" + alkaliAcidInt + "\" for ID " + id);
            alkaliAcid = AlkaliAcid.NEUTRAL;
        }
        result.setAlkaliAcid(alkaliAcid);

        result.setIsReviewed(0 < cursor
                .getInt(28));

        final String brand = cursor
                .getString(52);
        // A null brand is stored on the Food as an empty string, but the raw brand value is what
        // is used below to strip the name and the comment.
        result.setBrand((String) ObjectUtils.firstNonNull(brand, ""));

        // On write the name is stored as name plus brand through DatabaseUtil.concatNameAndBrand,
        // so the brand is removed again here.
        result.setName(DatabaseUtil.extractNameFromNameAndBrand(name, brand));

        // The no-accent name always comes from the appLocale column, even when the displayed name
        // came from a fallback language.
        String nameNoAccent = cursor.getString(getColumnNoAccentIndex(appLocale));
        result.setNameNoAccent(nameNoAccent);

        String brandNoAccent = cursor
                .getString(71);
        result.setBrandNoAccent(brandNoAccent);

        // Without an app locale, the stored comment column is used as it is, with null becoming
        // empty. With one, the comment is that locale's name column with the brand removed and the
        // ID in front: ID 42 and text Apple give "42 - Apple", and empty text gives "42 - ...".
        if (prefsLocale == null) {
            // NO language set
            comment = cursor
                    .getString(38);
            result.setComment((String) ObjectUtils.firstNonNull(comment, ""));
        } else {
            // language of the app / user
            if (comment != null) {
                comment = DatabaseUtil.extractNameFromNameAndBrand(comment, brand);
            }
            if ((comment == null) || comment.isEmpty()) {
                result.setComment(id + " - ...");
            } else {
                result.setComment(id + " - " + comment);
            }
        }

        result.setDeleted(0 != cursor
                .getInt(40));

        final long storageTimeout = cursor
                .getLong(41);
        result.setStorageTimeoutDate(storageTimeout);

        final long uploadId = cursor
                .getLong(42);
        result.setUploadId(uploadId);

        // 0 means neither, 1 vegetarian and 2 vegan, so vegan also sets vegetarian.
        final int vegetarianState = cursor.getInt(59);
        result.setVegetarian(vegetarianState > 0);
        result.setVegan(vegetarianState > 1);

        result.setLactoseFree(cursor.getInt(60) > 0);
        result.setGlutenFree(cursor.getInt(61) > 0);
        result.setNaturalProduct(cursor.getInt(62) > 0);
        result.setIsVirtualFromRecipe(cursor.getInt(45) > 0);

        result.setCreationDate(convertDatabaseToDate(cursor.getLong(63)));
        result.setChangeDate(convertDatabaseToDate(cursor.getLong(64)));
        // Each nutrient is read from the column its FoodValueIndices entry gives and then
        // unscaled. Only a negative energy value is set to 0; other negative values are kept.
        for (FoodValueIndices foodValueIndex : FoodValueIndices.values()) {
            double value = convertDatabaseToDouble(cursor.getLong(foodValueIndex.getIndex()));
            // A negative energy value is treated as zero
            if ((value < 0) && (FoodValueIndices.INDEX_ENERGY.equals(foodValueIndex))) {
                value = 0;
            }
            result.setValue(foodValueIndex, value);
        }
        result.setWasFromPublicRecipe(false);
        result.setId(id, false);

        return result;
    }

    /**
     * This method converts a {@link Food} object to database values using
     * {@link ContentValues}.
     */
    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
                                                     final boolean doNotUseId) {
        final Food food = (Food) entry;
        long categoryId2 = food.getCategoryId2();
        // Because && binds tighter than ||, the second category becomes -1 when it is 0, or when
        // it is positive and equal to the first category. Negative values are kept as they are.
        // For example, categories 5 and 5 store -1. The Food itself is changed only if it is
        // editable.
        if ((categoryId2 == 0) || (categoryId2 > 0)
                && (food.getCategoryId() == categoryId2)) {
            categoryId2 = -1;
            if (food.isEditable()) {
                food.setCategoryId2(categoryId2);
            }
        }
        final String[] tableColumns = IFoodTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // The ID column is written whatever doNotUseId says.
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_ID],
                food.getId());
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_CATEGORY_ID],
                food.getCategoryId());
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_CATEGORY_ID2],
                categoryId2);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_WW_FLEX_EXCEPTION],
                food.isWwFlexException() ? 1L : 0L);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_WW_PRO_PLUS_EXCEPTION],
                food.isWwProPlusException() ? 1L : 0L);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_COPIED_ID],
                food.getCopiedId());
        // The same combined string goes into all five language columns, and convertCursorToEntry
        // splits it again with extractNameFromNameAndBrand.
        final String nameAndBrand = DatabaseUtil.concatNameAndBrand(food.getName(), food.getBrand());
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_NAME_EN], nameAndBrand);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_NAME_DE], nameAndBrand);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_NAME_ES], nameAndBrand);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_NAME_IT], nameAndBrand);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_NAME_FR], nameAndBrand);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_AMOUNT_TYPE], food
                .getAmountType().getAcronym());
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_ALKALI_ACID], food
                .getAlkaliAcid().getValue());
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_REVIEW], food
                .isReviewed() ? 1 : 0);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_COMMENT],
                (String) ObjectUtils
                        .firstNonNull(food.getComment(), ""));
        final String brand = food.getBrand();
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_BRAND],
                (String) ObjectUtils.firstNonNull(brand, ""));
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_DELETED], food
                .isDeleted() ? 1 : 0);
        contentValues.put(
                tableColumns[IFoodTableProperties.INDEX_STORAGE_TIMEOUT_DATE],
                food.getStorageTimeoutDate());
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_UPLOAD_ID],
                food.getUploadId());
        // Writes the three-state value that convertCursorToEntry decodes; vegan takes priority, so
        // a vegan food stores 2.
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_VEGETARIAN_VEGAN],
                food.isVegan() ? 2 : (food.isVegetarian() ? 1 : 0));
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_LACTOSE_FREE],
                food.isLactoseFree() ? 1 : 0);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_GLUTEN_FREE],
                food.isGlutenFree() ? 1 : 0);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NATURAL_PRODUCT],
                food.isNaturalProduct() ? 1 : 0);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_IS_VIRTUAL_FROM_RECIPE],
                food.isVirtualFromRecipe() ? 1 : 0);

        // The search copies are lowercased with the device display locale, stripped of accents and
        // cut to 240 characters; a null name or brand gives an empty string. The results are also
        // set on the Food, and the name copy is stored in all five no-accent columns.
        final String name = food.getName();
        final Locale displayLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);

        final String nameNoAccent;
        if (name == null) {
            nameNoAccent = "";
        } else {
            nameNoAccent = DatabaseUtil.cutStringLength(AccentRemover.removeAccents(name.toLowerCase(displayLocale)),
                    240);
        }

        food.setNameNoAccent(nameNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NAME_NO_ACCENT_EN], nameNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NAME_NO_ACCENT_DE], nameNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NAME_NO_ACCENT_ES], nameNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NAME_NO_ACCENT_FR], nameNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_NAME_NO_ACCENT_IT], nameNoAccent);

        final String brandNoAccent;
        if (brand == null) {
            brandNoAccent = "";
        } else {
            brandNoAccent = DatabaseUtil.cutStringLength(AccentRemover.removeAccents(brand.toLowerCase(displayLocale)),
                    240);
        }

        food.setBrandNoAccent(brandNoAccent);
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_BRAND_NO_ACCENT], brandNoAccent);

        // Null dates are stored as 0 and read back as null.
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_CREATION_DATE], convertDateToDatabase(food.getCreationDate()));
        contentValues.put(tableColumns[IFoodTableProperties.INDEX_CHANGE_DATE], convertDateToDatabase(food.getChangeDate()));

        // Each FoodValueIndices entry is written into the column at its index, scaled by 1000 with
        // rounding.
        for (FoodValueIndices foodValueIndex : FoodValueIndices.values()) {
            contentValues.put(tableColumns[foodValueIndex.getIndex()],
                    convertDoubleToDatabase(food.getValue(foodValueIndex)));
        }

        return contentValues;
    }

    /**
     * Maps the locale to its name column; these numbers must match the fallback chain and the
     * comment switch in convertCursorToEntry. A null locale throws NullPointerException from the
     * switch, and any other locale not listed throws IncompatibleClassChangeError.
     */
    @Override
    public int getColumnSortIndex(final AppLocale appLocale) {
        switch (appLocale) {
            case EN:
                return 2;
            case DE:
                return 32;
            case ES:
                return 43;
            case FR:
                return 58;
            case IT:
                return 57;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Returns the accent-free search column for the locale: 66 to 70 in the order EN, DE, ES, FR,
     * IT. Locales not listed fail the same way as in getColumnSortIndex.
     */
    @Override
    public int getColumnNoAccentIndex(final AppLocale appLocale) {
        switch (appLocale) {
            case EN:
                return 66;
            case DE:
                return 67;
            case ES:
                return 68;
            case FR:
                return 69;
            case IT:
                return 70;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * Orders case-insensitively with the SQLite NOCASE collation in ascending order.
     */
    @Override
    public String getSortOrder() {
        return "COLLATE NOCASE ASC";
    }

}
