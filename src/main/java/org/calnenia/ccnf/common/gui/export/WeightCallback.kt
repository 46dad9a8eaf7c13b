/*
 * Receives the weight chart data for export and posts a WeightChartRunnable to the main looper to
 * show the chart dialog. Every failure path here, whether a finishing activity, a data failure or
 * a cancellation, sends an ERROR message to the export thread's handler and clears isRunning,
 * since this class holds no bitmap callback to notify.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.LineData
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.gui.weight.LineChartDataListener
import org.calnenia.ccnf.common.io.data.EventDietAssistant
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty

@Suppress("DEPRECATION")
internal class WeightCallback(
        val thread: ExportThread,
        val property: WeightDisplayProperty
) : LineChartDataListener {
    override fun onChartDataReady(lineData: LineData, limitLines: List<LimitLine>?, event: EventDietAssistant) {
        if (thread.activity.isFinishing) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.isRunning = false
            return
        }

        Handler(Looper.getMainLooper()).post(WeightChartRunnable(this, lineData, limitLines))
    }

    override fun onFailure(error: IDataAccessError) {
        thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
        thread.isRunning = false
        // After the handler message and the isRunning reset, the error is also passed to the
        // activity.
        thread.activity.handleDataAccessError(error)
    }

    override fun onCancelled() {
        thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
        thread.isRunning = false
    }
}
