package org.calnenia.ccnf.common.io.dataaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodNameComparator;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Local-database implementation of the CCNF data access. Database reads are queued as read tasks
 * on the scheduler, while cache hits and rejected IDs are answered at once without a task.
 * Whenever a result is delivered directly, the code checks the callback's
 * callOnSuccessFromUiThread(): if it is true and the current thread is not the main thread,
 * onSuccess is posted to the main looper; otherwise it is called on the current thread.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

	private final DataAccessScheduler scheduler;

	/** ID cache for foods. */
	private final DatabaseIdCache<Food> foodCache = new DatabaseIdCache<Food>(150);

	/** ID cache for food categories. */
	private final DatabaseIdCache<Category> foodCategoryCache = new DatabaseIdCache<Category>(120);

	/** Event cache. */
	private final DatabaseEventCache eventCache = new DatabaseEventCache(60);

	@Override
	public void getClosestWeightsBefore(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
			final Set<DateNoTime> dates) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(activity, callback, this) {
			@Override
			protected Map<DateNoTime, BodyWeight> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				// Dates that have no weight on or before them are left out of the map, so the map
				// can be smaller than the date set.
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

	@Override
	public void getConsumption(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Consumption> callback, final long id) {
		// This wrapper reports false for callOnSuccessFromUiThread, so it receives the result
		// wherever the task delivers it. The caller's own thread preference is applied only once,
		// after any follow-up food lookup has finished.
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
				// A consumption can reference a food ID with no stored food. In that case the food
				// is resolved as a virtual food built from a recipe. If that also returns null, a
				// placeholder food is used instead, with the "unknown food" name and the
				// consumption's food ID. So a non-null consumption is always handed on with a
				// non-null food.
				if ((result != null) && (result.getFood() == null)) {
					// Food not in database, but it could be a virtual food
					final IDataAccessCallback<Food> intFoodCallback = new IDataAccessCallback<Food>() {
						@Override
						public void onSuccess(Food food) {
							if (food == null) {
								food = new Food();
								food.setName(activity.getString(R.string.display_unknown_food_name));
								food.setId(result.getFoodId(), false);
								result.setFood(food);
							} else {
								result.setFood(food);
							}
							// This runs after the virtual-food lookup, which may have completed on
							// any thread, so the thread check is repeated here.
							if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
								final Handler h = new Handler(Looper.getMainLooper());
								final IDataAccessCallback<Consumption> cb = callback;
								h.post(new Runnable() { @Override public void run() { cb.onSuccess(result); } });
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
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Consumption>(activity, intCallback, this) {
			@Override
			protected Consumption fetchData(Snackbar snackbar, ICcnfDatabase database) {
				// The food cache is passed in so the consumption's food can be resolved from it.
				final Consumption result = database.getConsumption(id, getFoodCache(CcnfLocalDatabaseAccess.this));
				return result;
			}
		});
	}

	@Override
	public void getDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<DailyValue>> callback, final DateNoTime day) {
		ICcnfAppContext ctx = (ICcnfAppContext) activity.getAppContext();

		// Without one of these three features the database is never queried, and success is
		// reported with null. Callers must treat a null list as "not available", not as a failure.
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
					final List<DailyValue> result = database.getDailyValues(day);
					return result;
				}
			});
		}

	}

	@Override
	public void getDaySummaryForDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<DaySummary> callback, final DateNoTime date) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<DaySummary>(activity, callback, this) {
			@Override
			protected DaySummary fetchData(Snackbar snackbar, ICcnfDatabase database) {
				final DaySummary result = database.getDaySummaryForDate(date);
				return result;
			}
		});
	}

	@Override
	public void getEventByDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, final DateNoTime date,
			final EventTypes type, final boolean useCache) {
		// The cache is consulted only when useCache is set. A cache miss falls through to the
		// database, and a result found there is cached only when useCache is set.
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
						getEventCache(CcnfLocalDatabaseAccess.this).add(result);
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
		// Maps each queried day to the list of original days it answers for. Here the key is
		// always the day itself, so each list holds exactly that one day. The database step stores
		// the found event under every day in the list.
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
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity, callback, this) {
				@Override
				protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					// eventsByDays already holds the cache hits from step 1. The task adds
					// database hits to that same map and returns it.
					for (DateNoTime day : remainingDays) {
						final Event e = database.getEventByDate(day, type);
						if (e != null) {
							if (useCache) {
								getEventCache(CcnfLocalDatabaseAccess.this).add(e);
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

	@Override
	public void getEventsFromToDates(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Event>> callback,
			final DateNoTime fromDate, final DateNoTime toDate, final EventTypes type) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Event>>(activity, callback, this) {
			@Override
			protected List<Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				final List<Event> result = database.getEventsFromToDates(fromDate, toDate, type);
				return result;
			}
		});
	}

	@Override
	public void getEventsNumberToDate(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Event>> callback, final DateNoTime toDate,
			final int numDays, final EventTypes type) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Event>>(activity, callback, this) {
			@Override
			protected List<Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				final List<Event> result = database.getEventsNumberToDate(toDate, numDays, type);
				return result;
			}
		});
	}

	@Override
	public void getExactAndSimilarFoods(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback,
			final String searchName, final String pattern) {
		IDataAccessCallback<List<Food>> intCallback = new IDataAccessCallback<List<Food>>() {
			@Override
			public void onSuccess(List<Food> result) {
				if (result != null) {
					// A non-null result always gets a null entry inserted at index 0, so consumers
					// must expect the first element to be null.
					result.add(0, null);
				}
				callback.onSuccess(result);
			}
			@Override
			public boolean callOnSuccessFromUiThread() {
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
		// Only FREE_ID_WORLD_RANGE is searched, and that single-element list is passed for both
		// range arguments.
		getFoodsThatMatch(activity, intCallback, searchName, 0L, allFreeRanges, allFreeRanges, true, null, 0, true);
	}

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
						// The lists are merged and sorted by name only when both are non-empty.
						// Otherwise whichever list has entries is returned unchanged. When there
						// are no virtual foods, dbFoods is returned as is, even if it is null.
						if ((virtualFoods != null) && !virtualFoods.isEmpty()) {
							if ((dbFoods != null) && !dbFoods.isEmpty()) {
								List<Food> mixedFood = new ArrayList<>();
								mixedFood.addAll(virtualFoods);
								mixedFood.addAll(dbFoods);
								mixedFood.sort(new FoodNameComparator());
								if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
									final Handler h = new Handler(Looper.getMainLooper());
									final IDataAccessCallback<List<Food>> cb = callback;
									h.post(new Runnable() { @Override public void run() { cb.onSuccess(mixedFood); } });
								} else {
									callback.onSuccess(mixedFood);
								}
							} else {
								if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
									final Handler h = new Handler(Looper.getMainLooper());
									final IDataAccessCallback<List<Food>> cb = callback;
									h.post(new Runnable() { @Override public void run() { cb.onSuccess(virtualFoods); } });
								} else {
									callback.onSuccess(virtualFoods);
								}
							}
						} else {
							if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
								final Handler h = new Handler(Looper.getMainLooper());
								final IDataAccessCallback<List<Food>> cb = callback;
								h.post(new Runnable() { @Override public void run() { cb.onSuccess(dbFoods); } });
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
				getScheduler(CcnfLocalDatabaseAccess.this).add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(activity, dbCallback,
						CcnfLocalDatabaseAccess.this) {

					@Override
					protected List<Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
						List<Food> reuslt = database.getFavoriteFoods(permittedIdRanges, ignoreDeleted);
						return reuslt;
					}

					// Every favorite-food request uses the same fixed key in the scheduler.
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

	@Override
	public void getFavoriteSports(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Sport>> callback, final boolean ignoreDeleted) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Sport>>(activity, callback, this) {
			@Override
			protected List<Sport> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				List<Sport> reuslt = database.getFavoriteSports(ignoreDeleted);
				return reuslt;
			}

			@Override
			public String getSingleInstanceKeyForScheduler() {
				// Every favorite-sport request uses the same fixed key in the scheduler.
				return "getFavoriteSports";
			}

		});
	}

	@Override
	public void getFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Food> callback, final long id, final boolean useCache) {
		Food food = null;
		// IDs of zero or below are rejected before the cache or the database is touched, and
		// success is reported with null.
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
						getFoodCache(CcnfLocalDatabaseAccess.this).add(result);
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

	@Override
	public void getFoodCategory(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Category> callback, final long id) {
		// Unlike the food lookup, the category cache is always consulted, and this happens before
		// the ID check. Categories read from the database are always cached.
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
						getFoodCategoryCache(CcnfLocalDatabaseAccess.this).add(result);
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
		// Zero means the local database returns all results without paging.
		return 0; // No paging in local database access
	}

	/**
	 * A HashMap keyed by Long is kept deliberately, instead of the sparse-array type that the lint
	 * check suggests.
	 */
	@Override
	@SuppressLint("UseSparseArrays")
	public void getFoods(Context context, ICcnfAppContext appContext, IDataAccessCallback<Map<Long, Food>> callback,
			final List<Long> ids, final boolean useCache) {
		final Map<Long, Food> finalResultMap = new HashMap<>(ids.size());
		final List<Long> remainingIds = new ArrayList<>();
		// With useCache set, only IDs that miss the cache go to the database. Duplicate IDs in the
		// input are each looked up, and duplicate misses are queued again. The map keeps one entry
		// per ID.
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
		if (remainingIds.isEmpty()) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				final Handler h = new Handler(Looper.getMainLooper());
				h.post(() -> callback.onSuccess(finalResultMap));
			} else {
				callback.onSuccess(finalResultMap);
			}
		} else {
			// The task receives an activity only when the given context is one; otherwise it
			// receives null.
			final AbstractCalneNiaActivity<?> a = (context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null;
			this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<Long, Food>>(a, callback, this) {
				@Override
				protected Map<Long, Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
					// The cache is handed to the database only when useCache is set. Without it,
					// the lookup neither reads the cache nor adds to it.
					final DatabaseIdCache<Food> cache = useCache ? getFoodCache(CcnfLocalDatabaseAccess.this) : null;
					final Map<Long, Food> result = database.getFoods(cache, remainingIds);
					// Database hits are merged into the cache hits collected earlier. IDs found in
					// neither place are absent from the returned map.
					finalResultMap.putAll(result);
					return finalResultMap;
				}
			});
		}
	}

	@Override
	public void getFoodsForBarcode(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback,
			final String ean, final Collection<IdRange> permittedRanges, final boolean ignoreDeleted, final int resultLimit) {
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Food>>(activity, callback, this) {
			@Override
			protected List<Food> fetchData(Snackbar snackbar, ICcnfDatabase database) {
				// Found foods are resolved through the food cache. The resultLimit parameter is
				// not passed on, so it has no effect here.
				final List<Food> result = database.getFoodsForBarcode(getFoodCache(CcnfLocalDatabaseAccess.this), ean, permittedRanges, ignoreDeleted);
				return result;
			}

			// Returns no key, unlike the favorite lookups, which each use a fixed one.
			@Override
			public String getSingleInstanceKeyForScheduler() {
				return null;
			}
		});
	}
}
