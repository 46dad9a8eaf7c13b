/*
 * Pairs a time-span code with start and end longs and turns them into one slash-separated string
 * and back. deserialize undoes serialize as long as the code itself has no slash.
 */
package org.calnenia.ccnf.common.io.prefs

import android.util.Log

data class TimeSpanConfig(
    val timeSpanCode: String,
    val startDateLong: Long = -1L,
    val endDateLong: Long = -1L
) {

    companion object {
        private const val TAG = "TimeSpanConfig"
        private const val NUM_PARTS = 3
        private const val DELIMITER = '/'

        fun deserialize(serialized: String?): TimeSpanConfig? {
            if (serialized == null) {
                return null
            }
            val timeSpanParts = serialized.split(DELIMITER)
            // A code containing a slash gives more than three parts and is rejected here; for
            // example "a/b/1/2" splits into four.
            if (timeSpanParts.size != NUM_PARTS) {
                Log.e(TAG, "Invalid serialized string for TimeSpanConfig: $serialized")
                return null
            }
            // toLong throws NumberFormatException instead of returning null when a bound is not
            // numeric.
            return TimeSpanConfig(
                timeSpanCode = timeSpanParts[0],
                startDateLong = timeSpanParts[1].toLong(),
                endDateLong = timeSpanParts[2].toLong()
            )
        }
    }

    /**
     * For example, code W with bounds 100 and 200 becomes "W/100/200", the form that deserialize
     * expects.
     */
    fun serialize(): String {
        return "$timeSpanCode$DELIMITER$startDateLong$DELIMITER$endDateLong"
    }
}
