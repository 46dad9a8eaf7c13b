/*
 * Exports favorites as one-column rows under a "# foodId" header, one id per line. createProvider
 * builds each Favorite with the shared converter and returns null when the converter throws
 * IllegalArgumentException. writeRecord casts the record and passes it to writeRow.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import csv.AbstractCsvExporter;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.database.converter.FavoriteConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;

public class FavoriteCsvExporter extends AbstractCsvExporter {

    private static final IDatabaseEntryConverter converter = new FavoriteConverter();
    private final AppLocale locale;

    public FavoriteCsvExporter(Context aContext, Handler aResultHandler, String aFolder, String aFilename, AppLocale aLocale) {
        super(aContext, aResultHandler, aFolder, aFilename);
        locale = aLocale;
    }

    @Override
    protected String getExportName() {
        return "favorite";
    }

    @Override
    protected void writeHeader() {
    }

    @Override
    protected void beginExport() {
        // The header has a single column, so it is one write and one writeLine with no separator
        // between them.
        write("#");
        writeLine(" foodId");
    }

    @Override
    protected void writeRecord(IIdProvider aRecord) {
        writeRow((Favorite) aRecord);
    }

    @Override
    protected Favorite createProvider(Cursor aCursor) {
        try {
            return (Favorite) converter.convertCursorToEntry(aCursor, locale);

        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected void writeRow(Favorite aFavorite) {
        // The value under the foodId label comes from getId(); as the only column, it goes
        // straight to writeLine.
        writeLine(String.valueOf(aFavorite.getId()));
    }
}
