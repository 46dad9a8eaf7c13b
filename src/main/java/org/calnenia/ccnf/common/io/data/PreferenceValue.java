package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

/**
 * A preference key with its value, as written to and read from a backup.
 */
public class PreferenceValue<T> implements IIdProvider {

	private final String key;

	private final T value;

	public PreferenceValue(final String key, final T value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Preferences have no database id, so this is always 0.
	 */
	@Override
	public long getId() {
		return 0;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}
}
