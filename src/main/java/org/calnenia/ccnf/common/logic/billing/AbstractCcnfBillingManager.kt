/*
 * Adds this app's license rules to the shared billing manager. It turns Samsung purchase and
 * owned-product records into stored licenses, and it accepts a new license only if the license is
 * still running and no stored license ends later. It also answers last-order queries for Google
 * feature IDs from the billing view model. Both Samsung converters map a Samsung item ID to a
 * Google feature ID and then to a character, and they build a license only when that character's
 * feature ID is in SUPPORTED_GOOGLE_FEATURE_IDS. Subclasses supply the attention version code and
 * the complimentary-upgrade check. The listener given to getLastOrderForFeatureIdGoogle is called
 * once on every path, with null whenever no license is found.
 */
package org.calnenia.ccnf.common.logic.billing

import android.content.Context
import android.util.Log
import velnovio.CharacterInfo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import java.util.Calendar
import java.util.Date
import org.calnenia.android.common.billing.AbstractBillingManager
import org.calnenia.android.common.billing.IInventoryListener
import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.android.common.context.IAppContext
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.googleplaybilling.prefs.StoredLicense
import org.calnenia.android.common.billing.PurchaseTypes
import billing.viewmodel.CcnfBillingViewModel

abstract class AbstractCcnfBillingManager : AbstractBillingManager(), ComplimentaryUpgradeChecker {

    /**
     * Compared with the last version code at which billing attention was recorded.
     */
    abstract val versionCodeThatRequiresStoreAttention: Int

    abstract override fun isEligibleForFullProComplimentaryUpgrade(context: Context, appContext: ICcnfAppContext): Boolean

    override fun billingRequiresAttention(context: Context, appContext: IAppContext): Boolean {
        val prefs = appContext.getCommonPreferences(context)
        // For example, a stored code of 40 against a required 42 gives 40 < 42, so attention is
        // reported until the stored code reaches 42.
        return prefs.getLastBillingAttentionVersionCode(context) < versionCodeThatRequiresStoreAttention
    }

    /**
     * Turns a completed Samsung purchase into a license, or returns null when the item maps to no
     * character or to a feature ID outside the supported set.
     */
    override fun generateLicenseFromSamsung(purchaseVo: PurchaseVo,
                                            context: Context,
                                            creationDate: Date,
                                            startDate: Date): StoredLicense? {
        val itemId = purchaseVo.itemId
        val appContext = appContext
        val characterManager = appContext.characterManager
        val googleFeatureId = characterManager.getGoogleFeatureIdForSamsungItemId(itemId)
        val character = characterManager.getCharacterForGoogleFeatureId(googleFeatureId)
        var license: StoredLicense? = null
        if (character != null && character.googleFeatureId != null && SUPPORTED_GOOGLE_FEATURE_IDS.contains(
                character.googleFeatureId)
        ) {
            val endDate: Date?
            if (character.isConsumable) {
                // Consumables last validityMonths from startDate and end at the last millisecond
                // of that day in the default time zone. A start on the 15th with 1 month ends on
                // the 15th of the next month at 23:59:59.999, and a start on the 31st of January
                // ends on the last day of February, because Calendar clamps the day.
                val dateCal = Calendar.getInstance()
                dateCal.time = startDate
                dateCal.add(Calendar.MONTH, character.validityMonths)
                dateCal[Calendar.HOUR_OF_DAY] = 23
                dateCal[Calendar.MINUTE] = 59
                dateCal[Calendar.SECOND] = 59
                dateCal[Calendar.MILLISECOND] = 999
                endDate = dateCal.time
            } else {
                // Non-consumables get the unlimited end date that StoredLicense supplies.
                endDate = StoredLicense.unlimitedEndDate()
            }
            val description = character.description
            val orderId = purchaseVo.purchaseId
            val purchaseType = getPurchaseType(character)
            val appStoreName = AppStore.SAMSUNG.getName(context)
            // Samsung's purchase ID becomes the order ID, and the store name is the one AppStore
            // gives Samsung for this context. The empty string and the two false flags are the
            // same for every Samsung license built here.
            license = StoredLicense(description, orderId, creationDate, startDate, endDate!!, purchaseType.id, appStoreName, "", false, false)
        }
        return license
    }

    /**
     * Follows the same mapping and end-date rules as the purchase overload but reads an
     * owned-product record. purchaseDate takes the creation-date slot of the license.
     */
    override fun generateLicenseFromSamsung(ownedProductVo: OwnedProductVo,
                                            context: Context,
                                            purchaseDate: Date,
                                            startDate: Date): StoredLicense? {
        val itemId = ownedProductVo.itemId
        val appContext = appContext
        val characterManager = appContext.characterManager
        val googleFeatureId = characterManager.getGoogleFeatureIdForSamsungItemId(itemId)
        val character = characterManager.getCharacterForGoogleFeatureId(googleFeatureId)
        var license: StoredLicense? = null
        if (character != null && character.googleFeatureId != null && SUPPORTED_GOOGLE_FEATURE_IDS.contains(
                character.googleFeatureId)
        ) {
            val endDate: Date?
            if (character.isConsumable) {
                // The end date is computed as above: startDate plus validityMonths, pushed to the
                // last millisecond of that day.
                val dateCal = Calendar.getInstance()
                dateCal.time = startDate
                dateCal.add(Calendar.MONTH, character.validityMonths)
                dateCal[Calendar.HOUR_OF_DAY] = 23
                dateCal[Calendar.MINUTE] = 59
                dateCal[Calendar.SECOND] = 59
                dateCal[Calendar.MILLISECOND] = 999
                endDate = dateCal.time
            } else {
                endDate = StoredLicense.unlimitedEndDate()
            }
            val description = character.description
            val orderId = ownedProductVo.purchaseId
            val purchaseType = getPurchaseType(character)
            val appStoreName = AppStore.SAMSUNG.getName(context)
            license = StoredLicense(description, orderId, purchaseDate, startDate, endDate!!, purchaseType.id, appStoreName, "", false, false)
        }
        return license
    }

