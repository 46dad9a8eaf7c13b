/*
 * Implements the app's data access on top of a local database. Each public operation wraps its
 * database call in a read or write task, hands the task to one shared DataAccessScheduler, and
 * returns at once; the caller's IDataAccessCallback receives what the task's fetchData returns. In
 * front of the database sit in-memory caches for foods, sports, categories, body weights, job
 * activities, events, and recipe-derived virtual foods and portions. Getters consult these caches
 * first and answer directly on a hit, while writes patch, drop or empty entries so later reads go
 * back to the database. Recipes are turned into virtual foods and portions by chaining several
 * asynchronous calls, with counters that release the outer callback only after every sub-request
 * has answered. Daily-value reads and the insert and update are gated on pro features, and
 * getDatabase returns null until setDatabase has stored a handle.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseDateNoTimeCache;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.widget.FreeWidgetUpdateWorker;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodNameComparator;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import org.calnenia.ccnf.common.io.database.util.RecentlyUsedObject;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.android.common.util.bufferlog.BufferLog;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import android.database.Cursor;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import android.database.SQLException;
import android.util.Pair;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import app.dataload.RecipePurineCalculator;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.schedule.AbstractDataAccessTask;
import org.calnenia.ccnf.common.gui.widget.FreeWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.ProEnergyWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.ProEnergyWidgetUpdateWorker;
import org.calnenia.ccnf.common.gui.widget.ProMacroWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.ProMacroWidgetUpdateWorker;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;

/**
 * Data access backed by the local database, with caches for frequently used data.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

    /**
     * Log tag for the error logs of the recently-used food lookups; several other log calls in
     * this class spell out the class name as a literal or through getSimpleName instead.
     */
    private static final String TAG = "CcnfLocalDatabaseAccess";

   /**
    * Constructor arguments for the caches declared below; the two sports-related caches get the
    * inline value 10 + 20 instead of a named constant.
    */
   private static final int                        CACHE_SIZE_FOOD                     = 150;
   private static final int                        CACHE_SIZE_FOOD_CATEGORY            = 120;
   private static final int                        CACHE_SIZE_BODY_WEIGHT              = 100;
   private static final int                        CACHE_SIZE_JOB_ACTIVITY             = 100;
   private static final int                        CACHE_SIZE_EVENT                    = 60;
   /**
    * The two recipe-derived caches get the largest values here, 400 each, and are looked up by
    * recipe id rather than by food id.
    */
   private static final int                        CACHE_SIZE_FOOD_VIRTUAL             = 400;
   private static final int                        CACHE_SIZE_PORTION_VIRTUAL          = 400;

    /**
     * Food cache looked up by food id. getFood, existsFood and getFoods read it on the calling
     * thread, and it is handed into database queries such as getFoods, getConsumption,
     * getAllConsumptions, getMostRecentConsumption, getFoodsForBarcode and the fuzzy search.
     * updateFood patches an entry before its write is queued, and clearUserFoods empties it after
     * the database clear.
     */
    private final DatabaseIdCache<Food> foodCache = new DatabaseIdCache<>(CACHE_SIZE_FOOD);
    /**
     * Sport cache looked up by sport id. getSport fills it when withCache is set, updateSport
     * patches it at call time, and clearUserSports empties it. The recently-used, fuzzy-search and
     * training queries receive it as an argument.
     */
    private final DatabaseIdCache<Sport> sportCache = new DatabaseIdCache<>(10 + 20);
    /**
     * Food-category cache, filled only by getFoodCategory after a database hit; no write in this
     * class removes single entries, and only clearFoodCategoryCache empties it.
     */
    private final DatabaseIdCache<Category> foodCategoryCache = new DatabaseIdCache<>(CACHE_SIZE_FOOD_CATEGORY);
    /**
     * Sports-category cache, filled by getSportsCategory after a database hit and emptied by
     * clearSportsCategoryCache.
     */
    private final DatabaseIdCache<Category> sportsCategoryCache = new DatabaseIdCache<>(10 + 20);
    
    /**
     * Body-weight cache keyed by date. Date reads fill it when useCache is set. Every weight write
     * in this class (insert, update, delete, clear, status change, secondary-server delete)
     * empties the whole cache instead of patching one entry, so the next read goes back to the
     * database.
     */
    private final DatabaseDateNoTimeCache<BodyWeight> bodyWeightCache = new DatabaseDateNoTimeCache<>(CACHE_SIZE_BODY_WEIGHT);
    /**
     * Job-activity cache keyed by date. insertJobActivity and updateJobActivity put the entry in
     * at call time, before their database task runs. getJobActivity fills it after a database hit,
     * and clearJobActivity and clearJobActivities remove entries inside their tasks.
     */
    private final DatabaseDateNoTimeCache<JobActivity> jobActivityCache = new DatabaseDateNoTimeCache<>(CACHE_SIZE_JOB_ACTIVITY);
    /**
     * Event cache, looked up by date and event type. Single-date and batch lookups fill it when
     * useCache is set; insertEvent, updateEvent, deleteEvent and clearEvents empty it completely
     * after their database change.
     */
    private final DatabaseEventCache eventCache = new DatabaseEventCache(CACHE_SIZE_EVENT);
    /**
     * Package-private, so other classes in this package can reach it. Looked up by recipe id:
     * getVirtualFoodFromRecipe answers a hit directly, addToVirtualFoodCache adds entries, and
     * deleting, updating or clearing recipe data removes the matching entries at call time.
     */
    final DatabaseIdCache<Food> virtualFoodCache = new DatabaseIdCache<>(CACHE_SIZE_FOOD_VIRTUAL);
    /**
     * Also package-private and looked up by recipe id. getVirtualPortionsFromRecipe stores the
     * serving portion it computes here, and the same recipe operations that drop virtual foods
     * also drop these entries.
     */
    final DatabaseIdCache<Portion> virtualPortionCache = new DatabaseIdCache<>(CACHE_SIZE_PORTION_VIRTUAL);

    /**
     * The single scheduler through which every task of this class is queued; it is created once in
     * the constructor and exposed through getInternalScheduler.
     */
    private final DataAccessScheduler scheduler;
    /**
     * Widget workers are created lazily inside the updateWidgets task, only when at least one
     * widget of their kind exists, and are then reused by later updates.
     */
    private FreeWidgetUpdateWorker freeWidgetUpdateWorker;
    /**
     * Declared as FreeWidgetUpdateWorker, although updateWidgets assigns a
     * ProMacroWidgetUpdateWorker; the compiler accepts this only because that class is a subtype.
     * The same holds for the energy worker below.
     */
    private FreeWidgetUpdateWorker proMacroWidgetUpdateWorker;
    private FreeWidgetUpdateWorker proEnergyWidgetUpdateWorker;
    /**
     * Database handle; null until setDatabase stores one, and getDatabase returns it as is.
     */
    private ICcnfDatabase db;

    /**
     * Only the scheduler is set up here; the database must be supplied afterwards through
     * setDatabase.
     */
    public CcnfLocalDatabaseAccess(Context context, CcnfPreferences prefs) {
        this.scheduler = new DataAccessScheduler(context, prefs);
    }

    /**
     * Lets other code prime the event cache with an event it already holds, so a later
     * getEventByDate or getEventsByDates with useCache set can answer without a database task.
     */
    @Override
    public void addToEventCache(final Event event) {
        this.eventCache.add(event);
    }

    /**
     * Variant that stores the event under a date chosen by the caller.
     */
    @Override
    public void addToEventCache(final DateNoTime date, final Event event) {
        this.eventCache.add(date, event);
    }

    /**
     * Deletes all daily values in one write task. Unlike the daily-value reads, insert and update,
     * no pro-feature check happens here. The callback receives null as the task result.
     */
    @Override
    public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
        // The method returns as soon as the task is queued; fetchData runs later on the
        // scheduler's side, with the database handle the scheduler passes in.
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
            @Override
            protected Void fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                db.clearDailyValues();
                return null;
            }
        });
    }

    /**
     * Deletes the daily values with one data id, using the same write-task pattern as above.
     */
    @Override
    public void clearDailyValues(AbstractCalneNiaActivity<?> activity,
                                 IDataAccessCallback<Void> callback, final int dataId) {
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
            @Override
            protected Void fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                db.clearDailyValues(dataId);
                return null;
            }
        });
    }

    /**
     * Deletes the daily values of a single date.
     */
    @Override
    public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, final DateNoTime date) {
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
            @Override
            protected Void fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                db.clearDailyValues(date);
                return null;
            }
        });
    }

    /**
     * Loads the daily value for one food. When isProVersion reports false for the three pro
     * features, no task is queued and the callback receives null. Callers therefore see the same
     * answer as for a food without a stored value.
     */
    @Override
    public void getDailyValue(AbstractCalneNiaActivity<?> activity, 
            IDataAccessCallback<DailyValue> callback, final long foodId) {
        final ICcnfAppContext appCtx = (ICcnfAppContext) activity.getAppContext();
        if (!appCtx.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            // Delivery rule used throughout this class. If the callback asks for the UI thread and
            // the current thread is not the main looper's thread, onSuccess is posted to the main
            // looper. Otherwise it is called directly, before this method returns: that covers
            // being on the main thread already and callbacks that do not care about the thread.
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(null);
                    }
                });
            } else {
                callback.onSuccess(null);
            }
            return;
        }

        // Pro path: a read task fetches the value by food id and passes the database's answer to
        // the callback unchanged.
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<DailyValue>(activity, callback, this) {
            @Override
            protected DailyValue fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                return db.getDailyValue(foodId);
            }
        });
    }

    /**
     * Same pro gate and null answer as the food-id variant, but the value is looked up by date and
     * data id.
     */
    @Override
    public void getDailyValue(AbstractCalneNiaActivity<?> activity, 
            IDataAccessCallback<DailyValue> callback, final DateNoTime date, final int dataId) {
        final ICcnfAppContext appCtx = (ICcnfAppContext) activity.getAppContext();
        if (!appCtx.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(null);
                    }
                });
            } else {
                callback.onSuccess(null);
            }
            return;
        }

        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<DailyValue>(activity, callback, this) {
            @Override
            protected DailyValue fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                return db.getDailyValue(date, dataId);
            }
        });
    }

    /**
     * Returns the handle stored by setDatabase, or null before that call.
     */
    @Override
    public ICcnfDatabase getDatabase() {
        return this.db;
    }

    /**
     * Resolves a recipe id to its virtual food, checking the cache first. On a miss without
     * cacheOnly, the recipe data is loaded through the app's data access and passed to the
     * RecipeData overload, which builds the food and answers the same callback. The Context is
     * narrowed to an AbstractCalneNiaActivity where possible, because getRecipeData accepts only
     * that type; any other Context becomes null.
     */
    @Override
    public void getVirtualFoodFromRecipe(Context activity, final ICcnfAppContext appCtx, final IDataAccessCallback<Food> callback, 
            final long recipeId, final boolean cacheOnly) {
        final AbstractCalneNiaActivity<?> activityIfPossible = (activity instanceof AbstractCalneNiaActivity<?>)
                ? ((AbstractCalneNiaActivity<?>) activity) : null;

        // --------------------
        // check caches
        // --------------------
        Food result = CcnfLocalDatabaseAccess.this.virtualFoodCache.get(recipeId);

        // A cache hit is returned directly. On a miss with cacheOnly set, no recipe is loaded and
        // the callback receives null.
        if ((result == null) && !cacheOnly) {
            // --------------------
            // get raw recipe data
            // --------------------
            IDataAccessCallback<RecipeData> recipeCallback = new IDataAccessCallback<RecipeData>() {
                // This inner callback asks not to be moved to the UI thread, so it runs on
                // whatever thread delivers the recipe. The outer callback's thread rule is applied
                // later, by the RecipeData overload.
                @SuppressLint("UseSparseArrays")
                @Override
                public void onSuccess(RecipeData data) {
                    // A missing recipe arrives here as null data, which the overload turns into a
                    // null food for the caller.
                    appCtx.getDataAccess().getVirtualFoodFromRecipe(activity, appCtx, callback, data);
                }
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }
                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
                @Override
                public void onFailure(IDataAccessError error) {
                    callback.onFailure(error);
                }
            };
            // The recipe is loaded through appCtx.getDataAccess() rather than through this
            // instance directly, so the call goes to whatever data access the app context hands
            // out.
            appCtx.getDataAccess().getRecipeData(activityIfPossible, recipeCallback, recipeId);
        } else if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())){
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            final Food resultFinal = result;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(resultFinal);
                }
            });
        } else {
            callback.onSuccess(result);
        }
    }

    /**
     * Builds a virtual food from recipe data that is already loaded. Ingredient ids are split into
     * real food ids and nested recipe ids, and the real foods are fetched in one getFoods call
     * using the cache. The resulting map, the nested recipe ids, the recipe, the edition flag and
     * the caller's callback all go to a VirtualFoodsCallback. Null data ends here with a null
     * food.
     */
    @Override
    public void getVirtualFoodFromRecipe(final Context activity, final ICcnfAppContext appCtx, 
            final IDataAccessCallback<Food> callback, final RecipeData data) {
        if (data == null) {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(null);
                    }
                });
            } else {
                callback.onSuccess(null);
            }
        } else {
            final AbstractCalneNiaActivity<?> activityIfPossible = (activity instanceof AbstractCalneNiaActivity<?>)
                    ? ((AbstractCalneNiaActivity<?>) activity) : null;
            List<Long> foodIds = new ArrayList<Long>();
            List<Long> recipeIds = new ArrayList<Long>();
            // An ingredient flagged as virtual stores a recipe id in its food id, so it cannot be
            // fetched with getFoods and is passed on as a recipe id instead. Example: ingredients
            // (food 12), (recipe 40), (food 15) give foodIds [12, 15] and recipeIds [40].
            for (IngredientData ingredient : data.getIngredients()) {
                if (ingredient.isVirtualFood()) {
                    recipeIds.add(ingredient.getFoodId());
                } else {
                    foodIds.add(ingredient.getFoodId());
                }
            }
            final long recipeId = data.getId();
            // The edition is evaluated once here and handed to the callback as a flag.
            final boolean isWorld = CcnfEdition.WORLD.equals(appCtx.getEdition());
            IDataAccessCallback foodsCallback = new VirtualFoodsCallback(this, data, isWorld, appCtx,
                    activityIfPossible, callback, activity, recipeId, recipeIds);
            // With no real-food ingredients, the callback is fed an empty map directly on the
            // current thread. This covers a recipe made only of other recipes or one with no
            // ingredients, and the same building path runs without a database task.
            if (foodIds.isEmpty()) {
                foodsCallback.onSuccess(new HashMap<Long, Food>(0));
            } else {
                // getFoods with useCache true answers from the food cache where it can and queues
                // a single read task for the rest.
                appCtx.getDataAccess().getFoods(activity, appCtx, foodsCallback, foodIds, true);
            }
        }
    }

    /**
     * Rejects null with an IllegalArgumentException, so this method never resets the handle to
     * null once one is set.
     */
    @Override
    public void setDatabase(ICcnfDatabase database) {
        if (database == null) {
            throw new IllegalArgumentException("db was null");
        }
        this.db = database;
    }

    /**
     * Collects the virtual foods of all favorite lists. A read task loads the list records, and
     * each one is then resolved by id through getVirtualFoodFromRecipe. The foods are gathered
     * into one list, delivered once every list has answered. The result follows the order in which
     * answers arrive, not the order of the lists.
     */
    private void getFavoriteVirtualFoods(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback) {
        // Set to the number of lists before any lookup starts, so the completion check inside
        // singleFoodCallback compares against the real total.
        final AtomicInteger numListFavorites = new AtomicInteger(0);
        final List<Food> foods = new ArrayList<Food>();
        final IDataAccessCallback<Food> singleFoodCallback = new IDataAccessCallback<Food>() {
            // Counts lists that resolved to no food; they count as answered but add nothing to the
            // result.
            private int unknownLists;

            @Override
            public void onSuccess(Food food) {
                // A null answer is a list whose recipe could not be turned into a food. Example:
                // with three lists where the second answers null, the check after the third answer
                // sees 3 == 2 + 1 and delivers the two foods.
                if (food == null) {
                    this.unknownLists++;
                } else {
                    foods.add(food);
                }
                // all favorite lists have been answered
                if (numListFavorites.get() == foods.size() + this.unknownLists) {
                    if (callback.callOnSuccessFromUiThread()
                            && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                        final Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(foods);
                            }
                        });
                    } else {
                        callback.onSuccess(foods);
                    }
                }
            }
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
            @Override
            public void onFailure(IDataAccessError error) {
                callback.onFailure(error);
            }
        };
        IDataAccessCallback<List<RecipeData>> favoriteListsCallback = new IDataAccessCallback<List<RecipeData>>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
            @Override
            public void onSuccess(List<RecipeData> lists) {
                // Non-empty: one lookup per list, with cacheOnly false so that a cache miss loads
                // the recipe.
                if ((lists != null) && !lists.isEmpty()) {
                    numListFavorites.set(lists.size());
                    final ICcnfAppContext appCtx = (ICcnfAppContext) activity.getAppContext();
                    for (RecipeData list : lists) {
                        appCtx.getDataAccess().getVirtualFoodFromRecipe(activity,
                                (ICcnfAppContext) activity.getAppContext(), singleFoodCallback, list.getId(), false);
                    }
                    return;
                }
                // Null or empty lists: an empty result is posted to the main looper in every case,
                // whatever the callback's thread preference.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(new ArrayList<Food>(0));
                    }
                });
            }
            @Override
            public void onFailure(IDataAccessError error) {
                callback.onFailure(error);
            }
        };
        // The list records come from a read task; everything after that happens in the callbacks
        // above.
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<RecipeData>>(activity, favoriteListsCallback, this) {
            @Override
            protected List<RecipeData> fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                return db.getFavoriteLists();
            }
        });
    }

    /**
     * Recently used foods ordered by name. Consumption ids are split into real food ids and recipe
     * ids, each deduplicated by a HashSet. The real foods are loaded synchronously through the
     * given database handle, and the recipes are resolved one by one through
     * getVirtualFoodFromRecipe. When the last recipe answers, the combined list is sorted with
     * FoodNameComparator and delivered.
     */
    private void getRecentlyUsedFoodsViaAlphabet(final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
            final IDataAccessCallback<List<Food>> callback, final ICcnfDatabase database,
            final List<Consumption> consumptions, final DatabaseIdCache<Food> cache) {
        Set<Long> foodIds = new HashSet<Long>();
        Set<Long> recipeIds = new HashSet<Long>();
        for (Consumption consumption : consumptions) {
            Long foodId = consumption.getFoodId();
            if (consumption.isFromFood()) {
                foodIds.add(foodId);
            } else {
                recipeIds.add(foodId);
            }
        }
        final List<Food> results = new ArrayList<Food>();
        // No consumption ids at all: the empty result goes out immediately.
        if (foodIds.isEmpty() && recipeIds.isEmpty()) {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(results);
                    }
                });
            } else {
                callback.onSuccess(results);
            }
            return;
        }

        // --------------------
        // real foods
        // --------------------
        ArrayList<Long> queryIds = new ArrayList<Long>(foodIds.size());
        // Foods the database marks as ignored for recently used lists are left out of the query.
        for (Long foodId : foodIds) {
            if (!database.ignoreFoodIdForRecentlyUsedFoods(foodId)) {
                queryIds.add(foodId);
            }
        }
        // The id set is no longer needed once the query list is built.
        foodIds.clear();
        // Direct database call on the current thread, not a scheduled task; the map is read back
        // by requested id, which the replacement check below relies on.
        final Map<Long, Food> foods = database.getFoods(cache, queryIds);
        for (Long foodId : queryIds) {
            Food food = foods.get(foodId);
            if (food != null) {
                // the food has been replaced by another one
                if (foodId.longValue() != food.getId()) {
                    // Consumptions that still point to the old id are rewritten in the database to
                    // the replacement's id; the replacement itself is what gets listed.
                    database.replaceFoodIdInAllConsumptions(foodId, food.getId());
                }
                // Deleted foods are dropped from the result, but they still take part in the id
                // replacement above.
                if (!food.isDeleted()) {
                    results.add(food);
                }
            }
        }

        // --------------------
        // virtual foods from recipes
        // --------------------
        final int numRecipes = recipeIds.size();
        // Counts answered recipe lookups; results is shared by all answers, and the final step
        // runs only on the last one.
        IDataAccessCallback<Food> recipeFoodCallback = new IDataAccessCallback<Food>() {
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public void onSuccess(Food virtualFood) {
                if (virtualFood != null) {
                    // A recipe food is skipped only when a real food was loaded under the same id
                    // and carries the same name. Example: real food 42 "Soup" and recipe 42 "Soup"
                    // yield one entry, while recipe 42 "Stew" is listed alongside the real one.
                    Food food = foods.get(virtualFood.getId());
                    if ((food == null) || !Objects.equals(food.getName(), virtualFood.getName())) {
                        results.add(virtualFood);
                    }
                }
                // With recipes, every answer but the last returns here. Example: three recipes
                // answer; the counter reaches 1 and 2 and returns, and the third answer sees 3 and
                // goes on. With no recipes, the single direct call below passes straight through.
                if ((numRecipes != 0) && (this.counter.addAndGet(1) != numRecipes)) {
                    return;
                }
                // Sorted once, after all real and virtual foods are in, so the order does not
                // depend on the order in which answers arrived.
                results.sort(new FoodNameComparator());
                if (callback.callOnSuccessFromUiThread()
                        && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(results);
                        }
                    });
                } else {
                    callback.onSuccess(results);
                }
            }
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
            @Override
            public void onFailure(IDataAccessError error) {
                Log.e(TAG, "Error while query for virtual food from recipe (1): " + error.toString());
                callback.onFailure(error);
            }
        };
        // No recipes: the callback is invoked once with null to run the sort-and-deliver step.
        if (numRecipes == 0) {
            recipeFoodCallback.onSuccess(null);
            return;
        }
        final ICcnfAppContext appCtx = activity.getAppContext();
        // Each recipe is looked up with cacheOnly set to false, so a cache miss loads the recipe
        // data.
        for (Long recipeId : recipeIds) {
            appCtx.getDataAccess().getVirtualFoodFromRecipe(activity, appCtx, recipeFoodCallback,
                    recipeId.longValue(), false);
        }
    }

   /**
    * Recently used foods ordered by RecentlyUsedObject's own ordering, each entry carrying its
    * latest consumption change time. Food and recipe ids are kept apart through a suffix. Real
    * foods are fetched synchronously and recipes are resolved asynchronously. Once every recipe
    * has answered, the sorted list is walked to assemble the result in that order.
    */
   @SuppressLint("UseSparseArrays")
   private void getRecentlyUsedFoodsViaDate(
         final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
         final IDataAccessCallback<List<Food>> callback,
         final ICcnfDatabase db,
         final List<Consumption> consumptions,
         final DatabaseIdCache<Food> cache) {
      // Keys are the id with "F" for food or "R" for recipe appended, so food 7 and recipe 7
      // become "7F" and "7R" and never merge.
      final Map<String, Long> foodIdsWithLatestChangeDate = new HashMap<String, Long>();
      for (final Consumption c : consumptions) {
         if (c != null) {
            final Long id = c.getFoodId();
            final String idStrWithType = id + (c.isFromFood()?"F":"R");
            final long changeDate = c.getChangeDate().getTime();
            final Long recentDate = foodIdsWithLatestChangeDate.get(idStrWithType);
            // Keeps the newest change time per key. Example: "7F" changed at 1000 and then at 2500
            // ends with 2500; a later 1800 leaves it at 2500.
            if ((recentDate == null) || (changeDate > recentDate)) {
               foodIdsWithLatestChangeDate.put(idStrWithType, changeDate);
            }
         }
      }
      final List<Food> retVal = new ArrayList<Food>();
      // No consumptions, or only null ones: the empty result goes out at once.
      if (foodIdsWithLatestChangeDate.isEmpty()) {
         if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
         }
         else {
            callback.onSuccess(retVal);
         }
         return;
      }
      // Every entry is given a count of 1 here, unlike the frequency variant, which passes the
      // real count.
      final List<RecentlyUsedObject> recentList = new ArrayList<RecentlyUsedObject>(foodIdsWithLatestChangeDate.size());
      for (final String idStrWithType : foodIdsWithLatestChangeDate.keySet()) {
         final Long date = foodIdsWithLatestChangeDate.get(idStrWithType);
         if (date != null) {
            // Strips the one-letter suffix to get the numeric id. Example: "123R" gives id 123
            // with isVirtual true.
            final long id = Long.parseLong(idStrWithType.substring(0, idStrWithType.length() - 1));
            final boolean isVirtual = idStrWithType.endsWith("R");
            recentList.add(new RecentlyUsedObject(id, isVirtual, 1, date));
         }
      }
      // The key map is cleared once its content has moved into recentList.
      foodIdsWithLatestChangeDate.clear();
      // Sorting happens before the id lists are built, so both lists and the later walk follow the
      // same order.
      Collections.sort(recentList);
      final List<Long> allRealFoodIds = new ArrayList<>();
      final List<Long> allVirtualFoodIds = new ArrayList<>();
      for (final RecentlyUsedObject object : recentList) {
         final long id = object.getId();
         if (object.isVirtualFood()) {
            allVirtualFoodIds.add(id);
         } else if (!db.ignoreFoodIdForRecentlyUsedFoods(id)) {
            allRealFoodIds.add(id);
         }
      }
      // Synchronous load through the handle passed in, using the shared food cache.
      final Map<Long, Food> realFoodMap = db.getFoods(cache, allRealFoodIds);
      final int virtualFoodCount = allVirtualFoodIds.size();
      final IDataAccessCallback<Food> doubleRefsCallback = new IDataAccessCallback<Food>() {

         // Counts answered recipe lookups; the assembly below runs only when the count reaches
         // virtualFoodCount.
         private final AtomicInteger nCountDown = new AtomicInteger(0);
         // Filled by each answer and read only by the final walk; entries are keyed by the id the
         // returned food reports.
         private final Map<Long, Food> virtualFoodsMap = new HashMap<Long, Food>();

         @Override
         public void onSuccess(final Food recipe) {
            if (recipe != null) {
               virtualFoodsMap.put(recipe.getId(), recipe);
            }
            // With recipes pending, only the last answer passes; with none, the direct null call
            // below goes straight to the walk.
            if (virtualFoodCount != 0) {
               final int newToCheck = nCountDown.addAndGet(1);
               if (newToCheck != virtualFoodCount) {
                  return;
               }
            }
            // Walking recentList keeps the sorted order in retVal, whatever the order in which
            // recipe answers arrived.
            for (final RecentlyUsedObject object : recentList) {
               final long id = object.getId();
               Food food;
               if (object.isVirtualFood()) {
                  food = virtualFoodsMap.get(id);
               } else {
                  food = realFoodMap.get(id);
               }
               if (food != null) {
                  // Id replacement is done only for real foods; a recipe food whose id differs
                  // from the requested one is listed without rewriting any consumptions.
                  if ((id != food.getId()) && !object.isVirtualFood()) {
                     db.replaceFoodIdInAllConsumptions(id, food.getId());
                  }
                  if (!food.isDeleted()) {
                     retVal.add(food);
                  }
                  // the same id may also refer to a food of the other kind
                  Food otherFood;
                  if (object.isVirtualFood()) {
                     otherFood = realFoodMap.get(id);
                  } else {
                     otherFood = virtualFoodsMap.get(id);
                  }
                  // When the other kind has an entry with the same id and the same name, that
                  // entry is removed, so its own turn in the walk finds nothing. Example: "5F"
                  // sorts before "5R" and both are named "Bread"; 5F is added and recipe 5 is
                  // removed, so 5R is skipped later. Different names keep both.
                  if ((otherFood != null) && Objects.equals(otherFood.getName(), food.getName())) {
                     if (object.isVirtualFood()) {
                        realFoodMap.remove(id);
                     } else {
                        virtualFoodsMap.remove(id);
                     }
                  }
               }
            }
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
               new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
            }
            else {
               callback.onSuccess(retVal);
            }
         }

         @Override
         public boolean callOnSuccessFromUiThread() {
            return false;
         }

         @Override
         public void onCancelled() {
            callback.onCancelled();
         }

         @Override
         public void onFailure(final IDataAccessError error) {
            Log.e(TAG, "Error while query for virtual food from recipe (2): " + error.toString());
            callback.onFailure(error);
         }

      };
      // No recipes to wait for: one direct call with null runs the walk on the current thread.
      if (virtualFoodCount == 0) {
         doubleRefsCallback.onSuccess(null);
      } else {
         final ICcnfAppContext appContext = activity.getAppContext();
         // One lookup per recipe id, checking the cache first and loading the recipe on a miss.
         for (final long id : allVirtualFoodIds) {
            appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, doubleRefsCallback, id, false);
         }
      }
   }

   /**
    * Recently used foods ordered by frequency. Works like the date variant, but also counts
    * consumptions per food or recipe key. Each RecentlyUsedObject receives both that count and the
    * newest change time, so the sorted entries carry both values.
    */
   @SuppressLint("UseSparseArrays")
   private void getRecentlyUsedFoodsViaFrequency(
         final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
         final IDataAccessCallback<List<Food>> callback,
         final ICcnfDatabase db,
         final List<Consumption> consumptions,
         final DatabaseIdCache<Food> cache) {
      final Map<String, Integer> foodIdCountMap = new HashMap<String, Integer>();
      final Map<String, Long> foodIdsWithLatestChangeDate = new HashMap<String, Long>();
      for (final Consumption c : consumptions) {
         if (c != null) {
            final Long id = c.getFoodId();
            final String idStrWithType = id + (c.isFromFood()?"F":"R");
            // Count per key, starting at 1. Example: three consumptions of food 9 and one of
            // recipe 9 give "9F" with 3 and "9R" with 1.
            final Integer currentCount = foodIdCountMap.get(idStrWithType);
            if (currentCount == null) {
               foodIdCountMap.put(idStrWithType, Integer.valueOf(1));
            }
            else {
               foodIdCountMap.put(idStrWithType, Integer.valueOf(currentCount.intValue() + 1));
            }
            // Newest change time per key, tracked as in the date variant.
            final long changeDate = c.getChangeDate().getTime();
            final Long recentDate = foodIdsWithLatestChangeDate.get(idStrWithType);
            if ((recentDate == null) || (changeDate > recentDate)) {
               foodIdsWithLatestChangeDate.put(idStrWithType, Long.valueOf(changeDate));
            }
         }
      }
      final List<Food> retVal = new ArrayList<Food>();
      if (foodIdCountMap.isEmpty()) {
         if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
         }
         else {
            callback.onSuccess(retVal);
         }
         return;
      }
      final List<RecentlyUsedObject> recentList = new ArrayList<RecentlyUsedObject>(foodIdCountMap.size());
      for (final String idStrWithType : foodIdCountMap.keySet()) {
         final Integer count = foodIdCountMap.get(idStrWithType);
         final Long date = foodIdsWithLatestChangeDate.get(idStrWithType);
         // Both maps were filled from the same consumptions, so every key has both values.
         if ((count != null) && (date != null)) {
            final long id = Long.parseLong(idStrWithType.substring(0, idStrWithType.length() - 1));
            final boolean isVirtual = idStrWithType.endsWith("R");
            // Entries carry the real occurrence count here, unlike in the date variant.
            recentList.add(new RecentlyUsedObject(id, isVirtual, count.intValue(), date));
         }
      }
      // Both maps are emptied once their content is in recentList.
      foodIdCountMap.clear();
      foodIdsWithLatestChangeDate.clear();
      Collections.sort(recentList);
      final List<Long> allRealFoodIds = new ArrayList<>();
      final List<Long> allVirtualFoodIds = new ArrayList<>();
      for (final RecentlyUsedObject object : recentList) {
         final long id = object.getId();
         if (object.isVirtualFood()) {
            allVirtualFoodIds.add(id);
         } else if (!db.ignoreFoodIdForRecentlyUsedFoods(id)) {
            allRealFoodIds.add(id);
         }
      }
      final Map<Long, Food> realFoodMap = db.getFoods(cache, allRealFoodIds);
      final int virtualFoodCount = allVirtualFoodIds.size();
      // Same assembly as in the date variant: wait for all recipe answers, walk the sorted list,
      // rewrite replaced real-food ids, skip deleted foods, and drop same-named entries of the
      // other kind.
      final IDataAccessCallback<Food> doubleRefsCallback = new IDataAccessCallback<Food>() {

         private final AtomicInteger nCountDown = new AtomicInteger(0);
         private final Map<Long, Food> virtualFoodsMap = new HashMap<Long, Food>();

         @Override
         public void onSuccess(final Food recipe) {
            if (recipe != null) {
               virtualFoodsMap.put(recipe.getId(), recipe);
            }
            if (virtualFoodCount != 0) {
               final int newToCheck = nCountDown.addAndGet(1);
               if (newToCheck != virtualFoodCount) {
                  return;
               }
            }
            for (final RecentlyUsedObject object : recentList) {
               final long id = object.getId();
               Food food;
               if (object.isVirtualFood()) {
                  food = virtualFoodsMap.get(id);
               } else {
                  food = realFoodMap.get(id);
               }
               if (food != null) {
                  if ((id != food.getId()) && !object.isVirtualFood()) {
                     db.replaceFoodIdInAllConsumptions(id, food.getId());
                  }
                  if (!food.isDeleted()) {
                     retVal.add(food);
                  }
                  // the same id may also refer to a food of the other kind
                  Food otherFood;
                  if (object.isVirtualFood()) {
                     otherFood = realFoodMap.get(id);
                  } else {
                     otherFood = virtualFoodsMap.get(id);
                  }
                  if ((otherFood != null) && Objects.equals(otherFood.getName(), food.getName())) {
                     if (object.isVirtualFood()) {
                        realFoodMap.remove(id);
                     } else {
                        virtualFoodsMap.remove(id);
                     }
                  }
               }
            }
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
               new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
            }
            else {
               callback.onSuccess(retVal);
            }
         }

         @Override
         public boolean callOnSuccessFromUiThread() {
            return false;
         }

         @Override
         public void onCancelled() {
            callback.onCancelled();
         }

         @Override
         public void onFailure(final IDataAccessError error) {
            Log.e(TAG, "Error while query for virtual food from recipe (3): " + error.toString());
            callback.onFailure(error);
         }

      };
      if (virtualFoodCount == 0) {
         doubleRefsCallback.onSuccess(null);
      } else {
         final ICcnfAppContext appContext = activity.getAppContext();
         for (final long id : allVirtualFoodIds) {
            appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, doubleRefsCallback, id, false);
         }
      }
   }


   /**
    * Adds one entry to the date-keyed weight cache; the weight writes in this class clear the
    * cache again.
    */
   @Override
   public void addToBodyWeightCache(final BodyWeight bodyWeight) {
      this.bodyWeightCache.add(bodyWeight);
   }


   /**
    * Public hook for filling the recipe-keyed virtual food cache from outside this class.
    */
   @Override
   public void addToVirtualFoodCache(final Food virtualFoodEntry) {
      this.virtualFoodCache.add(virtualFoodEntry);
   }


   /**
    * Public hook for filling the recipe-keyed virtual portion cache.
    */
   @Override
   public void addToVirtualPortionCache(final Portion virtualPortionEntry) {
      this.virtualPortionCache.add(virtualPortionEntry);
   }


   /**
    * Answers one Boolean per element of foodList, in its order. Foods are split into virtual and
    * real ones here, on the calling thread. The task asks the database once per group:
    * areListFavorites for virtual foods and areFavorites for real ones. Both answers are then
    * merged back by walking foodList again with one cursor per group, and null elements get FALSE.
    */
   @Override
   public void areFoodFavorites(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Boolean>> callback, final Collection<Food> foodList) {
      final List<Food> virtualFoodList = new ArrayList<Food>();
      final List<Food> realFoodList = new ArrayList<Food>();
      if (foodList != null) {
         for (final Food food : foodList) {
            if (food != null) {
               if (food.isVirtualFromRecipe()) {
                  virtualFoodList.add(food);
               } else {
                  realFoodList.add(food);
               }
            }
         }
      }
      scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Boolean>>(
            activity, callback, this) {

         @Override
         protected List<Boolean> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            // An empty group is not sent to the database; it yields an empty list that the merge
            // never reads.
            final List<Boolean> retValVirtual =
                  virtualFoodList.isEmpty() ? new ArrayList<Boolean>() : database.areListFavorites(virtualFoodList);
            final List<Boolean> retValReal =
                  realFoodList.isEmpty() ? new ArrayList<Boolean>() : database.areFavorites(realFoodList);
            // Merge example: [real A, virtual B, null, real C] gives real answers [a, c] and
            // virtual answers [b], merged as [a, b, FALSE, c]. The merge relies on each database
            // call returning one entry per food, in the order passed.
            final List<Boolean> retVal = new ArrayList<Boolean>(retValVirtual.size() + retValReal.size());
            if (foodList != null) {
               int nRealPos = 0;
               int nVirtualPos = 0;
               for (final Food food : foodList) {
                  if (food == null) {
                     retVal.add(Boolean.FALSE);
                  } else if (food.isVirtualFromRecipe()) {
                     retVal.add(retValVirtual.get(nVirtualPos++));
                  } else {
                     retVal.add(retValReal.get(nRealPos++));
                  }
               }
            }
            return retVal;
         }


         // The scheduler receives a fixed key for this task type through
         // getSingleInstanceKeyForScheduler; many tasks in this class do the same, and
         // getFoodsForBarcode returns null instead.
         @Override
         public String getSingleInstanceKeyForScheduler() {
            return "areFoodFavorites";
         }

      });
   }


   /**
    * Passes the sports list straight to the database, under its own single-instance key.
    */
   @Override
   public void areSportsFavorites(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Boolean>> callback, final Collection<Sport> sportList) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Boolean>>(
            activity, callback, this) {

         @Override
         protected List<Boolean> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            return database.areSportsFavorites(sportList);
         }


         @Override
         public String getSingleInstanceKeyForScheduler() {
            return "areSportsFavorites";
         }

      });
   }


   /**
    * Revalidates stored licenses. For every CharacterEnum value, the stored license is read from
    * the preferences under its description. Null entries, the empty license, and licenses whose
    * end date is not after now are skipped. A remaining license that the database reports as
    * invalid is removed from the preferences and its token is recorded as invalid. The task
    * returns how many were removed; it has no activity, so it is built with null.
    */
   @Override
   public void checkPurchasesInPrefsForValidity(final Context context,
                                                final LicensePreferences prefs,
                                                final IDataAccessCallback<Integer> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(null, callback, this) {

         @Override
         protected Integer fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            int nRetVal = 0;
            final Date now = new Date();
            for (final CharacterEnum character : CharacterEnum.values()) {
               final String keyForPrefs = character.getDescription();
               final StoredLicense storedLicense = prefs.getStoredLicense(context, keyForPrefs);
               if ((storedLicense != null) && !LicensePreferences.Companion.getEmptyLicense().equals(storedLicense)) {
                  // Only licenses that are still running are checked; an expired one stays in the
                  // preferences untouched.
                  if (storedLicense.getEndDate().after(now)) {
                     if (databaseAccessDenied.isPurchaseInvalid(storedLicense.getPurchaseDetail(), storedLicense.getPurchaseToken())) {
                        // Removal comes first, so the license is gone even when no
                        // InvalidLicenseToken can be created from its data.
                        prefs.removeStoredLicense(context, keyForPrefs);
                        nRetVal++;
                        final InvalidLicenseToken invalidLicenseToken = InvalidLicenseToken.Factory.create(storedLicense.getPurchaseDetail(), storedLicense.getPurchaseToken());
                        // When the factory gives null, nothing is recorded, but the removal has
                        // already been counted.
                        if (invalidLicenseToken != null) {
                           prefs.addInvalidLicenseToken(context, invalidLicenseToken);
                        }
                     }
                  }
               }
            }
            return nRetVal;
         }

      });
   }


   /**
    * Removes all barcode assignments; no cache in this class holds barcodes.
    */
   @Override
   public void clearBarcodes(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearBarcodes();
            return null;
         }

      });
   }


   @Override
   public void clearBodyWeightCache() {
      this.bodyWeightCache.clear();
   }


   /**
    * Removes all consumptions; no cache here stores consumptions, so none is touched.
    */
   @Override
   public void clearConsumptions(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearConsumptions();
            return null;
         }

      });
   }


   /**
    * Clears consumptions and then trainings for one date, back to back within a single task.
    */
   @Override
   public void clearConsumptionsAndTrainings(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback, final DateNoTime date) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearConsumptions(date);
            database.clearTrainings(date);
            return null;
         }

      });
   }


   /**
    * Removes all day summaries.
    */
   @Override
   public void clearDaySummaries(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearDaySummaries();
            return null;
         }

      });
   }


   /**
    * Empties the event cache; the event write tasks call it after their database change.
    */
   @Override
   public void clearEventCache() {
      this.eventCache.clear();
   }


   /**
    * The cache is cleared inside the task after the database clear, on whatever thread runs the
    * task.
    */
   @Override
   public void clearEvents(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearEvents();
            CcnfLocalDatabaseAccess.this.clearEventCache();
            return null;
         }

      });
   }


   @Override
   public void clearFoodCache() {
      this.foodCache.clear();
   }


   @Override
   public void clearFoodCategoryCache() {
      this.foodCategoryCache.clear();
   }


   /**
    * Removes all real-food favorites; list favorites are cleared separately by clearListFavorites.
    */
   @Override
   public void clearFoodFavorites(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearFavorites();
            return null;
         }

      });
   }


   /**
    * Clears the table and then the whole job-activity cache, within the same task.
    */
   @Override
   public void clearJobActivities(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearJobActivities();
            CcnfLocalDatabaseAccess.this.jobActivityCache.clear();
            return null;
         }

      });
   }


   /**
    * Removes only the cache entry for the cleared date, after its database row is gone.
    */
   @Override
   public void clearJobActivity(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback, final DateNoTime date) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
            database.clearJobActivity(date);
            CcnfLocalDatabaseAccess.this.jobActivityCache.remove(date);
            return null;
         }

      });
   }


   @Override
   public void clearJobActivityCache() {
      this.jobActivityCache.clear();
   }

	/**
	 * Removes all list favorites; real-food favorites are cleared by clearFoodFavorites.
	 */
	@Override
	public void clearListFavorites(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearListFavorites();
						return null;
					}
				});
	}
	
	/**
	 * Both virtual caches are emptied at call time, before the database clear is even queued, so
	 * lookups in between miss and go to the database.
	 */
	@Override
	public void clearRecipeData(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		virtualFoodCache.clear();
		virtualPortionCache.clear();
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback,
				this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
				database.clearRecipeData();
				return null;
			}
		});
	}

	@Override
	public void clearSportCache() {
		this.sportCache.clear();
	}

	/**
	 * Removes all sports favorites.
	 */
	@Override
	public void clearSportFavorites(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearSportsFavorites();
						return null;
					}
				});
	}

	@Override
	public void clearSportsCategoryCache() {
		this.sportsCategoryCache.clear();
	}

	/**
	 * Removes all trainings; there is no training cache to update.
	 */
	@Override
	public void clearTrainings(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearTrainings();
						return null;
					}
				});
	}

	/**
	 * Called by deleteSecondaryServerData after it removes trainings.
	 */
	@Override
	public void clearTrainingsCache() {
		// nothing to clear
	}

    /**
     * Clears user foods and then the whole food cache, since cached entries may be user foods that
     * no longer exist.
     */
    @Override
    public void clearUserFoods(AbstractCalneNiaActivity<?> context,
                               IDataAccessCallback<Void> callback) {
        this.scheduler
                .add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
                    @Override
                    protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
                        database.clearUserFoods();
                        CcnfLocalDatabaseAccess.this.clearFoodCache();
                        return null;
                    }
                });
    }

    /**
     * Removes user portions; no cache in this class is touched, virtualPortionCache included.
     */
    @Override
    public void clearUserPortions(AbstractCalneNiaActivity<?> context,
                                  IDataAccessCallback<Void> callback) {
        this.scheduler
                .add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
                    @Override
                    protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
                        database.clearUserPortions();
                        return null;
                    }
                });
    }

	/**
	 * Clears user sports and then the whole sport cache, within the same task.
	 */
	@Override
	public void clearUserSports(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearUserSports();
						CcnfLocalDatabaseAccess.this.clearSportCache();
						return null;
					}
				});
	}

	/**
	 * Empties both recipe-derived caches without touching the database.
	 */
	@Override
	public void clearVirtualFoodAndPortionCache() {
		virtualFoodCache.clear();
		virtualPortionCache.clear();
	}

	/**
	 * Clears all weights and then the weight cache.
	 */
	@Override
	public void clearWeights(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearWeights();
						clearBodyWeightCache();
						return null;
					}
				});
	}

	/**
	 * Deletes one consumption by id.
	 */
	@Override
	public void deleteConsumption(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteConsumption(id);
						return null;
					}
				});
	}

	/**
	 * Deletes the given consumptions one by one, by id, inside one task; an empty list leaves the
	 * database untouched.
	 */
	@Override
	public void deleteConsumptions(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final List<Consumption> entries) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						for (Consumption entry : entries) {
							database.deleteConsumption(entry.getId());
						}
						return null;
					}
				});
	}

	/**
	 * Deletes the daily value of one type on one date; no pro check happens here.
	 */
	@Override
	public void deleteDailyValue(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final DateNoTime date, final int type) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteDailyValue(date, type);
						return null;
					}
				});
	}

	@Override
	public void deleteDaySummary(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long daySummaryId) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteDaySummary(daySummaryId);
						return null;
					}
				});
	}

	/**
	 * Deletes one event and then empties the whole event cache, since the cache is looked up by
	 * date and type, not by the id used here.
	 */
	@Override
	public void deleteEvent(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteEvent(id);
						clearEventCache();
						return null;
					}
				});
	}

	/**
	 * Deletes the real-food favorite with this id.
	 */
	@Override
	public void deleteFoodFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteFavorite(id);
						return null;
					}
				});
	}

	@Override
	public void deleteListFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteListFavorite(id);
						return null;
					}
				});
	}

	/**
	 * Deletes one portion by its own id.
	 */
	@Override
	public void deletePortion(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long portionId) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deletePortion(portionId);
						return null;
					}
				});
	}

    /**
     * Deletes every portion that belongs to the given food.
     */
    @Override
    public void deletePortionsForFood(AbstractCalneNiaActivity<?> context,
                                      IDataAccessCallback<Void> callback, final long foodId) {
        this.scheduler
                .add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
                    @Override
                    protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
                        database.deletePortionsForFood(foodId);
                        return null;
                    }
                });
    }
	
	/**
	 * The cached virtual food and portion of this recipe are removed at call time, before the
	 * database delete is queued.
	 */
	@Override
	public void deleteRecipeData(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final RecipeData entry) {
		virtualFoodCache.remove(entry.getId());
		virtualPortionCache.remove(entry.getId());
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback,
				this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
				database.deleteRecipeData(entry);
				return null;
			}
		});
	}

	/**
	 * Removes data that came from the given secondary-server statuses: weights when removeWeights
	 * is set, trainings when removeTrainings is set. With both flags false, nothing changes and
	 * the callback still receives null.
	 */
	@Override
	public void deleteSecondaryServerData(Context context,
			IDataAccessCallback<Void> callback, final Set<SecondaryServerStatus> statuses,
			final boolean removeWeights, final boolean removeTrainings) {
		// Any Context is accepted; when it is not an AbstractCalneNiaActivity, the task is
		// built with a null activity.
		AbstractCalneNiaActivity<?> activity = (context instanceof AbstractCalneNiaActivity) ? (AbstractCalneNiaActivity<?>) context
				: null;
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Void>(activity, callback,
				this) {

			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
				// Each status gets its own database call through the method reference; the weight
				// cache is cleared once, after all of them.
				if (removeWeights) {
					statuses.forEach(database::deleteWeightsOfSecondaryServer);
					clearBodyWeightCache();
				}
				if (removeTrainings) {
					statuses.forEach(database::deleteTrainingsOfSecondaryServer);
					clearTrainingsCache();
		}
		return null;
	}
		});
	}

	@Override
	public void deleteSportsFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteSportsFavorite(id);
						return null;
					}
				});
	}

	@Override
	public void deleteTraining(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final Training entry) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteTraining(entry);
						return null;
					}
				});
	}

	@Override
	public void deleteTrainings(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final List<Training> entries) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						for (Training entry : entries) {
							database.deleteTraining(entry);
						}
						return null;
					}
				});
	}

	@Override
	public void deleteWeight(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final BodyWeight entry) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.deleteWeight(entry);
						clearBodyWeightCache();
						return null;
					}
				});
	}

	/**
	 * The local database has nothing to download. The callback receives an empty immutable list
	 * under the usual thread rule, whatever forceDownload says.
	 */
	@Override
	public void downloadAllDailyValues(Context context,
									   ICcnfAppContext appContext,
									   IDataAccessCallback<List<DailyValue>> callback,
									   final boolean forceDownload) {
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Collections.emptyList()));
		} else {
			callback.onSuccess(Collections.emptyList());
		}
	}

	/**
	 * Same as above for the weight diary: an empty immutable list, without any database access.
	 */
	@Override
	public void downloadWeightDiary(Context context,
			ICcnfAppContext appContext,
			IDataAccessCallback<List<BodyWeight>> callback,
			final boolean forceDownload,
									final BufferLog getInitialDataBufferLog) {
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Collections.emptyList()));
		} else {
			callback.onSuccess(Collections.emptyList());
		}
	}

	/**
	 * Asks the database whether this barcode assignment exists.
	 */
	@Override
	public void existsBarcode(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final BarcodeAssignment entry) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsBarcode(entry);
					}
				});
	}

	/**
	 * Pro-gated like the daily-value reads; without the features the answer is FALSE rather than
	 * null.
	 */
	@Override
	public void existsDailyValue(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final DailyValue entry) {
		if (!((ICcnfAppContext) context.getAppContext()).isProVersion(context, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.FALSE));
			} else {
				callback.onSuccess(Boolean.FALSE);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context,
					callback, this) {
				@Override
				protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
					return database.existsDailyValue(entry);
				}
			});
		}
	}

	/**
	 * A cache hit proves the food exists and answers TRUE without a task. A miss does not prove
	 * absence, so the database is asked.
	 */
	@Override
	public void existsFood(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long id) {

		// try cache first
		boolean cached = (this.foodCache.get(id) != null);
		if (cached) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
			} else {
				callback.onSuccess(Boolean.TRUE);
			}
		} else {

	this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsFood(id);
					}
				});
		}
	}

	/**
	 * Checks the real-food favorite table by id.
	 */
	@Override
	public void existsFoodFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsFavorite(id);
					}
				});
	}

	/**
	 * Checks the list favorite table by id.
	 */
	@Override
	public void existsListFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsListFavorite(id);
					}
				});
	}
	
	/**
	 * Asks the database whether recipe data exists for this id.
	 */
	@Override
	public void existsRecipeData(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long foodId) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback,
				this) {
			@Override
			protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.existsRecipeData(foodId);
			}
		});
	}

	@Override
	public void existsSportsFavorite(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsSportsFavorite(id);
					}
				});
	}

	/**
	 * All brands, straight from the database.
	 */
	@Override
	public void getAllBrands(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Collection<Brand>> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Collection<Brand>>(context,
						callback, this) {
					@Override
					protected Collection<Brand> fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.getAllBrands();
					}
				});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllConsumptionsAndTrainings(android.content.Context,
	 * org.calnenia.ccnf.common.context.ICcnfAppContext, org.calnenia.android.common.dataaccess.IDataAccessCallback,
	 * org.calnenia.android.common.util.DateNoTime, org.calnenia.android.common.util.DateNoTime, double, boolean,
	 * org.calnenia.android.common.util.bufferlog.BufferLog)
	 */
	@Override
	public void getAllConsumptionsAndTrainings(final Context context, final ICcnfAppContext appContext,
			final IDataAccessCallback<List<IIdProvider>> callback, final DateNoTime startDate, final DateNoTime endDate,
			final double currentWeight, final boolean createDummiesForUnknownFoods, final BufferLog bufferLog) {
		// Loads consumptions and trainings for a date range into one list, consumptions first.
		// While the task runs, it collects consumptions that come from recipes or have no resolved
		// food. Once the list arrives, each of these is resolved through getVirtualFoodFromRecipe
		// and given the food found, or a dummy when createDummiesForUnknownFoods is set. Because
		// the result list holds the same Consumption objects, these assignments appear in the
		// delivered list. That list goes out once the last pending consumption has answered.
		final AbstractCalneNiaActivity activity = (context instanceof AbstractCalneNiaActivity) ? (AbstractCalneNiaActivity) context : null; 
		// Written by fetchData on the task's side, then read by fillFoodsCallback after the result
		// arrives.
		final List<Consumption> pendingConsumptions = new ArrayList<>();
		final IDataAccessCallback fillFoodsCallback = new IDataAccessCallback<List<IIdProvider>>() {
			@Override
			public void onSuccess(List<IIdProvider> result) {
				// With nothing pending, the result is delivered here, and the loop below has
				// nothing to iterate.
				if(pendingConsumptions.isEmpty()) {
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
					} else {
						callback.onSuccess(result);
					}
				}
				// A synchronized copy tracks the consumptions still waiting, since their answers
				// may come back on different threads. Each answer removes its own entry, and the
				// answer that empties the copy delivers. Example: with two pending, the first
				// answer leaves one entry and the second empties the copy and delivers.
				final List<Consumption> copy = Collections.synchronizedList(new ArrayList<>(pendingConsumptions));
				for(final Consumption consumption : pendingConsumptions) {
					final IDataAccessCallback callbackCallback = new IDataAccessCallback<Food>() {
						@Override
						public void onSuccess(Food foundFood) {
							if(foundFood == null) {
								// Without dummies, an unresolved consumption keeps a null food but
								// still counts as answered.
								if(createDummiesForUnknownFoods) {
									/* Use a dummy food for consumptions whose food could not be found. */
									final Food food = new Food();
									food.setName(context.getString(R.string.display_unknown_food_name));
									// The dummy takes the consumption's food id, so the entry
									// still refers to the same id; its name comes from a string
									// resource.
									food.setId(consumption.getFoodId(), false);
									consumption.setFood(food);
								}
							} else {
								consumption.setFood(foundFood);
							}
							copy.remove(consumption);
							if(copy.isEmpty()) {
								if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
									new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
								} else {
									callback.onSuccess(result);
								}
							}
						}
						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}
						@Override
						public void onFailure(IDataAccessError error) {
							callback.onFailure(error);
						}
						@Override
						public void onCancelled() {
							callback.onCancelled();
						}
					};
					// The consumption's food id is resolved as a recipe id, checking the cache
					// first and loading the recipe on a miss.
					appContext.getDataAccess().getVirtualFoodFromRecipe(context, appContext, callbackCallback, consumption.getFoodId(), false);
				}
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				// We do not care about this.
				return false;
			}
			@Override
			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
		};
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<IIdProvider>>(activity, fillFoodsCallback, this) {
			@Override
			protected List<IIdProvider> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				// Food lookups for the consumptions use the shared food cache.
				final List<Consumption> consumptions = database.getAllConsumptions(context, startDate, endDate, CcnfLocalDatabaseAccess.this.foodCache, false);
				for(final Consumption consumption : consumptions) {
					// Recipe-based consumptions and food consumptions whose food could not be
					// loaded are both treated as pending.
					if(!consumption.isFromFood() || (consumption.getFood() == null)) {
						pendingConsumptions.add(consumption);
					}
				}
				final List<IIdProvider> result = new ArrayList<>(consumptions);
				// Trainings are appended after all consumptions, using the sport cache.
				result.addAll(database.getAllTrainings(startDate, endDate, CcnfLocalDatabaseAccess.this.sportCache));
				return result;
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllDailyValues(org.calnenia.android.common.app.
	 * AbstractCalneNiaActivity, org.calnenia.android.common.dataaccess.IDataAccessCallback, org.calnenia.android.common.util.DateNoTime,
	 * org.calnenia.android.common.util.DateNoTime, int)
	 */
	@Override
	public void getAllDailyValues(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<List<DailyValue>> callback, final DateNoTime startDate,
			final DateNoTime endDate, final int index) {
		// Pro path: all daily values between two dates for the given index; without the features
		// the callback gets null.
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		if(appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<DailyValue>>(activity, callback, this) {
				@Override
				protected List<DailyValue> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					return database.getAllDailyValues(startDate, endDate, index);
				}});
		} else {
	    	if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
	    		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
	    	} else {
		    	callback.onSuccess(null);
	    	}
		}
	}

	@Override
	public void getAllDailyValuesAsCursor(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Cursor> callback) {
		// Same gate as above, with the data as a Cursor; null without the features.
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		if(appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
				@Override
				protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
					return database.getAllDailyValuesAsCursor();
				}});
		} else {
	    	if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
	    		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
	    	} else {
		    	callback.onSuccess(null);
	    	}
		}
	}

	  /*
     * (non-Javadoc)
     * 
     * @see
     * org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllDaySummaries(org.calnenia.android.common
     * .app.AbstractCalneNiaActivity,
     * org.calnenia.android.common.dataaccess.IDataAccessCallback,
     * org.calnenia.android.common.util.DateNoTime,
     * org.calnenia.android.common.util.DateNoTime)
     */
    @Override
    public void getAllDaySummaries(AbstractCalneNiaActivity<?> activity,
                                   IDataAccessCallback<List<DaySummary>> callback,
                                   final DateNoTime startDate, final DateNoTime endDate) {
        // Day summaries between the two dates, straight from the database.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<DaySummary>>(activity,
                callback, this) {
            @Override
            protected List<DaySummary> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllDaySummaries(startDate, endDate);
            }
        });
    }

    @Override
    public void getAllEventsAsCursor(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<Cursor> callback) {
        // All events as a Cursor.
        scheduler.add(
                new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
                    @Override
                    protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
                        return database.getAllEventsAsCursor();
                    }
                });

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllFoodCategories(org.calnenia.android
     * .common.app.AbstractCalneNiaActivity,
     * org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getAllFoodCategories(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<List<Category>> callback) {
        // All food categories, with no cache involved.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllFoodCategories();
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getAllFoodCategories";
            }
        });
    }

    @Override
	public void getAllFoodNamesAsCursor(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Cursor> callback, final String whereClause) {
        // The where clause is passed to the database exactly as given.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
            @Override
            protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllFoodNamesAsCursor(whereClause);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getAllFoodNamesAsCursor";
            }
        });
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllJobActivities(org.calnenia.android.common
     * .app.AbstractCalneNiaActivity,
     * org.calnenia.android.common.dataaccess.IDataAccessCallback,
     * org.calnenia.android.common.util.DateNoTime,
     * org.calnenia.android.common.util.DateNoTime)
     */
    @Override
    public void getAllJobActivities(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<List<JobActivity>> callback,
            final DateNoTime startDate, final DateNoTime endDate) {
        // Job activities between two dates, without touching the job-activity cache.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<JobActivity>>(activity,
            callback, this) {
            @Override
            protected List<JobActivity> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllJobActivities(startDate, endDate);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getAllSportsCategories(org.calnenia.android
     * .common.app.AbstractCalneNiaActivity,
     * org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getAllSportsCategories(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<List<Category>> callback) {
        // All sports categories, with no cache involved.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllSportsCategories();
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getAllSportsCategories";
            }
        });
    }

	/**
	 * Builds the virtual food of every stored recipe. All recipe data comes from one read task and
	 * is keyed by id in a map, so two records with the same id count once. Each recipe is
	 * converted through the RecipeData overload of getVirtualFoodFromRecipe. Non-null foods are
	 * collected, sorted by name and delivered once every recipe has answered. Example: records
	 * with ids 4, 4 and 6 make numRecipes 2.
	 */
	@Override
	public void getAllUserDefinedFoods(final AbstractCalneNiaActivity<?> activity,
			final IDataAccessCallback<List<Food>> callback,
			final boolean onlyEnabled) {
		final IDataAccessCallback<List<RecipeData>> recipeCallback = new IDataAccessCallback<List<RecipeData>>() {
			@Override
			public void onSuccess(List<RecipeData> result) {
				// No recipes at all: a new empty list goes out without further lookups.
				if((result == null) || result.isEmpty()) {
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new ArrayList<>(0)));
					} else {
						callback.onSuccess(new ArrayList<>(0));
					}
					return;
				}
				final Map<Long, RecipeData> map = new HashMap<>(result.size());
				result.forEach(data -> map.put(data.getId(), data));
				final int numRecipes = map.size();
				final List<Food> foods = new ArrayList<>(numRecipes);
				final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
					private final AtomicInteger counter = new AtomicInteger(0);
					@Override
					public void onSuccess(Food result) {
						if(result != null) {
							foods.add(result);
						}
						// Each answer increments the counter; only the answer that reaches
						// numRecipes sorts and delivers.
						if((numRecipes == 0) || (counter.addAndGet(1) == numRecipes)) {
							foods.sort(new FoodNameComparator());
							if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
								new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(foods));
							} else {
								callback.onSuccess(foods);
							}
						}
					}
					@Override
					public boolean callOnSuccessFromUiThread() {
						// we don't care
						return false;
					}
					@Override
					public void onFailure(IDataAccessError error) {
						Log.e(CcnfLocalDatabaseAccess.class.getSimpleName(), "Error while query for virtual food from recipe (1): " + error.toString());
						callback.onFailure(error);
					}
					@Override
					public void onCancelled() {
						callback.onCancelled();
					}
				};
				if(numRecipes == 0) {
					foodCallback.onSuccess(null);
				} else {
					final ICcnfAppContext appContext = (ICcnfAppContext)activity.getAppContext();
					for(final RecipeData singleRecipe : map.values()) {
						// The loaded RecipeData is passed directly, so no second recipe read is
						// needed; the virtual food cache is not consulted on this path.
						appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, foodCallback, singleRecipe);
					}
				}
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
			@Override
			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
		};
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<RecipeData>>(activity, recipeCallback, this) {
			@Override
			protected List<RecipeData> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getAllRecipeData();
			}
			@Override
			public String getSingleInstanceKeyForScheduler() {
				return "getAllRecipeData";
			}
		});
	}

	/**
	 * User-defined sports, with ignoreDeleted applied by the database.
	 */
	@Override
    public void getAllUserDefinedSports(AbstractCalneNiaActivity<?> activity,
            IDataAccessCallback<List<Sport>> callback, final boolean ignoreDeleted) {
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(activity, callback, this) {
            @Override
            protected List<Sport> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllUserDefinedSports(ignoreDeleted);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getAllUserDefinedSports";
            }
        });
    }

    @Override
	public void getAllWeightsAsCursor(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Cursor> callback) {
        // All weights as a Cursor, without the weight cache.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
            @Override
            protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllWeightsAsCursor();
            }});
	}

	@Override
	public void getBarcodesForFood(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Set<String>> callback, final long foodId) {
        // The barcodes assigned to one food, as strings.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Set<String>>(
                activity, callback, this) {
            @Override
            protected Set<String> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getBarcodesForFood(foodId);
            }});
	}

	@Override
	public void getChildrenForFoodCategory(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<List<Category>> callback, final long parentId) {
        // Uses the database's getChildrenForCategory for the child categories of a food category.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getChildrenForCategory(parentId);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getChildrenForFoodCategory";
            }
        });
	}

	@Override
	public void getChildrenForSportsCategory(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<List<Category>> callback, final long parentId) {
        // Child categories of a sports category, under their own single-instance key.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getChildrenForSportsCategory(parentId);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getChildrenForSportsCategory";
            }
        });
	}

	@Override
	public void getClosestEventAfter(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Event> callback, final DateNoTime date,
			final EventTypes type) {
		// The nearest event of the type after the date, straight from the database without the
		// event cache.
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Event>(activity, callback, this) {
			@Override
			protected Event fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getClosestEventAfter(date, type);
			}});
	}

	@Override
	public void getClosestEventBefore(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Event> callback, final DateNoTime date,
			final EventTypes type) {
		// The nearest event of the type before the date, also without the cache.
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Event>(activity, callback, this) {
			@Override
			protected Event fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getClosestEventBefore(date, type);
			}});
	}

	@Override
	public void getClosestEventsAfter(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Map<DateNoTime, Event>> callback,
			final Set<DateNoTime> dates, final EventTypes type) {
        // One database query per date, all within a single task; dates with no later event are
        // left out of the map.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity,
            callback, this) {
            @Override
            protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                final Map<DateNoTime, Event> result = new HashMap<DateNoTime, Event>(dates.size());
                for (DateNoTime date : dates) {
                    final Event event = database.getClosestEventAfter(date, type);
                    if (event != null) {
                        result.put(date, event);
                    }
                }

                return result;
            }
        });
	}

	@Override
	public void getClosestEventsBefore(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Map<DateNoTime, Event>> callback,
			final Set<DateNoTime> dates, final EventTypes type) {
        // Same as above, looking before each date instead of after.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity,
            callback, this) {
            @Override
            protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                final Map<DateNoTime, Event> result = new HashMap<DateNoTime, Event>(dates.size());
                for (DateNoTime date : dates) {
                    final Event event = database.getClosestEventBefore(date, type);
                    if (event != null) {
                        result.put(date, event);
                    }
                }

                return result;
            }
        });
	}

	@Override
	public void getClosestWeightAfter(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<BodyWeight> callback, final DateNoTime date) {
		// The nearest weight after the date, without the weight cache.
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(activity, callback, this) {
			@Override
			protected BodyWeight fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getClosestWeightAfter(date);
			}});
	}

	@Override
	public void getClosestWeightBefore(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<BodyWeight> callback, final DateNoTime date) {
		// The nearest weight before the date, without the weight cache.
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(activity, callback, this) {
			@Override
			protected BodyWeight fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getClosestWeightBefore(date);
			}});
	}

	@Override
	public void getClosestWeightsAfter(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
			final Set<DateNoTime> dates) {
        // One query per date, as in the event variant; dates without a later weight are absent
        // from the map.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(
            activity, callback, this) {
            @Override
            protected Map<DateNoTime, BodyWeight> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                final Map<DateNoTime, BodyWeight> result = new HashMap<DateNoTime, BodyWeight>(dates.size());
                for (DateNoTime date : dates) {
                    final BodyWeight bodyWeight = database.getClosestWeightAfter(date);
                    if (bodyWeight != null) {
                        result.put(date, bodyWeight);
                    }
                }

                return result;
            }
        });
	}

	@Override
	public void getClosestWeightsBefore(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
			final Set<DateNoTime> dates) {
		// Same as above, looking before each date.
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(activity, callback, this) {
			@Override
			protected Map<DateNoTime, BodyWeight> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				final Map<DateNoTime, BodyWeight> map = new HashMap<>(dates.size());
				for (DateNoTime dnt : dates) {
					final BodyWeight w = database.getClosestWeightBefore(dnt);
					if (w != null) {
						map.put(dnt, w);
					}
				}
				return map;
			}
		});
	}

	/**
	 * Loads one consumption using the food cache. If it exists but carries no food, its food id is
	 * resolved as a recipe through getVirtualFoodFromRecipe. If that also gives nothing, a dummy
	 * food named by a string resource and carrying the consumption's food id is attached. A null
	 * consumption is passed through as null.
	 */
	@Override
	public void getConsumption(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Consumption> callback, final long id) {
		final IDataAccessCallback<Consumption> intCallback = new IDataAccessCallback<Consumption>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public void onSuccess(final Consumption result) {
				if ((result != null) && (result.getFood() == null)) {
					// Food not in database, but it could be a virtual food
					final IDataAccessCallback<Food> intFoodCallback = new IDataAccessCallback<Food>() {
						@Override
						public void onSuccess(Food food) {
							// Unlike getAllConsumptionsAndTrainings, the dummy is created here
							// without any flag.
							if (food == null) {
								food = new Food();
								food.setName(activity.getString(R.string.display_unknown_food_name));
								food.setId(result.getFoodId(), false);
								result.setFood(food);
							} else {
								result.setFood(food);
							}
							if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
								final Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() { @Override public void run() { callback.onSuccess(result); } });
							} else {
								callback.onSuccess(result);
							}
						}
						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}
						@Override
						public void onCancelled() {
							callback.onCancelled();
						}
						@Override
						public void onFailure(IDataAccessError error) {
							callback.onFailure(error);
						}
					};
					final ICcnfDataAccess da = ((ICcnfAppContext) activity.getAppContext()).getDataAccess();
					da.getVirtualFoodFromRecipe(activity, (ICcnfAppContext) activity.getAppContext(), intFoodCallback, result.getFoodId(), false);
				} else {
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						final Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() { @Override public void run() {
							callback.onSuccess(result);
						} });
					} else {
						callback.onSuccess(result);
					}
				}
			}
			@Override
			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}
		};
		// The inner callback is the one given to the task, so all of the above runs after the
		// database read, and the caller's thread rule is applied there.
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Consumption>(activity, intCallback, this) {
			@Override
			protected Consumption fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getConsumption(id, CcnfLocalDatabaseAccess.this.foodCache);
			}
		});
	}

	/**
	 * Pro-gated list of daily values for one day; null without the features.
	 */
	@Override
	public void getDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<DailyValue>> callback, final DateNoTime day) {
		ICcnfAppContext ctx = (ICcnfAppContext) activity.getAppContext();

		if (!ctx.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> callback.onSuccess(null));
			} else {
				callback.onSuccess(null);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<DailyValue>>(activity, callback, this) {
				@Override
				protected List<DailyValue> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					return database.getDailyValues(day);
				}
			});
		}

	}

	/**
	 * Day summary for one date, without any cache.
	 */
	@Override
	public void getDaySummaryForDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<DaySummary> callback, final DateNoTime date) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<DaySummary>(activity, callback, this) {
			@Override
			protected DaySummary fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getDaySummaryForDate(date);
			}
		});
	}

	/**
	 * With useCache unset, the cache is neither read nor filled. A cache hit answers without a
	 * task; a miss queues a read, which stores a found event in the cache when useCache is set.
	 */
	@Override
	public void getEventByDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, final DateNoTime date,
			final EventTypes type, final boolean useCache) {
		Event event = null;
		if (useCache) {
			event = this.eventCache.get(date, type);
		}
		if (event == null) {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Event>(activity, callback, this) {
				@Override
				protected Event fetchData(Snackbar snackbar, ICcnfDatabase database) {
					final Event result = database.getEventByDate(date, type);
					if ((result != null) && useCache) {
						CcnfLocalDatabaseAccess.this.eventCache.add(result);
					}
					return result;
				}
			});
		} else {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Event finalResult = event;
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() { @Override public void run() {
					callback.onSuccess(finalResult);
				} });
			} else {
				callback.onSuccess(event);
			}
		}
	}

	@Override
	public void getEventsByDates(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Map<DateNoTime, Event>> callback,
			final Set<DateNoTime> days, final EventTypes type, final boolean useCache) {
		// Step 1: load all events from cache
		final Map<DateNoTime, Event> eventsByDays = new HashMap<>(days.size());
		// Maps each date to the dates that should receive its event. As days is a set, every date
		// here maps to a one-element list containing itself.
		final Map<DateNoTime, List<DateNoTime>> fixedToOrigDays = new HashMap<>(days.size());
		final Set<DateNoTime> remainingDays = new HashSet<>();
		for (DateNoTime d : days) {
			List<DateNoTime> origDays = fixedToOrigDays.computeIfAbsent(d, k -> new ArrayList<>(5));
			origDays.add(d);
			Event e = null;
			if (useCache) {
				e = this.eventCache.get(d, type);
			}
			if (e == null) {
				// Dates missing from the cache, or all dates when useCache is unset, are queried
				// later in one task.
				remainingDays.add(d);
			} else {
				eventsByDays.put(d, e);
			}
		}

		// Step 2: load the remaining days from database
		if (remainingDays.isEmpty()) { // All events were in cache
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() { @Override public void run() {
					callback.onSuccess(eventsByDays);
				} });
			} else {
				callback.onSuccess(eventsByDays);
			}
		} else {
			// The task queries the remaining dates one by one and adds the events it finds to the
			// same map that holds the cache hits, so the delivered map combines both. Dates with
			// no event stay absent.
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity, callback, this) {
				@Override
				protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					for (DateNoTime day : remainingDays) {
						final Event e = database.getEventByDate(day, type);
						if (e != null) {
							if (useCache) {
								CcnfLocalDatabaseAccess.this.eventCache.add(e);
							}
							final List<DateNoTime> origDays = fixedToOrigDays.get(day);
							if (origDays != null) {
								for (DateNoTime d : origDays) {
									eventsByDays.put(d, e);
								}
							}
						}
					}
					return eventsByDays;
				}
			});
		}
	}

	/**
	 * Events of a type between two dates, without the event cache.
	 */
	@Override
	public void getEventsFromToDates(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Event>> callback,
			final DateNoTime fromDate, final DateNoTime toDate, final EventTypes type) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Event>>(activity, callback, this) {
			@Override
			protected List<Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getEventsFromToDates(fromDate, toDate, type);
			}
		});
	}

	/**
	 * Events of a type up to a date, limited by numDays on the database side.
	 */
	@Override
	public void getEventsNumberToDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Event>> callback, final DateNoTime toDate,
			final int numDays, final EventTypes type) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Event>>(activity, callback, this) {
			@Override
			protected List<Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getEventsNumberToDate(toDate, numDays, type);
			}
		});
	}

	/**
	 * Delegates to getFoodsThatMatch with category 0, the free world id range as both the general
	 * and the favorites range, deleted foods ignored, no raw words, limit 0 and sorting on. The
	 * wrapper callback inserts a null placeholder at index 0 of a non-null result, so [A, B]
	 * arrives as [null, A, B]; a null result is forwarded as null.
	 */
	@Override
	public void getExactAndSimilarFoods(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback,
			final String searchName, final String pattern) {
		IDataAccessCallback<List<Food>> intCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(List<Food> result) {
				if (result != null) {
					result.add(0, null);
				}
				callback.onSuccess(result);
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
				// The outer preference is forwarded so the task delivers on the thread the caller
				// asked for; the wrapper then calls the outer callback directly.
				return callback.callOnSuccessFromUiThread();
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public void onFailure(IDataAccessError e) {
				callback.onFailure(e);
			}
		};
		final List<IdRange> allFreeRanges = new ArrayList<>(1);
		allFreeRanges.add(IPredefinedFoodRanges.FREE_ID_WORLD_RANGE);
		getFoodsThatMatch(activity, intCallback, searchName, 0L, allFreeRanges, allFreeRanges, true, null, 0, true);
	}

	/**
	 * Favorite foods from both sources. Virtual foods of favorite lists are collected first, and
	 * only then does a read task load the real favorites within the permitted id ranges. If both
	 * lists have entries, they are merged and sorted by name. If only the virtual list has
	 * entries, it is delivered in its collected order. Otherwise the database list is delivered as
	 * it is, which may be empty or null.
	 */
	@Override
	public void getFavoriteFoods(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback,
			final Collection<IdRange> permittedIdRanges, final boolean ignoreDeleted) {
		// Load virtual foods
		getFavoriteVirtualFoods(activity, new IDataAccessCallback<List<Food>>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}
			@Override
			public void onCancelled() {
				callback.onCancelled();
			}
			@Override
			public void onSuccess(List<Food> virtualFoods) {
				// Step 2: load actual database foods
				IDataAccessCallback<List<Food>> dbCallback = new IDataAccessCallback<List<Food>>() {
					@Override
					public void onSuccess(List<Food> dbFoods) {
						// Example: virtual [Stew] and database [Apple, Soup] are merged into one
						// list of three, sorted with FoodNameComparator.
						if ((virtualFoods != null) && !virtualFoods.isEmpty()) {
							if ((dbFoods != null) && !dbFoods.isEmpty()) {
								List<Food> mixedFood = new ArrayList<>();
								mixedFood.addAll(virtualFoods);
								mixedFood.addAll(dbFoods);
								mixedFood.sort(new FoodNameComparator());
								if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
									final Handler h = new Handler(Looper.getMainLooper());
									h.post(new Runnable() { @Override public void run() { callback.onSuccess(mixedFood); } });
								} else {
									callback.onSuccess(mixedFood);
								}
							} else {
								if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
									final Handler h = new Handler(Looper.getMainLooper());
									h.post(new Runnable() { @Override public void run() { callback.onSuccess(virtualFoods); } });
								} else {
									callback.onSuccess(virtualFoods);
								}
							}
						} else {
							if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
								final Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() { @Override public void run() { callback.onSuccess(dbFoods); } });
							} else {
								callback.onSuccess(dbFoods);
							}
						}
					}
					@Override
					public boolean callOnSuccessFromUiThread() {
						return false;
					}
					@Override
					public void onCancelled() {
						callback.onCancelled();
					}
					@Override
					public void onFailure(IDataAccessError error) {
						callback.onFailure(error);
					}
				};
				// The database task is queued from inside the first callback, so the two loads run
				// one after the other, not in parallel.
				CcnfLocalDatabaseAccess.this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(activity, dbCallback,
						CcnfLocalDatabaseAccess.this) {

					@Override
					protected List<Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.getFavoriteFoods(permittedIdRanges, ignoreDeleted);
					}

					@Override
					public String getSingleInstanceKeyForScheduler() {
						return "getFavoriteFoods";
					}

				});
			}
			@Override
			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}
		});
	}

	/**
	 * Favorite sports, with ignoreDeleted applied by the database, under their own single-instance
	 * key.
	 */
	@Override
	public void getFavoriteSports(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Sport>> callback, final boolean ignoreDeleted) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(activity, callback, this) {
			@Override
			protected List<Sport> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getFavoriteSports(ignoreDeleted);
			}

			@Override
			public String getSingleInstanceKeyForScheduler() {
				return "getFavoriteSports";
			}

		});
	}

	/**
	 * Loads one food. Ids of zero or below get null without a database task, after a debug log.
	 * With useCache, the cache is tried first and a database hit is stored there; without it, the
	 * cache is neither read nor written.
	 */
	@Override
	public void getFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Food> callback, final long id, final boolean useCache) {
		Food food = null;
		if (id <= 0) {
			Log.d("CcnfLocalDatabaseAccess", "Invalid food ID when getting a food: " + id);
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> callback.onSuccess(null));
			} else {
				callback.onSuccess(null);
			}
			return;
		}
		if (useCache) {
			food = this.foodCache.get(id);
		}
		if (food == null) {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Food>(activity, callback, this) {
				@Override
				protected Food fetchData(Snackbar snackbar, ICcnfDatabase database) {
					final Food result = database.getFood(id);
					if ((result != null) && useCache) {
						CcnfLocalDatabaseAccess.this.foodCache.add(result);
					}
					return result;
				}
			});
		} else {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Food finalResult = food;
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> callback.onSuccess(finalResult));
			} else {
				callback.onSuccess(food);
			}

		}
	}

	/**
	 * Category lookup, cache first; the cache is checked before the id test. Ids of zero or below
	 * that miss the cache get null without a task. A database hit is always cached, as this method
	 * has no cache flag.
	 */
	@Override
	public void getFoodCategory(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Category> callback, final long id) {
		Category category = this.foodCategoryCache.get(id);
		if (category == null) {
			if (id <= 0) {
				if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
					final Handler h = new Handler(Looper.getMainLooper());
					h.post(() -> callback.onSuccess(null));
				} else {
					callback.onSuccess(null);
				}
				return;
			}
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Category>(activity, callback, this) {
				@Override
				protected Category fetchData(Snackbar snackbar, ICcnfDatabase database) {
					final Category result = database.getCategory(id);
					if (result != null) {
						CcnfLocalDatabaseAccess.this.foodCategoryCache.add(result);
					}
					return result;
				}
			});
		} else {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Category finalResult = category;
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() { @Override public void run() { callback.onSuccess(finalResult); } });
			} else {
				callback.onSuccess(category);
			}

		}
	}

	@Override
	public int getFoodPagingSize() {
		return 0; // No paging in local database access
	}

	/**
	 * Resolves many food ids into a map. With useCache, cached foods go straight into the result
	 * and only the misses are queried; without it, all ids are queried and the database call gets
	 * no cache. Example: ids [1, 2, 3] with 2 cached query [1, 3], and the delivered map holds 2
	 * from the cache plus whatever the database returns for 1 and 3. Ids found nowhere are absent
	 * from the map.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public void getFoods(Context context, ICcnfAppContext appContext, IDataAccessCallback<Map<Long, Food>> callback,
			final List<Long> ids, final boolean useCache) {
		final Map<Long, Food> finalResultMap = new HashMap<>(ids.size());
		final List<Long> remainingIds = new ArrayList<>();
		if (useCache) {
			for (Long l : ids) {
				Food food = this.foodCache.get(l);
				if (food == null) {
					remainingIds.add(l);
				} else {
					finalResultMap.put(l, food);
				}
			}
		} else {
			remainingIds.addAll(ids);
		}
		// Everything was cached: the map is delivered without a task.
		if (remainingIds.isEmpty()) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> callback.onSuccess(finalResultMap));
			} else {
				callback.onSuccess(finalResultMap);
			}
		} else {
			// Any Context is accepted; it is narrowed to an activity where possible and null
			// otherwise.
			final AbstractCalneNiaActivity<?> a = (context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null;
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<Long, Food>>(a, callback, this) {
				@Override
				protected Map<Long, Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					final DatabaseIdCache<Food> cache = useCache ? CcnfLocalDatabaseAccess.this.foodCache : null;
					final Map<Long, Food> result = database.getFoods(cache, remainingIds);
					// Database results are added to the map that already holds the cache hits, and
					// that map becomes the task result.
					finalResultMap.putAll(result);
					return finalResultMap;
				}
			});
		}
	}

	/**
	 * Barcode lookup with the food cache, the permitted ranges and the deleted flag.
	 */
	@Override
	public void getFoodsForBarcode(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback,
			final String ean, final Collection<IdRange> permittedRanges, final boolean ignoreDeleted, final int resultLimit) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(activity, callback, this) {
			@Override
			protected List<Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getFoodsForBarcode(CcnfLocalDatabaseAccess.this.foodCache, ean, permittedRanges, ignoreDeleted);
			}

			// No single-instance key for this task type, unlike the other food searches here.
			@Override
			public String getSingleInstanceKeyForScheduler() {
				return null;
			}
		});
	}

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getFoodsForCategory(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long,
     *      java.util.Collection, boolean, int)
     */
    @Override
    public void getFoodsForCategory(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback,
            final long categoryId,
            final Collection<IdRange> permittedIdRanges,
            final boolean onlyNewestEntries,
            final int minimumNumberOfCharacters) {
        // Foods of one category within the permitted id ranges, with onlyNewestEntries passed to
        // the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Food>> fetchFoodsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Food> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getFoodsForCategory(categoryId,
                        permittedIdRanges,
                        onlyNewestEntries);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getFoodsForCategory";
            };
        };
        this.scheduler.add(fetchFoodsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getFoodsThatMatch(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      java.lang.String, long, java.util.Collection, java.util.Collection,
     *      boolean, java.util.List, int, boolean)
     */
    @Override
    public void getFoodsThatMatch(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback,
            final String searchText, final long categoryId,
            final Collection<IdRange> permittedIdRanges,
            final Collection<IdRange> permittedIdRangesFavorites,
            final boolean ignoreDeleted, final List<String> words4Raw,
            final int limit, final boolean sort) {
        // Text search; the category, both range sets, the deleted flag, the raw words and the sort
        // flag all go to the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Food>> fetchFoodsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Food> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getFoodsThatMatch(searchText,
                        categoryId,
                        permittedIdRanges,
                        permittedIdRangesFavorites,
                        ignoreDeleted,
                        words4Raw,
                        sort);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getFoodsThatMatch";
            };
        };
        this.scheduler.add(fetchFoodsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getFoodsThatMatchFuzzy(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      java.lang.String, java.util.Collection, boolean)
     */
    @Override
    public void getFoodsThatMatchFuzzy(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback,
            final String searchText,
            final Collection<IdRange> idRanges,
            final boolean ignoreDeleted) {
        // Fuzzy food search that also hands the food cache to the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Food>> fetchTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Food> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getFoodsThatMatchFuzzy(searchText,
                        idRanges,
                        ignoreDeleted,
                        CcnfLocalDatabaseAccess.this.foodCache);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getFoodsThatMatchFuzzy";
            };

        };
        this.scheduler.add(fetchTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getInternalDatabaseAccess(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getInternalDatabaseAccess(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<ICcnfDatabase> callback) {
        // The task returns the database handle it is given, so the callback can work with the
        // database after the scheduler has handed it over.
        final AbstractCcnfLocalDatabaseAccessReadTask<ICcnfDatabase> task = new AbstractCcnfLocalDatabaseAccessReadTask<ICcnfDatabase>(
                activity,
                callback,
                this) {

            @Override
            protected ICcnfDatabase fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database;
            }

        };
        this.scheduler.add(task);
    }

    /**
     * implements also the {@link ILocalDatabaseStorage} interface.
     * 
     * @see org.calnenia.android.common.database.ILocalDatabaseStorage#getInternalScheduler()
     */
    @Override
    public DataAccessScheduler getInternalScheduler() {
        // Returns the scheduler created in the constructor, so other code can queue tasks on the
        // same scheduler.
        return this.scheduler;
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getJobActivity(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      org.calnenia.android.common.util.DateNoTime)
     */
    @Override
    public void getJobActivity(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<JobActivity> callback,
            final DateNoTime date) {
        // Job activity for one date, cache first; a database hit is cached, as this method has no
        // cache flag. Inside fetchData, the local variable named activity is the loaded
        // JobActivity and hides the activity parameter.
        final JobActivity jobActivity = this.jobActivityCache.get(date);
        if (jobActivity == null) {
            final AbstractCcnfLocalDatabaseAccessReadTask<JobActivity> fetchJobActivityTask = new AbstractCcnfLocalDatabaseAccessReadTask<JobActivity>(
                    activity,
                    callback,
                    this) {

                @Override
                protected JobActivity fetchData(final Snackbar indicator,
                        final ICcnfDatabase database) {
                    final JobActivity activity = database.getJobActivity(date);
                    if (activity != null) {
                        CcnfLocalDatabaseAccess.this.jobActivityCache.add(activity);
                    }
                    return activity;
                }
            };
            this.scheduler.add(fetchJobActivityTask);
        } else {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread
                    .currentThread())) {
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> callback.onSuccess(jobActivity));
            } else {
                callback.onSuccess(jobActivity);
            }
        }
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getLatestEvent(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      org.calnenia.ccnf.common.io.data.EventTypes)
     */
    @Override
    public void getLatestEvent(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> callback, final EventTypes type) {
        // The newest event of a type, straight from the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<Event> getLatestEventTask = new AbstractCcnfLocalDatabaseAccessReadTask<Event>(
                activity,
                callback,
                this) {

            @Override
            protected Event fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getLatestEvent(type);
            }
        };
        this.scheduler.add(getLatestEventTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getLatestWeight(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getLatestWeight(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback) {
        // The newest weight, without the weight cache.
        final AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight> getLatestWeightTask = new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(
                activity,
                callback,
                this) {

            @Override
            protected BodyWeight fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getLatestWeight();
            }
        };
        this.scheduler.add(getLatestWeightTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getMostRecentConsumption(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long)
     */
    @Override
    public void getMostRecentConsumption(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Consumption> callback, final long foodId) {
        // The most recent consumption of a food, loaded with the food cache.
        final AbstractCcnfLocalDatabaseAccessReadTask<Consumption> getMostRecentTask = new AbstractCcnfLocalDatabaseAccessReadTask<Consumption>(
                activity,
                callback,
                this) {

            @Override
            protected Consumption fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getMostRecentConsumption(foodId,
                        CcnfLocalDatabaseAccess.this.foodCache);
            }
        };
        this.scheduler.add(getMostRecentTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getNextFreeFoodId(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getNextFreeFoodId(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback) {
        // The primitive id from the database is boxed for the callback.
        final AbstractCcnfLocalDatabaseAccessReadTask<Long> fetchNexFreeFoodIdTask = new AbstractCcnfLocalDatabaseAccessReadTask<Long>(
                activity,
                callback,
                this) {

            @Override
            protected Long fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return Long.valueOf(database.getNextFreeFoodId());
            }
        };
        this.scheduler.add(fetchNexFreeFoodIdTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getNextFreeSportId(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getNextFreeSportId(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Long> callback) {
        // Same as getNextFreeFoodId, for sports.
        final AbstractCcnfLocalDatabaseAccessReadTask<Long> fetchNextFreeSportIdTask = new AbstractCcnfLocalDatabaseAccessReadTask<Long>(
                activity,
                callback,
                this) {

            @Override
            protected Long fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return Long.valueOf(database.getNextFreeSportId());
            }
        };
        this.scheduler.add(fetchNextFreeSportIdTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getNumberOfFoodsForCategory(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long,
     *      java.lang.String, boolean)
     */
    @Override
    public void getNumberOfFoodsForCategory(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback, final long categoryId,
            final String addWhereClause, final boolean onlyNewestEntries) {
        // The extra where clause goes to the database unchanged.
        final AbstractCcnfLocalDatabaseAccessReadTask<Integer> countFoodsTask = new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(
                activity,
                callback,
                this) {

            @Override
            protected Integer fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getNumberOfFoodsForCategory(categoryId,
                        addWhereClause,
                        onlyNewestEntries);
            }
        };
        this.scheduler.add(countFoodsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getNumberOfFoodsThatMatch(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      java.lang.String, java.lang.String, boolean)
     */
    @Override
    public void getNumberOfFoodsThatMatch(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback,
            final String searchText, final String addWhereClause,
            final boolean ignoreDeleted) {
        // Counts matching foods; the search text, extra where clause and deleted flag go to the
        // database.
        final AbstractCcnfLocalDatabaseAccessReadTask<Integer> countFoodsTask = new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(
                activity,
                callback,
                this) {

            @Override
            protected Integer fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getNumberOfFoodsThatMatch(searchText,
                        addWhereClause,
                        ignoreDeleted);
            }
        };
        this.scheduler.add(countFoodsTask);

    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getNumberOfRecipes(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getNumberOfRecipes(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Integer> callback) {
        // Counts recipes by opening a cursor over all recipe data and reading its row count. A
        // null cursor, an empty cursor or an SQLException all give 0, and the exception is logged.
        // The finally block closes the cursor if it is still open.
        final AbstractCcnfLocalDatabaseAccessReadTask<Integer> getNumberOfRecipesTask = new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(
                activity,
                callback,
                this) {

            @Override
            protected Integer fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                Cursor result = null;
                int resultValue = 0;
                try {
                    result = database.getAllRecipeDataAsCursor();
                    // moveToFirst returns false on an empty cursor, which leaves the count at 0.
                    if ((result != null) && result.moveToFirst()) {
                        resultValue = result.getCount();
                    }
                } catch (final SQLException e) {
                    Log.e("CcnfLocalDatabaseAccess",
                            "Cannot get number of recipe entries.",
                            e);
                } finally {
                    if ((result != null) && !result.isClosed()) {
                        result.close();
                    }
                }
                return Integer.valueOf(resultValue);
            }
        };
        this.scheduler.add(getNumberOfRecipesTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getOldestEvent(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      org.calnenia.ccnf.common.io.data.EventTypes)
     */
    @Override
    public void getOldestEvent(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Event> callback, final EventTypes type) {
        // The oldest event of a type, straight from the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<Event> getOldestEventTask = new AbstractCcnfLocalDatabaseAccessReadTask<Event>(
                activity,
                callback,
                this) {

            @Override
            protected Event fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getOldestEvent(type);
            }
        };
        this.scheduler.add(getOldestEventTask);

    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getOldestWeight(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getOldestWeight(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback) {
        // The oldest weight, without the weight cache.
        final AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight> getOldestWeightTask = new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(
                activity,
                callback,
                this) {

            @Override
            protected BodyWeight fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getOldestWeight();
            }
        };
        this.scheduler.add(getOldestWeightTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getPortionsForFood(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long)
     */
    @Override
    public void getPortionsForFood(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Portion>> callback,
            final long foodId) {
        // All portions of one food; virtual portions are not part of this query.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Portion>> getPortionsForFoodTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Portion>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Portion> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getPortionsForFood(foodId);
            }
        };
        this.scheduler.add(getPortionsForFoodTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getPrivateFoods(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getPrivateFoods(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback) {
        // Reads user-defined foods, passing true to the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Food>> getPrivateFoodsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Food> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getAllUserDefinedFoods(true);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getPrivateFoods";
            };
        };
        this.scheduler.add(getPrivateFoodsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getRecentlyUsedFoods(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder,
     *      org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength)
     */
    @Override
    public void getRecentlyUsedFoods(
            final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
            final IDataAccessCallback<List<Food>> callback,
            final RecentlyUsedOrder order,
            final RecentlyUsedSearchLength searchLength) {
        // Recently used foods in the order the caller chose. A read task loads the recent
        // consumptions and pairs them with its database handle. The decorator callback then hands
        // both to a helper chosen by order: ALPHABETICAL and DATE go to their own helpers, and any
        // other value goes to the frequency helper. The helpers deliver to the caller's callback
        // themselves.
        final IDataAccessCallback<Pair<ICcnfDatabase, List<Consumption>>> callbackDecorator = new IDataAccessCallback<Pair<ICcnfDatabase, List<Consumption>>>() {
            @Override
            public void onSuccess(
                    final Pair<ICcnfDatabase, List<Consumption>> data) {
                // The pair gives the helpers the same database handle, which they use for
                // synchronous reads and id rewrites.
                final ICcnfDatabase database = data.first;
                final List<Consumption> consumptions = data.second;
                switch (order) {
                case ALPHABETICAL:
                    CcnfLocalDatabaseAccess.this.getRecentlyUsedFoodsViaAlphabet(activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.this.foodCache);
                    break;
                case DATE:
                    CcnfLocalDatabaseAccess.this.getRecentlyUsedFoodsViaDate(activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.this.foodCache);
                    break;
                // Any order value not listed above falls through to the frequency helper.
                default:
                    CcnfLocalDatabaseAccess.this.getRecentlyUsedFoodsViaFrequency(activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.this.foodCache);
                    break;
                }
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                callback.onFailure(error);
            }
        };

        final AbstractCcnfLocalDatabaseAccessReadTask<Pair<ICcnfDatabase, List<Consumption>>> getAllConsumptionsTask = new AbstractCcnfLocalDatabaseAccessReadTask<Pair<ICcnfDatabase, List<Consumption>>>(
                activity,
                callbackDecorator,
                this) {

            @Override
            protected Pair<ICcnfDatabase, List<Consumption>> fetchData(
                    final Snackbar indicator, final ICcnfDatabase database) {
                int searchLengthToUse;
                // The alphabetical order searches half the configured length, using integer
                // division. Example: a search length of 60 gives 30, and 61 also gives 30.
                if (RecentlyUsedOrder.ALPHABETICAL.equals(order)) {
                    searchLengthToUse = searchLength.getSearchLength() / 2;
                } else {
                    searchLengthToUse = searchLength.getSearchLength();
                }
                return new Pair<ICcnfDatabase, List<Consumption>>(database,
                        database.getRecentConsumptions(searchLengthToUse));
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getRecentlyUsedFoods";
            };
        };
        this.scheduler.add(getAllConsumptionsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getRecentlyUsedSports(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder,
     *      org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength)
     */
    @Override
    public void getRecentlyUsedSports(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback,
            final RecentlyUsedOrder order,
            final RecentlyUsedSearchLength searchLength) {
        // Recently used sports; the order and search length are applied by the database, which
        // also receives the sport cache.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> getRecentSportsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getRecentlyUsedSports(order,
                        searchLength,
                        CcnfLocalDatabaseAccess.this.sportCache);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getRecentlyUsedSports";
            };
        };
        this.scheduler.add(getRecentSportsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getRecipeData(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long)
     */
    @Override
    public void getRecipeData(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<RecipeData> callback, final long id) {
        // A single recipe record by id; no cache is involved.
        final AbstractCcnfLocalDatabaseAccessReadTask<RecipeData> getRecipeDataTask = new AbstractCcnfLocalDatabaseAccessReadTask<RecipeData>(
                activity,
                callback,
                this) {

            @Override
            protected RecipeData fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getRecipeData(id);
            }
        };
        this.scheduler.add(getRecipeDataTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getSport(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long,
     *      boolean)
     */
    @Override
    public void getSport(final AbstractCalneNiaActivity<?> activity,
                         final IDataAccessCallback<Sport> callback,
                         final long id,
                         final boolean withCache) {
        // Loads one sport; withCache controls both reading and filling the cache. After a cache
        // miss, ids of zero or below get null without a task.
        final var cachedSport = withCache ? this.sportCache.get(id) : null;

        if (cachedSport == null) {
            if (id <= 0) {
                if (callback.callOnSuccessFromUiThread()
                        && (Looper.getMainLooper().getThread()
                        != Thread.currentThread())) {
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            } else {
                final AbstractCcnfLocalDatabaseAccessReadTask<Sport> getSportTask
                        = new AbstractCcnfLocalDatabaseAccessReadTask<>(activity, callback, this) {
                    @Override
                    protected Sport fetchData(final Snackbar indicator, final ICcnfDatabase database) {
                        final var sportFetched = database.getSport(id);
                        if ((sportFetched != null) && withCache) {
                            CcnfLocalDatabaseAccess.this.sportCache.add(sportFetched);
                        }
                        return sportFetched;
                    }
                };
                this.scheduler.add(getSportTask);
            }
        } else {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread()
                    != Thread.currentThread())) {
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> callback.onSuccess(cachedSport));
            } else {
                callback.onSuccess(cachedSport);
            }
        }
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getSportsCategory(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long)
     */
    @Override
    public void getSportsCategory(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<Category> callback,
            final long id) {
        // Sports category, cache first; ids of zero or below that miss the cache get null.
        // Database hits are always cached.
        final Category category = this.sportsCategoryCache.get(id);
        if (category == null) {
            if (id <= 0) {
                if (callback.callOnSuccessFromUiThread()
                        && (Looper.getMainLooper().getThread() != Thread
                .currentThread())) {
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            } else {
                final AbstractCcnfLocalDatabaseAccessReadTask<Category> getCategoryTask = new AbstractCcnfLocalDatabaseAccessReadTask<Category>(
                        activity,
                        callback,
                        this) {

                    @Override
                    protected Category fetchData(final Snackbar indicator,
                            final ICcnfDatabase database) {
                        final Category categoryFetched = database
                                .getSportsCategory(id);
                        if (categoryFetched != null) {
                            CcnfLocalDatabaseAccess.this.sportsCategoryCache
                                    .add(categoryFetched);
                        }
                        return categoryFetched;
                    }
                };
                this.scheduler.add(getCategoryTask);
            }
        } else {
            if (callback.callOnSuccessFromUiThread()
                    && (Looper.getMainLooper().getThread() != Thread
                    .currentThread())) {
                final Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> callback.onSuccess(category));
            } else {
                callback.onSuccess(category);
            }
        }
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getSportsForCategory(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback, long,
     *      boolean)
     */
    @Override
    public void getSportsForCategory(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback,
            final long categoryId, final boolean onlyNewestEntries) {
        // Sports of one category, with onlyNewestEntries passed to the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> fetchSportsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getSportsForCategory(categoryId,
                        onlyNewestEntries);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getSportsForCategory";
            };
        };
        this.scheduler.add(fetchSportsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getSportsThatMatch(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      java.lang.String, long, boolean)
     */
    @Override
    public void getSportsThatMatch(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback,
            final String searchText, final long categoryId,
            final boolean ignoreDeleted) {
        // Sports text search within a category, with the deleted flag.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> fetchSportsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getSportsThatMatch(searchText,
                        categoryId,
                        ignoreDeleted);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getSportsThatMatch";
            };
        };
        this.scheduler.add(fetchSportsTask);
    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getSportsThatMatchFuzzy(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback,
     *      java.lang.String, boolean)
     */
    @Override
    public void getSportsThatMatchFuzzy(
            final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Sport>> callback,
            final String searchText, final boolean ignoreDeleted) {
        // Fuzzy sports search that also hands the sport cache to the database.
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> fetchTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getSportsThatMatchFuzzy(searchText,
                        ignoreDeleted,
                        CcnfLocalDatabaseAccess.this.sportCache);
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                return "getSportsThatMatchFuzzy";
            }

        };
        this.scheduler.add(fetchTask);
    }

	@Override
	public void getTraining(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Training> callback, final long id,
			final SecondaryServerStatus status) {
		// Loads a training by id and status, with the sport cache passed along.
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Training>(activity, callback, this) {
			@Override
			protected Training fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getTraining(id, status,
						CcnfLocalDatabaseAccess.this.sportCache);
			}
			
		});
	}
	
	/**
	 * Resolves several recipe ids at once. One lookup is started per element, so duplicate ids are
	 * looked up more than once. Answers are stored by id, and the callback fires when the map
	 * holds as many keys as there are distinct ids; null answers are stored too and count.
	 * Example: ids [3, 8, 3] give 2 distinct ids, so the map is delivered after the answers for 3
	 * and 8, and the second answer for 3 is ignored.
	 */
	@Override
	public void getVirtualFoodsFromRecipe(final Context context, final ICcnfAppContext appContext, 
			final IDataAccessCallback<Map<Long, Food>> callback, final Collection<Long> idCollection, final boolean cacheOnly) {
		final int numUniqueIds = new HashSet<Long>(idCollection).size();
		final Map<Long, Food> result = new HashMap<Long, Food>();
		for (final Long id : idCollection) {
			getVirtualFoodFromRecipe(context, appContext, new IDataAccessCallback<Food>() {
				@Override
				public void onSuccess(final Food data) {
					// Once the map is complete, further answers leave it unchanged and do not
					// deliver again.
					if (result.size() != numUniqueIds) { 
						result.put(id, data);
						if (result.size() == numUniqueIds) {
							if (callback.callOnSuccessFromUiThread()
									&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
								new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
							} else {
								callback.onSuccess(result);
							}
						}
					}
				}

				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onFailure(final IDataAccessError errorObject) {
					callback.onFailure(errorObject);
				}
			}, id.longValue(), cacheOnly);
		}
	}
	
	/**
	 * Searches recipe data by the regular part, the recipe category and the ingredient flag. Each
	 * match is then resolved to its virtual food by id, cache first and loading on a miss.
	 * Non-null foods are delivered unsorted, in order of arrival, once every match has answered;
	 * no match gives an empty list.
	 */
	@Override
	public void getVirtualFoodsThatMatch(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Food>> callback,
			final String regularPart, final long recipeCategoryId, final boolean searchIngredients) {
		final IDataAccessCallback<List<RecipeData>> recipeCallback = new IDataAccessCallback<List<RecipeData>>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			@Override
			public void onCancelled() {
				callback.onCancelled();
			}

			@Override
			public void onSuccess(final List<RecipeData> list) {
				if (list != null && !list.isEmpty()) {
					final int numRecipes = list.size();
					final List<Food> foods = new ArrayList<Food>(numRecipes);
					final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
						private final AtomicInteger counter = new AtomicInteger(0);

						@Override
						public void onSuccess(final Food data) {
							if (data != null) {
								foods.add(data);
							}
							// Only the answer that brings the counter to numRecipes delivers.
							if (counter.addAndGet(1) == numRecipes) {
								if (callback.callOnSuccessFromUiThread()
										&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
									new Handler(Looper.getMainLooper()).post(() -> {
										callback.onSuccess(foods);
									});
								} else {
									callback.onSuccess(foods);
								}
							}
						}

						@Override
						public boolean callOnSuccessFromUiThread() {
							return false;
						}

						@Override
						public void onCancelled() {
							callback.onCancelled();
						}

						@Override
						public void onFailure(final IDataAccessError errorObject) {
							Log.e("CcnfLocalDatabaseAccess", "Error while query for virtual food from recipe data: " + errorObject.toString());
							callback.onFailure(errorObject);
						}
					};
					final ICcnfAppContext appContext = ((ICcnfAppContext) activity.getAppContext());
					for (final RecipeData recipeData : list) {
						appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, foodCallback, 
								recipeData.getId(), false);
					}
				} else {
					if (callback.callOnSuccessFromUiThread() 
							&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
						new Handler(Looper.getMainLooper()).post(() -> {
							callback.onSuccess(new ArrayList<Food>(0));
						});
					} else {
						callback.onSuccess(new ArrayList<Food>(0));
					}
				}
			}

			@Override
			public void onFailure(final IDataAccessError dataAccessError) {
				callback.onFailure(dataAccessError);
			}
		};
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<RecipeData>>(activity, recipeCallback, this) {
			@Override
			protected List<RecipeData> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getRecipeDataThatMatch(regularPart, recipeCategoryId, searchIngredients);
			}
			
			@Override
			public String getSingleInstanceKeyForScheduler() {
				return "getRecipeDataThatMatch";
			}
			
		});
	}

	/**
	 * Computes the serving portion of a recipe. On a cache miss without cacheOnly, the recipe is
	 * loaded and its ingredient foods are fetched through getFoods with the cache. The portion
	 * weight is derived from the ingredient amounts, the water reduction and the number of
	 * portions. The callback receives a one-element list with the portion, or an empty list when
	 * no portion applies. It receives null when the recipe is missing or has no ingredients, the
	 * total weight is not positive, or the water reduction is out of range.
	 */
	@Override
	public void getVirtualPortionsFromRecipe(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Portion>> callback, final long recipeId,
			final boolean cacheOnly) {
		Portion portion = this.virtualPortionCache.get(recipeId);
		// With cacheOnly set, only the cache is consulted: a miss yields an empty list without
		// touching the database.
		if (portion != null || cacheOnly) {
			final List<Portion> portions = new ArrayList<Portion>(1);
			if (portion != null) {
				portions.add(portion);
			}
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(portions));
			} else {
				callback.onSuccess(portions);
			}
		} else {
			final IDataAccessCallback<RecipeData> recipeCallback = new IDataAccessCallback<RecipeData>() {
				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}

				@Override
				public void onCancelled() {
					callback.onCancelled();
				}

				@Override
				public void onSuccess(final RecipeData data) {
					if (data != null && !data.getIngredients().isEmpty()) {
						final boolean isWorldEdition = CcnfEdition.WORLD.equals(((ICcnfAppContext) activity.getAppContext()).getEdition());
						final IDataAccessCallback<Map<Long, Food>> foodMapCallback = new IDataAccessCallback<Map<Long, Food>>() {
							@Override
							public void onSuccess(final Map<Long, Food> map) {
								final List<Ingredient> ingredients = new ArrayList<Ingredient>(data.getIngredients().size());
								final double totalWeight;
								// Without a map, the total weight stays 0 and the result below is
								// null.
								if (map == null) {
									Log.e("CcnfLocalDatabaseAccess", "No foods for ingredients found!");
									totalWeight = 0;
								} else {
									double w = 0;
									boolean updateIngredients = false;
									// The total weight sums the amounts of ingredients whose food
									// was found; unresolved ingredients add nothing. Example:
									// amounts 500, 300 and 400 with all foods found give 1200.
									for (final IngredientData ingredientData : data.getIngredients()) {
										final Food food = map.get(ingredientData.getFoodId());
										if (food == null) {
											Log.e("CcnfLocalDatabaseAccess", "No food for ingredient found: " + ingredientData.getFoodId());
											// world edition: a missing user-defined food is replaced by a predefined one
											if (isWorldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(ingredientData.getFoodId())) {
												ingredientData.setFoodId(1112L);
												// The id is changed on the loaded recipe data and
												// the recipe is marked for saving; the ingredient
												// itself is still skipped for this calculation.
												updateIngredients = true;
												continue;
											} else {
												continue;
											}
										}
										final Ingredient ingredient = new Ingredient(
												food, ingredientData.getAmount());
										ingredient.setComment(ingredientData.getComment());
										ingredients.add(ingredient);
										w += ingredientData.getAmount();
										// When getFoods answers an id with a food that has another
										// id, the ingredient is pointed at that food and the
										// recipe is marked for saving.
										if (food.getId() != ingredientData.getFoodId()) {
											ingredientData.setFoodId(food.getId());
											updateIngredients = true;
										}
									}
									// Changed ingredient ids are written back through
									// updateRecipeData with updateIngredientData true; the
									// calculation does not wait for that write.
									if (updateIngredients) {
										((ICcnfAppContext) activity.getAppContext()).getDataAccess().updateRecipeData(activity,
												new DefaultDataAccessCallbackWithoutErrorCheck<Void>(), data, true);
									}
									totalWeight = w;
								}
								Portion portion;
								// A non-positive total weight, including the case with no resolved
								// ingredient, answers null.
								if (totalWeight > 0) {
									// A negative portion count skips the computation and yields an
									// empty list.
									if (data.getNumberOfPortions() >= 0) {
										final double waterReduction = data.getWaterReduction();
										// A negative water reduction, or one at least as large as
										// the total weight, answers null. Example: with a total of
										// 1200, a reduction of 1200 is rejected and 200 is
										// accepted.
										if (waterReduction < 0 || waterReduction >= totalWeight) {
											if (callback.callOnSuccessFromUiThread() && 
													Looper.getMainLooper().getThread() != Thread.currentThread()) {
												new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
											} else {
												callback.onSuccess(null);
											}
											return;
										}
										// The water amount comes from RecipePurineCalculator,
										// based on the ingredients and the reduction, and is
										// subtracted from the total before dividing.
										final double amountOfWater = RecipePurineCalculator.estimateWaterAmount(ingredients, waterReduction);
										if (data.getNumberOfPortions() > 0) {
											// Example: a total of 1200, a water amount of 200 and
											// 4 portions give (1200 - 200) / 4 = 250 per portion.
											final double weightPerPortion = 
													(totalWeight - amountOfWater) / (double) data.getNumberOfPortions();
											// Portions lighter than 0.1 produce no portion, and
											// the result is an empty list.
											if (weightPerPortion >= 0.1) {
												portion = new Portion();
												// The portion uses the recipe id as both its own id
												// and its food id. It is read-only, uses the regular
												// serving unit with factor 1.0, and has external id
												// -1.
												portion.setId(recipeId);
												portion.setFoodId(recipeId);
												portion.setPortionFactor(1.0);
												portion.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
												portion.setWeightOrVolume(weightPerPortion);
												portion.setCustomUnit(null);
												portion.setReadOnly(true);
												portion.setExternalId(-1L);
											} else {
												portion = null;
											}
										} else {
											portion = null;
										}
									} else {
										portion = null;
									}
								} else {
									if (callback.callOnSuccessFromUiThread() && 
											Looper.getMainLooper().getThread() != Thread.currentThread()) {
										new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
									} else {
										callback.onSuccess(null);
									}
									return;
								}
								final List<Portion> portions = new ArrayList<Portion>(1);
								if (portion != null) {
									portions.add(portion);
									// Only a built portion is cached; empty results are not, so
									// the next call computes again.
									CcnfLocalDatabaseAccess.this.virtualPortionCache.add(portion);
								}
								if (callback.callOnSuccessFromUiThread() 
										&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
									new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(portions));
								} else {
									callback.onSuccess(portions);
								}
							}
							
							@Override
							public boolean callOnSuccessFromUiThread() {
								return false;
							}

							@Override
							public void onCancelled() {
								callback.onCancelled();
							}

							@Override
							public void onFailure(final IDataAccessError errorObject) {
								callback.onFailure(errorObject);
							}
						};
						final List<Long> ids = new ArrayList<Long>(data.getIngredients().size());
						// The food ids are collected in ingredient order, duplicates included.
						for (final IngredientData ingredientData : data.getIngredients()) {
							ids.add(ingredientData.getFoodId());
						}
						((ICcnfAppContext) activity.getAppContext()).getDataAccess().getFoods(activity,
								(ICcnfAppContext) activity.getAppContext(), foodMapCallback, ids, true);
					} else {
						if (callback.callOnSuccessFromUiThread() 
								&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
							new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
						} else {
							callback.onSuccess(null);
						}
					}
				}

				@Override
				public void onFailure(final IDataAccessError dataAccessError) {
					callback.onFailure(dataAccessError);
				}
			
			};
			((ICcnfAppContext) activity.getAppContext()).getDataAccess().getRecipeData(activity, recipeCallback, recipeId);
		}
	}

	/**
	 * Weight for one date; useCache controls both reading and filling the cache.
	 */
	@Override
	public void getWeightByDate(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<BodyWeight> callback,
			final DateNoTime date, final boolean useCache) {
		final BodyWeight weight = (useCache) ? this.bodyWeightCache
			.get(date) : null;
		if (weight == null) {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(activity, callback, this) {
				@Override
				protected BodyWeight fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					final BodyWeight loadedWeight = database.getWeightByDate(date);
					if (loadedWeight != null && useCache) {
						CcnfLocalDatabaseAccess.this.bodyWeightCache.add(loadedWeight);
					}
					return loadedWeight;
				}
				
			});
		} else {
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(weight));
			} else {
				callback.onSuccess(weight);
			}
		}
	}

	/**
	 * Same two-step scheme as getEventsByDates. Cache hits come first; then one task queries the
	 * remaining dates one by one, caches found weights when useCache is set, and copies each
	 * weight onto its dates in the shared result map.
	 */
	@Override
	public void getWeightsByDates(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
			final Set<DateNoTime> dates, final boolean useCache) {
		final Map<DateNoTime, BodyWeight> resultMap = new HashMap<DateNoTime, BodyWeight>(dates.size());
		final Map<DateNoTime, List<DateNoTime>> fixedToOrigMap = new HashMap<DateNoTime, List<DateNoTime>>(dates.size());
		final Set<DateNoTime> remainingDates = new HashSet<DateNoTime>();
		for (final DateNoTime date : dates) {
			// Each date maps to a list holding only itself, because dates is a set.
			fixedToOrigMap.computeIfAbsent(date, key -> new ArrayList<DateNoTime>(5)).add(date);
			final BodyWeight weight = (useCache) ? this.bodyWeightCache.get(date) : null;
			if (weight != null) {
				resultMap.put(date, weight);
			} else {
				remainingDates.add(date);
			}
		}
		if (remainingDates.isEmpty()) {
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(resultMap));
			} else {
				callback.onSuccess(resultMap);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(activity, callback, this) {
				@Override
				protected Map<DateNoTime, BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					for (final DateNoTime fixedDate : remainingDates) {
						final BodyWeight loadedWeight = database.getWeightByDate(fixedDate);
						if (loadedWeight != null) {
							if (useCache) {
								CcnfLocalDatabaseAccess.this.bodyWeightCache.add(loadedWeight);
							}
							final List<DateNoTime> originalDates = fixedToOrigMap.get(fixedDate);
							if (originalDates != null) {
								for (final DateNoTime origDate : originalDates) {
									resultMap.put(origDate, loadedWeight);
								}
							}
						}
					}
					return resultMap;
				}
				
			});
		}
	}

	/**
	 * Weights between two dates, without the weight cache.
	 */
	@Override
	public void getWeightsFromToDates(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<BodyWeight>> callback,
			final DateNoTime startDate, final DateNoTime endDate) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<BodyWeight>>(activity, callback, this) {
			@Override
			protected List<BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getWeightsFromToDates(startDate, endDate);
			}
			
		});
	}

	/**
	 * Weights up to a date, at most max of them as limited by the database.
	 */
	@Override
	public void getWeightsNumberToDate(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<BodyWeight>> callback,
			final DateNoTime endDate, final int max) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<BodyWeight>>(activity, callback, this) {
			@Override
			protected List<BodyWeight> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				return database.getWeightsNumberToDate(endDate, max);
			}
			
		});
	}

	/**
	 * With replaceExisting the insert always runs; without it, the insert runs only when the
	 * database reports no such assignment yet. Either way the callback receives null.
	 */
	@Override
	public void insertBarcode(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback,
			final BarcodeAssignment entry, final boolean replaceExisting) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
			@Override
			protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				if (replaceExisting || !database.existsBarcode(entry)) {
					database.insertBarcode(entry);
				}
				return null;
			}
			
		});
	}

	/**
	 * The new row id is written back into the entry only when it is not negative; the raw id,
	 * negative or not, is still returned to the callback.
	 */
	@Override
	public void insertConsumption(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback,
			final Consumption entry) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
			@Override
			protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				final long id = database.insertConsumption(entry);
				if (id >= 0) {
					entry.setId(id);
				}
				return id;
			}
			
		});
	}

	/**
	 * Inserts each consumption in list order within one task. The returned list holds one id per
	 * consumption, in the same order, with negative ids kept as they come.
	 */
	@Override
	public void insertConsumptions(
			final AbstractCalneNiaActivity<?> activity,
			final IDataAccessCallback<List<Long>> callback, 
			final List<Consumption> consumptions) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, callback, this) {
			@Override
			protected List<Long> fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				final List<Long> ids = new ArrayList<Long>(consumptions.size());
				for (final Consumption consumption : consumptions) {
					final long id = database.insertConsumption(consumption);
					if (id >= 0) {
						consumption.setId(id);
					}
					ids.add(id);
				}
				return ids;
			}
			
		});
	}

	/**
	 * Pro-gated insert; without the features no row is written and the callback receives -1 as the
	 * id.
	 */
	@Override
	public void insertDailyValue(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback,
			final DailyValue entry) {
		if (!((ICcnfAppContext) activity.getAppContext()).isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, 
				FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
			// ignore feature when not activated
			if (callback.callOnSuccessFromUiThread() 
					&& Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(-1L));
			} else {
				callback.onSuccess(-1L);
			}
		} else {
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
				@Override
				protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
					return database.insertDailyValue(entry);
				}
				
			});
		}
	}

	/**
	 * The event cache is cleared after the insert, so later cached lookups go back to the
	 * database.
	 */
	@Override
	public void insertEvent(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Long> callback, final Event event) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, callback, this) {
			@Override
			protected Long fetchData(final Snackbar snackbar, final ICcnfDatabase database) {
				final long id = database.insertEvent(event);
				CcnfLocalDatabaseAccess.this.clearEventCache();
				return id;
			}
			
		});
	}

	/**
	 * Inserts the food and, when an EAN is given, queues a separate barcode write with
	 * replaceExisting true. That barcode task is only added to the scheduler from inside this
	 * task, so it runs afterwards, and its outcome does not reach listener, which receives TRUE.
	 * The assignment uses the id and upload id the entry holds after insertFood.
	 */
	@Override
	public void insertFood(final AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                       final Food entry, final String ean, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.insertFood(entry);
				if (ean != null) {
					final BarcodeAssignment barcodeAssignment =
							new BarcodeAssignment(ean, entry.getId());
					barcodeAssignment.setUploadFoodId(entry.getUploadId());
					insertBarcode(activity, new DefaultDataAccessCallbackWithoutErrorCheck<Void>(), barcodeAssignment, true);
				}
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * With ignoreDuplicate, the favorite is inserted unconditionally; otherwise only when no
	 * favorite with the entry's id exists. TRUE means inserted, and FALSE means an existing
	 * favorite blocked it.
	 */
	@Override
	public void insertFoodFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                               final Favorite entry, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				if (ignoreDuplicate || !database.existsFavorite(entry.getId())) {
					database.insertFavorite(entry);
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		});
	}

	/**
	 * The entry is put into the cache at call time, before the database check. The task inserts
	 * only when the database holds no matching job activity; it then writes a non-negative new id
	 * into the entry and returns it. Otherwise it returns -1, and the cache entry added here
	 * stays.
	 */
	@Override
	public void insertJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                              final JobActivity entry) {
		jobActivityCache.add(entry);
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				if (!database.existsJobActivity(entry)) {
					final long id = database.insertJobActivity(entry);
					if (id >= 0L) {
						entry.setId(id);
					}
					return id;
				}
				// job activity already exists at very date
				return Long.valueOf(-1L);
			}
		});
	}

	/**
	 * Same rule as insertFoodFavorite, applied to the list favorite table.
	 */
	@Override
	public void insertListFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                               final Favorite entry, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				if (ignoreDuplicate || !theDatabase.existsListFavorite(entry.getId())) {
					theDatabase.insertListFavorite(entry);
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		});
	}

	/**
	 * Returns the database's id for the new portion, boxed.
	 */
	@Override
	public void insertPortion(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                          final Portion entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				return Long.valueOf(theDatabase.insertPortion(entry));
			}
		});
	}

	/**
	 * Inserts the portions in list order and returns one id per portion, in the same order.
	 */
	@Override
	public void insertPortions(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Long>> listener,
	                           final List<Portion> entries) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, listener, this) {
			@Override
			protected List<Long> fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				final List<Long> result = new ArrayList<Long>(entries.size());
				for (Portion currentEntry : entries) {
					result.add(Long.valueOf(database.insertPortion(currentEntry)));
				}
				return result;
			}
		});
	}

	/**
	 * Inserts recipe data, with ingredient rows when insertIngredientData is set. The virtual
	 * caches are not touched, and the result is TRUE.
	 */
	@Override
	public void insertRecipeData(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                             final RecipeData entry, final boolean insertIngredientData) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.insertRecipeData(entry, insertIngredientData);
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * Inserts the sport without adding it to the sport cache; the result is TRUE.
	 */
	@Override
	public void insertSport(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                        final Sport entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.insertSport(entry);
				return Boolean.TRUE;
			}
		});
	}

	/**
	 * Same rule as insertFoodFavorite, applied to the sports favorite table.
	 */
	@Override
	public void insertSportsFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                                 final Favorite entry, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				if (ignoreDuplicate || !database.existsSportsFavorite(entry.getId())) {
					database.insertSportsFavorite(entry);
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		});
	}

	/**
	 * As insertConsumption: a non-negative id is written into the entry, and the raw id is
	 * returned.
	 */
	@Override
	public void insertTraining(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                           final Training entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				final long id = database.insertTraining(entry);
				if (id >= 0L) {
					entry.setId(id);
				}
				return id;
			}
		});
	}

	/**
	 * Accepts any Context like the other Context-taking methods. Trainings are inserted in order,
	 * and each non-negative new id is written back into its training.
	 */
	@Override
	public void insertTrainings(Context context, final ICcnfAppContext appContext, IDataAccessCallback<List<Long>> listener,
	                            final List<Training> entries) {
		final AbstractCalneNiaActivity<?> activity =
				(context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null;
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, listener, this) {
			@Override
			protected List<Long> fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				final List<Long> result = new ArrayList<Long>(entries.size());
				for (Training training : entries) {
					final long id = database.insertTraining(training);
					if (id >= 0L) {
						training.setId(id);
					}
					result.add(Long.valueOf(id));
				}
				return result;
			}
		});
	}

	/**
	 * Inserts the weight and then clears the weight cache; the raw id is returned.
	 */
	@Override
	public void insertWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                         final BodyWeight entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				final long id = theDatabase.insertWeight(entry);
				CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
				return Long.valueOf(id);
			}
		});
	}

	/**
	 * Asks the database whether a purchase detail and token pair is recorded as invalid.
	 */
	@Override
	public void isPurchaseInvalid(AbstractCalneNiaActivity<?> activity,
	                              final String purchaseDetail, final String purchaseToken,
	                              IDataAccessCallback<Boolean> listener) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(Snackbar progressBar, ICcnfDatabase theDatabase) {
				return Boolean.valueOf(theDatabase.isPurchaseInvalid(purchaseDetail, purchaseToken));
			}
		});
	}

	/**
	 * Changes a weight's secondary-server status. If the status is unchanged, no task runs and the
	 * current id is reported. If isGarmeRaEntry gives the same answer for the old and new status,
	 * the row is updated in place. Otherwise the row is deleted, its id reset to 0, and the entry
	 * reinserted; the id the entry holds afterwards is reported. Both paths set the current
	 * secondary-server source and clear the weight cache, and the entry is changed only inside the
	 * task.
	 */
	@Override
	public void setWeightSecondaryServerStatus(
			final Context context,
			IDataAccessCallback<Long> listener,
			final BodyWeight entry,
			final SecondaryServerStatus newStatus,
			boolean callSuperAsync) {
		final SecondaryServerStatus oldStatus = entry.getSecondaryServerStatus();
		if (newStatus.equals(oldStatus)) {
			if (listener.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(entry.getId()));
			} else {
				listener.onSuccess(entry.getId());
			}
			return;
		}
		AbstractCalneNiaActivity<?> innerActivity =
				(context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null;
		if (SecondaryServerStatus.isGarmeRaEntry(oldStatus) == SecondaryServerStatus
				.isGarmeRaEntry(newStatus)) {
			// IDs do not change
			scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(innerActivity, listener, this) {
				@Override
				protected Long fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
					entry.setSecondaryServerStatus(newStatus);
					entry.setSecondaryServerSource(SecondaryServerSource.getCurrentSource(context));
					theDatabase.updateWeight(entry);
					CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
					return Long.valueOf(entry.getId());
				}
			});
		} else {
			// IDs do change
			scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(innerActivity, listener, this) {
				@Override
				protected Long fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
					// delete body weight
					theDatabase.deleteWeight(entry);
					// update body weight's ID and write it back into the database
					entry.setId(0L);
					entry.setSecondaryServerStatus(newStatus);
					entry.setSecondaryServerSource(SecondaryServerSource.getCurrentSource(context));
					theDatabase.insertWeight(entry);
					CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
					return Long.valueOf(entry.getId());
				}
			});
		}
	}

	/**
	 * Updates a consumption; no cache here holds consumptions.
	 */
	@Override
	public void updateConsumption(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                              final Consumption entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateConsumption(entry);
				return null;
			}
		});
	}

	/**
	 * Pro-gated update; without the features nothing is written and the callback receives null,
	 * the same as on success.
	 */
	@Override
	public void updateDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                             final DailyValue entry) {
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		if (!appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
				FeatureEnum.FEATURE_PURINE2_PRO)) {

			if (listener.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
				new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(null));
			} else {
				listener.onSuccess(null);
			}
			return;
		}

		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateDailyValue(entry);
				return null;
			}
		});
	}

	/**
	 * The event cache is cleared after the update, since it could still hold the old version of
	 * the event.
	 */
	@Override
	public void updateEvent(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                        final Event entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				theDatabase.updateEvent(entry);
				CcnfLocalDatabaseAccess.this.clearEventCache();
				return null;
			}
		});
	}

	/**
	 * The cache entry is updated on the calling thread before the write is queued, so getFood with
	 * useCache sees the new values at once, even before the database row changes.
	 */
	@Override
	public void updateFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                       final Food entry) {
		foodCache.update(entry);
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateFood(entry);
				return null;
			}
		});
	}

	@Override
	public void updateJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                              final JobActivity entry) {
		// we have to insert the correct entry which has to be cached if the date has changed
		jobActivityCache.remove(entry.getDate());
		jobActivityCache.add(entry);
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				// The stored row is read before the update to learn its previous date. Example: an
				// entry moved from Monday to Tuesday is cached under Tuesday at call time, and
				// this task removes the Monday entry once the update is done.
				final JobActivity oldEntry = database.getJobActivity(entry.getId());
				database.updateJobActivity(entry);
				if (oldEntry != null && !entry.getDate().equals(oldEntry.getDate())) {
					// we have to maintain cache
					CcnfLocalDatabaseAccess.this.jobActivityCache.remove(oldEntry.getDate());
				}
				return null;
			}
		});
	}

	/**
	 * Updates a portion; virtualPortionCache keeps its entries.
	 */
	@Override
	public void updatePortion(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                          final Portion entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updatePortion(entry);
				return null;
			}
		});
	}

	/**
	 * Applies to the recipe's virtual cache entries; the ingredient rows are rewritten only when
	 * updateIngredientData is set.
	 */
	@Override
	public void updateRecipeData(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                             final RecipeData entry, final boolean updateIngredientData) {
		// The cached virtual food and portion under the recipe's ID are dropped now, so the next
		// read goes back to the database.
		virtualFoodCache.remove(entry.getId());
		virtualPortionCache.remove(entry.getId());
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateRecipeData(entry, updateIngredientData);
				return null;
			}
		});
	}

	/**
	 * The sport cache is updated at call time, before the write is queued, as in updateFood.
	 */
	@Override
	public void updateSport(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                        final Sport entry) {
		sportCache.update(entry);
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateSport(entry);
				return null;
			}
		});
	}

	/**
	 * Updates a training; there is no training cache.
	 */
	@Override
	public void updateTraining(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                           final Training entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				theDatabase.updateTraining(entry);
				return null;
			}
		});
	}

	/**
	 * Updates the weight and then clears the weight cache.
	 */
	@Override
	public void updateWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                         final BodyWeight entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				theDatabase.updateWeight(entry);
				CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
				return null;
			}
		});
	}

	/**
	 * Refreshes the app's home-screen widgets through the scheduler. The task has no activity and
	 * no callback, shows no snackbar text, uses display priority NONE, and has a fixed
	 * single-instance key. For each of the three widget providers, it asks AppWidgetManager for
	 * the installed widget ids and runs the matching worker only when at least one exists.
	 */
	@Override
	public void updateWidgets(final Application application, final Context fromContext, final ICcnfAppContext fromAppContext) {
		scheduler.add(new AbstractDataAccessTask<Void>(null, null) {

			@Override
			public String getSingleInstanceKeyForScheduler() {
				return "WidgetUpdateTask";
			}

			@Override
			protected Void fetchData(final Snackbar snackbar) {
				// The application context is used both for AppWidgetManager and for building the
				// provider component names.
				final Context applicationContext = fromContext.getApplicationContext();
				final AppWidgetManager widgetManager = AppWidgetManager.getInstance(applicationContext);
				final int[] freeWidgetIds =
						widgetManager.getAppWidgetIds(new ComponentName(applicationContext, FreeWidgetProvider.class));
				// The worker is created on first need, stored in its field and reused afterwards;
				// providers without widgets never get one.
				if (freeWidgetIds != null && freeWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.this.freeWidgetUpdateWorker == null) {
						CcnfLocalDatabaseAccess.this.freeWidgetUpdateWorker = new FreeWidgetUpdateWorker(application, fromAppContext);
					}
					CcnfLocalDatabaseAccess.this.freeWidgetUpdateWorker
							.doUpdate(applicationContext, freeWidgetIds, false, false, null);
				}
				final int[] proEnergyWidgetIds = widgetManager
						.getAppWidgetIds(new ComponentName(applicationContext, ProEnergyWidgetProvider.class));
				if (proEnergyWidgetIds != null && proEnergyWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.this.proEnergyWidgetUpdateWorker == null) {
						CcnfLocalDatabaseAccess.this.proEnergyWidgetUpdateWorker = new ProEnergyWidgetUpdateWorker(application, fromAppContext);
					}
					CcnfLocalDatabaseAccess.this.proEnergyWidgetUpdateWorker
							.doUpdate(applicationContext, proEnergyWidgetIds, false, false, null);
				}
				final int[] proMacroWidgetIds = widgetManager
						.getAppWidgetIds(new ComponentName(applicationContext, ProMacroWidgetProvider.class));
				if (proMacroWidgetIds != null && proMacroWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.this.proMacroWidgetUpdateWorker == null) {
						CcnfLocalDatabaseAccess.this.proMacroWidgetUpdateWorker = new ProMacroWidgetUpdateWorker(application, fromAppContext);
					}
					CcnfLocalDatabaseAccess.this.proMacroWidgetUpdateWorker
							.doUpdate(applicationContext, proMacroWidgetIds, false, false, null);
				}
				return null;
			}

			@Override
			protected int getInitialSnackbarTextResId() {
				return 0;
			}

			@Override
			public SnackbarDisplayPriority getSnackbarDisplayPriority() {
				return SnackbarDisplayPriority.NONE;
			}
		});
	}
}
