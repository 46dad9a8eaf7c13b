/*
 * Lists promo code outcomes, each with an integer id. fromId returns the entry with that id, or
 * null when no entry has it.
 */
package org.calnenia.ccnf.common.logic.billing

enum class PromoCodeResult private constructor(val id: Int) {

    FAILED_UNKNOWN(0),
    FAILED_INVALID(1),
    FAILED_ALREADY_REDEEMED(2),
    FAILED_OUTDATED(3),
    FAILED_INCOMPTABILE_PRODUCT(4),

    SUCCESS(42);

    companion object {

        fun fromId(id: Int): PromoCodeResult? {
            return PromoCodeResult.entries.find { it.id == id }
        }

    }

}
