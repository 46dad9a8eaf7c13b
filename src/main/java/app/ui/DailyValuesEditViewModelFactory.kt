/*
 * Creates DailyValuesEditViewModel through AbstractSavedStateViewModelFactory. The handle it
 * receives is therefore tied to the owner's saved state registry, with defaultArgs as its
 * defaults. Application, extras and prefs are passed through unchanged.
 */
package app.ui

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

/**
 * Factory that provides a [SavedStateHandle] together with the required constructor
 * dependencies to [DailyValuesEditViewModel].
 */
class DailyValuesEditViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle,
    private val application: Application,
    private val extras: Bundle?,
    private val prefs: CcnfPreferences
) : AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * Ignores the key and modelClass and always builds DailyValuesEditViewModel, so the unchecked
     * cast only holds when that class is requested.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        @Suppress("UNCHECKED_CAST")
        return DailyValuesEditViewModel(application, extras, handle, prefs) as T
    }
}
