/*
 * Runs the start-up work for an activity on a background thread, in this order: a one-time shift
 * of stored dates in four database tables by the timezone offset, conversion of active
 * diet-assistant settings into a stored event, an optional weight-diary download, a check of the
 * bundled offline database for newer data, and a validation of stored purchases. The activity,
 * handler, data access and database are shared with init() under the SYNC lock and copied into
 * locals before each stage; cleanUp() clears them and ends the chain. Progress, errors and
 * completion reach the handler as messages with what -1 or 100. Off the main thread, the shared
 * semaphore is acquired and released at checkpoints, so whoever holds it can pause the work. The
 * later stages chain through callbacks: the weight-download callback runs the update check and
 * then starts the purchase check, whose callback sends the final message and calls cleanUp().
 */
package org.calnenia.ccnf.common.gui.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.bravovan.LicenseUploader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.converter.BodyWeightConverter;
import org.calnenia.ccnf.common.io.database.converter.ConsumptionConverter;
import org.calnenia.ccnf.common.io.database.converter.IDatabaseEntryConverter;
import org.calnenia.ccnf.common.io.database.converter.JobActivityConverter;
import org.calnenia.ccnf.common.io.database.converter.TrainingConverter;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.DietAssistantConfig;
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;
import org.calnenia.ccnf.common.logic.main.UpdateChecker;

/**
 * Thread responsible for the possible actions at app activation with each started activity.
 * 
 */
public class InitThread extends Thread {
	
	/**
	 * Log name of the class.
	 */
	private static final String TAG = "InitThread";
	
	/**
	 * Guards activity, handler, dataAccess and db, which init() can swap from another thread while
	 * run() or a callback reads them; being static, it is one lock shared by all instances.
	 */
	private static final Object SYNC = new Object();
	
	/**
	 * Minimum gap between two weight-diary downloads: 6 days, that is 1000 * 60 * 60 * 24 * 6 =
	 * 518,400,000 ms.
	 */
	public static final long DELAY_USER_WEIGHTS_UPDATE = 1000L * 60L * 60L * 24L * 6L;

	private ICcnfDataAccess dataAccess;
	
	private ICcnfDatabase db;
	
	private AbstractCalneNiaActivity<?> activity;
	
	private Handler handler;
	
	/**
	 * Only acquired and released at once by refreshSemaphore(), so it acts as a gate that another
	 * holder can close; this thread never keeps a permit.
	 */
	private final Semaphore semaphore;
	
	/**
	 * Cleared by cleanUp() and after a failed database update; later stages and the final "done"
	 * message check it before running.
	 */
	private boolean running = true;
	
	/**
	 * Non-null only while the offline-database check runs, so that init() can redirect its
	 * messages to a new handler.
	 */
	private UpdateChecker updateChecker;

	private CcnfPreferences prefs;
	
	/**
	 * Constructor of this class.
	 */
	InitThread(AbstractCalneNiaActivity<?> activity, Handler handler, ICcnfDataAccess dataAccess, ICcnfDatabase db, Semaphore semaphore) {
	    // Throws before any field is set when an argument is null; the preferences are read from
	    // the activity's app context, which must be an ICcnfAppContext.
	    super("Calories Init Thread");
		if (activity == null) {
            throw new IllegalAccessError("activity was null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler was null");
        }
        if (dataAccess == null) {
            throw new IllegalArgumentException("dataAccess was null");
        }
        if (db == null) {
            throw new IllegalArgumentException("db was null");
        }
        if (semaphore == null) {
            throw new IllegalArgumentException("semaphore was null");
        }
		this.activity = activity;
		this.handler = handler;
		this.dataAccess = dataAccess;
		this.db = db;
		this.semaphore = semaphore;
		prefs = ((ICcnfAppContext) activity.getAppContext()).getPreferences();
	}
	
	/**
	 * Marks the thread as stopped and drops the activity, handler and database under the lock, so
	 * no later stage or callback uses them; dataAccess and prefs are left as they are.
	 */
	private void cleanUp() {
		running = false;
		synchronized (SYNC) {
			activity = null;
			handler = null;
			db = null;
		}
	}
	
