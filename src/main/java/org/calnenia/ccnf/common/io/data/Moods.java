/*
 * Lists mood states, each with a numeric ID spaced by ten and a drawable icon resource.
 */
package org.calnenia.ccnf.common.io.data;

import org.calnenia.ccnf.common.R;

public enum Moods {

	UNKNOWN(0, R.drawable.mood_00_unknown),

	VERY_GOOD(10, R.drawable.mood_10_happy),
	
	GOOD(20, R.drawable.mood_20_good),

	OK(30, R.drawable.mood_30_ok),

	BAD(40, R.drawable.mood_40_bad),
	
	VERY_BAD(50, R.drawable.mood_50_verybad),
	
	HEADACHE(60, R.drawable.mood_60_headache),
	
	SICK(70, R.drawable.mood_70_sick),
	
	VOMITING(80, R.drawable.mood_80_vomiting);
	
	private final int id;
	private final int iconId;
	
	private Moods(final int id, final int iconId) {
		this.id = id;
		this.iconId = iconId;
	}
	
	/**
	 * Negative IDs, including the -1 default used by JobActivity, and any ID without an exact
	 * match, such as 15, resolve to UNKNOWN rather than null.
	 */
	public static Moods getMoodForId(final int id) {
		if (id < 0) {
			return UNKNOWN;
		}
		
		for (final Moods mood : values()) {
			if (mood.id == id) {
				return mood;
			}
		}
		
		return UNKNOWN;
	}
	
	public int getIconId() {
		return this.iconId;
	}
	
	public int getId() {
		return this.id;
	}

}
