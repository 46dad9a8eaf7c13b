package org.calnenia.ccnf.common.gui.feedback

import androidx.annotation.StringRes

import org.calnenia.ccnf.common.R

/** Reason for the sport or food feedback. */
enum class FeedbackReason(
        /** Numeric ID. */
        val id: Int,
        /** Resource ID of the reason text. */
        @StringRes val resId: Int
) {

    /** Unspecified reason. */
    UNSET(-1, 0),

    /** Wrong name or brand. */
    WRONG_NAME_BRAND(1, R.string.feedback_kind_wrong_name_brand),

    /** Wrong values. */
    WRONG_VALUES(2, R.string.feedback_kind_wrong_values),

    /** Illegal product. */
    ILLEGAL_PRODUCT(3, R.string.feedback_kind_illegal_product),

    /** Spam. */
    SPAM(4, R.string.feedback_kind_spam),

    /** Abusive content. */
    ABUSIVE(5, R.string.feedback_kind_abusive),

    /** Medical advice. */
    MEDICAL_ADVICE(6, R.string.feedback_kind_medical_advice),

    /** Other. */
    OTHER(7, R.string.feedback_kind_other),

}
