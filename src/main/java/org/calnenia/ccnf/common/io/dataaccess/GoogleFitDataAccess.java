/*
 * Wraps another ICcnfDataAccess and forwards almost every call to it unchanged, adding Google Fit
 * handling for body weights plus some caching and serialization of its own. Weight insert, update,
 * delete and clear first read a GoogleFitConfig, which is loaded lazily from the default
 * SharedPreferences, cached under a static lock and dropped whenever one of its preference keys
 * changes. When Google Fit is active and the weights transfer mode is neither OFF nor READ_ONLY,
 * these calls connect to GoogleFitManager, queue a write task on the shared scheduler and reach
 * the local database only from that task's result callback. Weight diary downloads are served from
 * a short-lived cache when possible. Consumption and training reads are serialized by a one-permit
 * semaphore that is acquired through a scheduler task and released in every terminal callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nispok.snackbar.Snackbar;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.GoogleFitAccessError;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.schedule.AcquireSemaphoreTask;
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler;
import org.calnenia.android.common.database.DatabaseObjectCache;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.bufferlog.BufferLog;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitManager;
import org.calnenia.ccnf.common.fitness.googlefit.GoogleFitConnectionListener;
import org.calnenia.ccnf.common.context.CcnfEdition;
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
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.GoogleFitConfig;
import org.calnenia.ccnf.common.io.prefs.GoogleFitTransferMode;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder;
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;

/**
 * Implements the preference listener only so that onSharedPreferenceChanged can drop the cached
 * config. All data flows through localDbAccess; the Google Fit calls go through the
 * GoogleFitManager singleton.
 */
public class GoogleFitDataAccess implements ICcnfDataAccess, SharedPreferences.OnSharedPreferenceChangeListener {
   /**
    * Package-visible so that helper classes in this package can tag their output with the same
    * name.
    */
   static final String TAG = GoogleFitDataAccess.class.getName();
   /**
    * Static, so one lock is shared by every instance of this class. It guards reads and writes of
    * the config field in getConfig and onSharedPreferenceChanged.
    */
   private static final Object SYNC = new Object();
   /**
    * Null means "not loaded or invalidated". It is filled on the next getConfig call and reset to
    * null when a relevant preference changes.
    */
   private GoogleFitConfig config;
   /**
    * Target of every forwarded call and the final writer for weights after any Google Fit step has
    * finished.
    */
   protected final ICcnfDataAccess localDbAccess;
   /**
    * The same scheduler instance as the wrapped access, taken in the constructor. Google Fit write
    * tasks and semaphore acquisitions queued here therefore share one queue with the local
    * database work.
    */
   final DataAccessScheduler scheduler;
   /**
    * One permit, so only one getAllConsumptionsAndTrainings read is in flight through this
    * instance at a time. Each terminal callback of the inner read releases it exactly once.
    */
   final Semaphore consumptionsTrainingsSemaphore = new Semaphore(1);
   /**
    * Holds the list returned by the most recent downloadWeightDiary miss. The second constructor
    * argument is five minutes expressed in milliseconds (300000). clearBodyWeightCache and
    * clearJobActivityCache both empty it.
    */
   final DatabaseObjectCache<List<BodyWeight>> weightDiaryCache = new DatabaseObjectCache<>(30000L, TimeUnit.MINUTES.toMillis(5L));
   /**
    * LRU map from Long to Long with room for 800 entries (set in the constructor). Within this
    * class it is only emptied, by clearTrainingsCache.
    */
   final LruCache<Long, Long> consumptionTrainingTimestamps;
   /**
    * Incremented on each weightDiaryCache hit in downloadWeightDiary; the Crashlytics report fires
    * when it reaches exactly 100.
    */
   int weightDiaryCacheHitCounter = 0;

   /**
    * Builds the wrapper around an existing local access and hooks it into preference changes. The
    * config is not read here; the first getConfig call loads it.
    */
   public GoogleFitDataAccess(Context context, ICcnfDataAccess localDatabaseAccess, CcnfPreferences ccnfPreferences) {
      super();
      this.localDbAccess = localDatabaseAccess;
      // Reusing the wrapped scheduler keeps getInternalScheduler consistent between this wrapper
      // and the access it wraps.
      this.scheduler = localDatabaseAccess.getInternalScheduler();
      // Uses the default sizeOf of LruCache, which counts each entry as 1, so 800 is a limit on
      // the number of entries.
      this.consumptionTrainingTimestamps = new LruCache<>(800);
      // Without this registration, config would never be reset after a settings change, and
      // getConfig would keep returning the values read the first time.
      ccnfPreferences.registerOnSharedPreferenceChangeListener(context, this);
   }

   /**
    * Returns the cached GoogleFitConfig, loading it from preferences on first use or after
    * invalidation. Because both the check and the assignment happen under SYNC, two threads racing
    * here load it at most once per invalidation. The context is only used when a load is needed.
    * The same object is returned to every caller until a relevant preference changes.
    */
   final GoogleFitConfig getConfig(Context context) {
      synchronized (SYNC) {
         if (config == null) {
            config = this.getGoogleFitConfig(context);
         }

         return config;
      }
   }

