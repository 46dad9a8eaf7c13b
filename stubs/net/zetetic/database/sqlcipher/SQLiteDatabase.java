// Stand-in for SQLCipher for Android, net.zetetic:sqlcipher-android (not usable here): only the members the app calls.
// The password argument is accepted and ignored: the databases are plain SQLite files of the platform.
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

import java.io.File;

/**
 * SQLCipher's native library does not load on the host, so this database is handed on to the
 * platform's android.database.sqlite.SQLiteDatabase. The password is accepted and ignored: the file
 * is a plain, unencrypted SQLite database, so a file encrypted by the real SQLCipher can't be opened
 * through this stand-in.
 */
public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(final android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** The password is ignored (see the class comment). */
    public static SQLiteDatabase openOrCreateDatabase(final File file, final String password,
            final android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            final DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file.getPath(), factory, errorHandler));
    }

    android.database.sqlite.SQLiteDatabase platformDatabase() {
        return this.database;
    }

    public Cursor query(final String table, final String[] columns, final String selection,
                        final String[] selectionArgs, final String groupBy, final String having, final String orderBy) {
        return this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        return this.database.rawQuery(sql, selectionArgs);
    }

    public void execSQL(final String sql) {
        this.database.execSQL(sql);
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        return this.database.insert(table, nullColumnHack, values);
    }

    public long insert(final String table, final int conflictAlgorithm, final ContentValues values) {
        return this.database.insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public int update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
        return this.database.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return this.database.delete(table, whereClause, whereArgs);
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
