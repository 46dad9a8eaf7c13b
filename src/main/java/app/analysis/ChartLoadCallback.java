/*
 * Success callback passing analysis details, combined chart data and a first-point flag.
 */
package app.analysis;

import com.github.mikephil.charting.data.CombinedData;

public interface ChartLoadCallback {

	void onSuccess(final AnalysisDetails analysisDetails, final CombinedData loadResult, final boolean firstDataPointAdded);
}