	/**
	 * Returns null unless all required diet-assistant values are present and valid. The target
	 * weight must parse to a value above zero, both dates must be positive millisecond values and
	 * the basic energy needs must be positive. For example, "72.5", two set dates and 1800 give a
	 * config activated with those values.
	 */
	private DietAssistantConfig createActiveDietAssistantConfig(SharedPreferences prefs) {
		final String targetWeightString = prefs.getString("dietAssistantTargetWeight", null);
		if (targetWeightString == null) {
			return null;
		}
		double targetWeight;
		try {
			targetWeight = Double.parseDouble(targetWeightString);
		} catch (NumberFormatException e) {
			return null;
		}
		if (targetWeight <= 0.0d) {
			return null;
		}
		final long targetDateMillis = prefs.getLong("dietAssistantTargetDate", -1L);
		if (targetDateMillis <= 0L) {
			return null;
		}
		final long startDateMillis = prefs.getLong("dietAssistantStartDate", -1L);
		if (startDateMillis <= 0L) {
			return null;
		}
		final int bmr = prefs.getInt("dietAssistantBasicEnergyNeeds", -1);
		if (bmr <= 0) {
			return null;
		}
		final boolean runForever = prefs.getBoolean("dietAssistantRunForever", false);
		final DateNoTime startDate = new DateNoTime(startDateMillis);
		final DateNoTime targetDate = new DateNoTime(targetDateMillis);
		final DietAssistantConfig result = new DietAssistantConfig();
		// Dates are wrapped as DateNoTime; the fifth argument is passed as 0 and runForever
		// defaults to false when unset.
		result.activate(targetWeight, targetDate, startDate, bmr, 0, runForever);
		return result;
	}
	
