/*
 * Builds the amount list view model for the held activity; create ignores modelClass and always
 * returns an AmountListConfigViewModel cast to the requested type.
 */
package org.calnenia.ccnf.common.gui.main.water

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

class AmountListConfigViewModelFactory(private val activity: AbstractNavDrawerActivity) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AmountListConfigViewModel(activity) as T
    }

}
