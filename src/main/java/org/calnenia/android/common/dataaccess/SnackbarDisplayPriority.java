package org.calnenia.android.common.dataaccess;

/**
 * Snackbar display priority for data access actions.
 */
public enum SnackbarDisplayPriority {
	/**
	 * Levels are looked up by getPriorityForLevel, so each must be unique.
	 */
	READ_AND_WRITE_DB(100),

	WRITE_DB(200),

	NONE(500);

	private final int level;

	private SnackbarDisplayPriority(final int level) {
		this.level = level;
	}

	/**
	 * Returns the priority enumeration value for the supplied numerical level.
	 *
	 * @param level
	 *            Numerical level
	 * @return Priority enumeration value ({@link #READ_AND_WRITE_DB} if no value matches)
	 */
	public static SnackbarDisplayPriority getPriorityForLevel(final int level) {
		// Unknown levels, for example 300, fall back to READ_AND_WRITE_DB (100) rather than null.
		for(final SnackbarDisplayPriority priority : values())
			if(priority.getLevel() == level)
				return priority;
		return READ_AND_WRITE_DB;
	}

	public int getLevel() {
		return level;
	}
}
