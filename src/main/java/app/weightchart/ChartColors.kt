package app.weightchart

import org.calnenia.ccnf.common.R

/**
 * Colour resources of the lines in the weight and daily value charts: the value lines in the app's
 * primary colour, the target and limit lines in its accent colour.
 */
object ChartColors {
    @JvmField
    val PRIMARY = R.color.primary

    @JvmField
    val LINE_COLOR = R.color.primary

    @JvmField
    val WEIGHT_LINE_COLOR = R.color.primary

    @JvmField
    val DAILY_VALUE_LINE_COLOR = R.color.primary

    @JvmField
    val LIMIT_LINE_COLOR = R.color.accent

    @JvmField
    val TARGET_LINE_COLOR = R.color.accent
}
