/*
 * Android service that gives each binding client the same ICcnfDatabase, creating it on the first
 * bind and opening it on a background thread so that onBind does not wait for the open. onBind,
 * onDestroy and the open thread's final check all lock the same static object. That lock keeps the
 * destroyed flag and the database field consistent. If the service is destroyed while an open is
 * still running, the open thread closes the database once open returns.
 */
package org.calnenia.ccnf.common.io.database;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

public class CcnfDatabaseHelperService extends Service  {
    /**
     * Static, so every instance of this service in the process shares the same lock.
     */
    private static final Object SYNC = new Object();
    private ICcnfDatabase databaseBinder;
    private boolean destroyed;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        synchronized (SYNC) {
            final Application offlineDatabaseApplication = this.getApplication();
            final ICcnfAppContext ccnfAppContext = ((ICcnfAppContext) CalneNiaStaticApplication.getInstance(this.getApplication(), this).getApplicationDelegate().getAppContext());
            if (this.databaseBinder == null) {
                this.databaseBinder = new CcnfDatabaseHelper(offlineDatabaseApplication.getApplicationContext(), ccnfAppContext);
            }
            if (!this.databaseBinder.isOpen()) {
                // opening the database may take a while, so it is done in the background
                final ICcnfDatabase database = this.databaseBinder;
                final Thread offlineDatabaseOpenThread = new Thread(() -> {
                    database.open(offlineDatabaseApplication);
                    synchronized (SYNC) {
                        if (CcnfDatabaseHelperService.this.destroyed && database.isOpen()) {
                            database.close();
                        }
                    }
                }, "Open database thread");
                offlineDatabaseOpenThread.start();
            }
        }
        // Returned even while the open thread is still running, so a client can get a database
        // that is not open yet.
        return this.databaseBinder;
    }

    @Override
    public void onDestroy() {
        synchronized (SYNC) {
            // Close only an open database; one still being opened is closed by its open thread.
            this.destroyed = true;
            if (this.databaseBinder != null && this.databaseBinder.isOpen()) {
                this.databaseBinder.close();
            }
        }
        super.onDestroy();
    }
}
