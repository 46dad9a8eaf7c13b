package org.calnenia.ccnf.common.io.dataaccess;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.bufferlog.BufferLog;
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
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Local-database implementation of the data access. Every read is queued on the scheduler as a
 * task that runs against ICcnfDatabase, and its result or error is handed to the caller's callback
 * instead of being returned.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

	private final DataAccessScheduler scheduler;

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
			final double multiplier, final boolean createDummiesForUnknownFoods, final BufferLog bufferLog) {
		final AbstractCalneNiaActivity activity = (context instanceof AbstractCalneNiaActivity) ? (AbstractCalneNiaActivity) context : null; 
		final List<Consumption> pendingConsumptions = new ArrayList<>();
		// Second stage, run with the combined list from the read task below. Consumptions whose
		// food was not resolved are completed one at a time through getVirtualFoodFromRecipe. The
		// caller's callback fires only after the last of them is done.
		final IDataAccessCallback fillFoodsCallback = new IDataAccessCallback<List<IIdProvider>>() {
			@Override
			public void onSuccess(List<IIdProvider> result) {
				// With nothing pending the result is final and is delivered at once. The loop
				// below then does nothing, so the caller gets exactly one onSuccess.
				if(pendingConsumptions.isEmpty()) {
					// Hops to the main thread only when the caller asks for it and we are not
					// already on it. Otherwise the callback runs on the current thread.
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(result));
					} else {
						callback.onSuccess(result);
					}
				}
				// Tracks which lookups are still open. It is a synchronized list because the
				// lookup callbacks may finish on different threads and remove entries
				// concurrently.
				final List<Consumption> copy = Collections.synchronizedList(new ArrayList<>(pendingConsumptions));
				for(final Consumption consumption : pendingConsumptions) {
					final IDataAccessCallback callbackCallback = new IDataAccessCallback<Food>() {
						@Override
						public void onSuccess(Food foundFood) {
							// The consumption objects are the same instances held in result, so
							// setting the food here updates the list the caller receives.
							if(foundFood == null) {
								// When no food is found and no dummy is wanted, the consumption
								// keeps no food. It still counts as done below, so it does not
								// block delivery.
								if(createDummiesForUnknownFoods) {
									/* Use a dummy food for consumptions whose food could not be found. */
									final Food food = new Food();
									food.setName(context.getString(R.string.display_unknown_food_name));
									food.setId(consumption.getFoodId(), false);
									consumption.setFood(food);
								}
							} else {
								consumption.setFood(foundFood);
							}
							// A lookup that ends in onFailure or onCancelled is never removed. The
							// copy then never empties and onSuccess is not delivered for this
							// request.
							copy.remove(consumption);
							// Only the lookup that empties the copy delivers the result, so the
							// caller's onSuccess runs once.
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
				// pendingConsumptions is filled here, on the task's side. This happens before
				// fillFoodsCallback receives this method's return value and reads the list.
				final List<Consumption> consumptions = database.getAllConsumptions(context, startDate, endDate, getFoodCache(CcnfLocalDatabaseAccess.this), false);
				for(final Consumption consumption : consumptions) {
					// Pending means the consumption is not from a food, or its food was not found
					// in the food cache.
					if(!consumption.isFromFood() || (consumption.getFood() == null)) {
						pendingConsumptions.add(consumption);
					}
				}
				// Consumptions come first and trainings after them, in one mixed list typed as
				// IIdProvider.
				final List<IIdProvider> result = new ArrayList<>(consumptions);
				result.addAll(database.getAllTrainings(startDate, endDate, getSportCache(CcnfLocalDatabaseAccess.this)));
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
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		// Daily values are only read for these pro features. Without one of them the callback
		// still succeeds, with null instead of a list, so callers must handle null.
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
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		// Same feature gate as getAllDailyValues. Without a pro feature the callback receives a
		// null cursor rather than a failure.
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
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllFoodCategories();
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                // Fixed key, the same for every call of this request.
                return "getAllFoodCategories";
            }
        });
    }

    @Override
	public void getAllFoodNamesAsCursor(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Cursor> callback, final String whereClause) {
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
            @Override
            protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllFoodNamesAsCursor(whereClause);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                // The key is fixed and does not include whereClause, so calls with different
                // clauses yield the same key.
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

	@Override
	public void getAllUserDefinedFoods(final AbstractCalneNiaActivity<?> activity,
			final IDataAccessCallback<List<Food>> callback,
			final boolean onlyEnabled) {
		// Loads all recipe data first, then turns each recipe into a virtual food. The caller gets
		// one list sorted by food name, or an empty list when there are no recipes.
		final IDataAccessCallback<List<RecipeData>> recipeCallback = new IDataAccessCallback<List<RecipeData>>() {
			@Override
			public void onSuccess(List<RecipeData> result) {
				// A null or empty recipe list is reported as an empty food list, never as null.
				if((result == null) || result.isEmpty()) {
					if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
						new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new ArrayList<>(0)));
					} else {
						callback.onSuccess(new ArrayList<>(0));
					}
					return;
				}
				// Keying by id keeps one recipe per id. For example, 3 rows with ids 1, 1, 2 give
				// numRecipes 2 and therefore 2 lookups.
				final Map<Long, RecipeData> map = new HashMap<>(result.size());
				result.forEach(data -> map.put(data.getId(), data));
				final int numRecipes = map.size();
				final List<Food> foods = new ArrayList<>(numRecipes);
				final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
					// Counts finished lookups, including those that returned no food, so a recipe
					// without a food still lets the list complete.
					private final AtomicInteger counter = new AtomicInteger(0);
					@Override
					public void onSuccess(Food result) {
						if(result != null) {
							foods.add(result);
						}
						// Only the call that brings the counter to numRecipes sorts and delivers
						// the list. If any lookup fails or is cancelled, the count never reaches
						// numRecipes and no success is sent.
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
					// One lookup per distinct recipe. Their results arrive through the shared
					// foodCallback in any order, which is why the list is sorted only at the end.
					for(final RecipeData singleRecipe : map.values()) {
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
				// This key names the underlying recipe query rather than this method.
				return "getAllRecipeData";
			}
		});
	}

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
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Cursor>(activity, callback, this) {
            @Override
            protected Cursor fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getAllWeightsAsCursor();
            }});
	}

	@Override
	public void getBarcodesForFood(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Set<String>> callback, final long foodId) {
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
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getChildrenForCategory(parentId);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                // The key does not include parentId, so requests for different parents yield the
                // same key.
                return "getChildrenForFoodCategory";
            }
        });
	}

	@Override
	public void getChildrenForSportsCategory(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<List<Category>> callback, final long parentId) {
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Category>>(activity, callback, this) {
            @Override
            protected List<Category> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                return database.getChildrenForSportsCategory(parentId);
            }
            @Override
            public String getSingleInstanceKeyForScheduler() {
                // The key does not include parentId, so requests for different parents yield the
                // same key.
                return "getChildrenForSportsCategory";
            }
        });
	}

	@Override
	public void getClosestEventAfter(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<Event> callback, final DateNoTime date,
			final EventTypes type) {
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
        // All dates are looked up inside one task rather than one task per date.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity,
            callback, this) {
            @Override
            protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                // Only dates with an event get an entry, so a missing key means there is no later
                // event of that type. An empty set yields an empty map.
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
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, Event>>(activity,
            callback, this) {
            @Override
            protected Map<DateNoTime, Event> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                // Only dates with an event get an entry, so a missing key means there is no
                // earlier event of that type. An empty set yields an empty map.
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
		scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<BodyWeight>(activity, callback, this) {
			@Override
			protected BodyWeight fetchData(Snackbar snackbar, ICcnfDatabase database) {
				return database.getClosestWeightAfter(date);
			}});
	}

	@Override
	public void getClosestWeightBefore(AbstractCalneNiaActivity<?> activity,
			IDataAccessCallback<BodyWeight> callback, final DateNoTime date) {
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
        // All dates are looked up inside one task rather than one task per date.
        scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Map<DateNoTime, BodyWeight>>(
            activity, callback, this) {
            @Override
            protected Map<DateNoTime, BodyWeight> fetchData(Snackbar snackbar, ICcnfDatabase database) {
                // Only dates with a later weight get an entry, so a missing key means none was
                // found. An empty set yields an empty map.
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

}
