/*
 * Last stage of the multi-date lookup. It takes the closest weights found after the still-missing
 * dates, caches them when asked, and merges them into the result map it shares with the before
 * stage. Each requested date that is still absent is filled with a copy of the nearest result on
 * an earlier day, else the nearest on a later day, else the 75 kg default. The completed map then
 * goes to the wrapped callback. Settings come from the outer MultiWeightCallback through the
 * parent BeforeWeightsCallback.
 */
package app.dataload;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.BodyWeight;

class AfterWeightsCallback implements IDataAccessCallback {
	
	final BeforeWeightsCallback parent;
	
	AfterWeightsCallback(BeforeWeightsCallback parent) {
		this.parent = parent;
	}
	
	@Override
	public void onSuccess(Object result) {
		handleAfterMap((Map)result);
	}
	
	public void handleAfterMap(Map map) {
		if (map != null) {
			if (parent.outer.addToCache) {
				Set<DateNoTime> keys = map.keySet();
				for (DateNoTime date : keys) {
					BodyWeight weight = (BodyWeight)map.get(date);
					if (weight != null) {
						// Each weight is given its map key as its date before caching.
						weight.setDate(date);
						parent.outer.dataAccess.addToBodyWeightCache(weight);
					}
				}
			}
			// Keys from this map are not removed from dates, so dates found by this query also
			// pass through the fill below, which skips them.
			parent.result.putAll(map);
		}
		// Holds only the dates still missing after the exact and before queries. If it is empty,
		// the result passes through unchanged.
		if (!parent.outer.dates.isEmpty()) {
			// With nothing found at any stage there is no neighbour to copy, so every remaining
			// date gets the default with an empty comment.
			if (parent.result.isEmpty()) {
				for (DateNoTime date : (Set<DateNoTime>)parent.outer.dates) {
					BodyWeight weight = BodyWeightLoader.getDefaultWeight();
					weight.setDate(date);
					weight.setComment("");
					parent.result.put(date, weight);
				}
			} else {
				// The earliest and latest dates already in the result bound both searches below.
				// The sorted set's first element is the earliest, and the loop walks on to the
				// last. With a single result date, start and end are the same day.
				SortedSet<DateNoTime> sortedResultDates = new TreeSet<DateNoTime>(parent.result.keySet());
				Iterator iterator = sortedResultDates.iterator();
				Calendar resultHelperStart = Calendar.getInstance();
				resultHelperStart.setTime(((DateNoTime)iterator.next()).toDate());
				Calendar resultHelperEnd = Calendar.getInstance();
				if (iterator.hasNext()) {
					DateNoTime dateNoTime = null;
					while (iterator.hasNext()) {
						dateNoTime = (DateNoTime)iterator.next();
					}
					resultHelperEnd.setTime(dateNoTime.toDate());
				} else {
					resultHelperEnd.setTime(resultHelperStart.getTime());
				}
				// fill each missing date from the nearest earlier result, else the nearest later one, else a default
				Calendar requestHelper = Calendar.getInstance();
				// Requested dates are handled in ascending order, and each fill goes into the
				// result at once, so a later date stepping back can copy an earlier fill. Example:
				// with a result only on the 10th and requests for the 5th, 12th and 14th, the 5th
				// steps back to the 4th, which is before the 10th, so it searches forward and
				// copies the 10th. The 12th steps back to the 10th. The 14th finds the fill
				// already made for the 12th.
				SortedSet<DateNoTime> sortedRequestedDates = new TreeSet<DateNoTime>(parent.outer.dates);
				for (DateNoTime requested : sortedRequestedDates) {
					if (parent.result.containsKey(requested)) {
						continue;
					}
					requestHelper.setTime(requested.toDate());
					BodyWeight closeResult;
					do {
						// Calendar.add rolls across month and year ends, so stepping one day at a
						// time also works at month boundaries.
						requestHelper.add(Calendar.DAY_OF_MONTH, -1);
						closeResult = (BodyWeight)parent.result.get(new DateNoTime(requestHelper.getTime()));
						if (closeResult != null) {
							// A new object that carries all of the neighbour's measurements and
							// comment but the requested date, so the neighbour itself is left
							// unchanged.
							BodyWeight newItem = new BodyWeight();
							newItem.setDate(requested);
							newItem.setWeightKg(closeResult.getWeightKg());
							newItem.setBodyFatPercentage(closeResult.getBodyFatPercentage());
							newItem.setMusclePercentage(closeResult.getMusclePercentage());
							newItem.setWaterPercentage(closeResult.getWaterPercentage());
							newItem.setHipCm(closeResult.getHipCm());
							newItem.setWaistCm(closeResult.getWaistCm());
							newItem.setChestCm(closeResult.getChestCm());
							newItem.setUnderbustCm(closeResult.getUnderbustCm());
							newItem.setUpperArmCm(closeResult.getUpperArmCm());
							newItem.setThighCm(closeResult.getThighCm());
							newItem.setKneeCm(closeResult.getKneeCm());
							newItem.setCalfCm(closeResult.getCalfCm());
							newItem.setComment(closeResult.getComment());
							parent.result.put(requested, newItem);
						}
					} while (closeResult == null && !requestHelper.before(resultHelperStart));
					if (closeResult == null) {
						requestHelper.setTime(requested.toDate());
						do {
							requestHelper.add(Calendar.DAY_OF_MONTH, 1);
							closeResult = (BodyWeight)parent.result.get(new DateNoTime(requestHelper.getTime()));
							if (closeResult != null) {
								BodyWeight newItem = new BodyWeight();
								newItem.setDate(requested);
								newItem.setWeightKg(closeResult.getWeightKg());
								newItem.setBodyFatPercentage(closeResult.getBodyFatPercentage());
								newItem.setMusclePercentage(closeResult.getMusclePercentage());
								newItem.setWaterPercentage(closeResult.getWaterPercentage());
								newItem.setHipCm(closeResult.getHipCm());
								newItem.setWaistCm(closeResult.getWaistCm());
								newItem.setChestCm(closeResult.getChestCm());
								newItem.setUnderbustCm(closeResult.getUnderbustCm());
								newItem.setUpperArmCm(closeResult.getUpperArmCm());
								newItem.setThighCm(closeResult.getThighCm());
								newItem.setKneeCm(closeResult.getKneeCm());
								newItem.setCalfCm(closeResult.getCalfCm());
								newItem.setComment(closeResult.getComment());
								parent.result.put(requested, newItem);
							}
						} while (closeResult == null && !requestHelper.after(resultHelperEnd));
						if (closeResult == null) {
							BodyWeight newItem = BodyWeightLoader.getDefaultWeight();
							newItem.setDate(requested);
							newItem.setComment("");
							parent.result.put(requested, newItem);
						}
					}
				}
			}
		}
		// The delivered map is the one the exact stage created, so it also holds the results of
		// the exact and before stages.
		parent.outer.callback.onSuccess(parent.result);
	}
	
	@Override
	public void onCancelled() {
		// nothing
	}
	
	@Override
	public void onFailure(IDataAccessError error) {
		// With an activity, a failure goes to the activity's error handler, not to the wrapped callback.
		AbstractCalneNiaActivity activity = parent.outer.activity;
		if (activity != null) {
			SupportConfiguration config = ((ICcnfAppContext)activity.getAppContext()).getSupportConfig();
			parent.outer.activity.handleDataAccessError(error, config);
		} else {
			parent.outer.callback.onFailure(error);
		}
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return parent.outer.callback.callOnSuccessFromUiThread();
	}
}
