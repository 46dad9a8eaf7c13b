package org.calnenia.ccnf.common.io.data;

/** The run states of a diet assistant. */
public enum DietAssistantRunStates {
	
	/** The diet assistant is not running. */
	INACTIVE(0),
	
	/** The diet assistant is running for a certain date (date range). */
	ACTIVE_REGULAR(1),
	
	/** The diet assistant is running indefinitely. */
	ACTIVE_FOREVER(2)
	;
	
	private final int	id;
	
	private DietAssistantRunStates(int id) {
		this.id = id;
	}

	/**
	 * Gets the run state for a given database id.
	 *
	 * @param id the database id
	 * @return the run state for id, null if no run state found with id
	 */
	public static DietAssistantRunStates getRunStateForId(int id) {
		// This is a linear scan where the first match wins, so IDs must stay unique. An unknown ID
		// yields null, and callers must handle that.
		for (DietAssistantRunStates runState : values()) {
			if (id == runState.getId()) {
				return runState;
			}
		}
		return null;
	}

	/**
	 * Gets the ID.
	 *
	 * @return the ID
	 */
	public int getId() {
		return id;
	}
		
}
