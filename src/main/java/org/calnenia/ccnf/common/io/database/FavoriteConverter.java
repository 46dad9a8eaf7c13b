/*
 * Maps favorite rows, which hold only an id, to Favorite objects and back. Queries sort by that id
 * column in ascending order.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.database.Cursor;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class FavoriteConverter implements IDatabaseEntryConverter {

    @Override
    public IIdProvider convertCursorToEntry(final Cursor cursor, final AppLocale locale) {
        final Favorite favorite = new Favorite();
        favorite.setId(cursor.getLong(0));
        return favorite;
    }

    @Override
    public ContentValues convertEntryToContentValues(final IIdProvider entry,
            final boolean excludeId) {
        final String[] dbColumns = IFavoriteTableProperties.DB_COLUMNS;
        final ContentValues contentValues = new ContentValues();
        // excludeId is ignored: the id is always written, because it is the only column.
        contentValues.put(dbColumns[0], Long.valueOf(entry.getId()));
        return contentValues;
    }

    @Override
    public int getColumnNoAccentIndex(final AppLocale locale) {
        return this.getColumnSortIndex(locale);
    }

    @Override
    public int getColumnSortIndex(final AppLocale locale) {
        // Column 0 is the id.
        return 0;
    }

    @Override
    public String getSortOrder() {
        return "ASC";
    }

}
