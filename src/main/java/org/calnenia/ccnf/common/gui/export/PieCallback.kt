/*
 * Entry point of the pie-chart export: when the analysis details arrive, it posts a
 * PieDialogRunnable to the main looper so the dialog is built on the UI thread. Its thread and
 * dataCallback are what every later pie step reaches back to.
 */
package org.calnenia.ccnf.common.gui.export

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.data.CombinedData
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.gui.analysis.AnalysisChartListener
import org.calnenia.ccnf.common.gui.analysis.AnalysisDetails

@Suppress("DEPRECATION")
internal class PieCallback(
        val thread: ExportThread,
        val dataCallback: IDataAccessCallback<Bitmap>
) : AnalysisChartListener {
    override fun onPieDataReady(details: AnalysisDetails, combinedData: CombinedData, isEmpty: Boolean) {
        if (thread.activity.isFinishing) {
            dataCallback.onCancelled()
            return
        }

        Handler(Looper.getMainLooper()).post(PieDialogRunnable(this, details))
    }
}
