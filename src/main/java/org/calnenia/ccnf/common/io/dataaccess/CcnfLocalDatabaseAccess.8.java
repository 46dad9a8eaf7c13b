package org.calnenia.ccnf.common.io.dataaccess;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.android.common.dataaccess.schedule.AbstractDataAccessTask;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseDateNoTimeCache;
import org.calnenia.android.common.database.DatabaseIdCache;
import org.calnenia.android.common.database.ILocalDatabaseStorage;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.widget.FreeWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.FreeWidgetUpdateWorker;
import org.calnenia.ccnf.common.gui.widget.ProEnergyWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.ProEnergyWidgetUpdateWorker;
import org.calnenia.ccnf.common.gui.widget.ProMacroWidgetProvider;
import org.calnenia.ccnf.common.gui.widget.ProMacroWidgetUpdateWorker;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Every write and read is queued on the scheduler as a task. The caches are partly updated when
 * the call is made and partly inside the tasks, so the order of those steps matters.
 */
public class CcnfLocalDatabaseAccess implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

	private final DatabaseIdCache<Food> foodCache = new DatabaseIdCache<Food>(150);

	private final DatabaseIdCache<Sport> sportCache = new DatabaseIdCache<Sport>(30);

	private final DatabaseDateNoTimeCache<JobActivity> jobActivityCache = new DatabaseDateNoTimeCache<JobActivity>(100);

	private final DatabaseIdCache<Food> virtualFoodCache = new DatabaseIdCache<Food>(400);

	private final DataAccessScheduler scheduler;

	@Override
	public void insertFood(final AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                       final Food entry, final String ean, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.insertFood(entry);
				// The barcode is built after the insert so it picks up the ID and upload ID the
				// entry holds by then. It is queued as a separate write whose errors are not
				// checked. This task reports TRUE without waiting for that write.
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

	@Override
	public void insertFoodFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> listener,
	                               final Favorite entry, final boolean ignoreDuplicate) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Boolean>(activity, listener, this) {
			@Override
			protected Boolean fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				// With ignoreDuplicate set, the existence check is skipped. Otherwise an existing
				// favorite with this ID makes the call return FALSE and write nothing.
				if (ignoreDuplicate || !database.existsFavorite(entry.getId())) {
					database.insertFavorite(entry);
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
		});
	}

	@Override
	public void insertJobActivity(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                              final JobActivity entry) {
		// The cache is filled when the call is made, before the task runs. It keeps the entry even
		// when the task later finds the date already taken and skips the insert.
		jobActivityCache.add(entry);
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				// At most one job activity per date is inserted. An existing one yields -1, the
				// same value range as a failed insert.
				if (!database.existsJobActivity(entry)) {
					final long id = database.insertJobActivity(entry);
					// A negative ID means the insert did not produce a row, so the entry keeps its
					// previous ID.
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

	@Override
	public void insertPortions(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Long>> listener,
	                           final List<Portion> entries) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, listener, this) {
			@Override
			protected List<Long> fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				// IDs come back in input order, one per portion. Unlike trainings, the portions
				// themselves are not given the new IDs.
				final List<Long> result = new ArrayList<Long>(entries.size());
				for (Portion currentEntry : entries) {
					result.add(Long.valueOf(database.insertPortion(currentEntry)));
				}
				return result;
			}
		});
	}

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

	@Override
	public void insertTrainings(Context context, final ICcnfAppContext appContext, IDataAccessCallback<List<Long>> listener,
	                            final List<Training> entries) {
		// Callers without an activity, such as a plain context, get a task with a null activity.
		final AbstractCalneNiaActivity<?> activity =
				(context instanceof AbstractCalneNiaActivity<?>) ? (AbstractCalneNiaActivity<?>) context : null;
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<List<Long>>(activity, listener, this) {
			@Override
			protected List<Long> fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				final List<Long> result = new ArrayList<Long>(entries.size());
				// The result list matches the input order, one ID per training. A negative value
				// marks an insert that did not produce a row.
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

	@Override
	public void insertWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> listener,
	                         final BodyWeight entry) {
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Long>(activity, listener, this) {
			@Override
			protected Long fetchData(Snackbar snackbar, ICcnfDatabase theDatabase) {
				final long id = theDatabase.insertWeight(entry);
				// The body weight cache is cleared inside the task, after the write, so a read
				// started before the write has finished can still see old data.
				CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
				return Long.valueOf(id);
			}
		});
	}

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

	@Override
	public void setWeightSecondaryServerStatus(
			final Context context,
			IDataAccessCallback<Long> listener,
			final BodyWeight entry,
			final SecondaryServerStatus newStatus,
			boolean callSuperAsync) {
		final SecondaryServerStatus oldStatus = entry.getSecondaryServerStatus();
		// An unchanged status means nothing is written and no task is queued. The listener is
		// called straight away with the current ID, and the call is posted to the main thread when
		// the listener asks for that and we are on another thread.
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
		// Whether the entry counts as a Google Health entry decides its ID scheme. When the old
		// and new status agree on that, the row is updated in place. When they differ, the row has
		// to be deleted and inserted again under a new ID.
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
					// The ID was reset to 0 just above, so the insert stores the entry as a new
					// row. The listener receives whatever ID the entry holds after this insert,
					// not the one it had on entry.
					theDatabase.insertWeight(entry);
					CcnfLocalDatabaseAccess.this.clearBodyWeightCache();
					return Long.valueOf(entry.getId());
				}
			});
		}
	}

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

	@Override
	public void updateDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                             final DailyValue entry) {
		// The cast assumes the activity's app context is an ICcnfAppContext and throws otherwise.
		final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
		// Without one of these features, daily values are never written. The listener still gets a
		// success with null, so callers cannot tell a skipped write from a done one. The activity
		// must not be null here, because it supplies the app context.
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

	@Override
	public void updateFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                       final Food entry) {
		// The cache is updated when the call is made, so readers see the new values before the
		// database write has run.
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
				// The stored row must be read before the update overwrites it, because its date is
				// the only record of where the entry was cached before.
				final JobActivity oldEntry = database.getJobActivity(entry.getId());
				database.updateJobActivity(entry);
				// If the date moved, the old day's slot is dropped as well. The new day was
				// already cached when this task was queued.
				if (oldEntry != null && !entry.getDate().equals(oldEntry.getDate())) {
					// we have to maintain cache
					CcnfLocalDatabaseAccess.getJobActivityCache(CcnfLocalDatabaseAccess.this).remove(oldEntry.getDate());
				}
				return null;
			}
		});
	}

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

	@Override
	public void updateRecipeData(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> listener,
	                             final RecipeData entry, final boolean updateIngredientData) {
		// The cached entry under the recipe's ID is dropped now, so the next read goes back to the
		// database.
		virtualFoodCache.remove(entry.getId());
		scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, listener, this) {
			@Override
			protected Void fetchData(final Snackbar progressBar, final ICcnfDatabase database) {
				database.updateRecipeData(entry, updateIngredientData);
				return null;
			}
		});
	}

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

	@Override
	public void updateWidgets(final Application application, final Context fromContext, final ICcnfAppContext fromAppContext) {
		// No activity and no listener: this task shows nothing and reports to no one.
		scheduler.add(new AbstractDataAccessTask<Void>(null, null) {

			@Override
			public String getSingleInstanceKeyForScheduler() {
				// Every widget update task uses the same key, so the scheduler treats them as one
				// single-instance task.
				return "WidgetUpdateTask";
			}

			@Override
			protected Void fetchData(final Snackbar snackbar) {
				// The application context is used for all widget work, so the task does not hold
				// on to whichever context triggered it.
				final Context applicationContext = fromContext.getApplicationContext();
				final AppWidgetManager widgetManager = AppWidgetManager.getInstance(applicationContext);
				final int[] freeWidgetIds =
						widgetManager.getAppWidgetIds(new ComponentName(applicationContext, FreeWidgetProvider.class));
				// A worker is created only when widgets of its kind exist. It is then kept on this
				// object and reused by later updates.
				if (freeWidgetIds != null && freeWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.getFreeWidgetUpdateWorker(CcnfLocalDatabaseAccess.this) == null) {
						CcnfLocalDatabaseAccess.setFreeWidgetUpdateWorker(CcnfLocalDatabaseAccess.this,
								new FreeWidgetUpdateWorker(application, fromAppContext));
					}
					CcnfLocalDatabaseAccess.getFreeWidgetUpdateWorker(CcnfLocalDatabaseAccess.this)
							.doUpdate(applicationContext, freeWidgetIds, false, false, null);
				}
				final int[] proEnergyWidgetIds = widgetManager
						.getAppWidgetIds(new ComponentName(applicationContext, ProEnergyWidgetProvider.class));
				if (proEnergyWidgetIds != null && proEnergyWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.getProEnergyWidgetUpdateWorker(CcnfLocalDatabaseAccess.this) == null) {
						CcnfLocalDatabaseAccess.setProEnergyWidgetUpdateWorker(CcnfLocalDatabaseAccess.this,
								new ProEnergyWidgetUpdateWorker(application, fromAppContext));
					}
					CcnfLocalDatabaseAccess.getProEnergyWidgetUpdateWorker(CcnfLocalDatabaseAccess.this)
							.doUpdate(applicationContext, proEnergyWidgetIds, false, false, null);
				}
				final int[] proMacroWidgetIds = widgetManager
						.getAppWidgetIds(new ComponentName(applicationContext, ProMacroWidgetProvider.class));
				if (proMacroWidgetIds != null && proMacroWidgetIds.length > 0) {
					if (CcnfLocalDatabaseAccess.getProMacroWidgetUpdateWorker(CcnfLocalDatabaseAccess.this) == null) {
						CcnfLocalDatabaseAccess.setProMacroWidgetUpdateWorker(CcnfLocalDatabaseAccess.this,
								new ProMacroWidgetUpdateWorker(application, fromAppContext));
					}
					CcnfLocalDatabaseAccess.getProMacroWidgetUpdateWorker(CcnfLocalDatabaseAccess.this)
							.doUpdate(applicationContext, proMacroWidgetIds, false, false, null);
				}
				return null;
			}

			@Override
			protected int getInitialSnackbarTextResId() {
				// 0 means no initial snackbar text. Together with the NONE priority below, this
				// task never shows a snackbar.
				return 0;
			}

			@Override
			public SnackbarDisplayPriority getSnackbarDisplayPriority() {
				return SnackbarDisplayPriority.NONE;
			}
		});
	}

}
