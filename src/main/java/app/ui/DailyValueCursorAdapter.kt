/*
 * Binds rows of a DailyValueCursor into list rows that show a date and a one-line summary of that
 * row's values. The value configs are read once when the adapter is built, and they set the order
 * and units used in every summary. bindView turns each cursor row into a map keyed by config index
 * and hands it to buildValueSummary.
 */
package app.ui

import android.content.Context
import android.database.Cursor
import android.view.View
import android.widget.TextView
import app.dataload.DecimalUtils
import adapter.CursorListAdapter as LayoutCursorAdapter
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.DailyValue
import org.calnenia.ccnf.common.io.prefs.DailyValueConfig

internal class DailyValueCursorAdapter(
    activity: AbstractCalneNiaActivity<*>,
    cursor: DailyValueCursor,
) : LayoutCursorAdapter(activity, ROW_LAYOUT_RES_ID, cursor, 0) {

    private val dateFormat = ShortDateWithDayOfWeekFormat(activity)

    /**
     * Read once per adapter instance, so configs changed later do not reach rows bound by this
     * instance.
     */
    private val dailyValueConfigs: List<DailyValueConfig> = (activity.appContext as ICcnfAppContext)
        .preferences
        .getAllDailyValueConfigsSorted(activity)

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val metaEntry = (cursor as DailyValueCursor).convertCursorToMetaEntry()
        // An empty entry clears the labels, so a reused row shows no earlier values.
        if (metaEntry.isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.dateLabel).text = ""
            view.findViewById<TextView>(R.id.valueLabel).text = ""
            return
        }

        // Only the date of the first entry in the map is shown for the row.
        view.findViewById<TextView>(R.id.dateLabel).text =
            dateFormat.format(metaEntry.values.first().date.toDate(), false)
        view.findViewById<TextView>(R.id.valueLabel).text = buildValueSummary(metaEntry)
    }

    private fun buildValueSummary(metaEntry: Map<*, *>): String {
        val sb = StringBuilder()
        for (config in dailyValueConfigs) {
            // Configs with no value in this row are skipped before any separator is added, so the
            // summary lists only the values present, in config order.
            val dailyValue = metaEntry[config.index] as DailyValue? ?: continue
            if (sb.isNotEmpty()) {
                sb.append(", ")
            }
            // One decimal place here, while the edit screen formats with two.
            sb.append(DecimalUtils.format(dailyValue.value, 1, true))
            val unit = config.unit
            // No space before a unit that starts with a slash
            if (unit.isNotBlank()) {
                // For example, unit "kg" appends " kg" after the number, unit "/h" appends "/h"
                // directly, and a blank unit appends nothing.
                if (unit.first() != '/') {
                    sb.append(' ')
                }
                sb.append(unit)
            }
        }
        return sb.toString()
    }

    private companion object {
        val ROW_LAYOUT_RES_ID = R.layout.daily_value_list_row
    }
}
