/*
 * Android service that hands bound clients one shared database binder, creating it on first bind,
 * opening it on a background thread, and closing it when the service is destroyed.
 */
package org.calnenia.ccnf.app.io.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CcnfDatabaseHelperService extends Service {
	
	/**
	 * Static, so binder creation and closing are serialized across all instances of this service.
	 */
	private static final Object lock = new Object();
	CcnfDatabase binder;
	
	@Override
	public IBinder onBind(Intent intent) {
		synchronized (lock) {
			if (binder == null)
				binder = new DatabaseBinderImpl(getApplication().getApplicationContext());
			if (!binder.isOpen()) {
				// The binder is returned at once, so clients may receive it before this thread
				// finishes opening it.
				new Thread(new OpenDatabaseTask(this), "Open database thread").start();
			}
		}
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		synchronized (lock) {
			if (binder != null && binder.isOpen()) {
				binder.close();
			}
		}
		super.onDestroy();
	}
}
