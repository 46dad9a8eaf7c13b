// Stand-in for SQLCipher for Android, net.zetetic:sqlcipher-android (not usable here): only the members the app calls.
// The password argument is accepted and ignored: the databases are plain SQLite files of the platform.
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteException;

/**
 * Creates, upgrades and opens a database through the platform's android.database.sqlite
 * SQLiteOpenHelper, which runs onCreate, onUpgrade and onDowngrade of the subclass. The password
 * is accepted and ignored: the file is a plain, unencrypted SQLite database. The database hook
 * (only null is passed) is ignored too.
 */
public abstract class SQLiteOpenHelper {

    private final PlatformHelper platformHelper;
    private SQLiteDatabase wrappedDatabase;

    public SQLiteOpenHelper(final Context context, final String name, final String password,
            final android.database.sqlite.SQLiteDatabase.CursorFactory factory, final int version,
            final int minimumSupportedVersion, final DatabaseErrorHandler errorHandler,
            final Object databaseHook, final boolean enableWriteAheadLogging) {
        this.platformHelper = new PlatformHelper(context, name, factory, version, minimumSupportedVersion, errorHandler);
        this.platformHelper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return wrap(this.platformHelper.getWritableDatabase());
    }

    private synchronized SQLiteDatabase wrap(final android.database.sqlite.SQLiteDatabase database) {
        if (this.wrappedDatabase == null || this.wrappedDatabase.platformDatabase() != database) {
            this.wrappedDatabase = new SQLiteDatabase(database);
        }
        return this.wrappedDatabase;
    }

    /** The platform helper whose callbacks go to this helper's. */
    private final class PlatformHelper extends android.database.sqlite.SQLiteOpenHelper {

        PlatformHelper(final Context context, final String name,
                       final android.database.sqlite.SQLiteDatabase.CursorFactory factory, final int version,
                       final int minimumSupportedVersion, final DatabaseErrorHandler errorHandler) {
            super(context, name, factory, version, minimumSupportedVersion, errorHandler);
        }

        @Override
        public void onCreate(final android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(final android.database.sqlite.SQLiteDatabase db, final int oldVersion, final int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(final android.database.sqlite.SQLiteDatabase db, final int oldVersion, final int newVersion) {
            SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
        }
    }
}
