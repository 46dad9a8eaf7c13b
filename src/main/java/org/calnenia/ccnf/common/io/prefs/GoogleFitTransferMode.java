/*
 * Lists the four ways data can move between the app and Google Fit, each with a short abbreviation
 * and a display string resource. It also finds a mode by its abbreviation.
 */
package org.calnenia.ccnf.common.io.prefs;

import org.calnenia.ccnf.common.R;

public enum GoogleFitTransferMode {
	OFF("off", R.string.prefs_googlefit_transfermode_off),
	READ_ONLY("ro", R.string.prefs_googlefit_transfermode_ro),
	WRITE_ONLY("wo", R.string.prefs_googlefit_transfermode_wo),
	READ_AND_WRITE("rw", R.string.prefs_googlefit_transfermode_rw);

	private final String abbreviation;
	private final int textResId;

	private GoogleFitTransferMode(final String p_Abbreviation, final int p_TextResId) {
		this.abbreviation = p_Abbreviation;
		this.textResId = p_TextResId;
	}

	/**
	 * Exact, case-sensitive match: "rw" gives READ_AND_WRITE, but "RW", unknown text or null give
	 * null.
	 */
	public static GoogleFitTransferMode getTransferModeForAbbreviation(final String p_Abbreviation) {
		if (p_Abbreviation == null) {
			return null;
		}
		final GoogleFitTransferMode[] modes = values();
		for (GoogleFitTransferMode mode : modes) {
			if (p_Abbreviation.equals(mode.getAbbreviation())) {
				return mode;
			}
		}
		return null;
	}

	/**
	 * @return the abbreviation
	 */
	public String getAbbreviation() {
		return abbreviation;
	}

	/**
	 * @return the resource ID for an user-understandable text
	 */
	public int getStringResId() {
		return textResId;
	}
}
