/*
 * Lists upload states as fixed long codes, which toStringValue turns into decimal text such as
 * "-2".
 */
package org.calnenia.ccnf.common.io.data

enum class UploadIds(val value: Long) {
    UPLOAD_CHECK_PENDING(0),
    NO_UPLOAD(-1),
    UPLOAD_PENDING_INSERT(-2),
    UPLOAD_PENDING_UPDATE(-3);

    fun toStringValue(): String = value.toString()
}
