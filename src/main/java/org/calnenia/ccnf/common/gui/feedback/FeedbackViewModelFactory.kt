/*
 * Builds FeedbackViewModel through the saved-state factory base, so each model receives a
 * SavedStateHandle, and passes on the item name and type given when the factory was created.
 */
package org.calnenia.ccnf.common.gui.feedback

import android.os.Bundle
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity.ItemType

class FeedbackViewModelFactory(
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle,
    private val itemNameValue: String,
    private val itemType: ItemType
) :
    AbstractSavedStateViewModelFactory(owner, defaultArgs) {

    /**
     * Ignores key and modelClass and always returns a FeedbackViewModel, so this factory yields
     * only that class.
     */
    override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
        @Suppress("UNCHECKED_CAST")
        return FeedbackViewModel(handle, itemNameValue, itemType) as T
    }
}
