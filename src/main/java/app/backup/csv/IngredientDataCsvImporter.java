/*
 * Restores ingredient records from a delimited backup into either a database or a caller-supplied
 * list. importData reads the header, then passes each non-ignorable line to parseLine and stores
 * the result. It stops with ERROR_READ_ERROR at the first line that does not parse, and with
 * CANCELLED once the running flag is cleared. cleanUp runs on every exit.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;

/**
 * Takes care of CSV imports for {@link IngredientData}s
 */
public class IngredientDataCsvImporter extends AbstractCsvImporter {

    /**
     * Constructor
     * 
     * @param ctx
     *            a context
     * @param dataStream
     *            input stream to read data from
     */
    public IngredientDataCsvImporter(final Context ctx, final InputStream dataStream) {
        super(ctx, dataStream);
    }

    /**
     * Needs at least four tokens: ID, recipe ID, food ID and amount. External ID, comment and
     * virtual flag are optional, defaulting to -1, an empty string and false. A number that fails
     * to parse throws NumberFormatException, which the IllegalArgumentException catch turns into
     * null.
     */
    protected IngredientData parseLine(String aLine) {
        // Adjacent delimiters give no empty token, so an empty column shifts the following values
        // one position left.
        final StringTokenizer tokenizer = new StringTokenizer(aLine, getDelimiters());
        if (tokenizer.countTokens() < 4) {
            Log.e("IngredientDataCsvImporter", "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected " + 4 + "): " + aLine);
            return null;
        }
        IngredientData result = new IngredientData();
        try {
            result.setId(Long.parseLong(tokenizer.nextToken()));
            result.setRecipeId(Long.parseLong(tokenizer.nextToken()));
            result.setFoodId(Long.parseLong(tokenizer.nextToken()));
            result.setAmount(Double.parseDouble(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens()) {
                result.setExternalId(Long.parseLong(tokenizer.nextToken()));
            } else {
                result.setExternalId(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                // The comment is stored exactly as read, without trimming.
                result.setComment(tokenizer.nextToken());
            } else {
                result.setComment("");
            }
            if (tokenizer.hasMoreTokens()) {
                // Boolean.parseBoolean never throws: only "true" in any letter case gives true, so
                // "1" or "yes" give false.
                result.setVirtualFood(Boolean.parseBoolean(tokenizer.nextToken()));
            } else {
                result.setVirtualFood(false);
            }
            return result;
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public DataImportResult importData(final Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }

        final ICcnfDatabase database;
        final List<IngredientData> ingredients;
        // The runtime type of the argument picks the mode; anything other than a database or a
        // list is rejected before the header is read.
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
            ingredients = null;
        } else if (importMedium instanceof List) {
            database = null;
            @SuppressWarnings("unchecked")
            final List<IngredientData> ingredientDataList = (List<IngredientData>) importMedium;
            ingredients = ingredientDataList;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }

        int iterationCount = 0;
        try {
            String line;
            DataImportResult resultForHeader = readHeader();
            if (!DataImportResult.SUCCESS.equals(resultForHeader)) {
                return resultForHeader;
            }
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            do {
                iterationCount++;
                line = readLine();
                if ((line != null) && !isIgnorableLine(line)) {
                    IngredientData newIngredient = null;
                    newIngredient = parseLine(line);
                    // The first unparseable line aborts the import; ingredients already stored
                    // stay stored.
                    if (null == newIngredient) {
                        return DataImportResult.ERROR_READ_ERROR;
                    } else {
                        if (database == null) {
                            ingredients.add(newIngredient);
                        } else {
                            // In database mode the parsed ID is replaced by 0 before inserting,
                            // while list mode keeps the ID from the file.
                            newIngredient.setId(0L);
                            database.insertIngredientData(newIngredient);
                        }
                    }
                    // Counted only for stored ingredients, so the logged total excludes ignorable
                    // lines.
                    incrementImportCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (final IOException e) {
            Log.e("IngredientDataCsvImporter", "Error while reading ingredients - line: " + iterationCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            cleanUp();
        }
        Log.i("IngredientDataCsvImporter", "Restored " + getImportCount() + " ingredients.");
        return DataImportResult.SUCCESS;
    }
}
