// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

/**
 * The answer to a Google Fit data read: the data points found, by type.
 */
public class DataReadResponse {

    private final List<DataPoint> dataPoints;

    public DataReadResponse(final List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public DataSet getDataSet(final DataType dataType) {
        final DataSet.Builder builder = DataSet.builder(null);
        for (final DataPoint point : this.dataPoints) {
            if (point.getDataType() == dataType) {
                builder.add(point);
            }
        }
        return builder.build();
    }
}
