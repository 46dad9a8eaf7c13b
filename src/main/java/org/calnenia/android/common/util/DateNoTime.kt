/*
 * Stores a Date cut back to midnight of its day in the device's default time zone, applied in each
 * constructor and in setTime. Equality, ordering and hashing use getTime, so two instants on the
 * same local day compare equal; 14:35:12.250 becomes 00:00:00.000 of that day. The day boundary
 * depends on the time zone in effect when the value is set, and a deserialized instance keeps its
 * stored instant without truncating again.
 */
package org.calnenia.android.common.util

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * Representation of a date which does not hold time information.
 */
class DateNoTime : Comparable<DateNoTime>, Serializable {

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

    fun after(whenDate: DateNoTime): Boolean {
        return date.after(whenDate.date)
    }

    fun before(whenDate: DateNoTime): Boolean {
        return date.before(whenDate.date)
    }

    /**
     * The argument keeps its time of day, so this returns false for any Date later than the stored
     * midnight, including one on the same day.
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

    override fun compareTo(other: DateNoTime): Int {
        val time = getTime()
        val otherTime = other.getTime()
        return if (time < otherTime) {
            -1
        } else if (time == otherTime) {
            0
        } else {
            1
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is DateNoTime && getTime() == other.getTime()
    }

    override fun hashCode(): Int {
        val time = getTime()
        return (time xor (time ushr 32)).toInt()
    }

    fun toDate(): Date {
        return date.clone() as Date
    }

    override fun toString(): String {
        return date.toString()
    }

    companion object {
        private const val serialVersionUID = 1678345984L
        private fun sanitizeDate(date: Date): Date {
            val cal = Calendar.getInstance()
            cal.time = date
            // HOUR_OF_DAY is set rather than HOUR so that afternoon times are reset to midnight
            // and not to noon.
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0
            return cal.time
        }

        private fun sanitizeDate(dateLong: Long): Date {
            val cal = Calendar.getInstance()
            cal.timeInMillis = dateLong
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal[Calendar.MILLISECOND] = 0
            return cal.time
        }
    }
}
