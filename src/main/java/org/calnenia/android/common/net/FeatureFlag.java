package org.calnenia.android.common.net;

/**
 * A feature flag: its key in the feature flag configuration, the type of its value and the value that holds
 * while no configuration says otherwise.
 *
 * @param <T>
 *        the type of the value
 */
public class FeatureFlag<T> {

	private final String key;

	private final Class<T> type;

	private final T defaultValue;

	public FeatureFlag(final String key, final Class<T> type, final T defaultValue) {
		if (key == null) {
			throw new IllegalArgumentException("key was null");
		}
		if (type == null) {
			throw new IllegalArgumentException("type was null");
		}
		this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return this.key;
	}

	public Class<T> getType() {
		return this.type;
	}

	public T getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public String toString() {
		return this.key;
	}
}
