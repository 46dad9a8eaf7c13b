/*
 * Receives analysis data for a pie chart export and, unless the activity is finishing, posts a
 * PieChartDialogRunnable carrying the details to the main looper. The date is kept for
 * PieChartPdfRunnable, which reads it through this listener.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.data.CombinedData
import java.util.Date
import org.calnenia.ccnf.common.gui.analysis.AnalysisChartListener
import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.export.data.ExportState

class PieChartExportListener internal constructor(internal val thread: ExportThread, internal val date: Date) : AnalysisChartListener {
    override fun onDataReady(details: AnalysisDetails, combinedData: CombinedData, isChange: Boolean) {
        if (thread.activity.isFinishing()) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.isRunning = false
            return
        }
        Handler(Looper.getMainLooper()).post(PieChartDialogRunnable(this, details))
    }
}
