package org.calnenia.ccnf.common.io.dataaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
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
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.util.RecentlyUsedObject;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.googleplaybilling.prefs.LicenseToken;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;

/**
 * Local-database implementation of the data access. Reads and writes run as tasks on the
 * scheduler, and a few in-memory caches keep recently loaded entities so they can be returned
 * without another query.
 */
public class CcnfLocalDatabaseAccess
      implements ICcnfDataAccess, ILocalDatabaseStorage<ICcnfDatabase> {

   private static final String                     TAG                 = "CcnfLocalDatabaseAccess";


   /**
    * Capacities handed to each cache. Virtual foods and portions get the largest, at 400 entries
    * each.
    */
   private static final int                        CACHE_SIZE_FOOD                     = 150;
   private static final int                        CACHE_SIZE_FOOD_CATEGORY            = 120;
   private static final int                        CACHE_SIZE_BODY_WEIGHT              = 100;
   private static final int                        CACHE_SIZE_JOB_ACTIVITY             = 100;
   private static final int                        CACHE_SIZE_EVENT                    = 60;
   private static final int                        CACHE_SIZE_FOOD_VIRTUAL             = 400;
   private static final int                        CACHE_SIZE_PORTION_VIRTUAL          = 400;

   private final DatabaseIdCache<Food>             foodCache                           =
         new DatabaseIdCache<Food>(CACHE_SIZE_FOOD);
   private final DatabaseIdCache<Category>         foodCategoryCache                   =
         new DatabaseIdCache<Category>(CACHE_SIZE_FOOD_CATEGORY);
   private final DatabaseDateNoTimeCache<BodyWeight> bodyWeightCache                    =
         new DatabaseDateNoTimeCache<BodyWeight>(CACHE_SIZE_BODY_WEIGHT);
   private final DatabaseDateNoTimeCache<JobActivity> jobActivityCache                   =
         new DatabaseDateNoTimeCache<JobActivity>(CACHE_SIZE_JOB_ACTIVITY);
   private final DatabaseEventCache                eventCache                          =
         new DatabaseEventCache(CACHE_SIZE_EVENT);
   private final DatabaseIdCache<Food>             virtualFoodCache                    =
         new DatabaseIdCache<Food>(CACHE_SIZE_FOOD_VIRTUAL);
   private final DatabaseIdCache<Portion>           virtualPortionCache                 =
         new DatabaseIdCache<Portion>(CACHE_SIZE_PORTION_VIRTUAL);

   private final DataAccessScheduler               scheduler;

   @SuppressLint("UseSparseArrays")
   private void getRecentlyUsedFoodsViaDate(
         final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
         final IDataAccessCallback<List<Food>> callback,
         final ICcnfDatabase db,
         final List<Consumption> consumptions,
         final DatabaseIdCache<Food> cache) {
      // Keys are the food id plus "F" (real food) or "R" (virtual food from a recipe), so a real
      // food and a recipe that share a numeric id stay separate. For example, id 12 yields "12F"
      // or "12R".
      final Map<String, Long> foodIdsWithLatestChangeDate = new HashMap<String, Long>();
      for (final Consumption c : consumptions) {
         if (c != null) {
            final Long id = c.getFoodId();
            final String idStrWithType = id + (c.isFromFood()?"F":"R");
            // Keeps only the newest change date per key, so a food eaten many times appears once,
            // at its latest use.
            final long changeDate = c.getChangeDate().getTime();
            final Long recentDate = foodIdsWithLatestChangeDate.get(idStrWithType);
            if ((recentDate == null) || (changeDate > recentDate)) {
               foodIdsWithLatestChangeDate.put(idStrWithType, changeDate);
            }
         }
      }
      final List<Food> retVal = new ArrayList<Food>();
      // With no usable consumptions, the caller still gets exactly one onSuccess, with an empty
      // list, on the UI thread if it asks for that.
      if (foodIdsWithLatestChangeDate.isEmpty()) {
         if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
         }
         else {
            callback.onSuccess(retVal);
         }
         return;
      }
      final List<RecentlyUsedObject> recentList = new ArrayList<RecentlyUsedObject>(foodIdsWithLatestChangeDate.size());
      for (final String idStrWithType : foodIdsWithLatestChangeDate.keySet()) {
         final Long date = foodIdsWithLatestChangeDate.get(idStrWithType);
         if (date != null) {
            // Strips the one-letter type suffix added above. For example, "12R" parses to 12 and
            // is marked virtual.
            final long id = Long.parseLong(idStrWithType.substring(0, idStrWithType.length() - 1));
            final boolean isVirtual = idStrWithType.endsWith("R");
            // Every entry gets count 1, so the entries differ only in their date when sorted.
            recentList.add(new RecentlyUsedObject(id, isVirtual, 1, date));
         }
      }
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
      // Joins the asynchronous lookups of the virtual foods. Each requested virtual id produces
      // one onSuccess call. The result list is built only on the call that brings the counter up
      // to virtualFoodCount, so the caller is answered once, after all lookups have returned.
      final IDataAccessCallback<Food> doubleRefsCallback = new IDataAccessCallback<Food>() {

         private final AtomicInteger nCountDown = new AtomicInteger(0);
         private final Map<Long, Food> virtualFoodsMap = new HashMap<Long, Food>();

         @Override
         public void onSuccess(final Food recipe) {
            if (recipe != null) {
               virtualFoodsMap.put(recipe.getId(), recipe);
            }
            // When there are no virtual foods, this callback is invoked directly once with null,
            // and the counting gate must be skipped so the list is still built.
            if (virtualFoodCount != 0) {
               final int newToCheck = nCountDown.addAndGet(1);
               if (newToCheck != virtualFoodCount) {
                  return;
               }
            }
            // Walks the sorted list so the result keeps the sort order of recentList.
            for (final RecentlyUsedObject object : recentList) {
               final long id = object.getId();
               Food food;
               if (object.isVirtualFood()) {
                  food = virtualFoodsMap.get(id);
               } else {
                  food = realFoodMap.get(id);
               }
               if (food != null) {
                  // If the food returned for a real id carries a different id, consumptions stored
                  // under the old id are moved to the returned id.
                  if ((id != food.getId()) && !object.isVirtualFood()) {
                     db.replaceFoodIdInAllConsumptions(id, food.getId());
                  }
                  // Deleted foods still take part in the id rewrite and the duplicate check, but
                  // are left out of the result.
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
                  // A food of the other kind under the same id and with the same name is removed
                  // from its map, so it is not added a second time when the loop reaches its own
                  // entry.
                  if ((otherFood != null) && Objects.equals(otherFood.getName(), food.getName())) {
                     if (object.isVirtualFood()) {
                        realFoodMap.remove(id);
                     } else {
                        virtualFoodsMap.remove(id);
                     }
                  }
               }
            }
            // Same delivery rule as the empty case: post to the main looper only when the caller
            // wants the UI thread and this is not already it.
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
               new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(retVal));
            }
            else {
               callback.onSuccess(retVal);
            }
         }

         @Override
         public boolean callOnSuccessFromUiThread() {
            // This callback only counts results and builds the list, so it can run on any thread.
            // The UI-thread rule is applied when the outer callback is called.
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
      // Calling onSuccess with null starts the list building at once when there is nothing to wait
      // for.
      if (virtualFoodCount == 0) {
         doubleRefsCallback.onSuccess(null);
      } else {
         final ICcnfAppContext appContext = activity.getAppContext();
         for (final long id : allVirtualFoodIds) {
            // One lookup per virtual id. All of them share doubleRefsCallback and therefore its
            // counter.
            appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, doubleRefsCallback, id, false);
         }
      }
   }

   /**
    * Works like getRecentlyUsedFoodsViaDate, but each entry also carries how many consumptions
    * refer to it, and that count is passed into the sorted entries.
    */
   @SuppressLint("UseSparseArrays")
   private void getRecentlyUsedFoodsViaFrequency(
         final AbstractCalneNiaActivity<? extends ICcnfAppContext> activity,
         final IDataAccessCallback<List<Food>> callback,
         final ICcnfDatabase db,
         final List<Consumption> consumptions,
         final DatabaseIdCache<Food> cache) {
      // Keys use the same "F"/"R" suffix scheme as the date variant. For example, three
      // consumptions of real food 7 give "7F" a count of 3.
      final Map<String, Integer> foodIdCountMap = new HashMap<String, Integer>();
      final Map<String, Long> foodIdsWithLatestChangeDate = new HashMap<String, Long>();
      for (final Consumption c : consumptions) {
         if (c != null) {
            final Long id = c.getFoodId();
            final String idStrWithType = id + (c.isFromFood()?"F":"R");
            final Integer currentCount = foodIdCountMap.get(idStrWithType);
            if (currentCount == null) {
               foodIdCountMap.put(idStrWithType, Integer.valueOf(1));
            }
            else {
               foodIdCountMap.put(idStrWithType, Integer.valueOf(currentCount.intValue() + 1));
            }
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
         // Both maps are filled for every key in the same loop, so each counted key also has a
         // date.
         if ((count != null) && (date != null)) {
            final long id = Long.parseLong(idStrWithType.substring(0, idStrWithType.length() - 1));
            final boolean isVirtual = idStrWithType.endsWith("R");
            // Unlike the date variant, the real use count is stored here, so sorting can take
            // frequency into account.
            recentList.add(new RecentlyUsedObject(id, isVirtual, count.intValue(), date));
         }
      }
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
      // Same counting join as in the date variant. The list is built only after every virtual food
      // lookup has answered.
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
      // Calling onSuccess with null builds the list at once when no virtual lookups are pending.
      if (virtualFoodCount == 0) {
         doubleRefsCallback.onSuccess(null);
      } else {
         final ICcnfAppContext appContext = activity.getAppContext();
         for (final long id : allVirtualFoodIds) {
            appContext.getDataAccess().getVirtualFoodFromRecipe(activity, appContext, doubleRefsCallback, id, false);
         }
      }
   }


   @Override
   public void addToBodyWeightCache(final BodyWeight bodyWeight) {
      this.bodyWeightCache.add(bodyWeight);
   }


   @Override
   public void addToVirtualFoodCache(final Food virtualFoodEntry) {
      this.virtualFoodCache.add(virtualFoodEntry);
   }


   @Override
   public void addToVirtualPortionCache(final Portion virtualPortionEntry) {
      this.virtualPortionCache.add(virtualPortionEntry);
   }


   /**
    * Real foods and virtual foods from recipes are checked with different database queries, so the
    * input is split first and the answers are merged back in input order.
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
         protected List<Boolean> fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            // An empty sublist skips its query and yields an empty answer list.
            final List<Boolean> retValVirtual =
                  virtualFoodList.isEmpty() ? new ArrayList<Boolean>() : databaseAccessDenied.areListFavorites(virtualFoodList);
            final List<Boolean> retValReal =
                  realFoodList.isEmpty() ? new ArrayList<Boolean>() : databaseAccessDenied.areFavorites(realFoodList);
            final List<Boolean> retVal = new ArrayList<Boolean>(retValVirtual.size() + retValReal.size());
            // Re-walks the original collection with one cursor per kind, so each answer lands at
            // its food's position. For example, [real A, virtual B, null, real C] with real
            // answers [a, c] and virtual answer [b] gives [a, b, FALSE, c].
            if (foodList != null) {
               int nRealPos = 0;
               int nVirtualPos = 0;
               for (final Food food : foodList) {
                  if (food == null) {
                     // Null entries were left out of both queries, so they are reported as not
                     // favorite to keep the result the same size as the input.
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


         @Override
         public String getSingleInstanceKeyForScheduler() {
            return "areFoodFavorites";
         }

      });
   }


   @Override
   public void areSportsFavorites(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<List<Boolean>> callback, final Collection<Sport> sportList) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<List<Boolean>>(
            activity, callback, this) {

         @Override
         protected List<Boolean> fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            return databaseAccessDenied.areSportsFavorites(sportList);
         }


         @Override
         public String getSingleInstanceKeyForScheduler() {
            return "areSportsFavorites";
         }

      });
   }


   /**
    * Checks each character's stored license and removes the ones the database reports as invalid.
    * The returned count is the number of licenses removed.
    */
   @Override
   public void checkPurchasesInPrefsForValidity(final Context context,
                                                final LicensePreferences prefs,
                                                final IDataAccessCallback<Integer> callback) {
      // No activity is passed, so this task runs without one.
      scheduler.add(new AbstractCcnfLocalDatabaseAccessReadTask<Integer>(null, callback, this) {

         @Override
         protected Integer fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            int nRetVal = 0;
            final Date now = new Date();
            for (final CharacterEnum character : CharacterEnum.values()) {
               final String keyForPrefs = character.getDescription();
               final StoredLicense storedLicense = prefs.getStoredLicense(context, keyForPrefs);
               // Missing licenses and the empty-license placeholder are skipped.
               if ((storedLicense != null) && !LicensePreferences.Companion.getEmptyLicense().equals(storedLicense)) {
                  // Only licenses whose end date is still in the future are checked.
                  if (storedLicense.getEndDate().after(now)) {
                     if (databaseAccessDenied.isPurchaseInvalid(storedLicense.getPurchaseDetail(), storedLicense.getPurchaseToken())) {
                        // Besides removing an invalid license, its token is recorded as invalid in
                        // the preferences when a token can be created from it.
                        prefs.removeStoredLicense(context, keyForPrefs);
                        nRetVal++;
                        final LicenseToken invalidLicenseToken = LicenseToken.factory.createToken(storedLicense.getPurchaseDetail(), storedLicense.getPurchaseToken());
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


   @Override
   public void clearBarcodes(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearBarcodes();
            return null;
         }

      });
   }


   @Override
   public void clearBodyWeightCache() {
      this.bodyWeightCache.clear();
   }


   @Override
   public void clearConsumptions(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearConsumptions();
            return null;
         }

      });
   }


   @Override
   public void clearConsumptionsAndTrainings(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback, final DateNoTime date) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearConsumptions(date);
            databaseAccessDenied.clearTrainings(date);
            return null;
         }

      });
   }


   @Override
   public void clearDaySummaries(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearDaySummaries();
            return null;
         }

      });
   }


   @Override
   public void clearEventCache() {
      this.eventCache.clear();
   }


   @Override
   public void clearEvents(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearEvents();
            // The event cache is cleared after the table, so cached events do not outlive the
            // deleted rows.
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


   @Override
   public void clearFoodFavorites(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearFavorites();
            return null;
         }

      });
   }


   @Override
   public void clearJobActivities(final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearJobActivities();
            // The job activity cache is emptied together with the table, so cached entries do not
            // outlive the deleted rows.
            CcnfLocalDatabaseAccess.jobActivityCacheOf(CcnfLocalDatabaseAccess.this).clear();
            return null;
         }

      });
   }


   @Override
   public void clearJobActivity(
         final AbstractCalneNiaActivity<?> activity, final IDataAccessCallback<Void> callback, final DateNoTime date) {
      scheduler.add(new AbstractCcnfLocalDatabaseAccessWriteTask<Void>(activity, callback, this) {

         @Override
         protected Void fetchData(final Snackbar snackbar, final ICcnfDatabase databaseAccessDenied) {
            databaseAccessDenied.clearJobActivity(date);
            // Only the cache entry for the cleared date is dropped; cached entries for other dates
            // stay.
            CcnfLocalDatabaseAccess.jobActivityCacheOf(CcnfLocalDatabaseAccess.this).remove(date);
            return null;
         }

      });
   }


   @Override
   public void clearJobActivityCache() {
      this.jobActivityCache.clear();
   }


}
