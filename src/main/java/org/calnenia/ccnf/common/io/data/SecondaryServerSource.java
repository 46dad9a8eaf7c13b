/*
 * Maps Android package names and stored integer codes to constants. getCurrentSource passes the
 * running application's package name to getSourceForPackageName, and getSourceForValue reverses
 * getValue.
 */
package org.calnenia.ccnf.common.io.data;

import android.content.Context;

public enum SecondaryServerSource {
	
	/** Default: Unknown source */
	UNKNOWN				(  0, null),
	/** Main app */
	FULL				(  1, "org.calnenia.ccnf.app"),
	/** World version */
	WORLD				(  5, "org.calnenia.ccnf.world"),
	/** Purine Diet version */
	PURINE2				(  7, "org.calnenia.ccnf.gout2");

	private SecondaryServerSource(final int value, final String packageName) {
		this.value = value;
		this.packageName = packageName;
	}

	public static SecondaryServerSource getCurrentSource(final Context context) {
		return getSourceForPackageName(context.getApplicationContext().getPackageName());
	}

	/**
	 * A null or unmatched name gives UNKNOWN, never null. UNKNOWN itself can never match, since
	 * its package name is null.
	 */
	public static SecondaryServerSource getSourceForPackageName(final String pkg) {
		if (pkg == null) {
			return UNKNOWN;
		}
		for (final SecondaryServerSource src : values()) {
			if (pkg.equals(src.packageName)) {
				return src;
			}
		}
		return UNKNOWN;
	}

	/**
	 * An unmatched code gives null, not UNKNOWN. The codes skip numbers, so for example 2 gives
	 * null.
	 */
	public static SecondaryServerSource getSourceForValue(final int value) {
		for (final SecondaryServerSource src : values()) {
			if (value == src.getValue()) {
				return src;
			}
		}
		return null;
	}

	public int getValue() {
		return this.value;
	}

	private final int value;

	private final String packageName;

}
