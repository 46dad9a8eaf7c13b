/*
 * Adapts either a current store purchase or a purchase history record to PurchaseInfo, so both are
 * read the same way. Each getter asks the purchase first and falls back to the history record. The
 * init check makes sure exactly one is present, which is why the fallback's !! can't fail. Values
 * a history record lacks come out null or false for it: the order id, the consumable token and
 * renewal. Its state is the fixed marker.
 */
package velnovio

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord

/**
 * [PurchaseInfo] of a current [purchase] or of a [purchaseHistoryRecord]; exactly one is given.
 */
class PurchaseWrapper(
    private val purchase: Purchase? = null,
    private val purchaseHistoryRecord: PurchaseHistoryRecord? = null,
) : PurchaseInfo {

    companion object {
        /** The state of a history entry, which the store reports without one. */
        const val STATE_HISTORY_RECORD = 4711
    }

    init {
        // xor holds only when exactly one side is non-null, so passing both or neither throws
        // IllegalArgumentException at construction.
        require((purchase != null) xor (purchaseHistoryRecord != null)) {
            "Either purchase or purchaseHistoryRecord must be provided."
        }
    }

    override var characterInfo: CharacterInfo? = null

    override val purchaseState: Int
        get() = purchase?.purchaseState ?: STATE_HISTORY_RECORD

    override val products: List<String>
        get() = purchase?.products ?: purchaseHistoryRecord!!.products

    override val originalJson: String
        get() = purchase?.originalJson ?: purchaseHistoryRecord!!.originalJson

    override val signature: String
        get() = purchase?.signature ?: purchaseHistoryRecord!!.signature

    override val orderId: String?
        get() = purchase?.orderId

    override val purchaseTime: Long
        get() = purchase?.purchaseTime ?: purchaseHistoryRecord!!.purchaseTime

    override val purchaseToken: String
        get() = purchase?.purchaseToken ?: purchaseHistoryRecord!!.purchaseToken

    override val token: String?
        get() = purchase?.purchaseToken

    override val isRecurring: Boolean
        get() = purchase?.isAutoRenewing ?: false

    override fun toString(): String =
        "PurchaseWrapper(products=$products, orderId=$orderId, purchaseTime=$purchaseTime, purchaseState=$purchaseState)"
}
