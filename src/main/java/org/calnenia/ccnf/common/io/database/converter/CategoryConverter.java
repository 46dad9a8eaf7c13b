/*
 * Converts category rows to Category objects and back, choosing one of five localized name columns
 * by AppLocale and falling back to grams when the amount type is missing or unknown. Reading picks
 * a single name column. Writing fills all five, either from the names array in the order EN, DE,
 * ES, IT, FR or by repeating the single name. convertCursorToEntry and getColumnSortIndex map each
 * locale to the same cursor position, so their two switches have to change together.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.database.tableproperties.ICategoryTableProperties;
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * Converter for category data to and from the underlying database.
 */
public class CategoryConverter implements IDatabaseEntryConverter {

    /**
     * Creates a category converter.
     */
    public CategoryConverter() {
        // empty implementation
    }

    @Override
    public IIdProvider convertCursorToEntry(final Cursor inCursor, final AppLocale inAppLocale) {
        int nameDbIndex;
        // DE reads position 3, ES 5, IT 6, FR 7, and every other locale 2. Position 4 holds the
        // image name, so the numbers are not consecutive.
        switch (inAppLocale) {
            case DE:
                nameDbIndex = 3;
                break;
            case ES:
                nameDbIndex = 5;
                break;
            case IT:
                nameDbIndex = 6;
                break;
            case FR:
                nameDbIndex = 7;
                break;
            default:
                nameDbIndex = 2;
                break;
        }

        final long id = inCursor.getLong(0);
        final long parentId = inCursor.getLong(1);
        final String name = inCursor.getString(nameDbIndex);
        final String imageName = inCursor.getString(4);
        final String amountTypeAcronym = inCursor.getString(8);
        AmountType amountType = null;
        // A null acronym never reaches the lookup, and an unknown acronym makes the lookup return
        // null, so both cases end as GRAMS in the next check.
        if (amountTypeAcronym != null) {
            amountType = AmountType.getAmountTypeForAcronym(amountTypeAcronym);
        }
        if (amountType == null) {
            amountType = AmountType.GRAMS;
        }

        final Category result = new Category(id, parentId, name, imageName, amountType);
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider inEntry,
            final boolean inExcludeId) {
        final Category category = (Category) inEntry;
        final String[] cols = ICategoryTableProperties.DB_COLUMNS;
        final ContentValues result = new ContentValues();
        result.put(cols[ICategoryTableProperties.INDEX_ID], category.getId());
        result.put(cols[ICategoryTableProperties.INDEX_PARENT_ID], category.getParentId());
        result.put(cols[ICategoryTableProperties.INDEX_IMAGE_NAME], category.getImageName());

        final String[] names = category.getNames();
        // Only an array with at least five entries is used. A null or shorter array makes every
        // language column hold getName(), so no name column is left out of the values.
        if (names != null && names.length >= 5) {
            // Each name is passed through DatabaseUtil.cutStringLength with a limit of 240 before
            // it is stored.
            result.put(cols[ICategoryTableProperties.INDEX_NAME_EN], DatabaseUtil.cutStringLength(names[0], 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_DE], DatabaseUtil.cutStringLength(names[1], 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_ES], DatabaseUtil.cutStringLength(names[2], 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_IT], DatabaseUtil.cutStringLength(names[3], 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_FR], DatabaseUtil.cutStringLength(names[4], 240));
        } else {
            final String name = category.getName();
            result.put(cols[ICategoryTableProperties.INDEX_NAME_EN], DatabaseUtil.cutStringLength(name, 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_DE], DatabaseUtil.cutStringLength(name, 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_ES], DatabaseUtil.cutStringLength(name, 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_IT], DatabaseUtil.cutStringLength(name, 240));
            result.put(cols[ICategoryTableProperties.INDEX_NAME_FR], DatabaseUtil.cutStringLength(name, 240));
        }

        final AmountType amountType = category.getAmountType();
        // A null amount type is written as the grams acronym, matching the reader's fallback.
        final String amountTypeAcronym = amountType == null ? AmountType.GRAMS.getAcronym() : amountType.getAcronym();
        result.put(cols[ICategoryTableProperties.INDEX_AMOUNT_TYPE], amountTypeAcronym);
        return result;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale inAppLocale) {
        // same column as for sorting
        return getColumnSortIndex(inAppLocale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale inAppLocale) {
        // These positions must match those chosen in convertCursorToEntry, so that sorting and
        // accent-free matching use the same name column that is read for the locale.
        switch (inAppLocale) {
        case DE:
            return 3;
        case ES:
            return 5;
        case IT:
            return 6;
        case FR:
            return 7;
        default:
            return 2;
        }
    }

    @Override
    public String getSortOrder() {
        // Places SQLite's NOCASE collation before the direction, so names that differ only in
        // ASCII letter case sort together in ascending order.
        return "COLLATE NOCASE ASC";

    }

}
