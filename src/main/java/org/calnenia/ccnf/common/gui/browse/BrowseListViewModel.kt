package org.calnenia.ccnf.common.gui.browse

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.lifecycle.MutableLiveData

import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition

class BrowseListViewModel : AbstractBrowseDatabaseViewModel() {

	private val emptyListItem = MutableLiveData<NameProviderWithFavorite>()


	override val clockResourceId: Int
		@DrawableRes
		get() = R.drawable.sport_clock

	override val expressInputResourceId: Int
		@DrawableRes
		get() = R.drawable.flag_checkered_green

	/**
	 * Throws until initNameProvidersWithIcon has stored the empty-list item, because the getter
	 * asserts a non-null value.
	 */
	override val noItemFoundItemForDisplay: NameProviderWithFavorite
            get() = emptyListItem.value!!

	override val starResourceId: Int
		@DrawableRes
		get() = R.drawable.sport_star

	override fun initNameProvidersWithIcon(context: Context) {
		super.initNameProvidersWithIcon(context)

		// Set after the base setup, each time the method runs, with the localized empty-list text.
		emptyListItem.setValue(
				NameProviderWithIcon(
						FakeNameProvider(
								context.getString(R.string.browse_empty_list)),
						R.drawable.information2,
						false))
	}

	override fun listSupportsPaging(edition: CcnfEdition): Boolean {
		return false
	}

}
