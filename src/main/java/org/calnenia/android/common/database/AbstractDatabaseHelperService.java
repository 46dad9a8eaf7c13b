/*
 * Lazily creates a helper supplied by the subclass, opens it on bind and returns the helper itself
 * as the binder, then closes it on destroy; START_STICKY asks the system to restart the service if
 * it is killed.
 */
package org.calnenia.android.common.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service-specific abstraction class to run a dbHelper independent from the
 * calling activity.
 * 
 */

public abstract class AbstractDatabaseHelperService extends Service {

	private DatabaseHelper helper;
	/**
	 * Static, so bind and destroy calls from all subclass instances serialize on one shared lock.
	 */
	private static final Object lock = new Object();

	public AbstractDatabaseHelperService() {
		super();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		synchronized (lock) {
			if (helper == null) {
				helper = createHelper();
			}
			if (!helper.isOpen()) {
				helper.open(this);
			}
		}
		return helper;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (lock) {
			if (helper != null && helper.isOpen()) {
				helper.close();
			}
		}
		super.onDestroy();
	}

	protected abstract DatabaseHelper createHelper();

}
