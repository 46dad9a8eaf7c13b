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

/**
 * Data access backed by the local database, with caches for frequently used data.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

    private static final String TAG = "CcnfLocalDatabaseAccess";

    private final DatabaseIdCache<Food> foodCache = new DatabaseIdCache<>(100 + 50);
    private final DatabaseIdCache<Sport> sportCache = new DatabaseIdCache<>(10 + 20);
    private final DatabaseIdCache<Category> foodCategoryCache = new DatabaseIdCache<>(70 + 50);
    private final DatabaseIdCache<Category> sportsCategoryCache = new DatabaseIdCache<>(10 + 20);
    
    private final DatabaseDateNoTimeCache<BodyWeight> bodyWeightCache = new DatabaseDateNoTimeCache<>(100);
    private final DatabaseDateNoTimeCache<JobActivity> jobActivityCache = new DatabaseDateNoTimeCache<>(100);
    private final DatabaseEventCache eventCache = new DatabaseEventCache(60);
    private final DatabaseIdCache<Food> virtualFoodCache = new DatabaseIdCache<>(400);
    private final DatabaseIdCache<Portion> virtualPortionCache = new DatabaseIdCache<>(400);

    private final DataAccessScheduler scheduler;
    private FreeWidgetUpdateWorker freeWidgetUpdateWorker;
    private FreeWidgetUpdateWorker proMacroWidgetUpdateWorker;
    private FreeWidgetUpdateWorker proEnergyWidgetUpdateWorker;
    private ICcnfDatabase db;

    public CcnfLocalDatabaseAccess(Context context, CcnfPreferences prefs) {
        this.scheduler = new DataAccessScheduler(context, prefs);
    }

    @Override
    public void addToEventCache(final Event event) {
        this.eventCache.add(event);
    }

    @Override
    public void addToEventCache(final DateNoTime date, final Event event) {
        this.eventCache.add(date, event);
    }

    @Override
    public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
        // Runs as a queued write task, and on success the callback receives null.
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {
            @Override
            protected Void fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                db.clearDailyValues();
                return null;
            }
        });
    }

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
     * Loads the daily value for one food. The callback gets null when the pro features are
     * missing.
     */
    @Override
    public void getDailyValue(AbstractCalneNiaActivity<?> activity, 
            IDataAccessCallback<DailyValue> callback, final long foodId) {
        final ICcnfAppContext appCtx = (ICcnfAppContext) activity.getAppContext();
        // Without one of these pro features the callback gets null and no read task is queued.
        if (!appCtx.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            // The answer is posted to the main looper only when the callback wants the UI thread
            // and this is not it. Otherwise it is called directly on the current thread.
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
                return db.getDailyValue(foodId);
            }
        });
    }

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

    @Override
    public ICcnfDatabase getDatabase() {
        return this.db;
    }

    /**
     * Delivers the virtual food for a recipe, either from the cache or by loading the recipe and
     * building it from its ingredients.
     */
    @Override
    public void getVirtualFoodFromRecipe(Context activity, final ICcnfAppContext appCtx, final IDataAccessCallback<Food> callback, 
            final long recipeId, final boolean recursive) {
        // A plain Context gives null here, and that null is passed on to the recipe data query.
        final AbstractCalneNiaActivity<?> activityIfPossible = (activity instanceof AbstractCalneNiaActivity<?>)
                ? ((AbstractCalneNiaActivity<?>) activity) : null;

        // --------------------
        // check caches
        // --------------------
        Food result = CcnfLocalDatabaseAccess.this.virtualFoodCache.get(recipeId);

        // A cache hit is returned directly. On a miss with recursive set, no recipe is loaded and
        // the callback receives null.
        if ((result == null) && !recursive) {
            // --------------------
            // get raw recipe data
            // --------------------
            IDataAccessCallback<RecipeData> recipeCallback = new IDataAccessCallback<RecipeData>() {
                @SuppressLint("UseSparseArrays")
                @Override
                public void onSuccess(RecipeData data) {
                    // This callback allows a worker thread. The RecipeData overload decides where
                    // the final callback runs, and it receives null if the recipe was not found.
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
     * Builds the virtual food for loaded recipe data. Null data answers null and starts no query.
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
            // The ingredient callback receives both the Context and this cast value, which is null
            // for a plain Context.
            final AbstractCalneNiaActivity<?> activityIfPossible = (activity instanceof AbstractCalneNiaActivity<?>)
                    ? ((AbstractCalneNiaActivity<?>) activity) : null;
            List<Long> foodIds = new ArrayList<Long>();
            List<Long> recipeIds = new ArrayList<Long>();
            // For a virtual-food ingredient the food id holds the id of a recipe, so it is
            // resolved as a recipe rather than as a food.
            for (IngredientData ingredient : data.getIngredients()) {
                if (ingredient.isVirtualFood()) {
                    recipeIds.add(ingredient.getFoodId());
                } else {
                    foodIds.add(ingredient.getFoodId());
                }
            }
            final long recipeId = data.getId();
            final boolean isWorld = CcnfEdition.WORLD.equals(appCtx.getEdition());
            // Real ingredient foods are fetched in one batch. The nested recipe ids go to the
            // callback, which resolves them afterwards.
            IDataAccessCallback foodsCallback = new RecipeIngredientFoodsCallback(this, data, isWorld, appCtx,
                    activityIfPossible, callback, activity, recipeId, recipeIds);
            // With no real-food ingredients the foods query is skipped and the ingredient callback
            // runs on the current thread with an empty map.
            if (foodIds.isEmpty()) {
                foodsCallback.onSuccess(new HashMap<Long, Food>(0));
            } else {
                appCtx.getDataAccess().getFoods(activity, appCtx, foodsCallback, foodIds, true);
            }
        }
    }

    @Override
    public void setDatabase(ICcnfDatabase database) {
        // A null database is rejected. Until one is set, getDatabase returns null.
        if (database == null) {
            throw new IllegalArgumentException("db was null");
        }
        this.db = database;
    }

    /**
     * Collects the virtual food of every favorite list. It answers once, after every list has been
     * answered, including lists that gave null.
     */
    private void getFavoriteVirtualFoods(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<List<Food>> callback) {
        // The count is written by the lists callback and read in the per-list callback, which may
        // run on another thread.
        final AtomicInteger numListFavorites = new AtomicInteger(0);
        final List<Food> foods = new ArrayList<Food>();
        final IDataAccessCallback<Food> singleFoodCallback = new IDataAccessCallback<Food>() {
            private int unknownLists;

            @Override
            public void onSuccess(Food food) {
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
                if ((lists != null) && !lists.isEmpty()) {
                    // The count is set before the first lookup is started, so an early answer
                    // can't match a stale zero.
                    numListFavorites.set(lists.size());
                    final ICcnfAppContext appCtx = (ICcnfAppContext) activity.getAppContext();
                    for (RecipeData list : lists) {
                        appCtx.getDataAccess().getVirtualFoodFromRecipe(activity,
                                (ICcnfAppContext) activity.getAppContext(), singleFoodCallback, list.getId(), false);
                    }
                    return;
                }
                // A null or empty favorites result always answers on the main thread, whatever the
                // callback asks for, with a new empty list.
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
        this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<RecipeData>>(activity, favoriteListsCallback, this) {
            @Override
            protected List<RecipeData> fetchData(final Snackbar feedback, final ICcnfDatabase db) {
                return db.getFavoriteLists();
            }
        });
    }

    /**
     * Builds the name-sorted list of recently used real and virtual foods from the given
     * consumptions. Real foods are read synchronously from the database, while recipes are
     * resolved asynchronously.
     */
    private void getRecentlyUsedFoodsViaAlphabet(final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
            final IDataAccessCallback<List<Food>> callback, final ICcnfDatabase database,
            final List<Consumption> consumptions, final DatabaseIdCache<Food> cache) {
        Set<Long> foodIds = new HashSet<Long>();
        Set<Long> recipeIds = new HashSet<Long>();
        // When the consumption is not from a food, its food id is a recipe id. The sets collapse
        // repeated consumptions of the same item into one lookup.
        for (Consumption consumption : consumptions) {
            Long foodId = consumption.getFoodId();
            if (consumption.isFromFood()) {
                foodIds.add(foodId);
            } else {
                recipeIds.add(foodId);
            }
        }
        final List<Food> results = new ArrayList<Food>();
        // No consumptions, or none with ids, gives an empty list without touching the database.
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
        for (Long foodId : foodIds) {
            // Ids the database marks as ignorable for this list are never queried.
            if (!database.ignoreFoodIdForRecentlyUsedFoods(foodId)) {
                queryIds.add(foodId);
            }
        }
        foodIds.clear();
        final Map<Long, Food> foods = database.getFoods(cache, queryIds);
        for (Long foodId : queryIds) {
            Food food = foods.get(foodId);
            if (food != null) {
                // the food has been replaced by another one
                if (foodId.longValue() != food.getId()) {
                    // Consumptions stored under the requested id are rewritten to the returned id.
                    // This also happens when the returned food is deleted.
                    database.replaceFoodIdInAllConsumptions(foodId, food.getId());
                }
                // Deleted foods are left out of the result, but the id replacement above has
                // already been done.
                if (!food.isDeleted()) {
                    results.add(food);
                }
            }
        }

        // --------------------
        // virtual foods from recipes
        // --------------------
        final int numRecipes = recipeIds.size();
        IDataAccessCallback<Food> recipeFoodCallback = new IDataAccessCallback<Food>() {
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public void onSuccess(Food virtualFood) {
                if (virtualFood != null) {
                    Food food = foods.get(virtualFood.getId());
                    // The foods map is keyed by the requested ids. A virtual food is left out only
                    // when that map holds an entry under its id with the same name, so an id
                    // shared with a differently named real food still yields both.
                    if ((food == null) || !Objects.equals(food.getName(), virtualFood.getName())) {
                        results.add(virtualFood);
                    }
                }
                // With no recipes this is reached once, through the null call below, and the zero
                // check lets it deliver at once. Otherwise every recipe lookup counts once, null
                // answers included, and only the last one sorts and delivers the list.
                if ((numRecipes != 0) && (this.counter.addAndGet(1) != numRecipes)) {
                    return;
                }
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
                // A failure is passed on at once. Answers still outstanding for other recipes keep
                // counting but may never reach the total.
                Log.e(TAG, "Error while query for virtual food from recipe (1): " + error.toString());
                callback.onFailure(error);
            }
        };
        if (numRecipes == 0) {
            // A null call with no recipes runs the shared finish path: sort, then deliver.
            recipeFoodCallback.onSuccess(null);
            return;
        }
        final ICcnfAppContext appCtx = activity.getAppContext();
        // Each recipe is looked up with recursive set to false, so a cache miss loads the recipe
        // data.
        for (Long recipeId : recipeIds) {
            appCtx.getDataAccess().getVirtualFoodFromRecipe(activity, appCtx, recipeFoodCallback,
                    recipeId.longValue(), false);
        }
    }
}
