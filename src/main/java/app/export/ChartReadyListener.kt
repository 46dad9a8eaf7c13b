package app.export

/**
 * Told by a chart dialog (its onResume) that its chart view exists and can be filled.
 */
interface ChartReadyListener {
    fun onChartReady()
}
