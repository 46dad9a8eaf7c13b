/*
 * First main-thread step of the line-chart export: it adds a LineChartDialogFragment over the
 * activity's content view and attaches a LineChartReadyListener, which carries this runnable's
 * callback, data and limit lines to the later steps.
 */
package org.calnenia.ccnf.common.gui.export

import android.graphics.Bitmap
import android.os.Bundle
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.components.LimitLine
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.gui.export.data.ExportState

@Suppress("DEPRECATION")
internal class LineDialogRunnable(
        val thread: ExportThread,
        val callback: IDataAccessCallback<Bitmap>,
        val lineData: LineData,
        val limitLines: List<LimitLine>?
) : Runnable {
    override fun run() {
        if (thread.activity.isFinishing) {
            callback.onCancelled()
            return
        }

        val args = Bundle()
        args.putInt("extraMaxChartSize", 240)

        val d = LineChartDialogFragment()
        d.arguments = args
        // The listener is attached before the commit, so it is already set by the time the
        // fragment reports its chart ready.
        d.resumeListener = LineChartReadyListener(this, d)
        val ft = thread.activity.supportFragmentManager.beginTransaction()

        try {
            ft.add(android.R.id.content, d)
            ft.commit()
        } catch (e: IllegalStateException) {
            thread.handler.sendMessage(thread.handler.obtainMessage(0, ExportState.ERROR))
            thread.isRunning = false
        }
    }
}
