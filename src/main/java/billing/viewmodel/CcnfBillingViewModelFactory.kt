/*
 * Creates a `CcnfBillingViewModel` from the stored application and repository, whatever class is
 * requested.
 */
package billing.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import velnovio.AbstractBillingRepository

class CcnfBillingViewModelFactory(
    private val application: Application,
    private val repository: AbstractBillingRepository,
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Unchecked cast: asking for any other `ViewModel` class fails with `ClassCastException`
        // where the result is used.
        return CcnfBillingViewModel(application, repository) as T
    }
}
