// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data points of one data source.
 */
public final class DataSet {

    private final List<DataPoint> dataPoints;

    private DataSet(final List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public static Builder builder(final DataSource dataSource) {
        return new Builder();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(this.dataPoints);
    }

    public static final class Builder {

        private final List<DataPoint> dataPoints = new ArrayList<>();

        private Builder() {
        }

        public Builder add(final DataPoint dataPoint) {
            this.dataPoints.add(dataPoint);
            return this;
        }

        public DataSet build() {
            return new DataSet(this.dataPoints);
        }
    }
}
