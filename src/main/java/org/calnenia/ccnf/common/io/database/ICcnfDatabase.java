/*
 * Contract for the app's local store of foods, sports and their categories, favorites, barcodes,
 * events, consumptions, trainings, body weights, daily values, recipes, portions, job activities,
 * phonetic codes, brands and preference values. CcnfDatabaseHelperService returns an instance from
 * onBind as an IBinder and calls open, isOpen and close on it. Those methods, and the IBinder
 * type, must therefore come through ILocalDatabase. Data groups are reached through recurring
 * verbs: insert, update, delete and exists for single rows; get queries by id, date or search
 * text; clear methods that empty a group; and AsCursor methods that return a Cursor rather than
 * objects.
 */
package org.calnenia.ccnf.common.io.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabase;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.util.ObjectWithScore;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;

public interface ICcnfDatabase extends ILocalDatabase {
    /**
     * Two overloads: this one takes raw column values as ContentValues, the next one takes a Food
     * object.
     */
    void insertFood(final ContentValues createEntries);

    void insertFood(final Food food);

    boolean existsFood(final long foodId);

    Food getFood(final long foodId);

    void updateFood(final Food food);

    /**
     * The result is a map keyed by Long, the same type as the ids passed in, so callers find
     * results by id rather than by position.
     */
    Map<Long, Food> getFoods(DatabaseIdCache<Food> databaseIdCache, Collection<Long> foodIds);

    List<Food> getAllUserDefinedFoods(boolean searchHiddenFoods);

    Sport getSport(long sportId);

    /**
     * A fuzzy search for sports whose boolean and cache parameters match getFoodsThatMatchFuzzy
     * for foods.
     */
    List<Sport> getSportsThatMatchFuzzy(final String searchString, final boolean foodIdsOnly, final DatabaseIdCache<Sport> databaseIdCache);

    /**
     * Besides the sport id, it takes a SecondaryServerStatus, like the weight and training methods
     * further down that are scoped by that status.
     */
    Training getTraining(long sportId, SecondaryServerStatus secondaryServerStatus, DatabaseIdCache<Sport> databaseIdCache);

    List<Food> getFavoriteFoods(Collection<IdRange> idRanges, boolean searchHiddenFoods);

    List<Sport> getFavoriteSports(boolean searchHiddenSports);

    List<Sport> getAllUserDefinedSports(boolean searchHiddenSports);

    List<Sport> getSportsForCategory(long sportsCategoryId);

    List<Sport> getSportsForCategory(long sportsCategoryId, boolean searchHiddenSports);

    List<Sport> getSportsThatMatch(String searchText, long sportsCategoryId, boolean searchHiddenSports);

    List<Sport> getRecentlyUsedSports(RecentlyUsedOrder recentlyUsedOrder, RecentlyUsedSearchLength recentlyUsedSearchLength, DatabaseIdCache<Sport> databaseIdCache);

    Category getSportsCategory(long sportsCategoryId);

    List<Category> getChildrenForSportsCategory(long parentCategoryId);

    void insertCategory(Category category);

    /**
     * These three take a collection and answer with a List of Boolean rather than a map. The
     * results carry no key and can only be matched to the inputs by position.
     */
    List<Boolean> areListFavorites(Collection<Food> foods);

    List<Boolean> areFavorites(Collection<Food> foods);

    List<Boolean> areSportsFavorites(Collection<Sport> sports);

    /**
     * The widest food search: text, a category id, id ranges to include and to exclude, an
     * ids-only switch, metadata strings and a hidden-food switch. Its categoryId and metadata list
     * parameters reappear in createSortedFoodMap, whose map keys wrap each Food in an
     * ObjectWithScore.
     */
    List<Food> getFoodsThatMatch(final String searchString, final long categoryId, final Collection<IdRange> idRanges,
                                 Collection<IdRange> idRangesExclude, final boolean foodIdsOnly, final List<String> databaseMetadataArray, boolean searchHiddenFoods);