	/**
	 * Refreshes the thread status semaphore.
	 */
	private void refreshSemaphore() {
		// On the main thread this returns at once, so the UI is never blocked. Off it, acquiring
		// and releasing right away waits until any other holder gives the permit back, without
		// keeping it. Interruption calls cleanUp(), and the callers' later checks of running and
		// the null references then stop the work.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			try {
				this.semaphore.acquire();
			} catch (final InterruptedException e) {
				this.cleanUp();
				return;
			}
			this.semaphore.release();
		}
	}
	
	/**
	 * Writes every weight inside one exclusive transaction. If beginExclusiveTransaction returns
	 * false, the updates run without a transaction. Success is marked only after the last update,
	 * so an exception from updateWeight ends the transaction without success.
	 */
	private void writeBodyWeights(final ICcnfDatabase db, final List<BodyWeight> bwList) {
        final boolean transactionOpen = db.beginExclusiveTransaction(null);
        try {
            for (final BodyWeight bw : bwList) {
                db.updateWeight(bw);
            }
            if (transactionOpen) db.setExclusiveTransactionSuccess();
        } finally {
            if (transactionOpen) db.endExclusiveTransaction();
        }		
	}
	
    /**
     * Same transaction pattern as writeBodyWeights, applied to consumptions.
     */
    private void writeConsumptions(final ICcnfDatabase db, final List<Consumption> consumptionsList) {
        final boolean transactionOpen = db.beginExclusiveTransaction(null);
        try {
            for (final Consumption consumption : consumptionsList) {
                db.updateConsumption(consumption);
            }
            if (transactionOpen) db.setExclusiveTransactionSuccess();
        } finally {
            if (transactionOpen) db.endExclusiveTransaction();
        }        
    }

    /**
     * Same transaction pattern as writeBodyWeights, applied to job activities.
     */
    private void writeJobActivities(final ICcnfDatabase db, final List<JobActivity> jobsList) {
        final boolean transactionOpen = db.beginExclusiveTransaction(null);
        try {
            for (final JobActivity jobActivity : jobsList) {
                db.updateJobActivity(jobActivity);
            }
            if (transactionOpen) db.setExclusiveTransactionSuccess();
        } finally {
            if (transactionOpen) db.endExclusiveTransaction();
        }        
    }

    /**
     * Same transaction pattern as writeBodyWeights, applied to trainings.
     */
    private void writeTrainings(final ICcnfDatabase db, final List<Training> trainingsList) {
        final boolean transactionOpen = db.beginExclusiveTransaction(null);
        try {
            for (final Training training : trainingsList) {
                db.updateTraining(training);
            }
            if (transactionOpen) db.setExclusiveTransactionSuccess();
        } finally {
            if (transactionOpen) db.endExclusiveTransaction();
        }        
    }

	/**
	 * Initializes the thread with a different activity.
	 */
	public void init(AbstractCalneNiaActivity<?> activity, Handler handler, ICcnfDataAccess dataAccess, ICcnfDatabase db) {
		// All four references are replaced under the lock, so run() and the callbacks always read
		// a consistent set.
		synchronized (SYNC) {
			// Change the critical variables.
			this.activity = activity;
			this.handler = handler;
			this.dataAccess = dataAccess;
			this.db = db;
			// A null activity leaves the previous preferences in place.
			if (activity != null) {
			    prefs = ((ICcnfAppContext) activity.getAppContext()).getPreferences();
			}
			
			// Always use the last method call.
			if (this.updateChecker != null) {
				// Redirects the messages of an update check that is already running to the new
				// handler.
				this.updateChecker.setHandler(handler);
			}
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Carries out the initialization.
	 */
	@Override
	public void run() {
		
	    // If not called from the UI thread, wait for the semaphore.
	    this.refreshSemaphore();
	    
		// Fetch the critical variables.
		AbstractCalneNiaActivity<?> currentActivity;
	    ICcnfDataAccess currentDataAccess;
		ICcnfDatabase currentDb;
		// Local copies taken under the lock keep this stage working on one consistent set, even if
		// init() changes the fields meanwhile.
		synchronized (SYNC) {
			currentActivity = this.activity;
			currentDataAccess = this.dataAccess;
			currentDb = this.db;
		}
		// The whole timezone stage is skipped when any reference is missing or the activity is
		// finishing.
		if ((currentDb != null) && (currentDataAccess != null) && (currentActivity != null) && (!currentActivity.isFinishing())) {
		    // If not done yet, shift the stored dates by the current timezone offset.
	        final CcnfPreferences prefs = this.prefs;
		    if ((prefs != null) && (!prefs.isAutoConvertedTimezone(currentActivity))) {
			    // The flag is set before any entry is converted, so the conversion is not started
			    // again on a later launch, even if an entry fails below.
			    prefs.setAutoConvertedTimezone(currentActivity);
			    synchronized (SYNC) {
			    	if (handler != null) {
			    		// Progress message: what -1, arg1 1 and the string resource id as obj.
			    		handler.sendMessage(handler.obtainMessage(-1, 1, 0, Integer.valueOf(R.string.init_progress_fix_timezone)));
			    	}
			    }
                AppLocale dbLocale = prefs.getDbLocale(currentActivity);
                if (dbLocale == null) {
                    // Falls back to the default database locale when none is stored, because the
                    // converters need one to read rows.
                    dbLocale = AppLocale.getLocaleForAcronym(IPreferencesDefaults.DEFAULT_DB_LOCALE);
                }
                // Offset in milliseconds divided by 3,600,000 gives hours; for example, 7,200,000
                // ms is logged as 2.0 hours.
                Log.i(TAG, "Current time difference to UTC is " + ((double) DateUtil.getCurrentTimezoneOffset(new Date()) / 3600000d) + " hours.");
                
                // Convert the body weight entries; the first failure stops the conversion.
                final Cursor weightsDbCursor = currentDb.getAllWeightsAsCursor();
                if (weightsDbCursor != null) {
                    final List<BodyWeight> bwList = new ArrayList<BodyWeight>();
                    int convWeightsCounter = 0;
                    try {
                        if (weightsDbCursor.moveToFirst()) {
                            final IDatabaseEntryConverter bwConverter = new BodyWeightConverter();
                            do {
                                // Builds an entry from the cursor's current row; a null result is
                                // skipped and not counted.
                                final BodyWeight bw = (BodyWeight) bwConverter.convertCursorToEntry(weightsDbCursor, dbLocale);
                                if (bw != null) {
                                    // The offset is taken at the entry's own date, so the rules in
                                    // force on that date apply; an offset of 3,600,000 moves the
                                    // stored time one hour later.
                                    final int offset = DateUtil.getCurrentTimezoneOffset(bw.getDate());
                                    bw.setDate(new DateNoTime(bw.getDate().getTime() + offset));
                                    bwList.add(bw);
                                    ++convWeightsCounter;
                                }
                            } while (weightsDbCursor.moveToNext());
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, "Timezone conversion of a body weight entry failed.");
                    } finally {
                        weightsDbCursor.close();
                    }
                    // All body weights are written in a single transaction.
                    if (!bwList.isEmpty()) {
                        this.writeBodyWeights(currentDb, bwList);
                        bwList.clear();
                    }
                    if (convWeightsCounter > 0) Log.i(TAG, "Converted time zone for " + convWeightsCounter + " body weight entries.");
                }
                
                // Convert the job activity entries; the first failure stops the conversion.
                final Cursor jobsDbCursor = currentDb.getAllJobActivitiesAsCursor();
                if (jobsDbCursor != null) {
                    final List<JobActivity> jobList = new ArrayList<JobActivity>();
                    int convJobActivitiesCounter = 0;
                    try {
                        if (jobsDbCursor.moveToFirst()) {
                            final IDatabaseEntryConverter jobConverter = new JobActivityConverter();
                            do {
                                final JobActivity ja = (JobActivity) jobConverter.convertCursorToEntry(jobsDbCursor, dbLocale);
                                if (ja != null) {
                                    final int offset = DateUtil.getCurrentTimezoneOffset(ja.getDate());
                                    ja.setDate(new DateNoTime(ja.getDate().getTime() + offset));
                                    jobList.add(ja);
                                    ++convJobActivitiesCounter;
                                }
                            } while (jobsDbCursor.moveToNext());
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, "Timezone conversion of a job activity entry failed.");
                    } finally {
                        jobsDbCursor.close();
                    }
                    // All job activities are written in a single transaction, after the cursor is
                    // closed.
                    if (!jobList.isEmpty()) {
                        this.writeJobActivities(currentDb, jobList);
                        jobList.clear();
                    }
                    if (convJobActivitiesCounter > 0) Log.i(TAG, "Converted time zone for " + convJobActivitiesCounter + " job activity entries.");
                }
                
                // Convert the training entries; the first failure stops the conversion.
                final Cursor trainingsDbCursor = currentDb.getAllTrainingsAsCursor();
                if (trainingsDbCursor != null) {
                    final List<Training> trainingsList = new ArrayList<Training>();
                    int convTrainingsCounter = 0;
                    try {
                        if (trainingsDbCursor.moveToFirst()) {
                            final IDatabaseEntryConverter trainingsConverter = new TrainingConverter();
                            do {
                                final Training training = (Training) trainingsConverter.convertCursorToEntry(trainingsDbCursor, dbLocale);
                                if (training != null) {
                                    int offset = DateUtil.getCurrentTimezoneOffset(training.getDate());
                                    // Trainings carry two timestamps, and each is shifted by the
                                    // offset for its own date and kept to whole seconds.
                                    training.setDate(new DateNoMilliseconds(training.getDate().getTime() + offset));
                                    offset = DateUtil.getCurrentTimezoneOffset(training.getChangeDate());
                                    training.setChangeDate(new DateNoMilliseconds(training.getChangeDate().getTime() + offset));
                                    trainingsList.add(training);
                                    ++convTrainingsCounter;
                                    // Flushes every 1000 entries to bound memory and transaction
                                    // size. Because the list is cleared after each flush, the size
                                    // only hits a multiple of 1000 once per batch. For example,
                                    // 2,500 trainings are written as 1000 at the 1000th entry,
                                    // 1000 at the 2000th, and the last 500 after the loop.
                                    if (trainingsList.size() % 1000 == 0) {
                                        this.writeTrainings(currentDb, trainingsList);
                                        trainingsList.clear();
                                    }
                                }
                            } while (trainingsDbCursor.moveToNext());
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, "Timezone conversion of a training entry failed.");
                    } finally {
                        trainingsDbCursor.close();
                    }
                    // Writes the remainder, including entries collected before an exception ended
                    // the loop.
                    if (!trainingsList.isEmpty()) {
                        this.writeTrainings(currentDb, trainingsList);
                        trainingsList.clear();
                    }
                    if (convTrainingsCounter > 0) Log.i(TAG, "Converted time zone for " + convTrainingsCounter + " training entries.");
                }
                
                // Convert the consumption entries; the first failure stops the conversion.
                final Cursor consumptionsDbCursor = currentDb.getAllConsumptionsAsCursor();
                if (consumptionsDbCursor != null) {
                    final List<Consumption> consumptionsList = new ArrayList<Consumption>();
                    int convConsumptionsCounter = 0;
                    try {
                        if (consumptionsDbCursor.moveToFirst()) {
                            final ConsumptionConverter consumptionConverter = new ConsumptionConverter();
                            do {
                                final Consumption consumption = (Consumption) consumptionConverter.convertCursorToEntry(consumptionsDbCursor, dbLocale);
                                if (consumption != null) {
                                    int offset = DateUtil.getCurrentTimezoneOffset(consumption.getDate());
                                    // Consumptions are handled like trainings: both dates are
                                    // shifted, and the list is flushed every 1000 entries with the
                                    // rest written after the loop.
                                    consumption.setDate(new DateNoMilliseconds(consumption.getDate().getTime() + offset));
                                    offset = DateUtil.getCurrentTimezoneOffset(consumption.getChangeDate());
                                    consumption.setChangeDate(new DateNoMilliseconds(consumption.getChangeDate().getTime() + offset));
                                    consumptionsList.add(consumption);
                                    ++convConsumptionsCounter;
                                    if (consumptionsList.size() % 1000 == 0) {
                                        this.writeConsumptions(currentDb, consumptionsList);
                                        consumptionsList.clear();
                                    }
                                }
                            } while (consumptionsDbCursor.moveToNext());
                        }
                    } catch (final Exception e) {
                        Log.e(TAG, "Timezone conversion of a consumption entry failed.");
                    } finally {
                        consumptionsDbCursor.close();
                    }
                    if (!consumptionsList.isEmpty()) {
                        this.writeConsumptions(currentDb, consumptionsList);
                        consumptionsList.clear();
                    }
                    if (convConsumptionsCounter > 0) Log.i(TAG, "Converted time zone for " + convConsumptionsCounter + " consumption entries.");
                }
			}
	    }
        // Checkpoint between the timezone stage and the remaining start-up work.
        this.refreshSemaphore();
        
		// Check whether we are running.
	    synchronized (SYNC) {
	    	// Read again because init() may have swapped the references during the conversion.
	    	currentActivity = this.activity;
	    	currentDataAccess = this.dataAccess;
	    	currentDb = this.db;
	    }
		// Includes running, which cleanUp() clears after an interrupted wait on the semaphore.
		if (running && (currentDb != null) && (currentDataAccess != null) && (currentActivity != null) && (!currentActivity.isFinishing())) {
		    
		    // If available, create an event for an active Diet Assistant.
		    final SharedPreferences dietAssistantPrefs = PreferenceManager.getDefaultSharedPreferences(currentActivity); 
		    // Active diet-assistant settings in the default shared preferences are turned into a
		    // stored event once; the flags are cleared afterwards.
		    final boolean isDietAssistantActive = dietAssistantPrefs.getBoolean("dietAssistantActive", false);
		    if (isDietAssistantActive) {
		        final DietAssistantConfig dietAssistantConfig = createActiveDietAssistantConfig(dietAssistantPrefs);
		        // Invalid or incomplete settings produce no event.
		        if ((dietAssistantConfig != null) && (dietAssistantConfig.getStartDate() != null)) {
    		        final EventDietAssistant dietAssistantEvent = new EventDietAssistant();
    		        dietAssistantEvent.setId(0);
    		        dietAssistantEvent.setType(EventTypes.DIET_ASSISTANT);
    		        dietAssistantEvent.setDate(dietAssistantConfig.getStartDate());
    		        dietAssistantEvent.setRunState(dietAssistantConfig.isRunningForever() ? DietAssistantRunStates.ACTIVE_FOREVER : DietAssistantRunStates.ACTIVE_REGULAR);
    		        dietAssistantEvent.setTargetWeightKg(dietAssistantConfig.getTargetWeightKg());
    		        dietAssistantEvent.setTargetDate(dietAssistantConfig.getTargetDate());
    		        dietAssistantEvent.setBasicEnergyNeeds(dietAssistantConfig.getBasicEnergyNeedsKcal());
    		        currentDb.insertEvent(dietAssistantEvent);
		        }
	            // The flags are cleared even when no event was created, so the same invalid
	            // settings are not processed again.
	            final SharedPreferences.Editor prefsEditor = dietAssistantPrefs.edit();
	            prefsEditor.putBoolean("dietAssistantActive", false);
	            prefsEditor.putBoolean("dietAssistantRunForever", false);
	            prefsEditor.apply();
		    }

			// Only download weight entries if enough time has elapsed since the last weights sync.
			final IDataAccessCallback<List<BodyWeight>> weightDownloadCallback = new IDataAccessCallback<List<BodyWeight>>() {
				@Override
				public void onSuccess(List<BodyWeight> weightList) {
					// Check whether we are running.
					AbstractCalneNiaActivity<?> currentActivity = InitThread.this.activity;
					// Reads the activity field without the lock; a missing or finishing activity,
					// or a stopped thread, ends the chain here.
					if ((currentActivity == null) || (currentActivity.isFinishing()) || (!InitThread.this.running)) {
						cleanUp();
						return;
					}
		            // If not called from the UI thread, wait for the semaphore.
		            refreshSemaphore();
					ICcnfDataAccess currentDataAccess;
					ICcnfDatabase currentDb;
					synchronized (SYNC) {
						currentDataAccess = InitThread.this.dataAccess;
						currentDb = InitThread.this.db;
					}
					final boolean isRunning = InitThread.this.running;
				    // Rechecked after the semaphore wait, since init() or cleanUp() may have run
				    // meanwhile.
				    if (isRunning && (currentDb != null) && (currentDataAccess != null) && (!currentActivity.isFinishing())) {
				        // Widgets are refreshed only when the download actually ran; a skipped
				        // download passes null.
				        if (weightList != null) {
				            // Update widgets if weights have been downloaded.
					        final ICcnfAppContext appContext = (ICcnfAppContext) currentActivity.getAppContext();
					        final ICcnfDataAccess dataAccess = appContext.getDataAccess();
					        dataAccess.updateWidgets(currentActivity.getApplication(), currentActivity, appContext);
				        }
		                synchronized (SYNC) {
			                if (handler != null) {
			                    handler.sendMessage(handler.obtainMessage(-1, 1, 0, Integer.valueOf(R.string.init_progress_databaseupdate)));
			                }
		                }
				        
				        // Access the "offline" database within the application package.
				        boolean ok = false;
				        boolean updated = false;
				        // Stored in the field so init() can redirect its handler while the check
				        // runs.
				        updateChecker = new UpdateChecker();
				        updateChecker.setHandler(handler);
				        final ICcnfAppContext updateAppContext = (ICcnfAppContext) CalneNiaStaticApplication.getInstance(currentActivity.getApplication(), currentActivity).getApplicationDelegate().getAppContext();
				        int errorNo = 0;
				        int attempts = 0;
				        // RuntimeExceptions are retried up to three attempts, with waits of 1 s
				        // and then 2 s. For example: fail, attempts 1, sleep 1000; fail, attempts
				        // 2, sleep 2000; fail, attempts 3, and the loop ends with ok false. An
				        // IOException sets attempts to 100, which ends the loop at once with no
				        // wait.
				        do {
				            try {
							    // Check whether the offline database is newer than the internal one and update it if so.
    				            updated = updateChecker.checkForDatabaseDataUpdate(currentActivity, updateAppContext, currentDb);
    				            // We come here if the method finishes successfully.
    				            ok = true;
				            } catch (RuntimeException e) {
	                            // The database update failed, try again.
                                Log.e(TAG, "Database update failed!", e);
                                errorNo = R.string.init_progress_dbupdatefailed;
                                ++attempts;
                                ok = false;
                            } catch (IOException e) {
	                            // Accessing the offline database file failed... no second try will fix this.
	                            Log.e(TAG, "Copy of the offline DB file failed!", e);
	                            errorNo = R.string.init_progress_dbcopyfailed;
	                            attempts = 100;
	                            ok = false;
                            }
				            if ((!ok) && (attempts < 3)) {
				                try {
                                    // An interrupted wait is ignored and the next attempt starts
                                    // at once.
                                    Thread.sleep(1000L * attempts);
                                } catch (InterruptedException e) {
                                }
				            }
				        } while ((!ok) && (attempts < 3));
    				    
    				    // See again if we are supposed to keep running.
				        refreshSemaphore();
					    synchronized (SYNC) {
					    	currentActivity = InitThread.this.activity;
					    }
    				    if ((currentActivity != null) && (!currentActivity.isFinishing())) {
					        // updated can only be true when the check finished without an
					        // exception.
					        if (updated) {
					            // Set database version of the offline DB as the version of our internal DB.
					            updateChecker.updateLastDatabaseDataVersion(currentDb, updateAppContext.getEdition());
					        } else if (!ok && (errorNo != 0)) {
					            // Notify the user.
					            running = false;
					            // The UI task holds only a weak reference, so it does not keep the
					            // activity alive; it shows the toast only if the activity still
					            // exists and is not finishing.
					            final WeakReference<Activity> activityRef = new WeakReference<Activity>(currentActivity);
					            final int errMsg = errorNo; 
					            currentActivity.runOnUiThread(() -> {
                                    final Activity ca = activityRef.get();
                                    if ((ca != null) && !ca.isFinishing()) {
		                                final Toast errorToast = Toast.makeText(ca, errMsg, Toast.LENGTH_LONG);
		                                errorToast.show();
                                    }
					            });
					            // Keep error displayed for some seconds.
					            try {
    					            // Waits 5 s so the toast can be read before Util.exitApp() is
    					            // called.
    					            Thread.sleep(5000L);
                                } catch (final InterruptedException e2) {
                                    // Do not care.
                                }
					            // Then exit the app.
					            Util.exitApp();
					        }
    				    }
					    // Cleared so later init() calls no longer forward a handler to it.
					    updateChecker = null;
				    }
					// See again if we are supposed to keep running.
					final AbstractCalneNiaActivity<?> licensedActivity;
					final ICcnfAppContext licensedAppContext;
					// Captured as final locals for the callback below; both are null when the
					// thread has stopped or the activity is gone.
					if (running && (currentActivity != null) && (!currentActivity.isFinishing())) {
					    licensedAppContext = (ICcnfAppContext) CalneNiaStaticApplication.getInstance(currentActivity.getApplication(), currentActivity).getApplicationDelegate().getAppContext();
					    licensedActivity = currentActivity;
					} else {
					    licensedActivity = null;
					    licensedAppContext = null;
					}
					// Check the purchases stored in the preferences for validity.
					final IDataAccessCallback<Integer> validatePurchasedCallback = new IDataAccessCallback<Integer>() {
                        @Override
                        public void onCancelled() {
                        	cleanUp();
                        }
                        @Override
                        public void onFailure(IDataAccessError error) {
                            Log.i(TAG, "Download procedure of user weights failed.");
			                synchronized (SYNC) {
                                if (handler != null) {
                                	handler.sendMessage(handler.obtainMessage(-1, 1, 0, error));
                                }
			                }
                            cleanUp();
                        }
                        @Override
                        public void onSuccess(Integer nrRemovedPurchases) {
                            // A positive count of removed purchases triggers a token upload, but
                            // only for the FULL and PURINE editions.
                            if (nrRemovedPurchases.intValue() > 0) {
                                Log.i(TAG, "Removed " + nrRemovedPurchases + " invalid licenses.");
                                if ((licensedActivity != null) && (licensedAppContext != null) && (CcnfEdition.FULL.equals(licensedAppContext.getEdition()) || CcnfEdition.PURINE.equals(licensedAppContext.getEdition()))) {
                            	    final LicenseUploader licenseUploader = new LicenseUploader();
                            	    licenseUploader.uploadPendingLicenseTokens(licensedActivity.getApplicationContext(), licensedAppContext);
                                }
                            }
			                synchronized (SYNC) {
                                // The "done" message (what 100) is sent only if nothing stopped
                                // the thread earlier.
                                if (running && (handler != null)) {
                            	    handler.sendMessage(handler.obtainMessage(100, 1, 0, Integer.valueOf(R.string.init_progress_done)));
                                }
			                }
                            cleanUp();
                        }
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }
                    };
					// When validation cannot run, onSuccess(0) is called directly, which skips the
					// upload, sends "done" if still running, and cleans up.
					if ((currentDataAccess != null) && (licensedAppContext != null) && running) {
                        currentDataAccess.checkPurchasesInPrefsForValidity(currentActivity, licensedAppContext.getPreferences(), validatePurchasedCallback);
				    } else {
				        validatePurchasedCallback.onSuccess(Integer.valueOf(0));
				    }
				}
				@Override
				public void onFailure(IDataAccessError error) {
                    // The failure is forwarded to the handler with the error object as obj, and
                    // the chain ends.
                    Log.i(TAG, "Download procedure of user weights failed.");
	                synchronized (SYNC) {
                        if (handler != null) {
                        	handler.sendMessage(handler.obtainMessage(-1, 1, 0, error));
                        }
	                }
                    cleanUp();
				}
				@Override
				public void onCancelled() {
					cleanUp();
				}
				@Override
				public boolean callOnSuccessFromUiThread() {
					return false;
				}
			};
            final GarmeRaConfig garmeRaConfig = this.prefs.getGarmeRaConfig(currentActivity);
            final long lastWeightsSyncMillis;
            // Weights are read only when both the GarmeRa integration and its weight reading are
            // active; -1 marks that reading is off.
            if (garmeRaConfig.getActive() && garmeRaConfig.getReadWeightsActive()) {
                final DateNoTime lastWeightsSyncDate = garmeRaConfig.getLastWeightsSyncDate();
                if (lastWeightsSyncDate == null) {
                    lastWeightsSyncMillis = 0L;
                } else {
                    lastWeightsSyncMillis = lastWeightsSyncDate.getTime();
                }
            } else {
                lastWeightsSyncMillis = -1L;
            }
            // When reading is off, the time since the last sync is taken as about zero, so the
            // download is skipped. A missing sync date counts as 0, so the download runs. For
            // example, a sync two days ago gives 172,800,000 ms, which is below the 6-day gap, so
            // it is skipped.
            final long epochMillisLastWeightDownload = lastWeightsSyncMillis < 0L ? System.currentTimeMillis() : lastWeightsSyncMillis;
            final long millisSinceLastWeightDownload = System.currentTimeMillis() - epochMillisLastWeightDownload;
            // A skipped download continues the chain with a null list, so widgets are not
            // refreshed.
            if (millisSinceLastWeightDownload < DELAY_USER_WEIGHTS_UPDATE) {
                // Continue as if a download of the user weights would have been successful.
                weightDownloadCallback.onSuccess(null);
            } else {
    			currentDataAccess.downloadWeightDiary(currentActivity, (ICcnfAppContext) currentActivity.getAppContext(), weightDownloadCallback, false, null);
            }
		}
		else {
			// The references are missing, the activity is finishing, or the thread was stopped:
			// only the "done" message is sent, if still running, before cleaning up.
			synchronized (SYNC) {
	            if (running && (handler != null)) {
	            	handler.sendMessage(handler.obtainMessage(100, 1, 0, Integer.valueOf(R.string.init_progress_done)));
	            }
			}
			cleanUp();
		}
	}
}
