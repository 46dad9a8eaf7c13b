package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * A converter from entry objects to {@link android.content.ContentValues} and from database cursors back to entry
 * objects.
 */
public interface IDatabaseEntryConverter {
    /**
     * Converts (mostly) a given entry into a {@link ContentValues} object used for storing the entry into the
     * database.
     *
     * @param entry entry
     * @param autoGenerateId auto generate id
     * @return ContentValues object containing all entry data saved into the entry table
     */
    ContentValues convertEntryToContentValues(IIdProvider entry, boolean autoGenerateId);

    /**
     * Extracts all entry data relevant for saving into the database from the given cursor object.
     *
     * @param cursor cursor
     * @param appLocale AppLocale
     * @return object containing all entry data saved into the entry table
     */
    IIdProvider convertCursorToEntry(Cursor cursor, AppLocale appLocale);

    /**
     * Returns the index of the column containing the sort key normally required for the table content.
     *
     * @param appLocale the current app locale
     * @return the column index of the sort key for the entry table
     */
    int getColumnSortIndex(AppLocale appLocale);

    /**
     * Returns the index of the column containing the accent-free name for the table content.
     *
     * @param appLocale the current app locale
     * @return the column index of the accent-free name for the entry table
     */
    int getColumnNoAccentIndex(AppLocale appLocale);

    /**
     * Returns SQL fragment to specify the sort order of the table.
     *
     * @return an SQL order string
     */
    String getSortOrder();
}
