/*
 * Adapts the shared browse view model to the sports database, with sport drawables and paging
 * disabled. After the base initialization it fills the inherited userDefinedFoodItem and its own
 * addSportItem with placeholder entries built from string resources. getNoItemFoundItemForDisplay
 * reads the inherited noItemFoundItem, so it relies on that value having been set first.
 */
package org.calnenia.ccnf.common.gui.browse

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.lifecycle.MutableLiveData

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

class BrowseSportsDatabaseViewModel : AbstractBrowseDatabaseViewModel() {

	/**
	 * Empty until initNameProvidersWithIcon runs; unlike the other placeholders it is built with
	 * true as the last flag.
	 */
	var addSportItem: MutableLiveData<NameProviderWithFavorite> = MutableLiveData()


	@DrawableRes
	override fun getClockResourceId(): Int = R.drawable.sport_clock

	@DrawableRes
	override fun getExpressInputResourceId(): Int = R.drawable.flag_checkered_green

	override fun getNoItemFoundItemForDisplay(): NameProviderWithFavorite = noItemFoundItem.value!!

	@DrawableRes
	override fun getStarResourceId(): Int = R.drawable.sport_star

	override fun initNameProvidersWithIcon(context: Context) {
		super.initNameProvidersWithIcon(context)

		userDefinedFoodItem.setValue(
				NameProviderWithIcon(
						FakeNameProvider(
								context.getString(R.string.browse_user_defined_food)),
						R.drawable.cat_user_color,
						false))
		addSportItem.setValue(
				NameProviderWithIcon(
						FakeNameProvider(
								context.getString(R.string.browse_add_sport_item)),
						R.drawable.add_actionbar,
						true))
	}

	override fun listSupportsPaging(edition: CcnfEdition): Boolean {
		return false
	}

}
