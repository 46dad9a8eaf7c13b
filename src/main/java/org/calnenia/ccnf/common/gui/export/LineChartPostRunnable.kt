/*
 * Runs on the background thread started by LineChartReadyListener and only posts
 * LineBitmapRunnable back to the main looper, so the capture runs in a later main-thread message
 * than the styling.
 */
package org.calnenia.ccnf.common.gui.export

import android.os.Handler
import android.os.Looper
import com.github.mikephil.charting.charts.LineChart

@Suppress("DEPRECATION")
internal class LineChartPostRunnable(
        val listener: LineChartReadyListener,
        val chart: LineChart
) : Runnable {
    override fun run() {
        if (listener.runnable.thread.activity.isFinishing) {
            listener.runnable.callback.onCancelled()
            return
        }

        Handler(Looper.getMainLooper()).post(LineBitmapRunnable(this))
    }
}
