package org.calnenia.googleplaybilling.prefs

import java.util.Date
import org.calnenia.android.common.billing.PurchaseTypes
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A backup holds the licenses as the preferences store them (shifted); restoring reads them back
 * with [LicensePreferences.parseLicense] to check the purchase against the invalidated ones, so it
 * must read the purchase and token that were stored.
 */
@RunWith(RobolectricTestRunner::class)
class LicenseBackupTest {

    @Test
    fun aStoredLicenseIsReadBackFromItsBackedUpValue() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = CcnfPreferences(app, CcnfEdition.FULL)
        val license = StoredLicense(
            CharacterEnum.BUDD2.description, "GPA.1234-5678-9012-34567", Date(1_700_000_000_000L), Date(1_700_000_000_000L),
            Date(1_731_536_000_000L), PurchaseTypes.ONE_TIME_PURCHASE.id, "Google Play", "token-3211", false, false,
        )
        prefs.setStoredLicense(app, license)

        // the values as the backup writes them, read as a restore reads them
        val restored = prefs.getAll(app).values.filterIsInstance<String>()
            .mapNotNull { LicensePreferences.parseLicense(it) }
            .single { it.characterDesc == license.characterDesc }
        assertEquals(license.characterDesc, restored.characterDesc)
        assertEquals(license.purchaseDetail, restored.purchaseDetail)
        assertEquals(license.purchaseToken, restored.purchaseToken)
        assertEquals(license.endDate, restored.endDate)
    }
}
