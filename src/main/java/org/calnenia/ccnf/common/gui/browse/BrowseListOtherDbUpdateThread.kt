/*
 * Runs in the background. After a short delay it asks the hosting activity how many objects
 * another database holds for one feature under the current parent category, then updates the
 * matching fake entry in the list. The fragment is held weakly. The cancelled flag, fragment
 * detachment and activity finishing are checked again at each stage, so a stale thread stops
 * quietly. Each callback path removes the thread from the activity's delayed-thread collection.
 */
package org.calnenia.ccnf.common.gui.browse

import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import org.calnenia.android.common.billing.characters.IFeature
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.util.ICancelableThread
import org.calnenia.ccnf.common.context.ICcnfAppContext

class BrowseListOtherDbUpdateThread<VM : AbstractBrowseDatabaseViewModel>(
    fragment: AbstractBrowseDatabaseFragment<VM>,
    private val nameProvider: NameProviderWithFavorite
) : Thread("Search list other DB update thread"), ICancelableThread {
    /**
     * A weak reference, so a pending thread does not keep a discarded fragment in memory.
     */
    private val fragmentRef: WeakReference<AbstractBrowseDatabaseFragment<VM>?> =
        WeakReference<AbstractBrowseDatabaseFragment<VM>?>(fragment)

    /**
     * Volatile so that a cancel from another thread is seen by run without extra locking.
     */
    @Volatile
    private var cancelled: Boolean = false

    override fun cancel() {
        cancelled = true
    }

    override fun isCancelled(): Boolean {
        return cancelled
    }

    override fun run() {
        if (!cancelled) {
            // short delay so the thread can still be cancelled before querying
            try {
                // An interrupt during the delay ends the run before any query.
                sleep(AbstractBrowseDatabaseFragment.DELAY_FOR_QUERY_OTHER_DATABASES)
            } catch (e: InterruptedException) {
                return
            }

            if (!cancelled) {
                val fragment = fragmentRef.get()
                if (fragment == null || fragment.isDetached) {
                    return
                }
                val activity = fragment.browseDatabaseActivity
                if (activity == null || activity.isFinishing) {
                    return
                }
                // The wrapped name provider's id is used as the feature id for the lookup.
                val featureId: Long = nameProvider.getNameProvider().getId()

                val feature: IFeature? =
                    (activity.appContext as ICcnfAppContext).characterManager.getFeatureForId(featureId)

                // An id the character manager does not know is logged, and the run ends without a
                // query.
                if (feature == null) {
                    Log.e(TAG, "Ignoring unknown feature: " + featureId)
                    return
                }

                if (!cancelled) {
                    // A null parent category is queried as 0.
                    val parentCategoryId: Long = activity.viewModel.parentCategoryId.value ?: 0L
                    activity.getNumberOfObjectsFromOtherDb(feature, parentCategoryId, object : IDataAccessCallback<Int> {
                        // Returning true asks for the callbacks on the UI thread, where the list
                        // view is looked up and updated.
                        override fun callOnSuccessFromUiThread(): Boolean {
                            return true
                        }

                        override fun onSuccess(result: Int?) {
                            // Removes first, so the thread leaves the delayed collection whatever
                            // the outcome below.
                            removeFromList()
                            if (!cancelled && !fragment.isDetached() && !activity.isFinishing()) {
                                // A null count is handled as an unknown data access error through
                                // onFailure.
                                if (result == null) {
                                    onFailure(UnknownDataAccessError())
                                } else {
                                    val listView = fragment.findViewById<RecyclerView?>(android.R.id.list)
                                    // A missing list view is handled like a cancellation.
                                    if (listView == null) {
                                        onCancelled()
                                    } else {
                                        fragment.updateFakeNameProviderOtherDbItem(listView, nameProvider, result)
                                    }
                                }
                            } else {
                                onCancelled()
                            }
                        }

                        override fun onCancelled() {
                            removeFromList()
                        }

                        override fun onFailure(error: IDataAccessError) {
                            removeFromList()
                            activity.handleDataAccessError(error)
                        }

                        private fun removeFromList() {
                            // Locks on the collection itself, so this removal is serialized with
                            // any other code that synchronizes on the same collection.
                            synchronized(activity.getDelayedThreads()) {
                                activity.getDelayedThreads().remove(this@BrowseListOtherDbUpdateThread)
                            }
                        }
                    })
                }
            }
        }
    }

    private companion object {
        private const val TAG = "BrowseListOtherDbUpdateThread"
    }
}
