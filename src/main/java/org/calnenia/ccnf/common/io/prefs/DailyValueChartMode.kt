package org.calnenia.ccnf.common.io.prefs

/**
 * Defines how a bar chart for a specific daily value should be displayed.
 *
 */
enum class DailyValueChartMode(
    /** Persistent id of this option.  */
    val index: Int
)
{
    /**
     * These index values are persisted. Renumbering changes how stored settings are read.
     */
    START_AT_0(0),
    MIN_TO_MAX(1);

    companion object
    {
        /**
         * Get DailyValueChartMode for persistent id.
         *
         * @param index
         * persistent id
         *
         * @return found DailyValueChartMode or START_AT_0
         */
        fun fromIndex(index: Int): DailyValueChartMode
        {
            // An unknown index yields START_AT_0 rather than throwing.
            return entries.firstOrNull() { it.index == index } ?: START_AT_0
        }
    }
}
