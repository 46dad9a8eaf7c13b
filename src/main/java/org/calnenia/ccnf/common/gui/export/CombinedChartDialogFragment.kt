package org.calnenia.ccnf.common.gui.export

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.export.ChartReadyListener
import com.github.mikephil.charting.charts.CombinedChart
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.ccnf.common.R

/**
 * Dialog hosting a CombinedChart for export. chartView is set only in onCreateView; reading the
 * lateinit field earlier throws.
 */
class CombinedChartDialogFragment : DialogFragment() {

    lateinit var chartView: CombinedChart
    var resumeListener: ChartReadyListener? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        devLog(activity, "CombinedChartDialogFragment", "onCreateDialog")
        val view = inflater.inflate(R.layout.export_combinedchart_dialog, container, false)
        chartView = view.findViewById<CombinedChart>(R.id.exportChartView)
        return view
    }

    /**
     * Runs on every resume, but the listener is cleared before it is called, so it is called once.
     */
    override fun onResume() {
        super.onResume()
        val listener = resumeListener
        if (listener != null) {
            resumeListener = null
            listener.onChartReady()
        }
    }

    /**
     * Logs only when the host is an AbstractCalneNiaActivity. With no host, or another host,
     * nothing is logged.
     */
    private fun devLog(activity: FragmentActivity?, tag: String, message: String) {
        if (activity is AbstractCalneNiaActivity<*>) {
            activity.appContext.devLog.d(tag, message)
        }
    }
}
