package org.calnenia.ccnf.common.io.data;

import androidx.collection.LongSparseArray;

/**
 * Job activity levels. Each has a fixed ID and a value added to the MET rate when the daily energy
 * demand is calculated.
 */
public enum JobActivityRate {
	NONE(9990L, 0.0),
	SITTING(9991L, 0.5),
	STANDING_WALKING(9992L, 0.9),
	MANUAL_LABOR(9993L, 1.45),
	HARD_MANUAL_LABOR(9994L, 2.0);
	
	private final long id;
	
	private final double addMet;
	
	/**
	 * Filled on the first lookup and reused after that. All access goes through the lock below.
	 */
	private static final LongSparseArray ID_MAP = new LongSparseArray();
	
	/**
	 * @param id ID of the rate
	 * @param additionalMetFactor value to add to MET rate for daily energy demand calculation
	 */
	private JobActivityRate(final long id, final double additionalMetFactor) {
		this.id = id;
		this.addMet = additionalMetFactor;
	}
	
	/**
	 * @return value to add to MET rate for daily energy demand calculation
	 */
	public double getAdditionalMetFactor() {
		return this.addMet;
	}
	
	/**
	 * @return ID of the rate
	 */
	public long getId() {
		return this.id;
	}
	
	/**
	 * Helper method to access JobActivityRate enumeration objects in an efficient way.
	 * Loops over the list only once to build the corresponding ID map.
	 * 
	 * @param id ID to look up
	 * @return JobActivityRate for passed ID; {@code null} if not found
	 */
	public static JobActivityRate getJobActivityRateForId(final long id) {
		// LongSparseArray is not thread-safe, so filling and reading the map share one lock.
		synchronized (ID_MAP) {
			if (ID_MAP.isEmpty()) {
				for (final JobActivityRate rate : values()) {
					ID_MAP.put(rate.getId(), rate);
				}
			}
			return (JobActivityRate) ID_MAP.get(id);
		}
	}
	
	/**
	 * Returns null for a null string and for text that Long.parseLong rejects, such as "abc".
	 * Valid numbers without a matching rate also give null.
	 */
	public static JobActivityRate getJobActivityRateForId(final String idString) {
		if (idString == null) {
			return null;
		}
		
		long id;
		try {
			id = Long.parseLong(idString);
		} catch (final NumberFormatException e) {
			return null;
		}
		
		return JobActivityRate.getJobActivityRateForId(id);
	}
}
