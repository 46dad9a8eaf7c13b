/*
 * Runs on the background thread started by PieChartReadyListener and only posts PieBitmapRunnable
 * to the main looper, so the capture runs in a later main-thread message than the fill.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.charts.PieChart

@Suppress("DEPRECATION")
internal class PieChartPostRunnable(
        val listener: PieChartReadyListener,
        val chart: PieChart
) : Runnable {
    override fun run() {
        if (listener.runnable.callback.thread.activity.isFinishing) {
            listener.runnable.callback.dataCallback.onCancelled()
            return
        }

        Handler(Looper.getMainLooper()).post(PieBitmapRunnable(this))
    }
}