    List<Food> getFoodsThatMatchFuzzy(final String searchString, final Collection<IdRange> idRanges,
                                      final boolean foodIdsOnly, final DatabaseIdCache<Food> databaseIdCache);

    /**
     * It counts by a search string plus a separate search code, while the list searches take only
     * the text.
     */
    int getNumberOfFoodsThatMatch(String searchString, String searchCode, boolean searchHiddenFoods);

    Map<ObjectWithScore<Food>, Food> createSortedFoodMap(final List<Food> foods, final long categoryId,
                                                         final String[] likeSearchMetadata, final List<String> databaseMetadataArray);

    /**
     * The result is a List, so the signature allows several foods for one barcode string.
     */
    List<Food> getFoodsForBarcode(final DatabaseIdCache<Food> databaseIdCache, final String barcodeData,
                                  final Collection<IdRange> idRanges, boolean searchHiddenFoods);

    boolean existsBarcode(BarcodeAssignment barcode);

    Set<String> getBarcodesForFood(long id);

    Cursor getAllBarcodesAsCursor();

    void updateSport(final Sport sport);

    void insertSport(final Sport sport);

    boolean existsSportsFavorite(long foodId);

    Cursor getAllSportsFavoritesAsCursor();

    void insertSportsFavorite(Favorite favorite);

    void deleteSportsFavorite(long sportsId);

    boolean existsFavorite(long foodId);

    void insertFavorite(Favorite favorite);

    void deleteFavorite(long foodId);

    Cursor getAllEventsAsCursor();

    /**
     * One overload picks events by an end date plus an int, the other by explicit start and end
     * dates. getWeightsNumberToDate and getWeightsFromToDates mirror this pair for weights.
     */
    List<Event> getEventsNumberToDate(DateNoTime toDate, int type, EventTypes typeId);

    List<Event> getEventsFromToDates(DateNoTime fromDate, DateNoTime toDate, EventTypes typeId);

    Event getEvent(long id);

    Event getEventByDate(DateNoTime d, EventTypes typeId);

    long insertEvent(Event event);

    void updateEvent(Event event);

    void deleteEvent(long id);

    /**
     * getClosestEventBefore, getClosestEventAfter, getLatestEvent and getOldestEvent all take an
     * EventTypes argument. Their weight counterparts take no such argument.
     */
    Event getClosestEventBefore(DateNoTime d, EventTypes typeId);

    Event getClosestEventAfter(DateNoTime d, EventTypes typeId);

    Event getLatestEvent(EventTypes typeId);

    Event getOldestEvent(EventTypes typeId);

    Category getCategory(long foodId);

    List<Category> getChildrenForCategory(long parentCategoryId);

    List<Consumption> getRecentConsumptions(int count);

    List<Food> getFoodsForCategory(long categoryId, Collection<IdRange> idRanges, boolean searchHiddenFoods);

    int getNumberOfFoodsForCategory(long categoryId, String searchString, boolean searchHiddenFoods);

    boolean isPurchaseInvalid(String receipt, String signature);

    Collection<Brand> getAllBrands();

    void clearUserSports();

    /**
     * Takes the start and end of the range as two longs, while the food searches take IdRange
     * objects.
     */
    void clearFoodRange(long oldUserFoodRangeStart, long oldUserFoodRangeEnd);

    @SuppressWarnings("unused")
    void clearCategories();

    Cursor getAllFoodNamesAsCursor(final String locale);

    /**
     * Generation works from a food id, its name and an AppLocale and returns an int. Phonetic
     * codes are inserted by insertPhoneticCode and cleared by clearPredefinedPhoneticCodes using a
     * plain language code string instead.
     */
    int generateAndInsertPhoneticCodes(boolean generateForUaa, long foodId, String name, AppLocale appLocale);

    void clearPredefinedFoods();

    boolean existsJobActivity(JobActivity jobActivity);

    long insertJobActivity(JobActivity jobActivity);

    void clearPredefinedPhoneticCodes(String languageCode);

    List<RecipeData> getAllRecipeData();
 
