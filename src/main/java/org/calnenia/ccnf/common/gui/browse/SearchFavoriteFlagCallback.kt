/*
 * Finishes one page of search results after favorite flags have been added to it. The flagged
 * items are appended to the fragment's item list, and the paging list is told whether more pages
 * may follow. The caller computes moreItems from the raw page before flagging, and newRawItems is
 * used here only for the log message. Success runs on the UI thread, so it updates directly.
 * Failure and cancellation post to the main looper and end loading with no more items, and
 * failures also go to the activity's error handler.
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

internal class SearchFavoriteFlagCallback(
    private val fragment: AbstractBrowseDatabaseFragment<*>,
    private val activity: AbstractBrowseDatabaseActivity<*>,
    private val newRawItems: List<*>,
    private val moreItems: Boolean
) : IDataAccessCallback<List<*>> {

    override fun callOnSuccessFromUiThread(): Boolean = true

    override fun onSuccess(newItems: List<*>?) {
        // Late results for a detached fragment or a finishing activity are ignored.
        if (fragment.isDetached || activity.isFinishing) return

        if (newItems == null) {
            Log.e(TAG, "addFavoriteFlag(...) returned null, so no favorite flags for ${newRawItems.size} entities!")
            onFailure(UnknownDataAccessError())
            return
        }

        // Appends to a copy of the current list under SYNC so that page appends do not overwrite
        // each other; the current value must not be null.
        synchronized(AbstractBrowseDatabaseFragment.SYNC) {
            val currentItems = fragment.viewModel.items.value!!
            @Suppress("UNCHECKED_CAST")
            val result: MutableList<Any> = ArrayList(currentItems as Collection<Any>)
            result.addAll(newItems as List<Any>)
            fragment.viewModel.items.value = result as List<NameProviderWithFavorite>
        }

        try {
            val listView = fragment.findViewById(android.R.id.list) as RecyclerView? ?: return
            (listView as IPagingListView).onFinishLoading(moreItems, newItems as List<Any>?)
        } catch (e: IllegalStateException) {
        }
    }

    override fun onFailure(error: IDataAccessError) {
        Handler(Looper.getMainLooper()).post {
            try {
                val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                        ?: return@post
                (listView as IPagingListView).onFinishLoading(false, null)
            } catch (e: IllegalStateException) {
            }
            activity.handleDataAccessError(error)
        }
    }

    override fun onCancelled() {
        Handler(Looper.getMainLooper()).post {
            try {
                val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                        ?: return@post
                (listView as IPagingListView).onFinishLoading(false, null)
            } catch (e: IllegalStateException) {
            }
        }
    }

    companion object {
        private const val TAG = "AbstractBrowseDatabaseFragment"
    }
}
