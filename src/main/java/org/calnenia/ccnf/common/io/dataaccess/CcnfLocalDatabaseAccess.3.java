package org.calnenia.ccnf.common.io.dataaccess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nispok.snackbar.Snackbar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.bufferlog.BufferLog;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Brand;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Local-storage data access: each database call is wrapped in a read or write task and queued on
 * the scheduler, so results reach callers only through the callback. Some entity kinds are also
 * held in id-keyed caches that the methods below must keep in step with the database.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

	/**
	 * Each method that removes foods, sports, categories or recipe data must clear or drop the
	 * affected entries here. Otherwise later lookups can still find rows that are gone.
	 */
	private final DatabaseIdCache<Food> foodCache = new DatabaseIdCache<Food>(
			150);
	private final DatabaseIdCache<Sport> sportCache = new DatabaseIdCache<Sport>(
			30);
	private final DatabaseIdCache<Category> sportsCategoryCache = new DatabaseIdCache<Category>(
			30);
	private final DatabaseIdCache<Food> virtualFoodCache = new DatabaseIdCache<Food>(
			400);
	private final DatabaseIdCache<Portion> virtualPortionCache = new DatabaseIdCache<Portion>(
			400);
	private final DataAccessScheduler scheduler;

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
	
	@Override
	public void clearRecipeData(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		// Cleared on the calling thread before the task is even queued. Any lookup between now and
		// the database delete misses the cache and reads the database instead.
		virtualFoodCache.clear();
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
	 * No trainings cache is kept in this class, so there is nothing to drop. Callers such as
	 * deleteSecondaryServerData still call it after deleting trainings.
	 */
	@Override
	public void clearTrainingsCache() {
		// nothing to clear
	}

    @Override
    public void clearUserFoods(AbstractCalneNiaActivity<?> context,
                               IDataAccessCallback<Void> callback) {
        this.scheduler
                .add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
                    @Override
                    protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
                        database.clearUserFoods();
                        // Cleared inside the task, only after the database rows are gone. The
                        // outer class qualifier makes this access object's cache the target, not a
                        // member of the anonymous task.
                        CcnfLocalDatabaseAccess.this.clearFoodCache();
                        return null;
                    }
                });
    }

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

	@Override
	public void clearUserSports(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearUserSports();
						// Same order as in clearUserFoods: database rows first, then the cache,
						// both inside the task.
						CcnfLocalDatabaseAccess.this.clearSportCache();
						return null;
					}
				});
	}

	@Override
	public void clearVirtualFoodAndPortionCache() {
		virtualFoodCache.clear();
		virtualPortionCache.clear();
	}

	@Override
	public void clearWeights(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						database.clearWeights();
						// Dropped after the delete, within the same task.
						clearBodyWeightCache();
						return null;
					}
				});
	}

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

	@Override
	public void deleteConsumptions(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final List<Consumption> entries) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						// All deletions run in one task, in list order. An empty list deletes
						// nothing, and a null list throws only when the task runs, not when it is
						// queued.
						for (Consumption entry : entries) {
							database.deleteConsumption(entry.getId());
						}
						return null;
					}
				});
	}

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

	@Override
	public void deleteEvent(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final long id) {
		this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback, this) {
					@Override
					protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
						// The event cache is dropped after the delete, within the same task.
						database.deleteEvent(id);
						clearEventCache();
						return null;
					}
				});
	}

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
	
	@Override
	public void deleteRecipeData(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Void> callback, final RecipeData entry) {
		// Removed right away by the recipe's id, before the queued delete runs. A null entry
		// therefore throws here on the caller's thread, and no task is queued.
		virtualFoodCache.remove(entry.getId());
		this.scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(context, callback,
				this) {
			@Override
			protected Void fetchData(Snackbar snackbar, ICcnfDatabase database) {
				database.deleteRecipeData(entry);
				return null;
			}
		});
	}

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
				// Weights are removed for every status before trainings are. An empty set deletes
				// nothing, but the matching cache is still cleared.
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
						// Dropped after the delete, within the same task.
						clearBodyWeightCache();
						return null;
					}
				});
	}

	@Override
	public void downloadAllDailyValues(Context context,
									   ICcnfAppContext appContext,
									   IDataAccessCallback<List<DailyValue>> callback,
									   final boolean forceDownload) {
		// Local storage has nothing to download, so the result is always an empty list and no task
		// is queued. If the callback wants the UI thread and this is not the main thread, delivery
		// is posted to the main looper. Otherwise it runs synchronously before this method
		// returns.
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Collections.emptyList()));
		} else {
			callback.onSuccess(Collections.emptyList());
		}
	}

	@Override
	public void downloadWeightDiary(Context context,
			ICcnfAppContext appContext,
			IDataAccessCallback<List<BodyWeight>> callback,
			final boolean forceDownload,
									final BufferLog getInitialDataBufferLog) {
		// Same as downloadAllDailyValues: always an empty list, with the same thread rule.
		// forceDownload and the buffer log are not used.
		if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Collections.emptyList()));
		} else {
			callback.onSuccess(Collections.emptyList());
		}
	}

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

	@Override
	public void existsDailyValue(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final DailyValue entry) {
		// Without one of these three features the answer is FALSE without touching the database,
		// delivered under the same thread rule as the download methods. The app context must be an
		// ICcnfAppContext or the cast throws here on the caller's thread.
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

	@Override
	public void existsFood(AbstractCalneNiaActivity<?> context,
			IDataAccessCallback<Boolean> callback, final long id) {

		// try cache first
		boolean cached = (this.foodCache.get(id) != null);
		// A cache hit proves the food exists and answers TRUE at once. A miss proves nothing, so
		// the database is asked.
		if (cached) {
			if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
				new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
			} else {
				callback.onSuccess(Boolean.TRUE);
			}
		} else {

	// The database answer is not put into the cache here, so repeated misses keep queuing reads.
	this.scheduler
				.add(new AbstractCcnfLocalDatabaseAccessReadTask<Boolean>(context, callback, this) {
					@Override
					protected Boolean fetchData(Snackbar snackbar, ICcnfDatabase database) {
						return database.existsFood(id);
					}
				});
		}
	}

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

}
