/*
 * Forwards distribution chart data from an analysis callback to the main thread, or ends the
 * export with an ERROR state when the activity is finishing.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.data.CombinedData
import java.util.Date
import org.calnenia.ccnf.common.gui.analysis.AnalysisChartListener
import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails
import org.calnenia.ccnf.common.gui.export.data.ExportState
import org.calnenia.ccnf.common.logic.myday.DisplayProperty

class DistributionExportListener internal constructor(internal val thread: ExportThread, internal val date: Date, internal val property: DisplayProperty) : AnalysisChartListener {
    override fun onDataReady(details: AnalysisDetails, combinedData: CombinedData, isChange: Boolean) {
        // On this abort path, what 0 with ExportState.ERROR goes to the export thread's handler,
        // and then isRunning is cleared.
        if (thread.activity.isFinishing()) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.isRunning = false
            return
        }
        // The posted runnable receives this listener, so it reaches thread, date and property
        // through it. Posting places that step on the main looper, whatever thread delivered the
        // data.
        Handler(Looper.getMainLooper()).post(DistributionDialogRunnable(this, combinedData, isChange))
    }
}
