/*
 * Receives weight line chart data for an export and moves the next step, LineChartDialogRunnable,
 * onto the main looper. The later runnables read the constructor's thread, property and date
 * through this listener. Cancellation and data access failure both end the export with an ERROR
 * message and a cleared running flag. A failure is also passed to the activity's
 * handleDataAccessError.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import java.util.Date
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.weight.LineChartDataListener
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

class LineChartExportListener internal constructor(internal val thread: ExportThread, internal val property: WeightDisplayProperty, internal val date: Date) : LineChartDataListener {
    override fun onLineDataReady(lineData: LineData, limitLines: List<LimitLine>?, event: EventDietAssistant) {
        if (thread.activity.isFinishing()) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.isRunning = false
            return
        }
        // limitLines may be null and is passed on unchanged.
        Handler(Looper.getMainLooper()).post(LineChartDialogRunnable(this, lineData, limitLines))
    }

    override fun onCancelled() {
        thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
        thread.isRunning = false
    }

    override fun onFailure(error: IDataAccessError) {
        thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
        thread.isRunning = false
        thread.activity.handleDataAccessError(error)
    }
}
