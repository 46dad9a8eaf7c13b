/*
 * Declares the data layer of a food and exercise diary: foods, sports, categories, favorites,
 * barcodes, recipes and portions, body weights, daily values, day summaries, job activities,
 * events, consumptions and trainings, plus purchase checks, widget updates and secondary-server
 * downloads and deletions. Almost every operation returns void and passes its result to an
 * IDataAccessCallback whose type argument is the result type, so any work that needs the result
 * has to continue inside that callback. Most calls take the calling activity, while some take a
 * Context together with an ICcnfAppContext instead. A few members return directly or take no
 * callback, among them the addTo...Cache and clear...Cache methods that work on in-memory caches.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.bufferlog.BufferLog;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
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
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;

/**
 * Each method is declared public abstract, which an interface member is anyway, so an implementing
 * class must provide every one, including each overload, as a public method.
 */
public interface ICcnfDataAccess {

    /**
     * Returns the scheduler directly rather than through a callback, one of the few members here
     * that give back a value when called.
     */
    public abstract DataAccessScheduler getInternalScheduler();

    /**
     * Get a {@link ICcnfDatabase database} access object.
     */
    public abstract void getInternalDatabaseAccess(
            AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<ICcnfDatabase> callback);

    /**
     * Checks the purchases stored in the given {@link LicensePreferences} for validity.
     */
    public abstract void checkPurchasesInPrefsForValidity(Context context,
            final LicensePreferences licensePreferences, IDataAccessCallback<Integer> callback);

    /**
     * Checks a single purchase, identified by its product id and its product-specific data string,
     * and reports true or false through the callback; unlike checkPurchasesInPrefsForValidity it
     * needs an activity and yields a Boolean rather than an Integer.
     */
    public abstract void isPurchaseInvalid(AbstractCalneNiaActivity<?> activity,
            String productId, String productSpecificData, IDataAccessCallback<Boolean> callback);

    /**
     * Takes no filter or limit argument, so the callback gets the private foods as one list.
     */
    public abstract void getPrivateFoods(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback);

    /**
     * The next free food id is delivered as a Long through the callback, so code that creates a
     * food with that id has to run inside the callback, once the id is known.
     */
    public abstract void getNextFreeFoodId(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback);

    /**
     * Sports counterpart of getNextFreeFoodId, with the same rule that the id is only usable
     * inside the callback.
     */
    public abstract void getNextFreeSportId(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback);

    /**
     * Counts foods from the same exact-match and LIKE-match string pair that
     * getExactAndSimilarFoods takes, so a count and its list can come from the same inputs;
     * includeFoodsWithOnlyRecipe controls whether those foods are counted.
     */
    public abstract void getNumberOfFoodsThatMatch(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback, String sqlExactMatch, String sqlLikeMatch,
            boolean includeFoodsWithOnlyRecipe);

