/*
 * Restores foods from a delimited text backup, one food per line after a header. importData picks
 * the destination from its argument, either a database or a caller-supplied list. It then reads
 * the header and loops over lines with readLine, skipping ignorable ones. Each remaining line
 * becomes a Food through parseLine and is stored. The loop stops at the first line that fails to
 * parse or when the running flag is cleared. The portions field is shared between that loop and
 * the database insert step; it is emptied before each line and again when the import ends.
 */
package app.backup.csv;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import csvbase.AbstractCsvImporter;

/**
 * Takes care of CSV imports for {@link Food}s
 */
public class FoodCsvImporter extends AbstractCsvImporter {

    private static final String LOG_TAG = "FoodCsvImporter";

    /**
     * Matches the number of columns parseLine reads without checking hasMoreTokens: ID, category,
     * name, amount type, twenty-one nutrient values, the alkali/acid code and four skipped
     * columns; every column after those thirty is optional.
     */
    private static final int EXPECTED_NUM_TOKENS = 30; // expected minimum
    // number of tokens per line

    private final List<Portion> portions = new ArrayList<Portion>();

    public FoodCsvImporter(final Context ctx, final InputStream dataStream) {
        super(ctx, dataStream);
    }

    /**
     * Turns one data line into a Food, or returns null when any of these holds: the line has fewer
     * than 30 tokens, the food reports itself not editable once its ID is set, the amount type or
     * alkali/acid code is unknown, or any number fails to parse. Optional trailing columns are
     * read in a fixed order, and each missing one gets a default, mostly -1 for nutrient values.
     */
    protected Food parseLine(String aLine) {
        // StringTokenizer merges runs of delimiters and returns no empty tokens, so a blank column
        // is dropped rather than read as empty, and every column after it is taken from one
        // position earlier.
        final StringTokenizer tokenizer = new StringTokenizer(aLine, getDelimiters());
        // Checking the count up front keeps the 30 unconditional nextToken calls below from
        // running out; a NoSuchElementException is not an IllegalArgumentException, so the catch
        // at the end would not handle it.
        if (tokenizer.countTokens() < EXPECTED_NUM_TOKENS) {
            Log.e(LOG_TAG, "Line from CSV file is too short (is " + tokenizer.countTokens() + ", expected " + EXPECTED_NUM_TOKENS + "): " + aLine);
            return null;
        }
        final Food result = new Food();
        try {
            result.setId(Long.parseLong(tokenizer.nextToken()), false);
            // A food rejected here returns null, which makes importData abort the whole import
            // with ERROR_READ_ERROR.
            if (!result.isEditable()) {
                Log.e(LOG_TAG, "Food is not editable, maybe invalid ID: " + aLine);
                return null;
            }
            result.setWasFromPublicRecipe(false);
            result.setCategoryId(Long.parseLong(tokenizer.nextToken()));
            result.setName(tokenizer.nextToken().trim());
            // getAmountTypeForAcronym gives null for an acronym it does not know, and that rejects
            // the line.
            final AmountType amountType = AmountType.getAmountTypeForAcronym(tokenizer.nextToken());
            if (amountType == null) {
                Log.e(LOG_TAG, "Invalid amount type: " + aLine);
                return null;
            }
            // Only grams and milliliters are kept as they are; any other recognized amount type is
            // stored as GRAMS.
            result.setAmountType(AmountType.GRAMS.equals(amountType) || AmountType.MILLILITERS.equals(amountType) ? amountType : AmountType.GRAMS);
            result.setValue(FoodValueIndices.INDEX_WATER, Double.parseDouble(tokenizer.nextToken()));
            // Negative energy is clamped to zero, e.g. -12.5 becomes 0.0; every other nutrient
            // value in this block is stored as parsed, negatives included.
            double energy = Double.parseDouble(tokenizer.nextToken());
            if (energy < 0) {
                energy = 0d;
            }
            result.setValue(FoodValueIndices.INDEX_ENERGY, energy);
            result.setValue(FoodValueIndices.INDEX_CARB, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_IODINE, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_PROTEIN, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_CHOLESTEROL, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_FAT, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_PUFA, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_NATRIUM, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_POTASSIUM, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_MAGNESIUM, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_CALCIUM, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_IRON, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_ZINC, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_A, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_E, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_FOLIC_ACID, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_B1, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_B2, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_B6, Double.parseDouble(tokenizer.nextToken()));
            result.setValue(FoodValueIndices.INDEX_VITAMIN_C, Double.parseDouble(tokenizer.nextToken()));
            // The column must be an integer that getForValue maps to a constant: a non-integer
            // reaches the outer catch, and an unmapped integer hits the null check below.
            final AlkaliAcid alkaliAcid = AlkaliAcid.getForValue(Integer.parseInt(tokenizer.nextToken()));
            if (alkaliAcid == null) {
                Log.e(LOG_TAG, "Invalid alkali/acid value: " + aLine);
                return null;
            }
            result.setAlkaliAcid(alkaliAcid);
            result.setIsReviewed(false);
            // four columns that are not imported
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            // From here on each column is optional: each block reads a token only if one remains,
            // so a line may stop after any column and still parse, with each missing numeric value
            // becoming -1 unless another default is given.
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_FIBER, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_FIBER, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_SUGAR, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_SUGAR, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_SFA, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_SFA, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_MUFA, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_MUFA, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_TRANS_FAT, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_TRANS_FAT, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B12, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B12, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B3, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B3, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_ALCOHOL, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_ALCOHOL, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setCategoryId2(Long.parseLong(tokenizer.nextToken()));
            } else {
                result.setCategoryId2(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                // One integer drives both exception flags: any value above zero sets both, and
                // zero or a negative value clears both.
                final int wwType = Integer.parseInt(tokenizer.nextToken());
                result.setWwFlexException(wwType > 0);
                result.setWwProPlusException(wwType > 0);
            } else {
                result.setWwFlexException(false);
                result.setWwProPlusException(false);
            }
            if (tokenizer.hasMoreTokens()) {
                // Free-text columns such as this comment are trimmed; a delimiter inside the text
                // would split it and shift every later column.
                result.setComment(tokenizer.nextToken().trim());
            } else {
                result.setComment("");
            }
            if (tokenizer.hasMoreTokens()) {
                result.setCopiedId(Long.parseLong(tokenizer.nextToken()));
            } else {
                result.setCopiedId(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                // Any nonzero integer, negatives included, marks the food deleted.
                result.setDeleted(Integer.parseInt(tokenizer.nextToken()) != 0);
            } else {
                result.setDeleted(false);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setStorageTimeoutDate(Long.parseLong(tokenizer.nextToken()));
            } else {
                result.setStorageTimeoutDate(-1L);
            }
            if (tokenizer.hasMoreTokens()) {
                // A missing upload column falls back to the NO_UPLOAD constant rather than to -1.
                result.setUploadId(Long.parseLong(tokenizer.nextToken()));
            } else {
                result.setUploadId(UploadIds.NO_UPLOAD.getValue());
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_D, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_D, -1d);
            }
            // Unlike the other optional columns, a non-numeric token here does not reject the
            // line: the inner catch turns it into false, and parsing continues with the next
            // column.
            if (tokenizer.hasMoreTokens()) {
                try {
                    result.setIsVirtualFromRecipe(Integer.parseInt(tokenizer.nextToken()) > 0);
                } catch (final NumberFormatException exception) {
                    result.setIsVirtualFromRecipe(false);
                }
            } else {
                result.setIsVirtualFromRecipe(false);
            }
            // This token and the ones skipped before the manganese and fluorine values are
            // consumed only to keep later positions aligned; sulfur, manganese and fluorine are
            // set to -1 whatever the file holds.
            if (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
            }
            result.setValue(FoodValueIndices.INDEX_SULFUR, -1d);
            if (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
            }
            result.setValue(FoodValueIndices.INDEX_MANGANESE, -1d);
            if (tokenizer.hasMoreTokens()) {
                // Chlorine is read from the column between the second and third skipped tokens, so
                // it is the one value of that group taken from the file.
                result.setValue(FoodValueIndices.INDEX_CHLORINE, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_CHLORINE, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
            }
            result.setValue(FoodValueIndices.INDEX_FLUORINE, -1d);
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_PHOSPHOR, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_PHOSPHOR, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setBrand(tokenizer.nextToken().trim());
            } else {
                result.setBrand("");
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_K, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_K, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_FRUCTOSE, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_FRUCTOSE, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_STARCH, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_STARCH, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B5, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_VITAMIN_B5, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                // Vegan state is graded: 0 or less means neither, 1 means vegetarian only, and 2
                // or more sets both vegetarian and vegan.
                final int veganState = Integer.parseInt(tokenizer.nextToken());
                result.setVegetarian(veganState > 0);
                result.setVegan(veganState > 1);
            } else {
                result.setVegetarian(false);
                result.setVegan(false);
            }
            if (tokenizer.hasMoreTokens()) {
                // This flag and the next two are true only for integers above zero; a missing
                // column means false.
                result.setLactoseFree(Integer.parseInt(tokenizer.nextToken()) > 0);
            } else {
                result.setLactoseFree(false);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setGlutenFree(Integer.parseInt(tokenizer.nextToken()) > 0);
            } else {
                result.setGlutenFree(false);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setNaturalProduct(Integer.parseInt(tokenizer.nextToken()) > 0);
            } else {
                result.setNaturalProduct(false);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_PURINE, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_PURINE, -1d);
            }
            if (tokenizer.hasMoreTokens()) {
                result.setValue(FoodValueIndices.INDEX_OXALIC_ACID, Double.parseDouble(tokenizer.nextToken()));
            } else {
                result.setValue(FoodValueIndices.INDEX_OXALIC_ACID, -1d);
            }
            // Reaching this point means all 30 mandatory columns parsed and every optional field
            // holds either a parsed value or its default.
            return result;
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the header result if that was not SUCCESS, CANCELLED once the running flag is
     * cleared, and ERROR_READ_ERROR on the first unparseable line or an IOException; otherwise it
     * returns SUCCESS at end of stream. Foods stored before a failure or cancel are not removed.
     */
    @Override
    public DataImportResult importData(final Object importMedium) {
        if (importMedium == null) {
            throw new IllegalArgumentException("importMedium was null");
        }

        final ICcnfDatabase database;
        final List<Food> foods;
        // The argument's runtime type selects the mode: exactly one of database and foods is
        // non-null below, and the branch taken in the loop only uses the non-null one.
        if (importMedium instanceof ICcnfDatabase) {
            database = (ICcnfDatabase) importMedium;
            foods = null;
        } else if (importMedium instanceof List) {
            database = null;
            // Generic element types are not checked at runtime, so a list of some other element
            // type is not rejected by this cast.
            @SuppressWarnings("unchecked")
            final List<Food> foodList = (List<Food>) importMedium;
            foods = foodList;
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
            // Cancellation is checked once after the header and again after every line, including
            // the final null read.
            if (!running) {
                return DataImportResult.CANCELLED;
            }
            // A do-while makes the end-of-stream null one more iteration, so iterationCount counts
            // every readLine call, including one that throws; the IOException log reports that
            // count.
            do {
                iterationCount++;
                line = readLine();
                if ((line != null) && !isIgnorableLine(line)) {
                    Food newFood = null;
                    // The shared portions list is emptied before parsing, so the insert loop below
                    // only sees what is in it after this line is parsed.
                    this.portions.clear();
                    newFood = parseLine(line);
                    if (null == newFood) {
                        // One bad line ends the whole import; the lines after it are never read.
                        return DataImportResult.ERROR_READ_ERROR;
                    } else {
                        if (database == null) {
                            foods.add(newFood);
                        } else {
                            // The food is inserted with the ID parsed from the line, and its
                            // portions are inserted only after it.
                            database.insertFood(newFood);
                            for (final Portion portion : this.portions) {
                                database.insertPortion(portion);
                            }
                        }
                    }
                    // Only lines that produced a stored food are counted; ignorable lines and the
                    // final null read are not.
                    incrementImportCount();
                }
                if (!running) {
                    return DataImportResult.CANCELLED;
                }
            } while (line != null);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "Error while reading foods - line: " + iterationCount, e);
            return DataImportResult.ERROR_READ_ERROR;
        } finally {
            // This runs on every exit path, early returns included, so no portions outlive the
            // import and cleanUp is always called.
            this.portions.clear();
            cleanUp();
        }
        Log.i(LOG_TAG, "Restored " + getImportCount() + " foods.");
        return DataImportResult.SUCCESS;
    }

}
