/*
 * Converts phonetic code rows to PhoneticCode objects and back; each row is a code for one word
 * position in a given locale. Reading takes cursor positions 0 to 3 in order.
 */
package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.PhoneticCode;
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * This is a database converter for {@link PhoneticCode} objects, which ensures
 * a conversion between java objects and database items.
 */
public class PhoneticCodeConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale appLocale) {
        // Column 0 holds the ID of the associated entry, which the write side stores in the
        // INDEX_ASSOCIATED_ID column.
        final long id = cursor.getLong(0);
        final String appLocaleAcronym = cursor.getString(1);
        final String code = cursor.getString(2);
        final int wordPosition = cursor.getInt(3);
        final PhoneticCode result = new PhoneticCode();
        result.setId(id);
        result.setAppLocaleAcronym(appLocaleAcronym);
        result.setCode(code);
        result.setWordPosition(wordPosition);
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean doNotUseId) {
        final PhoneticCode phoneticCode = (PhoneticCode) entry;
        final String[] tableColumns = IPhoneticCodeTablesProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // The ID is written as the associated ID whatever doNotUseId says.
        contentValues.put(tableColumns[IPhoneticCodeTablesProperties.INDEX_ASSOCIATED_ID], Long.valueOf(phoneticCode.getId()));
        contentValues.put(tableColumns[IPhoneticCodeTablesProperties.INDEX_APP_LOCALE], phoneticCode.getAppLocaleAcronym());
        contentValues.put(tableColumns[IPhoneticCodeTablesProperties.INDEX_CODE], phoneticCode.getCode());
        contentValues.put(tableColumns[IPhoneticCodeTablesProperties.INDEX_WORD_POSITION], Integer.valueOf(phoneticCode.getWordPosition()));
        return contentValues;
    }

    /**
     * Orders by column 3, the word position, in ascending order.
     */
    @Override
    public int getColumnSortIndex(final AppLocale appLocale) {
        return 3;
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
