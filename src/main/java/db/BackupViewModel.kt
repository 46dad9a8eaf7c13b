package db

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the backup screen (backup_activity, bound by BackupActivityBinding): the chosen mode
 * (backup or restore) and the progress of a running backup or restore.
 */
class BackupViewModel : ViewModel() {

    private val backupModeData = MutableLiveData(true)
    private val backupCheckedData = MutableLiveData(true)
    private val restoreCheckedData = MutableLiveData(false)
    private val cardVisibilityData = MutableLiveData(View.GONE)
    private val progressData = MutableLiveData(0)
    private val progressMaxData = MutableLiveData(100)
    private val buttonEnabledData = MutableLiveData(true)
    private val progressVisibilityData = MutableLiveData(View.INVISIBLE)

    /** true for backup, false for restore. */
    val backupMode: LiveData<Boolean> get() = backupModeData
    val backupChecked: LiveData<Boolean> get() = backupCheckedData
    val restoreChecked: LiveData<Boolean> get() = restoreCheckedData
    /** The card with the restore warning, shown in restore mode. */
    val cardVisibility: LiveData<Int> get() = cardVisibilityData
    val progress: LiveData<Int> get() = progressData
    val progressMax: LiveData<Int> get() = progressMaxData
    val buttonEnabled: LiveData<Boolean> get() = buttonEnabledData
    val progressVisibility: LiveData<Int> get() = progressVisibilityData

    fun onBackupSelected() {
        setMode(true)
    }

    fun onRestoreSelected() {
        setMode(false)
    }

    private fun setMode(backup: Boolean) {
        backupModeData.value = backup
        backupCheckedData.value = backup
        restoreCheckedData.value = !backup
        cardVisibilityData.value = if (backup) View.GONE else View.VISIBLE
    }

    fun setProgress(progress: Int) {
        progressData.value = progress
    }

    fun setProgressMax(progressMax: Int) {
        progressMaxData.value = progressMax
    }

    /**
     * Set while a backup or restore runs: the progress bar shows and the start button is off.
     */
    fun setStartEnabled(running: Boolean) {
        buttonEnabledData.value = !running
        progressVisibilityData.value = if (running) View.VISIBLE else View.INVISIBLE
    }
}