    /**
     * Auto-renewing characters are filed as subscriptions; every other character, consumable or
     * not, counts as a one-time purchase.
     */
    private fun getPurchaseType(character: CharacterInfo): PurchaseTypes {
        return if (character.isAutoRenewingSubscription) PurchaseTypes.SUBSCRIPTION else PurchaseTypes.ONE_TIME_PURCHASE
    }

    /**
     * Returns true only when the license is stored. A license that has already expired, or one
     * that a stored license outlasts, is dropped and yields false.
     */
    override fun checkAndStoreLicense(featureId: String, startDate: Date, license: StoredLicense): Boolean {
        var result = false
        if (license.endDate.before(Date())) {
            Log.e(TAG, "New license is already outdated, so skip it")
        } else {
            // The descriptions of all characters are gathered, so the new license is compared with
            // the stored licenses of every character, not only its own feature.
            val characterDescriptions = CharacterEnum.entries.map { it.description }
            val existingLicenses = appContext.getCommonPreferences(context).getAllLicenses(context, characterDescriptions).values
            // after is strict, so a stored license with the same end date does not block the new
            // one, while one ending a millisecond later does.
            val looksLikeOlderLicense = existingLicenses.any { it.endDate.after(license.endDate) }
            if (looksLikeOlderLicense) {
                Log.e(TAG, "An existing license runs longer than the new license, so skip it")
            } else {
                putPurchasedFeatureIdAndDateIfNewer(featureId, startDate)
                val appContext = appContext
                appContext.characterManager.addValidCharacter(context, license, true)
                result = true
            }
        }
        return result
    }

    /**
     * Reads the current license for a Google feature ID from the view model and reports it to the
     * listener. A missing app context, an unknown or unhandled character, or a view model that is
     * missing or of another class each report null.
     */
    override fun getLastOrderForFeatureIdGoogle(featureId: String, listener: IInventoryListener) {
        var license: StoredLicense?
        val appContext = appContext
        if (appContext == null) {
            Log.e(TAG, "appContext is null")
            listener.lastOrderForFeatureId(featureId, null)
            return
        }
        val character = appContext.characterManager.getCharacterForGoogleFeatureId(featureId)
        if (character == null) {
            Log.e(TAG, "Unknown feature ID: $featureId")
            listener.lastOrderForFeatureId(featureId, null)
            return
        }
        val viewModel = googleBillingViewModel
        if (viewModel == null) {
            Log.e(TAG, "ViewModel is null")
            listener.lastOrderForFeatureId(featureId, null)
            return
        }
        // Only CcnfBillingViewModel exposes the per-product license holders read below.
        if (viewModel is CcnfBillingViewModel) {
            // Several characters share one product license; for example, JULES, MIA, BUTCH and
            // KOONS all read the remove-ads license. Each branch reads the holder's current value,
            // which can be null.
            license = if (character == CharacterEnum.JULES
                || character == CharacterEnum.MIA
                || character == CharacterEnum.BUTCH
                || character == CharacterEnum.KOONS
            ) {
                viewModel.removeAdsLicense.value
            } else if (character == CharacterEnum.WINSTON) {
                viewModel.europeanLicense.value
            } else if (character == CharacterEnum.ESMERALDA) {
                viewModel.northAmericanLicense.value
            } else if (character == CharacterEnum.ZED
                || character == CharacterEnum.BRETT
            ) {
                viewModel.proClassicLicense.value
            } else if (character == CharacterEnum.BUDD
                || character == CharacterEnum.BUDD2
                || character == CharacterEnum.MARSELLUS
            ) {
                viewModel.proPlatinumLicense.value
            } else if (character == CharacterEnum.BILL
                || character == CharacterEnum.OREN
                || character == CharacterEnum.ELLE
            ) {
                viewModel.proLicense.value
            } else if (character == CharacterEnum.JOHNNY
                || character == CharacterEnum.BRIDGET
                || character == CharacterEnum.DONNY
            ) {
                viewModel.purineLicense.value
            } else {
                // A character with no branch above is logged and reported as having no order.
                Log.e(TAG, "Character not supported: " + character.description + ", feature ID: " + featureId)
                listener.lastOrderForFeatureId(featureId, null)
                return
            }
        } else {
            Log.e(TAG, "ViewModel is not a CcnfBillingViewModel, but is " + viewModel.javaClass.name)
            listener.lastOrderForFeatureId(featureId, null)
            return
        }
        if (license == null) {
            listener.lastOrderForFeatureId(featureId, null)
        } else {
            listener.lastOrderForFeatureId(featureId, license)
        }
    }

    companion object {
        private const val TAG = "AbstractCcnfBillingManager"
    }
}
