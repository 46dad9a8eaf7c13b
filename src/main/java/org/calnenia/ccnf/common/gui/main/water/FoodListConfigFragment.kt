/*
 * Provides the list UI for editing water-input foods by reusing the shared list-config fragment.
 * It takes the view model from the hosting activity's ViewModelProvider, so it works on the same
 * instance the activity created. After a swipe removes an item or a drag reorders one, it writes
 * the current list to preferences so the stored order matches the screen.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigFragment
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.logic.main.FoodWrapper

/**
 * Subclass of [AbstractListConfigFragment] for editing water input foods.
 *
 */
class FoodListConfigFragment :
    AbstractListConfigFragment<Food, FoodWrapper, FoodListConfigViewModel>() {

    override fun createViewModel(): FoodListConfigViewModel {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val fragmentActivity = activity as FoodListConfigActivity
        val viewModelFactory = FoodListConfigViewModelFactory(fragmentActivity)
        return ViewModelProvider(fragmentActivity, viewModelFactory).get(
            FoodListConfigViewModel::class.java
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        devLog(
            "FoodListConfigFragment",
            "onCreateView"
        )
        return super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )
    }

    /**
     * Saves the shortened list and invalidates the options menu so the menu is rebuilt for it;
     * with no matching activity attached nothing is saved.
     */
    override fun onItemDismiss(position: Int) {
        val fragmentActivity = activity
        if (fragmentActivity is AbstractNavDrawerActivity) {
            viewModel.saveCurrentListToPreferences(fragmentActivity)
            fragmentActivity.invalidateOptionsMenu()
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        val fragmentActivity = activity
        if (fragmentActivity is AbstractNavDrawerActivity) {
            viewModel.saveCurrentListToPreferences(fragmentActivity)
        }
        // Always reports the move as accepted, even when no activity is attached and nothing was
        // saved.
        return true
    }
}
