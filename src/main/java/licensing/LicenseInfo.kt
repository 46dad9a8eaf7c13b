package licensing

import velnovio.CharacterInfo
import velnovio.PurchaseInfo
import java.util.Date
import org.calnenia.googleplaybilling.prefs.StoredLicense

/**
 * Combined information on a license and a purchase.
 *
 * @param license the license if there is one.
 * @param purchase the purchase if there is one.
 * @param characterInfo information on the character.
 * Must be provided if only the purchase is provided, and must be null if the license is provided.
 * @constructor either the license or the purchase must be provided (exclusive or).
 */
class LicenseInfo(
    val license: StoredLicense? = null,
    val purchase: PurchaseInfo? = null,
    val characterInfo: CharacterInfo? = null,
) {

    var startDate: Date? = null
    var endDate: Date? = null

    init {
        // xor holds only when exactly one of license and purchase is non-null, so passing both or
        // neither throws.
        if (!((license != null) xor (purchase != null))) {
            throw IllegalArgumentException("Either license or purchase must be provided.")
        }
        // With a license, characterInfo must be null. With a purchase, it must be set. Together
        // with the check above, this keeps the !! calls in the getters below from throwing.
        if (!(license != null && characterInfo == null || purchase != null && characterInfo != null)) {
            throw IllegalArgumentException("Character description must be provided if purchase is provided.")
        }
        // Dates are copied only from a license. For a purchase they stay null unless assigned
        // later.
        this.startDate = license?.startDate
        this.endDate = license?.endDate
    }

    /**
     * Character description string.
     */
    val characterDescription: String
        get() = if (license != null) license.characterDesc else characterInfo!!.description

    /**
     * Creation date of the license, or of the purchase if there is no license.
     */
    val creationDate: Date
        get() = if (license != null) license.creationDate else Date(purchase!!.creationTime)

    /**
     * The purchase is read only when there is no license, and init guarantees that one of them
     * exists.
     */
    val purchaseDetail: String?
        get() = if (license != null) license.purchaseDetail else purchase!!.purchaseDetail

    val purchaseToken: String
        get() = if (license != null) license.purchaseToken else purchase!!.purchaseToken

    val isLicense: Boolean
        get() = license != null

    override fun toString(): String {
        return (
            "isLicense=" + isLicense +
                ", characterDesc=" + characterDescription +
                ", orderId=" + purchaseDetail +
                ", creationDate=" + creationDate +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", purchaseToken='" + purchaseToken + "'"
            )
    }
}
