// Stand-in for SQLCipher for Android, net.zetetic:android-database-sqlcipher (not usable here): only the members the app calls.
// The password argument is accepted and ignored: the databases are plain SQLite files of the platform.
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * An SQLite error.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(final String message) {
        super(message);
    }

    public SQLiteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
