/*
 * Lists the backup targets. Each pairs a postfix for preference keys with a string resource ID for
 * its display name, and indexOf maps a mode to its position in declaration order.
 */
package org.calnenia.ccnf.common.io.dataexport;

import org.calnenia.ccnf.common.R;

public enum BackupMode {
	LOCAL("Local", R.string.backup_mode_local),
	GOOGLE_DRIVE("GoogleDrive", R.string.backup_mode_google_drive);

	private final String prefsPathPostfix;
	private final int nameResId;

	private BackupMode(final String p_BackupModePrefsKeyPostfix, final int p_BackupModeNameResId) {
		this.prefsPathPostfix = p_BackupModePrefsKeyPostfix;
		this.nameResId = p_BackupModeNameResId;
	}

	/**
	 * Returns the declaration position (LOCAL 0, GOOGLE_DRIVE 1) or -1 for null, so reordering the
	 * constants changes the result.
	 */
	public static int indexOf(final BackupMode p_BackupMode) {
		if (p_BackupMode == null) {
			return -1;
		}
		final BackupMode[] modes = values();
		for (int index = 0; index < modes.length; index++) {
			if (p_BackupMode.equals(modes[index])) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * @return the nameResId
	 */
	public int getNameResId() {
		return nameResId;
	}

	/**
	 * @return the prefsPathPostfix
	 */
	public String getPrefsPathPostfix() {
		return prefsPathPostfix;
	}
}