   /**
    * Reads the ten Google Fit preference keys with fixed defaults and packs them into an
    * immutable-style config object. Every key listed in onSharedPreferenceChanged is read here, so
    * a change to any of them takes effect on the next load.
    */
   private GoogleFitConfig getGoogleFitConfig(Context context) {
      // Always reads the default SharedPreferences of the context, not the CcnfPreferences passed
      // to the constructor.
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean active = preferences.getBoolean("googleFitActive", false);
      long minSyncDateMillis = preferences.getLong("googleFitMinSyncDate", -1L);
      // A stored value of 0 or below, including the -1 default for a missing key, becomes null
      // rather than an epoch date.
      Date minSyncDate = minSyncDateMillis <= 0L ? null : new Date(minSyncDateMillis);
      String weightsTransferModeValue = preferences.getString("googleFitWeightsTransferMode", null);
      // A missing key passes null to the lookup. Both that and an unrecognised abbreviation end up
      // as OFF through the check below.
      GoogleFitTransferMode weightsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(weightsTransferModeValue);
      if (weightsTransferMode == null) {
         weightsTransferMode = GoogleFitTransferMode.OFF;
      }

      // Defaults to true when the key has never been written.
      boolean keepForConflicts = preferences.getBoolean("googleFitWeightsKeepForConflicts", true);
      String trainingsTransferModeValue = preferences.getString("googleFitTrainingsTransferMode", null);
      // Same fallback rule as the weights mode: a missing or unknown abbreviation becomes OFF.
      GoogleFitTransferMode trainingsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(trainingsTransferModeValue);
      if (trainingsTransferMode == null) {
         trainingsTransferMode = GoogleFitTransferMode.OFF;
      }

      // Of these three training flags, the first two default to true and the third to false.
      boolean inclBasicEnergyNeeds = preferences.getBoolean("googleFitTrainingsInclBasicEnergyNeeds", true);
      boolean ignoreWithoutEnergy = preferences.getBoolean("googleFitTrainingsIgnoreWithoutEnergy", true);
      boolean considerBasicEnergyNeeds = preferences.getBoolean("googleFitTrainingsConsiderBasicEnergyNeeds4Trainings", false);
      long lastWeightsSyncMillis = preferences.getLong("googleFitLastWeightsSyncDate", -1L);
      // Same mapping as the minimum sync date: a value of 0 or below becomes null.
      Date lastWeightsSyncDate = lastWeightsSyncMillis <= 0L ? null : new Date(lastWeightsSyncMillis);
      // The cache span is stored as a string, so it is parsed here. The default of 900000 ms (15
      // minutes) applies unless a positive number is found.
      String cacheTimeSpanValue = preferences.getString("googleFitDbCacheTimeSpan", null);
      long cacheTimeSpan = 900000L;
      // Examples: "600000" gives 600000. "0" and "-5" parse but are rejected by the positive
      // check. "abc" throws NumberFormatException and is ignored. An empty or blank string skips
      // parsing. In every case but the first, the result is 900000.
      if (!Util.isNullOrTrimEmpty(cacheTimeSpanValue)) {
         try {
            long parsedTimeSpan = Long.parseLong(cacheTimeSpanValue);
            if (parsedTimeSpan > 0L) {
               cacheTimeSpan = parsedTimeSpan;
            }
         } catch (NumberFormatException e) {
            // invalid value: keep the default time span
         }
      }

      // Arguments are passed positionally, so their order must match the GoogleFitConfig
      // constructor exactly.
      return new GoogleFitConfig(
         active,
         minSyncDate,
         weightsTransferMode,
         keepForConflicts,
         trainingsTransferMode,
         inclBasicEnergyNeeds,
         ignoreWithoutEnergy,
         considerBasicEnergyNeeds,
         lastWeightsSyncDate,
         cacheTimeSpan
      );
   }

   // a cache entry stays valid for 18 hours
   final boolean isCacheEntryValid(Long timestamp) {
      // A null timestamp is never valid. Example: a timestamp taken 19 hours ago gives a
      // difference of 68400000, which is above 64800000, so the result is false. A timestamp in
      // the future gives a negative difference and counts as valid.
      boolean valid = false;
      if (timestamp != null && System.currentTimeMillis() - timestamp <= 64800000L) {
         valid = true;
      }

      return valid;
   }

   /**
    * The plain forwards that follow pass their arguments unchanged to localDbAccess and do not
    * touch config, caches or Google Fit. Only the weight, weight-diary, training-cache and
    * consumption/training methods below add their own behaviour.
    */
   @Override
   public void addToBodyWeightCache(BodyWeight bodyWeight) {
      // Only the wrapped access sees this weight; weightDiaryCache in this class is left as it is.
      this.localDbAccess.addToBodyWeightCache(bodyWeight);
   }

   @Override
   public void addToEventCache(Event event) {
      this.localDbAccess.addToEventCache(event);
   }

   @Override
   public void addToEventCache(DateNoTime date, Event event) {
      this.localDbAccess.addToEventCache(date, event);
   }

   @Override
   public void addToVirtualFoodCache(Food food) {
      this.localDbAccess.addToVirtualFoodCache(food);
   }

   @Override
   public void addToVirtualPortionCache(Portion portion) {
      this.localDbAccess.addToVirtualPortionCache(portion);
   }

   @Override
   public void areFoodFavorites(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Boolean>> callback, Collection<Food> collection
   ) {
      // Favourite lookups are local only; Google Fit plays no part in them.
      this.localDbAccess.areFoodFavorites(activity, callback, collection);
   }

   @Override
   public void areSportsFavorites(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Boolean>> callback,
      Collection<Sport> collection
   ) {
      this.localDbAccess.areSportsFavorites(activity, callback, collection);
   }

   @Override
   public void checkPurchasesInPrefsForValidity(Context context, LicensePreferences licensePreferences, IDataAccessCallback<Integer> callback) {
      // License checks pass through untouched, with the context and preferences given by the
      // caller.
      this.localDbAccess.checkPurchasesInPrefsForValidity(context, licensePreferences, callback);
   }

   @Override
   public void clearBarcodes(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearBarcodes(activity, callback);
   }

   @Override
   public void clearBodyWeightCache() {
      // Clears this wrapper's diary cache before the wrapped cache, so that neither layer can
      // serve the old diary afterwards.
      this.weightDiaryCache.clear();
      this.localDbAccess.clearBodyWeightCache();
   }

   @Override
   public void clearConsumptions(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearConsumptions(activity, callback);
   }

   @Override
   public void clearConsumptionsAndTrainings(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DateNoTime date ) {
      // Clearing a day's consumptions and trainings does not take consumptionsTrainingsSemaphore,
      // unlike getAllConsumptionsAndTrainings.
      this.localDbAccess.clearConsumptionsAndTrainings(activity, callback, date);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DateNoTime date) {
      this.localDbAccess.clearDailyValues(activity, callback, date);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, int type) {
      this.localDbAccess.clearDailyValues(activity, callback, type);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearDailyValues(activity, callback);
   }

   @Override
   public void clearDaySummaries(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearDaySummaries(activity, callback);
   }

   @Override
   public void clearEventCache() {
      // Event caching belongs entirely to the wrapped access; this class keeps no event state.
      this.localDbAccess.clearEventCache();
   }

   @Override
   public void clearEvents(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearEvents(activity, callback);
   }

   @Override
   public void clearFoodCache() {
      this.localDbAccess.clearFoodCache();
   }

   @Override
   public void clearFoodCategoryCache() {
      this.localDbAccess.clearFoodCategoryCache();
   }

   @Override
   public void clearFoodFavorites(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearFoodFavorites(activity, callback);
   }

   @Override
   public void clearJobActivities(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearJobActivities(activity, callback);
   }

   @Override
   public void clearJobActivity(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DateNoTime date
   ) {
      this.localDbAccess.clearJobActivity(activity, callback, date);
   }

   @Override
   public void clearJobActivityCache() {
      // Besides the wrapped job activity cache, this also empties weightDiaryCache, so the next
      // downloadWeightDiary reloads from localDbAccess.
      this.localDbAccess.clearJobActivityCache();
      this.weightDiaryCache.clear();
   }

   @Override
   public void clearListFavorites(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearListFavorites(activity, callback);
   }

   @Override
   public void clearRecipeData(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearRecipeData(activity, callback);
   }

   @Override
   public void clearSportCache() {
      this.localDbAccess.clearSportCache();
   }

   @Override
   public void clearSportFavorites(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearSportFavorites(activity, callback);
   }

   @Override
   public void clearSportsCategoryCache() {
      this.localDbAccess.clearSportsCategoryCache();
   }

