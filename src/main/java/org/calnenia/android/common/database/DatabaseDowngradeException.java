package org.calnenia.android.common.database;

/**
 * Unchecked, so callers need not declare it. It carries only a message.
 */
public class DatabaseDowngradeException extends RuntimeException {

    private static final long serialVersionUID = 7562309L;

    public DatabaseDowngradeException(final String message) {
        super(message);
    }
}
