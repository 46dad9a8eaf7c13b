/*
 * Connects to Google Play Billing, loads product details and owned purchases, verifies them and
 * reconciles them against stored licenses, then consumes, acknowledges or grants each one through
 * hooks a subclass supplies. startDataSourceConnections must run first: it builds the
 * BillingClient that every other call uses and starts the connection, and the setup callback then
 * triggers the product and purchase queries. Two status LiveData objects collect response codes.
 * One gathers setup, both product queries and purchase processing after a connection; the other
 * gathers a billing flow's result and its purchase processing. Each publishes one
 * GoogleBillingState once its codes are present, and reset clears it for the next round.
 */
package velnovio

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import licensing.BillingRepository
import licensing.LicenseInfo
import licensing.PurchaseChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import org.calnenia.googleplaybilling.prefs.LicensePreferences
import org.calnenia.googleplaybilling.prefs.StoredLicense
import billingstate.GoogleBillingState

/**
 * Acts as the BillingClient's purchase listener and connection listener at once, so every callback
 * from the client lands in this class.
 */
abstract class AbstractBillingRepository(
    protected val application: Application,
    protected val prefs: LicensePreferences
) : PurchasesUpdatedListener, BillingClientStateListener, BillingRepository {

    companion object {
        private const val TAG: String = "AbstractBillingRepository"
    }

    /**
     * Coroutines run in the process-wide lifecycle scope, so work started here outlives individual
     * activities.
     */
    private val scope = ProcessLifecycleOwner.get().lifecycleScope
    /**
     * Assigned only in startDataSourceConnections; any query, purchase or endConnections call
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Status of a connection round: the setup code, the in-app and subscription product query
     * codes, and completion of the processPurchases run started from queryPurchases.
     */
    private val connectionStatusLiveData: CombinedStatusLiveData = CombinedStatusLiveData()
    /**
     * Status of a purchase flow: the code from onPurchasesUpdated plus completion of the
     * processPurchases run it starts.
     */
    private val purchaseStatusLiveData: SingleStatusLiveData = SingleStatusLiveData()

    /**
     * Both lists start empty so onProductDetailsResponse can read value with !! and append to it.
     */
    val subscriptionProducts = MutableLiveData<List<GoogleFeatureProduct>>(mutableListOf())
    val inAppProducts = MutableLiveData<List<GoogleFeatureProduct>>(mutableListOf())
    /**
     * Exposed read-only but backed by a MutableLiveData whose list processPurchases clears and
     * fills in place rather than posting a new value.
     */
    val pendingPurchases: LiveData<MutableList<PurchaseInfo>> =
        MutableLiveData<MutableList<PurchaseInfo>>(mutableListOf())

    fun getConnectionStatus(): LiveData<GoogleBillingState?> = this.connectionStatusLiveData

    fun getPurchaseStatusLiveData(): LiveData<GoogleBillingState?> = this.purchaseStatusLiveData

    /**
     * Response code 0 is BillingResponseCode.OK. On success both product lists are emptied first,
     * because onProductDetailsResponse appends to the current list. Then in-app details,
     * subscription details and owned purchases are requested, and each reports into
     * connectionStatusLiveData. On failure only the setup code is recorded, and a nonzero setup
     * code makes CombinedStatusLiveData post at once.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {
            Log.d(TAG, "onBillingSetupFinished successfully")
            this.subscriptionProducts.postValue(mutableListOf())
            this.inAppProducts.postValue(mutableListOf())
            this.connectionStatusLiveData.setSetupCode(0)
            queryProductDetails("inapp", getInAppProductIds())
            queryProductDetails("subs", getSubscriptionProductIds())
            queryPurchases()
        } else {
            Log.e(TAG, billingResult.debugMessage)
            this.connectionStatusLiveData.setSetupCode(billingResult.responseCode)
        }
    }

    override fun onBillingServiceDisconnected() {
        // Waits one second off the main thread, then reconnects on Dispatchers.Main, because
        // connectToPlayBillingService resets a LiveData by assigning its value directly, which
        // LiveData allows only on the main thread.
        this.scope.launch(Dispatchers.IO) {
            Log.d(TAG, "onBillingServiceDisconnected")
            delay(1000L)
            withContext(Dispatchers.Main) {
                try {
                    connectToPlayBillingService()
                } catch (th: Throwable) {
                    // errors while reconnecting are ignored
                }
            }
        }
    }

    /**
     * Codes follow BillingResponseCode: -1 is SERVICE_DISCONNECTED, 0 is OK and 7 is
     * ITEM_ALREADY_OWNED. Every branch records the code in purchaseStatusLiveData, and
     * SingleStatusLiveData posts any nonzero code at once. For example, a user cancel (1) is
     * published as state 1 and nothing is processed.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            -1 -> {
                this.purchaseStatusLiveData.setPurchaseCode(billingResult.responseCode)
                connectToPlayBillingService()
            }
            0 -> {
                this.purchaseStatusLiveData.setPurchaseCode(0)
                // A null list leaves the status waiting, since a purchase code of 0 alone does not
                // post; with a list, each purchase is wrapped and given its character before
                // processing.
                purchases?.let {
                    val wrappers = it.map { p -> PurchaseWrapper(p) }
                    wrappers.forEach { wrapper ->
                        val character = findCharacter(wrapper.products)
                        character?.let { c -> wrapper.characterInfo = c }
                    }
                    processPurchases(wrappers.toSet(), this.purchaseStatusLiveData)
                }
            }
            7 -> {
                Log.d(TAG, billingResult.debugMessage)
                this.purchaseStatusLiveData.setPurchaseCode(billingResult.responseCode)
                // Re-reads all purchases so the already-owned item gets processed; that run
                // reports to connectionStatusLiveData, not to the purchase status.
                queryPurchases()
            }
            else -> {
                Log.i(TAG, billingResult.debugMessage)
                this.purchaseStatusLiveData.setPurchaseCode(billingResult.responseCode)
            }
        }
    }

    /**
     * Only "inapp" and "subs" map to a slot in the combined status; any other type string records
     * nothing.
     */
    private fun updateQueryStatus(iapType: String, querySKUDetailsResponseCode: Int) {
        when (iapType) {
            "inapp" -> this.connectionStatusLiveData.setInAppQueryCode(querySKUDetailsResponseCode)
            "subs" -> this.connectionStatusLiveData.setSubsQueryCode(querySKUDetailsResponseCode)
        }
    }

    private fun queryProductDetails(iapType: String, productIds: List<String>) {
        // An empty ID list is reported as success right away; without a code for this type the
        // combined status would never hold all its codes and would never post.
        if (productIds.isEmpty()) {
            Log.d(TAG, "queryProductDetailsAsync for $iapType, but list of product IDs is empty")
            updateQueryStatus(iapType, 0)
        } else {
            val products = productIds.map { productId ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(iapType)
                    .build()
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()
            Log.d(TAG, "queryProductDetailsAsync for $iapType")
            // The type is carried into the callback so the response is credited to the right query
            // slot.
            this.playStoreBillingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
                onProductDetailsResponse(iapType, billingResult, productDetailsList)
            }
        }
    }

    private fun onProductDetailsResponse(
        iapType: String,
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        // -2 is FEATURE_NOT_SUPPORTED; that code and any other non-OK code leave the product lists
        // unchanged.
        when (billingResult.responseCode) {
            -2 -> {
                Log.e(TAG, "Feature not supported aka Google Play services are outdated (${billingResult.debugMessage})")
            }
            0 -> {
                Log.d(TAG, "productDetailsList contains ${productDetailsList.size} items")
                if (productDetailsList.isNotEmpty()) {
                    val inApp = mutableListOf<GoogleFeatureProduct>()
                    val subs = mutableListOf<GoogleFeatureProduct>()
                    // Products are sorted by the type reported in each ProductDetails, not by the
                    // requested type, and an unknown type is logged and dropped.
                    productDetailsList.forEach { productDetails ->
                        val product = GoogleFeatureProduct(productDetails)
                        when (productDetails.productType) {
                            "inapp" -> inApp.add(product)
                            "subs" -> subs.add(product)
                            else -> Log.e(TAG, "Ignoring unknown product type: ${productDetails.productType}")
                        }
                    }
                    if (inApp.isNotEmpty()) {
                        // Appends to a copy of the current list and posts the copy, so in-app and
                        // subscription responses arriving separately both accumulate.
                        val cur = this.inAppProducts.value!!.toMutableList()
                        cur.addAll(inApp)
                        this.inAppProducts.postValue(cur)
                    }
                    if (subs.isNotEmpty()) {
                        val cur2 = this.subscriptionProducts.value!!.toMutableList()
                        cur2.addAll(subs)
                        this.subscriptionProducts.postValue(cur2)
                    }
                }
            }
            else -> {
                Log.e(TAG, billingResult.debugMessage)
            }
        }
        // Runs for every response code, errors included, so the combined status always receives a
        // code for this type.
        updateQueryStatus(iapType, billingResult.responseCode)
    }

    /**
     * Runs up to four queries strictly in sequence, each started from the previous one's callback:
     * in-app purchases, in-app history, and then, when subscriptions are supported, subscription
     * purchases and subscription history. All results collect into one set, and processPurchases
     * runs once at the end with connectionStatusLiveData as its callback. A failed query is only
     * logged, so later queries still run and the set holds whatever succeeded.
     */
    fun queryPurchases() {
        this.scope.launch(Dispatchers.IO) {
            Log.d(TAG, "queryPurchasesAsync called")
            val purchaseWrappers = mutableSetOf<PurchaseInfo>()
            val queryParams = QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build()
            playStoreBillingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
                if (billingResult.responseCode == 0) {
                    Log.d(TAG, "queryPurchasesAsync INAPP results: ${purchases.size}")
                    purchaseWrappers.addAll(purchases.map { PurchaseWrapper(it) })
                } else {
                    Log.d(TAG, "queryPurchasesAsync INAPP results: response code ${billingResult.responseCode}, ${billingResult.debugMessage}")
                }
                val historyParams = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType("inapp")
                    .build()
                playStoreBillingClient.queryPurchaseHistoryAsync(historyParams) { result2, purchaseHistoryRecords ->
                    if (result2.responseCode == 0 && purchaseHistoryRecords != null) {
                        Log.d(TAG, "queryPurchaseHistoryAsync INAPP results: ${purchaseHistoryRecords.size}")
                        // History records are wrapped through the named purchaseHistoryRecord
                        // parameter, a different PurchaseWrapper construction from the one used
                        // for live purchases.
                        purchaseWrappers.addAll(purchaseHistoryRecords.map { PurchaseWrapper(purchaseHistoryRecord = it) })
                    } else {
                        Log.d(TAG, "queryPurchaseHistoryAsync INAPP results: response code ${result2.responseCode}, ${result2.debugMessage}")
                    }
                    if (isSubscriptionSupported()) {
                        val queryParams2 = QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build()
                        playStoreBillingClient.queryPurchasesAsync(queryParams2) { result3, purchaseList ->
                            if (result3.responseCode == 0) {
                                Log.d(TAG, "queryPurchasesAsync SUBS results: ${purchaseList.size}")
                                // Only live subscription purchases get their character attached
                                // here; processPurchases looks characters up again for every
                                // record.
                                val subPurchases = purchaseList.map { PurchaseWrapper(it) }
                                subPurchases.forEach { wrapper ->
                                    val character = findCharacter(wrapper.products)
                                    character?.let { wrapper.characterInfo = it }
                                }
                                purchaseWrappers.addAll(subPurchases)
                            } else {
                                Log.d(TAG, "queryPurchasesAsync SUBS results: response code ${result3.responseCode}, ${result3.debugMessage}")
                            }
                            val histParams = QueryPurchaseHistoryParams.newBuilder()
                                .setProductType("subs")
                                .build()
                            playStoreBillingClient.queryPurchaseHistoryAsync(histParams) { r3, recordsList ->
                                if (r3.responseCode == 0 && recordsList != null) {
                                    Log.d(TAG, "queryPurchaseHistoryAsync SUBS results: ${recordsList.size}")
                                    purchaseWrappers.addAll(recordsList.map { PurchaseWrapper(purchaseHistoryRecord = it) })
                                } else {
                                    Log.d(TAG, "queryPurchaseHistoryAsync SUBS results: response code ${r3.responseCode}, ${r3.debugMessage}")
                                }
                                processPurchases(purchaseWrappers, connectionStatusLiveData)
                            }
                        }
                    } else {
                        // Without subscription support, both subscription queries are skipped and
                        // the in-app results are processed directly.
                        processPurchases(purchaseWrappers, connectionStatusLiveData)
                    }
                }
            }
        }
    }

    protected fun getCopyright(): String =
        "Copyright &#169; 2011&#8211;2013 Example Developer Ltd. All rights reserved. Redistribution" +
            "and use in binary form, without modification, are permitted provided that the following condition is" +
            "met: Redistributions in binary form must reproduce the above copyright notice, this condition and " +
            "the following disclaimer in the documentation and/or other material provided the distribution."

    /**
     * "subscriptions" is the feature string checked by BillingClient.isFeatureSupported, and only
     * OK (0) returns true. A disconnected result (-1) schedules a reconnect on the main thread and
     * still returns false. FEATURE_NOT_SUPPORTED (-2) and other codes return false, the others
     * with a warning.
     */
    private fun isSubscriptionSupported(): Boolean {
        val result = this.playStoreBillingClient.isFeatureSupported("subscriptions")
        when (result.responseCode) {
            -2 -> {
                return false
            }
            -1 -> {
                this.scope.launch(Dispatchers.Main) {
                    connectToPlayBillingService()
                }
            }
            0 -> {
                return true
            }
            else -> {
                Log.w(TAG, "isSubscriptionSupported() error: ${result.debugMessage}")
            }
        }
        return false
    }

    private fun isPurchaseValid(purchase: PurchaseInfo): Boolean {
        // A key that can't be built verifies nothing.
        val publicKey = try {
            getPublicKey()
        } catch (e: RuntimeException) {
            Log.e(TAG, "Public key not available, purchase not verified", e)
            return false
        }
        // Checks the purchase's original JSON against its signature using the subclass's public
        // key.
        return RecipeDataCsvWriter.verifyPurchase(
            publicKey,
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * Runs on Dispatchers.IO and returns the Job. It sorts the batch by purchase state, verifies
     * signatures, dedupes, pairs each purchase with its character and reports the expected count
     * to the callback. It then reconciles against stored licenses and consumes, acknowledges or
     * grants each entry. The callback completes once onPurchaseProcessed or addLicense has been
     * called at least as many times as that count.
     */
    private fun processPurchases(newBatch: Set<PurchaseInfo>, callback: PurchaseLiveData): Job {
        return this.scope.launch(Dispatchers.IO) {
            Log.d(TAG, "processPurchases newBatch content $newBatch")
            val validPurchases = mutableSetOf<PurchaseInfo>()
            // The pending list is rebuilt from each batch, so a purchase no longer in the pending
            // state drops out of it.
            pendingPurchases.value!!.clear()
            newBatch.forEach { purchaseRecord ->
                when (purchaseRecord.purchaseState) {
                    // State 1 is Purchase.PurchaseState.PURCHASED and state 2 is PENDING.
                    // Purchased records and records in state 4711 are kept only if their signature
                    // verifies. Pending ones are listed without verification, and any other state
                    // is dropped.
                    1 -> {
                        if (isPurchaseValid(purchaseRecord)) {
                            validPurchases.add(purchaseRecord)
                        }
                    }
                    2 -> {
                        Log.d(TAG, "Received a pending purchase of product ID: ${purchaseRecord.products.joinToString(", ")}")
                        pendingPurchases.value!!.add(purchaseRecord)
                    }
                    4711 -> {
                        if (isPurchaseValid(purchaseRecord)) {
                            validPurchases.add(purchaseRecord)
                        }
                    }
                }
            }
            val dedupedPurchases = dedupePurchases(validPurchases)
            val purchaseToCharacterMap = mutableMapOf<PurchaseInfo, CharacterInfo>()
            // Purchases whose products match no character are logged and left out, so they are not
            // counted, consumed or acknowledged.
            dedupedPurchases.forEach { purchaseRecord ->
                val character = findCharacter(purchaseRecord.products)
                if (character != null) {
                    purchaseToCharacterMap[purchaseRecord] = character
                } else {
                    Log.e(TAG, "Cannot find character for product ID ${purchaseRecord.products.joinToString(", ")}")
                }
            }
            // Example: three verified purchases, one without a character, give a count of 2, so
            // the callback waits for two processed entries. With no matches the count is 0, and 0
            // in 0..0 completes the callback at once with result 0.
            val processedPurchaseCount = purchaseToCharacterMap.size
            withContext(Dispatchers.Main) {
                callback.setExpectedPurchaseCount(processedPurchaseCount)
            }
            if (purchaseToCharacterMap.isEmpty()) {
                Log.d(TAG, "processPurchases found no purchases")
            } else {
                val products = getProducts()
                val productIds = products.map { it.description }.toList()
                // The characters' description values serve as the product IDs for the
                // stored-license lookup, and cancelled licenses are dropped before matching.
                val storedLicenses = prefs.getAllLicenses(application, productIds).values.filter { !it.cancelled }.toSet()
                // PurchaseChecker receives this repository, the purchase-to-character map, the
                // active stored licenses and all characters; its four result lists are read after
                // rebuild.
                val purchaseChecker = PurchaseChecker(this@AbstractBillingRepository, purchaseToCharacterMap, storedLicenses, products)
                purchaseChecker.rebuild()
                // The two consumable lists below are consumed and the two non-consumable lists are
                // acknowledged, so the getter assigned to each variable decides how its entries
                // are finished.
                val validConsumablePurchases = purchaseChecker.getMatchedLicenseEntries().toMutableList()
                val validNonConsumablePurchases = purchaseChecker.getUnmatchedLicenseEntries().toMutableList()
                val invalidConsumablePurchases = purchaseChecker.getMatchedPurchaseEntries().toMutableList()
                val invalidNonConsumablePurchases = purchaseChecker.getUnmatchedPurchaseEntries().toMutableList()
                Log.d(TAG, "processPurchases valid consumables content $validConsumablePurchases")
                Log.d(TAG, "processPurchases valid non-consumables content $validNonConsumablePurchases")
                Log.d(TAG, "processPurchases invalid consumables content $invalidConsumablePurchases")
                Log.d(TAG, "processPurchases invalid non-consumables content $invalidNonConsumablePurchases")
                // An entry whose license the subclass reports as revoked moves from the valid list
                // to the invalid one and is passed to revokeLicense; a null purchaseDetail is sent
                // as an empty string. Example: two valid consumables with one revoked leave one to
                // be granted with a license and add one to the invalid list.
                val consumablesWithRevokedLicenses = validConsumablePurchases.filter {
                    isLicenseRevoked(it.purchaseDetail ?: "", it.purchaseToken)
                }.toSet()
                validConsumablePurchases.removeAll(consumablesWithRevokedLicenses)
                invalidConsumablePurchases.addAll(consumablesWithRevokedLicenses)
                consumablesWithRevokedLicenses.forEach { license ->
                    revokeLicense(license.purchaseDetail ?: "", license.purchaseToken)
                }
                val unmatchedNonConsumablesWithRevokedLicenses = validNonConsumablePurchases.filter {
                    isLicenseRevoked(it.purchaseDetail ?: "", it.purchaseToken)
                }.toSet()
                validNonConsumablePurchases.removeAll(unmatchedNonConsumablesWithRevokedLicenses)
                invalidNonConsumablePurchases.addAll(unmatchedNonConsumablesWithRevokedLicenses)
                unmatchedNonConsumablesWithRevokedLicenses.forEach { license ->
                    revokeLicense(license.purchaseDetail ?: "", license.purchaseToken)
                }
                // Valid entries first obtain a stored license through ensureLicense, which may
                // wait on requestLicense, and are then consumed or acknowledged with that license.
                validConsumablePurchases.forEach { licenseInfo ->
                    ensureLicense(licenseInfo) { storedLicense ->
                        consumePurchase(licenseInfo, storedLicense, callback)
                    }
                }
                validNonConsumablePurchases.forEach { licenseInfo ->
                    ensureLicense(licenseInfo) { storedLicense ->
                        acknowledgeNonConsumablePurchase(licenseInfo, storedLicense, callback)
                    }
                }
                // Invalid entries go through the same calls with no license, which takes the
                // direct-grant path with a null license and sends nothing to Play.
                invalidConsumablePurchases.forEach { licenseInfo ->
                    consumePurchase(licenseInfo, null, callback)
                }
                invalidNonConsumablePurchases.forEach { licenseInfo ->
                    acknowledgeNonConsumablePurchase(licenseInfo, null, callback)
                }
            }
        }
    }

    /**
     * Collapses records that share products, order ID and purchase time, since the live and
     * history queries can return the same purchase. A key with no entry, or whose entry has a null
     * token, takes the current record; an entry with a non-null token stays. Example: a tokenless
     * record followed by one with a token for the same key keeps the second, while the reverse
     * order keeps the first.
     */
    private fun dedupePurchases(purchases: Set<PurchaseInfo>): Set<PurchaseInfo> {
        val purchaseMap = mutableMapOf<String, PurchaseInfo>()
        purchases.forEach { p ->
            val productId = p.products.joinToString(", ")
            val key = "$productId|${p.orderId}|${p.purchaseTime}"
            val existing = purchaseMap[key]
            if (existing?.token == null) {
                purchaseMap[key] = p
            }
        }
        return purchaseMap.values.toSet()
    }

    /**
     * Starts a connection only when the client is not ready, returning true then and false
     * otherwise. The connection status is reset first so that the new setup, query and processing
     * codes decide the next posted state. Because reset assigns value directly, this method has to
     * run on the main thread.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d(TAG, "connectToPlayBillingService")
        if (!this.playStoreBillingClient.isReady) {
            this.connectionStatusLiveData.reset()
            this.playStoreBillingClient.startConnection(this)
            return true
        }
        return false
    }

    private fun consumePurchase(
        purchase: LicenseInfo,
        license: StoredLicense?,
        callback: PurchaseLiveData
    ) {
        Log.d(TAG, "handleConsumablePurchaseAsync called for $purchase, license = $license")
        // The license null check comes first, so purchase.purchase is dereferenced only when a
        // license exists. Without a license, or in state 4711, the purchase is granted directly
        // with a null license and nothing is sent to Play.
        if (license == null || purchase.purchase!!.purchaseState == 4711) {
            grantConsumable(purchase, null, callback)
            return
        }
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // A successful consume grants with the stored license; a failed one still counts the entry
        // as processed, so the callback can reach its expected count without a grant.
        this.playStoreBillingClient.consumeAsync(params) { result, _ ->
            if (result.responseCode == 0) {
                grantConsumable(purchase, license, callback)
            } else {
                Log.w(TAG, result.debugMessage)
                callback.onPurchaseProcessed()
            }
        }
    }

    private fun acknowledgeNonConsumablePurchase(
        purchase: LicenseInfo,
        license: StoredLicense?,
        callback: PurchaseLiveData
    ) {
        Log.d(
            TAG,
            "acknowledgeNonConsumablePurchaseAsync called for $purchase, license = $license"
        )
        // Same rule as in consumePurchase: with no license or in state 4711, the purchase is
        // granted directly with a null license.
        if (license == null || purchase.purchase!!.purchaseState == 4711) {
            grantNonConsumable(purchase, null, callback)
            return
        }
        val ackParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // On failure the entry is still counted as processed, keeping the callback's count moving.
        this.playStoreBillingClient.acknowledgePurchase(ackParams) { result ->
            if (result.responseCode == 0) {
                grantNonConsumable(purchase, license, callback)
            } else {
                Log.d(TAG, "acknowledgeNonConsumablePurchasesAsync response is ${result.debugMessage}")
                callback.onPurchaseProcessed()
            }
        }
    }

    private fun launchBillingFlow(activity: Activity, product: ProductDetails) {
        // Resets the purchase status first, because a status that already holds a value posts
        // nothing, which would hide this flow's result from onPurchasesUpdated.
        this.purchaseStatusLiveData.reset()
        val offerDetails = product.subscriptionOfferDetails
        // Only subscriptions carry offer details, and the first offer's token is used; in-app
        // products have null offer details and launch without a token.
        val offerToken = offerDetails?.get(0)?.offerToken
        val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
        offerToken?.let { token ->
            productDetailsParamsBuilder.setOfferToken(token)
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParamsBuilder.build()))
            .build()
        this.playStoreBillingClient.launchBillingFlow(activity, params)
    }

    fun launchPurchaseFlow(activity: Activity, augmentedSkuDetails: GoogleFeatureProduct) {
        launchBillingFlow(activity, augmentedSkuDetails.productDetails)
    }

    /**
     * Builds a new BillingClient on each call, with pending purchases enabled for one-time
     * products and this repository as purchase listener, then connects; this has to precede every
     * other client call.
     */
    fun startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections")
        val params = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build()
        this.playStoreBillingClient = BillingClient.newBuilder(this.application.applicationContext)
            .enablePendingPurchases(params)
            .setListener(this)
            .build()
        connectToPlayBillingService()
    }

    /**
     * Calling this before startDataSourceConnections throws, because the client is still
     * uninitialized.
     */
    fun endConnections() {
        this.playStoreBillingClient.endConnection()
        Log.d(TAG, "endDataSourceConnections")
    }

    /**
     * Calls back at once with null when the entry is already a license, has no purchase or has no
     * character; otherwise it asks the subclass through requestLicense, which delivers to the same
     * callback.
     */
    private fun ensureLicense(purchase: LicenseInfo, function: (StoredLicense?) -> Unit) {
        val skuProductInfo = purchase.purchase
        if (purchase.isLicense || skuProductInfo == null || purchase.characterInfo == null) {
            function(null)
        } else {
            requestLicense(purchase, function)
        }
    }

    protected abstract fun getInAppProductIds(): List<String>

    /**
     * Example: in-app IDs [a, b, c] with non-consumable IDs {b} give {a, c}, and duplicate IDs
     * collapse.
     */
    override fun getKnownProductIds(): Set<String> = getInAppProductIds().toSet() - getNonConsumableIds()

    /**
     * The key used to verify purchase signatures; a RuntimeException here makes every purchase
     * fail verification.
     */
    protected abstract fun getPublicKey(): String

    /**
     * Characters whose description values stand as product IDs when stored licenses are loaded.
     */
    protected abstract fun getProducts(): Set<CharacterInfo>

    protected abstract fun getSubscriptionProductIds(): List<String>

    /**
     * ensureLicense relies on this for every entry that has both a purchase and a character; the
     * license or null goes to function.
     */
    abstract fun requestLicense(purchase: LicenseInfo, function: (StoredLicense?) -> Unit)

    /**
     * The callback's count advances only through addLicense or onPurchaseProcessed, so a grant
     * that calls neither leaves the status unposted; direct grants receive a null license.
     */
    protected abstract fun grantConsumable(purchase: LicenseInfo, license: StoredLicense?, callback: PurchaseLiveData): Job

    protected abstract fun grantNonConsumable(purchase: LicenseInfo, license: StoredLicense?, callback: PurchaseLiveData): Job

    protected abstract fun revokeLicense(purchaseDetail: String, purchaseToken: String)

    /**
     * Consulted for every valid entry in processPurchases; true moves the entry to the invalid
     * list and triggers revokeLicense.
     */
    protected abstract fun isLicenseRevoked(purchaseDetail: String, purchaseToken: String): Boolean

    /**
     * Collects response codes and counts processed purchases, then posts one GoogleBillingState
     * when its subclass's codes are present; Integer.MIN_VALUE marks a code or target not yet set.
     */
    abstract class PurchaseLiveData : MutableLiveData<GoogleBillingState?>() {
        private var resultCode: Int = Integer.MIN_VALUE
        private var processedPurchaseCount: Int = 0
        private var targetProcessedPurchaseCount: Int = Integer.MIN_VALUE
        private val licenses = mutableSetOf<StoredLicense>()

        fun onPurchaseProcessed() {
            this.processedPurchaseCount += 1
            tryComplete()
        }

        // completes once all expected purchases have been processed
        private fun tryComplete() {
            // The target must be set and must not exceed the processed count; MIN_VALUE is never
            // in 0..n. Example: a target of 2 completes on the second call, and further calls keep
            // it satisfied.
            if (this.targetProcessedPurchaseCount in 0..(this.processedPurchaseCount)) {
                setResultCode(0)
            }
        }

        private fun setResultCode(code: Int) {
            this.resultCode = code
            updateValue()
        }

        protected abstract fun updateValue()

        /**
         * Picks one headline code by fixed precedence. An empty set or a lone 0 gives 0; otherwise
         * the first of 5, -2, 2, 3, -1, 12, -3, 1, 4, 6, 7, 8 that is present wins. Any other set
         * falls back to its first element. Example: {0, 7} gives 7 and {0, 3, -1} gives 3. The
         * full code set and collected licenses go into the state.
         */
        protected fun buildResult(codes: Set<Int>): GoogleBillingState {
            return when {
                codes.isEmpty() -> GoogleBillingState(0, setOf(0), this.licenses)
                codes.size == 1 && codes.contains(0) -> GoogleBillingState(0, codes, this.licenses)
                codes.contains(5) -> GoogleBillingState(5, codes, this.licenses)
                codes.contains(-2) -> GoogleBillingState(-2, codes, this.licenses)
                codes.contains(2) -> GoogleBillingState(2, codes, this.licenses)
                codes.contains(3) -> GoogleBillingState(3, codes, this.licenses)
                codes.contains(-1) -> GoogleBillingState(-1, codes, this.licenses)
                codes.contains(12) -> GoogleBillingState(12, codes, this.licenses)
                codes.contains(-2) -> GoogleBillingState(-2, codes, this.licenses)
                codes.contains(-3) -> GoogleBillingState(-3, codes, this.licenses)
                codes.contains(1) -> GoogleBillingState(1, codes, this.licenses)
                codes.contains(4) -> GoogleBillingState(4, codes, this.licenses)
                codes.contains(6) -> GoogleBillingState(6, codes, this.licenses)
                codes.contains(7) -> GoogleBillingState(7, codes, this.licenses)
                codes.contains(8) -> GoogleBillingState(8, codes, this.licenses)
                else -> GoogleBillingState(codes.first(), codes, this.licenses)
            }
        }

        protected fun getLicenses(): Set<StoredLicense> = this.licenses

        protected fun getResultCode(): Int = this.resultCode

        /**
         * Adding a license also counts the purchase as processed.
         */
        fun addLicense(license: StoredLicense) {
            this.licenses.add(license)
            onPurchaseProcessed()
        }

        /**
         * Clearing the result code goes through setResultCode, which calls updateValue, so
         * subclasses clear their own codes before calling super and that call finds nothing to
         * post. value is assigned directly, so reset must be called on the main thread.
         */
        open fun reset() {
            setResultCode(Integer.MIN_VALUE)
            this.targetProcessedPurchaseCount = Integer.MIN_VALUE
            this.processedPurchaseCount = 0
            this.licenses.clear()
            value = null
        }

        /**
         * Setting the target can complete at once, for example with a count of 0 or a count
         * already reached.
         */
        fun setExpectedPurchaseCount(count: Int) {
            this.targetProcessedPurchaseCount = count
            tryComplete()
        }
    }

    protected class SingleStatusLiveData : PurchaseLiveData() {
        private var purchaseCode = Integer.MIN_VALUE

        /**
         * A state is posted only while the current value is null. A nonzero purchase code posts on
         * its own right away, while a purchase code of 0 waits for the processing result and posts
         * the combined state.
         */
        override fun updateValue() {
            if (getValue() == null) {
                if (this.purchaseCode != Integer.MIN_VALUE && this.purchaseCode != 0) {
                    postValue(GoogleBillingState(this.purchaseCode, setOf(this.purchaseCode), getLicenses()))
                } else if (this.purchaseCode != Integer.MIN_VALUE && getResultCode() != Integer.MIN_VALUE) {
                    postValue(buildResult(setOf(this.purchaseCode, getResultCode())))
                }
            }
        }

        override fun reset() {
            this.purchaseCode = Integer.MIN_VALUE
            super.reset()
        }

        fun setPurchaseCode(code: Int) {
            this.purchaseCode = code
            updateValue()
        }
    }

    private class CombinedStatusLiveData : PurchaseLiveData() {
        private var setupCode = Integer.MIN_VALUE
        private var inAppCode = Integer.MIN_VALUE
        private var subsCode = Integer.MIN_VALUE

        /**
         * A failed setup posts its code alone. After a successful setup it waits for both product
         * query codes and the processing result, then posts their combined state. Example: setup
         * 0, in-app 0, subs -2 and result 0 give state -2.
         */
        override fun updateValue() {
            if (getValue() == null) {
                if (this.setupCode != Integer.MIN_VALUE && this.setupCode != 0) {
                    postValue(GoogleBillingState(this.setupCode, setOf(this.setupCode), getLicenses()))
                } else if (this.setupCode != Integer.MIN_VALUE && this.inAppCode != Integer.MIN_VALUE && this.subsCode != Integer.MIN_VALUE && getResultCode() != Integer.MIN_VALUE) {
                    postValue(buildResult(setOf(this.setupCode, this.inAppCode, this.subsCode, getResultCode())))
                }
            }
        }

        override fun reset() {
            this.setupCode = Integer.MIN_VALUE
            this.inAppCode = Integer.MIN_VALUE
            this.subsCode = Integer.MIN_VALUE
            super.reset()
        }

        fun setSetupCode(code: Int) {
            this.setupCode = code
            updateValue()
        }

        fun setInAppQueryCode(code: Int) {
            this.inAppCode = code
            updateValue()
        }

        fun setSubsQueryCode(code: Int) {
            this.subsCode = code
            updateValue()
        }
    }
}
