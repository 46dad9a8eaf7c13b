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
 * Data access that hands almost every call to localDbAccess. Weight inserts and clears are also
 * written to Google Fit when sync is active and the weights mode allows writing.
 * Consumption/training queries are serialized by a semaphore, and the weight diary is cached.
 */
public class GoogleFitDataAccess implements ICcnfDataAccess, SharedPreferences.OnSharedPreferenceChangeListener {
   static final String TAG = GoogleFitDataAccess.class.getName();
   private static final Object SYNC = new Object();
   private GoogleFitConfig config;
   protected final ICcnfDataAccess localDbAccess;
   final DataAccessScheduler scheduler;
   /**
    * Has one permit, so only one consumptions/trainings query holds it at a time. The permit is
    * released in the query callback.
    */
   final Semaphore consumptionsTrainingsSemaphore = new Semaphore(1);
   /**
    * TimeUnit.MINUTES.toMillis(5L) is 300000 ms.
    */
   final DatabaseObjectCache<List<BodyWeight>> weightDiaryCache = new DatabaseObjectCache<>(30000L, TimeUnit.MINUTES.toMillis(5L));
   /**
    * Keyed and valued by Long. It is emptied by clearTrainingsCache.
    */
   final LruCache<Long, Long> consumptionTrainingTimestamps;
   /**
    * Counts weight diary cache hits since construction. It is only used for the single report at
    * 100 hits.
    */
   int weightDiaryCacheHitCounter = 0;

   public GoogleFitDataAccess(Context context, ICcnfDataAccess localDatabaseAccess, CcnfPreferences ccnfPreferences) {
      super();
      this.localDbAccess = localDatabaseAccess;
      // Reuses the local access's scheduler, so Google Fit write tasks and semaphore tasks queue
      // together with the local database tasks. getInternalScheduler hands out this same instance.
      this.scheduler = localDatabaseAccess.getInternalScheduler();
      // Holds at most 800 entries. Beyond that, androidx LruCache evicts the least recently used
      // one.
      this.consumptionTrainingTimestamps = new LruCache<>(800);
      // Registering here is what lets config be reset when a Google Fit preference changes.
      ccnfPreferences.registerOnSharedPreferenceChangeListener(context, this);
   }

