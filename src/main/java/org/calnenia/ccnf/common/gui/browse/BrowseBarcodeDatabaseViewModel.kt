/*
 * Barcode-flow variant of the browse state. It uses the sport star and clock icons, adds add-food
 * and add-assignment entries, and never pages its list. isFirstDisplayAfterScan starts true.
 */
package org.calnenia.ccnf.common.gui.browse

import android.content.Context
import androidx.lifecycle.MutableLiveData
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

class BrowseBarcodeDatabaseViewModel : AbstractBrowseDatabaseViewModel() {

    var addFoodItem = MutableLiveData<NameProviderWithFavorite?>()
    var addAssignmentItem = MutableLiveData<NameProviderWithFavorite?>()
    val isFirstDisplayAfterScan = MutableLiveData(true)

    override fun getStarResourceId(): Int {
        return R.drawable.sport_star
    }

    override fun getClockResourceId(): Int {
        return R.drawable.sport_clock
    }

    /**
     * The !! throws a NullPointerException if initNameProvidersWithIcon has not run yet.
     */
    override fun getNoItemFoundItemForDisplay(): NameProviderWithFavorite {
        return noItemFoundItem.value!! as NameProviderWithFavorite
    }

    override fun getExpressInputResourceId(): Int {
        return R.drawable.flag_checkered_green
    }

    /**
     * Calls super first so the shared entries exist, then adds two entries that share the add icon
     * and the true flag.
     */
    override fun initNameProvidersWithIcon(context: Context) {
        super.initNameProvidersWithIcon(context)
        addFoodItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_add_food_item)),
            R.drawable.add_actionbar,
            true
        )
        addAssignmentItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.barcode_browse_add_assignment_item)),
            R.drawable.add_actionbar,
            true
        )
    }

    /**
     * Returns false for every edition.
     */
    override fun listSupportsPaging(edition: CcnfEdition): Boolean {
        return false
    }
}
