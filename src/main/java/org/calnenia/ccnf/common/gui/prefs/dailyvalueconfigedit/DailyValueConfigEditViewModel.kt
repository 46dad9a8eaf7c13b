/*
 * Backs a screen that adds, edits or deletes one DailyValueConfig entry stored in CcnfPreferences.
 * On construction it restores the editable fields from SavedStateHandle, then registers observers
 * that copy every later change back into the handle, and then reads the extras to choose add or
 * edit mode and load the entry. Restoring comes before loading so that a restored name is not
 * replaced. Results reach the UI only through snackbarMessage and finishSignal. Save and delete
 * post finishSignal 0 on success, and errors that end the screen post the short snackbar duration
 * instead.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit

import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.nispok.snackbar.Snackbar
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.android.common.util.livedata.toSingleEvent
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig

class DailyValueConfigEditViewModel(
    application: Application,
    private val extrasBundle: Bundle?,
    private val state: SavedStateHandle,
    private val prefs: CcnfPreferences
) : AndroidViewModel(application) {
    private val snackbarMessageInternal = MutableLiveData<String?>(null)
    val snackbarMessage: LiveData<String?> = snackbarMessageInternal.toSingleEvent()
    /**
     * Starts at -1; the code only ever posts 0 or the short snackbar duration.
     */
    private val finishSignalInternal = MutableLiveData<Long>(-1)
    val finishSignal: LiveData<Long> = finishSignalInternal.toSingleEvent()
    /**
     * Public and mutable so the data-bound layout can write to it; initInternalObservers mirrors
     * each change into state.
     */
    val isEditMode = MutableLiveData<Boolean>(DEFAULT_IS_EDIT_MODE)
    val index = MutableLiveData<Int>(DEFAULT_INDEX)
    val name = MutableLiveData<String>(DEFAULT_NAME)
    val unit = MutableLiveData<String>(DEFAULT_UNIT)

    init {
        initLiveDataFromState()
        initInternalObservers()
        // Must run after initLiveDataFromState so its DEFAULT_NAME check sees any restored name.
        readConfigToEditFromPrefs()
    }

    private fun initLiveDataFromState() {
        isEditMode.value = state[KEY_IS_EDIT_MODE] ?: DEFAULT_IS_EDIT_MODE
        index.value = state[KEY_INDEX] ?: DEFAULT_INDEX
        name.value = state[KEY_NAME] ?: DEFAULT_NAME
        unit.value = state[KEY_UNIT] ?: DEFAULT_UNIT
    }

    private fun initInternalObservers() {
        // observeForever has no lifecycle owner, so these observers stay registered for the view
        // model's lifetime; each also fires at once with the current value.
        isEditMode.observeForever { editMode: Boolean -> state[KEY_IS_EDIT_MODE] = editMode }
        index.observeForever { index: Int -> state[KEY_INDEX] = index }
        name.observeForever { name: String -> state[KEY_NAME] = name }
        unit.observeForever { unit: String -> state[KEY_UNIT] = unit }
    }

    private fun getNextFreeIndex(configs: List<DailyValueConfig>): Int {
        // Example: indexes 0, 2 and 5 give 6, and an empty list gives 0. Gaps left by deleted
        // entries are not reused.
        return (configs.map { it.index }.toList().maxOrNull() ?: -1) + 1
    }

    private fun readConfigToEditFromPrefs() {
        // Null extras or a missing key both mean add mode.
        if (extrasBundle?.containsKey("extraIndex") != true) {
            // no index to edit selected
            isEditMode.value = false
            return
        }
        // If the key holds a non-Int value, getInt returns -1, which the next check rejects.
        val editIndex: Int = extrasBundle.getInt("extraIndex", -1)
        index.value = editIndex
        isEditMode.value = true
        val app: Application = getApplication()
        if (editIndex < 0) {
            snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_edit_invalid_index, editIndex)
            finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
            return
        }
        val existingConfigs: List<DailyValueConfig> = prefs.getAllDailyValueConfigs(app)
        val configToEdit: DailyValueConfig? = existingConfigs.firstOrNull { config: DailyValueConfig -> config.index == editIndex }
        if (configToEdit === null) {
            snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_edit_missing_config, editIndex)
            finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
            return
        }
        // don't overwrite, if there is state saved already
        if (name.value == DEFAULT_NAME) {
            name.value = configToEdit.name
            unit.value = configToEdit.unit
        }
    }

    /**
     * Validates the name, limits adding to 10 entries, picks the index and writes with
     * setDailyValueConfig.
     */
    fun pressedSaveButton(view: View) {
        val app: Application = getApplication()
        KeyboardUtil.hideKeyboard(app, view)
        val currentName: String? = name.value
        // Null, empty or whitespace-only names are rejected and the screen stays open; unit is not
        // checked.
        if (currentName?.isNotBlank() != true) {
            snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_edit_empty_name)
            return
        }
        val existingConfigs: List<DailyValueConfig> = prefs.getAllDailyValueConfigs(app)
        // Edit mode skips this limit because replacing adds no entry. Example: 10 stored entries
        // in add mode give the error and finish.
        if (isEditMode.value != true && existingConfigs.size >= 10) {
            // no more slots available
            snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_add_error)
            finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
            return
        }
        // In add mode any restored index.value is ignored.
        val assignIndex: Int? = if (isEditMode.value == true) index.value else getNextFreeIndex(existingConfigs)
        if (assignIndex === null) {
            // this should not happen
            snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_edit_invalid_index, -1)
            finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
            return
        }
        val config: DailyValueConfig = if (isEditMode.value == true) {
            val configToEdit: DailyValueConfig? = existingConfigs.firstOrNull { config: DailyValueConfig -> config.index == assignIndex }
            if (configToEdit === null) {
                // this should not happen
                snackbarMessageInternal.value = app.getString(R.string.prefs_daily_value_edit_missing_config, assignIndex)
                finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
                return
            }
            // copy keeps the stored config's other fields and replaces only name and unit.
            configToEdit.copy(name = name.value!!, unit = unit.value!!)
        } else {
            DailyValueConfig(assignIndex, name.value!!, unit.value!!)
        }
        val success: Boolean = prefs.setDailyValueConfig(app, config)
        if (success) {
            // all done
            finishSignalInternal.value = 0
            return
        }
        // On failure no finish signal is posted, so the user can retry.
        snackbarMessageInternal.value = if (isEditMode.value == true) app.getString(R.string.prefs_daily_value_edit_error) else app.getString(R.string.prefs_daily_value_add_error)
    }

    /**
     * Clears the stored daily values for the index through the data access layer first, and
     * removes the config from prefs only in the success callback. If clearing fails, the config
     * stays.
     */
    fun deleteConfig(activity: AbstractDbAccessingActivity) {
        if (isEditMode.value != true) {
            // nothing to delete
            return
        }
        val indexToDelete: Int? = index.value
        if (indexToDelete == null) {
            snackbarMessageInternal.value = activity.getString(R.string.prefs_daily_value_edit_invalid_index, -1)
            finishSignalInternal.value = Snackbar.SnackbarDuration.LENGTH_SHORT.duration
            return
        }
        val callback = object : IDataAccessCallback<Void?> {
            override fun onSuccess(ignoreMe: Void?) {
                // Sets LiveData.value directly, which is allowed only on the main thread.
                val success: Boolean = prefs.removeDailyValueConfig(activity, indexToDelete)
                if (success) {
                    // all done
                    finishSignalInternal.value = 0
                    return
                }
                snackbarMessageInternal.value = activity.getString(R.string.prefs_daily_value_delete_error)
            }

            override fun onFailure(error: IDataAccessError?) {
                // Errors go to the activity's handler; no finish signal or snackbar is posted
                // here.
                activity.handleDataAccessError(error)
            }

            override fun onCancelled() {
                // ignore
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }
        }
        activity.appContext.getDataAccess().clearDailyValues(activity, callback, indexToDelete)
    }

    companion object {
        // state keys
        private const val KEY_IS_EDIT_MODE = "isEditModeCandidate"
        private const val KEY_INDEX = "indexCandidate"
        private const val KEY_NAME = "nameCandidate"
        private const val KEY_UNIT = "unitCandidate"

        // default values for state variables
        private const val DEFAULT_IS_EDIT_MODE = false
        private const val DEFAULT_INDEX = -1
        /**
         * Also acts as the marker readConfigToEditFromPrefs checks before loading name and unit
         * from prefs.
         */
        private const val DEFAULT_NAME = ""
        private const val DEFAULT_UNIT = ""
    }
}
