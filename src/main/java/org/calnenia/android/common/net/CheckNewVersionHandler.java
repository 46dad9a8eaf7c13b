/*
 * Handles the answer of a versions-file download on the main thread. It acts only on message 1
 * carrying a String and ignores every other message. It stores the check date, takes the first
 * line of the text as the newest version name, and reads the installed version name from the
 * package manager. It parses both names and compares them part by part. When the newest name is
 * valid and ranks higher, it posts one notification that opens the app's store page.
 */
package org.calnenia.android.common.net;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

import org.calnenia.android.common.R;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.context.AndroidCommonNotificationIds;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.context.ICommonNotificationChannels;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.VersionNumber;
import org.calnenia.android.common.util.VersionNumberParser;

/**
 * Compares the newest version named by the downloaded versions file (its first line, e.g. "10.2.1")
 * with the installed one and, if it is newer, posts a notification that opens the app store.
 */
public class CheckNewVersionHandler extends Handler {

    private static final String TAG = "CheckNewVersionHandler";

    private final Context context;
    private final IAppContext appContext;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if an argument is null
     */
    public CheckNewVersionHandler(final Context activity, final IAppContext appContext) {
        // Bound to the main looper, so messages sent from a download thread are handled on the UI
        // thread.
        super(Looper.getMainLooper());
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (appContext == null) {
            throw new IllegalArgumentException("appContext was null");
        }
        // Only the application context is kept, so this handler does not hold on to the activity
        // it was created with.
        this.context = activity.getApplicationContext();
        this.appContext = appContext;
    }

    /**
     * Compares the parts in order and stops at the first one that differs. For 10.2.1 against
     * 10.1.5 it stops at minor, and 2 > 1 gives true. Equal versions reach bugfix and give false,
     * so only a strictly newer version counts.
     */
    private static boolean isNewer(final VersionNumber candidate, final VersionNumber current) {
        if (candidate.getMajor() != current.getMajor()) {
            return candidate.getMajor() > current.getMajor();
        }
        if (candidate.getMinor() != current.getMinor()) {
            return candidate.getMinor() > current.getMinor();
        }
        return candidate.getBugfix() > current.getBugfix();
    }

    private void displayNewVersionNotification() {
        // The market URI is chosen by the store the app context reports as current; any other
        // store gets the second URI.
        final Uri uri = AppStore.SAMSUNG.equals(this.appContext.getCurrentAppStore(this.context))
                ? this.appContext.getAppStoreUris().getMarketUriSamsung(this.context)
                : this.appContext.getAppStoreUris().getMarketUriMarketGoogle(this.context);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The activity is started from an application context, outside any activity task, and that
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code equals the notification id, and FLAG_UPDATE_CURRENT makes a repeated
        // check update the same pending intent instead of adding another.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.context,
                AndroidCommonNotificationIds.OPEN_APP_STORE_NEW_VERSION_NOTIFICATION, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context,
                ICommonNotificationChannels.APP_UPDATE_ID)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(this.context.getString(R.string.newversion_regular_title))
                .setContentText(this.context.getString(R.string.newversion_regular_text))
                .setTicker(this.context.getString(R.string.newversion_regular_ticker))
                .setSmallIcon(this.appContext.getNotificationIconId())
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);
        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);
        style.addLine(this.context.getString(R.string.newversion_big_line1));
        style.addLine(this.context.getString(R.string.newversion_big_line2));
        style.setSummaryText(this.context.getString(R.string.newversion_big_summary));
        final Notification notification = style.build();
        // Posting under a fixed id replaces any earlier new-version notification, and
        // setOnlyAlertOnce keeps the replacement silent. A SecurityException from posting is only
        // logged.
        if (notification != null) {
            try {
                NotificationManagerCompat.from(this.context)
                        .notify(AndroidCommonNotificationIds.OPEN_APP_STORE_NEW_VERSION_NOTIFICATION, notification);
            } catch (final SecurityException e) {
                Log.e(TAG, "Failed to send notification.", e);
            }
        }
    }

    @Override
    public void handleMessage(final Message msg) {
        if ((msg.what != 1) || !(msg.obj instanceof String)) {
            return;
        }
        // The check date is stored before the content is read, so even a blank or unparsable file
        // counts as a done check.
        this.appContext.getCommonPreferences(this.context).setLastUpdateCheckDate(this.context, new Date());
        // The outer trim drops leading blank lines before the cut at the first newline. For
        // "10.2.1\r\n10.2.0" the cut gives "10.2.1\r", and the second trim removes the carriage
        // return.
        final String content = ((String) msg.obj).trim();
        final int lineEnd = content.indexOf('\n');
        final String newestVersionName = (lineEnd < 0 ? content : content.substring(0, lineEnd)).trim();
        if (Util.isTrimEmpty(newestVersionName)) {
            return;
        }
        final String installedVersionName;
        try {
            // Reads the versionName of this app's own package; if the package is not found or the
            // name is null, the check ends without a notification.
            installedVersionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Unable to determine the installed app version", e);
            return;
        }
        if (installedVersionName == null) {
            return;
        }
        final VersionNumber newest = VersionNumberParser.INSTANCE.parse(newestVersionName);
        final VersionNumber installed = VersionNumberParser.INSTANCE.parse(installedVersionName);
        if (!VersionNumberParser.INSTANCE.getINVALID().equals(newest) && isNewer(newest, installed)) {
            displayNewVersionNotification();
        }
    }
}
