// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fitness history, kept in memory for as long as the process runs: it starts empty, holds the
 * data points inserted into it and answers reads and deletes from them at once.
 */
public class HistoryClient {

    private static final List<DataPoint> HISTORY = new ArrayList<>();

    public Task<Void> insertData(final DataSet dataSet) {
        synchronized (HISTORY) {
            HISTORY.addAll(dataSet.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(final DataReadRequest request) {
        final List<DataPoint> points = new ArrayList<>();
        synchronized (HISTORY) {
            for (final DataPoint point : HISTORY) {
                if (request.getDataTypes().contains(point.getDataType())
                        && inRange(point, request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS))) {
                    points.add(point);
                }
            }
        }
        return Tasks.forResult(new DataReadResponse(points));
    }

    public Task<Void> deleteData(final DataDeleteRequest request) {
        synchronized (HISTORY) {
            HISTORY.removeIf(point -> request.getDataTypes().contains(point.getDataType())
                    && inRange(point, request.getStartTime(TimeUnit.MILLISECONDS), request.getEndTime(TimeUnit.MILLISECONDS)));
        }
        return Tasks.forResult(null);
    }

    private static boolean inRange(final DataPoint point, final long start, final long end) {
        final long time = point.getTimestamp(TimeUnit.MILLISECONDS);
        return (time >= start) && (time <= end);
    }
}
