/*
 * Callback for loaded combined chart data plus a raw list of details.
 */
package app.analysis;

import com.github.mikephil.charting.data.CombinedData;

import java.util.List;

public interface ChartDataListener {

    void onDataLoaded(CombinedData data, List analysisDetails, boolean firstDataPointAdded);
}