    void clearSportsCategories();

    void insertPhoneticCode(String languageCode, ContentValues phoneticCodeData);

    long insertIngredientData(IngredientData ingredientData);

    Cursor getAllJobActivitiesAsCursor();

    List<Portion> getAllUserDefinedPortions();

    void clearDailyValues(int type);

    /**
     * The flag tells whether the recipe's ingredients are stored too, replacing the stored ones.
     * updateRecipeData takes the same flag.
     */
    void insertRecipeData(RecipeData recipeData, boolean insertIngredientData);

    List<DaySummary> getAllDaySummaries(DateNoTime from, DateNoTime to);

    void deletePortionsForFood(long foodId); 

    void clearEvents();

    void deletePortion(long portionId);

    long insertDailyValue(DailyValue dailyValue);

    void replaceFoodIdInAllConsumptions(long oldFoodId, long newFoodId);

    void deleteDailyValue(DateNoTime d, int type);

    void updateConsumption(Consumption consumption);

    void insertSportsCategory(Category sportsCategory);

    boolean existsDailyValue(DailyValue dailyValue);

    List<BarcodeAssignment> getBarcodesForUploadIds(Collection<Long> list);

    void clearConsumptions();

    Map<String, String> getAllPreferenceValues();

    int setFoodFlagOfAllConsumptionsForFoodId(boolean setHideFoodFlagTo, long foodId);

    void clearRecipeData();

    void updateIngredientData(IngredientData ingredientData);

