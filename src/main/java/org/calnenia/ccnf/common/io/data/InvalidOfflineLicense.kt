package org.calnenia.ccnf.common.io.data

import org.calnenia.android.common.database.IIdProvider

/**
 * Data class to represent invalid offline license purchases.
 */
data class InvalidOfflineLicense(
    private val id: Long,
    val purchaseDetail: String,
    val purchaseToken: String? = null,
) : IIdProvider {

    /**
     * purchaseToken is null unless given, and the generated equals also compares it.
     */
    override fun getId(): Long = id
}
