package billingstate

import org.calnenia.googleplaybilling.prefs.StoredLicense

/**
 * The outcome of a Google store connection or purchase: the code that decides it (0 = success),
 * every response code that was received, and the licenses granted on the way. The sets are
 * copied, so later changes to the caller's sets don't reach this state.
 */
class GoogleBillingState(
    val resultCode: Int,
    responseCodes: Set<Int>,
    newLicenses: Set<StoredLicense>,
) {
    val responseCodes: Set<Int> = LinkedHashSet(responseCodes)

    val newLicenses: Set<StoredLicense> = LinkedHashSet(newLicenses)

    override fun toString(): String =
        "GoogleBillingState(resultCode=$resultCode, responseCodes=$responseCodes, newLicenses=$newLicenses)"
}
