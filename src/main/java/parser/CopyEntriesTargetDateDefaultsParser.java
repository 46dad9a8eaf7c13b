package parser;

import org.calnenia.ccnf.common.gui.myday.CopyEntriesTargetDateDefaults;

/**
 * Reads the stored value of a CopyEntriesTargetDateDefaults preference.
 */
public final class CopyEntriesTargetDateDefaultsParser {

	private CopyEntriesTargetDateDefaultsParser() {
	}

	/**
	 * @return the defaults whose stored value is the given text, null for any other text
	 */
	public static CopyEntriesTargetDateDefaults parse(final String value) {
		for (final CopyEntriesTargetDateDefaults defaults : CopyEntriesTargetDateDefaults.values()) {
			if (defaults.getValue().equals(value)) {
				return defaults;
			}
		}
		return null;
	}
}
