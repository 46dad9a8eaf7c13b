// Stand-in for SQLCipher for Android, net.zetetic:android-database-sqlcipher (not usable here): only the members the app calls.
// The password argument is accepted and ignored: the databases are plain SQLite files of the platform.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;

/**
 * SQLCipher's native library does not load on the host, so this database is handed on to the
 * platform's android.database.sqlite.SQLiteDatabase. The password is accepted and ignored: the file
 * is a plain, unencrypted SQLite database, so a file encrypted by the real SQLCipher can't be opened
 * through this stand-in. SQLite errors of the platform are passed on
 * as {@link SQLiteException}, as SQLCipher reports them.
 */
public final class SQLiteDatabase {

    /** A platform cursor seen as a SQLCipher cursor. */
    private static final class PlatformCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        PlatformCursor(final android.database.Cursor cursor) {
            super(cursor);
        }
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(final android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Nothing to load: the platform's SQLite is used. */
    public static void loadLibs(final Context context) {
    }

    /** The password is ignored (see the class comment). */
    public static SQLiteDatabase openOrCreateDatabase(final File file, final String password,
            final android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor query(final String table, final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having, final String orderBy) {
        try {
            return new PlatformCursor(
                    this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(final String sql, final String[] selectionArgs) {
        try {
            return new PlatformCursor(this.database.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void execSQL(final String sql) {
        try {
            this.database.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        return this.database.insert(table, nullColumnHack, values);
    }

    public void beginTransaction() {
        this.database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    public int getVersion() {
        return this.database.getVersion();
    }

    public boolean isOpen() {
        return this.database.isOpen();
    }

    public void close() {
        this.database.close();
    }
}
