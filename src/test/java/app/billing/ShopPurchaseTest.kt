/*
 * Drives the billing repository with purchases the test signs itself, since no store can be
 * reached. A fresh RSA key pair plays the store's key. signed builds purchase JSON with its
 * SHA1withRSA signature, and onPurchasesUpdated hands it in as the store's listener would. The
 * first test uses the app's own repository, whose key differs, so nothing is granted. The second
 * swaps in the test key and expects a stored license and an unlocked feature. waitFor runs the
 * main looper until the results show up.
 */
package app.billing

import android.app.Application
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repoprovider.BillingRepositoryProvider
import velnovio.CharacterInfo

/**
 * Google Play purchases in the shop. Under Robolectric the store can't be reached, so the test
 * plays the store and hands the purchase to the repository as the store would: a purchase counts
 * only if its signature verifies with the repository's key. Pro Platinum is used: BUDD, and BUDD2,
 * the 12 months that the shop sells to new installs.
 */
@RunWith(RobolectricTestRunner::class)
class ShopPurchaseTest {

    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * 2048-bit RSA, made for each test instance. Its public key is what TestStoreRepository
     * verifies against.
     */
    private val storeKeys: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun signed(keys: KeyPair, productId: String): Purchase {
        // The product id and token depend on the product, giving token-<id> for each one.
        // purchaseTime is the current time.
        val data = "{\"orderId\":\"GPA.0000-0000-0000-00002\",\"packageName\":\"org.calnenia.ccnf.app\"," +
            "\"productId\":\"$productId\",\"purchaseTime\":${System.currentTimeMillis()}," +
            "\"purchaseState\":0,\"purchaseToken\":\"token-$productId\",\"acknowledged\":false}"
        val signature = Signature.getInstance("SHA1withRSA")
        signature.initSign(keys.private)
        signature.update(data.toByteArray())
        // The signature covers exactly the bytes of data, so any change to the string fails
        // verification. NO_WRAP gives Base64 without line breaks.
        return Purchase(data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
    }

    /**
     * Response code 0 is the billing library's OK.
     */
    private fun ok(): BillingResult = BillingResult.newBuilder().setResponseCode(0).build()

    /**
     * Polls for up to ten seconds. Each turn runs the queued main-looper tasks and returns the
     * first non-null value, otherwise it sleeps 20 ms. fail already throws, so the last throw only
     * gives the function a non-null result type.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20L)
        }
        fail("nothing arrived within ten seconds")
        throw IllegalStateException()
    }

    @Test
    fun theAppsRepositoryGrantsNothingForAPurchaseTheStoreDidNotSign() {
        val test = BillingTestContext(application)
        // The repository that create builds depends on the detected store, so the test first
        // checks that the store is Google.
        assertEquals(AppStore.GOOGLE, test.appContext.getCurrentAppStore(application))
        val repository = BillingRepositoryProvider.create(test.appContext, application, test.preferences, null)
        repository.startDataSourceConnections()
        val budd = CharacterEnum.BUDD
        repository.onPurchasesUpdated(ok(), mutableListOf(signed(storeKeys, budd.googleFeatureId)))

        // Result code 0 with no new licenses: the update is handled, but the purchase grants
        // nothing.
        val state = waitFor { repository.getPurchaseStatusLiveData().value }
        assertEquals(0, state.resultCode)
        assertTrue(state.newLicenses.isEmpty())
        assertNull(test.preferences.getStoredLicense(application, budd.description))
        assertFalse(test.characterManager.isFeatureValid(application, true, FeatureEnum.FEATURE_FULL_PRO_PLATINUM))
    }

    @Test
    fun aPurchaseTheStoreSignedUnlocksPro() {
        val test = BillingTestContext(application)
        val repository = TestStoreRepository(test, application, Base64.encodeToString(storeKeys.public.encoded, Base64.NO_WRAP))
        repository.startDataSourceConnections()
        assertFalse(test.characterManager.isFeatureValid(application, true, FeatureEnum.FEATURE_FULL_PRO_PLATINUM))

        val budd2 = CharacterEnum.BUDD2
        repository.onPurchasesUpdated(ok(), mutableListOf(signed(storeKeys, budd2.googleFeatureId)))

        // Polls the stored license for BUDD2. It appears only once the repository has verified and
        // recorded the purchase.
        val license = waitFor { test.preferences.getStoredLicense(application, budd2.description) }
        assertEquals(budd2.description, license.characterDesc)
        assertTrue(license.endDate.after(java.util.Date()))
        assertTrue(test.characterManager.isFeatureValid(application, true, FeatureEnum.FEATURE_FULL_PRO_PLATINUM))
    }

    /** The app's repository with the test store's public key in place of the app's. */
    private class TestStoreRepository(test: BillingTestContext, application: Application, private val publicKey: String) :
        AbstractCcnfBillingRepository(test.appContext, application, test.preferences, null) {
        /**
         * The test key replaces the app's, so signatures made with storeKeys verify.
         */
        override fun getPublicKey(): String = publicKey
        /**
         * Only BUDD2 is offered, the product this test buys.
         */
        override fun getProducts(): Set<CharacterInfo> = setOf(CharacterEnum.BUDD2)
    }
}
