/*
 * Shows the result of a lookup in another database, either a category listing or a text search, as
 * a simple name list in the given ListView. Success is delivered on the UI thread, so the adapter
 * is set directly. A null result is logged and then handled as an unknown failure; the log message
 * names the call based on whether searchText is empty. A 404 becomes an empty list, and other
 * errors go to the activity.
 */
package org.calnenia.ccnf.common.gui.browse

import android.util.Log
import android.widget.ListView
import org.calnenia.android.common.billing.characters.IFeature
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.KnownHttpReturnCodes
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.ccnf.common.io.data.INameProvider

internal class OtherDbListCallback(
    private val searchText: String?,
    private val feature: IFeature,
    private val categoryId: Long,
    private val listView: ListView,
    private val activity: AbstractBrowseDatabaseActivity<*>
) : IDataAccessCallback<List<INameProvider>> {

    override fun callOnSuccessFromUiThread(): Boolean = true

    override fun onSuccess(result: List<INameProvider>?) {
        if (result == null) {
            if (searchText.isNullOrEmpty()) {
                Log.e(TAG, "getObjectsFromOtherDb(${feature.description}, $categoryId, _) returned null!")
            } else {
                Log.e(TAG, "getObjectsThatMatchFromOtherDb(${feature.description}, $searchText, _) returned null!")
            }
            onFailure(UnknownDataAccessError())
            return
        }
        // Replaces any earlier adapter, so each result fully replaces the shown list.
        listView.adapter = AbstractBrowseDatabaseFragment.SimpleFoodNameAdapter(activity, result)
    }

    override fun onFailure(error: IDataAccessError) {
        if (KnownHttpReturnCodes.CODE404_NOT_FOUND == error) {
            // This means there were no data returned, so behave like if data were present, but size == 0
            onSuccess(ArrayList<INameProvider>())
        } else {
            activity.handleDataAccessError(error)
        }
    }

    override fun onCancelled() {
        // NOOP
    }

    companion object {
        private const val TAG = "AbstractBrowseDatabaseFragment"
    }
}
