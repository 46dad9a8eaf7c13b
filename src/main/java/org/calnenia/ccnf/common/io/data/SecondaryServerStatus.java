/*
 * Lists sync states, each stored as an integer code. getStatusForValue turns a stored code back
 * into a constant, or gives null when none matches.
 */
package org.calnenia.ccnf.common.io.data;

public enum SecondaryServerStatus {
	NONE				(0),
	GOOGLE_FIT_SYNCED	(1),
	GOOGLE_FIT_SYNC_OPEN(2),
	GOOGLE_HEALTH_SYNCED(4);

	private SecondaryServerStatus(final int value) {
		this.value = value;
	}

	public static SecondaryServerStatus getStatusForValue(final int value) {
		for (final SecondaryServerStatus status : values()) {
			if (value == status.getValue()) {
				return status;
			}
		}
		return null;
	}

	/**
	 * True only for GOOGLE_HEALTH_SYNCED; a null status gives false.
	 */
	public static boolean isGarmeRaEntry(final SecondaryServerStatus status) {
		return (status == GOOGLE_HEALTH_SYNCED);
	}

	public int getValue() {
		return this.value;
	}

	private final int value;

}
