package org.calnenia.ccnf.common.io.database.converter;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

/**
 * This is a database converter for {@link Favorite} objects, which ensures a
 * conversion between java objects and database items.
 */
public class FavoriteConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale prefsLocale) {
        // Only the ID in column 0 is read. Every other field of the Favorite keeps its default
        // value.
        final Favorite result = new Favorite();
        result.setId(cursor.getLong(0));
        return result;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry, final boolean doNotUseId) {
        // doNotUseId has no effect here. Only the first column is filled.
        String[] tableColumns = IFavoriteTableProperties.DB_COLUMNS;
        ContentValues contentValues = new ContentValues();
        // The food ID is the key of a favorite, so it is always written
        contentValues.put(tableColumns[IFavoriteTableProperties.INDEX_ASSOCIATED_ID], Long.valueOf(entry.getId()));
        return contentValues;
    }

    @Override
    public int getColumnSortIndex(final AppLocale prefsLocale) {
        // Favorites sort by column 0, the ID, whatever the locale.
        return 0;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale prefsLocale) {
        return getColumnSortIndex(prefsLocale);
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
