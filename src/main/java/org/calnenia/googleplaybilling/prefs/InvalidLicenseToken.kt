package org.calnenia.googleplaybilling.prefs

/**
 * An invalid license token.
 */
data class InvalidLicenseToken(
    /** A description of the purchase the invalid token belongs to. */
    val purchaseDetail: String,
    /** The invalid token. */
    val purchaseToken: String,
    /** The upload id; -2 if the purchase detail is a real order id, else -1. */
    val uploadId: Long,
) {
    companion object Factory {
        /**
         * Creates a new InvalidLicenseToken instance. Returns null when the handed
         * [token] is empty.
         *
         * @param orderId the original order information
         * @param token the invalid purchase token
         * @return a new token or null
         */
        fun create(orderId: String, token: String): InvalidLicenseToken? {
            // Only an exactly empty token yields null. A blank but non-empty token still produces
            // a record.
            if (token == StoredLicense.NO_PURCHASE_TOKEN) {
                // purchase token was not there anyway
                return null
            }

            // -2 only for a real order id: not blank and none of the three placeholder details.
            // For example, "UnknownOrderId" or "" gives -1.
            val uploadId = if (orderId.isNotBlank() &&
                orderId != StoredLicense.PURCHASE_DETAIL_LEGACY &&
                orderId != StoredLicense.PURCHASE_DETAIL_PROMOCODE &&
                orderId != StoredLicense.PURCHASE_DETAIL_UNKNOWN_ORDER_ID
            ) {
                -2L
            } else {
                -1L
            }

            // The order id is kept unchanged as purchaseDetail.
            return InvalidLicenseToken(orderId, token, uploadId)
        }
    }
}