    void deleteWeightsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus);

    /**
     * Preference methods take the PreferenceKeys enum rather than a raw string, so only the
     * declared keys can be read, set or removed through them. getAllPreferenceValues instead
     * returns every pair as a String-to-String map.
     */
    void setPreferenceValue(PreferenceKeys key, String value);

    long insertTraining(Training training);

    void updateTraining(Training training);

    void deleteTraining(Training training);

    void updatePortion(Portion portion);

    int setVirtualFoodFlagOfAllIngredientDataForFoodId(boolean setHidden, long virtualFoodId);

    void updateRecipeData(RecipeData recipeData, boolean updateIngredients);

    void clearDaySummaries();

    long getNextFreeFoodId();

    Cursor getAllDaySummariesAsCursor();

    List<DailyValue> getAllDailyValues(final DateNoTime from, final DateNoTime to, final int index);

    Cursor getAllTrainingsAsCursor();

    void deleteTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus);

    /**
     * clearConsumptions and clearTrainings each have a no-argument form and a form taking a
     * DateNoTime. clearDailyValues has three forms: no argument, a DateNoTime, or an int type.
     */
    void clearConsumptions(DateNoTime date);

    List<Favorite> getAllFavorites();

    List<Favorite> getAllListsFavorites();

    DailyValue getDailyValue(long id);

    /**
     * Consumption reads take a DatabaseIdCache of Food, as do getConsumption, getAllConsumptions
     * and getFoods.
     */
    Consumption getMostRecentConsumption(long foodId, DatabaseIdCache<Food> databaseIdCache);

    void clearUserPortions();

    void clearTrainings();

    void clearTrainings(DateNoTime date);

    long insertWeight(BodyWeight weight);

    void updateWeight(BodyWeight weight);

    void clearPreferences();

    void updateDailyValue(DailyValue dailyValue);

    Cursor getAllConsumptionsAsCursor();

    BodyWeight getClosestWeightAfter(DateNoTime d);

    List<Portion> getPortionsForFood(final long foodId);

    Cursor getAllIngredientDataAsCursor();

    Cursor getAllRecipeDataAsCursor();

    long getNextFreeSportId();

    List<JobActivity> getAllJobActivities(DateNoTime fromDate, DateNoTime toDate);

    JobActivity getJobActivity(long id);

    JobActivity getJobActivity(DateNoTime date);

    DaySummary getDaySummaryForDate(DateNoTime d);

    void clearSportsFavorites();

    Consumption getConsumption(long consumptionId, DatabaseIdCache<Food> databaseIdCache);

    void clearDailyValues(DateNoTime from);

    BodyWeight getClosestWeightBefore(DateNoTime d);

    void clearListFavorites();

    void clearFavorites();

    List<Category> getAllSportsCategories();

    List<Training> getAllTrainings(DateNoTime from, DateNoTime to, DatabaseIdCache<Sport> sportDatabaseIdCache);

    void clearWeights();

    Cursor getAllListFavoritesAsCursor();

    Cursor getAllFavoritesAsCursor();

    void clearDailyValues();

    BodyWeight getWeightByDate(DateNoTime d);

    List<BodyWeight> getWeightsFromToDates(DateNoTime fromDate, DateNoTime toDate);

    List<BodyWeight> getWeightsNumberToDate(DateNoTime toDate, int count);

    BodyWeight getLatestWeight();

    List<Training> getTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus);

    List<Training> getTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus, DateNoTime fromDate, DateNoTime toDate);

    BodyWeight getOldestWeight();

    /**
     * A single weight needs a SecondaryServerStatus besides its id. Weights and trainings can also
     * be listed or deleted by that status.
     */
    BodyWeight getWeight(long id, SecondaryServerStatus secondaryServerStatus);

    void deleteRecipeData(RecipeData recipeData);

    boolean ignoreFoodIdForRecentlyUsedFoods(long foodId);

    List<BodyWeight> getWeightsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus);

    Cursor getAllDailyValuesAsCursor();

    List<RecipeData> getFavoriteLists();

    void clearBrands();

    List<Category> getAllFoodCategories();

    void clearJobActivities();

    void clearJobActivity(DateNoTime date);

    void insertBarcode(BarcodeAssignment barcode);

    long insertConsumption(Consumption consumption);

    List<RecipeData> getRecipeDataThatMatch(final String searchString, final long categoryId, final boolean includeHidden);

    void deleteBarcode(BarcodeAssignment barcode);

    long insertDaySummary(DaySummary daySummary);

    String getPreferenceValue(PreferenceKeys key);

    void insertBrands(Collection<Brand> brands);

    void clearPredefinedSports();

    void clearUserFoods();

    void clearBarcodes();

    Cursor getAllWeightsAsCursor();

    void removePreferenceValue(PreferenceKeys key);

    /**
     * getDailyValue is overloaded by long id and by date plus an int type, while getDailyValues
     * returns a list for one date.
     */
    DailyValue getDailyValue(DateNoTime d, int typeId);

    List<DailyValue> getDailyValues(DateNoTime d);

    void deleteWeight(BodyWeight b);

    List<Food> getFoodsForUploadIds(Collection<Long> uploadIdsList);

    boolean existsRecipeData(long id);

    RecipeData getRecipeData(long id);

    long insertPortion(ContentValues portion);

    long insertPortion(Portion portion);

    void deleteConsumption(long consumptionId);

    boolean existsListFavorite(long foodId);

    void insertListFavorite(Favorite favorite);

    void clearPredefinedPortions();

    List<Consumption> getAllConsumptions(Context context, DateNoTime from, DateNoTime to,
                                         DatabaseIdCache<Food> databaseIdCache, boolean includeUnknownFoods);

    void deleteDaySummary(long daySummaryId);

    void deleteListFavorite(long foodId);

    void deleteIngredientData(IngredientData newEntry);

    void updateJobActivity(JobActivity jobActivity);

    void deleteTrainingsOfSecondaryServer(SecondaryServerStatus secondaryServerStatus, DateNoTime fromDate, DateNoTime toDate);

    /**
     * Each constant carries a fixed string that getKey returns. Callers pass the constant itself
     * to getPreferenceValue, setPreferenceValue and removePreferenceValue.
     */
    enum PreferenceKeys {
        DATABASE_DATA_VERSION("databaseDataVersion"),
        DATABASE_DATA_VERSION_PHONETIC_CODES("databaseDataVersionPhoneticCodes");

        private final String key;

        PreferenceKeys(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
