package org.calnenia.ccnf.common.io.dataaccess;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.nispok.snackbar.Snackbar;
import java.util.Collection;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseDateNoTimeCache;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;

/**
 * implements a local data access. It provides some caches to get some data
 * faster.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess,
        ILocalDatabaseStorage<ICcnfDatabase> {

    /**
     * The id-keyed caches live as long as this access object. They are filled by the read tasks
     * below and handed to the database queries that take a sport cache.
     */
    private final DatabaseIdCache<Sport> sportCache = new DatabaseIdCache<Sport>(30);
    private final DatabaseIdCache<Category> sportsCategoryCache = new DatabaseIdCache<Category>(30);
    /**
     * Keyed by DateNoTime values rather than by id.
     */
    private final DatabaseDateNoTimeCache<JobActivity> jobActivityCache = new DatabaseDateNoTimeCache<JobActivity>(100);

    /**
     * Every database read in this class is queued here. Cache hits and the shortcuts for ids of
     * zero or below are answered without it.
     */
    private final DataAccessScheduler scheduler;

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
        // Every read here follows one pattern: an anonymous read task whose fetchData runs one
        // query on the database it is given, then is queued on the scheduler. This method itself
        // reads nothing.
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
                // The key is a constant, so every call of this method hands the scheduler the same
                // key, whatever category id, id ranges or flags it carries.
                return "getFoodsForCategory";
            };
        };
        // Returns at once. The result reaches the callback only when the scheduler runs the task.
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
                // Constant key, shared by every call of this method regardless of search text or
                // ranges.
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
                        CcnfLocalDatabaseAccess.getFoodCache(CcnfLocalDatabaseAccess.this));
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                // Constant key, shared by every fuzzy food search regardless of its search text.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<ICcnfDatabase> task = new AbstractCcnfLocalDatabaseAccessReadTask<ICcnfDatabase>(
                activity,
                callback,
                this) {

            @Override
            protected ICcnfDatabase fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                // The task hands back the database handle itself. Callers therefore obtain it
                // through the same scheduled path as every other read instead of directly. No
                // single instance key is set here.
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
        // Exposes the same scheduler that every read in this class is added to, so other code can
        // queue work alongside these reads.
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
        // The date is the cache key. A miss, including a date never stored, falls through to a
        // database read.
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
                    // Only non-null results are cached, so a date with no stored job activity is
                    // read from the database again on every call.
                    if (activity != null) {
                        CcnfLocalDatabaseAccess.getJobActivityCache(CcnfLocalDatabaseAccess.this).add(activity);
                    }
                    return activity;
                }
            };
            this.scheduler.add(fetchJobActivityTask);
        } else {
            // A cache hit never goes through the scheduler or a read task, so on this path only
            // onSuccess is ever called. If the callback asks for the UI thread and this is another
            // thread, the result is posted to the main looper. Otherwise onSuccess runs before
            // this method returns.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<Consumption> getMostRecentTask = new AbstractCcnfLocalDatabaseAccessReadTask<Consumption>(
                activity,
                callback,
                this) {

            @Override
            protected Consumption fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getMostRecentConsumption(foodId,
                        CcnfLocalDatabaseAccess.getFoodCache(CcnfLocalDatabaseAccess.this));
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
        final AbstractCcnfLocalDatabaseAccessReadTask<Long> fetchNexFreeFoodIdTask = new AbstractCcnfLocalDatabaseAccessReadTask<Long>(
                activity,
                callback,
                this) {

            @Override
            protected Long fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                // Boxed because the read task's result type must be an object.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<Long> fetchNexFreeFoodIdTask = new AbstractCcnfLocalDatabaseAccessReadTask<Long>(
                activity,
                callback,
                this) {

            @Override
            protected Long fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return Long.valueOf(database.getNextFreeSportId());
            }
        };
        this.scheduler.add(fetchNexFreeFoodIdTask);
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
        // Counts the rows of the cursor over all recipe data. The cursor is owned and closed
        // within fetchData.
        final AbstractCcnfLocalDatabaseAccessReadTask<Integer> getNumberOfRecipesTask = new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(
                activity,
                callback,
                this) {

            @Override
            protected Integer fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                // Declared outside the try so the finally block can close the cursor even when the
                // query throws.
                Cursor result = null;
                int resultValue = 0;
                try {
                    result = database.getAllRecipeDataAsCursor();
                    // An empty cursor fails moveToFirst and leaves the count at 0, which matches
                    // what getCount would report.
                    if ((result != null) && result.moveToFirst()) {
                        resultValue = result.getCount();
                    }
                } catch (final SQLException e) {
                    Log.e("CcnfLocalDatabaseAccess",
                            "Cannot get number of recipe entries.",
                            e);
                } finally {
                    // Runs on every path, including after an exception. The isClosed check keeps
                    // an already closed cursor from being closed again.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<Event> getLatestEventTask = new AbstractCcnfLocalDatabaseAccessReadTask<Event>(
                activity,
                callback,
                this) {

            @Override
            protected Event fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getOldestEvent(type);
            }
        };
        this.scheduler.add(getLatestEventTask);

    }

    /**
     * @see org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess#getOldestWeight(org.calnenia.android.common.app.AbstractCalneNiaActivity,
     *      org.calnenia.android.common.dataaccess.IDataAccessCallback)
     */
    @Override
    public void getOldestWeight(final AbstractCalneNiaActivity<?> activity,
            final IDataAccessCallback<BodyWeight> callback) {
        final AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight> getLatestWeightTask = new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(
                activity,
                callback,
                this) {

            @Override
            protected BodyWeight fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getOldestWeight();
            }
        };
        this.scheduler.add(getLatestWeightTask);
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
                // Constant key, shared by every call of this method.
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
        // Wraps the caller's callback so the consumptions read by the task can be turned into
        // foods before the caller sees anything. Cancel and failure are passed straight through
        // unchanged.
        final IDataAccessCallback<Pair<ICcnfDatabase, List<Consumption>>> callbackDecorator = new IDataAccessCallback<Pair<ICcnfDatabase, List<Consumption>>>() {
            @Override
            public void onSuccess(
                    final Pair<ICcnfDatabase, List<Consumption>> data) {
                final ICcnfDatabase database = data.first;
                final List<Consumption> consumptions = data.second;
                // order must be non-null here, because the switch dereferences it. DATE and
                // ALPHABETICAL have their own paths, and every other value falls through to the
                // frequency path.
                switch (order) {
                case ALPHABETICAL:
                    CcnfLocalDatabaseAccess.accessRecentlyUsedFoodsViaAlphabet(CcnfLocalDatabaseAccess.this,
                            activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.getFoodCache(CcnfLocalDatabaseAccess.this));
                    break;
                case DATE:
                    CcnfLocalDatabaseAccess.accessRecentlyUsedFoodsViaDate(CcnfLocalDatabaseAccess.this,
                            activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.getFoodCache(CcnfLocalDatabaseAccess.this));
                    break;
                default:
                    CcnfLocalDatabaseAccess.accessRecentlyUsedFoodsViaFrequency(CcnfLocalDatabaseAccess.this,
                            activity,
                            callback,
                            database,
                            consumptions,
                            CcnfLocalDatabaseAccess.getFoodCache(CcnfLocalDatabaseAccess.this));
                    break;
                }
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Returns false so this intermediate result is not moved to the UI thread first.
                // The caller's own callback, with its own thread preference, is handed on to the
                // follow-up step.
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
                // Alphabetical order looks at half the usual span of recent consumptions, using
                // integer division: a search length of 30 gives 15, 31 also gives 15, and 1 gives
                // 0.
                if (RecentlyUsedOrder.ALPHABETICAL.equals(order)) {
                    searchLengthToUse = searchLength.getSearchLength() / 2;
                } else {
                    searchLengthToUse = searchLength.getSearchLength();
                }
                // The database handle travels in the pair so the follow-up step gets the same
                // handle the consumptions were read from, after fetchData has returned.
                return new Pair<ICcnfDatabase, List<Consumption>>(database,
                        database.getRecentConsumptions(searchLengthToUse));
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                // Constant key, shared by every call regardless of order or search length.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> getRecentSportsTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getRecentlyUsedSports(order,
                        searchLength,
                        CcnfLocalDatabaseAccess.getSportCache(CcnfLocalDatabaseAccess.this));
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                // Constant key, shared by every call regardless of order or search length.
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
        // With withCache false, the cache is neither read here nor filled after the read below, so
        // every such call goes to the database.
        final var cachedSport = withCache ? this.sportCache.get(id) : null;

        if (cachedSport == null) {
            // An id of zero or below is answered with null without a database read. This check
            // only runs after a cache miss.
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
                        // The cache is filled only when the caller allowed caching and a sport was
                        // found. A missing id is not remembered and is queried again next time.
                        if ((sportFetched != null) && withCache) {
                            CcnfLocalDatabaseAccess.getSportCache(CcnfLocalDatabaseAccess.this).add(sportFetched);
                        }
                        return sportFetched;
                    }
                };
                this.scheduler.add(getSportTask);
            }
        } else {
            // Same delivery rule as the other direct answers: post to the main looper only when
            // the callback wants the UI thread and the current thread is another one, else call
            // directly.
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
        // Unlike getSport, this cache is always consulted; there is no argument to bypass it.
        final Category category = this.sportsCategoryCache.get(id);
        if (category == null) {
            // An id of zero or below resolves to null without querying the database.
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
                        // Null results are not cached, so an unknown id is looked up again on
                        // every call.
                        if (categoryFetched != null) {
                            CcnfLocalDatabaseAccess.getSportsCategoryCache(CcnfLocalDatabaseAccess.this)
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
                // Constant key, shared by every call regardless of category id.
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
                // Constant key, shared by every call regardless of search text or category id.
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
        final AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>> fetchTask = new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(
                activity,
                callback,
                this) {

            @Override
            protected List<Sport> fetchData(final Snackbar indicator,
                    final ICcnfDatabase database) {
                return database.getSportsThatMatchFuzzy(searchText,
                        ignoreDeleted,
                        CcnfLocalDatabaseAccess.getSportCache(CcnfLocalDatabaseAccess.this));
            }

            @Override
            public String getSingleInstanceKeyForScheduler() {
                // Constant key, shared by every fuzzy sport search regardless of its search text.
                return "getSportsThatMatchFuzzy";
            }

        };
        this.scheduler.add(fetchTask);
    }

}
