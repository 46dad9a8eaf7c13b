/*
 * Builds DailyValueConfigEditViewModel for the saved-state machinery.
 * AbstractSavedStateViewModelFactory supplies a SavedStateHandle tied to owner and seeded from
 * defaultArgs. This class adds the application, intent extras and preferences that the view
 * model's constructor also needs.
 */
package org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import androidx.savedstate.SavedStateRegistryOwner

/**
 * For SavedState capabilities the ViewModel requires parameters for the c'tor.
 */
class DailyValueConfigEditViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle,
    private val application: Application,
    private val extrasBundle: Bundle?,
    private val prefs: CcnfPreferences
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
    protected override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        // The cast is unchecked, so any modelClass requested through this factory receives a
        // DailyValueConfigEditViewModel.
        return DailyValueConfigEditViewModel(application, extrasBundle, handle, prefs) as T
    }
}
