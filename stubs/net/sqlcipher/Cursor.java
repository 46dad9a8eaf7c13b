// Stand-in for SQLCipher for Android, net.zetetic:android-database-sqlcipher (not usable here): only the members the app calls.
// The password argument is accepted and ignored: the databases are plain SQLite files of the platform.
package net.sqlcipher;

/**
 * A cursor over a query result; the platform's cursor interface.
 */
public interface Cursor extends android.database.Cursor {
}
