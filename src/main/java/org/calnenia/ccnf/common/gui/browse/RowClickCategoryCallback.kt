/*
 * Handles the category loaded after a row click by moving the view model to that category's
 * parent, using 0 when no category came back, and asking the list to scroll to the top; errors go
 * to the activity.
 */
package org.calnenia.ccnf.common.gui.browse

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.io.data.Category

internal class RowClickCategoryCallback(
    private val fragment: AbstractBrowseDatabaseFragment<*>,
    private val activity: AbstractBrowseDatabaseActivity<*>
) : IDataAccessCallback<Category?> {

    override fun callOnSuccessFromUiThread(): Boolean = true

    override fun onSuccess(category: Category?) {
        fragment.viewModel.parentCategoryId.setValue(if (category != null) category.parentId else 0L)
        fragment.viewModel.updateListScrollToTop()
    }

    override fun onCancelled() {
        // NOOP
    }

    override fun onFailure(error: IDataAccessError) {
        activity.handleDataAccessError(error)
    }
}
