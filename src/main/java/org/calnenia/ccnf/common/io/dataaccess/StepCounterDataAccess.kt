/*
 * Wraps another ICcnfDataAccess and passes most calls to it unchanged, adding daily step totals
 * from an external step-counter content provider as trainings when consumptions and trainings are
 * read. getAllConsumptionsAndTrainings takes a one-permit semaphore through the delegate's
 * scheduler and opens the local database. It then deletes earlier synced step trainings for days
 * whose cache entry has expired and asks the delegate for the stored consumptions and trainings.
 * It queries the provider once per expired day, inserts the new trainings in one exclusive
 * transaction and returns both lists together. A change to the stepCounterTransferStatus
 * preference empties the per-day timestamp cache and drops the cached config, so the next call
 * reads everything again.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log

import androidx.collection.LruCache
import androidx.preference.PreferenceManager

import java.util.Calendar
import java.util.Date
import java.util.concurrent.Semaphore

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.billing.characters.IdRange
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.android.common.dataaccess.schedule.AcquireSemaphoreTask
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler
import org.calnenia.android.common.dataaccess.schedule.ReleaseSemaphoreTask
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateUtil
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Brand
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.DaySummary
import org.calnenia.ccnf.common.io.data.Event
import org.calnenia.ccnf.common.io.data.EventTypes
import org.calnenia.ccnf.common.io.data.Favorite
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.data.SecondaryServerSource
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.Sport
import org.calnenia.ccnf.common.io.data.Training
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedOrder
import org.calnenia.ccnf.common.io.prefs.RecentlyUsedSearchLength
import org.calnenia.ccnf.common.io.prefs.StepCounterConfig
import org.calnenia.ccnf.common.io.prefs.StepCounterStatus

/**
 * Data access that delegates to another data access and adds the step counter trainings read from StepsApp
 * to the consumptions and trainings.
 */
