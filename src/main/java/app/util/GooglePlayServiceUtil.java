package app.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.calnenia.android.common.R;
import org.calnenia.android.common.context.IAppContext;

public abstract class GooglePlayServiceUtil {
	
	/**
	 * One dialog is shared across calls. It is reset to null when the activity that created it
	 * is destroyed, so later calls create a new instance.
	 */
	private static Dialog errorDialog = null;

	private static void releaseOnDestroy(final Activity owner) {
		final Application application = owner.getApplication();
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				if (a == owner) {
					synchronized ("GooglePlayServiceUtil") {
						errorDialog = null;
					}
					application.unregisterActivityLifecycleCallbacks(this);
				}
			}
		});
	}

	/**
	 * Checks if Google Play services are installed and available.
	 * 
	 * @param context the application context.
	 * @return Returns <code>true</code> if all Google Play services are
	 *         installed and available, otherwise <code>false</code>.
	 */
	public static boolean isPlayServicesAvailable(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		} else if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
			// do not try to show anything on a finishing activity
			return false;
		}
		int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		return googlePlayServicesCheck == ConnectionResult.SUCCESS;
	}

	/**
	 * Displays the Google Play services error dialog when needed.
	 * 
	 * @param activity the activity that shall be used to display the error dialog, <b>must not</b> be <code>null</code>
	 * @param appContext the application context, <b>must not</b> be <code>null</code>
	 * @return <code>false</code> when the error dialog is being shown, <code>true</code> otherwise
	 */
	public static boolean showErrorDialog(final Activity activity, IAppContext appContext) {
		if (activity == null) {
			throw new IllegalArgumentException("activity was null");
		}

		if (activity.isFinishing()) {
			return true;
		}

		int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
		// Only these two results lead to the dialog. Every other error, including missing
		// services, returns true.
		switch (googlePlayServicesCheck) {
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
			if (!activity.isFinishing() && GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServicesCheck)) {
				// The string literal is interned, so any code locking on the same text shares this
				// lock. The dialog and the notification are created at most once per owning activity.
				synchronized ("GooglePlayServiceUtil") {
					if (errorDialog == null) {
						showUpdateNotification(activity, appContext);

						// Request code 32 is what the activity receives in onActivityResult after
						// the resolution.
						errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, googlePlayServicesCheck, 32);

						if (errorDialog != null) {
							// The user cannot dismiss the dialog without acting on it.
							errorDialog.setCancelable(false);
							releaseOnDestroy(activity);
						}
					}

					if (errorDialog != null && !errorDialog.isShowing()) {
						try {
							errorDialog.show();
						} catch (RuntimeException e) {
							Log.w("GooglePlayServiceUtil", "Exception while displaying the Google Play Services error dialog", e);
						}
					}
				}
				// Returns false even when the dialog was null or failed to show.
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Shows a notification asking the user to update Google Play Services manually from Google Play.
	 * 
	 * @param context the context, must not be <code>null</code>
	 * @param appContext the application context, must not be <code>null</code>
	 */
	public static void showUpdateNotification(final Context context, IAppContext appContext) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		} else if (appContext == null) {
			throw new IllegalArgumentException("appContext was null");
		}

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The fixed request code and FLAG_UPDATE_CURRENT make repeated calls reuse one
		// PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// On Android 8 and later, nothing is shown unless a channel with this id exists.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CompatIssues")
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_SOUND)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.gps_update_regular_title))
				.setContentText(context.getString(R.string.gps_update_regular_text, appContext.getAppName(context, true)))
				.setContentIntent(pendingIntent)
				.setSmallIcon(appContext.getNotificationIconId())
				.setTicker(context.getString(R.string.gps_update_regular_ticker))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setCategory("err")
				.setOnlyAlertOnce(true);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
		style.bigText(context.getString(R.string.gps_update_big_line1, appContext.getAppName(context, true)));
		Notification notification = style
				.build();

		if (notification != null) {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			try {
				// The fixed id 1 replaces an earlier notification from this method instead of
				// stacking.
				notificationManager.notify(1, notification);
			} catch (SecurityException se) {
				Log.e("GooglePlayServiceUtil", "Failed to send notification. This is a known Android bug, sigh.", se);
			}
		}
	}

}
