/*
 * Turns integer messages into updates of one progress notification posted under notiId. A positive
 * what sets the bar to what out of 100 and reposts. A negative what swaps in failedText and clears
 * the bar. Zero is ignored. The same builder is changed by every message, so text and progress set
 * by one message are still there for the next post.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

class UpdatePhoneticCodesHandler extends Handler {
	
	private static final String TAG = UpdatePhoneticCodesHandler.class.getName();
	
	private final int notiId;
	
	private final NotificationCompat.Builder builder;
	private final NotificationManagerCompat notiManager;
	private final String doneText;
	private final String failedText;
	
	UpdatePhoneticCodesHandler(int notiId, NotificationCompat.Builder builder, NotificationManagerCompat notiManager, String doneText, String failedText) {
		super();
		if (builder == null) throw new IllegalArgumentException("builder was null");
		if (notiManager == null) throw new IllegalArgumentException("notiManager was null");
		if (doneText == null) throw new IllegalArgumentException("doneText was null");
		if (failedText == null) throw new IllegalArgumentException("failedtext was null");
		this.notiId = notiId;
		this.builder = builder;
		this.notiManager = notiManager;
		this.doneText = doneText;
		this.failedText = failedText;
	}
	
	/**
	 * A SecurityException from notify is logged and swallowed, so a failed post never stops
	 * message handling.
	 */
	private void updateNotification() {
		try {
			notiManager.notify(notiId, builder.build());
		} catch (SecurityException e) {
			Log.e(TAG, "Failed to send notification. This is a known Android bug, sigh.", e);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// For example, what = 42 shows the bar at 42 of 100.
		if (msg.what > 0) {
			builder.setProgress(100, msg.what, false);
			updateNotification();
			// At 100 or above the notification is posted once more with doneText and then
			// notiManager.cancel(notiId) is called. A SecurityException there is logged, not thrown.
			if (msg.what >= 100) {
				builder.setContentText(doneText);
				// A max of 0 removes the progress bar, leaving only the content text.
				builder.setProgress(0, 0, false);
				updateNotification();
				try {
					notiManager.cancel(notiId);
				} catch (SecurityException e) {
					Log.e(TAG, "Failed to cancel notification. This is a known Android bug, sigh.", e);
				}
			}
		} else if (msg.what < 0) {
			builder.setContentText(failedText);
			builder.setProgress(0, 0, false);
			updateNotification();
		}
	}
}
