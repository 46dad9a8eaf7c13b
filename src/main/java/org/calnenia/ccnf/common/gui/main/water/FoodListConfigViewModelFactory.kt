/*
 * Builds FoodListConfigViewModel for ViewModelProvider with the given activity and returns it,
 * unchecked, as the requested class.
 */
package org.calnenia.ccnf.common.gui.main.water

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

class FoodListConfigViewModelFactory(private val activity: AbstractNavDrawerActivity) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T = FoodListConfigViewModel(activity) as T
}
