/*
 * Serializable record of one indexed numeric value for a calendar date, whose id can be read and
 * replaced after creation.
 */
package org.calnenia.ccnf.common.io.data

import java.io.Serializable

import org.calnenia.android.common.database.IDateNoTimeProvider
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime

data class DailyValue(
    private var id: Long,
    override var date: DateNoTime,
    val index: Int,
    val value: Double,
) : IIdProvider, IDateNoTimeProvider, Serializable {
    init {
        // A negative index such as -1 throws IllegalArgumentException.
        require(index >= 0) { "index has to be non-negative" }
    }

    /**
     * Sets the id to 0.
     */
    constructor(date: DateNoTime, index: Int, value: Double) : this(0, date, index, value)

    override fun getId(): Long = id

    /**
     * Because id is a constructor property, changing it also changes equals and hashCode.
     */
    fun setId(id: Long) {
        this.id = id
    }

    private companion object {
        private const val serialVersionUID = 142693451080059912L
    }
}
