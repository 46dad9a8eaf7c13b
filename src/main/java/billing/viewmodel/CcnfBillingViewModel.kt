/*
 * Exposes seven license LiveData streams taken from a billing repository, and gathers their
 * current values for listing and logging. The constructor casts the repository to
 * `AbstractCcnfBillingRepository`, so any other `AbstractBillingRepository` makes construction
 * fail. `getLicenses` takes a snapshot of the values present at call time in a fixed order, and
 * `logLicenses` prints the same seven groups after the base class's output.
 */
package billing.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import app.billing.AbstractCcnfBillingRepository
import velnovio.AbstractBillingRepository
import org.calnenia.googleplaybilling.prefs.StoredLicense
import billingbase.BaseBillingViewModel
import java.util.LinkedHashSet

class CcnfBillingViewModel(
	application: Application,
	repository: AbstractBillingRepository
) : BaseBillingViewModel(application, repository) {

	@JvmField val europeanLicense: LiveData<StoredLicense>
	@JvmField val northAmericanLicense: LiveData<StoredLicense>
	@JvmField val proLicense: LiveData<StoredLicense>
	@JvmField val proClassicLicense: LiveData<StoredLicense>
	@JvmField val proPlatinumLicense: LiveData<StoredLicense>
	@JvmField val removeAdsLicense: LiveData<StoredLicense>
	@JvmField val purineLicense: LiveData<StoredLicense>

	init {
		// Throws `ClassCastException` here if the repository given to the view model is of another
		// subclass.
		val repository = repository as AbstractCcnfBillingRepository
		// Each field is assigned the repository's own LiveData object, so swapping any of these
		// pairings would relabel licenses in both `getLicenses` and `logLicenses`.
		this.europeanLicense = repository.winstonLicenseData
		this.northAmericanLicense = repository.esmeraldaLicenseData

		this.proLicense = repository.billGroupLicenseData
		this.proClassicLicense = repository.jodyGroupLicenseData
		this.proPlatinumLicense = repository.vernitaGroupLicenseData
		this.removeAdsLicense = repository.vincentGroupLicenseData
		this.purineLicense = repository.luckyGroupLicenseData
	}

	override fun getLicenses(): Set<StoredLicense> {
		// `LinkedHashSet` keeps the A to G order used in `logLicenses` and drops a license equal
		// to one already added.
		val result: MutableSet<StoredLicense> = LinkedHashSet()
		// A LiveData that has not been observed yet may still hold no value.
		addIfNotEmpty(result, this.europeanLicense.value as StoredLicense?)
		// The nullable cast passes null through, so `addIfNotEmpty` receives null for any stream
		// that holds no value yet.
		addIfNotEmpty(result, this.northAmericanLicense.value as StoredLicense?)
		addIfNotEmpty(result, this.proLicense.value as StoredLicense?)
		addIfNotEmpty(result, this.proClassicLicense.value as StoredLicense?)
		addIfNotEmpty(result, this.proPlatinumLicense.value as StoredLicense?)
		addIfNotEmpty(result, this.removeAdsLicense.value as StoredLicense?)
		addIfNotEmpty(result, this.purineLicense.value as StoredLicense?)
		return result
	}

	override fun logLicenses() {
		// The base class output comes first; a group whose stream has no value prints only its
		// header line.
		super.logLicenses()
		Log.i(TAG, "===> (A) European database:")
		if (this.europeanLicense.value != null) Log.i(TAG, "(*) " + this.europeanLicense.value)
		Log.i(TAG, "===> (B) North American database:")
		if (this.northAmericanLicense.value != null) Log.i(TAG, "(*) " + this.northAmericanLicense.value)
		Log.i(TAG, "===> (C) Pro account:")
		if (this.proLicense.value != null) Log.i(TAG, "(*) " + this.proLicense.value)
		Log.i(TAG, "===> (D) Pro Classic version:")
		if (this.proClassicLicense.value != null) Log.i(TAG, "(*) " + this.proClassicLicense.value)
		Log.i(TAG, "===> (E) Pro Platinum version:")
		if (this.proPlatinumLicense.value != null) Log.i(TAG, "(*) " + this.proPlatinumLicense.value)
		Log.i(TAG, "===> (F) Remove ads:")
		if (this.removeAdsLicense.value != null) Log.i(TAG, "(*) " + this.removeAdsLicense.value)
		Log.i(TAG, "===> (G) Pro Purine version:")
		if (this.purineLicense.value != null) Log.i(TAG, "(*) " + this.purineLicense.value)
	}

	fun getEuropeanLicense(): LiveData<*> {
		return this.europeanLicense
	}

	fun getNorthAmericanLicense(): LiveData<*> {
		return this.northAmericanLicense
	}

	fun getProLicense(): LiveData<*> {
		return this.proLicense
	}

	fun getProClassicLicense(): LiveData<*> {
		return this.proClassicLicense
	}

	fun getProPlatinumLicense(): LiveData<*> {
		return this.proPlatinumLicense
	}

	fun getPurineLicense(): LiveData<*> {
		return this.purineLicense
	}

	fun getRemoveAdsLicense(): LiveData<*> {
		return this.removeAdsLicense
	}

	companion object {
		private const val TAG = "CcnfBillingViewModel"
	}

}
