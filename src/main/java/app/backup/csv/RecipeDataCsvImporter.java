/*
 * Reads recipe data rows from a CSV backup and either inserts them into a database or appends them
 * to a list supplied by the caller. importData calls initImport, reads lines until readLine
 * returns null, skips ignored lines and converts every other line with parseRecipeData. The first
 * line that fails to parse ends the import with a read error, and rows stored before it remain.
 * The running flag is checked before the loop and after each line, and the input is closed on
 * every exit.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;
import textutil.AccentRemover;

public class RecipeDataCsvImporter extends AbstractCsvImporter {

    private static final String LOG_TAG = "RecipeDataCsvImporter";

    public RecipeDataCsvImporter(@NonNull final Context context, @NonNull final InputStream inputStream) {
        super(context, inputStream);
    }

    @Nullable
    protected RecipeData parseRecipeData(@NonNull final String pLine) {
        // Only id and water reduction are required. The later fields follow in the order name,
        // number of portions, amount type acronym, comment, private flag and public recipe id, and
        // each gets a default when the line ends before it. StringTokenizer skips empty fields, so
        // leaving one of these fields empty moves every following value one place forward.
        final StringTokenizer tokenizer = new StringTokenizer(pLine, getSeparators());
        if (tokenizer.countTokens() < 2) {
            Log.e(LOG_TAG, "Line from CSV file is too short (is " + tokenizer
                    .countTokens() + ", expected 2): " + pLine);
            return null;
        }
        final RecipeData result = new RecipeData();
        try {
            result.setId(Long.parseLong(tokenizer.nextToken()));
            result.setWaterReduction(Double.parseDouble(tokenizer.nextToken()));
            // the name and all following values are optional
            if (tokenizer.hasMoreTokens()) {
                // Unlike the amount type and the comment, the name is not trimmed.
                result.setName(tokenizer.nextToken());
            } else {
                result.setName("");
            }
            final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            // The search name is lowercased with the display locale before accents are removed, so
            // its value depends on the device's display locale.
            result.setNameNoAccent(AccentRemover.removeAccents(result.getName().toLowerCase(locale)));
            if (tokenizer.hasMoreTokens()) {
                result.setNumberOfPortions(Integer.parseInt(tokenizer.nextToken()));
            } else {
                result.setNumberOfPortions(0);
            }
            if (tokenizer.hasMoreTokens()) {
                final String threeCharacterUnit = tokenizer.nextToken().trim();
                // Blank text after trimming gives no amount type; any other text is looked up as
                // an acronym.
                if (threeCharacterUnit.isEmpty()) {
                    result.setAmountType(null);
                } else {
                    result.setAmountType(AmountType.getAmountTypeForAcronym(threeCharacterUnit));
                }
            } else {
                result.setAmountType(null);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setComment(tokenizer.nextToken().trim());
            } else {
                result.setComment("");
            }
            if (tokenizer.hasMoreTokens()) {
                // A private flag that is present but not a number fails the whole line. "0" gives
                // a public recipe and "1" a private one.
                result.setPrivate(Integer.parseInt(tokenizer.nextToken().trim()) > 0);
            } else {
                // without this value the recipe is set private
                result.setPrivate(true);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setCopiedFromPublicRecipeId(Long.parseLong(tokenizer.nextToken()));
            } else {
                // no reference to a public recipe
                result.setCopiedFromPublicRecipeId(-1L);
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException from any numeric field is an IllegalArgumentException, so the
            // line yields null and importData stops with a read error.
            return null;
        }
        return result;
    }

    @NonNull
    public DataImportResult importData(@NonNull final Object pImportMedium) {
        // Only a database or a list is accepted; the list is cast unchecked and must accept
        // RecipeData elements.
        if (pImportMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }
        final ICcnfDatabase targetDatabase;
        final List<RecipeData> targetList;
        if (pImportMedium instanceof ICcnfDatabase) {
            targetDatabase = (ICcnfDatabase) pImportMedium;
            targetList = null;
        } else if (pImportMedium instanceof List<?>) {
            targetDatabase = null;
            targetList = (List<RecipeData>) pImportMedium;
        } else {
            throw new IllegalArgumentException("invalid import medium");
        }
        String line;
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
            do {
                // lineCount also counts ignored lines and is raised before each read, so on
                // IOException the logged value is the 1-based number of the line whose read
                // failed.
                lineCount++;
                line = readLine();
                if (line != null && !isIgnoredLine(line)) {
                    final RecipeData recipeData = parseRecipeData(line);
                    if (recipeData == null) {
                        return DataImportResult.ERROR_READ_ERROR;
                    }
                    if (targetDatabase == null) {
                        targetList.add(recipeData);
                    } else {
                        // The id parsed from the file is passed to insertRecipeData unchanged.
                        targetDatabase.insertRecipeData(recipeData, false);
                    }
                    incrementImportedCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error while reading recipe data - line: " + lineCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This also runs after the early returns for a parse failure or a cancel.
            closeInput();
        }
        Log.i(LOG_TAG, "Restored " + getImportedCount() + " recipes.");
        return DataImportResult.SUCCESS;
    }

}
