package org.calnenia.ccnf.common.io.database;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.util.Log;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.PhoneticAlgorithm;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.tableproperties.DailyValueTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IBarcodeTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IConsumptionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IDaySummaryTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IEventTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFavoriteTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IIngredientDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IJobActivityTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPhoneticCodeTablesProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IPortionTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.IRecipeDataTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ISportTableProperties;
import org.calnenia.ccnf.common.io.database.tableproperties.ITrainingTableProperties;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.database.util.ScoreCalculator;

import textutil.AccentRemover;

/**
 * Each public operation opens the database on demand. If it is still closed afterwards, the
 * operation logs an error and returns without throwing.
 */
public class CcnfDatabaseHelper extends Binder implements ICcnfDatabase,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * This lock is static, so close() is serialised across all instances, not just this one.
     */
    private static final Object SYNC_DB_ACCESS = new Object();

    private final Set<Long> favoriteFoodsCache = new HashSet<>();

    private final Set<Long> favoriteSportsCache = new HashSet<>();

    private final Set<Long> favoriteListsCache = new HashSet<>();

    private CcnfEncryptedOfflineDatabaseHelper encryptedOfflineDb;

    private CcnfEncryptedGarmeRaDatabaseHelper encryptedGarmeRaDb;

    private SQLiteDatabase database;

    private CcnfEdition edition;

    @Override
    public void clearBrands() {
        // The open is tried once. A second failure is only logged, so callers get no signal that
        // nothing was cleared.
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("brandentry"), "Database not open! (090)");
                return;
            }
        }
        final int deletedRows = database.delete("brandentry", null, null);
        Log.d(Util.cutLogTag("brandentry"), "Deleted " + deletedRows + " brands.");
    }

    @Override
    public void clearCategories() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("categoryentry"), "Database not open! No deletion possible!");
                return;
            }
        }
        final int deletedRows = database.delete("categoryentry", null, null);
        Log.d(Util.cutLogTag("categoryentry"), "Deleted " + deletedRows + " categories.");
    }

    @Override
    public void clearDaySummaries() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("statisticsentry"), "Database not open! (029)");
                return;
            }
        }
        final int deletedRows = database.delete("statisticsentry", null, null);
        Log.d(Util.cutLogTag("statisticsentry"), "Deleted " + deletedRows + " day summaries.");
    }

    @Override
    public void clearEvents() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (107)");
                return;
            }
        }
        final int deletedRows = database.delete("evententry", null, null);
        Log.d(Util.cutLogTag("evententry"), "Deleted " + deletedRows + " events.");
    }

    @Override
    public void clearFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("favoriteentry"), "Database not open! (010)");
                return;
            }
        }
        final int deletedRows = database.delete("favoriteentry", null, null);
        Log.d(Util.cutLogTag("favoriteentry"), "Deleted " + deletedRows + " favorites.");
        // Only the food favorites cache is reset here. The list and sport caches are reset by
        // their own clear methods.
        synchronized (favoriteFoodsCache) {
            favoriteFoodsCache.clear();
        }
    }

    @Override
    public void clearFoodRange(final long startIdInclusive, final long endIdExclusive) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (028)");
                return;
            }
        }

        // The phonetic code rows for each algorithm are removed before the food rows, using the
        // same ID range, so no codes are left pointing at deleted foods.
        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPhoneticCodesRange(algorithm.getDatabaseTableNameFoods(), startIdInclusive, endIdExclusive);
        }

        // The range is half-open. With start 1000 and end 2000, IDs 1000 through 1999 are deleted
        // and 2000 is kept.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[0] + " >= " + startIdInclusive
                        + " AND " + IFoodTableProperties.DB_COLUMNS[0] + " < " + endIdExclusive, null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " food range entries.");
    }

    @Override
    public void clearJobActivities() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("jobactivityentry"), "Database not open! (084)");
                return;
            }
        }
        final int deletedRows = database.delete("jobactivityentry", null, null);
        Log.d(Util.cutLogTag("jobactivityentry"), "Deleted " + deletedRows + " job activities.");
    }

    @Override
    public void clearJobActivity(final DateNoTime date) {
        // The row ID comes from the date lookup. If there is no activity for that date, nothing
        // happens.
        final JobActivity existingSportActivity = getJobActivity(date);
        if (existingSportActivity != null) {
            delete(existingSportActivity.getId(), "jobactivityentry",
                    IJobActivityTableProperties.DB_COLUMNS[0]);
        }
    }

    @Override
    public void clearListFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("listfavoriteentry"), "Database not open! (094)");
                return;
            }
        }
        final int deletedRows = database.delete("listfavoriteentry", null, null);
        Log.d(Util.cutLogTag("listfavoriteentry"), "Deleted " + deletedRows + " list favorites.");
        // This keeps the in-memory list favorites in step with the emptied table.
        synchronized (favoriteListsCache) {
            favoriteListsCache.clear();
        }
    }

    @Override
    public void clearPredefinedFoods() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (026)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPredefinedPhoneticCodes(algorithm.getDatabaseTableNameFoods());
        }

        // Predefined food IDs are those at or below 100000 or at or above 300001. User-defined IDs
        // lie strictly between these. For example, 100000 and 300001 are predefined and 150000 is
        // user-defined. clearUserFoods uses the exact complement, so together the two clear every
        // row.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[0] + " <= 100000"
                        + " OR " + IFoodTableProperties.DB_COLUMNS[0] + " >= 300001", null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " predefined food entries.");
    }

    @Override
    public void clearPredefinedPhoneticCodes(final String tablePhoneticCode) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag(tablePhoneticCode), "Database not open! (058)");
                return;
            }
        }
        // This uses the same predefined ID rule as foods, at or below 100000 or at or above
        // 300001, applied to the phonetic table's first column.
        final int deletedRows = database.delete(tablePhoneticCode,
                IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " <= 100000"
                        + " OR " + IPhoneticCodeTablesProperties.DB_COLUMNS[0] + " >= 300001", null);
        Log.d(Util.cutLogTag(tablePhoneticCode), "Deleted " + deletedRows + " predefined phonetic code entries.");
    }

    @Override
    public void clearPredefinedPortions() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (050)");
                return;
            }
        }
        // Portions are classified by DB_COLUMNS[1], the column matched against a food ID in
        // deletePortionsForFood, not by the portion's own ID. Each portion is therefore predefined
        // or user-defined according to the food it belongs to.
        final int deletedRows = database.delete("portionentry",
                IPortionTableProperties.DB_COLUMNS[1] + " <= 100000"
                        + " OR " + IPortionTableProperties.DB_COLUMNS[1] + " >= 300001", null);
        Log.d(Util.cutLogTag("portionentry"), "Deleted " + deletedRows + " predefined portion entries.");
    }

    @Override
    public void clearPredefinedSports() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (076)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearPredefinedPhoneticCodes(algorithm.getDatabaseTableNameSports());
        }

        // Sports use a single boundary with no upper limit. IDs up to 100000 are predefined, and
        // IDs from 100001 up, including 300001, count as user-defined.
        final int deletedRows = database.delete("sportentry",
                ISportTableProperties.DB_COLUMNS[0] + " <= 100000", null);
        Log.d(Util.cutLogTag("sportentry"), "Deleted " + deletedRows + " predefined sport entries.");
    }

    @Override
    public void clearPreferences() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("prefsentry"), "Database not open! (112)");
                return;
            }
        }
        final int deletedRows = database.delete("prefsentry", null, null);
        Log.d(Util.cutLogTag("prefsentry"), "Deleted " + deletedRows + " preferences.");
    }

    @Override
    public void clearRecipeData() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("recipedata"), "Database not open! (053)");
                return;
            }
        }
        final int deletedRows = database.delete("recipedata", null, null);
        Log.d(Util.cutLogTag("recipedata"), "Deleted " + deletedRows + " recipe data.");

        // Ingredient data is cleared together with the recipes, so no ingredients are left without
        // a recipe.
        clearIngredientData();
    }

    @Override
    public void clearSportsCategories() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportscategoryentry"), "Database not open! (063)");
                return;
            }
        }
        final int deletedRows = database.delete("sportscategoryentry", null, null);
        Log.d(Util.cutLogTag("sportscategoryentry"), "Deleted " + deletedRows + " sports categories.");
    }

    @Override
    public void clearSportsFavorites() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportsfavoriteentry"), "Database not open! (067)");
                return;
            }
        }
        final int deletedRows = database.delete("sportsfavoriteentry", null, null);
        Log.d(Util.cutLogTag("sportsfavoriteentry"), "Deleted " + deletedRows + " sports favorites.");
        synchronized (favoriteSportsCache) {
            favoriteSportsCache.clear();
        }
    }

    @Override
    public void clearUserFoods() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("foodentry"), "Database not open! (027)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearUserPhoneticCodes(algorithm.getDatabaseTableNameFoods());
        }

        // This is the complement of the predefined range in clearPredefinedFoods. Both bounds are
        // exclusive, so 100000 and 300001 are never deleted here.
        final int deletedRows = database.delete("foodentry",
                IFoodTableProperties.DB_COLUMNS[0] + " > 100000"
                        + " AND " + IFoodTableProperties.DB_COLUMNS[0] + " < 300001", null);
        Log.d(Util.cutLogTag("foodentry"), "Deleted " + deletedRows + " user defined food entries.");
    }

    @Override
    public void clearUserPortions() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (051)");
                return;
            }
        }
        // This is the complement of clearPredefinedPortions, keyed on the food ID column, with
        // both bounds exclusive.
        final int deletedRows = database.delete("portionentry",
                IPortionTableProperties.DB_COLUMNS[1] + " > 100000"
                        + " AND " + IPortionTableProperties.DB_COLUMNS[1] + " < 300001", null);
        Log.d(Util.cutLogTag("portionentry"), "Deleted " + deletedRows + " user defined portion entries.");
    }

    @Override
    public void clearUserSports() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("sportentry"), "Database not open! (077)");
                return;
            }
        }

        for (final PhoneticAlgorithm algorithm : PhoneticAlgorithm.values()) {
            clearUserPhoneticCodes(algorithm.getDatabaseTableNameSports());
        }

        // This is the complement of clearPredefinedSports. Every ID above 100000 is treated as
        // user-defined, with no 300001 cutoff as there is for foods.
        final int deletedRows = database.delete("sportentry",
                ISportTableProperties.DB_COLUMNS[0] + " > 100000", null);
        Log.d(Util.cutLogTag("sportentry"), "Deleted " + deletedRows + " user defined sport entries.");
    }

    @Override
    public void clearWeights() {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("weightentry"), "Database not open! (046)");
                return;
            }
        }
        final int deletedRows = database.delete("weightentry", null, null);
        Log.d(Util.cutLogTag("weightentry"), "Deleted " + deletedRows + " weights.");
        // Weights are also removed from the Google Health database when that helper exists.
        if (encryptedGarmeRaDb != null) {
            encryptedGarmeRaDb.clearWeights();
        }
    }

    @Override
    public void close() {
        // Setting the field to null after closing makes a later isOpen() check see a closed
        // database, so the next operation opens it again.
        synchronized (SYNC_DB_ACCESS) {
            if (database != null) {
                if (database.isOpen()) {
                    database.close();
                }
                database = null;
            }
            if (encryptedOfflineDb != null) {
                encryptedOfflineDb.close();
            }
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.close();
            }
        }
    }

    @Override
    public Map<ObjectWithScore<Food>, Food> createSortedFoodMap(final List<Food> foodList,
            final long fromCategoryId, final String[] queryStrings, final List<String> metaphoneCodes) {
        // The ObjectWithScore key determines the iteration order. The food ID is passed into the
        // key as well.
        final Map<ObjectWithScore<Food>, Food> sortedFoodsByScore = new TreeMap<>();
        final Set<Long> entriesAlreadyChecked = new HashSet<>();
        // The favorites lock is held for the whole scoring loop, so favorite changes from other
        // threads wait until sorting finishes.
        synchronized (favoriteFoodsCache) {
            // Favorites are loaded lazily. An empty cache cannot be told apart from "not loaded",
            // so a user with no food favorites triggers getAllFavorites on every call.
            if (favoriteFoodsCache.isEmpty()) {
                // init favorites
                getAllFavorites();
            }
            // Check for existence of category relation
            final Set<Long> categoriesToAsk = determineFoodSearchCategories(fromCategoryId);
            // Add the score as "key", this orders the map properly
            final Locale displayLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            for (final Food food : foodList) {
                final long foodId = food.getId();
                // A food that appears more than once in the input list is scored only once, and
                // its first occurrence wins.
                if (entriesAlreadyChecked.contains(foodId)) {
                    continue;
                }
                entriesAlreadyChecked.add(foodId);
                // Food name cached? Optimize database access and string manipulation.
                String foodNameNoAccent = food.getNameNoAccent();
                if (foodNameNoAccent == null) {
                    if (food.getName() == null) {
                        foodNameNoAccent = "";
                    } else {
                        foodNameNoAccent = AccentRemover.removeAccents(food.getName().toLowerCase(displayLocale));
                    }
                    food.setNameNoAccent(foodNameNoAccent);
                }
                // The cached value may have been set elsewhere without lowercasing, so it is
                // lowercased again here before scoring.
                foodNameNoAccent = foodNameNoAccent.toLowerCase(displayLocale);
                // Brand cached? Optimize database access and string manipulation.
                String brandNoAccent = food.getBrandNoAccent();
                if (brandNoAccent == null && food.getBrand() != null) {
                    brandNoAccent = AccentRemover.removeAccents(food.getBrand().toLowerCase(displayLocale));
                    food.setBrandNoAccent(brandNoAccent);
                }
                if (brandNoAccent != null) {
                    brandNoAccent = brandNoAccent.toLowerCase(displayLocale);
                }
                // Calculate score for user query
                final ScoreCalculator scoreCalculator = ScoreCalculator.INSTANCE;
                int score = scoreCalculator.calcScore(foodNameNoAccent, brandNoAccent, food.isNaturalProduct(),
                        queryStrings, metaphoneCodes);
                // Only foods with a positive query score are kept. Without a category filter, a
                // favorite or user-defined bonus is added. With a category filter, a category
                // match bonus is added, except when fromCategoryId is -2, which gets no bonus.
                if (score > 0) {
                    // Add score for user defined or favorite entries only without category search
                    if (categoriesToAsk.isEmpty()) {
                        // Check for favorite and user defined (low to high priority)
                        score += scoreCalculator.calcFavoriteAndUserDefinedScore(foodId, favoriteFoodsCache);
                    } else if (fromCategoryId != -2L) {
                        // Add score for the category match
                        score += scoreCalculator.calcCategoryScore(food.getCategoryId(), food.getCategoryId2(), 0L, 0L,
                                food.isEditable(), categoriesToAsk);
                    }
                    sortedFoodsByScore.put(new ObjectWithScore<>(score, food, foodId), food);
                }
            }
        }
        return sortedFoodsByScore;
    }

    @Override
    public void deleteBarcode(final BarcodeAssignment barcodeAssignment) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("barcodeentry"), "Database not open! (086)");
                return;
            }
        }
        // Both the EAN and the food ID must match, so the same barcode assigned to other foods is
        // kept. The values are bound as parameters.
        database.delete("barcodeentry",
                IBarcodeTableProperties.DB_COLUMNS[0] + " = ? AND " + IBarcodeTableProperties.DB_COLUMNS[1] + " = ?",
                new String[]{barcodeAssignment.getEan(), String.valueOf(barcodeAssignment.getFoodId())});
    }

    @Override
    public void deleteConsumption(final long rowId) {
        delete(rowId, "daycounterentry", IConsumptionTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public void deleteDailyValue(final DateNoTime date, final int time) {
        // A daily value is identified by date and time. The call does nothing if no entry matches.
        final DailyValue existingDailyValue = getDailyValue(date, time);
        if (existingDailyValue != null) {
            delete(existingDailyValue.getId(), "dailyvalueentry",
                    DailyValueTableProperties.INSTANCE.getDB_COLUMNS()[0]);
        }
    }

    @Override
    public void deleteDaySummary(final long rowId) {
        delete(rowId, "statisticsentry", IDaySummaryTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public void deleteEvent(final long rowId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("evententry"), "Database not open! (097)");
                return;
            }
        }
        // The row is deleted only if the event can still be read.
        if (getEvent(rowId) != null) {
            delete(rowId, "evententry", IEventTableProperties.DB_COLUMNS[0]);
        }
    }

    @Override
    public void deleteFavorite(final long rowId) {
        delete(rowId, "favoriteentry", IFavoriteTableProperties.DB_COLUMNS[0]);
        // Dropping the ID keeps the cached set in step with the table, so the favorite score bonus
        // stops at once.
        synchronized (favoriteFoodsCache) {
            favoriteFoodsCache.remove(rowId);
        }
    }

    public void deleteFood(final long rowId) {
        delete(rowId, "foodentry", IFoodTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public void deleteIngredientData(final IngredientData ingredientData) {
        delete(ingredientData.getId(), "ingredientdata",
                IIngredientDataTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public void deleteListFavorite(final long rowId) {
        delete(rowId, "listfavoriteentry", IFavoriteTableProperties.DB_COLUMNS[0]);
        synchronized (favoriteListsCache) {
            favoriteListsCache.remove(rowId);
        }
    }

    @Override
    public void deletePortion(final long rowId) {
        delete(rowId, "portionentry", IPortionTableProperties.DB_COLUMNS[0]);
    }

    @Override
    public void deletePortionsForFood(final long foodId) {
        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("portionentry"), "Database not open! (047)");
                return;
            }
        }

        // This check runs only after the open attempt. If the database cannot be opened, an
        // invalid ID returns silently instead of throwing.
        if (foodId <= 0) {
            throw new IllegalStateException("Illegal food ID " + foodId);
        }

        // && binds tighter than ||, so the main database is used when the edition is neither FULL
        // nor PURINE, or when the food ID is in the user range (100000 < id < 300001). Otherwise,
        // for FULL or PURINE with a predefined ID such as 50000 or 300001, the portions are in the
        // encrypted offline database. If that helper is null, nothing is deleted.
        if (!(CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition))
                || foodId > 100000L
                && foodId < 300001L) {
            // portions held in the main database
            try {
                // An SQLException is logged and swallowed, so callers cannot tell whether the
                // portions were removed.
                database.delete("portionentry", IPortionTableProperties.DB_COLUMNS[1]
                        + '=' + foodId, null);
            } catch (final SQLException e) {
                Log.e(Util.cutLogTag("portionentry"), "Cannot delete portions for food.", e);
            }
        } else {
            // portions held in the encrypted offline database
            if (encryptedOfflineDb != null) {
                encryptedOfflineDb.deletePortionsForFood(foodId);
            }
        }
    }

    @Override
    public void deleteRecipeData(final RecipeData recipeData) {
        delete(recipeData.getId(), "recipedata", IRecipeDataTableProperties.DB_COLUMNS[0]);

        // The recipe row is deleted first. The ingredients are then looked up by the recipe ID,
        // which stays valid after the row is gone, and deleted one by one.
        final List<IngredientData> ingredientDataList = getIngredientDataForRecipe(recipeData.getId());
        for (final IngredientData ingredientData : ingredientDataList) {
            deleteIngredientData(ingredientData);
        }
    }

    @Override
    public void deleteSportsFavorite(final long rowId) {
        delete(rowId, "sportsfavoriteentry", IFavoriteTableProperties.DB_COLUMNS[0]);
        synchronized (favoriteSportsCache) {
            favoriteSportsCache.remove(rowId);
        }
    }

    @Override
    public void deleteTraining(final Training training) {
        // Google Health trainings live only in the encrypted Google Health database. If that
        // helper is null, the call does nothing.
        if (SecondaryServerStatus.isGarmeRaEntry(training.getSecondaryServerStatus())) {
            // Google Health training
            if (encryptedGarmeRaDb != null) {
                encryptedGarmeRaDb.deleteTraining(training);
            }
        } else {
            // Normal training
            delete(training.getId(), "trainingentry", ITrainingTableProperties.DB_COLUMNS[0]);
        }
    }

    public void deleteTrainingsOfSecondaryServerInternal(final SecondaryServerStatus secondaryServerStatus) {
        // The NONE check comes before the open attempt, so the database is never opened for a call
        // that would delete nothing.
        if (SecondaryServerStatus.NONE.equals(secondaryServerStatus)) {
            // Trainings without a secondary server are never deleted here.
            return;
        }

        if (!isOpen()) {
            open();
            if (!isOpen()) {
                Log.e(Util.cutLogTag("trainingentry"), "Database not open! (078)");
                return;
            }
        }

        final int statusValue = secondaryServerStatus.getValue();

        // The capacity is only an initial size. For a status value of 2, the clause reads
        // "(<column 9>=2)" and deletes every training carrying that status.
        final StringBuilder whereClause = new StringBuilder(10);
        whereClause.append('(').append(ITrainingTableProperties.DB_COLUMNS[9])
                .append('=').append(statusValue).append(')');

        try {
            database.delete("trainingentry", whereClause.toString(), null);
        } catch (final SQLException e) {
            Log.e(Util.cutLogTag("trainingentry"),
                    "Cannot delete trainings for secondary server status.", e);
        }
    }
}
