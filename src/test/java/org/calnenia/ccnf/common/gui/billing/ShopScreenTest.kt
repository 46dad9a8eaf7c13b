/*
 * Tests the shop screen against billing data that the test supplies itself. The screen is built
 * once per test instance, and isPlatinum asks the app context whether the full Pro Platinum
 * feature is unlocked. Without a purchase the offers show text but their buttons stay disabled,
 * and a redeem code stores no licence for any character. The purchase test plays the store: it
 * makes an RSA key pair, gives a repository its public key and a single product, and delivers a
 * purchase signed with the private key. It then waits until Platinum is granted and the daily
 * values screen can be opened.
 */
package org.calnenia.ccnf.common.gui.billing

import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.billing.AbstractCcnfBillingRepository
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.security.KeyPairGenerator
import java.security.Signature
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.StartedApp
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValueListActivity
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import velnovio.CharacterInfo

/**
 * The shop of the started app. The stores answer unpaid: the offers are shown without prices and
 * the user has no Pro. A redeem code that does not check out grants nothing. A purchase that the
 * test's store signs (the test plays the store, with a key pair of its own) unlocks Pro Platinum,
 * and the daily values screen behind it opens.
 */
@RunWith(RobolectricTestRunner::class)
class ShopScreenTest {

    private val started = StartedApp()
    /**
     * Built while the test class is constructed, so every test starts with a shop that has already
     * gone through setup.
     */
    private val shop: BillingActivity = Robolectric.buildActivity(BillingActivity::class.java).setup().get()

    private fun isPlatinum() = started.appContext.isProVersion(started.app, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)

    @Test
    fun theShopShowsItsOffersAndNoPro() {
        StartedApp.waitFor("shop") { true }
        assertTrue(shop.findViewById<TextView>(R.id.twelveMonthsText).text.isNotEmpty())
        // The test expects an offer to be shown but its buy button to stay disabled.
        assertFalse(shop.findViewById<Button>(R.id.twelveMonthsButton).isEnabled)
        assertEquals(View.GONE, shop.findViewById<View>(R.id.currentRowLabel).visibility)
        assertFalse(isPlatinum())
    }

    @Test
    fun aRedeemCodeThatDoesNotCheckOutGrantsNothing() {
        shop.redeemPromoCode("1234-5678-9012")
        StartedApp.waitFor("redeem") { true }
        // Each character is checked by its description, the key under which a licence would be
        // stored.
        for (character in CharacterEnum.entries) {
            assertNull(started.appContext.preferences.getStoredLicense(started.app, character.description))
        }
        assertFalse(isPlatinum())
    }

    @Test
    fun aPurchaseConfirmedByTheStoreOpensTheProScreens() {
        shop.pressedNavDrawerDailyValuesButton(null)
        // Before the purchase the daily values button starts no activity; the same press at the
        // end must open the screen.
        assertNull(shadowOf(shop).nextStartedActivity)

        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val repository = object : AbstractCcnfBillingRepository(started.appContext, started.app, started.appContext.preferences, null) {
            // The X.509 encoding of the public key, Base64 without line breaks, is what the
            // repository will check signatures against.
            override fun getPublicKey(): String = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
            // Only BUDD2 is offered, so only the purchase built below for its product id is
            // relevant.
            override fun getProducts(): Set<CharacterInfo> = setOf(CharacterEnum.BUDD2)
        }
        repository.startDataSourceConnections()
        val data = "{\"orderId\":\"GPA.0000-0000-0000-00004\",\"packageName\":\"org.calnenia.ccnf.app\"," +
            "\"productId\":\"${CharacterEnum.BUDD2.googleFeatureId}\",\"purchaseTime\":${System.currentTimeMillis()}," +
            "\"purchaseState\":0,\"purchaseToken\":\"token-budd2\",\"acknowledged\":false}"
        // The signature is over the exact bytes of data, so the JSON must not change after this
        // line or it will no longer match.
        val signature = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(data.toByteArray()) }.sign()
        // Response code 0 is the billing library's OK; the purchase carries the signed JSON and
        // its signature in Base64.
        repository.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
            mutableListOf(Purchase(data, Base64.encodeToString(signature, Base64.NO_WRAP))))
        // The licence is granted asynchronously, so the test polls until isPlatinum turns true.
        StartedApp.waitFor("license") { isPlatinum() }

        shop.pressedNavDrawerDailyValuesButton(null)
        assertEquals(DailyValueListActivity::class.java.name, shadowOf(shop).nextStartedActivity.component!!.className)
    }
}
