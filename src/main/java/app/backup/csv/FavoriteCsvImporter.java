/*
 * Reads food favorites from CSV text into an ICcnfDatabase or a caller's List, following the same
 * header, line-loop and cancellation sequence as the day summary and event importers. Each data
 * line contributes only its first token, an ID, which parseFavorite turns into a Favorite.
 * importData stops at the first line that fails to parse and returns CANCELLED once the running
 * flag is cleared. Its finally block closes the input on each exit from the read phase.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import csvbase.AbstractCsvImporter;

/**
 * Imports food favorites from CSV data into a database or a list.
 */
public class FavoriteCsvImporter extends AbstractCsvImporter {

    /**
     * Constructor.
     * @param context the context
     * @param inputStream the input stream to read from
     */
    public FavoriteCsvImporter(final Context context, final InputStream inputStream) {
        super(context, inputStream);
    }

    /**
     * Tries to parse the given line.
     * @param line the line to parse
     * @return the parsed favorite, or <code>null</code> if the data could not be parsed
     */
    protected Favorite parseFavorite(final String line) {
        // Only the first token is read. countTokens is below 1 only for an empty line or a line
        // made up solely of separators.
        final StringTokenizer st = new StringTokenizer(line, getSeparator());

        if (st.countTokens() < 1) {
            Log.e("FavoriteCsvImporter", "Line from CSV file is too short (is " + st.countTokens() + ", expected 1): " + line);
            return null;
        }

        Favorite result;

        try {
            result = new Favorite();

            // ID
            result.setId(Long.parseLong(st.nextToken()));

        } catch (final IllegalArgumentException e) {
            // A non-numeric ID raises NumberFormatException, which is caught here as an
            // IllegalArgumentException.
            result = null;
        }

        return result;
    }

    public DataImportResult importData(final Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase database;
        final List<Favorite> items;
        // After this branch exactly one of database and items is non-null; any other medium type
        // throws.
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
            items = null;
        } else if (importMedium instanceof List) {
            items = (List<Favorite>) importMedium;
            database = null;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        int lineNo = 0;
        try {
            DataImportResult headerImportResult = readHeader();

            // any errors here?
            if (!DataImportResult.SUCCESS.equals(headerImportResult)) {
                return headerImportResult;
            }

            // check cancellation
            if (!running) {
                return DataImportResult.CANCELLED;
            }

            // parse favorites
            String currentLine;
            do {
                lineNo++;
                currentLine = readLine();
                if ((currentLine != null) && !isIgnorableLine(currentLine)) {
                    final Favorite fav = parseFavorite(currentLine);
                    if (fav == null) {
                        // parsing failed
                        return DataImportResult.ERROR_READ_ERROR;
                    }

                    // OK -> insert!
                    if (database == null) {
                        items.add(fav);
                    } else {
                        // Unlike the day summary and event importers, this passes the parsed ID to
                        // insertFavorite unchanged.
                        database.insertFavorite(fav);
                    }
                    // The count rises only after the favorite has been added or inserted.
                    incrementImportedCount();
                }

                // check cancellation
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (currentLine != null);

        } catch (final IOException e) {
            // lineNo is 0 here if readHeader threw.
            Log.e("FavoriteCsvImporter", "Error while reading favorites - line: " + lineNo, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            closeInput();
        }
        Log.i("FavoriteCsvImporter", "Restored " + getImportedCount() + " food favorites.");
        return DataImportResult.SUCCESS;
    }
}
