/*
 * Receives one raw page of text search results and passes it on to have favorite flags added;
 * SearchFavoriteFlagCallback then does the append and the paging update. Success may arrive off
 * the main thread, so the view updates here are posted to the main looper. A null page is logged
 * and turned into an UnknownDataAccessError. A 404 becomes an empty page, which still goes through
 * flagging and ends paging. Cancellation and other errors end loading with no more items, and
 * errors are also passed to the activity.
 */
package org.calnenia.ccnf.common.gui.browse

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.widget.paging.IPagingListView
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.data.INameProvider

internal class SearchLoadMoreCallback(
    private val fragment: AbstractBrowseDatabaseFragment<*>,
    private val activity: AbstractBrowseDatabaseActivity<*>,
    private val listener: AbstractBrowseDatabaseFragment.SearchPaginableListener<*>,
    private val parentCategoryId: Long,
    private val startFrom: Int,
    private val pagingSize: Int
) : IDataAccessCallback<List<*>> {

    override fun onSuccess(newRawItems: List<*>?) {
        if (fragment.isDetached || activity.isFinishing) return

        if (newRawItems == null) {
            Log.e(TAG, "getObjectsThatMatch(${listener.searchText}, $parentCategoryId, $startFrom, ${listener.searchPublicLists}, _) returned null!")
            Handler(Looper.getMainLooper()).post {
                onFailure(UnknownDataAccessError())
            }
            return
        }

        val edition = activity.appContext.edition
        // More pages are expected only in the WORLD edition with a full page. For example, with
        // pagingSize 25, a page of 25 results gives true and 24 gives false. The value is computed
        // here from the unflagged page and carried into the flag callback.
        val moreItems = CcnfEdition.WORLD == edition
                && newRawItems.isNotEmpty()
                && newRawItems.size == pagingSize

        activity.addFavoriteFlag(
            newRawItems as List<INameProvider>,
            listener.searchPublicLists,
            SearchFavoriteFlagCallback(fragment, activity, newRawItems, moreItems)
        )
    }

    override fun callOnSuccessFromUiThread(): Boolean = false

    override fun onCancelled() {
        Handler(Looper.getMainLooper()).post {
            try {
                val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                        ?: return@post
                (listView as IPagingListView).onFinishLoading(false, null)
            } catch (ignored: IllegalStateException) {
            }
        }
    }

    override fun onFailure(error: IDataAccessError) {
        if (KnownHttpReturnCodes.CODE404_NOT_FOUND == error) {
            // This means there were no data returned, so behave like if data were present, but size == 0
            onSuccess(ArrayList<Any>())
        } else { // Other unknown error
            Handler(Looper.getMainLooper()).post {
                try {
                    // The safe call skips a missing list view, so the error still reaches the
                    // activity below.
                    val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                    (listView as IPagingListView?)?.onFinishLoading(false, null)
                } catch (ignored: IllegalStateException) {
                }
                activity.handleDataAccessError(error)
            }
        }
    }

    companion object {
        private const val TAG = "AbstractBrowseDatabaseFragment"
    }
}
