/*
 * Main food-database variant of the browse state. It uses the same icons as the barcode one, adds
 * add-food and add-list entries, enables the private foods entry and pages only for one edition.
 * suppressDummyCategoryPurine starts true.
 */
package org.calnenia.ccnf.common.gui.browse

import android.content.Context
import androidx.lifecycle.MutableLiveData
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

class BrowseDatabaseViewModel : AbstractBrowseDatabaseViewModel() {

    var addFoodItem = MutableLiveData<NameProviderWithFavorite?>()
    val addRecipeItem = MutableLiveData<NameProviderWithFavorite?>()
    val suppressDummyCategoryPurine = MutableLiveData(true)

    override fun getStarResourceId(): Int {
        return R.drawable.sport_star
    }

    override fun getClockResourceId(): Int {
        return R.drawable.sport_clock
    }

    /**
     * Throws a NullPointerException if initNameProvidersWithIcon has not run yet.
     */
    override fun getNoItemFoundItemForDisplay(): NameProviderWithFavorite {
        return noItemFoundItem.value!! as NameProviderWithFavorite
    }

    override fun getExpressInputResourceId(): Int {
        return R.drawable.flag_checkered_green
    }

    override fun initNameProvidersWithIcon(context: Context) {
        super.initNameProvidersWithIcon(context)
        addFoodItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_add_food_item)),
            R.drawable.add_actionbar,
            true
        )
        addRecipeItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_add_list_item)),
            R.drawable.add_actionbar,
            true
        )
    }

    override fun isSupportingPrivateFoodsItem(): Boolean = true

    /**
     * For example, WORLD gives true and any other edition gives false.
     */
    override fun listSupportsPaging(edition: CcnfEdition): Boolean {
        return CcnfEdition.WORLD == edition
    }
}
