/*
 * Restores sports favorites from a CSV backup, turning lines into favorites with the parseFavorite
 * it inherits from FavoriteCsvImporter. importData reads lines until readLine returns null and
 * skips ignored lines. Each favorite is then either appended to a list supplied by the caller or
 * stored with insertSportsFavorite. When parseFavorite returns null for a line, the import ends
 * with a read error, and favorites stored before it remain. The running flag is checked before the
 * loop and after each line, and closeInput runs on every exit.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

public class SportsFavoriteCsvImporter extends FavoriteCsvImporter {

    private static final String LOG_TAG = "SportsFavoriteCsvImporter";

    public SportsFavoriteCsvImporter(@NonNull final Context context, @NonNull final InputStream inputStream) {
        super(context, inputStream);
    }

    @Override
    @NonNull
    public DataImportResult importData(@NonNull final Object pImportMedium) {
        // Only a database or a list is accepted; the list is cast unchecked and must accept
        // Favorite elements.
        if (pImportMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase targetDatabase;
        final List<Favorite> targetList;
        if (pImportMedium instanceof ICcnfDatabase) {
            targetDatabase = (ICcnfDatabase) pImportMedium;
            targetList = null;
        } else if (pImportMedium instanceof List<?>) {
            targetDatabase = null;
            targetList = (List<Favorite>) pImportMedium;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        int lineCount = 0;
        try {
            DataImportResult result;
            result = initImport();
            if (!DataImportResult.SUCCESS.equals(result)) {
                return result;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            String line;
            do {
                // lineCount also counts ignored lines and is raised before each read, so on
                // IOException the logged value is the 1-based number of the line whose read
                // failed.
                lineCount++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    final Favorite favorite = parseFavorite(line);
                    if (favorite == null) {
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (targetDatabase == null) {
                        targetList.add(favorite);
                    } else {
                        targetDatabase.insertSportsFavorite(favorite);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while reading sports favorites - line: " + lineCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This also runs after the early returns for a parse failure or a cancel.
            closeInput();
        }
        Log.i(LOG_TAG, "Restored " + getImportedCount() + " sport favorites.");
        return DataImportResult.SUCCESS;
    }

}
