/*
 * Counts, after a delay and on a background thread, how many entries in another database match the
 * current search text for one list entry's feature, then writes that count into the entry in the
 * visible list. The thread rechecks cancellation and fragment and activity state between slow
 * steps, then resolves the feature and hands the query to the activity with a callback. Each
 * callback path removes the thread from the activity's delayedThreads.
 */
package org.calnenia.ccnf.common.gui.browse

import android.util.Log

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.util.ICancelableThread
import org.calnenia.ccnf.common.context.ICcnfAppContext

internal class SearchListOtherDbUpdateThread<VM : AbstractBrowseDatabaseViewModel> (
        fragment: AbstractBrowseDatabaseFragment<VM>,
        private val nameProvider: NameProviderWithFavorite
) : Thread("Search list other DB update thread"), ICancelableThread {


    /**
     * Set by cancel() from another thread and read here and in the callback, so it is volatile to
     * make the change visible.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Held weakly so a pending sleep or query does not keep a destroyed fragment in memory.
     */
    private val fragmentRef: WeakReference<AbstractBrowseDatabaseFragment<VM>> = WeakReference(fragment)


    override fun cancel() {
        cancelled = true
    }

    override fun isCancelled(): Boolean {
        return cancelled
    }

    override fun run() {
        if (cancelled) { return }

        // An interrupt during the delay ends the thread without querying.
        try {
            Thread.sleep(AbstractBrowseDatabaseFragment.DELAY_FOR_QUERY_OTHER_DATABASES)
        } catch (e: InterruptedException) {
            return
        }

        if (cancelled) { return }

        val fragment = fragmentRef.get()
        if (fragment == null || fragment.isDetached) { return }

        val activity = fragment.browseDatabaseActivity
        if (activity == null || activity.isFinishing) { return }

        val id = nameProvider.nameProvider.id
        // The cast assumes an ICcnfAppContext. A null feature means the id is unknown, and the
        // update is dropped.
        val feature = (activity.appContext as ICcnfAppContext).characterManager.getFeatureForId(id)
        if (feature == null) {
            Log.e(TAG, "Ignoring unknown feature: $id")
            return
        }

        if (cancelled) { return }

        // A null search text is queried as an empty string.
        activity.getNumberOfObjectsThatMatchFromOtherDb(feature, activity.viewModel.searchText.value ?: "", object : IDataAccessCallback<Int> {


            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            private fun removeFromList() {
                synchronized(activity.delayedThreads) {
                    activity.delayedThreads.remove(this@SearchListOtherDbUpdateThread)
                }
            }

            override fun onSuccess(result: Int?) {

                removeFromList()

                // State may have changed while the query ran, so a late result is treated as a
                // cancellation.
                if (cancelled || fragment.isDetached || activity.isFinishing) {
                    onCancelled()
                    return
                }

                if (result == null) {
                    onFailure(UnknownDataAccessError())
                    return
                }

                // If the list view is missing, the result is treated as a cancellation and nothing
                // is updated.
                val listView = fragment.findViewById<RecyclerView>(android.R.id.list)
                if (listView == null) {
                    onCancelled()
                    return
                }

                fragment.updateFakeNameProviderOtherDbItem(
                        listView,
                        nameProvider,
                        result)
            }

            override fun onCancelled() {
                removeFromList()
            }

            override fun onFailure(error: IDataAccessError) {
                removeFromList()
                activity.handleDataAccessError(error)
            }
        })
    }


    companion object {
        private const val TAG = "SearchListOtherDbUpdateThread"
    }

}
