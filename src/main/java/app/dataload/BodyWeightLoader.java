/*
 * Entry points for loading body weights for one date or a set of dates, using a fallback chain:
 * the exact date, then the closest earlier weight, then the closest later one, then a default of
 * 75 kg. Each call starts the exact query with a callback that runs the later stages itself and
 * finally reaches the caller's callback.
 */
package app.dataload;

import java.util.HashSet;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

public abstract class BodyWeightLoader {
	
	static BodyWeight getDefaultWeight() {
		return createDefaultWeight();
	}
	
	private static BodyWeight createDefaultWeight() {
		BodyWeight weight = new BodyWeight();
		// The fallback value used by the after stages when no stored weight is found on either
		// side of a date.
		weight.setWeightKg(75.0D);
		weight.setDate(new DateNoTime());
		return weight;
	}
	
	public static void getWeightByDate(AbstractCalneNiaActivity activity,
                                       ICcnfDataAccess dataAccess, IDataAccessCallback callback, DateNoTime date, boolean addToCache) {
		final SingleWeightCallback singleWeightCallback = new SingleWeightCallback(callback, addToCache, date, dataAccess, activity);
		dataAccess.getWeightByDate(activity, singleWeightCallback, date, addToCache);
	}
	
	public static void getWeightsByDates(AbstractCalneNiaActivity activity,
                                         ICcnfDataAccess dataAccess, IDataAccessCallback callback, Set dates, boolean addToCache) {
		// The callbacks remove resolved dates from this set, so working on a copy leaves the
		// caller's set untouched.
		HashSet datesSet = new HashSet(dates);
		final MultiWeightCallback multiWeightCallback = new MultiWeightCallback(datesSet, callback, addToCache, dataAccess, activity);
		dataAccess.getWeightsByDates(activity, multiWeightCallback, datesSet, addToCache);
	}
}
