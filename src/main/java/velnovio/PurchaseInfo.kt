package velnovio

/**
 * One purchase as the Google store reports it, either a current purchase or an entry of the
 * purchase history.
 */
interface PurchaseInfo {

    /** 1 = purchased, 2 = pending, [PurchaseWrapper.STATE_HISTORY_RECORD] = history entry. */
    val purchaseState: Int

    val products: List<String>

    /** The same as [products]. */
    val productIds: List<String>
        get() = products

    /** The signed purchase data. */
    val originalJson: String

    /** The store's signature of [originalJson]. */
    val signature: String

    val orderId: String?

    val purchaseTime: Long

    val purchaseToken: String

    /**
     * The token of a current purchase; null for a history entry, whose token can no longer be
     * consumed or acknowledged.
     */
    val token: String?

    /** The order id, which a license keeps as its purchase detail. */
    val purchaseDetail: String?
        get() = orderId

    val creationTime: Long
        get() = purchaseTime

    /** Whether the purchase is a subscription that renews itself. */
    val isRecurring: Boolean

    /** The character this purchase is for, once known. */
    var characterInfo: CharacterInfo?
}