   /**
    * The config is built lazily from preferences and kept until onSharedPreferenceChanged resets
    * it. SYNC is static, so every instance shares one lock while each keeps its own config.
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
    * Reads every Google Fit setting with defaults: inactive, no min or last sync date, both
    * transfer modes OFF, keepForConflicts true, inclBasicEnergyNeeds true, ignoreWithoutEnergy
    * true, considerBasicEnergyNeeds false and a 15-minute cache span. The keys read here must
    * match the list in onSharedPreferenceChanged.
    */
   private GoogleFitConfig getGoogleFitConfig(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      boolean active = preferences.getBoolean("googleFitActive", false);
      long minSyncDateMillis = preferences.getLong("googleFitMinSyncDate", -1L);
      // Stored millis of zero or less, including the -1 default, mean no date rather than the
      // epoch.
      Date minSyncDate = minSyncDateMillis <= 0L ? null : new Date(minSyncDateMillis);
      String weightsTransferModeValue = preferences.getString("googleFitWeightsTransferMode", null);
      GoogleFitTransferMode weightsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(weightsTransferModeValue);
      // A missing or unknown abbreviation falls back to OFF, so the weights gate in
      // insert/clear/delete/update stays closed.
      if (weightsTransferMode == null) {
         weightsTransferMode = GoogleFitTransferMode.OFF;
      }

      boolean keepForConflicts = preferences.getBoolean("googleFitWeightsKeepForConflicts", true);
      String trainingsTransferModeValue = preferences.getString("googleFitTrainingsTransferMode", null);
      GoogleFitTransferMode trainingsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(trainingsTransferModeValue);
      // The same OFF fallback applies to trainings when the abbreviation is missing or unknown.
      if (trainingsTransferMode == null) {
         trainingsTransferMode = GoogleFitTransferMode.OFF;
      }

      boolean inclBasicEnergyNeeds = preferences.getBoolean("googleFitTrainingsInclBasicEnergyNeeds", true);
      boolean ignoreWithoutEnergy = preferences.getBoolean("googleFitTrainingsIgnoreWithoutEnergy", true);
      boolean considerBasicEnergyNeeds = preferences.getBoolean("googleFitTrainingsConsiderBasicEnergyNeeds4Trainings", false);
      long lastWeightsSyncMillis = preferences.getLong("googleFitLastWeightsSyncDate", -1L);
      // As with the min sync date, zero or negative millis give null.
      Date lastWeightsSyncDate = lastWeightsSyncMillis <= 0L ? null : new Date(lastWeightsSyncMillis);
      String cacheTimeSpanValue = preferences.getString("googleFitDbCacheTimeSpan", null);
      // 900000 ms is 15 minutes. Only a positive whole number of milliseconds replaces it. "abc",
      // "0" or "-1" keep 15 minutes, while "600000" gives 10 minutes.
      long cacheTimeSpan = 900000L;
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
   final boolean isCacheEntryValid(Long l) {
      // 64800000 ms = 18 × 3600 × 1000. A null timestamp is never valid. A timestamp in the future
      // gives a negative age and counts as valid. For example, an entry stored 19 h ago has an age
      // of 68400000 ms, which exceeds 64800000, so it is invalid.
      boolean valid = false;
      if (l != null && System.currentTimeMillis() - l <= 64800000L) {
         valid = true;
      }

      return valid;
   }

   @Override
   public void addToBodyWeightCache(BodyWeight bodyWeight) {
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
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Boolean>> iDataAccessCallback, Collection<Food> collection
   ) {
      this.localDbAccess.areFoodFavorites(abstractCalneNiaActivity, iDataAccessCallback, collection);
   }

   @Override
   public void areSportsFavorites(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Boolean>> iDataAccessCallback,
      Collection<Sport> collection
   ) {
      this.localDbAccess.areSportsFavorites(abstractCalneNiaActivity, iDataAccessCallback, collection);
   }

   @Override
   public void checkPurchasesInPrefsForValidity(Context context, LicensePreferences licensePreferences, IDataAccessCallback<Integer> callback) {
      this.localDbAccess.checkPurchasesInPrefsForValidity(context, licensePreferences, callback);
   }

   @Override
   public void clearBarcodes(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearBarcodes(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearBodyWeightCache() {
      this.weightDiaryCache.clear();
      this.localDbAccess.clearBodyWeightCache();
   }

   @Override
   public void clearConsumptions(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearConsumptions(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearConsumptionsAndTrainings(
      AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, DateNoTime date ) {
      this.localDbAccess.clearConsumptionsAndTrainings(activity, callback, date);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, DateNoTime date) {
      this.localDbAccess.clearDailyValues(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, int type) {
      this.localDbAccess.clearDailyValues(abstractCalneNiaActivity, iDataAccessCallback, type);
   }

   @Override
   public void clearDailyValues(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearDailyValues(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearDaySummaries(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearDaySummaries(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearEventCache() {
      this.localDbAccess.clearEventCache();
   }

   @Override
   public void clearEvents(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearEvents(abstractCalneNiaActivity, iDataAccessCallback);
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
   public void clearFoodFavorites(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearFoodFavorites(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearJobActivities(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearJobActivities(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearJobActivity(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, DateNoTime date
   ) {
      this.localDbAccess.clearJobActivity(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void clearJobActivityCache() {
      this.localDbAccess.clearJobActivityCache();
      // Clearing the job activity cache also empties the weight diary cache. The next
      // downloadWeightDiary call then reloads from the local database.
      this.weightDiaryCache.clear();
   }

   @Override
   public void clearListFavorites(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearListFavorites(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearRecipeData(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearRecipeData(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearSportCache() {
      this.localDbAccess.clearSportCache();
   }

   @Override
   public void clearSportFavorites(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearSportFavorites(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearSportsCategoryCache() {
      this.localDbAccess.clearSportsCategoryCache();
   }

   @Override
   public void clearTrainings(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearTrainings(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearTrainingsCache() {
      // The timestamps kept here are dropped together with the local trainings cache.
      this.consumptionTrainingTimestamps.evictAll();
      this.localDbAccess.clearTrainingsCache();
   }

   @Override
   public void clearUserFoods(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearUserFoods(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearUserPortions(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearUserPortions(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearUserSports(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback) {
      this.localDbAccess.clearUserSports(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void clearVirtualFoodAndPortionCache() {
      this.localDbAccess.clearVirtualFoodAndPortionCache();
   }

   @Override
   public void clearWeights(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback) {
      GoogleFitConfig config = this.getConfig(activity);
      boolean isActive = config.isActive();
      // This uses the same gate as insertWeight: Google Fit weights are deleted only when sync is
      // active and the weights mode allows writing. Otherwise only the local weights are cleared.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         GoogleFitConnectionListener connectionListener = new GoogleFitConnectionListener() {
            @Override
            public void connectionFailed() {
               // A failed connection reports GoogleFitAccessError and leaves local weights
               // untouched. It hops to the main looper only if the caller wants UI-thread delivery
               // and this is not the main thread.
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
                     // This runs for both true and false results, so local weights are cleared
                     // even when the Fit deletion did not report success. Only onFailure or
                     // onCancelled from the task keep the local weights.
                     GoogleFitDataAccess.this.localDbAccess.clearWeights(activity, callback);
                  }
               };
               GoogleFitDataAccess.this.scheduler
                  .add(
                     new AbstractGoogleFitWriteTask<Boolean, Status>(activity, resultCallback) {
                        @Override
                        protected Boolean convertResultData(Status result) {
                           // A null Status is treated as an unsuccessful deletion, not as an
                           // error.
                           return result != null && result.isSuccess();
                        }

                        @Override
                        protected Status fetchDataInternal(Snackbar indefinite) {
                           // All Google Fit weights are deleted first. The local clear in the
                           // callback is reached only after this task has returned.
                           return GoogleFitManager.getInstance().deleteAllWeights(activity);
                        }
                     }
                  );
            }
         };
         // A live connection is used right away; otherwise clearing waits for the connect result.
         if (GoogleFitManager.getInstance().isConnected()) {
            connectionListener.connectionSuccessful();
         } else {
            GoogleFitManager.getInstance().connect(activity, true, connectionListener);
         }
      } else {
         this.localDbAccess.clearWeights(activity, callback);
      }
   }

   @Override
   public void deleteConsumption(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteConsumption(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteConsumptions(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, List<Consumption> list
   ) {
      this.localDbAccess.deleteConsumptions(abstractCalneNiaActivity, iDataAccessCallback, list);
   }

   @Override
   public void deleteDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, DateNoTime date, int type) {
      this.localDbAccess.deleteDailyValue(abstractCalneNiaActivity, iDataAccessCallback, date, type);
   }

   @Override
   public void deleteDaySummary(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteDaySummary(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteEvent(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteEvent(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteFoodFavorite(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteFoodFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteListFavorite(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteListFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deletePortion(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deletePortion(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deletePortionsForFood(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l
   ) {
      this.localDbAccess.deletePortionsForFood(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteRecipeData(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, RecipeData recipeData
   ) {
      this.localDbAccess.deleteRecipeData(abstractCalneNiaActivity, iDataAccessCallback, recipeData);
   }

   @Override
   public void deleteSecondaryServerData(Context context, IDataAccessCallback<Void> callback, Set<SecondaryServerStatus> set, boolean flag, boolean flag1) {
      this.localDbAccess.deleteSecondaryServerData(context, callback, set, flag, flag1);
   }

   @Override
   public void deleteSportsFavorite(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, long l) {
      this.localDbAccess.deleteSportsFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void deleteTraining(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Training training) {
      this.localDbAccess.deleteTraining(abstractCalneNiaActivity, iDataAccessCallback, training);
   }

   @Override
   public void deleteTrainings(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, List<Training> list
   ) {
      this.localDbAccess.deleteTrainings(abstractCalneNiaActivity, iDataAccessCallback, list);
   }

   @Override
   public void deleteWeight(AbstractCalneNiaActivity<?> activity, IDataAccessCallback<Void> callback, BodyWeight bodyWeight) {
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
         this.localDbAccess.deleteWeight(activity, callback, bodyWeight);
      }
   }

   @Override
   public void downloadAllDailyValues(Context context, ICcnfAppContext appContext, IDataAccessCallback<List<DailyValue>> callback, boolean flag) {
      this.localDbAccess.downloadAllDailyValues(context, appContext, callback, flag);
   }

   @Override
   public void downloadWeightDiary(
      final Context context, final ICcnfAppContext appContext, IDataAccessCallback<List<BodyWeight>> callback, boolean enableSnackbar,
      BufferLog bufferLog
   ) {
      // The cache holds a single list, whatever enableSnackbar is. A hit returns whatever the most
      // recent miss loaded, without calling localDbAccess.
      List<BodyWeight> bodyWeights = this.weightDiaryCache.get();
      if (bodyWeights != null) {
         // The cached list is delivered on the main looper only if the caller asks for UI-thread
         // delivery and this is another thread; otherwise it is delivered inline.
         if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(bodyWeights));
         } else {
            callback.onSuccess(bodyWeights);
         }

         // The counter grows on cache hits and starts again at each load, so the report is sent
         // on the 100th hit of one cached diary.
         if (++this.weightDiaryCacheHitCounter == 100) {
            FirebaseCrashlytics.getInstance()
               .recordException(
                  new RuntimeException("GoogleFitDataAccess#downloadWeightDiary(...): Counted 100 hits of the weight diary cache.")
               );
         }
      } else {
         // On a cache miss the diary is loaded from localDbAccess. WeightDownloadCallback merges
         // the Google Fit weights into it when reading from Google Fit is on, and caches the result.
         AbstractCalneNiaActivity<?> activity = context instanceof AbstractCalneNiaActivity ? (AbstractCalneNiaActivity<?>)context : null;
         CcnfPreferences ccnfPreferences = appContext.getPreferences();
         this.localDbAccess.downloadWeightDiary(
            context, appContext, new WeightDownloadCallback(this, context, callback, ccnfPreferences, activity, enableSnackbar), enableSnackbar, bufferLog
         );
      }
   }

   @Override
   public void existsBarcode(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      BarcodeAssignment barcodeAssignment
   ) {
      this.localDbAccess.existsBarcode(abstractCalneNiaActivity, iDataAccessCallback, barcodeAssignment);
   }

   @Override
   public void existsDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, DailyValue dailyValue) {
      this.localDbAccess.existsDailyValue(abstractCalneNiaActivity, iDataAccessCallback, dailyValue);
   }

   @Override
   public void existsFood(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, long l) {
      this.localDbAccess.existsFood(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void existsFoodFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, long l
   ) {
      this.localDbAccess.existsFoodFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void existsListFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, long l
   ) {
      this.localDbAccess.existsListFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void existsRecipeData(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, long l
   ) {
      this.localDbAccess.existsRecipeData(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void existsSportsFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, long l
   ) {
      this.localDbAccess.existsSportsFavorite(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getAllBrands(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Collection<Brand>> iDataAccessCallback) {
      this.localDbAccess.getAllBrands(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getAllConsumptionsAndTrainings(
      Context context,
      ICcnfAppContext appContext,
      IDataAccessCallback<List<IIdProvider>> callback,
      DateNoTime onDate,
      DateNoTime date,
      double d,
      boolean flag1,
      BufferLog bufferLog
   ) {
      AbstractCalneNiaActivity<?> activity = context instanceof AbstractCalneNiaActivity ? (AbstractCalneNiaActivity<?>)context : null;
      boolean isFullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
      // runs once the consumptions/trainings semaphore has been acquired
      IDataAccessCallback<Void> semaphoreCallback = new IDataAccessCallback<Void>() {
         @Override
         public boolean callOnSuccessFromUiThread() {
            // Returning false lets the local query start directly from the acquire step, without a
            // detour through the main looper.
            return false;
         }

         @Override
         public void onCancelled() {
            // Only the inner query callback releases the permit. Cancellation and failure reported
            // here are passed straight to the caller.
            callback.onCancelled();
         }

         @Override
         public void onFailure(IDataAccessError iDataAccessError) {
            callback.onFailure(iDataAccessError);
         }

         @Override
         public void onSuccess(Void result) {
            GoogleFitDataAccess.this.localDbAccess.getAllConsumptionsAndTrainings(
               context,
               appContext,
               new IDataAccessCallback<List<IIdProvider>>() {
                  @Override
                  public boolean callOnSuccessFromUiThread() {
                     // Forwards the caller's own thread preference, so the result reaches the
                     // caller on the thread it asked for. The acquire step above declines the
                     // UI-thread hop for itself.
                     return callback.callOnSuccessFromUiThread();
                  }

                  @Override
                  public void onCancelled() {
                     // Every way the local query can end (cancel, failure or success) releases the
                     // permit exactly once, and always before the caller is told. If one of these
                     // paths dropped its release, the permit would stay taken and every later
                     // consumptions/trainings query would wait forever.
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onCancelled();
                  }

                  @Override
                  public void onFailure(IDataAccessError iDataAccessError) {
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onFailure(iDataAccessError);
                  }

                  @Override
                  public void onSuccess(List<IIdProvider> idProviders) {
                     GoogleFitDataAccess.this.consumptionsTrainingsSemaphore.release();
                     callback.onSuccess(idProviders);
                  }
               },
               onDate,
               date,
               d,
               flag1,
               bufferLog
            );
         }
      };
      // The local query only starts once the scheduler has run an AcquireSemaphoreTask that takes
      // the single permit of consumptionsTrainingsSemaphore. At most one
      // getAllConsumptionsAndTrainings call goes through this class at a time, and later calls
      // wait behind it in the scheduler until the permit is given back in the inner callback.
      this.scheduler.add(new AcquireSemaphoreTask(activity, this.consumptionsTrainingsSemaphore, semaphoreCallback));
   }

   @Override
   public void getAllDailyValues(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<DailyValue>> iDataAccessCallback, DateNoTime date, DateNoTime date1, int type) {
      this.localDbAccess.getAllDailyValues(abstractCalneNiaActivity, iDataAccessCallback, date, date1, type);
   }

   @Override
   public void getAllDailyValuesAsCursor(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Cursor> iDataAccessCallback) {
      this.localDbAccess.getAllDailyValuesAsCursor(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getAllDaySummaries(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<DaySummary>> iDataAccessCallback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getAllDaySummaries(abstractCalneNiaActivity, iDataAccessCallback, date, date1);
   }

   @Override
   public void getAllEventsAsCursor(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Cursor> iDataAccessCallback) {
      this.localDbAccess.getAllEventsAsCursor(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getAllFoodCategories(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Category>> iDataAccessCallback
   ) {
      this.localDbAccess.getAllFoodCategories(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getAllFoodNamesAsCursor(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Cursor> iDataAccessCallback, String string
   ) {
      this.localDbAccess.getAllFoodNamesAsCursor(abstractCalneNiaActivity, iDataAccessCallback, string);
   }

   @Override
   public void getAllJobActivities(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<JobActivity>> iDataAccessCallback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getAllJobActivities(abstractCalneNiaActivity, iDataAccessCallback, date, date1);
   }

   @Override
   public void getAllSportsCategories(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Category>> iDataAccessCallback
   ) {
      this.localDbAccess.getAllSportsCategories(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getAllUserDefinedFoods(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      boolean flag
   ) {
      this.localDbAccess.getAllUserDefinedFoods(abstractCalneNiaActivity, iDataAccessCallback, flag);
   }

   @Override
   public void getAllUserDefinedSports(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Sport>> iDataAccessCallback,
      boolean flag
   ) {
      this.localDbAccess.getAllUserDefinedSports(abstractCalneNiaActivity, iDataAccessCallback, flag);
   }

   @Override
   public void getAllWeightsAsCursor(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Cursor> iDataAccessCallback) {
      this.localDbAccess.getAllWeightsAsCursor(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getBarcodesForFood(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Set<String>> iDataAccessCallback, long l) {
      this.localDbAccess.getBarcodesForFood(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getChildrenForFoodCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Category>> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getChildrenForFoodCategory(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getChildrenForSportsCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Category>> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getChildrenForSportsCategory(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getClosestEventAfter(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Event> iDataAccessCallback, DateNoTime date, EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventAfter(abstractCalneNiaActivity, iDataAccessCallback, date, eventTypes);
   }

   @Override
   public void getClosestEventBefore(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Event> iDataAccessCallback, DateNoTime date, EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventBefore(abstractCalneNiaActivity, iDataAccessCallback, date, eventTypes);
   }

   @Override
   public void getClosestEventsAfter(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Map<DateNoTime, Event>> iDataAccessCallback,
      Set<DateNoTime> set,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventsAfter(abstractCalneNiaActivity, iDataAccessCallback, set, eventTypes);
   }

   @Override
   public void getClosestEventsBefore(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Map<DateNoTime, Event>> iDataAccessCallback,
      Set<DateNoTime> set,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getClosestEventsBefore(abstractCalneNiaActivity, iDataAccessCallback, set, eventTypes);
   }

   @Override
   public void getClosestWeightAfter(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<BodyWeight> iDataAccessCallback, DateNoTime date
   ) {
      this.localDbAccess.getClosestWeightAfter(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void getClosestWeightBefore(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<BodyWeight> iDataAccessCallback, DateNoTime date
   ) {
      this.localDbAccess.getClosestWeightBefore(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void getClosestWeightsAfter(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> iDataAccessCallback, Set<DateNoTime> set
   ) {
      this.localDbAccess.getClosestWeightsAfter(abstractCalneNiaActivity, iDataAccessCallback, set);
   }

   @Override
   public void getClosestWeightsBefore(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Map<DateNoTime, BodyWeight>> iDataAccessCallback, Set<DateNoTime> set
   ) {
      this.localDbAccess.getClosestWeightsBefore(abstractCalneNiaActivity, iDataAccessCallback, set);
   }

   @Override
   public void getConsumption(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Consumption> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getConsumption(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<DailyValue> iDataAccessCallback, long l) {
      this.localDbAccess.getDailyValue(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<DailyValue> iDataAccessCallback, DateNoTime date, int type) {
      this.localDbAccess.getDailyValue(abstractCalneNiaActivity, iDataAccessCallback, date, type);
   }

   @Override
   public void getDailyValues(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<DailyValue>> iDataAccessCallback, DateNoTime date) {
      this.localDbAccess.getDailyValues(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void getDaySummaryForDate(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<DaySummary> iDataAccessCallback, DateNoTime date
   ) {
      this.localDbAccess.getDaySummaryForDate(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void getEventByDate(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Event> iDataAccessCallback,
      DateNoTime date,
      EventTypes eventTypes,
      boolean flag
   ) {
      this.localDbAccess.getEventByDate(abstractCalneNiaActivity, iDataAccessCallback, date, eventTypes, flag);
   }

   @Override
   public void getEventsByDates(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Map<DateNoTime, Event>> iDataAccessCallback,
      Set<DateNoTime> set,
      EventTypes eventTypes,
      boolean flag
   ) {
      this.localDbAccess.getEventsByDates(abstractCalneNiaActivity, iDataAccessCallback, set, eventTypes, flag);
   }

   @Override
   public void getEventsFromToDates(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Event>> iDataAccessCallback,
      DateNoTime date,
      DateNoTime date1,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getEventsFromToDates(abstractCalneNiaActivity, iDataAccessCallback, date, date1, eventTypes);
   }

   @Override
   public void getEventsNumberToDate(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Event>> iDataAccessCallback,
      DateNoTime date,
      int i,
      EventTypes eventTypes
   ) {
      this.localDbAccess.getEventsNumberToDate(abstractCalneNiaActivity, iDataAccessCallback, date, i, eventTypes);
   }

   @Override
   public void getExactAndSimilarFoods(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      String string,
      String string1
   ) {
      this.localDbAccess.getExactAndSimilarFoods(abstractCalneNiaActivity, iDataAccessCallback, string, string1);
   }

   @Override
   public void getFavoriteFoods(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      Collection<IdRange> collection,
      boolean flag
   ) {
      this.localDbAccess.getFavoriteFoods(abstractCalneNiaActivity, iDataAccessCallback, collection, flag);
   }

   @Override
   public void getFavoriteSports(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Sport>> iDataAccessCallback, boolean flag
   ) {
      this.localDbAccess.getFavoriteSports(abstractCalneNiaActivity, iDataAccessCallback, flag);
   }

   @Override
   public void getFood(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Food> iDataAccessCallback, long l, boolean flag
   ) {
      this.localDbAccess.getFood(abstractCalneNiaActivity, iDataAccessCallback, l, flag);
   }

   @Override
   public void getFoodCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Category> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getFoodCategory(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public int getFoodPagingSize() {
      return this.localDbAccess.getFoodPagingSize();
   }

   @Override
   public void getFoods(
      Context context,
      ICcnfAppContext appContext,
      IDataAccessCallback<Map<Long, Food>> callback,
      List<Long> list2,
      boolean flag
   ) {
      this.localDbAccess.getFoods(context, appContext, callback, list2, flag);
   }

   @Override
   public void getFoodsForBarcode(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      String string,
      Collection<IdRange> collection,
      boolean flag,
      int i
   ) {
      this.localDbAccess.getFoodsForBarcode(abstractCalneNiaActivity, iDataAccessCallback, string, collection, flag, i);
   }

   @Override
   public void getFoodsForCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      long l,
      Collection<IdRange> collection,
      boolean flag,
      int i
   ) {
      this.localDbAccess.getFoodsForCategory(abstractCalneNiaActivity, iDataAccessCallback, l, collection, flag, i);
   }

   @Override
   public void getFoodsThatMatch(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      String string,
      long l,
      Collection<IdRange> collection,
      Collection<IdRange> collection1,
      boolean flag,
      List<String> list,
      int i,
      boolean flag1
   ) {
      this.localDbAccess.getFoodsThatMatch(abstractCalneNiaActivity, iDataAccessCallback, string, l, collection, collection1, flag, list, i, flag1);
   }

   @Override
   public void getFoodsThatMatchFuzzy(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      String string,
      Collection<IdRange> collection,
      boolean flag
   ) {
      this.localDbAccess.getFoodsThatMatchFuzzy(abstractCalneNiaActivity, iDataAccessCallback, string, collection, flag);
   }

   @Override
   public void getInternalDatabaseAccess(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<ICcnfDatabase> iDataAccessCallback
   ) {
      this.localDbAccess.getInternalDatabaseAccess(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public DataAccessScheduler getInternalScheduler() {
      // Returns the scheduler taken from localDbAccess in the constructor, not a separate one.
      return this.scheduler;
   }

   @Override
   public void getJobActivity(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<JobActivity> iDataAccessCallback, DateNoTime date
   ) {
      this.localDbAccess.getJobActivity(abstractCalneNiaActivity, iDataAccessCallback, date);
   }

   @Override
   public void getLatestEvent(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Event> iDataAccessCallback, EventTypes eventTypes
   ) {
      this.localDbAccess.getLatestEvent(abstractCalneNiaActivity, iDataAccessCallback, eventTypes);
   }

   @Override
   public void getLatestWeight(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<BodyWeight> iDataAccessCallback) {
      this.localDbAccess.getLatestWeight(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getMostRecentConsumption(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Consumption> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getMostRecentConsumption(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getNextFreeFoodId(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback
   ) {
      this.localDbAccess.getNextFreeFoodId(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getNextFreeSportId(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback
   ) {
      this.localDbAccess.getNextFreeSportId(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getNumberOfFoodsForCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Integer> iDataAccessCallback,
      long l,
      String string,
      boolean flag
   ) {
      this.localDbAccess.getNumberOfFoodsForCategory(abstractCalneNiaActivity, iDataAccessCallback, l, string, flag);
   }

   @Override
   public void getNumberOfFoodsThatMatch(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Integer> iDataAccessCallback,
      String string,
      String string1,
      boolean flag
   ) {
      this.localDbAccess.getNumberOfFoodsThatMatch(abstractCalneNiaActivity, iDataAccessCallback, string, string1, flag);
   }

   @Override
   public void getNumberOfRecipes(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Integer> iDataAccessCallback) {
      this.localDbAccess.getNumberOfRecipes(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getOldestEvent(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Event> iDataAccessCallback, EventTypes eventTypes
   ) {
      this.localDbAccess.getOldestEvent(abstractCalneNiaActivity, iDataAccessCallback, eventTypes);
   }

   @Override
   public void getOldestWeight(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<BodyWeight> iDataAccessCallback) {
      this.localDbAccess.getOldestWeight(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getPortionsForFood(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Portion>> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getPortionsForFood(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getPrivateFoods(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Food>> iDataAccessCallback
   ) {
      this.localDbAccess.getPrivateFoods(abstractCalneNiaActivity, iDataAccessCallback);
   }

   @Override
   public void getRecentlyUsedFoods(
      AbstractCalneNiaActivity<? extends ICcnfAppContext> abstractCalneNiaActivity,
      IDataAccessCallback<List<Food>> iDataAccessCallback,
      RecentlyUsedOrder recentlyUsedOrder,
      RecentlyUsedSearchLength recentlyUsedSearchLength
   ) {
      this.localDbAccess.getRecentlyUsedFoods(abstractCalneNiaActivity, iDataAccessCallback, recentlyUsedOrder, recentlyUsedSearchLength);
   }

   @Override
   public void getRecentlyUsedSports(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Sport>> iDataAccessCallback,
      RecentlyUsedOrder recentlyUsedOrder,
      RecentlyUsedSearchLength recentlyUsedSearchLength
   ) {
      this.localDbAccess.getRecentlyUsedSports(abstractCalneNiaActivity, iDataAccessCallback, recentlyUsedOrder, recentlyUsedSearchLength);
   }

   @Override
   public void getRecipeData(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<RecipeData> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getRecipeData(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getSport(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Sport> iDataAccessCallback, long l, boolean flag
   ) {
      this.localDbAccess.getSport(abstractCalneNiaActivity, iDataAccessCallback, l, flag);
   }

   @Override
   public void getSportsCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Category> iDataAccessCallback, long l
   ) {
      this.localDbAccess.getSportsCategory(abstractCalneNiaActivity, iDataAccessCallback, l);
   }

   @Override
   public void getSportsForCategory(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Sport>> iDataAccessCallback,
      long l,
      boolean flag
   ) {
      this.localDbAccess.getSportsForCategory(abstractCalneNiaActivity, iDataAccessCallback, l, flag);
   }

   @Override
   public void getSportsThatMatch(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Sport>> iDataAccessCallback,
      String string,
      long l,
      boolean flag
   ) {
      this.localDbAccess.getSportsThatMatch(abstractCalneNiaActivity, iDataAccessCallback, string, l, flag);
   }

   @Override
   public void getSportsThatMatchFuzzy(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Sport>> iDataAccessCallback, String string, boolean flag
   ) {
      this.localDbAccess.getSportsThatMatchFuzzy(abstractCalneNiaActivity, iDataAccessCallback, string, flag);
   }

   @Override
   public void getTraining(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Training> iDataAccessCallback, long l,
      SecondaryServerStatus secondaryServerStatus
   ) {
      this.localDbAccess.getTraining(abstractCalneNiaActivity, iDataAccessCallback, l, secondaryServerStatus);
   }

   @Override
   public void getVirtualFoodFromRecipe(
      Context context, ICcnfAppContext appContext, IDataAccessCallback<Food> callback, long l, boolean p_seekNearbyValues
   ) {
      this.localDbAccess.getVirtualFoodFromRecipe(context, appContext, callback, l, p_seekNearbyValues);
   }

   @Override
   public void getVirtualFoodFromRecipe(Context context, ICcnfAppContext appContext, IDataAccessCallback<Food> callback, RecipeData recipeData) {
      this.localDbAccess.getVirtualFoodFromRecipe(context, appContext, callback, recipeData);
   }

   @Override
   public void getVirtualFoodsFromRecipe(Context context, ICcnfAppContext appContext, IDataAccessCallback<Map<Long, Food>> callback, Collection<Long> collection, boolean flag) {
      this.localDbAccess.getVirtualFoodsFromRecipe(context, appContext, callback, collection, flag);
   }

   @Override
   public void getVirtualFoodsThatMatch(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Food>> iDataAccessCallback, String string, long l, boolean flag) {
      this.localDbAccess.getVirtualFoodsThatMatch(abstractCalneNiaActivity, iDataAccessCallback, string, l, flag);
   }

   @Override
   public void getVirtualPortionsFromRecipe(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Portion>> iDataAccessCallback,
      long l,
      boolean flag
   ) {
      this.localDbAccess.getVirtualPortionsFromRecipe(abstractCalneNiaActivity, iDataAccessCallback, l, flag);
   }

   @Override
   public void getWeightByDate(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<BodyWeight> iDataAccessCallback,
      DateNoTime date,
      boolean flag
   ) {
      this.localDbAccess.getWeightByDate(abstractCalneNiaActivity, iDataAccessCallback, date, flag);
   }

   @Override
   public void getWeightsByDates(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Map<DateNoTime, BodyWeight>> iDataAccessCallback,
      Set<DateNoTime> set,
      boolean flag
   ) {
      this.localDbAccess.getWeightsByDates(abstractCalneNiaActivity, iDataAccessCallback, set, flag);
   }

   @Override
   public void getWeightsFromToDates(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<BodyWeight>> iDataAccessCallback,
      DateNoTime date,
      DateNoTime date1
   ) {
      this.localDbAccess.getWeightsFromToDates(abstractCalneNiaActivity, iDataAccessCallback, date, date1);
   }

   @Override
   public void getWeightsNumberToDate(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<BodyWeight>> iDataAccessCallback,
      DateNoTime date,
      int i
   ) {
      this.localDbAccess.getWeightsNumberToDate(abstractCalneNiaActivity, iDataAccessCallback, date, i);
   }

   @Override
   public void insertBarcode(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Void> iDataAccessCallback,
      BarcodeAssignment barcodeAssignment,
      boolean flag
   ) {
      this.localDbAccess.insertBarcode(abstractCalneNiaActivity, iDataAccessCallback, barcodeAssignment, flag);
   }

   @Override
   public void insertConsumption(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, Consumption consumption
   ) {
      this.localDbAccess.insertConsumption(abstractCalneNiaActivity, iDataAccessCallback, consumption);
   }

   @Override
   public void insertConsumptions(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<List<Long>> iDataAccessCallback,
      List<Consumption> list
   ) {
      this.localDbAccess.insertConsumptions(abstractCalneNiaActivity, iDataAccessCallback, list);
   }

   @Override
   public void insertDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, DailyValue dailyValue) {
      this.localDbAccess.insertDailyValue(abstractCalneNiaActivity, iDataAccessCallback, dailyValue);
   }

   @Override
   public void insertEvent(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, Event event) {
      this.localDbAccess.insertEvent(abstractCalneNiaActivity, iDataAccessCallback, event);
   }

   @Override
   public void insertFood(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      Food food,
      String string,
      boolean flag
   ) {
      this.localDbAccess.insertFood(abstractCalneNiaActivity, iDataAccessCallback, food, string, flag);
   }

   @Override
   public void insertFoodFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      Favorite favorite,
      boolean flag
   ) {
      this.localDbAccess.insertFoodFavorite(abstractCalneNiaActivity, iDataAccessCallback, favorite, flag);
   }

   @Override
   public void insertJobActivity(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, JobActivity jobActivity
   ) {
      this.localDbAccess.insertJobActivity(abstractCalneNiaActivity, iDataAccessCallback, jobActivity);
   }

   @Override
   public void insertListFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      Favorite favorite,
      boolean flag
   ) {
      this.localDbAccess.insertListFavorite(abstractCalneNiaActivity, iDataAccessCallback, favorite, flag);
   }

   @Override
   public void insertPortion(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, Portion portion
   ) {
      this.localDbAccess.insertPortion(abstractCalneNiaActivity, iDataAccessCallback, portion);
   }

   @Override
   public void insertPortions(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<List<Long>> iDataAccessCallback, List<Portion> list
   ) {
      this.localDbAccess.insertPortions(abstractCalneNiaActivity, iDataAccessCallback, list);
   }

   @Override
   public void insertRecipeData(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      RecipeData recipeData,
      boolean flag
   ) {
      this.localDbAccess.insertRecipeData(abstractCalneNiaActivity, iDataAccessCallback, recipeData, flag);
   }

   @Override
   public void insertSport(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Boolean> iDataAccessCallback, Sport sport
   ) {
      this.localDbAccess.insertSport(abstractCalneNiaActivity, iDataAccessCallback, sport);
   }

   @Override
   public void insertSportsFavorite(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Boolean> iDataAccessCallback,
      Favorite favorite,
      boolean flag
   ) {
      this.localDbAccess.insertSportsFavorite(abstractCalneNiaActivity, iDataAccessCallback, favorite, flag);
   }

   @Override
   public void insertTraining(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, Training training
   ) {
      this.localDbAccess.insertTraining(abstractCalneNiaActivity, iDataAccessCallback, training);
   }

   @Override
   public void insertTrainings(
      Context context, ICcnfAppContext appContext, IDataAccessCallback<List<Long>> callback, List<Training> list2
   ) {
      this.localDbAccess.insertTrainings(context, appContext, callback, list2);
   }

   @Override
   public void insertWeight(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Long> iDataAccessCallback, BodyWeight bodyWeight
   ) {
      // finalBodyWeight is the same object as bodyWeight, not a copy. The status changes made here
      // and in the callback are therefore visible on the caller's instance as well.
      final BodyWeight finalBodyWeight = bodyWeight;
      GoogleFitConfig config = this.getConfig(abstractCalneNiaActivity);
      final boolean isActive = config.isActive();
      // Google Fit is written only when sync is active and the weights mode is neither OFF nor
      // READ_ONLY. In every other case the weight goes straight to the local database, and its
      // source and status are left as they are.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         // Before the Fit write, the weight is tagged with the current source and
         // GOOGLE_FIT_SYNC_OPEN. It only moves past OPEN if the write reports success, so a weight
         // saved after a rejected write keeps the open marker.
         bodyWeight.setSecondaryServerSource(SecondaryServerSource.getCurrentSource(abstractCalneNiaActivity));
         bodyWeight.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNC_OPEN);
         GoogleFitConnectionListener connectionListener = new GoogleFitConnectionListener() {
            @Override
            public void connectionFailed() {
               // A failed connection ends the call with GoogleFitAccessError, and the weight is
               // not stored locally. The failure is posted to the main looper only when the caller
               // wants UI-thread delivery and this is another thread; otherwise it is delivered
               // inline.
               if (iDataAccessCallback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                  new Handler(Looper.getMainLooper()).post(() -> iDataAccessCallback.onFailure(new GoogleFitAccessError()));
               } else {
                  iDataAccessCallback.onFailure(new GoogleFitAccessError());
               }
            }

            @Override
            public void connectionSuccessful() {
               IDataAccessCallback<Boolean> resultCallback = new IDataAccessCallback<Boolean>() {
                  @Override
                  public boolean callOnSuccessFromUiThread() {
                     // Returning false lets the local insert be chained on whatever thread
                     // delivers the write result, without waiting for the main looper.
                     return false;
                  }

                  @Override
                  public void onCancelled() {
                     iDataAccessCallback.onCancelled();
                  }

                  @Override
                  public void onFailure(IDataAccessError iDataAccessError) {
                     iDataAccessCallback.onFailure(iDataAccessError);
                  }

                  @Override
                  public void onSuccess(Boolean success) {
                     // Only a TRUE result upgrades the status to GOOGLE_FIT_SYNCED. The local
                     // insert below runs for both true and false results. If the write task ends
                     // in onFailure or onCancelled instead, nothing is inserted locally.
                     if (Boolean.TRUE.equals(success)) {
                        finalBodyWeight.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
                     }

                     GoogleFitDataAccess.this.localDbAccess.insertWeight(abstractCalneNiaActivity, iDataAccessCallback, finalBodyWeight);
                  }
               };
               GoogleFitDataAccess.this.scheduler
                  .add(
                     new AbstractGoogleFitWriteTask<Boolean, Status>(abstractCalneNiaActivity, resultCallback) {
                        @Override
                        protected Boolean convertResultData(Status result) {
                           // A null Status counts as failure, and so does any Status whose
                           // isSuccess is false. The callback then receives false rather than an
                           // error.
                           return result != null && result.isSuccess();
                        }

                        @Override
                        protected Status fetchDataInternal(Snackbar indefinite) {
                           // Only the date, the weight in kg and the body fat percentage are sent
                           // to Google Fit. No other field of the weight is written there.
                           return GoogleFitManager.getInstance()
                              .writeWeight(abstractCalneNiaActivity, finalBodyWeight.getDate(), finalBodyWeight.getWeightKg(), finalBodyWeight.getBodyFatPercentage());
                        }
                     }
                  );
            }
         };
         // An existing connection is reused, and the write is queued at once. Otherwise the
         // listener runs once connect reports its result.
         if (GoogleFitManager.getInstance().isConnected()) {
            connectionListener.connectionSuccessful();
         } else {
            GoogleFitManager.getInstance().connect(abstractCalneNiaActivity, true, connectionListener);
         }
      } else {
         this.localDbAccess.insertWeight(abstractCalneNiaActivity, iDataAccessCallback, bodyWeight);
      }
   }

   @Override
   public void isPurchaseInvalid(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, String string, String string1, IDataAccessCallback<Boolean> iDataAccessCallback) {
      this.localDbAccess.isPurchaseInvalid(abstractCalneNiaActivity, string, string1, iDataAccessCallback);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
      // These keys must cover every key read in getGoogleFitConfig. A key read there but missing
      // here would leave a stale config in place until one of the listed keys changes. A null key
      // matches none of them, so the config is kept.
      if ("googleFitActive".equals(s)
         || "googleFitMinSyncDate".equals(s)
         || "googleFitWeightsTransferMode".equals(s)
         || "googleFitWeightsKeepForConflicts".equals(s)
         || "googleFitTrainingsTransferMode".equals(s)
         || "googleFitTrainingsInclBasicEnergyNeeds".equals(s)
         || "googleFitTrainingsIgnoreWithoutEnergy".equals(s)
         || "googleFitTrainingsConsiderBasicEnergyNeeds4Trainings".equals(s)
         || "googleFitDbCacheTimeSpan".equals(s)
         || "googleFitLastWeightsSyncDate".equals(s)) {
         synchronized (SYNC) {
            // Only drops the cached config under the shared lock. The next getConfig call rereads
            // all preferences.
            this.config = null;
         }
      }
   }

   @Override
   public void setWeightSecondaryServerStatus(Context context, IDataAccessCallback<Long> callback, BodyWeight bodyWeight, SecondaryServerStatus secondaryServerStatus, boolean flag) {
      this.localDbAccess.setWeightSecondaryServerStatus(context, callback, bodyWeight, secondaryServerStatus, flag);
   }

   @Override
   public void updateConsumption(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Consumption consumption
   ) {
      this.localDbAccess.updateConsumption(abstractCalneNiaActivity, iDataAccessCallback, consumption);
   }

   @Override
   public void updateDailyValue(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, DailyValue dailyValue) {
      this.localDbAccess.updateDailyValue(abstractCalneNiaActivity, iDataAccessCallback, dailyValue);
   }

   @Override
   public void updateEvent(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Event event
   ) {
      this.localDbAccess.updateEvent(abstractCalneNiaActivity, iDataAccessCallback, event);
   }

   @Override
   public void updateFood(AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Food food) {
      this.localDbAccess.updateFood(abstractCalneNiaActivity, iDataAccessCallback, food);
   }

   @Override
   public void updateJobActivity(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, JobActivity jobActivity
   ) {
      this.localDbAccess.updateJobActivity(abstractCalneNiaActivity, iDataAccessCallback, jobActivity);
   }

   @Override
   public void updatePortion(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Portion portion
   ) {
      this.localDbAccess.updatePortion(abstractCalneNiaActivity, iDataAccessCallback, portion);
   }

   @Override
   public void updateRecipeData(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity,
      IDataAccessCallback<Void> iDataAccessCallback,
      RecipeData recipeData,
      boolean flag
   ) {
      this.localDbAccess.updateRecipeData(abstractCalneNiaActivity, iDataAccessCallback, recipeData, flag);
   }

   @Override
   public void updateSport(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Sport sport
   ) {
      this.localDbAccess.updateSport(abstractCalneNiaActivity, iDataAccessCallback, sport);
   }

   @Override
   public void updateTraining(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, Training training
   ) {
      this.localDbAccess.updateTraining(abstractCalneNiaActivity, iDataAccessCallback, training);
   }

   @Override
   public void updateWeight(
      AbstractCalneNiaActivity<?> abstractCalneNiaActivity, IDataAccessCallback<Void> iDataAccessCallback, BodyWeight bodyWeight
   ) {
      GoogleFitConfig config = this.getConfig(abstractCalneNiaActivity);
      boolean isActive = config.isActive();
      // This mirrors deleteWeight: with write sync enabled, the internal database is obtained
      // through the app context first, and GoogleFitUpdateCallback rewrites the entry in Google Fit
      // before the local update when this app synced it.
      if (isActive
         && !GoogleFitTransferMode.OFF.equals(config.getWeightsTransferMode())
         && !GoogleFitTransferMode.READ_ONLY.equals(config.getWeightsTransferMode())) {
         ((ICcnfAppContext)abstractCalneNiaActivity.getAppContext()).getDataAccess().getInternalDatabaseAccess(
            abstractCalneNiaActivity, new GoogleFitUpdateCallback(this, iDataAccessCallback, bodyWeight, abstractCalneNiaActivity));
      } else {
         this.localDbAccess.updateWeight(abstractCalneNiaActivity, iDataAccessCallback, bodyWeight);
      }
   }
   @Override
   public void updateWidgets(Application application, Context context, ICcnfAppContext appContext) {
      this.localDbAccess.updateWidgets(application, context, appContext);
   }

}
