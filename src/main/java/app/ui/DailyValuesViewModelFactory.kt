/*
 * Supplies view models through the saved-state factory, so each model gets the SavedStateHandle
 * for its key along with the application and preferences held here.
 */
package app.ui

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValueListViewModel
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

class DailyValuesViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle,
    private val application: Application,
    private val prefs: CcnfPreferences
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    /**
     * Ignores key and modelClass: every request builds a new DailyValueListViewModel.
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T {
        @Suppress("UNCHECKED_CAST")
        return DailyValueListViewModel(application, handle, prefs) as T
    }
}
