/*
 * Merges a page of fuzzy search hits into a shared result list and then rebuilds the browse list
 * from it. onSuccess drops hits whose id is already known and appends the rest to the caller's
 * `all` list. It then asks the activity to add favorite flags, and the nested callback runs on the
 * UI thread. That callback inserts marker rows and hint rows, then installs a new adapter and
 * paging listener while holding the fragment's SYNC lock. Cancelling stops the list's loading
 * indicator on the main looper, and a failure shows the no-database-access state and passes the
 * error to the activity.
 */
package org.calnenia.ccnf.common.gui.browse

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.widget.paging.IPagingListView
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.INameProvider

/**
 * The tag is taken from AbstractBrowseDatabaseFragment, so log lines from this callback appear
 * under the fragment's name.
 */
private val TAG: String = AbstractBrowseDatabaseFragment::class.java.simpleName

/**
 * Holds the state captured when the search was started; `all` is changed in place, so the caller's
 * list grows with every accepted hit.
 */
internal class FuzzySearchCallback(private val fragment: AbstractBrowseDatabaseFragment<*>,
                                   private val activity: AbstractBrowseDatabaseActivity<*>,
                                   private val all: MutableList<INameProvider>,
                                   private val searchPublicLists: Boolean,
                                   private val edition: CcnfEdition,
                                   private val parentCategoryId: Long,
                                   private val appContext: ICcnfAppContext,
                                   private val restoreScrollPosition: Boolean,
                                   private val hasMoreItems: Boolean,
                                   private val searchText: String,
                                   private val numVirtualAndPrivateFoods: Int): IDataAccessCallback<MutableList<INameProvider>?> {

    /**
     * Since callOnSuccessFromUiThread returns false, this merge into `all` may run off the UI
     * thread.
     */
    override fun onSuccess(result: MutableList<INameProvider>?) {
        // Results that arrive after the fragment is detached or the activity is finishing are
        // dropped without touching `all`.
        if (!fragment.isDetached && !activity.isFinishing) {
            // The count before merging is kept, because it marks where the new hits start and
            // whether any were added at all.
            val size = all.size
            if (result != null && result.isNotEmpty()) {
                val set = all.mapTo(ArrayList(all.size)) { it.getId() }.toMutableSet()
                val list = ArrayList<INameProvider>(result)
                // Walking backwards keeps removeAt(i) from shifting indices not yet visited, and
                // adding each id to the set also removes duplicates inside result. For example, if
                // all has ids {1,2} and result has [3,2,3], the list ends as [3].
                for (i in list.indices.reversed()) {
                    val item = list[i]
                    val id = item.getId()
                    if (set.contains(id)) {
                        list.removeAt(i)
                    } else {
                        set.add(item.getId())
                    }
                }
                all.addAll(list)
            }
            // The inserts below use size as an index into result, so result is treated as lined up
            // with all.
            activity.addFavoriteFlag(all, searchPublicLists, object : IDataAccessCallback<MutableList<Any>?> {
                @Suppress("UNCHECKED_CAST")
                override fun onSuccess(result: MutableList<Any>?) {
                    if (!fragment.isDetached && !activity.isFinishing) {
                        // A null result is logged and then sent down this callback's own failure
                        // path.
                        if (result == null) {
                            Log.e(TAG, "addFavoriteFlag(...) returned null, so no favorite flags for ${all.size} entities!")
                            onFailure(UnknownDataAccessError())
                            return
                        }
                        var list: MutableList<Any> = result
                        var addedItemOffset = 0
                        // When nothing was found, the flagged list is replaced by a single no-item
                        // row, and addedItemOffset becomes 1 so later inserts go after that row
                        // (size is 0, so at index 1).
                        if (all.isEmpty()) {
                            val list2 = ArrayList<Any>()
                            list2.add(fragment.viewModel.getNoItemFoundItemForDisplay())
                            list = list2
                            addedItemOffset++
                        } else if (size != all.size) {
                            list.add(size + addedItemOffset, fragment.viewModel.didYouMeanItem.value!!)
                        }
                        val specialFeatureValue = fragment.viewModel.specialFeature.value
                        // Hint rows for other databases are only added in the FULL edition, when
                        // parentCategoryId is not -2 and no special feature is active.
                        if (edition == CcnfEdition.FULL && parentCategoryId != -2L && specialFeatureValue == null) {
                            // If the shop is not supported, unlicensedFeatures stays null and no
                            // hint rows are added.
                            val unlicensedFeatures = if (appContext.isShopSupported(activity)) activity.getUnlicensedDatabaseFeatures() else null
                            if (unlicensedFeatures != null && unlicensedFeatures.isNotEmpty()) {
                                // each entry goes to the same position, so the reversed loop keeps the original order
                                for (i in unlicensedFeatures.indices.reversed()) {
                                    // Checked on every pass, so a detach in the middle of the loop
                                    // ends the callback before the list is shown.
                                    if (fragment.isDetached || activity.isFinishing) return
                                    val feature = unlicensedFeatures[i]
                                    try {
                                        val name = fragment.getDisplayNameForFeature(fragment, feature, true)
                                        // Features without a display name get no hint row.
                                        if (name != null) {
                                            val nameProvider = FakeNameProviderOtherDb(feature.getId(), name,
                                                    fragment.getString(R.string.browse_other_search), fragment.getString(R.string.browse_other_found_hits))
                                            list.add(size + addedItemOffset, NameProviderWithIcon(nameProvider, R.drawable.info_gray, false))
                                        }
                                    } catch (e: IllegalStateException) {
                                        // An IllegalStateException from the name lookup abandons
                                        // the whole update, and the list view stays as it was.
                                        return
                                    }
                                }
                            }
                        }
                        // The special feature is read from the view model again, because the
                        // go-to-parent row depends on it independently of the block above.
                        val specialFeature = fragment.viewModel.specialFeature.value
                        if (specialFeature != null) {
                            val gotoParentCategoryItem = fragment.viewModel.gotoParentCategoryItem
                            val item = try {
                                val featureName = fragment.getDisplayNameForFeature(fragment, specialFeature, false)
                                // The long text includes the feature's name when one exists;
                                // otherwise the generic text is used.
                                val text = if (!featureName.isNullOrEmpty()) {
                                    String.format(fragment.getString(R.string.browse_goto_parent_special_feature_long), featureName)
                                } else {
                                    fragment.getString(R.string.browse_goto_parent_special_feature)
                                }
                                NameProviderWithIcon(FakeNameProvider(text), R.drawable.arrow_up, false)
                            } catch (e: IllegalStateException) {
                                // Either exception ends the callback before gotoParentCategoryItem
                                // or the list is updated.
                                return
                            } catch (e: NullPointerException) {
                                return
                            }
                            // Stored in the view model so the synchronized block below reads it
                            // back from there.
                            gotoParentCategoryItem.value = item
                        }
                        // Publishing the items, swapping the adapter and restoring the scroll
                        // happen together under the shared SYNC lock.
                        synchronized(AbstractBrowseDatabaseFragment.SYNC) {
                            val newItems = ArrayList<NameProviderWithFavorite>()
                            if (specialFeature != null) {
                                // The go-to-parent row, when present, always comes first, ahead of
                                // the search rows.
                                newItems.add(fragment.viewModel.gotoParentCategoryItem.value!!)
                            }
                            newItems.addAll(list as List<NameProviderWithFavorite>)
                            activity.addSpecificAddItems(newItems, true)
                            fragment.viewModel.items.value = newItems
                            // A fresh adapter is built for every result instead of updating the
                            // old one.
                            val adapter = activity.createNewListAdapter(fragment, fragment.rowOnClickListener, false, searchPublicLists, newItems)
                            try {
                                fragment.findViewById<RecyclerView>(android.R.id.list)?.let {
                                    it.adapter = adapter
                                    (it as IPagingListView).setHasMoreItems(hasMoreItems)
                                    // The listener carries searchText and the counts, so the next
                                    // page continues this same search.
                                    it.setPagingableListener(AbstractBrowseDatabaseFragment.SearchPaginableListener(fragment, searchText, numVirtualAndPrivateFoods, searchPublicLists))
                                }
                            } catch (e: IllegalStateException) {
                                // Throws when the fragment is currently not attached to an activity. No view, nothing to do!
                            } catch (e: ClassCastException) {
                                // The view is no IPagingListView, should never happen
                            }
                            // Restoring only after the new adapter is set lets the position apply
                            // to the rebuilt list.
                            if (restoreScrollPosition) {
                                fragment.restoreListScrollPosition()
                            }
                            // The fragment is told the update finished with exactly the list that
                            // was published.
                            fragment.finishedListUpdate(newItems)
                        }
                    }
                }

                // Asks for the flagged result on the UI thread, because it touches views and
                // view-model values.
                override fun callOnSuccessFromUiThread() = true

                override fun onCancelled() {
                    // Posted to the main looper because cancellation may be reported on another
                    // thread, while the view must be touched on the main one.
                    Handler(Looper.getMainLooper()).post {
                        try {
                            fragment.findViewById<RecyclerView>(android.R.id.list)?.let {
                                (it as IPagingListView).onFinishLoading(false, null)
                            }
                        } catch (e: IllegalStateException) {
                            // ignore
                        }
                    }
                }

                // Used both by the data layer and by the null-result case above.
                override fun onFailure(error: IDataAccessError) {
                    fragment.displayNoDatabaseAccess()
                    activity.handleDataAccessError(error)
                }
            })
        }
    }

    override fun callOnSuccessFromUiThread() = false

    override fun onCancelled() { // stopped, so stop loading indicator
        // Same main-looper hop as in the nested callback; an IllegalStateException from a detached
        // fragment is ignored.
        Handler(Looper.getMainLooper()).post {
            try {
                fragment.findViewById<RecyclerView>(android.R.id.list)?.let {
                    (it as IPagingListView).onFinishLoading(false, null)
                }
            } catch (e: IllegalStateException) {
                // ignore
            }
        }
    }

    /**
     * The same handling applies whether the search itself or the favorite flagging failed.
     */
    override fun onFailure(error: IDataAccessError) {
        fragment.displayNoDatabaseAccess()
        activity.handleDataAccessError(error)
    }

}