   @Override
   public void clearTrainings(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      // Trainings are cleared locally only; the trainings transfer mode in config is not consulted
      // anywhere in this class.
      this.localDbAccess.clearTrainings(activity, callback);
   }

   @Override
   public void clearTrainingsCache() {
      // Empties the timestamp LRU first, then the wrapped training cache.
      this.consumptionTrainingTimestamps.evictAll();
      this.localDbAccess.clearTrainingsCache();
   }

   @Override
   public void clearUserFoods(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearUserFoods(activity, callback);
   }

   @Override
   public void clearUserPortions(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearUserPortions(activity, callback);
   }

   @Override
   public void clearUserSports(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      this.localDbAccess.clearUserSports(activity, callback);
   }

   @Override
   public void clearVirtualFoodAndPortionCache() {
      // Virtual food and portion caches live only in the wrapped access.
      this.localDbAccess.clearVirtualFoodAndPortionCache();
   }

   @Override
   public void clearWeights(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      // Removes all weights, from Google Fit first when writing there is enabled, and then from
      // the local database. A Google Fit connection failure reports GoogleFitAccessError and
      // leaves the local weights untouched.
      GoogleFitConfig config = this.getConfig(activity);
      boolean isActive = config.isActive();
      // "Write enabled" means active plus any transfer mode other than OFF and READ_ONLY. The same
      // three-part test appears in deleteWeight, insertWeight and updateWeight.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         GoogleFitConnectionListener connectionListener = new GoogleFitConnectionListener() {
            @Override
            public void connectionFailed() {
               // Failures are posted to the main looper only when the caller asked for UI-thread
               // delivery and this is not already the main thread. Otherwise the callback runs on
               // the current thread.
               if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                  new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new GoogleFitAccessError()));
               } else {
                  callback.onFailure(new GoogleFitAccessError());
               }
            }

            @Override
            public void connectionSuccessful() {
               // Reports on the task's own thread (false), because its onSuccess only starts
               // another data access call, whose delivery is governed by the caller's callback.
               IDataAccessCallback<Boolean> resultCallback = new IDataAccessCallback<Boolean>() {
                  @Override
                  public boolean callOnSuccessFromUiThread() {
                     return false;
                  }

                  @Override
                  public void onCancelled() {
                     callback.onCancelled();
                  }

                  @Override
                  public void onFailure(IDataAccessError iDataAccessError) {
                     callback.onFailure(iDataAccessError);
                  }

                  @Override
                  public void onSuccess(Boolean success) {
                     // Runs for any Boolean value, including false from convertResultData, so the
                     // local clear follows whenever the write task reports success rather than
                     // failure or cancellation.
                     GoogleFitDataAccess.this.localDbAccess.clearWeights(activity, callback);
                  }
               };
               // Queued on the shared scheduler, so the Google Fit deletion runs in order with
               // other queued data access work instead of on the calling thread.
               GoogleFitDataAccess.this.scheduler
                  .add(
                     new AbstractGoogleFitWriteTask<Boolean, Status>(activity, resultCallback) {
                        @Override
                        protected Boolean convertResultData(Status result) {
                           // A null Status and a non-success Status both map to false.
                           return result != null && result.isSuccess();
                        }

                        @Override
                        protected Status fetchDataInternal(Snackbar indefinite) {
                           // The Snackbar parameter is not used by this task.
                           return GoogleFitManager.getInstance().deleteAllWeights(activity);
                        }
                     }
                  );
            }
         };
         // When already connected, the listener is invoked synchronously on the calling thread,
         // which then only queues the task. Otherwise connect calls back into the same listener.
         if (GoogleFitManager.getInstance().isConnected()) {
            connectionListener.connectionSuccessful();
         } else {
            GoogleFitManager.getInstance().connect(activity, true, connectionListener);
         }
      } else {
         // With Google Fit inactive, OFF or READ_ONLY, only local weights are cleared.
         this.localDbAccess.clearWeights(activity, callback);
      }
   }

   @Override
   public void deleteConsumption(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      // Deleting consumptions goes straight to the local store and does not wait for
      // consumptionsTrainingsSemaphore.
      this.localDbAccess.deleteConsumption(activity, callback, id);
   }

   @Override
   public void deleteConsumptions(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, List<Consumption> consumptions
   ) {
      this.localDbAccess.deleteConsumptions(activity, callback, consumptions);
   }

   @Override
   public void deleteDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DateNoTime date, int type) {
      this.localDbAccess.deleteDailyValue(activity, callback, date, type);
   }

   @Override
   public void deleteDaySummary(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      this.localDbAccess.deleteDaySummary(activity, callback, id);
   }

   @Override
   public void deleteEvent(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      this.localDbAccess.deleteEvent(activity, callback, id);
   }

   @Override
   public void deleteFoodFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      this.localDbAccess.deleteFoodFavorite(activity, callback, id);
   }

   @Override
   public void deleteListFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      this.localDbAccess.deleteListFavorite(activity, callback, id);
   }

   @Override
   public void deletePortion(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long portionId) {
      this.localDbAccess.deletePortion(activity, callback, portionId);
   }

   @Override
   public void deletePortionsForFood(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long foodId
   ) {
      this.localDbAccess.deletePortionsForFood(activity, callback, foodId);
   }

   @Override
   public void deleteRecipeData(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, RecipeData recipeData
   ) {
      this.localDbAccess.deleteRecipeData(activity, callback, recipeData);
   }

   @Override
   public void deleteSecondaryServerData(Context context, IDataAccessCallback<Void> callback, Set<SecondaryServerStatus> dataTypesToDelete, boolean deleteFromLocalServer, boolean deleteFromRemoteServer) {
      // The local/remote flags are passed unchanged; this wrapper adds no Google Fit deletion of
      // its own here.
      this.localDbAccess.deleteSecondaryServerData(context, callback, dataTypesToDelete, deleteFromLocalServer, deleteFromRemoteServer);
   }

   @Override
   public void deleteSportsFavorite(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, long id) {
      this.localDbAccess.deleteSportsFavorite(activity, callback, id);
   }

   @Override
   public void deleteTraining(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Training training) {
      // Trainings, unlike weights, are deleted locally without a Google Fit step.
      this.localDbAccess.deleteTraining(activity, callback, training);
   }

   @Override
   public void deleteTrainings(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, List<Training> trainings
   ) {
      this.localDbAccess.deleteTrainings(activity, callback, trainings);
   }

   @Override
   public void deleteWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, BodyWeight bodyWeight) {
      // Unlike clearWeights, no connection is opened here; GoogleFitDeleteCallback receives this
      // wrapper, the caller's callback, the weight and the activity, and carries on from the
      // database handle it is given.
      GoogleFitConfig config = this.getConfig(activity);
      boolean isActive = config.isActive();
      // When write sync is enabled, the app context's data access is asked for the internal
      // database first. GoogleFitDeleteCallback looks the stored entry up there and deletes it in
      // Google Fit too when this app synced it.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         ((ICcnfAppContext)activity.getAppContext()).getDataAccess()
            .getInternalDatabaseAccess(activity, new GoogleFitDeleteCallback(this, callback, bodyWeight, activity));
      } else {
         // Local-only delete when Google Fit writing is not enabled.
         this.localDbAccess.deleteWeight(activity, callback, bodyWeight);
      }
   }

   @Override
   public void downloadAllDailyValues(Context context, ICcnfAppContext appContext, IDataAccessCallback<List<DailyValue>> callback, boolean forceUpdate) {
      // Daily values are downloaded through the wrapped access; they are not cached in this
      // wrapper.
      this.localDbAccess.downloadAllDailyValues(context, appContext, callback, forceUpdate);
   }

   @Override
   public void downloadWeightDiary(
      final Context context, final ICcnfAppContext appContext, IDataAccessCallback<List<BodyWeight>> callback, boolean enableSnackbar,
      BufferLog bufferLog
   ) {
      // The cache holds a single list, whatever enableSnackbar is. A hit returns whatever the most
      // recent miss loaded, without calling localDbAccess.
      List<BodyWeight> bodyWeights = this.weightDiaryCache.get();
      // A non-null list means the cache still holds a diary.
      if (bodyWeights != null) {
         // Same delivery rule as the failure paths: post to the main looper only if UI delivery is
         // requested and the current thread is not the main thread.
         if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(bodyWeights));
         } else {
            callback.onSuccess(bodyWeights);
         }

         // The counter grows on cache hits and starts again at each load, so the report is sent
         // on the 100th hit of one cached diary.
         if (++this.weightDiaryCacheHitCounter == 100) {
            // Recorded as a non-fatal exception only; the cached list has already been handed to
            // the callback.
            FirebaseCrashlytics.getInstance()
               .recordException(
                  new RuntimeException("GoogleFitDataAccess#downloadWeightDiary(...): Counted 100 hits of the weight diary cache.")
               );
         }
      } else {
         // On a cache miss the diary is loaded from localDbAccess. WeightDownloadCallback merges
         // the Google Fit weights into it when reading from Google Fit is on, and caches the result.
         AbstractCalneNiaActivity<?> activity = context instanceof AbstractCalneNiaActivity ? (AbstractCalneNiaActivity<?>)context : null;
         // Preferences come from the app context rather than from the context argument, and are
         // handed to WeightDownloadCallback.
         CcnfPreferences ccnfPreferences = appContext.getPreferences();
         // The same enableSnackbar value is given to both the wrapping callback and the local
         // download.
         this.localDbAccess.downloadWeightDiary(
            context, appContext, new WeightDownloadCallback(this, context, callback, ccnfPreferences, activity, enableSnackbar), enableSnackbar, bufferLog
         );
      }
   }

   @Override
   public void existsBarcode(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      BarcodeAssignment barcodeAssignment
   ) {
      this.localDbAccess.existsBarcode(activity, callback, barcodeAssignment);
   }

   @Override
   public void existsDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, DailyValue dailyValue) {
      this.localDbAccess.existsDailyValue(activity, callback, dailyValue);
   }

   @Override
   public void existsFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, long foodId) {
      this.localDbAccess.existsFood(activity, callback, foodId);
   }

   @Override
   public void existsFoodFavorite(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, long favoriteFoodId
   ) {
      this.localDbAccess.existsFoodFavorite(activity, callback, favoriteFoodId);
   }

   @Override
   public void existsListFavorite(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, long id
   ) {
      this.localDbAccess.existsListFavorite(activity, callback, id);
   }

   @Override
   public void existsRecipeData(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, long foodId
   ) {
      this.localDbAccess.existsRecipeData(activity, callback, foodId);
   }

   @Override
   public void existsSportsFavorite(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, long favoriteSportsId
   ) {
      this.localDbAccess.existsSportsFavorite(activity, callback, favoriteSportsId);
   }

   @Override
   public void getAllBrands(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Collection<Brand>> callback) {
      this.localDbAccess.getAllBrands(activity, callback);
   }

   @Override
   public void getAllConsumptionsAndTrainings(
      Context context,
      ICcnfAppContext appContext,
      IDataAccessCallback<List<IIdProvider>> callback,
      DateNoTime onDate,
      DateNoTime date,
      double factor,
      boolean profileDataValid,
      BufferLog bufferLog
   ) {
      // Null when the context is not an activity. In that case AcquireSemaphoreTask receives null
      // for its activity.
      AbstractCalneNiaActivity<?> activity = context instanceof AbstractCalneNiaActivity ? (AbstractCalneNiaActivity<?>)context : null;
      boolean isFullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
      // runs once the consumptions/trainings semaphore has been acquired
      IDataAccessCallback<Void> semaphoreCallback = new IDataAccessCallback<Void>() {
         // The continuation below only issues another call, so it does not need UI-thread
         // delivery.
         @Override
         public boolean callOnSuccessFromUiThread() {
            return false;
         }

         @Override
         public void onCancelled() {
            // Cancellation or failure here means no permit was handed over, so nothing is released
            // on these two paths.
            callback.onCancelled();
         }

         @Override
         public void onFailure(IDataAccessError iDataAccessError) {
            callback.onFailure(iDataAccessError);
         }

         @Override
         public void onSuccess(Void result) {
            // Starts the local read only after the permit is held. The arguments after the
            // callback are forwarded unchanged.
            GoogleFitDataAccess.this.localDbAccess.getAllConsumptionsAndTrainings(
               context,
               appContext,
               new IDataAccessCallback<List<IIdProvider>>() {
                  @Override
                  public boolean callOnSuccessFromUiThread() {
                     // Delivery preference is taken from the caller's callback, so the wrapped
                     // access decides threading as if called directly.
                     return callback.callOnSuccessFromUiThread();
                  }

                  @Override
                  public void onCancelled() {
                     // Every terminal path releases the permit before notifying the caller. A
                     // caller that starts the next read from inside its callback can therefore
                     // acquire the permit without waiting.
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onCancelled();
                  }

                  @Override
                  public void onFailure(IDataAccessError iDataAccessError) {
                     // Releases on failure as well; skipping this would block every later read,
                     // since the semaphore has only one permit.
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onFailure(iDataAccessError);
                  }

                  @Override
                  public void onSuccess(List<IIdProvider> idProviders) {
                     // Released before onSuccess so that the next queued acquisition can proceed
                     // while the caller processes the list.
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onSuccess(idProviders);
                  }
               },
               onDate,
               date,
               factor,
               profileDataValid,
               bufferLog
            );
         }
      };
      // This method never calls acquire itself. The acquisition is handed to AcquireSemaphoreTask
      // on the shared scheduler, and semaphoreCallback continues from there.
      this.scheduler.add(new AcquireSemaphoreTask(activity, this.consumptionsTrainingsSemaphore, semaphoreCallback));
   }

   @Override
   public void getAllDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<DailyValue>> callback, DateNoTime date, DateNoTime date1, int type) {
      // Daily values for a date range come straight from the local store, with the range arguments
      // in the order given.
      this.localDbAccess.getAllDailyValues(activity, callback, date, date1, type);
   }

   @Override
   public void getAllDailyValuesAsCursor(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Cursor> callback) {
      this.localDbAccess.getAllDailyValuesAsCursor(activity, callback);
   }

   @Override
   public void getAllDaySummaries(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<DaySummary>> callback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getAllDaySummaries(activity, callback, date, date1);
   }

   @Override
   public void getAllEventsAsCursor(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Cursor> callback) {
      this.localDbAccess.getAllEventsAsCursor(activity, callback);
   }

   @Override
   public void getAllFoodCategories(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Category>> callback
   ) {
      this.localDbAccess.getAllFoodCategories(activity, callback);
   }

   @Override
   public void getAllFoodNamesAsCursor(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Cursor> callback, String filter
   ) {
      this.localDbAccess.getAllFoodNamesAsCursor(activity, callback, filter);
   }

   @Override
   public void getAllJobActivities(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<JobActivity>> callback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getAllJobActivities(activity, callback, date, date1);
   }

   @Override
   public void getAllSportsCategories(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Category>> callback
   ) {
      this.localDbAccess.getAllSportsCategories(activity, callback);
   }

   @Override
   public void getAllUserDefinedFoods(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      boolean useLocalImages
   ) {
      this.localDbAccess.getAllUserDefinedFoods(activity, callback, useLocalImages);
   }

   @Override
   public void getAllUserDefinedSports(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Sport>> callback,
      boolean useLocalImages
   ) {
      this.localDbAccess.getAllUserDefinedSports(activity, callback, useLocalImages);
   }

   @Override
   public void getAllWeightsAsCursor(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Cursor> callback) {
      // All weight reads other than downloadWeightDiary come from the local database only; neither
      // Google Fit nor weightDiaryCache is consulted.
      this.localDbAccess.getAllWeightsAsCursor(activity, callback);
   }

   @Override
   public void getBarcodesForFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Set<String>> callback, long foodId) {
      this.localDbAccess.getBarcodesForFood(activity, callback, foodId);
   }

   @Override
   public void getChildrenForFoodCategory(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Category>> callback, long parentId
   ) {
      this.localDbAccess.getChildrenForFoodCategory(activity, callback, parentId);
   }

   @Override
   public void getChildrenForSportsCategory(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Category>> callback, long parentId
   ) {
      this.localDbAccess.getChildrenForSportsCategory(activity, callback, parentId);
   }

   @Override
   public void getClosestEventAfter(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, DateNoTime date, EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventAfter(activity, callback, date, eventTypes);
   }

   @Override
   public void getClosestEventBefore(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, DateNoTime date, EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventBefore(activity, callback, date, eventTypes);
   }

   @Override
   public void getClosestEventsAfter(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Map<DateNoTime, Event>> callback,
      Set<DateNoTime> dates,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventsAfter(activity, callback, dates, eventTypes);
   }

   @Override
   public void getClosestEventsBefore(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Map<DateNoTime, Event>> callback,
      Set<DateNoTime> dates,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventsBefore(activity, callback, dates, eventTypes);
   }

   @Override
   public void getClosestWeightAfter(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<BodyWeight> callback, DateNoTime date
   ) {
      this.localDbAccess.getClosestWeightAfter(activity, callback, date);
   }

   @Override
   public void getClosestWeightBefore(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<BodyWeight> callback, DateNoTime date
   ) {
      // Closest-weight lookups use local data alone, so weights that exist only in Google Fit are
      // not found here.
      this.localDbAccess.getClosestWeightBefore(activity, callback, date);
   }

   @Override
   public void getClosestWeightsAfter(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback, Set<DateNoTime> dates
   ) {
      this.localDbAccess.getClosestWeightsAfter(activity, callback, dates);
   }

   @Override
   public void getClosestWeightsBefore(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback, Set<DateNoTime> dates
   ) {
      this.localDbAccess.getClosestWeightsBefore(activity, callback, dates);
   }

   @Override
   public void getConsumption(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Consumption> callback, long id
   ) {
      this.localDbAccess.getConsumption(activity, callback, id);
   }

   @Override
   public void getDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<DailyValue> callback, long id) {
      this.localDbAccess.getDailyValue(activity, callback, id);
   }

   @Override
   public void getDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<DailyValue> callback, DateNoTime date, int type) {
      this.localDbAccess.getDailyValue(activity, callback, date, type);
   }

   @Override
   public void getDailyValues(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<DailyValue>> callback, DateNoTime date) {
      this.localDbAccess.getDailyValues(activity, callback, date);
   }

   @Override
   public void getDaySummaryForDate(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<DaySummary> callback, DateNoTime date
   ) {
      this.localDbAccess.getDaySummaryForDate(activity, callback, date);
   }

   @Override
   public void getEventByDate(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Event> callback,
      DateNoTime date,
      EventTypes eventTypes,
      boolean exactMatch
   ) {
      this.localDbAccess.getEventByDate(activity, callback, date, eventTypes, exactMatch);
   }

   @Override
   public void getEventsByDates(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Map<DateNoTime, Event>> callback,
      Set<DateNoTime> dates,
      EventTypes eventTypes,
      boolean exactMatch
   ) {
      this.localDbAccess.getEventsByDates(activity, callback, dates, eventTypes, exactMatch);
   }

   @Override
   public void getEventsFromToDates(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Event>> callback,
      DateNoTime date,
      DateNoTime date1,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getEventsFromToDates(activity, callback, date, date1, eventTypes);
   }

   @Override
   public void getEventsNumberToDate(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Event>> callback,
      DateNoTime date,
      int maxCount,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getEventsNumberToDate(activity, callback, date, maxCount, eventTypes);
   }

   @Override
   public void getExactAndSimilarFoods(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      String sqlExactMatch,
      String sqlLikeMatch
   ) {
      this.localDbAccess.getExactAndSimilarFoods(activity, callback, sqlExactMatch, sqlLikeMatch);
   }

   @Override
   public void getFavoriteFoods(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      Collection<IdRange> collection,
      boolean includeFoodsWithOnlyRecipe
   ) {
      this.localDbAccess.getFavoriteFoods(activity, callback, collection, includeFoodsWithOnlyRecipe);
   }

   @Override
   public void getFavoriteSports(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Sport>> callback, boolean useLocalImages
   ) {
      this.localDbAccess.getFavoriteSports(activity, callback, useLocalImages);
   }

   @Override
   public void getFood(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Food> callback, long foodId, boolean useLocalImage
   ) {
      this.localDbAccess.getFood(activity, callback, foodId, useLocalImage);
   }

   @Override
   public void getFoodCategory(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Category> callback, long foodId
   ) {
      this.localDbAccess.getFoodCategory(activity, callback, foodId);
   }

   @Override
   public int getFoodPagingSize() {
      // Paging size is defined by the wrapped access; this wrapper does not change it.
      return this.localDbAccess.getFoodPagingSize();
   }

   @Override
   public void getFoods(
      Context context,
      ICcnfAppContext appContext,
      IDataAccessCallback<Map<Long, Food>> callback,
      List<Long> list2,
      boolean useLocalImages
   ) {
      this.localDbAccess.getFoods(context, appContext, callback, list2, useLocalImages);
   }

   @Override
   public void getFoodsForBarcode(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      String barcode,
      Collection<IdRange> collection,
      boolean includeFoodsWithOnlyRecipe,
      int limit
   ) {
      this.localDbAccess.getFoodsForBarcode(activity, callback, barcode, collection, includeFoodsWithOnlyRecipe, limit);
   }

   @Override
   public void getFoodsForCategory(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      long categoryId,
      Collection<IdRange> collection,
      boolean includeFoodsWithOnlyRecipe,
      int limit
   ) {
      this.localDbAccess.getFoodsForCategory(activity, callback, categoryId, collection, includeFoodsWithOnlyRecipe, limit);
   }

   @Override
   public void getFoodsThatMatch(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      String searchText,
      long categoryId,
      Collection<IdRange> collection,
      Collection<IdRange> collection1,
      boolean categoriesBelowRecipeCategory,
      List<String> sortCriteria,
      int maxResults,
      boolean useAndInSearch
   ) {
      this.localDbAccess.getFoodsThatMatch(activity, callback, searchText, categoryId, collection, collection1, categoriesBelowRecipeCategory, sortCriteria, maxResults, useAndInSearch);
   }

   @Override
   public void getFoodsThatMatchFuzzy(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Food>> callback,
      String filter,
      Collection<IdRange> collection,
      boolean includeFoodsWithOnlyRecipe
   ) {
      this.localDbAccess.getFoodsThatMatchFuzzy(activity, callback, filter, collection, includeFoodsWithOnlyRecipe);
   }

   @Override
   public void getInternalDatabaseAccess(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<ICcnfDatabase> callback
   ) {
      // deleteWeight and updateWeight reach this method through the app context's data access,
      // which may or may not be this wrapper; either way the database handle comes from
      // localDbAccess.
      this.localDbAccess.getInternalDatabaseAccess(activity, callback);
   }

   @Override
   public DataAccessScheduler getInternalScheduler() {
      // Returns the scheduler captured at construction, which is the wrapped access's scheduler at
      // that moment.
      return this.scheduler;
   }

   @Override
   public void getJobActivity(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<JobActivity> callback, DateNoTime date
   ) {
      this.localDbAccess.getJobActivity(activity, callback, date);
   }

   @Override
   public void getLatestEvent(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, EventTypes eventTypes
   ) {
      this.localDbAccess.getLatestEvent(activity, callback, eventTypes);
   }

   @Override
   public void getLatestWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<BodyWeight> callback) {
      // Latest and oldest weight queries read the local store only.
      this.localDbAccess.getLatestWeight(activity, callback);
   }

   @Override
   public void getMostRecentConsumption(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Consumption> callback, long foodId
   ) {
      this.localDbAccess.getMostRecentConsumption(activity, callback, foodId);
   }

   @Override
   public void getNextFreeFoodId(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback
   ) {
      this.localDbAccess.getNextFreeFoodId(activity, callback);
   }

   @Override
   public void getNextFreeSportId(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback
   ) {
      this.localDbAccess.getNextFreeSportId(activity, callback);
   }

   @Override
   public void getNumberOfFoodsForCategory(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Integer> callback,
      long categoryId,
      String userId,
      boolean includeFoodsWithOnlyRecipe
   ) {
      this.localDbAccess.getNumberOfFoodsForCategory(activity, callback, categoryId, userId, includeFoodsWithOnlyRecipe);
   }

   @Override
   public void getNumberOfFoodsThatMatch(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Integer> callback,
      String sqlExactMatch,
      String sqlLikeMatch,
      boolean includeFoodsWithOnlyRecipe
   ) {
      this.localDbAccess.getNumberOfFoodsThatMatch(activity, callback, sqlExactMatch, sqlLikeMatch, includeFoodsWithOnlyRecipe);
   }

   @Override
   public void getNumberOfRecipes(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Integer> callback) {
      this.localDbAccess.getNumberOfRecipes(activity, callback);
   }

   @Override
   public void getOldestEvent(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Event> callback, EventTypes eventTypes
   ) {
      this.localDbAccess.getOldestEvent(activity, callback, eventTypes);
   }

   @Override
   public void getOldestWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<BodyWeight> callback) {
      this.localDbAccess.getOldestWeight(activity, callback);
   }

   @Override
   public void getPortionsForFood(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Portion>> callback, long recipeId
   ) {
      this.localDbAccess.getPortionsForFood(activity, callback, recipeId);
   }

   @Override
   public void getPrivateFoods(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback
   ) {
      this.localDbAccess.getPrivateFoods(activity, callback);
   }

   @Override
   public void getRecentlyUsedFoods(
      AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
      IDataAccessCallback<List<Food>> callback,
      RecentlyUsedOrder recentlyUsedOrder,
      RecentlyUsedSearchLength recentlyUsedSearchLength
   ) {
      this.localDbAccess.getRecentlyUsedFoods(activity, callback, recentlyUsedOrder, recentlyUsedSearchLength);
   }

   @Override
   public void getRecentlyUsedSports(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Sport>> callback,
      RecentlyUsedOrder recentlyUsedOrder,
      RecentlyUsedSearchLength recentlyUsedSearchLength
   ) {
      this.localDbAccess.getRecentlyUsedSports(activity, callback, recentlyUsedOrder, recentlyUsedSearchLength);
   }

   @Override
   public void getRecipeData(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<RecipeData> callback, long foodId
   ) {
      this.localDbAccess.getRecipeData(activity, callback, foodId);
   }

   @Override
   public void getSport(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Sport> callback, long sportId, boolean useLocalImage
   ) {
      this.localDbAccess.getSport(activity, callback, sportId, useLocalImage);
   }

   @Override
   public void getSportsCategory(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Category> callback, long sportId
   ) {
      this.localDbAccess.getSportsCategory(activity, callback, sportId);
   }

   @Override
   public void getSportsForCategory(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Sport>> callback,
      long categoryId,
      boolean useLocalImages
   ) {
      this.localDbAccess.getSportsForCategory(activity, callback, categoryId, useLocalImages);
   }

   @Override
   public void getSportsThatMatch(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Sport>> callback,
      String filter,
      long category,
      boolean useLocalImages
   ) {
      this.localDbAccess.getSportsThatMatch(activity, callback, filter, category, useLocalImages);
   }

   @Override
   public void getSportsThatMatchFuzzy(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Sport>> callback, String filter, boolean useLocalImages
   ) {
      this.localDbAccess.getSportsThatMatchFuzzy(activity, callback, filter, useLocalImages);
   }

   @Override
   public void getTraining(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Training> callback, long id,
      SecondaryServerStatus secondaryServerStatus
   ) {
      // The secondary server status filter is passed through unchanged.
      this.localDbAccess.getTraining(activity, callback, id, secondaryServerStatus);
   }

   @Override
   public void getVirtualFoodFromRecipe(
      Context context, ICcnfAppContext appContext, IDataAccessCallback<Food> callback, long recipeId, boolean p_seekNearbyValues
   ) {
      this.localDbAccess.getVirtualFoodFromRecipe(context, appContext, callback, recipeId, p_seekNearbyValues);
   }

   @Override
   public void getVirtualFoodFromRecipe(Context context, ICcnfAppContext appContext, IDataAccessCallback<Food> callback, RecipeData recipeData) {
      this.localDbAccess.getVirtualFoodFromRecipe(context, appContext, callback, recipeData);
   }

   @Override
   public void getVirtualFoodsFromRecipe(Context context, ICcnfAppContext appContext, IDataAccessCallback<Map<Long, Food>> callback, Collection<Long> collection, boolean useLocalImage) {
      this.localDbAccess.getVirtualFoodsFromRecipe(context, appContext, callback, collection, useLocalImage);
   }

   @Override
   public void getVirtualFoodsThatMatch(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Food>> callback, String filter, long categoryId, boolean includeFoodsWithOnlyRecipe) {
      this.localDbAccess.getVirtualFoodsThatMatch(activity, callback, filter, categoryId, includeFoodsWithOnlyRecipe);
   }

   @Override
   public void getVirtualPortionsFromRecipe(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Portion>> callback,
      long recipeId,
      boolean useMetricSystem
   ) {
      this.localDbAccess.getVirtualPortionsFromRecipe(activity, callback, recipeId, useMetricSystem);
   }

   @Override
   public void getWeightByDate(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<BodyWeight> callback,
      DateNoTime date,
      boolean exactMatch
   ) {
      // Weight lookups by date use local data only; no Google Fit read happens here.
      this.localDbAccess.getWeightByDate(activity, callback, date, exactMatch);
   }

   @Override
   public void getWeightsByDates(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Map<DateNoTime, BodyWeight>> callback,
      Set<DateNoTime> dates,
      boolean exactMatch
   ) {
      this.localDbAccess.getWeightsByDates(activity, callback, dates, exactMatch);
   }

   @Override
   public void getWeightsFromToDates(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<BodyWeight>> callback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getWeightsFromToDates(activity, callback, date, date1);
   }

   @Override
   public void getWeightsNumberToDate(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<BodyWeight>> callback,
      DateNoTime date,
      int number
   ) {
      // Returns the local weights only, with the count passed through unchanged.
      this.localDbAccess.getWeightsNumberToDate(activity, callback, date, number);
   }

   @Override
   public void insertBarcode(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Void> callback,
      BarcodeAssignment barcodeAssignment,
      boolean shortCut
   ) {
      this.localDbAccess.insertBarcode(activity, callback, barcodeAssignment, shortCut);
   }

   @Override
   public void insertConsumption(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, Consumption consumption
   ) {
      // Consumption inserts do not take consumptionsTrainingsSemaphore.
      this.localDbAccess.insertConsumption(activity, callback, consumption);
   }

   @Override
   public void insertConsumptions(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<List<Long>> callback,
      List<Consumption> consumptions
   ) {
      this.localDbAccess.insertConsumptions(activity, callback, consumptions);
   }

   @Override
   public void insertDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, DailyValue dailyValue) {
      this.localDbAccess.insertDailyValue(activity, callback, dailyValue);
   }

   @Override
   public void insertEvent(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, Event event) {
      this.localDbAccess.insertEvent(activity, callback, event);
   }

   @Override
   public void insertFood(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      Food food,
      String user,
      boolean replace
   ) {
      this.localDbAccess.insertFood(activity, callback, food, user, replace);
   }

   @Override
   public void insertFoodFavorite(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      Favorite favorite,
      boolean replace
   ) {
      this.localDbAccess.insertFoodFavorite(activity, callback, favorite, replace);
   }

   @Override
   public void insertJobActivity(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, JobActivity jobActivity
   ) {
      this.localDbAccess.insertJobActivity(activity, callback, jobActivity);
   }

   @Override
   public void insertListFavorite(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      Favorite favorite,
      boolean shortCut
   ) {
      this.localDbAccess.insertListFavorite(activity, callback, favorite, shortCut);
   }

   @Override
   public void insertPortion(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, Portion portion
   ) {
      this.localDbAccess.insertPortion(activity, callback, portion);
   }

   @Override
   public void insertPortions(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<List<Long>> callback, List<Portion> portions
   ) {
      this.localDbAccess.insertPortions(activity, callback, portions);
   }

   @Override
   public void insertRecipeData(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      RecipeData recipeData,
      boolean replace
   ) {
      this.localDbAccess.insertRecipeData(activity, callback, recipeData, replace);
   }

   @Override
   public void insertSport(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Boolean> callback, Sport sport
   ) {
      this.localDbAccess.insertSport(activity, callback, sport);
   }

   @Override
   public void insertSportsFavorite(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Boolean> callback,
      Favorite favorite,
      boolean replace
   ) {
      this.localDbAccess.insertSportsFavorite(activity, callback, favorite, replace);
   }

   @Override
   public void insertTraining(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, Training training
   ) {
      // Trainings are inserted locally without a Google Fit write, whatever the trainings transfer
      // mode is.
      this.localDbAccess.insertTraining(activity, callback, training);
   }

   @Override
   public void insertTrainings(
      Context context, ICcnfAppContext appContext, IDataAccessCallback<List<Long>> callback, List<Training> list2
   ) {
      // The bulk training insert keeps the context and app context form of the wrapped method.
      this.localDbAccess.insertTrainings(context, appContext, callback, list2);
   }

   @Override
   public void insertWeight(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Long> callback, BodyWeight bodyWeight
   ) {
      // Inserts a weight, writing it to Google Fit first when writing is enabled, and then storing
      // it locally with the resulting sync status. The alias is captured by the listener, callback
      // and task created below.
      final BodyWeight finalBodyWeight = bodyWeight;
      GoogleFitConfig config = this.getConfig(activity);
      final boolean isActive = config.isActive();
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         // Mutates the caller's object before any connection attempt. Its source and OPEN status
         // remain set even if the connection fails and nothing is stored.
         bodyWeight.setSecondaryServerSource(SecondaryServerSource.getCurrentSource(activity));
         // OPEN is the status stored locally if the Google Fit write does not report success.
         bodyWeight.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
         GoogleFitConnectionListener connectionListener = new GoogleFitConnectionListener() {
            @Override
            public void connectionFailed() {
               // On connection failure only the failure is reported; the weight is not inserted
               // locally at all on this path.
               if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                  new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new GoogleFitAccessError()));
               } else {
                  callback.onFailure(new GoogleFitAccessError());
               }
            }

            @Override
            public void connectionSuccessful() {
               IDataAccessCallback<Boolean> resultCallback = new IDataAccessCallback<Boolean>() {
                  @Override
                  public boolean callOnSuccessFromUiThread() {
                     // Delivery on the task's thread is enough here, since onSuccess only starts
                     // the local insert.
                     return false;
                  }

                  @Override
                  public void onCancelled() {
                     callback.onCancelled();
                  }

                  @Override
                  public void onFailure(IDataAccessError iDataAccessError) {
                     callback.onFailure(iDataAccessError);
                  }

                  @Override
                  public void onSuccess(Boolean success) {
                     // Only Boolean.TRUE upgrades the weight to SYNCED. Example: a null Status
                     // gives false from convertResultData, so the weight is still inserted locally
                     // but keeps GOOGLE_FIT_SYNC_OPEN.
                     if (Boolean.TRUE.equals(success)) {
                        finalBodyWeight.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
                     }

                     // The local insert runs after the Google Fit attempt in both the synced and
                     // the open case, and the caller's callback receives its result.
                     GoogleFitDataAccess.this.localDbAccess.insertWeight(activity, callback, finalBodyWeight);
                  }
               };
               GoogleFitDataAccess.this.scheduler
                  .add(
                     new AbstractGoogleFitWriteTask<Boolean, Status>(activity, resultCallback) {
                        @Override
                        protected Boolean convertResultData(Status result) {
                           // A null or unsuccessful Status becomes false, which leaves the weight
                           // marked open.
                           return result != null && result.isSuccess();
                        }

                        @Override
                        protected Status fetchDataInternal(Snackbar indefinite) {
                           // Sends date, kilograms and body fat percentage taken from the weight
                           // at the time the task runs, not at the time insertWeight was called.
                           return GoogleFitManager.getInstance()
                              .writeWeight(activity, finalBodyWeight.getDate(), finalBodyWeight.getWeightKg(), finalBodyWeight.getBodyFatPercentage());
                        }
                     }
                  );
            }
         };
         // Already connected: the listener runs synchronously and only queues the write task.
         // Otherwise connect reports back through the same listener.
         if (GoogleFitManager.getInstance().isConnected()) {
            connectionListener.connectionSuccessful();
         } else {
            GoogleFitManager.getInstance().connect(activity, true, connectionListener);
         }
      } else {
         // Neither source nor status is set on this path; the weight is stored as given.
         this.localDbAccess.insertWeight(activity, callback, bodyWeight);
      }
   }

   @Override
   public void isPurchaseInvalid(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, String string, String string1, IDataAccessCallback<Boolean> iDataAccessCallback) {
      this.localDbAccess.isPurchaseInvalid(abstractCalneNiaActivity, string, string1, iDataAccessCallback);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // The ten keys are exactly those read in getGoogleFitConfig. Any other key leaves the cached
      // config in place, so a new config key must be added to both places.
      if ("googleFitActive".equals(key)
         || "googleFitMinSyncDate".equals(key)
         || "googleFitWeightsTransferMode".equals(key)
         || "googleFitWeightsKeepForConflicts".equals(key)
         || "googleFitTrainingsTransferMode".equals(key)
         || "googleFitTrainingsInclBasicEnergyNeeds".equals(key)
         || "googleFitTrainingsIgnoreWithoutEnergy".equals(key)
         || "googleFitTrainingsConsiderBasicEnergyNeeds4Trainings".equals(key)
         || "googleFitDbCacheTimeSpan".equals(key)
         || "googleFitLastWeightsSyncDate".equals(key)) {
         synchronized (SYNC) {
            // Taking SYNC keeps this reset from interleaving with a load in getConfig. The next
            // getConfig call rereads all keys.
            this.config = null;
         }
      }
   }

   @Override
   public void setWeightSecondaryServerStatus(Context context, IDataAccessCallback<Long> callback, BodyWeight bodyWeight, SecondaryServerStatus secondaryServerStatus, boolean secondaryServerIdShouldBeOverwritten) {
      // Status changes are written locally only, and weightDiaryCache is not cleared here.
      this.localDbAccess.setWeightSecondaryServerStatus(context, callback, bodyWeight, secondaryServerStatus, secondaryServerIdShouldBeOverwritten);
   }

   @Override
   public void updateConsumption(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Consumption consumption
   ) {
      this.localDbAccess.updateConsumption(activity, callback, consumption);
   }

   @Override
   public void updateDailyValue(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DailyValue dailyValue) {
      // Daily value updates pass through without touching any cache held by this wrapper.
      this.localDbAccess.updateDailyValue(activity, callback, dailyValue);
   }

   @Override
   public void updateEvent(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Event event
   ) {
      this.localDbAccess.updateEvent(activity, callback, event);
   }

   @Override
   public void updateFood(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Food food) {
      this.localDbAccess.updateFood(activity, callback, food);
   }

   @Override
   public void updateJobActivity(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, JobActivity jobActivity
   ) {
      this.localDbAccess.updateJobActivity(activity, callback, jobActivity);
   }

   @Override
   public void updatePortion(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Portion portion
   ) {
      this.localDbAccess.updatePortion(activity, callback, portion);
   }

   @Override
   public void updateRecipeData(
      AbstractCalneNiaActivity<?> activity,
      IDataAccessCallback<Void> callback,
      RecipeData recipeData,
      boolean replace
   ) {
      this.localDbAccess.updateRecipeData(activity, callback, recipeData, replace);
   }

   @Override
   public void updateSport(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Sport sport
   ) {
      this.localDbAccess.updateSport(activity, callback, sport);
   }

   @Override
   public void updateTraining(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, Training training
   ) {
      // Training updates are local only; consumptionTrainingTimestamps is not touched here.
      this.localDbAccess.updateTraining(activity, callback, training);
   }

   @Override
   public void updateWeight(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, BodyWeight bodyWeight
   ) {
      // Same write-enabled test as insertWeight and deleteWeight; the config is read through
      // getConfig, so a recent preference change is honoured.
      GoogleFitConfig config = this.getConfig(activity);
      boolean isActive = config.isActive();
      // This mirrors deleteWeight: with write sync enabled, the internal database is obtained
      // through the app context first, and GoogleFitUpdateCallback rewrites the entry in Google Fit
      // before the local update when this app synced it.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         ((ICcnfAppContext)activity.getAppContext()).getDataAccess().getInternalDatabaseAccess(
            activity, new GoogleFitUpdateCallback(this, callback, bodyWeight, activity));
      } else {
         // Local-only update when Google Fit writing is not enabled.
         this.localDbAccess.updateWeight(activity, callback, bodyWeight);
      }
   }
   @Override
   public void updateWidgets(Application application, Context context, ICcnfAppContext appContext) {
      // Widget refresh is left entirely to the wrapped access.
      this.localDbAccess.updateWidgets(application, context, appContext);
   }

}
