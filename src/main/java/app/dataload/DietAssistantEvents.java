/*
 * Loads diet assistant events for one date or a set of dates, falling back first to the closest
 * earlier stored event and then to a default inactive event. Single-date loading chains
 * DietAssistantCallback and ClosestEventCallback. Multi-date loading chains two anonymous
 * callbacks that share a result map and the set of dates still missing. Cancellation and failure
 * from any lookup pass straight to the client callback.
 */
package app.dataload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.Event;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.EventTypes;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

public abstract class DietAssistantEvents {

	/**
	 * The result arrives asynchronously through DietAssistantCallback, which may start a second,
	 * closest-earlier lookup before the client callback is called.
	 */
	public static void loadAssistantEvent(Context context, ICcnfAppContext ccnfContext, DateNoTime time, IDataAccessCallback callback) {
		// A context that is not an AbstractCalneNiaActivity is passed on as a null activity.
		final AbstractCalneNiaActivity activity = (context instanceof AbstractCalneNiaActivity ? (AbstractCalneNiaActivity) context : null);
		final ICcnfDataAccess dataAccess = ccnfContext.getDataAccess();
		final IDataAccessCallback dietAssistantCallback = new DietAssistantCallback(callback, time, dataAccess, activity);
		dataAccess.getEventByDate(activity, dietAssistantCallback, time, EventTypes.DIET_ASSISTANT, true);
	}

	public static void loadAssistantEventForActivity(AbstractCalneNiaActivity activity, DateNoTime date, IDataAccessCallback callback) {
		loadAssistantEvent(activity, (ICcnfAppContext) activity.getAppContext(), date, callback);
	}

	/**
	 * Reports one map from each requested date to its event; dates must hold DateNoTime values,
	 * because the fallback path casts them.
	 */
	public static void loadAssistantEvents(final AbstractCalneNiaActivity activity, final IDataAccessCallback callback, Set dates) {
		final ICcnfDataAccess dataAccess = ((ICcnfAppContext) activity.getAppContext()).getDataAccess();

		// Copying keeps the caller's set unchanged. remaining is passed to the first lookup
		// itself, and both callbacks remove resolved dates from it, so the fallback lookup
		// receives only what is left.
		final Set remaining = new HashSet(dates);
		IDataAccessCallback mainCallback = new IDataAccessCallback() {
			public void handleEvents(Map map) {
				// Created for each handleEvents call and captured by closestCallback, so exact and
				// fallback results end up in one map.
				final Map resultMap = new HashMap();
				if (map != null) {
					resultMap.putAll(copyEventMap(map));
					// Example: for dates {d1, d2, d3}, a map with d1 leaves {d2, d3} for the
					// fallback lookup. A null map sends every date there.
					remaining.removeAll(map.keySet());
					if (remaining.isEmpty()) {
						if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != 
								Thread.currentThread()) {
							new Handler(Looper.getMainLooper()).post(() -> {
								callback.onSuccess(resultMap);
							});
						} else {
							callback.onSuccess(resultMap);
						}
						return;
					}
				}

				// dates without an event of their own get the closest earlier one
				IDataAccessCallback closestCallback = new IDataAccessCallback() {

					@Override
					public void onCancelled() {
						callback.onCancelled();
					}

					@Override
					public void onSuccess(Object result) {
						Map eventMap = (Map) result;
						if (eventMap != null) {
							for (DateNoTime time : (Set<DateNoTime>) eventMap.keySet()) {
								Event event = (Event) eventMap.get(time);
								if (event != null) {
									// Each fallback event comes from an earlier day, so its date
									// is overwritten with the requested date before caching and
									// before it is put into the result.
									event.setDate(time);
									dataAccess.addToEventCache(event);
								}
							}
							resultMap.putAll(copyEventMap(eventMap));
							remaining.removeAll(eventMap.keySet());
						}

						// Dates still unresolved get a default event, so every requested date has
						// an entry in the map passed to onSuccess.
						if (!remaining.isEmpty()) {
							for (DateNoTime time : (Set<DateNoTime>) remaining) {
								resultMap.put(time, defaultEventFor(time));
							}
						}

						if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != 
								Thread.currentThread()) {
							new Handler(Looper.getMainLooper()).post(() -> {
								callback.onSuccess(resultMap);
							});
						} else {
							callback.onSuccess(resultMap);
						}
					}

					@Override
					public void onFailure(IDataAccessError error) {
						callback.onFailure(error);
					}

					@Override
					public boolean callOnSuccessFromUiThread() {
						return false;
					}

				};
				dataAccess.getClosestEventsBefore(activity, closestCallback, remaining, EventTypes.DIET_ASSISTANT);
			}

			public void onCancelled() {
				callback.onCancelled();
			}

			public void onSuccess(Object result) {
				handleEvents((Map) result);
			}

			public void onFailure(IDataAccessError error) {
				callback.onFailure(error);
			}

			public boolean callOnSuccessFromUiThread() {
				return false;
			}
		};

		dataAccess.getEventsByDates(activity, mainCallback, remaining, EventTypes.DIET_ASSISTANT, true);
	}

	/**
	 * Builds a new HashMap, casting each key and value on the way. A value that is not an
	 * EventDietAssistant therefore throws ClassCastException here.
	 */
	static Map copyEventMap(Map map) {
		return duplicateEventMap(map);
	}

	private static Map duplicateEventMap(Map map) {
		Map result = new HashMap(map.size());
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			result.put((DateNoTime) entry.getKey(), (EventDietAssistant) entry.getValue());
		}
		return result;
	}

	static EventDietAssistant defaultEventFor(DateNoTime date) {
		return createDefaultEvent(date);
	}

	/**
	 * This is the placeholder used when no stored event exists. It has id 0, an inactive run
	 * state, zero target weight and energy needs, and a target date equal to its own date.
	 */
	private static EventDietAssistant createDefaultEvent(DateNoTime date) {
		final EventDietAssistant result = new EventDietAssistant();
		result.setId(0L);
		result.setType(EventTypes.DIET_ASSISTANT);
		result.setDate(date);
		result.setRunState(DietAssistantRunStates.INACTIVE);
		result.setTargetWeightKg(0.0);
		result.setTargetDate(date);
		result.setBasicEnergyNeeds(0);
		return result;

	}

}
