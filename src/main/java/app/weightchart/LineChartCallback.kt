package app.weightchart

import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.io.data.EventDietAssistant

/**
 * Receives the result of [WeightChartCalculator.loadChart]: exactly one of the three calls.
 */
interface LineChartCallback {
    /** The chart data, the target weight lines (or null) and the diet assistant event used. */
    fun onChartDataLoaded(data: LineData, limitLines: List<LimitLine>?, event: EventDietAssistant)

    fun onFailure(error: IDataAccessError)

    fun onCancelled()
}
