package app.billing2

import app.billing.BillingTestContext
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A redeem code is checked by the character manager (the shop's redeem action hands it over):
 * a code that belongs to no character on this device is refused and grants nothing.
 */
@RunWith(RobolectricTestRunner::class)
class RedeemCodeTest {

    @Test
    fun aCodeThatDoesNotCheckOutIsRefused() {
        val application = RuntimeEnvironment.getApplication()
        val test = BillingTestContext(application)
        for (code in listOf(0x1234L, 0x7fffffffffffL, -1L)) {
            assertFalse(test.characterManager.setCharacter(application, code, true))
        }
        for (character in CharacterEnum.entries) {
            assertNull(test.preferences.getStoredLicense(application, character.description))
        }
        for (feature in FeatureEnum.entries) {
            assertFalse(test.characterManager.isFeatureValid(application, true, feature))
        }
    }
}
