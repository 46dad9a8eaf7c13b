package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;

/**
 * An event of the diary at a date, of one of the EventTypes.
 */
public class Event implements IIdProvider {

	private long id;

	private EventTypes type;

	private DateNoTime date;

	@Override
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public EventTypes getType() {
		return type;
	}

	public void setType(final EventTypes type) {
		this.type = type;
	}

	public DateNoTime getDate() {
		return date;
	}

	public void setDate(final DateNoTime date) {
		this.date = date;
	}
}
