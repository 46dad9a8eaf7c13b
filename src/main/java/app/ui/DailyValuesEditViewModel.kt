/*
 * Holds the editable state of one day's daily values, mood and comment, and writes the changes
 * back through the activity's data access. A display date in the extras puts it in edit mode.
 * Every LiveData is mirrored into the SavedStateHandle by forever-observers and read back on
 * construction. commitChanges compares current values with the originals and builds three lists.
 * processQueue then writes them one item at a time, and each success callback calls it again until
 * the lists are empty and the activity finishes. Mood and comment are saved apart from the values,
 * by looking up the day's JobActivity and then inserting or updating it.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValuesEditEntryActivity
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.JobActivityRate
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig

class DailyValuesEditViewModel(
    application: Application,
    private val extras: Bundle?,
    private val savedState: SavedStateHandle,
    prefs: CcnfPreferences
) : AndroidViewModel(application) {

    private companion object

    /**
     * While true, saveJobActivity returns without saving. restoreMoodAndComment raises it only
     * around its own two assignments.
     */
    private var suppressCallbacks = false

    /**
     * Position i in currentValues belongs to configs[i]. The config's index field, not i, is
     * matched against DailyValue.index.
     */
    val configs: List<DailyValueConfig> = prefs.getAllDailyValueConfigsSorted(getApplication())

    /**
     * True only when initDisplayDate found a display date or saved state restored true.
     */
    private val _editMode = MutableLiveData<Boolean>(false)
    val editMode: LiveData<Boolean> get() = _editMode

    /**
     * Only mirrored into and restored from saved state; no other shown code reads it.
     */
    private val originalDate = MutableLiveData<DateNoTime?>()

    private val _currentDate = MutableLiveData<DateNoTime?>()
    /**
     * Exposed as mutable so the screen can change the day. commitChanges writes every value under
     * this date, so changing it moves existing entries to the new date.
     */
    val currentDate: MutableLiveData<DateNoTime?> get() = _currentDate

    // null = list not yet loaded; otherwise the loaded list (empty = no existing entries)
    private var originalValues = MutableLiveData<List<DailyValue>?>()

    /**
     * rebuildCurrentValues and state restore replace the whole array. setValueAt writes elements
     * in place without setting value again, so observers of currentValues are not notified of
     * those edits.
     */
    private val _currentValues = MutableLiveData<Array<Double?>>(arrayOfNulls(configs.size))
    val currentValues: LiveData<Array<Double?>> get() = _currentValues

    private val _moodId = MutableLiveData<Int?>(null)
    val moodId: LiveData<Int?> get() = _moodId

    private val _comment = MutableLiveData<String?>(null)
    val comment: LiveData<String?> get() = _comment

    /**
     * The order matters. The extras set the defaults first, saved state then overrides them, and
     * only after that do the observers start copying values into saved state.
     */
    init {
        initDisplayDate()
        initLiveDataFromState()
        initInternalObservers()
    }

    /** Takes the daily values from the database as the originals, once, in edit mode. */
    fun onDailyValuesLoaded(dailyValuesDb: List<DailyValue>) {
        // The non-null assertion holds because initDisplayDate always sets editMode. The originals
        // are taken only on the first load in edit mode. If restored state already holds
        // originals, a new database load is ignored and the restored edits stay.
        if (_editMode.value!! && originalValues.value == null) {
            originalValues.value = dailyValuesDb
            rebuildCurrentValues()
        }
    }

    /** Rebuild _currentValues from originalValues whenever the latter changes. */
    private fun rebuildCurrentValues() {
        // Maps values by config index; entries whose index matches no config are dropped. For
        // example, with config indices [3, 7] and originals [{index 7, value 2.5}], the result is
        // [null, 2.5]. If two originals share an index, associate keeps the last one.
        val v = arrayOfNulls<Double>(configs.size)
        val orig = originalValues.value
        if (orig != null && orig.isNotEmpty()) {
            val map = orig.associate { it.index to it.value }
            for (i in configs.indices) {
                v[i] = map[configs[i].index]
            }
        }
        _currentValues.value = v
    }

    /** Sets a new mood and saves it together with the comment. */
    fun commitMood(moodIndex: Int, activity: DailyValuesEditEntryActivity) {
        // The mood is set first, so saveJobActivity sees it together with the current comment.
        _moodId.value = moodIndex
        saveJobActivity(activity)
    }

    /** Sets a new free-text comment and saves it together with the mood. */
    fun commitComment(comment: String, activity: DailyValuesEditEntryActivity) {
        _comment.value = comment
        saveJobActivity(activity)
    }

    private fun saveJobActivity(activity: DailyValuesEditEntryActivity) {
        if (suppressCallbacks) return
        // All three of date, comment and mood must be present. Committing a mood before any
        // comment exists therefore saves nothing, and the same holds the other way round.
        val cd = _currentDate.value ?: return
        val c = _comment.value ?: return
        val m = _moodId.value ?: return
        // The day's JobActivity is fetched first; the callback then decides between insert and
        // update.
        activity.appContext.dataAccess.getJobActivity(
            activity,
            JobActivitySaveCallback(cd, activity, c, m),
            cd
        )
    }

    /**
     * Records a value change for the config at [position].
     * Returns `true` on success (valid index), `false` if position is out of range.
     */
    fun setValueAt(position: Int, value: Double?): Boolean {
        // Returns false for a position outside configs, such as -1 or configs.size, and leaves the
        // values untouched.
        if (position < 0 || position >= configs.size) return false
        // Compares the boxed Doubles by value, so setting 2.5 over 2.5 writes nothing.
        if (value != _currentValues.value!![position]) {
            _currentValues.value!![position] = value
        }
        return true
    }

    /** Persists all value differences to the database. */
    fun commitChanges(activity: DailyValuesEditEntryActivity) {
        val toBeAdded = ArrayList<DailyValue>()
        val toBeUpdated = ArrayList<DailyValue>()
        val toBeDeleted = ArrayList<DailyValue>()

        // With no date, the method returns before processQueue, so the activity is not finished
        // either.
        val cd = _currentDate.value ?: return  // no date → nothing to commit

        for (i in configs.indices) {
            val cfgIndex = configs[i].index
            // Originals are matched by config index. Originals whose index no config has are never
            // added to any list.
            val existing = originalValues.value?.firstOrNull { it.index == cfgIndex }
            val current = _currentValues.value!![i]

            // No original plus a value gives an insert, and an original with a cleared value gives
            // a delete. An original whose value or date differs is updated with the new date and
            // value. For example, an original 2.5 on day D and a current 3.0 on day D gives an
            // update; 2.5 on D moved to day E also gives an update.
            when {
                existing == null -> {
                    if (current != null) {
                        toBeAdded += DailyValue(date = cd, index = cfgIndex, value = current)
                    }
                }
                current == null -> {
                    toBeDeleted += existing
                }
                // An original with a null date never matches cd's time, so it is always updated.
                current != existing.value || existing.date?.getTime() != cd.getTime() -> {
                    toBeUpdated += existing.copy(date = cd, value = current)
                }
            }
        }

        processQueue(activity, toBeAdded, toBeUpdated, toBeDeleted)
    }

    /** Deletes all original DailyValue entries (edit-mode only). */
    fun deleteAllEntries(activity: DailyValuesEditEntryActivity) {
        // Outside edit mode the method does nothing and the activity stays open.
        if (_editMode.value != true) return

        val toBeAdded   = ArrayList<DailyValue>()
        val toBeUpdated = ArrayList<DailyValue>()
        val toBeDeleted = ArrayList<DailyValue>()

        val orig = originalValues.value
        // If the originals were never loaded, the delete list stays empty and processQueue
        // finishes the activity at once.
        if (orig != null) {
            toBeDeleted += orig
        }

        processQueue(activity, toBeAdded, toBeUpdated, toBeDeleted)
    }

    /**
     * Sets mood and comment without writing them to the database, unlike commitMood and
     * commitComment.
     */
    fun restoreMoodAndComment(moodIndex: Int, comment: String) {
        suppressCallbacks = true
        _moodId.value = moodIndex
        _comment.value = comment
        suppressCallbacks = false
    }

    // -----------------------------------------------------------------------
    // Internal helpers
    // -----------------------------------------------------------------------

    private fun processQueue(
        activity: DailyValuesEditEntryActivity,
        toBeAdded: ArrayList<DailyValue>,
        toBeUpdated: ArrayList<DailyValue>,
        toBeDeleted: ArrayList<DailyValue>
    ) {
        // Each call takes one item off the front of a list, which the callback holds, so the lists
        // shrink as the chain runs. All inserts run before any update, and all updates before any
        // delete. If a call fails, handleDataAccessError is called and the chain stops: the
        // remaining items are not written and the activity is not finished.
        if (toBeAdded.isNotEmpty()) {
            activity.appContext.dataAccess.insertDailyValue(
                activity,
                EntryInsertCallback(activity, toBeAdded, toBeUpdated, toBeDeleted),
                toBeAdded.removeAt(0)
            )
            return
        } else if (toBeUpdated.isNotEmpty()) {
            activity.appContext.dataAccess.updateDailyValue(
                activity,
                EntryUpdateCallback(activity, toBeUpdated, toBeDeleted),
                toBeUpdated.removeAt(0)
            )
            return
        } else if (toBeDeleted.isNotEmpty()) {
            // The item is removed before the call because the delete needs its date and index.
            val dv = toBeDeleted.removeAt(0)
            activity.appContext.dataAccess.deleteDailyValue(
                activity,
                EntryDeleteCallback(activity, toBeDeleted),
                dv.date,
                dv.index
            )
            return
        } else {
            // Reached only when all three lists are empty, either at the start or after the last
            // callback.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    private fun initInternalObservers() {
        _editMode.observeForever   { v -> savedState["isEditModeCandidate"]        = v }
        // Dates are stored as their time in milliseconds, with -1 standing for null, because
        // initLiveDataFromState reads them back as Long.
        originalDate.observeForever { d -> savedState["origDateCandidate"]          = if (d != null) d.getTime() else -1L }
        _currentDate.observeForever { d -> savedState["curDateCandidate"]           = if (d != null) d.getTime() else -1L }
        originalValues.observeForever { v ->
            savedState["origDailyValuesCandidate"] = v
            // The first load, handled in onDailyValuesLoaded, replaces the current values with the
            // stored ones.
        }
        _currentValues.observeForever { v -> savedState["curValuesCandidate"]       = v }
        _moodId.observeForever     { v -> savedState["moodIdCandidate"]             = v }
        _comment.observeForever    { v -> savedState["commentCandidate"]            = v }
    }

    private fun initLiveDataFromState() {
        // Keys missing from saved state leave the values set from the extras in place.
        savedState.get<Boolean>("isEditModeCandidate")?.let { _editMode.value = it }

        savedState.get<Long>("origDateCandidate")?.let { timeValue ->
            originalDate.value = if (timeValue >= 0) DateNoTime(timeValue) else null
        }

        // A missing key or -1 keeps the extras date, or today if none was set.
        val curDateTime = savedState.get<Long>("curDateCandidate") ?: -1L
        if (curDateTime >= 0) {
            _currentDate.value = DateNoTime(curDateTime)
        } else if (_currentDate.value == null) {
            _currentDate.value = DateNoTime()
        }

        // An absent key restores null, which keeps the "not yet loaded" state so
        // onDailyValuesLoaded still accepts the database load.
        originalValues.value = savedState.get<List<DailyValue>>("origDailyValuesCandidate")

        savedState.get<Array<Double?>>("curValuesCandidate")?.let {
            _currentValues.value = it
        } ?: run {
            _currentValues.value = arrayOfNulls(configs.size)
        }

        savedState.get<Int>("moodIdCandidate")?.let { _moodId.value = it }
        savedState.get<String>("commentCandidate")?.let { _comment.value = it }
    }

    private fun initDisplayDate() {
        val timeValue = extras?.getLong("extraDisplayDate")

        // A display date means an existing day is being edited; otherwise a new entry starts on
        // today's date with no originals.
        if (timeValue != null) {
            _editMode.value = true
            originalDate.value = DateNoTime(timeValue)
            _currentDate.value = originalDate.value
        } else {
            _editMode.value = false
            originalDate.value = null
            _currentDate.value = DateNoTime()
        }
    }

    // -----------------------------------------------------------------------
    // Nested callback classes
    // -----------------------------------------------------------------------

    private class JobActivitySaveCallback(
        private val date: DateNoTime,
        private val activity: DailyValuesEditEntryActivity,
        private val comment: String,
        private val moodId: Int
    ) : IDataAccessCallback<JobActivity> {

        /**
         * Returns false, unlike the entry callbacks, so onSuccess is not requested on the UI
         * thread.
         */
        override fun callOnSuccessFromUiThread(): Boolean = false

        override fun onSuccess(result: JobActivity?) {
            saveJobActivity(result)
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        /**
         * A cancelled lookup saves neither mood nor comment.
         */
        override fun onCancelled() {}

        private fun saveJobActivity(jobActivity: JobActivity?) {
            // No JobActivity exists for the day yet, so a new one with rate NONE is created to
            // carry the mood and comment.
            if (jobActivity == null) {
                val ja = JobActivity(JobActivityRate.NONE.id, date)
                ja.setComment(comment)
                ja.setMoodId(moodId)
                activity.appContext.dataAccess.insertJobActivity(
                    activity,
                    DefaultDataAccessCallbackWithErrorCheck<Long>(
                        activity,
                        activity.appContext.supportConfig
                    ),
                    ja
                )
            } else {
                jobActivity.setComment(comment)
                jobActivity.setMoodId(moodId)
                activity.appContext.dataAccess.updateJobActivity(
                    activity,
                    DefaultDataAccessCallbackWithErrorCheck<Void>(
                        activity,
                        activity.appContext.supportConfig
                    ),
                    jobActivity
                )
            }
        }
    }

    /**
     * Declared inner so its success path can call the outer processQueue.
     */
    private inner class EntryInsertCallback(
        private val activity: DailyValuesEditEntryActivity,
        private val toBeAdded: ArrayList<DailyValue>,
        private val toBeUpdated: ArrayList<DailyValue>,
        private val toBeDeleted: ArrayList<DailyValue>
    ) : IDataAccessCallback<Long> {

        /**
         * Success runs on the UI thread, so the follow-up processQueue, and in the end setResult
         * and finish, run there too.
         */
        override fun callOnSuccessFromUiThread(): Boolean = true

        override fun onSuccess(result: Long?) {
            onInserted(result)
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {}

        /**
         * The new id is not used; the method only moves on to the next queued item.
         */
        fun onInserted(newId: Long?) {
            processQueue(activity, toBeAdded, toBeUpdated, toBeDeleted)
        }
    }

    private inner class EntryUpdateCallback(
        private val activity: DailyValuesEditEntryActivity,
        private val toBeUpdated: ArrayList<DailyValue>,
        private val toBeDeleted: ArrayList<DailyValue>
    ) : IDataAccessCallback<Void> {

        override fun callOnSuccessFromUiThread(): Boolean = true

        override fun onSuccess(result: Void?) {
            onUpdated(result)
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {}

        fun onUpdated(result: Void?) {
            // Passes a new empty insert list, since updates only start after all inserts are done.
            processQueue(activity, ArrayList(), toBeUpdated, toBeDeleted)
        }
    }

    private inner class EntryDeleteCallback(
        private val activity: DailyValuesEditEntryActivity,
        private val toBeDeleted: ArrayList<DailyValue>
    ) : IDataAccessCallback<Void> {

        override fun callOnSuccessFromUiThread(): Boolean = true

        override fun onSuccess(result: Void?) {
            onDeleted(result)
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {}

        fun onDeleted(result: Void?) {
            // Deletes come last, so both of the other lists are passed empty.
            processQueue(activity, ArrayList(), ArrayList(), toBeDeleted)
        }
    }
}
