/*
 * Wraps another ICcnfDataAccess, forwards most calls to it unchanged, and adds Health data read
 * through GarmeRaClient to two reads: the weight diary and the consumptions and trainings of a
 * date range. For trainings, one semaphore permit is taken on the delegate's scheduler. The code
 * then checks which days of the range lack a recent import in an LRU map of import times. It reads
 * the local entries from the delegate, asks Health only for the open days, and writes new or
 * changed Health trainings into the delegate's database before it releases the permit. For
 * weights, the delegate's diary is loaded first, and Health weights are added only for days with
 * no local weight. The merged list is then kept in a cache. Both paths read a lazily loaded
 * GarmeRaConfig, which is reset whenever one of its preference keys changes.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Handler
import android.os.Looper

import androidx.collection.LruCache

import app.garmera.GarmeRaClient
import app.garmera.ConnectionCallback as GarmeRaConnectionCallback

import java.util.Calendar
import java.util.concurrent.Semaphore

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.billing.characters.IdRange
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.schedule.AcquireSemaphoreTask
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.DatabaseObjectCache
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Brand
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.data.DaySummary
import org.calnenia.ccnf.common.io.data.Event
import org.calnenia.ccnf.common.io.data.EventTypes
import org.calnenia.ccnf.common.io.data.Favorite
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.Sport
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.GarmeRaConfig
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength
import org.calnenia.googleplaybilling.prefs.LicensePreferences

/**
 * A proxy dataaccess implementation that adds Google Health data to the data of a delegate data access.
 */
