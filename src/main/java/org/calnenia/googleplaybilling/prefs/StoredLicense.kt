package org.calnenia.googleplaybilling.prefs

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * Contains purchase information about a purchased license.
 */
data class StoredLicense(
    val characterDesc: String,
    val purchaseDetail: String,
    /** Date that the purchase was created. */
    val creationDate: Date,
    /** Date that service was started. */
    val startDate: Date,
    /** Date when service is going to expire. */
    val endDate: Date,
    /** An integer value denoting the type of the original purchase. */
    val purchaseTypeId: Int,
    /** Some kind of denotation for the place where the purchase was made; may be empty. */
    val purchaseLocation: String,
    val purchaseToken: String,
    val uploaded: Boolean,
    /**
     * Whether this license has been cancelled.
     */
    val cancelled: Boolean,
) : Serializable {
    /**
     * earliestDate and latestDate come from Calendar.getInstance(), so they use the device's
     * default time zone when the companion first loads. Their millisecond values therefore differ
     * between zones. NO_PURCHASE_TOKEN and NO_PURCHASE_LOCATION are the same empty string, and
     * callers test for them by equality. Changing serialVersionUID stops previously serialized
     * licenses from deserializing. The three purchaseDetail constants mark placeholders, not real
     * order ids.
     */
    companion object {
        /**
         * A magic date value that represents the earliest date possible.
         */
        val earliestDate: Date = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.MONTH, 0)
            set(Calendar.YEAR, 1970)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        /**
         * A magic date value that represents the latest date possible.
         */
        val latestDate: Date = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 31)
            set(Calendar.MONTH, 11)
            set(Calendar.YEAR, 9999)
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.time

        /**
         * A new copy of [earliestDate], used where a date must be set but carries no meaning.
         */
        fun defaultDate(): Date = Date(earliestDate.time)

        /**
         * The current moment.
         */
        fun now(): Date = Date()

        /**
         * The end date of a license that never expires, a copy of [latestDate].
         */
        fun unlimitedEndDate(): Date = Date(latestDate.time)

        /** The start date of a license whose purchase gives no start date: [earliestDate]. */
        val VERY_OLD_LICENSE_DATE: Date get() = earliestDate

        /** The end date of a license whose purchase gives no end date: [latestDate]. */
        val VERY_FAR_FUTURE_LICENSE_DATE: Date get() = latestDate

        /** The earliest date possible: [earliestDate]. */
        val EARLIEST_DATE: Date get() = earliestDate

        /** A date that has always passed: [earliestDate]. */
        val EXPIRED_DATE: Date get() = earliestDate

        /**
         * A magic [purchaseDetail] that represents a legacy license.
         */
        const val PURCHASE_DETAIL_LEGACY = "<legacy license>"

        /**
         * A constant [purchaseDetail] used for promo code purchases.
         */
        const val PURCHASE_DETAIL_PROMOCODE = "Special Promotion"

        /**
         * A constant [purchaseDetail] used for licenses where the order id is unknown.
         */
        const val PURCHASE_DETAIL_UNKNOWN_ORDER_ID = "UnknownOrderId"

        /**
         * A constant [purchaseToken] used for licenses where the token is not known.
         */
        const val NO_PURCHASE_TOKEN = ""

        /**
         * A constant [purchaseLocation] denoting an empty purchase location.
         */
        const val NO_PURCHASE_LOCATION = ""

        /**
         * @see java.io.Serializable
         */
        private const val serialVersionUID = 121947502846959377L
    }
}