    /**
     * Category counterpart of getNumberOfFoodsThatMatch: it narrows by a category id and a user id
     * string instead of match strings, and keeps the includeFoodsWithOnlyRecipe flag.
     */
    public abstract void getNumberOfFoodsForCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback, long categoryId, String userId,
            boolean includeFoodsWithOnlyRecipe);

    /**
     * The only member whose activity parameter is bounded to ICcnfAppContext, so the caller must
     * pass an activity whose type argument implements that interface; ordering and search length
     * come from the RecentlyUsedOrder and RecentlyUsedSearchLength preference types.
     */
    public abstract void getRecentlyUsedFoods(AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
            final IDataAccessCallback<List<Food>> callback, RecentlyUsedOrder recentlyUsedOrder,
            RecentlyUsedSearchLength searchLength);

    /**
     * Sports counterpart of getRecentlyUsedFoods with the same order and search-length arguments,
     * but it accepts an activity of any type argument.
     */
    public abstract void getRecentlyUsedSports(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, RecentlyUsedOrder recentlyUsedOrder,
            RecentlyUsedSearchLength searchLength);

    /**
     * Reports the number of recipes as an Integer and takes no filter.
     */
    public abstract void getNumberOfRecipes(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback);

    /**
     * Delivers Food objects for the exact and LIKE match strings that getNumberOfFoodsThatMatch
     * counts, but it has no includeFoodsWithOnlyRecipe flag, so the two can differ for foods that
     * only have a recipe.
     */
    public abstract void getExactAndSimilarFoods(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, String sqlExactMatch,
            String sqlLikeMatch);

    /**
     * Returns the paging size directly as an int instead of through a callback.
     */
    public abstract int getFoodPagingSize();

    /**
     * Fuzzy search by a free-text filter; the IdRange collection passed with it has the same type
     * as the ranges given to getFavoriteFoods and getFoodsForBarcode.
     */
    public abstract void getFoodsThatMatchFuzzy(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, String filter, Collection<IdRange> idRanges,
            boolean includeFoodsWithOnlyRecipe);

    /**
     * Takes the favorites as an IdRange collection and an int limit, whereas
     * getNumberOfFoodsForCategory takes a user id and no ranges.
     */
    public abstract void getFoodsForCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, long categoryId, Collection<IdRange> favorites,
            boolean includeFoodsWithOnlyRecipe, int limit);

    /**
     * The useLocalImages flag goes in with the request; getAllUserDefinedSports takes the same
     * flag.
     */
    public abstract void getAllUserDefinedFoods(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, boolean useLocalImages);

    /**
     * Sports counterpart of getAllUserDefinedFoods with the same useLocalImages flag.
     */
    public abstract void getAllUserDefinedSports(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, boolean useLocalImages);

    /**
     * Filters by an IdRange collection and the includeFoodsWithOnlyRecipe flag, while
     * getFavoriteSports takes neither and has a useLocalImages flag instead.
     */
    public abstract void getFavoriteFoods(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, Collection<IdRange> idRanges,
            boolean includeFoodsWithOnlyRecipe);

    /**
     * Unlike getFavoriteFoods, this takes no IdRange collection, only the image flag.
     */
    public abstract void getFavoriteSports(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, boolean useLocalImages);

    /**
     * Looks up one sport by id with a useLocalImage flag, the same shape as getFood.
     */
    public abstract void getSport(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Sport> callback, long sportId, boolean useLocalImage);

    /**
     * Sports fuzzy search takes only a filter and the image flag; getSportsThatMatch adds a
     * category id to narrow the match.
     */
    public abstract void getSportsThatMatchFuzzy(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, String filter, boolean useLocalImages);

    /**
     * Same filter as getSportsThatMatchFuzzy, plus a long category id.
     */
    public abstract void getSportsThatMatch(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, String filter, long category,
            boolean useLocalImages);

    /**
     * Lists the sports of one category id, with no text filter.
     */
    public abstract void getSportsForCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback, long categoryId, boolean useLocalImages);

    /**
     * Single lookup by food id; for many ids in one call, getFoods delivers a map keyed by id.
     */
    public abstract void getFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Food> callback, long foodId, boolean useLocalImage);

    /**
     * Takes a Context and an ICcnfAppContext instead of an activity, so it can be called where no
     * activity is at hand; the result maps each food id to its Food.
     */
    public abstract void getFoods(Context context, ICcnfAppContext applicationContext,
            final IDataAccessCallback<Map<Long, Food>> callback, List<Long> foodIds,
            boolean useLocalImages);

    /**
     * The result is a List, so one barcode can yield several foods; limit caps how many, and
     * getBarcodesForFood goes the other way.
     */
    public abstract void getFoodsForBarcode(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, String barcode, Collection<IdRange> idRanges,
            boolean includeFoodsWithOnlyRecipe, int limit);

    /**
     * Reverse of getFoodsForBarcode: the barcodes of one food arrive as a Set<String>, so each
     * barcode appears at most once.
     */
    public abstract void getBarcodesForFood(AbstractCalneNiaActivity<?> activity,
        final IDataAccessCallback<Set<String>> callback, long foodId);

    /**
     * Brands come back as a Collection rather than a List, so callers should not rely on any
     * order.
     */
    public abstract void getAllBrands(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Collection<Brand>> callback);

    /**
     * Takes nothing beyond the callback; getOldestWeight is the counterpart at the other end.
     */
    public abstract void getLatestWeight(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback);

    /**
     * Counterpart of getLatestWeight, also with no arguments beyond the callback.
     */
    public abstract void getOldestWeight(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback);

    /**
     * Looks for the nearest weight before one date; getClosestWeightsBefore is the batch form for
     * a set of dates.
     */
    public abstract void getClosestWeightBefore(AbstractCalneNiaActivity<?> activity,
        final IDataAccessCallback<BodyWeight> callback, DateNoTime date);

    /**
     * Looks for the nearest weight after one date; getClosestWeightsAfter is the batch form.
     */
    public abstract void getClosestWeightAfter(AbstractCalneNiaActivity<?> activity,
        final IDataAccessCallback<BodyWeight> callback, DateNoTime date);

    /**
     * Range query where, going by the parameter names, the earlier date goes in smallerDate and
     * the later one in largerDate.
     */
    public abstract void getWeightsFromToDates(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<BodyWeight>> callback, DateNoTime smallerDate,
            DateNoTime largerDate);

    /**
     * Takes an upper date, biggestDate, and a count, number, instead of the two dates that
     * getWeightsFromToDates takes.
     */
    public abstract void getWeightsNumberToDate(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<BodyWeight>> callback, DateNoTime biggestDate, int number);

    /**
     * exactMatch chooses between a weight on exactly this date and a looser match;
     * getWeightsByDates is the batch form with the same flag.
     */
    public abstract void getWeightByDate(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback, DateNoTime date, boolean exactMatch);

    /**
     * Looks up the category of one food by food id; getSportsCategory does the same for a sport
     * id.
     */
    public abstract void getFoodCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Category> callback, long foodId);

    /**
     * Sports counterpart of getFoodCategory, keyed by sport id.
     */
    public abstract void getSportsCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Category> callback, long sportId);

    /**
     * Delivers a raw Cursor rather than objects, filtered by the given string; as with any Android
     * Cursor, the code that receives it should close it when done, or its database resources stay
     * open.
     */
    public abstract void getAllFoodNamesAsCursor(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Cursor> callback, String filter);

    /**
     * Another Cursor result, so the same closing rule applies to the receiver.
     */
    public abstract void getAllWeightsAsCursor(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Cursor> callback);

    /**
     * Cursor over the daily values; the receiver must close it like any other Cursor.
     */
    public abstract void getAllDailyValuesAsCursor(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Cursor> callback);

    /**
     * Cursor over the events; the receiver must close it like any other Cursor.
     */
    public abstract void getAllEventsAsCursor(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Cursor> callback);

    /**
     * Lists every food category without a parent filter; getChildrenForFoodCategory narrows the
     * list to one parent id.
     */
    public abstract void getAllFoodCategories(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Category>> callback);

    /**
     * Sports counterpart of getAllFoodCategories.
     */
    public abstract void getAllSportsCategories(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Category>> callback);

    /**
     * Only the children of the given parent id, rather than the whole tree that
     * getAllFoodCategories gives.
     */
    public abstract void getChildrenForFoodCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Category>> callback, long parentId);

    /**
     * Sports counterpart of getChildrenForFoodCategory.
     */
    public abstract void getChildrenForSportsCategory(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Category>> callback, long parentId);

    /**
     * The insert reports a Long, whereas updateWeight and deleteWeight report Void.
     */
    public abstract void insertWeight(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback, BodyWeight bodyWeight);

    /**
     * Existence checks report a Boolean instead of loading the whole object.
     */
    public abstract void existsFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, long foodId);

    /**
     * Checks a food favorite by its id; areFoodFavorites checks many foods in one call.
     */
    public abstract void existsFoodFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, long favoriteFoodId);

    /**
     * Sports counterpart of existsFoodFavorite.
     */
    public abstract void existsSportsFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, long favoriteSportsId);

    /**
     * Batch form of existsFoodFavorite that takes Food objects instead of ids and reports a
     * List<Boolean>.
     */
    public abstract void areFoodFavorites(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Boolean>> callback, Collection<Food> foods);

    /**
     * Sports counterpart of areFoodFavorites.
     */
    public abstract void areSportsFavorites(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Boolean>> callback, Collection<Sport> sports);

    /**
     * Insert with a replace flag; the outcome comes back as a Boolean.
     */
    public abstract void insertFoodFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, Favorite favorite, boolean replace);

    /**
     * Sports counterpart of insertFoodFavorite with the same replace flag.
     */
    public abstract void insertSportsFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, Favorite favorite, boolean replace);

    /**
     * Removes one favorite by id, while clearFoodFavorites removes all of them.
     */
    public abstract void deleteFoodFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long id);

    /**
     * Takes no id, so it covers every food favorite rather than one.
     */
    public abstract void clearFoodFavorites(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Removes one sports favorite by id.
     */
    public abstract void deleteSportsFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long id);

    /**
     * Covers every sports favorite; deleteSportsFavorite removes a single one.
     */
    public abstract void clearSportFavorites(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Takes a user string and a replace flag and reports a Boolean, whereas updateFood takes only
     * the Food and reports Void.
     */
    public abstract void insertFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, Food food, String user, boolean replace);

    /**
     * Update takes only the Food and reports Void.
     */
    public abstract void updateFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, Food food);

    /**
     * Unlike insertFood, it has neither a user string nor a replace flag.
     */
    public abstract void insertSport(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, Sport sport);

    /**
     * Update takes only the Sport and reports Void.
     */
    public abstract void updateSport(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, Sport sport);

    /**
     * Deletes by the whole BodyWeight object rather than by an id.
     */
    public abstract void deleteWeight(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, BodyWeight bodyWeight);

    /**
     * Update passes the whole BodyWeight and reports Void.
     */
    public abstract void updateWeight(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, BodyWeight bodyWeight);

    /**
     * Takes no date, so it covers all stored weights.
     */
    public abstract void clearWeights(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * The existence check takes a full DailyValue, not a date and type.
     */
    public abstract void existsDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, DailyValue dailyValue);

    /**
     * First of two overloads: this one selects by date plus an int daily value type, the next by a
     * long id.
     */
    public abstract void getDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<DailyValue> callback, DateNoTime date, int dailyValueType);

    /**
     * Second overload, selecting by id instead of by date and type.
     */
    public abstract void getDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<DailyValue> callback, long id);

    /**
     * All daily values for one date, with no type argument to narrow them.
     */
    public abstract void getDailyValues(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<DailyValue>> callback, DateNoTime date);

    /**
     * Range query between two dates, narrowed to one int type.
     */
    public abstract void getAllDailyValues(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<DailyValue>> callback, DateNoTime dateFrom,
            DateNoTime dateTo, int dailyValueType);

    /**
     * Insert reports a Long, while updateDailyValue reports Void.
     */
    public abstract void insertDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback, DailyValue dailyValue);

    /**
     * Update passes the whole DailyValue and reports Void.
     */
    public abstract void updateDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, DailyValue dailyValue);

    /**
     * Deletes by date and int type rather than by id.
     */
    public abstract void deleteDailyValue(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, DateNoTime dateNoTime, int type);

    /**
     * First of three clearDailyValues overloads: this one takes no extra argument, the next
     * narrows by int type and the third by date.
     */
    public abstract void clearDailyValues(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Overload that narrows the clearing to one int type.
     */
    public abstract void clearDailyValues(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, int type);

    /**
     * Overload that narrows the clearing to one date.
     */
    public abstract void clearDailyValues(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, DateNoTime dateNoTime);

    /**
     * Day summaries for a range between two dates.
     */
    public abstract void getAllDaySummaries(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<DaySummary>> callback, DateNoTime dateFrom,
            DateNoTime dateTo);

    /**
     * One summary for a single date.
     */
    public abstract void getDaySummaryForDate(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<DaySummary> callback, DateNoTime date);

    /**
     * Deletes a day summary by its id.
     */
    public abstract void deleteDaySummary(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long id);

    /**
     * Takes no id or date, so it covers all day summaries.
     */
    public abstract void clearDaySummaries(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * List favorites are addressed by id like food favorites, but their insert has a shortCut flag
     * instead of replace.
     */
    public abstract void existsListFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, long id);

    /**
     * The shortCut flag takes the place of the replace flag used by insertFoodFavorite.
     */
    public abstract void insertListFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, Favorite favorite, boolean shortCut);

    /**
     * Removes one list favorite by id.
     */
    public abstract void deleteListFavorite(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long id);

    /**
     * Takes no id, so it covers every list favorite.
     */
    public abstract void clearListFavorites(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Takes the same shortCut flag as insertListFavorite but reports Void rather than a Boolean.
     */
    public abstract void insertBarcode(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, BarcodeAssignment barcodeAssignment,
            boolean shortCut);

    /**
     * The existence check takes the whole BarcodeAssignment.
     */
    public abstract void existsBarcode(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, BarcodeAssignment barcodeAssignment);

    /**
     * Takes no id, so it covers all user foods.
     */
    public abstract void clearUserFoods(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Takes no id, so it covers all user sports.
     */
    public abstract void clearUserSports(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Takes no id, so it covers all user portions.
     */
    public abstract void clearUserPortions(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Takes no id, so it covers all barcodes.
     */
    public abstract void clearBarcodes(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Recipe data is addressed by food id here and in getRecipeData, but by the RecipeData object
     * in insert, update and delete.
     */
    public abstract void existsRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, long foodId);

    /**
     * Loads the recipe data for a food id.
     */
    public abstract void getRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<RecipeData> callback, long foodId);

    /**
     * Insert with a replace flag, reporting a Boolean.
     */
    public abstract void insertRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Boolean> callback, RecipeData recipeData, boolean replace);

    /**
     * Unlike the other updates, this one also takes a replace flag.
     */
    public abstract void updateRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, RecipeData recipeData, boolean replace);

    /**
     * Deletes by the RecipeData object rather than by a food id.
     */
    public abstract void deleteRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, RecipeData object);

    /**
     * Takes no id, so it covers all recipe data.
     */
    public abstract void clearRecipeData(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback);

    /**
     * Single insert reporting a Long; insertPortions is the list form and reports a List<Long>.
     */
    public abstract void insertPortion(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback, Portion p);

    /**
     * List form of insertPortion.
     */
    public abstract void insertPortions(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Long>> callback, List<Portion> portions);

    /**
     * Update passes the whole Portion and reports Void.
     */
    public abstract void updatePortion(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, Portion portion);

    /**
     * Portions for the given id; getVirtualPortionsFromRecipe serves recipes treated as virtual
     * foods.
     */
    public abstract void getPortionsForFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Portion>> callback, long recipeId);

    /**
     * Removes every portion of one food, while deletePortion removes a single one by portion id.
     */
    public abstract void deletePortionsForFood(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long foodId);

    /**
     * Removes one portion by its own id.
     */
    public abstract void deletePortion(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> callback, long portionId);

    /**
     * Job activities between two dates, delivered as a list.
     */
    public abstract void getAllJobActivities(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<JobActivity>> jobActivitiesCallback, DateNoTime dateFrom, DateNoTime dateTo);

    /**
     * Looks up a job activity by date rather than by id.
     */
    public abstract void getJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<JobActivity> jobActivityCallback, DateNoTime date);

    /**
     * Insert reports a Long, while updateJobActivity reports Void.
     */
    public abstract void insertJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> jobActivityCallback, JobActivity jobActivity);

    /**
     * Update passes the whole JobActivity and reports Void.
     */
    public abstract void updateJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> voidCallback, JobActivity jobActivity);

    /**
     * The singular clearJobActivity takes one date, while clearJobActivities covers all of them.
     */
    public abstract void clearJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> voidCallback, DateNoTime jobActivityDate);

    /**
     * Takes no date, so it covers every job activity.
     */
    public abstract void clearJobActivities(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> voidCallback);

    /**
     * Inserts an {@link Event}.
     *
     * @param event The {@link Event} to insert.
     */
    public abstract void insertEvent(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> insertEventCallback, final Event event);

    /**
     * Updates an {@link Event}.
     *
     * @param event The {@link Event} to update.
     */
    public abstract void updateEvent(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> updateEventCallback, final Event event);

    /**
     * Deletes an {@link Event}.
     *
     * @param id The {@link Event}'s id.
     */
    public abstract void deleteEvent(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> deleteEventCallback, final long id);

    /**
     * Clears all {@link Event Events}.
     */
    public abstract void clearEvents(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> clearEventsCallback);

    /**
     * Retrieves the latest {@link Event} of the given types.
     */
    public abstract void getLatestEvent(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> eventCallback,
            final EventTypes eventTypes);

    /**
     * Retrieves the oldest {@link Event} of the given types.
     */
    public abstract void getOldestEvent(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> eventCallback, final EventTypes eventTypes);

    /**
     * Retrieves an {@link Event} for the given {@link DateNoTime}.
     *
     * @param date The date the {@link Event} is for.
     * @param exactMatch Indicates if the exact date has to match or not.
     */
    public abstract void getEventByDate(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> eventCallback, final DateNoTime date,
            final EventTypes eventTypes, boolean exactMatch);

    /**
     * Retrieves the closest {@link Event} before the given {@link DateNoTime}.
     *
     * @param date The date before which the closest {@link Event} is to be found.
     */
    public abstract void getClosestEventBefore(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> eventCallback, final DateNoTime date,
            final EventTypes eventTypes);

    /**
     * Retrieves the closest {@link Event} after the given {@link DateNoTime}.
     *
     * @param date The date after which the closest {@link Event} is to be found.
     */
    public abstract void getClosestEventAfter(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> eventCallback, final DateNoTime date,
            final EventTypes eventTypes);

    /**
     * Retrieves the closest {@link Event Events} before the given {@link DateNoTime DateNoTimes}.
     *
     * @param dates The dates before which the closest {@link Event Events} are to be found.
     */
    public abstract void getClosestEventsBefore(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, Event>> eventsCallback, final Set<DateNoTime> dates,
            final EventTypes eventTypes);

    /**
     * Retrieves the closest {@link Event Events} after the given {@link DateNoTime DateNoTimes}.
     *
     * @param dates The dates after which the closest {@link Event Events} are to be found.
     */
    public abstract void getClosestEventsAfter(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, Event>> eventsCallback, final Set<DateNoTime> dates,
            final EventTypes eventTypes);

    /**
     * Retrieves the {@link Event Events} for the given {@link DateNoTime DateNoTimes}.
     *
     * @param dates The dates the {@link Event Events} are for.
     * @param exactMatch Indicates if the exact dates have to match or not.
     */
    public abstract void getEventsByDates(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, Event>> eventsCallback, final Set<DateNoTime> dates,
            final EventTypes eventTypes, boolean exactMatch);

    /**
     * Batch form of getClosestWeightBefore: a Set of dates goes in and a Map keyed by DateNoTime
     * comes out, and since the input is a Set each date is asked for only once.
     */
    public abstract void getClosestWeightsBefore(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, BodyWeight>> weightsCallback,
            final Set<DateNoTime> dates);

    /**
     * Batch form of getClosestWeightAfter, with the same Set-in, Map-out shape.
     */
    public abstract void getClosestWeightsAfter(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, BodyWeight>> weightsCallback,
            final Set<DateNoTime> dates);

    /**
     * Batch form of getWeightByDate with the same exactMatch flag, which applies to every date in
     * the set.
     */
    public abstract void getWeightsByDates(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Map<DateNoTime, BodyWeight>> weightsCallback,
            final Set<DateNoTime> dates, boolean exactMatch);

    /**
     * Takes an upper date and a maximum count plus EventTypes, the event counterpart of
     * getWeightsNumberToDate.
     */
    public abstract void getEventsNumberToDate(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Event>> eventsCallback, final DateNoTime maxDate,
            final int maxCount, EventTypes eventTypes);

    /**
     * Events between a minimum and a maximum date, narrowed by EventTypes.
     */
    public abstract void getEventsFromToDates(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Event>> eventsCallback, final DateNoTime minDate,
            final DateNoTime maxDate, EventTypes eventTypes);

    /**
     * Matches virtual foods by filter and category id, with the includeFoodsWithOnlyRecipe flag.
     */
    public abstract void getVirtualFoodsThatMatch(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback, String filter, long categoryId,
            boolean includeFoodsWithOnlyRecipe);

    /**
     * Creates a "virtual" {@link Food} from a {@link RecipeData recipe's} id.
     *
     * @param recipeId The {@link RecipeData recipe's} id.
     * @param cacheOnly If set, only the cache is looked at; a miss loads nothing.
     */
    public abstract void getVirtualFoodFromRecipe(Context context,
            ICcnfAppContext applicationContext, final IDataAccessCallback<Food> callback,
            long recipeId, boolean cacheOnly);

    /**
     * Creates a "virtual" {@link Food} from a {@link RecipeData recipe}.
     *
     * @param recipe The {@link RecipeData recipe}.
     */
    public abstract void getVirtualFoodFromRecipe(Context context,
            ICcnfAppContext applicationContext, final IDataAccessCallback<Food> callback,
            RecipeData recipe);

    /**
     * Batch form of the id-based getVirtualFoodFromRecipe: a collection of recipe ids goes in and
     * a Map keyed by Long comes out, with the same cacheOnly flag.
     */
    public abstract void getVirtualFoodsFromRecipe(Context context,
             ICcnfAppContext applicationContext, final IDataAccessCallback<Map<Long, Food>> callback,
             Collection<Long> recipeIds, boolean cacheOnly);
    /**
     * Gets the {@link Portion Portions} for a "virtual" {@link Food} (recipe).
     *
     * @param recipeId The id of the "virtual" {@link Food} (recipe).
     * @param cacheOnly If set, only the cache is looked at; a miss loads nothing.
     */
    public abstract void getVirtualPortionsFromRecipe(
            AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Portion>> callback, long recipeId, boolean cacheOnly);

    /**
     * Takes no callback and puts a Food into the virtual food cache;
     * clearVirtualFoodAndPortionCache empties that cache.
     */
    public abstract void addToVirtualFoodCache(Food food);

    /**
     * Portion counterpart of addToVirtualFoodCache, with no callback.
     */
    public abstract void addToVirtualPortionCache(Portion portion);

    /**
     * Retrieves all {@link Consumption Consumptions} and {@link Training Trainings} between two
     * {@link DateNoTime DateNoTimes}.
     */
    public abstract void getAllConsumptionsAndTrainings(final Context context,
             ICcnfAppContext applicationContext,
            IDataAccessCallback<List<IIdProvider>> allConsumptionsAndTrainingsCallback,
            final DateNoTime dateTimeFrom, final DateNoTime dateTimeTo, final double currentWeight,
            final boolean profileDataValid, final BufferLog log);

    /**
     * Retrieves a {@link Consumption} from the database.
     *
     * @param id The id of the {@link Consumption}.
     */
    public abstract void getConsumption(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Consumption> consumptionCallback, final long id);

    /**
     * Most recent consumption of one food id.
     */
    public abstract void getMostRecentConsumption(AbstractCalneNiaActivity<?> activity,
        final IDataAccessCallback<Consumption> consumptionCallback, final long foodId);

    /**
     * Inserts a {@link Consumption} into the database.
     *
     * @param consumption The {@link Consumption} to insert.
     */
    public abstract void insertConsumption(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> insertConsumptionCallback, final Consumption consumption);

    /**
     * Inserts a list of {@link Consumption Consumptions} into the database.
     *
     * @param consumptions The {@link Consumption Consumptions} to insert.
     */
    public abstract void insertConsumptions(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Long>> insertConsumptionsCallback,
            final List<Consumption> consumptions);

    /**
     * Updates a {@link Consumption} in the database.
     *
     * @param consumption The {@link Consumption} to update.
     */
    public abstract void updateConsumption(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> updateConsumptionCallback, final Consumption consumption);

    /**
     * Deletes a {@link Consumption} from the database.
     *
     * @param id The {@link Consumption}'s id.
     */
    public abstract void deleteConsumption(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> deleteConsumptionCallback, final long id);

    /**
     * Deletes a list of {@link Consumption Consumptions} from the database.
     *
     * @param consumptions The {@link Consumption Consumptions} to delete.
     */
    public abstract void deleteConsumptions(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> deleteConsumptionsCallback,
            final List<Consumption> consumptions);

    /**
     * Clears all {@link Consumption Consumptions} from the database.
     */
    public abstract void clearConsumptions(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> clearConsumptionsCallback);

    /**
     * Inserts a {@link Training} into the database.
     *
     * @param training The {@link Training} to insert.
     */
    public abstract void insertTraining(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> insertTrainingCallback, final Training training);

    /**
     * Inserts a list of {@link Training Trainings} into the database.
     *
     * @param trainings The {@link Training Trainings} to insert.
     */
    public abstract void insertTrainings(final Context context,
             ICcnfAppContext applicationContext,
            final IDataAccessCallback<List<Long>> insertTrainingsCallback, final List<Training> trainings);

    /**
     * Updates a {@link Training} in the database.
     *
     * @param training The {@link Training} to update.
     */
    public abstract void updateTraining(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> updateTrainingCallback, final Training training);

    /**
     * Deletes a {@link Training} from the database.
     *
     * @param training The {@link Training} to delete.
     */
    public abstract void deleteTraining(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> deleteTrainingCallback, final Training training);

    /**
     * Deletes a list of {@link Training Trainings} from the database.
     *
     * @param trainings The {@link Training Trainings} to delete.
     */
    public abstract void deleteTrainings(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> deleteTrainingsCallback, final List<Training> trainings);

    /**
     * Clears all {@link Training Trainings} from the database.
     */
    public abstract void clearTrainings(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> clearTrainingsCallback);

    /**
     * Clears all {@link Consumption Consumptions} and {@link Training trainings} for a given {@link DateNoTime date}.
     *
     * @param dateNoTime The date to clear {@link Consumption Consumptions} and {@link Training trainings} for.
     */
    public abstract void clearConsumptionsAndTrainings(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Void> clearConsumptionsAndTrainingsCallback,
            DateNoTime dateNoTime);

    /**
     * Retrieves a {@link Training} from the database.
     *
     * @param id The id of the {@link Training}.
     */
    public abstract void getTraining(AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Training> trainingCallback, final long id,
            SecondaryServerStatus secondaryServerStatus);

    /**
     * Updates the widgets.
     */
    public abstract void updateWidgets(Application application, Context context,
            ICcnfAppContext applicationContext);

    /**
     * Takes no callback and empties the food category cache.
     */
    public abstract void clearFoodCategoryCache();

    /**
     * Takes no callback and empties the food cache.
     */
    public abstract void clearFoodCache();

    /**
     * One call empties both the virtual food cache and the virtual portion cache that
     * addToVirtualFoodCache and addToVirtualPortionCache fill.
     */
    public abstract void clearVirtualFoodAndPortionCache();

    /**
     * Takes no callback and empties the sports category cache.
     */
    public abstract void clearSportsCategoryCache();

    /**
     * Takes no callback and empties the sport cache.
     */
    public abstract void clearSportCache();

    /**
     * Takes no callback and empties the trainings cache.
     */
    public abstract void clearTrainingsCache();

    /**
     * Takes no callback; addToBodyWeightCache adds entries to the same cache.
     */
    public abstract void clearBodyWeightCache();

    /**
     * Downloads all daily values from the secondary server.
     */
    public abstract void downloadAllDailyValues(Context context,
            final ICcnfAppContext applicationContext,
            final IDataAccessCallback<List<DailyValue>> callback, boolean forceUpdate);


    /**
     * Weight-diary download taking a reloadWeights flag and a BufferLog named weightIO; the
     * weights reach the callback as a list.
     */
    public abstract void downloadWeightDiary(Context context,
            final ICcnfAppContext applicationContext,
            final IDataAccessCallback<List<BodyWeight>> downloadCallback, boolean reloadWeights,
            BufferLog weightIO);

    /**
     * Deletes data of the given types from the secondary server.
     *
     * @param callback The callback that is triggered when the data deletion is complete.
     */
    public abstract void deleteSecondaryServerData(Context applicationContext,
            IDataAccessCallback<Void> callback,
            Set<SecondaryServerStatus> dataTypesToDelete, boolean deleteFromLocalServer,
            boolean deleteFromRemoteServer);

    /**
     * Changes the "secondary server status" of a certain {@link BodyWeight}.
     *
     * @param weight The {@link BodyWeight} to change the status for.
     * @param secondaryServerStatus The secondary server status to set for the
     *        {@link BodyWeight}.
     */
    public abstract void setWeightSecondaryServerStatus(Context context,
             final IDataAccessCallback<Long> callback, BodyWeight weight,
            SecondaryServerStatus secondaryServerStatus, boolean secondaryServerIdShouldBeOverwritten);

    /**
     * Takes no callback; clearBodyWeightCache empties this cache.
     */
    public abstract void addToBodyWeightCache(BodyWeight bodyWeight);

    /**
     * Food search with the most options: search text and category id, an IdRange collection of
     * favorites and one of food ids to exclude, a flag for categories below the recipe category,
     * sort criteria as strings, a result cap and whether search terms are joined with AND.
     */
    public abstract void getFoodsThatMatch(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<List<Food>> callback, String searchText, long categoryId,
            Collection<IdRange> favorites, Collection<IdRange> excludeFoodIds,
            boolean categoriesBelowRecipeCategory, List<String> sortCriteria,
            final int maxResults, boolean useAndInSearch);

    /**
     * Takes no callback and empties the job activity cache.
     */
    public abstract void clearJobActivityCache();

    /**
     * Takes no callback; addToEventCache fills the same cache.
     */
    public abstract void clearEventCache();

    /**
     * Adds an event under an explicitly given date key; the single-argument overload below takes
     * only the event.
     */
    public abstract void addToEventCache(DateNoTime date, Event event);

    /**
     * Overload that takes only the event, with no separate date key.
     */
    public abstract void addToEventCache(Event event);
}
