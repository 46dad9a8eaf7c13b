/*
 * Adapts the shared browse view model to a plain list with sport drawables and no paging. The
 * empty-list placeholder is built in initNameProvidersWithIcon and read back by
 * getNoItemFoundItemForDisplay, so initialization must run first.
 */
package org.calnenia.ccnf.common.gui.browse

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.lifecycle.MutableLiveData

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

class BrowseListViewModel : AbstractBrowseDatabaseViewModel() {

	private val emptyListItem = MutableLiveData<NameProviderWithFavorite>()


	@DrawableRes
	override fun getClockResourceId(): Int = R.drawable.sport_clock

	@DrawableRes
	override fun getExpressInputResourceId(): Int = R.drawable.flag_checkered_green

	/**
	 * Throws if called before initNameProvidersWithIcon has set the placeholder, because of the
	 * non-null assertion.
	 */
	override fun getNoItemFoundItemForDisplay(): NameProviderWithFavorite = emptyListItem.value!!

	@DrawableRes
	override fun getStarResourceId(): Int = R.drawable.sport_star

	override fun initNameProvidersWithIcon(context: Context) {
		super.initNameProvidersWithIcon(context)

		emptyListItem.setValue(
				NameProviderWithIcon(
						FakeNameProvider(
								context.getString(R.string.browse_empty_list)),
						R.drawable.information2,
						false))
	}

	/**
	 * The edition is ignored, so paging is off in every case.
	 */
	override fun listSupportsPaging(edition: CcnfEdition): Boolean {
		return false
	}

}
