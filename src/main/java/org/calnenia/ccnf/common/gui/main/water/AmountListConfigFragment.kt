/*
 * Fragment side of the amount list editor: it fetches the view model shared with its activity and
 * saves the list through it after the user moves or dismisses an entry. If the fragment is not
 * attached to an AbstractNavDrawerActivity, these callbacks do nothing.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigFragment
import org.calnenia.ccnf.common.logic.main.AmountWrapper

class AmountListConfigFragment : AbstractListConfigFragment<Double, AmountWrapper, AmountListConfigViewModel>() {

    override fun createViewModel(): AmountListConfigViewModel {
        // The cast throws if the fragment is hosted by any other activity, so this fragment works
        // only inside AmountListConfigActivity.
        val activity: AmountListConfigActivity = this.activity as AmountListConfigActivity
        val viewModelFactory = AmountListConfigViewModelFactory(activity)
        return ViewModelProvider(activity, viewModelFactory).get(AmountListConfigViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        devLog("AmountListConfigFragment", "onCreateView")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        val activity: AbstractNavDrawerActivity? = this.activity as? AbstractNavDrawerActivity
        if (activity == null) {
            return true
        }
        viewModel.saveCurrentListToPreferences(activity)
        // Always reports the move as accepted, whether or not saving took place.
        return true
    }

    override fun onItemDismiss(position: Int) {
        val activity: AbstractNavDrawerActivity? = this.activity as? AbstractNavDrawerActivity
        if (activity == null) {
            return
        }
        viewModel.saveCurrentListToPreferences(activity)
        // After a removal the options menu is rebuilt so it reflects the shorter list.
        activity.invalidateOptionsMenu()
    }
}