open class StepCounterDataAccess(globalContext: Context, protected val delegateDataAccess: ICcnfDataAccess,
        prefs: CcnfPreferences) : ICcnfDataAccess, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Taken from the delegate rather than created here, so the semaphore tasks queued by this
     * class run in the same queue as the delegate's own work. getInternalScheduler hands out this
     * same object.
     */
    private val scheduler: DataAccessScheduler = delegateDataAccess.getInternalScheduler()
    /**
     * Loaded lazily by getConfig; null means it must be read from the default shared preferences
     * again. onSharedPreferenceChanged resets it to null when the transfer status preference
     * changes.
     */
    private var config: StepCounterConfig? = null
    /**
     * Maps the millisecond value of a day's midnight (from DateUtil.removeTime) to the time that
     * day was last read from the provider, or to an adjusted time for today. At most 800 days are
     * kept; an evicted day counts as expired and is read again on the next request that covers it.
     */
    private val consumptionTrainingTimestamps = LruCache<Long, Long>(800)
    /**
     * A single permit serialises getAllConsumptionsAndTrainings runs, so two runs never delete and
     * re-insert the same day's synced trainings at the same time. It is taken through an
     * AcquireSemaphoreTask, and every exit path after that schedules a ReleaseSemaphoreTask.
     */
    private val consumptionsTrainingsSemaphore = Semaphore(1)

    init {
        // Registers this instance for preference changes at construction, so
        // onSharedPreferenceChanged can invalidate the cache and config from the first change on.
        prefs.registerOnSharedPreferenceChangeListener(globalContext, this)
    }

    /**
     * Returns the cached config when present; otherwise it reads the config from preferences and
     * stores it only if the field is still null. Example: the first call loads and caches it,
     * later calls reuse it, and after onSharedPreferenceChanged sets the field to null, the next
     * call loads it again.
     */
    private fun getConfig(context: Context?): StepCounterConfig {
        var loadedConfig = config
        if (loadedConfig == null) {
            loadedConfig = getStepCounterConfig(context)
        }
        if (config == null) {
            config = loadedConfig
        }
        return loadedConfig
    }

    /**
     * Only the status of the returned config is filled in, from the stepCounterTransferStatus
     * string; a missing preference passes null to getStatusForKey, and the resulting status is
     * whatever that method maps null to. The context is handed unchanged to PreferenceManager.
     */
    private fun getStepCounterConfig(context: Context?): StepCounterConfig {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val statusString = prefs.getString("stepCounterTransferStatus", null)
        val status = StepCounterStatus.Companion.getStatusForKey(statusString)

        val config = StepCounterConfig()
        config.status = status
        return config
    }

    /**
     * True, if predefined timestamp is not older than 18 hours.
     * @param timestamp the timestamp to check
     * @return true on valid timestamp, false otherwise
     */
    private fun isCacheEntryValid(timestamp: Long?): Boolean {
        // The window is 6 + 12 = 18 hours, and the comparison is inclusive. Example: a day read at
        // 10:00 stays valid until exactly 04:00 the next day and expires one millisecond later. A
        // null timestamp, meaning the day was never read or was evicted, is always invalid.
        return timestamp != null && System.currentTimeMillis() - timestamp <= 6 * DateUtils.HOUR_IN_MILLIS + 12 * DateUtils.HOUR_IN_MILLIS
    }

    /**
     * Caches of weights, events, foods and portions live in the delegate; this wrapper keeps none
     * of its own, so these calls are simply passed on.
     */
    override fun addToBodyWeightCache(weight: BodyWeight?) {
        this.delegateDataAccess.addToBodyWeightCache(weight)
    }

    override fun addToEventCache(entry: Event?) {
        this.delegateDataAccess.addToEventCache(entry)
    }

    override fun addToVirtualFoodCache(food: Food?) {
        this.delegateDataAccess.addToVirtualFoodCache(food)
    }

    override fun addToVirtualPortionCache(portion: Portion?) {
        this.delegateDataAccess.addToVirtualPortionCache(portion)
    }

    override fun areFoodFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Boolean>>,
            foodList: Collection<Food>?) {
        this.delegateDataAccess.areFoodFavorites(activity, callback, foodList)
    }

    override fun areSportsFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Boolean>>,
            sportList: Collection<Sport>?) {
        this.delegateDataAccess.areSportsFavorites(activity, callback, sportList)
    }

    override fun clearBarcodes(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearBarcodes(activity, callback)
    }

    override fun clearBodyWeightCache() {
        this.delegateDataAccess.clearBodyWeightCache()
    }

    override fun clearConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearConsumptions(activity, callback)
    }

    /**
     * The delegate clears the data for the date, but the day's entry in
     * consumptionTrainingTimestamps is left as it is, so that day is read from the provider again
     * only once its entry expires or is evicted.
     */
    override fun clearConsumptionsAndTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            date: Date?) {
        this.delegateDataAccess.clearConsumptionsAndTrainings(activity, callback, date)
    }

    override fun clearDaySummaries(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearDaySummaries(activity, callback)
    }

    override fun clearEventCache() {
        this.delegateDataAccess.clearEventCache()
    }

    override fun clearEvents(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearEvents(activity, callback)
    }

    override fun clearFoodCache() {
        this.delegateDataAccess.clearFoodCache()
    }

    override fun clearFoodCategoryCache() {
        this.delegateDataAccess.clearFoodCategoryCache()
    }

    override fun clearFoodFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearFoodFavorites(activity, callback)
    }

    override fun clearJobActivities(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearJobActivities(activity, callback)
    }

    override fun clearJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            date: Date?) {
        this.delegateDataAccess.clearJobActivity(activity, callback, date)
    }

    override fun clearJobActivityCache() {
        this.delegateDataAccess.clearJobActivityCache()
    }

    override fun clearListFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearListFavorites(activity, callback)
    }

    override fun clearRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearRecipeData(activity, callback)
    }

    override fun clearSportCache() {
        this.delegateDataAccess.clearSportCache()
    }

    override fun clearSportFavorites(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearSportFavorites(activity, callback)
    }

    override fun clearSportsCategoryCache() {
        this.delegateDataAccess.clearSportsCategoryCache()
    }

    /**
     * Unlike clearTrainingsCache, this leaves consumptionTrainingTimestamps untouched; days still
     * marked fresh are not read from the provider again until their entries expire.
     */
    override fun clearTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearTrainings(activity, callback)
    }

    /**
     * Clearing the timestamps makes every day stale, so the next getAllConsumptionsAndTrainings
     * with the provider active deletes and re-reads the synced trainings of every requested day.
     * onSharedPreferenceChanged calls this, and so does the branch that removes all synced
     * trainings.
     */
    override fun clearTrainingsCache() {
        // Evicted first, so the local per-day record is gone before the delegate clears its own
        // trainings cache.
        this.consumptionTrainingTimestamps.evictAll()
        this.delegateDataAccess.clearTrainingsCache()
    }

    override fun clearUserFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearUserFoods(activity, callback)
    }

    override fun clearUserPortions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearUserPortions(activity, callback)
    }

    override fun clearUserSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearUserSports(activity, callback)
    }

    override fun clearVirtualFoodAndPortionCache() {
        this.delegateDataAccess.clearVirtualFoodAndPortionCache()
    }

    override fun clearWeights(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>) {
        this.delegateDataAccess.clearWeights(activity, callback)
    }

    override fun deleteConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteConsumption(activity, callback, id)
    }

    override fun deleteConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entries: List<Consumption>?) {
        this.delegateDataAccess.deleteConsumptions(activity, callback, entries)
    }

    override fun deleteDaySummary(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteDaySummary(activity, callback, id)
    }

    override fun deleteEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteEvent(activity, callback, id)
    }

    override fun deleteFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteFoodFavorite(activity, callback, id)
    }

    override fun deleteListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteListFavorite(activity, callback, id)
    }

    override fun deletePortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deletePortion(activity, callback, id)
    }

    override fun deletePortionsForFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            foodId: Long) {
        this.delegateDataAccess.deletePortionsForFood(activity, callback, foodId)
    }

    override fun deleteRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: RecipeData?) {
        this.delegateDataAccess.deleteRecipeData(activity, callback, entry)
    }

    override fun deleteSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteSportsFavorite(activity, callback, id)
    }

    /**
     * Deleting a synced step training does not touch the timestamp cache, so for a day still
     * marked fresh the training is not read again until that day's entry expires.
     */
    override fun deleteTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteTraining(activity, callback, id)
    }

    override fun deleteTrainings(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entries: List<Training>?) {
        this.delegateDataAccess.deleteTrainings(activity, callback, entries)
    }

    override fun deleteWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, id: Long) {
        this.delegateDataAccess.deleteWeight(activity, callback, id)
    }

    override fun downloadWeightDiary(context: Context?, appContext: ICcnfAppContext?,
            callback: IDataAccessCallback<List<BodyWeight>>, enableSnackbar: Boolean) {
        this.delegateDataAccess.downloadWeightDiary(context, appContext, callback, enableSnackbar)
    }

    override fun existsBarcode(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: BarcodeAssignment) {
        this.delegateDataAccess.existsBarcode(activity, callback, entry)
    }

    override fun existsFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>, id: Long) {
        this.delegateDataAccess.existsFood(activity, callback, id)
    }

    override fun existsFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            id: Long) {
        this.delegateDataAccess.existsFoodFavorite(activity, callback, id)
    }

    override fun existsListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            id: Long) {
        this.delegateDataAccess.existsListFavorite(activity, callback, id)
    }

    override fun existsRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            foodId: Long) {
        this.delegateDataAccess.existsRecipeData(activity, callback, foodId)
    }

    override fun existsSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            id: Long) {
        this.delegateDataAccess.existsSportsFavorite(activity, callback, id)
    }

    override fun getAllBrands(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Collection<Brand>>) {
        this.delegateDataAccess.getAllBrands(activity, callback)
    }

    /**
     * Returns at once; all work runs later in callbacks. Once the permit is held, every path shown
     * schedules the semaphore release before reporting exactly one outcome to callback. The
     * delegate receives the caller's original startDate and endDate, while the provider loop uses
     * the day-aligned range built below.
     */
    override fun getAllConsumptionsAndTrainings(context: Context, appContext: ICcnfAppContext,
            callback: IDataAccessCallback<List<IIdProvider>>, startDate: Date?, endDate: Date?,
            currentWeight: Double, enableGoogleFitUpdate: Boolean, createDummiesForUnknownFoods: Boolean) {
        // Non-activity contexts give null, which is passed on to the scheduler tasks and to the
        // database access. The full context is still used later for preferences and the content
        // resolver.
        val activity = if (context is AbstractCalneNiaActivity<*>) context else null
        // Only used to decide whether synced trainings are removed when updates are requested but
        // the provider is not the configured source.
        val isFullEdition = CcnfEdition.FULL == appContext.getEdition()
        // Runs once the scheduler has acquired the permit. Its cancel and failure paths only
        // forward to callback and schedule no release.
        val semaphoreCallback: IDataAccessCallback<Void> = object : IDataAccessCallback<Void> {

            // Returning false keeps the date arithmetic and the database lookup off the main
            // thread.
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onCancelled() {
                callback.onCancelled()
            }

            override fun onFailure(error: IDataAccessError?) {
                callback.onFailure(error)
            }

            override fun onSuccess(result: Void?) {
                // A null start means today; the time of day is cut off so the range begins at
                // midnight.
                val queryStartDate = DateUtil.removeTime(startDate ?: Date())
                val queryEndDate: Date
                run {
                    // The end date, or today when null, is moved to 23:59:59.999 so the whole last
                    // day is inside the range. Example: an end on Wednesday 08:30 becomes
                    // Wednesday 23:59:59.999.
                    val end = Calendar.getInstance()
                    end.time = (endDate ?: Date())
                    end.set(Calendar.HOUR_OF_DAY, 23)
                    end.set(Calendar.MINUTE, 59)
                    end.set(Calendar.SECOND, 59)
                    end.set(Calendar.MILLISECOND, 999)
                    queryEndDate = end.time
                }
                // Receives the local database. Its cancel and failure paths release the permit,
                // because the semaphore task has already succeeded by then.
                val dbCallback: IDataAccessCallback<ICcnfDatabase> = object : IDataAccessCallback<ICcnfDatabase> {

                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }

                    override fun onCancelled() {
                        scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                        callback.onCancelled()
                    }

                    override fun onFailure(error: IDataAccessError?) {
                        scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                        callback.onFailure(error)
                    }

                    override fun onSuccess(db: ICcnfDatabase?) {
                        // Without a database nothing can be read or written. The permit is
                        // released and the failure is posted to the main looper, whatever thread
                        // this callback runs on.
                        if (db == null) {
                            scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                    DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))

                            val handler = Handler(Looper.getMainLooper())
                            handler.post(object : Runnable {
                                override fun run() {
                                    callback.onFailure(LocalDbNotAvailableError())
                                }
                            })
                            return
                        }
                        // Read once per request, after the database is available; a preference
                        // change during the run takes effect on the next call.
                        val config = getConfig(context)
                        // Provider data is read only when the status is ON_STEPSAPP and the caller
                        // asked for updates through enableGoogleFitUpdate; when updates are off,
                        // neither branch below runs and no synced trainings are deleted.
                        val readFromStepsApp = (StepCounterStatus.ON_STEPSAPP == config.status && enableGoogleFitUpdate)
                        // delete old data for set dates
                        val datesForTrainings = ArrayList<Date>()
                        if (readFromStepsApp) {
                            val dateToProcess = Calendar.getInstance()
                            dateToProcess.time = queryStartDate
                            val endDateForProcess = Calendar.getInstance()
                            endDateForProcess.time = queryEndDate
                            // Walks one day per pass from the start midnight while the day is not
                            // after the end. Example: Monday 00:00 to Wednesday 23:59:59.999
                            // processes Monday, Tuesday and Wednesday; Thursday 00:00 is after the
                            // end, so the loop stops.
                            while (!dateToProcess.after(endDateForProcess)) {
                                val cal = dateToProcess.time
                                val dateForCall = DateUtil.removeTime(cal)
                                val timestamp = consumptionTrainingTimestamps.get(dateForCall.time)
                                // Only stale days are collected and cleared. Fresh days keep the
                                // synced trainings already stored, which the delegate then returns
                                // like any other training.
                                if (!isCacheEntryValid(timestamp)) {
                                    // Bounds the deletion to this single day, from midnight to
                                    // 23:59:59.999.
                                    val endOfDateForTrainings = Calendar.getInstance()
                                    endOfDateForTrainings.time = dateForCall
                                    endOfDateForTrainings.set(Calendar.HOUR_OF_DAY, 23)
                                    endOfDateForTrainings.set(Calendar.MINUTE, 59)
                                    endOfDateForTrainings.set(Calendar.SECOND, 59)
                                    endOfDateForTrainings.set(Calendar.MILLISECOND, 999)
                                    datesForTrainings.add(dateForCall)
                                    // Removing the day's earlier synced trainings before the
                                    // re-read prevents the new provider values from being stored
                                    // next to the old ones as duplicates.
                                    db.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.STEPSAPP_SYNCED, dateForCall,
                                            endOfDateForTrainings.time)
                                }
                                dateToProcess.add(Calendar.DAY_OF_MONTH, 1)
                            }
                        } else if (enableGoogleFitUpdate && isFullEdition) {
                            db.deleteTrainingsOfSecondaryServer(SecondaryServerStatus.STEPSAPP_SYNCED)
                            clearTrainingsCache()
                        }

                        // get all local consumptions and trainings
                        val localCallback: IDataAccessCallback<List<IIdProvider>> = object : IDataAccessCallback<List<IIdProvider>> {

                            // Returns false, like the outer callbacks, so the provider queries and
                            // inserts run off the main thread; see the checks before each
                            // onSuccess.
                            override fun callOnSuccessFromUiThread(): Boolean {
                                return false
                            }

                            override fun onCancelled() {
                                scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                        DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                                callback.onCancelled()
                            }

                            override fun onFailure(error: IDataAccessError?) {
                                scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                        DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                                callback.onFailure(error)
                            }

                            override fun onSuccess(result: List<IIdProvider>?) {
                                // An empty list means either the provider is not the source or
                                // every requested day is still fresh; the delegate's result is
                                // then returned unchanged. The release is scheduled before the
                                // result is delivered.
                                if (datesForTrainings.isEmpty()) {
                                    scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                            DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                                    // Delivery is posted to the main looper only when the caller
                                    // wants the UI thread and this code is not already on it;
                                    // otherwise it is called directly.
                                    if (callback.callOnSuccessFromUiThread()
                                            && Looper.getMainLooper().thread !== Thread.currentThread()) {
                                        Handler(Looper.getMainLooper()).post { callback.onSuccess(result) }
                                        return
                                    }
                                    callback.onSuccess(result)
                                    return
                                }
                                val listOfTrainings = ArrayList<Training>()
                                // datesForTrainings is filled only inside the readFromStepsApp
                                // branch, so this check always holds when the list is not empty.
                                if (readFromStepsApp) {
                                    // The sport is looked up once and attached to every training
                                    // built in this run.
                                    val stepsAppSportId = appContext.getStepsAppSportId()
                                    val stepsAppSport = db.getSport(stepsAppSportId)
                                    val contentResolver: ContentResolver = context.contentResolver
                                    // Midnight of today, used after each query to choose how long
                                    // that day's cache entry stays fresh.
                                    val today = DateUtil.removeTime(Date())
                                    // One timestamp for the whole run, so all days read now share
                                    // the same base time.
                                    val currentTimestamp = System.currentTimeMillis()
                                    for (date in datesForTrainings) {
                                        val dateForCall = DateUtil.removeTime(date)
                                        val dateToProcessCalendar = Calendar.getInstance()
                                        dateToProcessCalendar.time = date
                                        val day = dateToProcessCalendar.get(Calendar.DAY_OF_MONTH)
                                        // Calendar.MONTH counts from zero, so 1 is added for the
                                        // query parameter. Example: Calendar.MONTH 0 is sent as
                                        // month=1.
                                        val month = dateToProcessCalendar.get(Calendar.MONTH) + 1
                                        val year = dateToProcessCalendar.get(Calendar.YEAR)

                                        // Builds a content URI on the provider's daily path, with
                                        // the day, month and year of this date plus an api_key
                                        // parameter as query arguments.
                                        val uriBuilder = StringBuilder()
                                                .append(ContentResolver.SCHEME_CONTENT)
                                                .append("://")
                                                .append("com.stepsappgmbh.stepsapp.contentprovider")
                                                .append("/daily")
                                                .append('?')
                                                .append("day")
                                                .append('=')
                                                .append(day)
                                                .append('&')
                                                .append("month")
                                                .append('=')
                                                .append(month)
                                                .append('&')
                                                .append("year")
                                                .append('=')
                                                .append(year)
                                                .append('&')
                                                .append("api_key")
                                                .append('=')
                                                .append("YOUR_STEPSAPP_API_KEY")
                                        var c: Cursor? = null
                                        try {
                                            // A null projection, selection and sort order request
                                            // the provider's default; only the first row is read.
                                            c = contentResolver.query(Uri.parse(uriBuilder.toString()), null, null, null, null)
                                            if (c != null && c.moveToFirst()) {
                                                // Columns are read by index (1 for kcal, 2 for step
                                                // count, 3 for speed), so this depends on the
                                                // provider's column order.
                                                val kcal = c.getDouble(1)
                                                val stepCount = c.getInt(2)
                                                var speed = c.getDouble(3)
                                                // A day with zero kcal or zero steps produces no
                                                // training, but its cache timestamp is still updated
                                                // below, so it is not queried again until the entry
                                                // expires.
                                                if (kcal > 0.0 && stepCount > 0) {
                                                    // A non-negative speed is divided by 1000, and a
                                                    // negative value is kept unchanged. Example: 4500.0
                                                    // becomes 4.5.
                                                    if (!(speed < 0.0)) {
                                                        speed /= 1000.0
                                                    }
                                                    // The creation time is now, while the training is
                                                    // filed under the day it was read for.
                                                    val trainingDate = Date()
                                                    // Built with id 0 and the step count, kcal and
                                                    // scaled speed from the cursor.
                                                    val training = Training(0, stepsAppSportId, stepCount, kcal, speed, dateForCall,
                                                            trainingDate, null)
                                                    training.sport = (stepsAppSport)
                                                    // These two flags mark the training as synced, which
                                                    // is what deleteTrainingsOfSecondaryServer with
                                                    // STEPSAPP_SYNCED matches when the day is cleared
                                                    // later.
                                                    training.secondaryServerSource = (SecondaryServerSource.FULL)
                                                    training.secondaryServerStatus = (SecondaryServerStatus.STEPSAPP_SYNCED)
                                                    listOfTrainings.add(training)
                                                }
                                            }
                                        } catch (e: IllegalStateException) {
                                            // Only IllegalStateException is caught and logged; the
                                            // loop then continues with the cache update below, so
                                            // a failed day also counts as fresh until its entry
                                            // expires.
                                            Log.e(TAG,
                                                    "Failed to read data from StepsApp", e)
                                        } finally {
                                            // The cursor is closed on every path, including when
                                            // the query returned a cursor with no rows.
                                            if (c != null) {
                                                c.close()
                                            }
                                        }
                                        // A past day is stored with the current time, which makes
                                        // it fresh for the full 18 hours. Today is stored 18 hours
                                        // minus 15 minutes in the past. Example: read at 12:00,
                                        // today's entry holds 18:15 of the previous day, the
                                        // 18-hour check still passes at 12:15, and at 12:15 plus
                                        // one millisecond the day is queried again.
                                        if (dateForCall.before(today)) {
                                            // you cannot change history (if not manually) ==> don't call again
                                            consumptionTrainingTimestamps.put(dateForCall.time, currentTimestamp)
                                        } else {
                                            // today allowed to query data of current day each 15 minutes
                                            consumptionTrainingTimestamps.put(dateForCall.time,
                                                    currentTimestamp - 18 * DateUtils.HOUR_IN_MILLIS + 15 * DateUtils.MINUTE_IN_MILLIS)
                                        }
                                    }
                                } // StepsApp query

                                // insert trainings
                                if (!listOfTrainings.isEmpty()) {
                                    // beginExclusiveTransaction returns whether a transaction was
                                    // started. The inserts run in both cases, but success is
                                    // marked and the transaction is ended only when one was
                                    // started.
                                    var transactionStarted = false
                                    try {
                                        transactionStarted = db.beginExclusiveTransaction(null)
                                        // An exception from insertTraining skips
                                        // setExclusiveTransactionSuccess, ends the transaction in
                                        // the finally block and propagates out of this callback.
                                        for (t in listOfTrainings) {
                                            db.insertTraining(t)
                                        }
                                        if (transactionStarted) {
                                            db.setExclusiveTransactionSuccess()
                                        }
                                    } finally {
                                        if (transactionStarted) {
                                            db.endExclusiveTransaction()
                                        }
                                    }
                                }

                                // return results
                                val results = ArrayList<IIdProvider>()
                                if (result != null) {
                                    results.addAll(result)
                                }
                                if (!listOfTrainings.isEmpty()) {
                                    results.addAll(listOfTrainings)
                                }
                                // The permit is released before the caller sees the result, so the
                                // next queued request can start while the caller is still handling
                                // this one.
                                scheduler.add(ReleaseSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore,
                                        DefaultDataAccessCallbackWithoutErrorCheck<Void?>()))
                                // The same delivery rule as in the empty-list path: posted to the
                                // main looper only when the caller requires the UI thread and this
                                // is another thread.
                                if (callback.callOnSuccessFromUiThread()) {
                                    // force to be executed on the UI thread
                                    if (Looper.getMainLooper().thread !== Thread.currentThread()) {
                                        val uiHandler = Handler(Looper.getMainLooper())
                                        uiHandler.post(object : Runnable {
                                            override fun run() {
                                                callback.onSuccess(results)
                                            }
                                        })
                                        return
                                    }
                                }
                                callback.onSuccess(results)
                            }
                        }
                        // The deletions above have already run when the delegate is asked, so
                        // stale days' old synced trainings are removed from the database before
                        // the delegate reads it.
                        this@StepCounterDataAccess.delegateDataAccess.getAllConsumptionsAndTrainings(context, appContext, localCallback,
                                startDate, endDate, currentWeight, enableGoogleFitUpdate, createDummiesForUnknownFoods)
                    }
                }
                // The database is obtained through the data access of appContext, not directly
                // from the delegate.
                appContext.getDataAccess().getInternalDatabaseAccess(activity, dbCallback)
            }
        }
        // Entry point of the chain: nothing above runs until the scheduler executes this acquire
        // task and hands the permit to semaphoreCallback.
        scheduler.add(AcquireSemaphoreTask<Void>(activity, consumptionsTrainingsSemaphore, semaphoreCallback))
    }

    /**
     * Day summaries are passed on unchanged; the step trainings added by
     * getAllConsumptionsAndTrainings are not merged into them by this wrapper.
     */
    override fun getAllDaySummaries(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<DaySummary>>,
            startDate: Date?, endDate: Date?) {
        this.delegateDataAccess.getAllDaySummaries(activity, callback, startDate, endDate)
    }

    override fun getAllEventsAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>) {
        this.delegateDataAccess.getAllEventsAsCursor(activity, callback)
    }

    override fun getAllFoodCategories(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>) {
        this.delegateDataAccess.getAllFoodCategories(activity, callback)
    }

    override fun getAllFoodNamesAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>,
            whereClause: String?) {
        this.delegateDataAccess.getAllFoodNamesAsCursor(activity, callback, whereClause)
    }

    override fun getAllJobActivities(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<JobActivity>>,
            startDate: Date?, endDate: Date?) {
        this.delegateDataAccess.getAllJobActivities(activity, callback, startDate, endDate)
    }

    override fun getAllSportsCategories(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Category>>) {
        this.delegateDataAccess.getAllSportsCategories(activity, callback)
    }

    override fun getAllUserDefinedFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>,
            ignoreDeleted: Boolean) {
        this.delegateDataAccess.getAllUserDefinedFoods(activity, callback, ignoreDeleted)
    }

    override fun getAllUserDefinedSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>,
            ignoreDeleted: Boolean) {
        this.delegateDataAccess.getAllUserDefinedSports(activity, callback, ignoreDeleted)
    }

    override fun getAllWeightsAsCursor(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Cursor>) {
        this.delegateDataAccess.getAllWeightsAsCursor(activity, callback)
    }

    override fun getChildrenForFoodCategory(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Category>>, parentId: Long) {
        this.delegateDataAccess.getChildrenForFoodCategory(activity, callback, parentId)
    }

    override fun getChildrenForSportsCategory(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Category>>, parentId: Long) {
        this.delegateDataAccess.getChildrenForSportsCategory(activity, callback, parentId)
    }

    override fun getClosestEventAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>,
            date: Date?, type: EventTypes?) {
        this.delegateDataAccess.getClosestEventAfter(activity, callback, date, type)
    }

    override fun getClosestEventBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>,
            date: Date?, type: EventTypes?) {
        this.delegateDataAccess.getClosestEventBefore(activity, callback, date, type)
    }

    override fun getClosestEventsAfter(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<Map<Date, Event>>, dates: Set<Date>?, type: EventTypes?) {
        this.delegateDataAccess.getClosestEventsAfter(activity, callback, dates, type)
    }

    override fun getClosestEventsBefore(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<Map<Date, Event>>, dates: Set<Date>?, type: EventTypes?) {
        this.delegateDataAccess.getClosestEventsBefore(activity, callback, dates, type)
    }

    override fun getClosestWeightAfter(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>,
            date: Date?) {
        this.delegateDataAccess.getClosestWeightAfter(activity, callback, date)
    }

    override fun getClosestWeightBefore(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>,
            date: Date?) {
        this.delegateDataAccess.getClosestWeightBefore(activity, callback, date)
    }

    override fun getClosestWeightsAfter(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<Map<Date, BodyWeight>>, dates: Set<Date>?) {
        this.delegateDataAccess.getClosestWeightsAfter(activity, callback, dates)
    }

    override fun getClosestWeightsBefore(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<Map<Date, BodyWeight>>, dates: Set<Date>?) {
        this.delegateDataAccess.getClosestWeightsBefore(activity, callback, dates)
    }

    override fun getConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Consumption>, id: Long) {
        this.delegateDataAccess.getConsumption(activity, callback, id)
    }

    override fun getDaySummaryForDate(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<DaySummary>, date: Date?) {
        this.delegateDataAccess.getDaySummaryForDate(activity, callback, date)
    }

    override fun getEventByDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>,
            date: Date?, type: EventTypes?, useCache: Boolean) {
        this.delegateDataAccess.getEventByDate(activity, callback, date, type, useCache)
    }

    override fun getEventsByDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Map<Date, Event>>,
            dates: Set<Date>?, type: EventTypes?, useCache: Boolean) {
        this.delegateDataAccess.getEventsByDates(activity, callback, dates, type, useCache)
    }

    override fun getEventsFromToDates(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Event>>,
            startDate: Date?, endDate: Date?, type: EventTypes?) {
        this.delegateDataAccess.getEventsFromToDates(activity, callback, startDate, endDate, type)
    }

    override fun getEventsNumberToDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Event>>,
            endDate: Date?, numEntries: Int, type: EventTypes?) {
        this.delegateDataAccess.getEventsNumberToDate(activity, callback, endDate, numEntries, type)
    }

    override fun getExactAndSimilarFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>,
            searchText: String?, ean: String?) {
        this.delegateDataAccess.getExactAndSimilarFoods(activity, callback, searchText, ean)
    }

    override fun getFavoriteFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>,
            permittedIdRanges: Collection<IdRange>?, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getFavoriteFoods(activity, callback, permittedIdRanges, ignoreDeleted)
    }

    override fun getFavoriteSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>,
            ignoreDeleted: Boolean) {
        this.delegateDataAccess.getFavoriteSports(activity, callback, ignoreDeleted)
    }

    override fun getFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Food>, id: Long,
            useCache: Boolean) {
        this.delegateDataAccess.getFood(activity, callback, id, useCache)
    }

    override fun getFoodCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Category>,
            id: Long) {
        this.delegateDataAccess.getFoodCategory(activity, callback, id)
    }

    override fun getFoodPagingSize(): Int {
        return delegateDataAccess.getFoodPagingSize()
    }

    override fun getFoods(context: Context?, appContext: ICcnfAppContext?, callback: IDataAccessCallback<Map<Long, Food>>,
            ids: List<Long>?, useCache: Boolean) {
        delegateDataAccess.getFoods(context, appContext, callback, ids, useCache)
    }

    override fun getFoodsForBarcode(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Food>>, ean: String?, permittedIdRanges: Collection<IdRange>?,
            ignoreDeleted: Boolean, startFrom: Int) {
        this.delegateDataAccess.getFoodsForBarcode(activity, callback, ean, permittedIdRanges, ignoreDeleted, startFrom)
    }

    override fun getFoodsForCategory(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Food>>, categoryId: Long, permittedIdRanges: Collection<IdRange>?,
            ignoreDeleted: Boolean, startFrom: Int) {
        this.delegateDataAccess.getFoodsForCategory(activity, callback, categoryId, permittedIdRanges, ignoreDeleted, startFrom)
    }

    override fun getFoodsThatMatch(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Food>>, searchText: String?, categoryId: Long,
            permittedIdRanges: Collection<IdRange>?, permittedIdRangesFavorites: Collection<IdRange>,
            ignoreDeleted: Boolean, words4Raw: List<String>?, startFrom: Int) {
        this.delegateDataAccess.getFoodsThatMatch(activity, callback, searchText, categoryId, permittedIdRanges, permittedIdRangesFavorites,
                ignoreDeleted, words4Raw, startFrom)
    }

    override fun getFoodsThatMatchFuzzy(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Food>>, searchText: String?, permittedIdRanges: Collection<IdRange>?,
            ignoreDeleted: Boolean) {
        this.delegateDataAccess.getFoodsThatMatchFuzzy(activity, callback, searchText, permittedIdRanges, ignoreDeleted)
    }

    /**
     * Passes straight to the delegate, whereas getAllConsumptionsAndTrainings gets its database
     * through appContext.getDataAccess().
     */
    override fun getInternalDatabaseAccess(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<ICcnfDatabase>) {
        delegateDataAccess.getInternalDatabaseAccess(activity, callback)
    }

    /**
     * This is the delegate's scheduler, so another wrapper around this object queues its tasks in
     * that same scheduler.
     */
    override fun getInternalScheduler(): DataAccessScheduler {
        return scheduler
    }

    override fun getJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<JobActivity>,
            date: Date?) {
        this.delegateDataAccess.getJobActivity(activity, callback, date)
    }

    override fun getLatestEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>,
            type: EventTypes?) {
        this.delegateDataAccess.getLatestEvent(activity, callback, type)
    }

    override fun getLatestWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>) {
        this.delegateDataAccess.getLatestWeight(activity, callback)
    }

    override fun getMostRecentConsumption(activity: AbstractCalneNiaActivity<*>, callback: IDataAccessCallback<Consumption>,
            foodId: Long) {
        this.delegateDataAccess.getMostRecentConsumption(activity, callback, foodId)
    }

    override fun getNextFreeFoodId(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>) {
        this.delegateDataAccess.getNextFreeFoodId(activity, callback)
    }

    override fun getNextFreeSportId(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>) {
        this.delegateDataAccess.getNextFreeSportId(activity, callback)
    }

    override fun getNumberOfFoodsForCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>,
            categoryId: Long, addWhereClause: String?, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getNumberOfFoodsForCategory(activity, callback, categoryId, addWhereClause, ignoreDeleted)
    }

    override fun getNumberOfFoodsThatMatch(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>,
            searchText: String?, addWhereClause: String?, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getNumberOfFoodsThatMatch(activity, callback, searchText, addWhereClause, ignoreDeleted)
    }

    override fun getNumberOfRecipes(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Int>) {
        this.delegateDataAccess.getNumberOfRecipes(activity, callback)
    }

    override fun getOldestEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Event>,
            type: EventTypes?) {
        this.delegateDataAccess.getOldestEvent(activity, callback, type)
    }

    override fun getOldestWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>) {
        this.delegateDataAccess.getOldestWeight(activity, callback)
    }

    override fun getPortionsForFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Portion>>,
            foodId: Long) {
        this.delegateDataAccess.getPortionsForFood(activity, callback, foodId)
    }

    override fun getPrivateFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>) {
        this.delegateDataAccess.getPrivateFoods(activity, callback)
    }

    override fun getRecentlyUsedFoods(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Food>>,
            order: RecentlyUsedOrder?, searchLength: RecentlyUsedSearchLength?) {
        this.delegateDataAccess.getRecentlyUsedFoods(activity, callback, order, searchLength)
    }

    override fun getRecentlyUsedSports(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Sport>>,
            order: RecentlyUsedOrder?, searchLength: RecentlyUsedSearchLength?) {
        this.delegateDataAccess.getRecentlyUsedSports(activity, callback, order, searchLength)
    }

    override fun getRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<RecipeData>,
            id: Long) {
        this.delegateDataAccess.getRecipeData(activity, callback, id)
    }

    override fun getSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Sport>, id: Long,
            useCache: Boolean) {
        this.delegateDataAccess.getSport(activity, callback, id, useCache)
    }

    override fun getSportsCategory(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Category>,
            id: Long) {
        this.delegateDataAccess.getSportsCategory(activity, callback, id)
    }

    override fun getSportsForCategory(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Sport>>, categoryId: Long, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getSportsForCategory(activity, callback, categoryId, ignoreDeleted)
    }

    override fun getSportsThatMatch(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Sport>>, searchText: String?, categoryId: Long, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getSportsThatMatch(activity, callback, searchText, categoryId, ignoreDeleted)
    }

    override fun getSportsThatMatchFuzzy(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Sport>>, searchText: String?, ignoreDeleted: Boolean) {
        this.delegateDataAccess.getSportsThatMatchFuzzy(activity, callback, searchText, ignoreDeleted)
    }

    override fun getTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Training>, id: Long) {
        this.delegateDataAccess.getTraining(activity, callback, id)
    }

    override fun getVirtualFoodFromRecipe(context: Context?, appContext: ICcnfAppContext?,
            callback: IDataAccessCallback<Food>, id: Long, cacheOnly: Boolean) {
        delegateDataAccess.getVirtualFoodFromRecipe(context, appContext, callback, id, cacheOnly)
    }

    override fun getVirtualPortionsFromRecipe(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<Portion>>, id: Long, cacheOnly: Boolean) {
        this.delegateDataAccess.getVirtualPortionsFromRecipe(activity, callback, id, cacheOnly)
    }

    override fun getWeightByDate(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<BodyWeight>,
            date: Date?, useCache: Boolean) {
        this.delegateDataAccess.getWeightByDate(activity, callback, date, useCache)
    }

    override fun getWeightsByDates(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<Map<Date, BodyWeight>>, dates: Set<Date>?,
            useCache: Boolean) {
        this.delegateDataAccess.getWeightsByDates(activity, callback, dates, useCache)
    }

    override fun getWeightsFromToDates(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<BodyWeight>>, startDate: Date?, endDate: Date?) {
        this.delegateDataAccess.getWeightsFromToDates(activity, callback, startDate, endDate)
    }

    override fun getWeightsNumberToDate(activity: AbstractCalneNiaActivity<*>?,
            callback: IDataAccessCallback<List<BodyWeight>>, endDate: Date?, numEntries: Int) {
        this.delegateDataAccess.getWeightsNumberToDate(activity, callback, endDate, numEntries)
    }

    override fun insertBarcode(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: BarcodeAssignment, ignoreDuplicate: Boolean) {
        this.delegateDataAccess.insertBarcode(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: Consumption) {
        this.delegateDataAccess.insertConsumption(activity, callback, entry)
    }

    override fun insertConsumptions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Long>>,
            entries: List<Consumption>?) {
        this.delegateDataAccess.insertConsumptions(activity, callback, entries)
    }

    override fun insertEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: Event) {
        this.delegateDataAccess.insertEvent(activity, callback, entry)
    }

    override fun insertFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: Food, ean: String?, isFromRecipe: Boolean) {
        this.delegateDataAccess.insertFood(activity, callback, entry, ean, isFromRecipe)
    }

    override fun insertFoodFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: Favorite, ignoreDuplicate: Boolean) {
        this.delegateDataAccess.insertFoodFavorite(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: JobActivity) {
        this.delegateDataAccess.insertJobActivity(activity, callback, entry)
    }

    override fun insertListFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: Favorite, ignoreDuplicate: Boolean) {
        this.delegateDataAccess.insertListFavorite(activity, callback, entry, ignoreDuplicate)
    }

    override fun insertPortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: Portion) {
        this.delegateDataAccess.insertPortion(activity, callback, entry)
    }

    override fun insertPortions(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<List<Long>>,
            entries: List<Portion>?) {
        this.delegateDataAccess.insertPortions(activity, callback, entries)
    }

    override fun insertRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: RecipeData, insertIngredientData: Boolean) {
        this.delegateDataAccess.insertRecipeData(activity, callback, entry, insertIngredientData)
    }

    override fun insertSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: Sport) {
        this.delegateDataAccess.insertSport(activity, callback, entry)
    }

    override fun insertSportsFavorite(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Boolean>,
            entry: Favorite, ignoreDuplicate: Boolean) {
        this.delegateDataAccess.insertSportsFavorite(activity, callback, entry, ignoreDuplicate)
    }

    /**
     * Trainings inserted through here do not touch consumptionTrainingTimestamps; the provider is
     * consulted only from getAllConsumptionsAndTrainings.
     */
    override fun insertTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: Training) {
        this.delegateDataAccess.insertTraining(activity, callback, entry)
    }

    /**
     * Passed on unchanged, like insertTraining; the per-day timestamps stay as they are.
     */
    override fun insertTrainings(context: Context?, appContext: ICcnfAppContext?,
            callback: IDataAccessCallback<List<Long>>, entries: List<Training>?) {
        delegateDataAccess.insertTrainings(context, appContext, callback, entries)
    }

    override fun insertWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Long>,
            entry: BodyWeight) {
        this.delegateDataAccess.insertWeight(activity, callback, entry)
    }

    /**
     * Only the key that getStepCounterConfig reads is handled; other keys and a null key are
     * ignored. Clearing the timestamps and dropping the config makes the next read load the new
     * status and treat every day as stale.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if ("stepCounterTransferStatus" == key) {
            clearTrainingsCache()
            config = null
        }
    }

    override fun updateConsumption(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: Consumption) {
        this.delegateDataAccess.updateConsumption(activity, callback, entry)
    }

    override fun updateEvent(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Event) {
        this.delegateDataAccess.updateEvent(activity, callback, entry)
    }

    override fun updateFood(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Food) {
        this.delegateDataAccess.updateFood(activity, callback, entry)
    }

    override fun updateJobActivity(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: JobActivity) {
        this.delegateDataAccess.updateJobActivity(activity, callback, entry)
    }

    override fun updatePortion(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: Portion) {
        this.delegateDataAccess.updatePortion(activity, callback, entry)
    }

    override fun updateRecipeData(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: RecipeData, updateIngredientData: Boolean) {
        this.delegateDataAccess.updateRecipeData(activity, callback, entry, updateIngredientData)
    }

    override fun updateSport(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>, entry: Sport) {
        this.delegateDataAccess.updateSport(activity, callback, entry)
    }

    /**
     * Passed on unchanged. A synced training that keeps its STEPSAPP_SYNCED status is deleted and
     * rebuilt from provider data when its day is next read as stale.
     */
    override fun updateTraining(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: Training) {
        this.delegateDataAccess.updateTraining(activity, callback, entry)
    }

    override fun updateWeight(activity: AbstractCalneNiaActivity<*>?, callback: IDataAccessCallback<Void>,
            entry: BodyWeight) {
        this.delegateDataAccess.updateWeight(activity, callback, entry)
    }

    companion object {

        /**
         * Log tag for the provider read failure logged in getAllConsumptionsAndTrainings.
         */
        private val TAG: String = StepCounterDataAccess::class.java.getName()
    }
}
