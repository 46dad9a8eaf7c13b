/*
 * Runs the phonetic-code database update check off the calling thread and reports the outcome to
 * the handler as messages. On a TRUE result it records the new data version and sends what = 100.
 * The handler then shows its done text and cancels the notification. On failure it sends what =
 * -1, which shows the failed text. Both messages carry arg1 = 1.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.Context;
import android.os.Handler;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.logic.main.UpdateChecker;

class UpdatePhoneticCodesThread extends Thread {
	
	private final Handler handler;
	private final Context context;
	private final ICcnfAppContext appContext;
	private final ICcnfDatabase db;
	
	UpdatePhoneticCodesThread(Handler handler, Context context, ICcnfAppContext appContext, ICcnfDatabase db) {
		super("CCNF Database Update Thread2");
		if (handler == null) throw new IllegalArgumentException("handler was null");
		if (context == null) throw new IllegalArgumentException("context was null");
		if (appContext == null) throw new IllegalArgumentException("appContext was null");
		if (db == null) throw new IllegalArgumentException("db was null");
		this.handler = handler;
		this.context = context;
		this.appContext = appContext;
		this.db = db;
	}
	
	@Override
	public void run() {
		final UpdateChecker updateChecker = new UpdateChecker();
		// The checker gets the same handler the callback below posts to.
		updateChecker.setHandler(handler);
		
		final IDataAccessCallback<Boolean> callback = new IDataAccessCallback<Boolean>() {
			
			@Override
			public boolean callOnSuccessFromUiThread() {
				// Returning false is this callback's answer to the data-access layer for
				// callOnSuccessFromUiThread.
				return false;
			}
			
			@Override
			public void onCancelled() {
				// nop
			}
			
			@Override
			public void onFailure(final IDataAccessError error) {
				handler.sendMessage(handler.obtainMessage(-1, 1, 0));
			}
			
			@Override
			public void onSuccess(final Boolean result) {
				// A FALSE or null result sends no message, so the notification is left as it was.
				if (Boolean.TRUE.equals(result)) {
					// The stored version is updated before the 100 message is sent.
					updateChecker.updateLastDatabaseDataVersionPhoneticCodes(appContext, db);
					handler.sendMessage(handler.obtainMessage(100, 1, 0));
				}
			}
		};
		
		updateChecker.checkForDatabaseDataUpdatePhoneticCodes(context, appContext, db, callback);
	}
}
