package org.calnenia.ccnf.common.io.data;

/** The types of events. */
public enum EventTypes {
	
	/** A diet assistant event. */
	DIET_ASSISTANT(0),
	;
	
	private final int	id;
	
	private EventTypes(int id) {
		this.id = id;
	}

	/**
	 * Gets the event type for a given database id.
	 *
	 * @param id the database id
	 * @return the event type for id, null if no event type found with id
	 */
	public static EventTypes getTypeForId(int id) {
		// This is a linear scan where the first match wins, so IDs must stay unique. An unknown ID
		// returns null.
		for (EventTypes eventType : values()) {
			if (id == eventType.getId()) {
				return eventType;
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
