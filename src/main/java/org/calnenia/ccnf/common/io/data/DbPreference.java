package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

/**
 * A key and value stored in the preferences table of the database.
 */
public class DbPreference implements IIdProvider {

	private long id;

	private String key;

	private String value;

	@Override
	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
