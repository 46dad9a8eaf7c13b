/*
 * Turns verified store purchases into StoredLicense records and grants or rejects them for the
 * app's characters. requestLicense builds a license with createStoredLicense, saves it in
 * preferences and passes it to the continuation. grantConsumable and grantNonConsumable then
 * launch handlePurchase on a process-wide scope. A null license goes to logInvalidPurchase;
 * otherwise grantLicense adds it to the purchase live data and, for auto-renewing subscriptions,
 * reschedules renewal. Revocation is checked against the optional database, and revokeLicense
 * records the token for some editions.
 */
package app.billing

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import velnovio.AbstractBillingRepository
import velnovio.AbstractBillingRepository.PurchaseLiveData
import velnovio.CharacterInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.Date
import licensing.LicenseInfo
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.logic.billing.SubscriptionRenewalScheduler
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken as LicenseToken
import org.calnenia.googleplaybilling.prefs.LicensePreferences
import org.calnenia.googleplaybilling.prefs.StoredLicense
import org.calnenia.android.common.billing.PurchaseTypes
import app.bravovan.LicenseUploader

/**
 * The database is optional; when it is null, isLicenseRevoked returns false for every order.
 */
abstract class AbstractCcnfBillingRepository(
    protected val appContext: ICcnfAppContext,
    application: Application,
    prefs: LicensePreferences,
    private val database: ICcnfDatabase?
) : AbstractBillingRepository(
    application = application,
    prefs = prefs
), PurchasesUpdatedListener, BillingClientStateListener {

    private companion object

    val winstonLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.WINSTON.description)
    val esmeraldaLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.ESMERALDA.description)
    val billGroupLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.BILL.description, CharacterEnum.OREN.description, CharacterEnum.ELLE.description)
    val jodyGroupLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.JODY.description, CharacterEnum.ZED.description, CharacterEnum.BRETT.description)
    val vernitaGroupLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.VERNITA.description, CharacterEnum.BUDD.description, CharacterEnum.BUDD2.description, CharacterEnum.MARSELLUS.description)
    val vincentGroupLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.VINCENT.description, CharacterEnum.JULES.description, CharacterEnum.MIA.description, CharacterEnum.BUTCH.description, CharacterEnum.KOONS.description)
    val luckyGroupLicenseData: LiveData<StoredLicense> = prefs.getStoredLicenseLiveData(application, CharacterEnum.LUCKY.description, CharacterEnum.JOHNNY.description, CharacterEnum.DONNY.description, CharacterEnum.ALDO.description, CharacterEnum.BRIDGET.description)
    /**
     * Coroutines launched here are tied to the process lifecycle, not to any screen, so a grant
     * keeps running after the caller's UI is gone.
     */
    private val scope2: LifecycleCoroutineScope = ProcessLifecycleOwner.get().lifecycleScope

    /**
     * None of these observers is ever removed, so each LiveData stays active for as long as this
     * repository object exists.
     */
    init {
        // Observed permanently so that the license data stays active
        winstonLicenseData.observeForever { }
        esmeraldaLicenseData.observeForever { }
        billGroupLicenseData.observeForever { }
        jodyGroupLicenseData.observeForever { }
        vernitaGroupLicenseData.observeForever { }
        vincentGroupLicenseData.observeForever { }
        luckyGroupLicenseData.observeForever { }
    }

    /**
     * The purchase is used only for the error message; whether the grant happens depends only on
     * license being non-null.
     */
    private suspend fun handlePurchase(
        purchase: LicenseInfo,
        license: StoredLicense?,
        billingLiveData: PurchaseLiveData?
    ) {
        if (license == null) {
            logInvalidPurchase(billingLiveData, "Invalid purchase: $purchase")
        } else {
            grantLicense(billingLiveData, license)
        }
    }

    /**
     * The live data update finishes on Main before the IO block starts, so observers see the
     * license even while the renewal step below is still waiting. A null billingLiveData skips
     * that update, but renewal handling still runs.
     */
    protected open suspend fun grantLicense(billingLiveData: PurchaseLiveData?, license: StoredLicense) {
        withContext(Dispatchers.Main) {
            billingLiveData?.addLicense(license)
        }
        withContext(Dispatchers.IO) {
            val character = CharacterEnum.getCharacterForDesc(license.characterDesc)
            // An unknown characterDesc gives null here, and nothing further happens.
            if (character != null) {
                if (character.isAutoRenewingSubscription) {
                    // The five-second wait suspends only this coroutine. The Job returned by the
                    // grant methods finishes only after the wait and the reschedule have both
                    // completed.
                    @Suppress("MagicNumber")
                    delay(5000L)
                    val subscriptionRenewalScheduler = SubscriptionRenewalScheduler()
                    subscriptionRenewalScheduler.rescheduleRenewal(application, application, appContext, false)
                }
            }
        }
    }

    /**
     * A null message skips logging, but onPurchaseProcessed is still called.
     */
    protected open suspend fun logInvalidPurchase(billingLiveData: PurchaseLiveData?, message: String?) {
        // Whether or not a message is given, onPurchaseProcessed runs on Main, so the live data is
        // told processing ended without any license being added.
        message?.let {
            Log.e("AbstractCcnfBillingRepository", it)
        }
        withContext(Dispatchers.Main) {
            billingLiveData?.onPurchaseProcessed()
        }
    }

    /**
     * The list holds sixteen ids in this order. Each !! throws at call time if that character has
     * no googleFeatureId.
     */
    override fun getInAppProductIds(): List<String> = listOf(
        CharacterEnum.JULES.googleFeatureId!!,
        CharacterEnum.MIA.googleFeatureId!!,
        CharacterEnum.BUTCH.googleFeatureId!!,
        CharacterEnum.KOONS.googleFeatureId!!,
        CharacterEnum.WINSTON.googleFeatureId!!,
        CharacterEnum.ESMERALDA.googleFeatureId!!,
        CharacterEnum.ZED.googleFeatureId!!,
        CharacterEnum.BRETT.googleFeatureId!!,
        CharacterEnum.BUDD.googleFeatureId!!,
        CharacterEnum.BUDD2.googleFeatureId!!,
        CharacterEnum.MARSELLUS.googleFeatureId!!,
        CharacterEnum.BILL.googleFeatureId!!,
        CharacterEnum.OREN.googleFeatureId!!,
        CharacterEnum.ELLE.googleFeatureId!!,
        CharacterEnum.BRIDGET.googleFeatureId!!,
        CharacterEnum.DONNY.googleFeatureId!!,
    )

    /**
     * JOHNNY is the only subscription product, which matches the SUBSCRIPTION branch in
     * getPurchaseType.
     */
    override fun getSubscriptionProductIds(): List<String> =
        listOf(CharacterEnum.JOHNNY.googleFeatureId!!)

    /**
     * These six ids are a subset of the in-app list. Other in-app ids, such as those for JULES or
     * WINSTON, are left out of this set.
     */
    override fun getNonConsumableIds(): Set<String> =
        setOf(
            CharacterEnum.BUDD.googleFeatureId!!,
            CharacterEnum.BUDD2.googleFeatureId!!,
            CharacterEnum.BILL.googleFeatureId!!,
            CharacterEnum.OREN.googleFeatureId!!,
            CharacterEnum.ELLE.googleFeatureId!!,
            CharacterEnum.DONNY.googleFeatureId!!,
        )

    /**
     * The && short-circuits, so a null database is never dereferenced and the purchase counts as
     * not revoked.
     */
    override fun isLicenseRevoked(orderId: String, token: String): Boolean =
        database != null && database.isPurchaseInvalid(orderId, token)

    /**
     * Products are scanned in list order, and the first one matching any character wins. For
     * example, ["unknown", JULES id] gives JULES, and an empty list gives null.
     */
    override fun findCharacterByProductId(products: List<String>): CharacterInfo? =
        products.firstNotNullOfOrNull {
            CharacterEnum.entries.firstOrNull { character -> character.googleFeatureId == it }
        }

    /**
     * The license is saved before the continuation runs, and the continuation runs synchronously
     * on the calling thread with a non-null value. A purchase missing its purchase or
     * characterInfo throws inside createStoredLicense instead.
     */
    override fun requestLicense(purchase: LicenseInfo, continuation: (StoredLicense?) -> Unit) {
        val storedLicense = createStoredLicense(purchase)
        appContext.preferences.setStoredLicense(application, storedLicense)
        continuation(storedLicense)
    }

    /**
     * No character is reported as restorable, whatever is passed in.
     */
    override fun isRestorable(character: CharacterInfo): Boolean = false

    override fun getPurchaseType(character: CharacterInfo): PurchaseTypes =
        if (character == CharacterEnum.JOHNNY) PurchaseTypes.SUBSCRIPTION else PurchaseTypes.ONE_TIME_PURCHASE

    override fun revokeLicense(orderId: String, token: String) {
        // Only FULL and PURINE editions store and upload the token. If LicenseToken.create returns
        // null, nothing is stored or uploaded. The error log below is written in every case.
        if (appContext.edition in setOf(CcnfEdition.FULL, CcnfEdition.PURINE)) {
            LicenseToken.create(orderId, token)?.let { licenseToken ->
                prefs.addInvalidLicenseToken(application, licenseToken)
                LicenseUploader().uploadLicenseTokenIfPending(application, appContext, licenseToken)
            }
        }
        Log.e("AbstractCcnfBillingRepository", "License is invalid: $orderId")
    }

    /**
     * Subclasses can override this; its value is written into each StoredLicense built by
     * createStoredLicense.
     */
    protected open val appStoreName: String
        get() = appContext.getCurrentAppStore(application).getName(application)

    protected fun createStoredLicense(purchase: LicenseInfo): StoredLicense {
        // purchaseTime is read as milliseconds since the epoch by Date. A null purchase or
        // characterInfo throws a NullPointerException.
        val purchaseReference = purchase.purchase!!.purchaseTime.let {
            val purchaseDate = Date(it)
            // Missing bounds fall back to the very old start and very far future end dates, so the
            // license has no effective time limit.
            val startDate = purchase.startDate ?: StoredLicense.VERY_OLD_LICENSE_DATE
            val endDate = purchase.endDate ?: StoredLicense.VERY_FAR_FUTURE_LICENSE_DATE
            val purchaseId = purchase.purchaseDetail ?: "UnknownOrderId"
            // For JOHNNY this stores the subscription type id; every other character stores the
            // one-time purchase id.
            val purchaseType = getPurchaseType(purchase.characterInfo!!)
            StoredLicense(
                purchase.characterInfo!!.description,
                purchaseId,
                purchaseDate,
                startDate,
                endDate,
                purchaseType.id,
                appStoreName,
                LicensePreferences.licenseKeyOf(purchase.purchaseToken),
                false,
                false,
            )
        }
        return purchaseReference
    }

    /**
     * Consumable and non-consumable grants are handled the same way here. The returned Job lets
     * the caller wait for or cancel the grant.
     */
    override fun grantConsumable(
        wrapper: LicenseInfo,
        license: StoredLicense?,
        billingLiveData: PurchaseLiveData
    ): Job =
        scope2.launch(Dispatchers.IO) {
            handlePurchase(wrapper, license, billingLiveData)
        }

    /**
     * Same as grantConsumable: handlePurchase runs on the IO dispatcher of the process-wide scope.
     */
    override fun grantNonConsumable(
        wrapper: LicenseInfo,
        license: StoredLicense?,
        billingLiveData: PurchaseLiveData
    ): Job =
        scope2.launch(Dispatchers.IO) {
            handlePurchase(wrapper, license, billingLiveData)
        }
}
