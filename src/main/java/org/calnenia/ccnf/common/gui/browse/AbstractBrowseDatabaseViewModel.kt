/*
 * Holds the LiveData state behind a database browse screen: the current list, a fixed set of
 * pseudo-entries (go to parent, recently used, favorites, errors and so on), filter values,
 * capability flags and a refresh signal. Subclasses supply three icon ids, the entry shown when
 * nothing matches, and the paging rule. initNameProvidersWithIcon must run with a Context before
 * the pseudo-entry fields hold anything; until then they are null. Screens watch updateConfig and
 * redraw the list according to the flags in each UpdateConfig posted through the updateList
 * variants.
 */
package org.calnenia.ccnf.common.gui.browse

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.calnenia.android.common.billing.characters.IFeature
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.prefs.Meal

abstract class AbstractBrowseDatabaseViewModel : ViewModel() {

    /**
     * Icon id for the favorites pseudo-entry, read during initNameProvidersWithIcon.
     */
    protected abstract fun getStarResourceId(): Int

    /**
     * Icon id for the recently used pseudo-entry.
     */
    protected abstract fun getClockResourceId(): Int

    /**
     * Icon id for the express input pseudo-entry.
     */
    protected abstract fun getExpressInputResourceId(): Int

    /**
     * Starts as an empty list rather than null, so observers can read it before the first load.
     */
    val items = MutableLiveData<List<NameProviderWithFavorite>>(ArrayList())
    /**
     * This field and the pseudo-entry fields after it stay null until initNameProvidersWithIcon
     * sets them.
     */
    val gotoParentCategoryItem = MutableLiveData<NameProviderWithFavorite?>()
    val recentlyUsedItem = MutableLiveData<NameProviderWithFavorite?>()
    val userDefinedFoodItem = MutableLiveData<NameProviderWithFavorite?>()
    val privateFoodsItem = MutableLiveData<NameProviderWithFavorite?>()
    val dataAccessErrorItem = MutableLiveData<NameProviderWithFavorite?>()
    val noItemFoundItem = MutableLiveData<NameProviderWithFavorite?>()
    val favoritesItem = MutableLiveData<NameProviderWithFavorite?>()
    val barcodeScannerItem = MutableLiveData<NameProviderWithFavorite?>()
    val didYouMeanItem = MutableLiveData<NameProviderWithFavorite?>()
    val expressItem = MutableLiveData<NameProviderWithFavorite?>()
    val guessedEntriesItem = MutableLiveData<NameProviderWithFavorite?>()
    val lastListIndex = MutableLiveData(0)
    /**
     * Has no initial value; it changes only through updateList, so observers see nothing until the
     * first refresh request.
     */
    val updateConfig = MutableLiveData<UpdateConfig>()
    val displayDate = MutableLiveData(0L)
    val displayMeal = MutableLiveData<Meal?>()
    val supportsExpressInput = MutableLiveData(false)
    val supportsFavoriteItems = MutableLiveData(false)
    val supportsBarcodeScanner = MutableLiveData(false)
    val supportsRecentlyUsedItems = MutableLiveData(false)
    val supportsUserDefinedItems = MutableLiveData(false)
    val supportsGotoParent = MutableLiveData(false)
    val searchPublicLists = MutableLiveData(false)
    val browseMode = MutableLiveData(BrowseMode.BROWSE)
    /**
     * 0 is the starting category; the other-database update thread also falls back to 0 when this
     * value is null.
     */
    val parentCategoryId = MutableLiveData(0L)
    val searchText = MutableLiveData("")
    val ean = MutableLiveData<String?>()
    val specialFeature = MutableLiveData<IFeature?>()

    /**
     * Defaults to false; a subclass returns true to offer the private foods entry.
     */
    open fun isSupportingPrivateFoodsItem(): Boolean = false

    abstract fun getNoItemFoundItemForDisplay(): NameProviderWithFavorite

    /**
     * Wraps each localized label in a FakeNameProvider and pairs it with an icon. The last
     * argument is true only for the did-you-mean and guessed-entries items. Overrides must call
     * this first, because subclasses add their own entries afterwards.
     */
    open fun initNameProvidersWithIcon(context: Context) {
        gotoParentCategoryItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_goto_parent_category)),
            R.drawable.arrow_up,
            false
        )
        recentlyUsedItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_recently_used)),
            getClockResourceId(),
            false
        )
        userDefinedFoodItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_user_defined_food_fddb)),
            R.drawable.cat_list_color,
            false
        )
        privateFoodsItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_user_defined_food)),
            R.drawable.cat_user_color,
            false
        )
        dataAccessErrorItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_data_access_error)),
            R.drawable.data_error,
            false
        )
        noItemFoundItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_no_item_found)),
            R.drawable.information2,
            false
        )
        favoritesItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_favorites)),
            getStarResourceId(),
            false
        )
        barcodeScannerItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_barcode_scanner)),
            R.drawable.barcode,
            false
        )
        didYouMeanItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_did_you_mean_item)),
            R.drawable.help_gray,
            true
        )
        expressItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.express_input_title)),
            getExpressInputResourceId(),
            false
        )
        guessedEntriesItem.value = NameProviderWithIcon(
            FakeNameProvider(context.getString(R.string.browse_maybe_matching)),
            R.drawable.help_gray,
            true
        )
    }

    abstract fun listSupportsPaging(edition: CcnfEdition): Boolean

    /**
     * Uses the value setter, so it must run on the main thread. A new UpdateConfig is posted on
     * every call, even one equal to the last, so each call triggers observers.
     */
    private fun updateList(
        doTrimming: Boolean = false,
        restoreScrollPosition: Boolean = false,
        moveFocus: Boolean = false
    ) {
        updateConfig.value = UpdateConfig(doTrimming, restoreScrollPosition, moveFocus)
    }

    /**
     * All flags stay false: no trimming, scroll position not restored and focus not moved.
     */
    fun updateListBackground() {
        updateList()
    }

    /**
     * Keeps the scroll position and moves focus without trimming.
     */
    fun updateListNoTrimming() {
        updateList(restoreScrollPosition = true, moveFocus = true)
    }

    /**
     * Trims and moves focus but does not restore the scroll position.
     */
    fun updateListScrollToTop() {
        updateList(doTrimming = true, moveFocus = true)
    }

    data class UpdateConfig(
        val doTrimming: Boolean = false,
        val restoreScrollPosition: Boolean = false,
        val moveFocus: Boolean = false
    )
}
