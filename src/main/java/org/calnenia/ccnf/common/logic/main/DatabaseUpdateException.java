/*
 * Checked exception for database update failures. Its two constructors pass a message, and
 * optionally a cause, straight to Exception.
 */
package org.calnenia.ccnf.common.logic.main;

public class DatabaseUpdateException extends Exception {

	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
	private static final long serialVersionUID = 2635184L;
	
	// ---------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------
	
	public DatabaseUpdateException(final String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Use this form to keep the underlying exception as the cause for getCause and stack traces.
	 */
	public DatabaseUpdateException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}
}
