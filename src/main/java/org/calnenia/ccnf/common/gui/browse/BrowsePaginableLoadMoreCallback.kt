/*
 * Receives one page of category browse results from a data access call. It appends the page to the
 * fragment's item list and tells the paging list view whether another page may follow. Success may
 * arrive off the main thread, so list and view updates are posted to the main looper, and the
 * append runs under AbstractBrowseDatabaseFragment.SYNC. A null page becomes an
 * UnknownDataAccessError, and a 404 error becomes an empty page, which ends paging. Cancellation
 * and other failures end the list's loading state with no more items, and failures also go to the
 * activity's error handling.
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

internal class BrowsePaginableLoadMoreCallback(
    private val fragment: AbstractBrowseDatabaseFragment<*>,
    private val activity: AbstractBrowseDatabaseActivity<*>,
    private val listener: AbstractBrowseDatabaseFragment.BrowsePaginableListener<*>,
    private val startFrom: Int,
    private val pagingSize: Int
) : IDataAccessCallback<List<*>> {

    override fun onSuccess(newItems: List<*>?) {
        // Results that arrive after the fragment is detached or while the activity is finishing
        // are dropped, and the list is not told that loading ended.
        if (fragment.isDetached || activity.isFinishing) return

        if (newItems == null) {
            Log.e(TAG, "getObjects(${listener.categoryId}, $startFrom, _) returned null!")
            Handler(Looper.getMainLooper()).post {
                onFailure(UnknownDataAccessError())
            }
            return
        }

        val edition = activity.appContext.edition
        // Another page is expected only in the WORLD edition and only when this page is full. With
        // pagingSize 20, a page of 20 gives true, while 13 or 0 give false.
        val moreItems = CcnfEdition.WORLD == edition
                && newItems.isNotEmpty()
                && newItems.size == pagingSize

        if (!moreItems) {
            activity.addSpecificAddItems(newItems as List<NameProviderWithFavorite>, false)
        }

        Handler(Looper.getMainLooper()).post {
            synchronized(AbstractBrowseDatabaseFragment.SYNC) {
                // Copies the current list, which must not be null, appends the page and sets the
                // result as a new list. The lock keeps this read-copy-write from interleaving with
                // other appends.
                val currentItems = fragment.viewModel.items.value!!
                @Suppress("UNCHECKED_CAST")
                val result: MutableList<Any> = ArrayList(currentItems as Collection<Any>)
                result.addAll(newItems as List<Any>)
                fragment.viewModel.items.value = result as List<NameProviderWithFavorite>
            }
            try {
                val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                        ?: return@post
                (listView as IPagingListView).onFinishLoading(moreItems, newItems as List<Any>?)
            } catch (ignored: IllegalStateException) {
            }
        }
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
                    val listView = fragment.findViewById(android.R.id.list) as RecyclerView?
                            ?: return@post
                    (listView as IPagingListView).onFinishLoading(false, null)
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