open class GarmeRaDataAccess(globalContext: Context, protected val delegateDataAccess: ICcnfDataAccess, prefs: CcnfPreferences) : ICcnfDataAccess, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The scheduler is taken from the delegate, so the semaphore tasks and Health read tasks
     * queued here share one queue with the delegate's own work. getInternalScheduler hands out
     * this same object.
     */
    private val scheduler: DataAccessScheduler = delegateDataAccess.internalScheduler

    /**
     * Maps the time of a day to the time its Google Health trainings were imported.
     */
    private val consumptionTrainingTimestamps = LruCache<Long, Long>(800)

    /**
     * A single permit serialises getAllConsumptionsAndTrainings. It is taken by an
     * AcquireSemaphoreTask before the open days are computed, and a ReleaseSemaphoreTask returns
     * it on every exit after that. As a result, a second call only checks the timestamps after the
     * first call has written its Health trainings and stored their import times.
     */
    private val consumptionsTrainingsSemaphore = Semaphore(1)
    /**
     * Holds the last merged weight diary list. downloadWeightDiary answers from it whenever get()
     * returns non-null. It is set after each completed download or connection failure, and cleared
     * by clearBodyWeightCache and clearJobActivityCache.
     */
    private val weightDiaryCache = DatabaseObjectCache<List<BodyWeight>>(30 * 1000, 5 * 60 * 1000)
    private var weightDiaryCacheHitCounter = 0

    /**
     * Settings snapshot loaded by getConfig. Null means the next getConfig call reads it again
     * from the preferences. It is read and written only under the SYNC lock.
     */
    private var config: GarmeRaConfig? = null

    init {
        // Registers this object as a preference listener, so changes to the listed keys reset
        // config while this object is alive.
        prefs.registerOnSharedPreferenceChangeListener(globalContext, this)
    }

    /**
     * Returns the cached config, or loads it from appContext.preferences when it is null, all
     * under SYNC so a reset cannot interleave with the load. Callers keep the object they got.
     * getAllConsumptionsAndTrainings, for example, passes one snapshot through its whole
     * asynchronous chain, even if the preferences change meanwhile.
     */
    private fun getConfig(context: Context, appContext: ICcnfAppContext): GarmeRaConfig {
        synchronized(SYNC) {
            var temp = config
            if (temp == null) {
                temp = appContext.preferences.getGarmeRaConfig(context)
                config = temp
            }
            return temp
        }
    }

    /**
     * Only the listed keys, or a null key, reset config. The platform can report a null key when
     * the whole preference file is cleared. Changes to any other key leave the loaded config in
     * place.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            null, "garmeRaActive", "garmeRaMinSyncDate", "garmeRaReadWeightsActive", "garmeRaReadTrainingsActive", "garmeRaTrainingsIgnoreWithoutEnergy", "garmeRaDbCacheTimeSpan", "garmeRaLastWeightsSyncDate" ->
                // config needs to be reloaded
                synchronized(SYNC) { config = null }
        }
    }

    /**
     * Forwarded as-is; this wrapper keeps no event data of its own.
     */
    override fun addToEventCache(entry: Event) {
        delegateDataAccess.addToEventCache(entry)
    }

    override fun clearDailyValues(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearDailyValues(activity, callback)
    }

    /**
     * Entry point for consumptions and trainings. It queues an AcquireSemaphoreTask first, and
     * everything else runs in that task's callback. Once the permit is held, the code fetches the
     * database from the delegate, collects the days without a recent Health import, and hands over
     * to the private overload. That overload, or one of the failure paths here, releases the
     * permit again.
     */
    override fun getAllConsumptionsAndTrainings(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<List<IIdProvider>>, startDate: DateNoTime, endDate: DateNoTime, currentWeight: Double, createDummiesForUnknownFoods: Boolean, bufferLog: BufferLog?) {
        // The context is not always an activity. In that case null is passed to every scheduled
        // task and delegate call.
        val activity = context as? AbstractCalneNiaActivity<*>
        // Runs only once the permit is held. From this point every exit must queue a
        // ReleaseSemaphoreTask.
        val semaphoreCallback = object : IDataAccessCallback<Void> {
            // Success may be reported on the scheduler's thread. Nothing in this chain touches
            // views.
            override fun callOnSuccessFromUiThread() = false
            override fun onSuccess(result: Void?) {
                val databaseCallback = object : IDataAccessCallback<ICcnfDatabase> {
                    override fun callOnSuccessFromUiThread() = false
                    override fun onSuccess(db: ICcnfDatabase) {
                        // days of the requested range without a recent Health import
                        val openDatesForHealthImport = mutableListOf<DateNoTime>()
                        // Works on a copy of startDate, so the loop below can advance it without
                        // changing the caller's object.
                        val date = DateNoTime(startDate.getTime())
                        // The range is inclusive at both ends. For a start on day 1 and an end on
                        // day 3, days 1, 2 and 3 are checked. If startDate is after endDate, no
                        // day is checked and the list stays empty.
                        while (!endDate.before(date)) {
                            // A day with no stored import time, or one older than MAX_AGE_MS,
                            // counts as open. A copy is added because date keeps being changed by
                            // the loop.
                            if (!isCacheEntryValid(consumptionTrainingTimestamps.get(date.getTime()))) {
                                openDatesForHealthImport.add(DateNoTime(date.getTime()))
                            }
                            // Advances by one calendar day through Calendar.add instead of adding
                            // a fixed number of milliseconds, so the next day's time comes from
                            // the calendar's own day arithmetic.
                            date.setTime(Calendar.getInstance().apply { time = date.toDate(); add(Calendar.DATE, 1) }.timeInMillis)
                        }

                        // The config is read here, after the permit is taken, and the same
                        // snapshot decides both whether Health is asked and how long today's
                        // import stays valid.
                        getAllConsumptionsAndTrainings(context, appContext, callback, startDate, endDate, currentWeight, createDummiesForUnknownFoods, db, getConfig(context, appContext), openDatesForHealthImport, bufferLog)
                    }

                    // The permit is held at this point, so it is released before the caller learns
                    // of the cancellation.
                    override fun onCancelled() {
                        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                        callback.onCancelled()
                    }

                    // As with cancellation, the permit is released before the error is passed on.
                    override fun onFailure(error: IDataAccessError) {
                        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                        callback.onFailure(error)
                    }
                }

                // The database handle obtained here is the one mergeHealthTrainingsWithLocalData
                // later writes the Health trainings into.
                delegateDataAccess.getInternalDatabaseAccess(activity, databaseCallback)
            }

            // If the acquire itself was cancelled or failed, no permit was taken, so nothing is
            // released here.
            override fun onCancelled() =
                    callback.onCancelled()
            override fun onFailure(error: IDataAccessError) =
                    callback.onFailure(error)
        }
        // Queued rather than called directly, so the wait for the permit happens inside the
        // scheduler and not on the caller's thread.
        scheduler.add(AcquireSemaphoreTask(activity, consumptionsTrainingsSemaphore, semaphoreCallback))
    }

    /**
     * Forwarded unchanged; daily values get no Health data.
     */
    override fun getDailyValue(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<DailyValue>, id: Long) {
        delegateDataAccess.getDailyValue(activity, callback, id)
    }

    override fun getVirtualFoodFromRecipe(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<Food>, id: Long, cacheOnly: Boolean) {
        delegateDataAccess.getVirtualFoodFromRecipe(context, appContext, callback, id, cacheOnly)
    }

    override fun addToEventCache(date: DateNoTime, entry: Event) {
        delegateDataAccess.addToEventCache(date, entry)
    }

    override fun clearDailyValues(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, day: DateNoTime) {
        delegateDataAccess.clearDailyValues(activity, callback, day)
    }

    override fun getDailyValue(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<DailyValue>, day: DateNoTime, index: Int) {
        delegateDataAccess.getDailyValue(activity, callback, day, index)
    }

    override fun getVirtualFoodFromRecipe(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<Food>, recipeData: RecipeData?) {
        delegateDataAccess.getVirtualFoodFromRecipe(context, appContext, callback, recipeData)
    }

    override fun clearDailyValues(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, index: Int) {
        delegateDataAccess.clearDailyValues(activity, callback, index)
    }

    override fun addToBodyWeightCache(weight: BodyWeight) {
        delegateDataAccess.addToBodyWeightCache(weight)
    }

    override fun addToVirtualFoodCache(food: Food) {
        delegateDataAccess.addToVirtualFoodCache(food)
    }

    override fun addToVirtualPortionCache(portion: Portion) {
        delegateDataAccess.addToVirtualPortionCache(portion)
    }

    override fun areFoodFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Boolean>>, foodList: Collection<Food>?) {
        delegateDataAccess.areFoodFavorites(activity, callback, foodList)
    }

    override fun areSportsFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Boolean>>, sportList: Collection<Sport>?) {
        delegateDataAccess.areSportsFavorites(activity, callback, sportList)
    }

    override fun checkPurchasesInPrefsForValidity(context: Context, prefs: LicensePreferences, callback: IDataAccessCallback<Int>) {
        delegateDataAccess.checkPurchasesInPrefsForValidity(context, prefs, callback)
    }

    override fun clearBarcodes(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearBarcodes(activity, callback)
    }

    /**
     * Empties the merged weight list first, so the next downloadWeightDiary reads both the
     * delegate and Health again instead of answering from the cache.
     */
    override fun clearBodyWeightCache() {
        weightDiaryCache.clear()
        weightDiaryCacheHitCounter = 0
        delegateDataAccess.clearBodyWeightCache()
    }

    override fun clearConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearConsumptions(activity, callback)
    }

    override fun clearConsumptionsAndTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, date: DateNoTime) {
        delegateDataAccess.clearConsumptionsAndTrainings(activity, callback, date)
    }

    override fun clearDaySummaries(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearDaySummaries(activity, callback)
    }

    override fun clearEventCache() {
        delegateDataAccess.clearEventCache()
    }

    override fun clearEvents(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearEvents(activity, callback)
    }

    override fun clearFoodCache() {
        delegateDataAccess.clearFoodCache()
    }

    override fun clearFoodCategoryCache() {
        delegateDataAccess.clearFoodCategoryCache()
    }

    override fun clearFoodFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearFoodFavorites(activity, callback)
    }

    override fun clearJobActivities(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearJobActivities(activity, callback)
    }

    override fun clearJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, date: DateNoTime) {
        delegateDataAccess.clearJobActivity(activity, callback, date)
    }

    /**
     * Besides the delegate's job activity cache, this also empties the merged weight diary cache.
     * The next downloadWeightDiary therefore rebuilds the list.
     */
    override fun clearJobActivityCache() {
        delegateDataAccess.clearJobActivityCache()
        weightDiaryCache.clear()
        weightDiaryCacheHitCounter = 0
    }

    override fun clearListFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearListFavorites(activity, callback)
    }

    override fun clearRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearRecipeData(activity, callback)
    }

    override fun clearSportCache() {
        delegateDataAccess.clearSportCache()
    }

    override fun clearSportFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearSportFavorites(activity, callback)
    }

    override fun clearSportsCategoryCache() {
        delegateDataAccess.clearSportsCategoryCache()
    }

    override fun clearTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearTrainings(activity, callback)
    }

    /**
     * Forgets every stored import time. The next getAllConsumptionsAndTrainings then treats each
     * day of its range as open and asks Health for all of them.
     */
    override fun clearTrainingsCache() {
        consumptionTrainingTimestamps.evictAll()
        delegateDataAccess.clearTrainingsCache()
    }

    override fun clearUserFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearUserFoods(activity, callback)
    }

    override fun clearUserPortions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearUserPortions(activity, callback)
    }

    override fun clearUserSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearUserSports(activity, callback)
    }

    override fun clearVirtualFoodAndPortionCache() {
        delegateDataAccess.clearVirtualFoodAndPortionCache()
    }

    override fun clearWeights(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Void>) {
        delegateDataAccess.clearWeights(activity, callback)
    }

    override fun deleteConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteConsumption(activity, callback, id)
    }

    override fun deleteConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entries: List<Consumption>) {
        delegateDataAccess.deleteConsumptions(activity, callback, entries)
    }

    override fun deleteDailyValue(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, date: DateNoTime, index: Int) {
        delegateDataAccess.deleteDailyValue(activity, callback, date, index)
    }

    override fun deleteDaySummary(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteDaySummary(activity, callback, id)
    }

    override fun deleteEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteEvent(activity, callback, id)
    }

    override fun deleteFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteFoodFavorite(activity, callback, id)
    }

    override fun deleteListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteListFavorite(activity, callback, id)
    }

    override fun deletePortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deletePortion(activity, callback, id)
    }

    override fun deletePortionsForFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, foodId: Long) {
        delegateDataAccess.deletePortionsForFood(activity, callback, foodId)
    }

    override fun deleteRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: RecipeData) {
        delegateDataAccess.deleteRecipeData(activity, callback, entry)
    }

    override fun deleteSecondaryServerData(context: Context, callback: IDataAccessCallback<Void>, states: Set<SecondaryServerStatus>, includeWeights: Boolean, includeTrainings: Boolean) {
        delegateDataAccess.deleteSecondaryServerData(context, callback, states, includeWeights, includeTrainings)
    }

    override fun deleteSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        delegateDataAccess.deleteSportsFavorite(activity, callback, id)
    }

    override fun deleteTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Training) {
        delegateDataAccess.deleteTraining(activity, callback, entry)
    }

    override fun deleteTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entries: List<Training>) {
        delegateDataAccess.deleteTrainings(activity, callback, entries)
    }

    override fun deleteWeight(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Void>, entry: BodyWeight) {
        delegateDataAccess.deleteWeight(activity, callback, entry)
    }

    override fun downloadAllDailyValues(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<List<DailyValue>>, enableSnackbar: Boolean) {
        delegateDataAccess.downloadAllDailyValues(context, appContext, callback, enableSnackbar)
    }

    /**
     * Weight diary read. It answers from weightDiaryCache when possible. Otherwise it loads the
     * delegate's diary and, if Health weights are enabled, connects to GarmeRaClient and reads
     * Health weights from minSyncDate to today. processGarmeRaWeightsAfterDownload then adds those
     * weights to the delegate's list. Every path that completes stores its final list in the
     * cache.
     */
    override fun downloadWeightDiary(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<List<BodyWeight>>, enableSnackbar: Boolean, bufferLog: BufferLog?) {
        val cacheData = weightDiaryCache.get()
        if (cacheData != null) {
            // If the caller wants the UI thread and this runs elsewhere, the result is posted to
            // the main looper. Otherwise it is delivered on the current thread, which is already
            // the main thread or is accepted by the caller.
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                Handler(Looper.getMainLooper()).post { callback.onSuccess(cacheData) }
            } else {
                callback.onSuccess(cacheData)
            }
            weightDiaryCacheHitCounter++
            return
        }
        // Null when the context is not an activity. The weights read and the Health read task then
        // run without one.
        val activity = context as? AbstractCalneNiaActivity<*>
        val prefs = appContext.preferences
        val delegateCallback = object : IDataAccessCallback<List<BodyWeight>> {
            // Asks for the delegate's result on the UI thread, so the GarmeRaClient connect below
            // starts from there.
            override fun callOnSuccessFromUiThread() = true

            override fun onSuccess(delegateWeights: List<BodyWeight>?) {
                // The config is read only after the delegate answers, so a preference change made
                // during the delegate's read is already seen here.
                val config = getConfig(context, appContext)
                // With Health or its weight import switched off, the delegate's list is cached and
                // returned as it is.
                if (!config.active || !config.readWeightsActive) {
                    weightDiaryCache.set(delegateWeights)
                    weightDiaryCacheHitCounter = 0
                    callback.onSuccess(delegateWeights)
                    return
                }

                // Decides between the Health read and the plain delegate list, once the connection
                // state is known.
                val connectCallback = object : GarmeRaConnectionCallback {
                    override fun connectionSuccessful() {
                        val healthCallback = object : IDataAccessCallback<List<BodyWeight>> {
                            override fun callOnSuccessFromUiThread() = false
                            // A null Health list is treated as empty.
                            // processGarmeRaWeightsAfterDownload then only caches and returns the
                            // delegate's weights.
                            override fun onSuccess(healthWeightList: List<BodyWeight>?) {
                                processGarmeRaWeightsAfterDownload(context, prefs, callback, delegateWeights, healthWeightList ?: emptyList(), bufferLog)
                            }

                            override fun onCancelled() = callback.onCancelled()
                            // On a failed Health read, the cache is left untouched and the error
                            // goes to the caller, so the next call tries again.
                            override fun onFailure(error: IDataAccessError) {
                                callback.onFailure(error)
                            }
                        }
                        // If no minimum sync date is stored, today is used and persisted, so later
                        // reads start from that day. The read spans minSyncDate through today.
                        var minSyncDate = config.minSyncDate
                        if (minSyncDate == null) {
                            minSyncDate = DateNoTime()
                            prefs.setGarmeRaMinSyncDate(context, minSyncDate.toDate())
                        }
                        // Today is the upper end of the Health read.
                        val endDate = DateNoTime()
                        // A minSyncDate after today means there is nothing to read. The empty
                        // result still passes through processGarmeRaWeightsAfterDownload, which
                        // caches the delegate's list.
                        if (endDate.before(minSyncDate)) {
                            healthCallback.onSuccess(emptyList())
                        } else {
                            // The read task is queued on the shared scheduler with the range
                            // minSyncDate through today, and reports to healthCallback.
                            scheduler.add(WeightDiaryHealthReadTask(activity, healthCallback, minSyncDate, endDate, bufferLog, context, enableSnackbar))
                        }
                    }

                    // Without a connection, the delegate's weights are cached and delivered alone.
                    // Later calls therefore answer from the cache without trying to connect again,
                    // until the cache returns null.
                    override fun connectionFailed() {
                        weightDiaryCache.set(delegateWeights)
                        weightDiaryCacheHitCounter = 0
                        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                            Handler(Looper.getMainLooper()).post { callback.onSuccess(delegateWeights) }
                        } else {
                            callback.onSuccess(delegateWeights)
                        }
                    }
                }

                // Connects only when the client is not connected yet. Otherwise
                // connectionSuccessful runs at once on the current thread.
                if (!GarmeRaClient.isConnected()) {
                    GarmeRaClient.connect(context, appContext, connectCallback, bufferLog)
                } else {
                    connectCallback.connectionSuccessful()
                }
            }

            // A cancelled or failed delegate read is passed through, and neither Health nor the
            // cache is touched.
            override fun onCancelled() = callback.onCancelled()
            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }
        }
        // The delegate's diary is always loaded first. The Health part only starts from its
        // success callback.
        delegateDataAccess.downloadWeightDiary(context, appContext, delegateCallback, enableSnackbar, bufferLog)
    }

    override fun existsBarcode(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: BarcodeAssignment) {
        delegateDataAccess.existsBarcode(activity, callback, entry)
    }

    override fun existsDailyValue(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Boolean>, entry: DailyValue) {
        delegateDataAccess.existsDailyValue(activity, callback, entry)
    }

    override fun existsFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, id: Long) {
        delegateDataAccess.existsFood(activity, callback, id)
    }

    override fun existsFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, id: Long) {
        delegateDataAccess.existsFoodFavorite(activity, callback, id)
    }

    override fun existsListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, id: Long) {
        delegateDataAccess.existsListFavorite(activity, callback, id)
    }

    override fun existsRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, foodId: Long) {
        delegateDataAccess.existsRecipeData(activity, callback, foodId)
    }

    override fun existsSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, id: Long) {
        delegateDataAccess.existsSportsFavorite(activity, callback, id)
    }

    override fun getAllBrands(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Collection<Brand>>) {
        delegateDataAccess.getAllBrands(activity, callback)
    }

    override fun getAllDailyValues(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<DailyValue>>, startDate: DateNoTime, endDate: DateNoTime, index: Int) {
        delegateDataAccess.getAllDailyValues(activity, callback, startDate, endDate, index)
    }

    override fun getAllDailyValuesAsCursor(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Cursor>) {
        delegateDataAccess.getAllDailyValuesAsCursor(activity, callback)
    }

    override fun getAllDaySummaries(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<DaySummary>>, startDate: DateNoTime, endDate: DateNoTime) {
        delegateDataAccess.getAllDaySummaries(activity, callback, startDate, endDate)
    }

    override fun getAllEventsAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>) {
        delegateDataAccess.getAllEventsAsCursor(activity, callback)
    }

    override fun getAllFoodCategories(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>) {
        delegateDataAccess.getAllFoodCategories(activity, callback)
    }

    override fun getAllFoodNamesAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>, whereClause: String) {
        delegateDataAccess.getAllFoodNamesAsCursor(activity, callback, whereClause)
    }

    override fun getAllJobActivities(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<JobActivity>>, startDate: DateNoTime, endDate: DateNoTime) {
        delegateDataAccess.getAllJobActivities(activity, callback, startDate, endDate)
    }

    override fun getAllSportsCategories(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>) {
        delegateDataAccess.getAllSportsCategories(activity, callback)
    }

    override fun getAllUserDefinedFoods(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Food>>, ignoreDeleted: Boolean) {
        delegateDataAccess.getAllUserDefinedFoods(activity, callback, ignoreDeleted)
    }

    override fun getAllUserDefinedSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, ignoreDeleted: Boolean) {
        delegateDataAccess.getAllUserDefinedSports(activity, callback, ignoreDeleted)
    }

    override fun getAllWeightsAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>) {
        delegateDataAccess.getAllWeightsAsCursor(activity, callback)
    }

    override fun getBarcodesForFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Set<String>>, foodId: Long) {
        delegateDataAccess.getBarcodesForFood(activity, callback, foodId)
    }

    override fun getChildrenForFoodCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>, parentId: Long) {
        delegateDataAccess.getChildrenForFoodCategory(activity, callback, parentId)
    }

    override fun getChildrenForSportsCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>, parentId: Long) {
        delegateDataAccess.getChildrenForSportsCategory(activity, callback, parentId)
    }

    override fun getClosestEventAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>, date: DateNoTime, type: EventTypes) {
        delegateDataAccess.getClosestEventAfter(activity, callback, date, type)
    }

    override fun getClosestEventBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>, date: DateNoTime, type: EventTypes) {
        delegateDataAccess.getClosestEventBefore(activity, callback, date, type)
    }

    override fun getClosestEventsAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, Event>>, dates: Set<DateNoTime>, type: EventTypes) {
        delegateDataAccess.getClosestEventsAfter(activity, callback, dates, type)
    }

    override fun getClosestEventsBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, Event>>, dates: Set<DateNoTime>, type: EventTypes) {
        delegateDataAccess.getClosestEventsBefore(activity, callback, dates, type)
    }

    override fun getClosestWeightAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>, date: DateNoTime) {
        delegateDataAccess.getClosestWeightAfter(activity, callback, date)
    }

    override fun getClosestWeightBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>, date: DateNoTime) {
        delegateDataAccess.getClosestWeightBefore(activity, callback, date)
    }

    override fun getClosestWeightsAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, BodyWeight>>, dates: Set<DateNoTime>) {
        delegateDataAccess.getClosestWeightsAfter(activity, callback, dates)
    }

    override fun getClosestWeightsBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, BodyWeight>>, dates: Set<DateNoTime>) {
        delegateDataAccess.getClosestWeightsBefore(activity, callback, dates)
    }

    override fun getConsumption(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Consumption>, id: Long) {
        delegateDataAccess.getConsumption(activity, callback, id)
    }

    override fun getDailyValues(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<DailyValue>>, day: DateNoTime) {
        delegateDataAccess.getDailyValues(activity, callback, day)
    }

    override fun getDaySummaryForDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<DaySummary>, date: DateNoTime) {
        delegateDataAccess.getDaySummaryForDate(activity, callback, date)
    }

    override fun getEventByDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>, date: DateNoTime, type: EventTypes, useCache: Boolean) {
        delegateDataAccess.getEventByDate(activity, callback, date, type, useCache)
    }

    override fun getEventsByDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, Event>>, dates: Set<DateNoTime>, type: EventTypes, useCache: Boolean) {
        delegateDataAccess.getEventsByDates(activity, callback, dates, type, useCache)
    }

    override fun getEventsFromToDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Event>>, startDate: DateNoTime, endDate: DateNoTime, type: EventTypes) {
        delegateDataAccess.getEventsFromToDates(activity, callback, startDate, endDate, type)
    }

    override fun getEventsNumberToDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Event>>, endDate: DateNoTime, numEntries: Int, type: EventTypes) {
        delegateDataAccess.getEventsNumberToDate(activity, callback, endDate, numEntries, type)
    }

    override fun getExactAndSimilarFoods(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Food>>, searchText: String, ean: String?) {
        delegateDataAccess.getExactAndSimilarFoods(activity, callback, searchText, ean)
    }

    override fun getFavoriteFoods(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Food>>, permittedIdRanges: Collection<IdRange>, ignoreDeleted: Boolean) {
        delegateDataAccess.getFavoriteFoods(activity, callback, permittedIdRanges, ignoreDeleted)
    }

    override fun getFavoriteSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, ignoreDeleted: Boolean) {
        delegateDataAccess.getFavoriteSports(activity, callback, ignoreDeleted)
    }

    override fun getFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Food>, id: Long, useCache: Boolean) {
        delegateDataAccess.getFood(activity, callback, id, useCache)
    }

    override fun getFoodCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Category>, id: Long) {
        delegateDataAccess.getFoodCategory(activity, callback, id)
    }

    override fun getFoodPagingSize(): Int {
        // The paging size is taken from the delegate; this wrapper does not change it.
        return(delegateDataAccess.foodPagingSize)
    }

    override fun getFoods(context: Context?, appContext: ICcnfAppContext, callback: IDataAccessCallback<Map<Long, Food>>, ids: List<Long>, useCache: Boolean) {
        delegateDataAccess.getFoods(context, appContext, callback, ids, useCache)
    }

    override fun getFoodsForBarcode(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>, ean: String, permittedIdRanges: Collection<IdRange>, ignoreDeleted: Boolean, startFrom: Int) {
        delegateDataAccess.getFoodsForBarcode(activity, callback, ean, permittedIdRanges, ignoreDeleted, startFrom)
    }

    override fun getFoodsForCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>, categoryId: Long, permittedIdRanges: Collection<IdRange>, ignoreDeleted: Boolean, startFrom: Int) {
        delegateDataAccess.getFoodsForCategory(activity, callback, categoryId, permittedIdRanges, ignoreDeleted, startFrom)
    }

    override fun getFoodsThatMatch(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Food>>, searchText: String, categoryId: Long, permittedIdRanges: Collection<IdRange>, permittedIdRangesFavorites: Collection<IdRange>, ignoreDeleted: Boolean, words4Raw: List<String>?, startFrom: Int, sort: Boolean) {
        delegateDataAccess.getFoodsThatMatch(activity, callback, searchText, categoryId, permittedIdRanges, permittedIdRangesFavorites, ignoreDeleted, words4Raw, startFrom, sort)
    }

    override fun getFoodsThatMatchFuzzy(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>, searchText: String, permittedIdRanges: Collection<IdRange>, ignoreDeleted: Boolean) {
        delegateDataAccess.getFoodsThatMatchFuzzy(activity, callback, searchText, permittedIdRanges, ignoreDeleted)
    }

    override fun getInternalDatabaseAccess(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<ICcnfDatabase>) {
        // Hands out the delegate's database. getAllConsumptionsAndTrainings uses the same call to
        // obtain the handle it writes Health trainings into.
        delegateDataAccess.getInternalDatabaseAccess(activity, callback)
    }

    /**
     * The delegate's scheduler, so callers queue work on the same scheduler this class uses for
     * its semaphore and Health tasks.
     */
    override fun getInternalScheduler() =
            scheduler

    override fun getJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<JobActivity>, date: DateNoTime) {
        delegateDataAccess.getJobActivity(activity, callback, date)
    }

    override fun getLatestEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>, type: EventTypes) {
        delegateDataAccess.getLatestEvent(activity, callback, type)
    }

    override fun getLatestWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>) {
        delegateDataAccess.getLatestWeight(activity, callback)
    }

    override fun getMostRecentConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Consumption>, foodId: Long) {
        delegateDataAccess.getMostRecentConsumption(activity, callback, foodId)
    }

    override fun getNextFreeFoodId(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>) {
        delegateDataAccess.getNextFreeFoodId(activity, callback)
    }

    override fun getNextFreeSportId(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>) {
        delegateDataAccess.getNextFreeSportId(activity, callback)
    }

    override fun getNumberOfFoodsForCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>, categoryId: Long, addWhereClause: String?, ignoreDeleted: Boolean) {
        delegateDataAccess.getNumberOfFoodsForCategory(activity, callback, categoryId, addWhereClause, ignoreDeleted)
    }

    override fun getNumberOfFoodsThatMatch(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>, searchText: String, addWhereClause: String?, ignoreDeleted: Boolean) {
        delegateDataAccess.getNumberOfFoodsThatMatch(activity, callback, searchText, addWhereClause, ignoreDeleted)
    }

    override fun getNumberOfRecipes(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>) {
        delegateDataAccess.getNumberOfRecipes(activity, callback)
    }

    override fun getOldestEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>, type: EventTypes) {
        delegateDataAccess.getOldestEvent(activity, callback, type)
    }

    override fun getOldestWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>) {
        delegateDataAccess.getOldestWeight(activity, callback)
    }

    override fun getPortionsForFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Portion>>, foodId: Long) {
        delegateDataAccess.getPortionsForFood(activity, callback, foodId)
    }

    override fun getPrivateFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>) {
        delegateDataAccess.getPrivateFoods(activity, callback)
    }

    override fun getRecentlyUsedFoods(activity: AbstractCalneNiaActivity<out ICcnfAppContext>, callback: IDataAccessCallback<List<Food>>, order: RecentlyUsedOrder, searchLength: RecentlyUsedSearchLength) {
        delegateDataAccess.getRecentlyUsedFoods(activity, callback, order, searchLength)
    }

    override fun getRecentlyUsedSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, order: RecentlyUsedOrder, searchLength: RecentlyUsedSearchLength) {
        delegateDataAccess.getRecentlyUsedSports(activity, callback, order, searchLength)
    }

    override fun getRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<RecipeData>, id: Long) {
        delegateDataAccess.getRecipeData(activity, callback, id)
    }

    override fun getSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Sport>, id: Long, useCache: Boolean) {
        delegateDataAccess.getSport(activity, callback, id, useCache)
    }

    override fun getSportsCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Category>, id: Long) {
        delegateDataAccess.getSportsCategory(activity, callback, id)
    }

    override fun getSportsForCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, categoryId: Long, ignoreDeleted: Boolean) {
        delegateDataAccess.getSportsForCategory(activity, callback, categoryId, ignoreDeleted)
    }

    override fun getSportsThatMatch(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, searchText: String, categoryId: Long, ignoreDeleted: Boolean) {
        delegateDataAccess.getSportsThatMatch(activity, callback, searchText, categoryId, ignoreDeleted)
    }

    override fun getSportsThatMatchFuzzy(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>, searchText: String, ignoreDeleted: Boolean) {
        delegateDataAccess.getSportsThatMatchFuzzy(activity, callback, searchText, ignoreDeleted)
    }

    override fun getTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Training>, id: Long, status: SecondaryServerStatus) {
        delegateDataAccess.getTraining(activity, callback, id, status)
    }

    override fun getVirtualFoodsFromRecipe(context: Context, appContext: ICcnfAppContext, callback: IDataAccessCallback<Map<Long, Food>>, ids: Collection<Long>, cacheOnly: Boolean) {
        delegateDataAccess.getVirtualFoodsFromRecipe(context, appContext, callback, ids, cacheOnly)
    }

    override fun getVirtualFoodsThatMatch(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Food>>, searchText: String, categoryId: Long, sort: Boolean) {
        delegateDataAccess.getVirtualFoodsThatMatch(activity, callback, searchText, categoryId, sort)
    }

    override fun getVirtualPortionsFromRecipe(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<List<Portion>>, id: Long, cacheOnly: Boolean) {
        delegateDataAccess.getVirtualPortionsFromRecipe(activity, callback, id, cacheOnly)
    }

    override fun getWeightByDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>, date: DateNoTime, useCache: Boolean) {
        delegateDataAccess.getWeightByDate(activity, callback, date, useCache)
    }

    override fun getWeightsByDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<DateNoTime, BodyWeight>>, dates: Set<DateNoTime>, useCache: Boolean) {
        // Also used by processGarmeRaWeightsAfterDownload, with useCache false, to find which
        // Health days already have a local weight.
        delegateDataAccess.getWeightsByDates(activity, callback, dates, useCache)
    }

    override fun getWeightsFromToDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<BodyWeight>>, startDate: DateNoTime, endDate: DateNoTime) {
        delegateDataAccess.getWeightsFromToDates(activity, callback, startDate, endDate)
    }

    override fun getWeightsNumberToDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<BodyWeight>>, endDate: DateNoTime, numEntries: Int) {
        delegateDataAccess.getWeightsNumberToDate(activity, callback, endDate, numEntries)
    }

    override fun insertBarcode(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: BarcodeAssignment, ignoreDuplicate: Boolean) {
        delegateDataAccess.insertBarcode(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>, entry: Consumption) {
        delegateDataAccess.insertConsumption(activity, callback, entry)
    }

    override fun insertConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Long>>, entries: List<Consumption>) {
        delegateDataAccess.insertConsumptions(activity, callback, entries)
    }

    override fun insertDailyValue(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Long>, entry: DailyValue) {
        delegateDataAccess.insertDailyValue(activity, callback, entry)
    }

    override fun insertEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>, entry: Event) {
        delegateDataAccess.insertEvent(activity, callback, entry)
    }

    override fun insertFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: Food, ean: String?, isFromRecipe: Boolean) {
        delegateDataAccess.insertFood(activity, callback, entry, ean, isFromRecipe)
    }

    override fun insertFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: Favorite, ignoreDuplicate: Boolean) {
        delegateDataAccess.insertFoodFavorite(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>, entry: JobActivity) {
        delegateDataAccess.insertJobActivity(activity, callback, entry)
    }

    override fun insertListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: Favorite, ignoreDuplicate: Boolean) {
        delegateDataAccess.insertListFavorite(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertPortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>, entry: Portion) {
        delegateDataAccess.insertPortion(activity, callback, entry)
    }

    override fun insertPortions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Long>>, entries: List<Portion>) {
        delegateDataAccess.insertPortions(activity, callback, entries)
    }

    override fun insertRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: RecipeData, insertIngredientData: Boolean) {
        delegateDataAccess.insertRecipeData(activity, callback, entry, insertIngredientData)
    }

    override fun insertSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: Sport) {
        delegateDataAccess.insertSport(activity, callback, entry)
    }

    override fun insertSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, entry: Favorite, ignoreDuplicate: Boolean) {
        delegateDataAccess.insertSportsFavorite(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>, entry: Training) {
        delegateDataAccess.insertTraining(activity, callback, entry)
    }

    override fun insertTrainings(context: Context?, appContext: ICcnfAppContext, callback: IDataAccessCallback<List<Long>>, entries: List<Training>) {
        // Forwarded unchanged. Health trainings from the merge are written through ICcnfDatabase
        // directly, not through this method.
        delegateDataAccess.insertTrainings(context, appContext, callback, entries)
    }

    override fun insertWeight(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Long>, entry: BodyWeight) {
        delegateDataAccess.insertWeight(activity, callback, entry)
    }

    override fun isPurchaseInvalid(activity: AbstractCalneNiaActivity<*>?, purchaseDetail: String, purchaseToken: String, callback: IDataAccessCallback<Boolean>) {
        delegateDataAccess.isPurchaseInvalid(activity, purchaseDetail, purchaseToken, callback)
    }

    override fun setWeightSecondaryServerStatus(context: Context, callback: IDataAccessCallback<Long>, entry: BodyWeight, newStatus: SecondaryServerStatus, internalOnly: Boolean) {
        delegateDataAccess.setWeightSecondaryServerStatus(context, callback, entry, newStatus, internalOnly)
    }

    override fun updateConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Consumption) {
        delegateDataAccess.updateConsumption(activity, callback, entry)
    }

    override fun updateDailyValue(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Void>, entry: DailyValue) {
        delegateDataAccess.updateDailyValue(activity, callback, entry)
    }

    override fun updateEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Event) {
        delegateDataAccess.updateEvent(activity, callback, entry)
    }

    override fun updateFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Food) {
        delegateDataAccess.updateFood(activity, callback, entry)
    }

    override fun updateJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: JobActivity) {
        delegateDataAccess.updateJobActivity(activity, callback, entry)
    }

    override fun updatePortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Portion) {
        delegateDataAccess.updatePortion(activity, callback, entry)
    }

    override fun updateRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: RecipeData, updateIngredientData: Boolean) {
        delegateDataAccess.updateRecipeData(activity, callback, entry, updateIngredientData)
    }

    override fun updateSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Sport) {
        delegateDataAccess.updateSport(activity, callback, entry)
    }

    override fun updateTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Training) {
        delegateDataAccess.updateTraining(activity, callback, entry)
    }

    override fun updateWeight(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Void>, entry: BodyWeight) {
        delegateDataAccess.updateWeight(activity, callback, entry)
    }

    override fun updateWidgets(application: Application, context: Context, appContext: ICcnfAppContext) {
        delegateDataAccess.updateWidgets(application, context, appContext)
    }

    /**
     * Must be called with the permit held, and takes over the duty of releasing it. The delegate's
     * local entries for the whole range are read first. Health is then asked only for
     * openDatesForHealthImport, and mergeHealthTrainingsWithLocalData writes, combines and
     * releases. If the local read, the Health read or the connection fails, the permit is released
     * here.
     */
    private fun getAllConsumptionsAndTrainings(
        context: Context,
        appContext: ICcnfAppContext,
        callback: IDataAccessCallback<List<IIdProvider>>,
        startDate: DateNoTime,
        endDate: DateNoTime,
        currentWeight: Double,
        createDummiesForUnknownFoods: Boolean,
        db: ICcnfDatabase,
        config: GarmeRaConfig,
        openDatesForHealthImport: List<DateNoTime>,
        bufferLog: BufferLog?
    ) {
        // Null when the context is not an activity, and passed as such to the release and read
        // tasks.
        val activity = context as? AbstractCalneNiaActivity<*>
        val localCallback = object : IDataAccessCallback<List<IIdProvider>> {
            override fun callOnSuccessFromUiThread() = false
            override fun onSuccess(localList: List<IIdProvider>?) {
                // A null local result is treated as an empty list.
                val localEntries = localList ?: emptyList()
                // Health is skipped when it is disabled, when its training import is off, or when
                // each day in the range was imported recently. The merge with an empty Health list
                // writes nothing and stores no timestamps, but it still releases the permit and
                // delivers the local entries.
                if (!config.active || !config.readTrainingsActive || openDatesForHealthImport.isEmpty()) {
                    bufferLog?.log("GarmeRaDataAccess: Not asking for Health trainings")
                    mergeHealthTrainingsWithLocalData(context, callback, localEntries, emptyList(), db, config, bufferLog)
                    return
                }

                // Success hands off to the merge, which releases the permit. Cancellation and
                // failure release it here, because the merge is not reached.
                val healthCallback = object : IDataAccessCallback<List<Training>> {
                    override fun callOnSuccessFromUiThread() = false
                    override fun onSuccess(healthTrainingList: List<Training>?) {
                        mergeHealthTrainingsWithLocalData(context, callback, localEntries, healthTrainingList ?: emptyList(), db, config, bufferLog)
                    }

                    override fun onCancelled() {
                        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                        callback.onCancelled()
                    }

                    override fun onFailure(error: IDataAccessError) {
                        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                        callback.onFailure(error)
                    }
                }

                val connectCallback = object : GarmeRaConnectionCallback {
                    override fun connectionSuccessful() {
                        bufferLog?.log("GarmeRaDataAccess: Requesting Health trainings...")
                        // Only the open days are requested, not the whole range. The task also
                        // gets currentWeight and the config snapshot.
                        scheduler.add(TrainingsHealthReadTask(activity, healthCallback, openDatesForHealthImport, bufferLog, appContext, context, currentWeight, config))
                    }

                    // Without a connection the permit is released and the local entries are
                    // delivered alone.
                    override fun connectionFailed() {
                        // No import time is stored on this path, so the same days stay open and
                        // the next call asks Health again.
                        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                            Handler(Looper.getMainLooper()).post { callback.onSuccess(localEntries) }
                        } else {
                            callback.onSuccess(localEntries)
                        }
                    }
                }

                // Connects only when needed. If the client is already connected, the Health read
                // is queued at once.
                if (!GarmeRaClient.isConnected()) {
                    GarmeRaClient.connect(context, appContext, connectCallback, bufferLog)
                } else {
                    connectCallback.connectionSuccessful()
                }
            }

            // The local read did not finish, so Health is not asked. The permit is released before
            // the caller is told.
            override fun onCancelled() {
                scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                callback.onCancelled()
            }

            override fun onFailure(error: IDataAccessError) {
                scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))
                callback.onFailure(error)
            }
        }

        // The delegate reads the local consumptions and trainings for the whole requested range.
        delegateDataAccess.getAllConsumptionsAndTrainings(
                context, appContext, localCallback, startDate, endDate,
                currentWeight, createDummiesForUnknownFoods, bufferLog
        )
    }

    /**
     * Merges Health trainings into the local entries and persists them. Trainings are matched by
     * exact date time. A local Health-synced training at the same time takes over the remote
     * values and is updated in the database. Remote trainings without a match are inserted and
     * appended to the result. The method always releases the semaphore permit, so it must only run
     * with the permit held. It is called with an empty Health list when Health is skipped.
     */
    fun mergeHealthTrainingsWithLocalData(
        context: Context, callback: IDataAccessCallback<List<IIdProvider>>,
        localList: List<IIdProvider>, healthTrainingList: List<Training>,
        db: ICcnfDatabase, config: GarmeRaConfig,
        bufferLog: BufferLog?
        ) {
        // Logging only; it has no effect on the merge.
        if (bufferLog != null) {
            if (healthTrainingList.isEmpty()) {
                bufferLog.log("GarmeRaDataAccess: No remote Health trainings.")
            } else {
                bufferLog.log("GarmeRaDataAccess: Remote Health trainings:")
                for (training in healthTrainingList) {
                    bufferLog.log("  time = " + training.date.getTime() + ", duration = " + training.duration + ", sportId = "
                            + training.sportId + ", individualKcal = " + training.individualKcal + ", distance = "
                            + training.distance + ", comment = " + training.comment)
                }
            }
        }

        val activity = context as? AbstractCalneNiaActivity<*>

        // remember when the days of the Health trainings were imported
        val today = DateNoTime()
        // One timestamp is used for every training of this batch, so all days imported together
        // expire together.
        val currentTimeMillis = System.currentTimeMillis()
        // Only days that have at least one Health training get an import time. A day for which
        // Health returned nothing stays open and is asked for again on the next call.
        for (training in healthTrainingList) {
            val date = DateNoTime(training.date.toDate())
            // A past day stores now and so stays valid for MAX_AGE_MS, 18 hours. Today, or a later
            // day, is backdated so that it stays valid only for config.maxDbCacheTimeToday. With
            // 1,800,000 ms (30 minutes), the stored value is now minus 63,000,000 ms. Its age of
            // 63,000,000 ms passes the 64,800,000 ms limit for another 30 minutes.
            if (date.before(today)) {
                consumptionTrainingTimestamps.put(date.getTime(), currentTimeMillis)
            } else {
                consumptionTrainingTimestamps.put(date.getTime(),
                        currentTimeMillis - MAX_AGE_MS + config.maxDbCacheTimeToday)
            }
        }

        // index the Health trainings by time and resolve their sports from the database
        val newHealthTrainings = mutableMapOf<Long, Training>()
        val newHealthSports = mutableMapOf<Long, Sport>()
        // The map is keyed by the exact training time. If two remote trainings share a time, the
        // later one in the list replaces the earlier one and only it is merged.
        for (training in healthTrainingList) {
            newHealthTrainings[training.date.getTime()] = training
            // A remote training without a sport gets it from the database, looked up once per
            // sportId in this batch. If the database has no such sport, nothing is cached for that
            // sportId and the training keeps a null sport.
            if (training.sport == null) {
                var sport = newHealthSports[training.sportId]
                if (sport == null) {
                    sport = db.getSport(training.sportId)
                    if (sport != null) {
                        newHealthSports[training.sportId] = sport
                        training.sport = sport
                    }
                } else {
                    training.sport = sport
                }
            }
        }
        newHealthSports.clear()

        // collect the local Health trainings that get the data of a remote one
        val localTrainingsToUpdate = mutableListOf<Training>()

        // Only local trainings with the Health-synced secondary server status are considered.
        // Trainings entered locally are never overwritten, even at the same time as a remote one.
        for (provider in localList) {
            if (provider !is Training) {
                continue
            }
            val training: Training = provider
            if (training.secondaryServerStatus != SecondaryServerStatus.GOOGLE_HEALTH_SYNCED) {
                continue
            }

            bufferLog?.log("GarmeRaDataAccess: Found local training from Health, time = " + training.date.getTime()
                    + ", duration = " + training.duration + ", sportId = " + training.sportId + ", individualKcal = "
                    + training.individualKcal + ", distance = " + training.distance + ", comment = " + training.comment)

            // Removing the match from the map means that whatever is left after this loop is
            // exactly the set of remote trainings to insert. If two local Health trainings share a
            // time, only the first one finds the remote data.
            val healthTraining = newHealthTrainings.remove(training.date.getTime())
            if (healthTraining == null) {
                continue
            }
            bufferLog?.log("GarmeRaDataAccess: Collision with Health training, time = " + healthTraining.date.getTime()
                    + ", duration = " + healthTraining.duration + ", sportId = " + healthTraining.sportId
                    + ", individualKcal = " + healthTraining.individualKcal + ", distance = " + healthTraining.distance
                    + ", comment = " + healthTraining.comment)

            // take over the data of the Health training
            training.sportId = healthTraining.sportId
            training.duration = healthTraining.duration
            training.individualKcal = healthTraining.individualKcal
            training.distance = healthTraining.distance
            training.comment = healthTraining.comment
            training.sport = healthTraining.sport
            bufferLog?.log("  Merged sportId, duration, kcal, distance, comment, sport")
            // The local object from localList is changed in place, so the result list built below
            // already carries the merged values without another lookup.
            localTrainingsToUpdate.add(training)
        }

        // write new and merged Trainings to the local database
        if (newHealthTrainings.values.isNotEmpty() || localTrainingsToUpdate.isNotEmpty()) {
            // The call reports whether a transaction was started. When it was not, the writes
            // below still run, but the success mark and the end call are skipped.
            val transactionStarted = db.beginExclusiveTransaction(null)
            try {
                if (newHealthTrainings.values.isNotEmpty()) {
                    bufferLog?.log("GarmeRaDataAccess: Insert Health trainings into DB...")
                    for (training in newHealthTrainings.values) {
                        bufferLog?.log("  time = " + training.date.getTime() + ", duration = " + training.duration
                                + ", sportId = " + training.sportId + ", individualKcal = " + training.individualKcal
                                + ", distance = " + training.distance + ", comment = " + training.comment)
                        // Each remaining remote training is inserted as a new row.
                        db.insertTraining(training)
                    }
                }
                if (localTrainingsToUpdate.isNotEmpty()) {
                    bufferLog?.log("GarmeRaDataAccess: Update local trainings from Health in DB...")
                    for (training in localTrainingsToUpdate) {
                        bufferLog?.log("  time = " + training.date.getTime() + ", duration = " + training.duration
                                + ", sportId = " + training.sportId + ", individualKcal = " + training.individualKcal
                                + ", distance = " + training.distance + ", comment = " + training.comment)
                        // The merged local training is written back with the values it took over
                        // from Health.
                        db.updateTraining(training)
                    }
                }
                // The success mark is set only after all writes have returned. An exception skips
                // it, and the finally block ends the transaction without the mark.
                if (transactionStarted) {
                    db.setExclusiveTransactionSuccess()
                }
            } finally {
                if (transactionStarted) {
                    db.endExclusiveTransaction()
                }
            }
        }

        // create result list by aggregating all into a fresh list
        val result = mutableListOf<IIdProvider>()
        // Local entries come first in the delegate's order, followed by the inserted remote
        // trainings in the map's insertion order. The permit is released only after the database
        // writes above, so a waiting call reads its local entries after these trainings have been
        // written.
        result.addAll(localList)
        result.addAll(newHealthTrainings.values)

        // release the semaphore acquired in getAllConsumptionsAndTrainings
        scheduler.add(ReleaseSemaphoreTask(activity, consumptionsTrainingsSemaphore, DefaultDataAccessCallbackWithoutErrorCheck()))

        // callback with result list
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
            // Same thread rule as elsewhere: the result is posted to the main looper only when the
            // caller wants the UI thread and this runs on another one.
            Handler(Looper.getMainLooper()).post { callback.onSuccess(result) }
        } else {
            callback.onSuccess(result)
        }
    }

    /**
     * A missing timestamp means the day was never imported, or its entry was evicted from the LRU
     * map, so it is not valid.
     */
    private fun isCacheEntryValid(timestamp: Long?): Boolean {
        if (timestamp == null) {
            return(false)
        }
        // For example, a day stored 10 hours ago has an age of 36,000,000 ms and is valid, while
        // one stored 19 hours ago has an age of 68,400,000 ms and is not. A stored value in the
        // future gives a negative age, which also counts as valid.
        val age = System.currentTimeMillis() - timestamp

        // The limit is inclusive: an age of exactly MAX_AGE_MS still counts as valid.
        return age <= MAX_AGE_MS
    }

    /**
     * Adds Health weights to the delegate's diary. Duplicate dates are collapsed first, and the
     * delegate is asked which of the remaining dates already hold a local weight. The result is
     * the delegate's list plus the Health weights of all other dates, and this list is cached and
     * returned. With an empty Health list, the result is just the delegate's list.
     */
    private fun processGarmeRaWeightsAfterDownload(
        context: Context,
        prefs: CcnfPreferences,
        callback: IDataAccessCallback<List<BodyWeight>>,
        delegateWeights: List<BodyWeight>?,
        healthWeightList: List<BodyWeight>,
        bufferLog: BufferLog?
        ) {
        if (null != bufferLog) {
            if (healthWeightList.isEmpty()) {
                bufferLog.log("GarmeRaDataAccess: No remote Health weights")
            } else {
                bufferLog.log("GarmeRaDataAccess: Remote Health weights:")
                for (weight in healthWeightList) {
                    bufferLog.log(
                        "  time = ${weight.date.getTime()}, weight = ${weight.weightKg}" +
                        ", bodyFat = ${weight.bodyFatPercentage}"
                    )
                }
            }
        }

        // filter multiple entries with the same date
        val filteredHealthWeightList = removeDuplicatesAndNorm(healthWeightList, bufferLog)

        // dates of the Health weights
        val requestedDates = mutableSetOf<DateNoTime>()
        // The set holds one entry per distinct date, and it is the only input to the local lookup
        // below.
        for (weight in filteredHealthWeightList) {
            requestedDates.add(weight.date)
        }

        val activity = context as? AbstractCalneNiaActivity<*>
        val localWeightsCallback = object : IDataAccessCallback<Map<DateNoTime, BodyWeight>> {
            // Mirrors the caller's thread preference, so the result can be passed straight to
            // callback.onSuccess from within this callback.
            override fun callOnSuccessFromUiThread() = callback.callOnSuccessFromUiThread()
            override fun onSuccess(localWeights: Map<DateNoTime, BodyWeight>?) {
                // add the Health weights of days without a local weight
                val result = mutableListOf<BodyWeight>()
                // The delegate's weights are kept in full. For example, if Health has weights for
                // Monday and Tuesday and the local diary already has Tuesday, the result is the
                // delegate's list plus Health's Monday weight.
                if (delegateWeights != null) {
                    result.addAll(delegateWeights)
                }
                for (weight in filteredHealthWeightList) {
                    // A null map counts as no local weights, so every Health weight is added.
                    if (localWeights?.containsKey(weight.date) != true) {
                        result.add(weight)
                    }
                }
                // Only a completed merge is cached. Cancellation and failure below leave the cache
                // as it was.
                weightDiaryCache.set(result)
                weightDiaryCacheHitCounter = 0
                callback.onSuccess(result)
            }

            override fun onCancelled() = callback.onCancelled()
            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }
        }
        // useCache is false, so the check for existing local weights does not rely on cached
        // weight entries.
        delegateDataAccess.getWeightsByDates(activity, localWeightsCallback, requestedDates, false)
    }

    /**
     * Collapses Health weights that share the same date time into one per time and logs each
     * collision. Without any collision, the input list is returned in its original order as a new
     * list. With a collision, one entry per time is returned, ordered by where that time first
     * appeared.
     */
    private fun removeDuplicatesAndNorm(weights: List<BodyWeight>, bufferLog: BufferLog?): List<BodyWeight> {
        var changedDates = false
        val useWeightList = ArrayList<BodyWeight>()
        val intermediateEntries = LinkedHashMap<Long, BodyWeight>()
        for (weight in weights) {
            // The key is the full date time of the weight, so only entries with equal times
            // collide.
            val cachingTimestamp = weight.date.getTime()
            val intermediateWeight = intermediateEntries[cachingTimestamp]
            if (intermediateWeight == null) {
                // The first weight seen for a time is stored. Because the LinkedHashMap keeps that
                // key's position, later replacements do not change the order.
                intermediateEntries[cachingTimestamp] = weight
            } else {
                if (null != bufferLog) {
                    bufferLog.log("GarmeRaDataAccess: Collision for " + weight.date.getTime())
                }

                // weight to use is the one with the later time
                if (weight.date.getTime() > intermediateWeight.date.getTime()) {
                    intermediateEntries[cachingTimestamp] = weight
                    if (null != bufferLog) {
                        bufferLog.log(
                                "  Removing " + intermediateWeight.date.getTime() + ", " + intermediateWeight.weightKg
                                        + ", " + intermediateWeight.bodyFatPercentage
                        )
                    }
                    if (null != bufferLog) {
                        bufferLog.log("  Keeping " + weight.date.getTime() + ", " + weight.weightKg + ", " + weight.bodyFatPercentage)
                    }
                } else {
                    if (null != bufferLog) {
                        bufferLog.log("  Removing " + weight.date.getTime() + ", " + weight.weightKg + ", " + weight.bodyFatPercentage)
                    }
                    if (null != bufferLog) {
                        bufferLog.log("  Keeping " + intermediateWeight.date.getTime() + ", " + intermediateWeight.weightKg
                                + ", " + intermediateWeight.bodyFatPercentage
                        )
                    }
                }

                // Any collision switches the result from the original list to the map's values.
                changedDates = true
            }
        }

        if (changedDates) {
            useWeightList.addAll(intermediateEntries.values)
        } else {
            useWeightList.addAll(weights)
        }

        return(useWeightList)
    }

    companion object {
        private const val TAG = "GarmeRaDataAccess"
        /**
         * A single lock object shared by every instance, guarding the config field.
         */
        private val SYNC = Object()
        /**
         * 18 × 60 × 60 × 1000 = 64,800,000 ms. This is how long an import time for a past day
         * counts as recent, and it is also the base from which today's shorter lifetime is
         * backdated.
         */
        private const val MAX_AGE_MS: Long = 18 * 60 * 60 * 1000 // 18 hours
    }

}
