package billingbase

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import billingstate.GoogleBillingState
import org.calnenia.googleplaybilling.prefs.LicensePreferences
import org.calnenia.googleplaybilling.prefs.StoredLicense
import velnovio.AbstractBillingRepository
import velnovio.GoogleFeatureProduct

/**
 * View model in front of a Google billing repository. It connects the repository to the store
 * while it lives and hands out the store's states, products and the user's licenses.
 */
abstract class BaseBillingViewModel(
    application: Application,
    private val repository: AbstractBillingRepository,
) : AndroidViewModel(application) {

    init {
        repository.startDataSourceConnections()
    }

    override fun onCleared() {
        super.onCleared()
        repository.endConnections()
    }

    /**
     * The licenses the user holds, one per license group.
     */
    abstract fun getLicenses(): Set<StoredLicense>

    fun getStoredLicenses(): Collection<StoredLicense> = getLicenses()

    /** The state of the connection to the store, set once the products and purchases are known. */
    fun getBillingState(): LiveData<GoogleBillingState?> = repository.getConnectionStatus()

    /** The state of the last purchase flow. */
    fun getPurchaseState(): LiveData<GoogleBillingState?> = repository.getPurchaseStatusLiveData()

    /** Every product the store offers. */
    fun getAvailableProducts(): LiveData<List<GoogleFeatureProduct>> = MutableLiveData(allProducts())

    /** The offered products the user holds a license for. */
    fun getOwnedProducts(): LiveData<List<GoogleFeatureProduct>> {
        val ownedDescriptions = getLicenses().map { it.characterDesc }.toSet()
        return MutableLiveData(allProducts().filter { product ->
            repository.findCharacter(listOf(product.details.productId))?.description in ownedDescriptions
        })
    }

    fun launchPurchaseFlow(activity: Activity, product: GoogleFeatureProduct) {
        repository.launchPurchaseFlow(activity, product)
    }

    open fun logLicenses() {
        Log.i(TAG, "Licenses:")
    }

    fun logLiveDataStatus() {
        Log.i(TAG, "Billing state: ${getBillingState().value}")
        Log.i(TAG, "Purchase state: ${getPurchaseState().value}")
        Log.i(TAG, "In-app products: ${repository.inAppProducts.value}")
        Log.i(TAG, "Subscription products: ${repository.subscriptionProducts.value}")
        Log.i(TAG, "Pending purchases: ${repository.pendingPurchases.value}")
        logLicenses()
    }

    /**
     * Adds [license] unless it is missing or the empty license.
     */
    protected fun addIfNotEmpty(result: MutableSet<StoredLicense>, license: StoredLicense?) {
        if (license != null && license != LicensePreferences.getEmptyLicense()) {
            result.add(license)
        }
    }

    private fun allProducts(): List<GoogleFeatureProduct> =
        repository.inAppProducts.value.orEmpty() + repository.subscriptionProducts.value.orEmpty()

    private companion object {
        private const val TAG = "BaseBillingViewModel"
    }
}
