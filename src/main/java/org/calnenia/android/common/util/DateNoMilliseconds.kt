/*
 * Wraps a Date whose millisecond field is zeroed in every constructor and in setTime, so each
 * stored value is a whole second. Equality, ordering and hashing all go through getTime, which
 * makes two instances equal when their instants fall in the same second; for instance, 1_234_567
 * ms and 1_234_999 ms both become 1_234_000.
 */
package org.calnenia.android.common.util

import java.io.Serializable
import java.util.Calendar
import java.util.Date

class DateNoMilliseconds : Comparable<DateNoMilliseconds>, Serializable {

    private var date: Date

    constructor() {
        date = sanitizeDate(System.currentTimeMillis())
    }

    constructor(dateLong: Long) {
        date = sanitizeDate(dateLong)
    }

    constructor(date: Date) {
        this.date = sanitizeDate(date)
    }

    fun after(whenDate: DateNoMilliseconds): Boolean {
        return date.after(whenDate.date)
    }

    fun before(whenDate: DateNoMilliseconds): Boolean {
        return date.before(whenDate.date)
    }

    /**
     * The argument is not truncated, so a stored 1_234_000 is before a Date of 1_234_500 even
     * though both lie in the same second.
     */
    fun after(whenDate: Date): Boolean {
        return date.after(whenDate)
    }

    fun before(whenDate: Date): Boolean {
        return date.before(whenDate)
    }

    fun getTime(): Long {
        return date.time
    }

    fun setTime(time: Long) {
        date = sanitizeDate(time)
    }

    override fun compareTo(other: DateNoMilliseconds): Int {
        val time = getTime()
        val otherTime = other.getTime()
        // Explicit branches avoid the overflow that subtracting two Long times and narrowing the
        // result to Int could cause.
        return if (time < otherTime) {
            -1
        } else if (time == otherTime) {
            0
        } else {
            1
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is DateNoMilliseconds && getTime() == other.getTime()
    }

    override fun hashCode(): Int {
        val time = getTime()
        return (time xor (time ushr 32)).toInt()
    }

    /**
     * Returns a copy so callers cannot change the stored Date and bypass the truncation.
     */
    fun toDate(): Date {
        return date.clone() as Date
    }

    override fun toString(): String {
        return date.toString()
    }

    companion object {
        private const val serialVersionUID = 1678345985L
        private fun sanitizeDate(date: Date): Date {
            val cal = Calendar.getInstance()
            cal.time = date
            cal[Calendar.MILLISECOND] = 0
            return cal.time
        }

        private fun sanitizeDate(dateLong: Long): Date {
            val cal = Calendar.getInstance()
            cal.timeInMillis = dateLong
            cal[Calendar.MILLISECOND] = 0
            return cal.time
        }
    }
}
