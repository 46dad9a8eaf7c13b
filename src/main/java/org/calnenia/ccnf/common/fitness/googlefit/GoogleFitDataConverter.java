/*
 * Builds one BodyWeight per calendar day from a Google Fit read response. latestByDay groups the
 * points of one data type by DateNoTime and keeps the newest point of each day. toBodyWeights runs
 * this for weight and for body fat, then walks the weight days and adds the body fat of the same
 * day when there is one. Days that have only a body fat reading give no entry, and the list
 * follows HashMap order, not date order.
 */
package org.calnenia.ccnf.common.fitness.googlefit;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DataReadResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.SecondaryServerSource;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;

/**
 * Turns Google Fit weight and body fat readings into body weights.
 */
public final class GoogleFitDataConverter {

	private GoogleFitDataConverter() {
	}

	/**
	 * One body weight per day: the day's latest weight reading, with the latest body fat reading
	 * of that day. Returns null for a missing response.
	 */
	public static List<BodyWeight> toBodyWeights(final DataReadResponse response) {
		if (response == null) {
			return null;
		}
		final Map<DateNoTime, DataPoint> weights = latestByDay(response, DataType.TYPE_WEIGHT);
		final Map<DateNoTime, DataPoint> bodyFats = latestByDay(response, DataType.TYPE_BODY_FAT_PERCENTAGE);
		final List<BodyWeight> result = new ArrayList<>(weights.size());
		for (final Map.Entry<DateNoTime, DataPoint> entry : weights.entrySet()) {
			final BodyWeight weight = new BodyWeight();
			weight.setDate(entry.getKey());
			weight.setWeightKg(entry.getValue().getValue(Field.FIELD_WEIGHT).asFloat());
			final DataPoint bodyFat = bodyFats.get(entry.getKey());
			if (bodyFat != null) {
				weight.setBodyFatPercentage(bodyFat.getValue(Field.FIELD_PERCENTAGE).asFloat());
			}
			weight.setComment("");
			weight.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_FIT_SYNCED);
			// The source is looked up by the package name of the app that first recorded the
			// weight reading.
			weight.setSecondaryServerSource(
					SecondaryServerSource.getSourceForPackageName(entry.getValue().getOriginalDataSource().getAppPackageName()));
			result.add(weight);
		}
		return result;
	}

	private static Map<DateNoTime, DataPoint> latestByDay(final DataReadResponse response, final DataType dataType) {
		final Map<DateNoTime, DataPoint> result = new HashMap<>();
		for (final DataPoint point : response.getDataSet(dataType).getDataPoints()) {
			final long time = point.getTimestamp(TimeUnit.MILLISECONDS);
			final DateNoTime day = new DateNoTime(time);
			final DataPoint known = result.get(day);
			// The comparison is strict, so of two points with the same timestamp the first one
			// read stays. For example, readings at 08:00 and 19:30 of one day keep the 19:30 one.
			if ((known == null) || (known.getTimestamp(TimeUnit.MILLISECONDS) < time)) {
				result.put(day, point);
			}
		}
		return result;
	}

}
