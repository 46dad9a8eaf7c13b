/*
 * Receives the downloaded configuration text as a Message and turns it into at most one system
 * notification. handleMessage records the check date, parses the text into a RemoteNotification,
 * and drops it when the id is missing or not positive, or equals the last stored id. An expired
 * notification has its id stored without being shown, and any other one is passed to
 * displayRemoteNotification, which picks localized texts and a link, builds the notification and
 * stores its id before posting it. Because the id is stored in both cases, a later message with
 * the same content stops at the id check.
 */
package org.calnenia.android.common.net;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.StringTokenizer;

import org.calnenia.android.common.context.AndroidCommonNotificationIds;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.context.ICommonNotificationChannels;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.Util;

/**
 * Handler for remote notifications.
 * 
 * <p><b>Tip:</b> Replace the standard icon for the notification using your own icon
 * with {@link IAppContext#getNotificationIconId()}!</p>
 */
public class RemoteNotificationHandler extends Handler {

    /**
     * Content is a sequence of "key=value" entries separated by "|", and each entry is split at
     * its first "=".
     */
    private static final String CONFIG_PAIR_DELIMITER = "=";
    private static final String CONFIG_LINE_DELIMITER = "|";
    private static final String TAG = "RemoteNotificationHandler";

    private final Context context;
    private final IAppContext appContext;
    private final String localeAcronym;

    /**
     * Constructor.
     * 
     * @param aContext
     *            context
     * @param anAppContext
     *            access to application context
     * @param aLocaleAcronym
     *            acronym of the current locale language
     */
    public RemoteNotificationHandler(final Context aContext, final IAppContext anAppContext, final String aLocaleAcronym) {
        if (aContext == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (anAppContext == null) {
            throw new IllegalArgumentException("appContext was null");
        }
        // The application context is kept so the handler holds no reference to a shorter-lived
        // context such as an activity.
        this.context = aContext.getApplicationContext();
        this.appContext = anAppContext;
        // The acronym may be null, in which case the localized lookups read the bare keys.
        this.localeAcronym = aLocaleAcronym;
    }

    /**
     * Displays a remote notification.
     * 
     * @param notification
     *            notification
     */
    private void displayRemoteNotification(final RemoteNotification notification) {
        // Title and text each try the locale key first and then the bare key; if either is still
        // missing, nothing is shown and no id is stored.
        String title = notification.getTitle(this.localeAcronym);
        if (title == null) {
            title = notification.getTitle(null);
            if (title == null) {
                return;
            }
        }
        String text = notification.getMessage(this.localeAcronym);
        if (text == null) {
            text = notification.getMessage(null);
            if (text == null) {
                return;
            }
        }
        // The link tries the locale key, then a key suffixed with the current app store's XML
        // name, then the bare key; with no link, the notification has no tap action.
        String uri = notification.getLink(this.localeAcronym);
        if (uri == null) {
            uri = notification.getLink(this.appContext.getCurrentAppStore(this.context).getXmlName());
            if (uri == null) {
                uri = notification.getLink(null);
            }
        }
        PendingIntent pendingIntent = null;
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // and recent Android versions require an explicit mutability flag such as
            // FLAG_IMMUTABLE.
            final int flags =
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            pendingIntent = PendingIntent.getActivity(this.context, AndroidCommonNotificationIds.REMOTE_NOTIFICATION, intent, flags);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, ICommonNotificationChannels.DEV_MSG_ID);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(this.appContext.getNotificationIconId());
        builder.setTicker(title);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
        builder.setOnlyAlertOnce(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.setBigContentTitle(title);
        style.bigText(text);
        Notification androidNotification = style.build();
        if (androidNotification != null) {
            // The id is stored before notify is called, so it is recorded even when posting fails
            // with a SecurityException.
            this.appContext.getCommonPreferences(this.context).setLastRemoteNotificationId(this.context, notification.getId());
            final NotificationManagerCompat mgr = NotificationManagerCompat.from(this.context);
            try {
                // A fixed notification id is used, so a newer remote notification replaces an
                // earlier one that is still showing.
                mgr.notify(AndroidCommonNotificationIds.REMOTE_NOTIFICATION, androidNotification);
            } catch (SecurityException se) {
                Log.e(TAG, "Failed to send notification. This is a known Android bug, sigh.", se);
            }
        }
    }

    /**
     * Reads the configuration and fills the notification with key/value pairs.
     * 
     * @param content
     *            content string
     * @return notification details or null
     */
    private RemoteNotification parseConfig(final String content) {
        if (content == null) {
            return null;
        }
        final StringTokenizer st = new StringTokenizer(content, CONFIG_LINE_DELIMITER);
        RemoteNotification notification = null;
        while (st.hasMoreTokens()) {
            final String line = st.nextToken();
            final int index = line.indexOf(CONFIG_PAIR_DELIMITER);
            // An index of 0 or less means there is no "=" or the key is empty, and an index at the
            // last character means the value is empty, e.g. "id=" and "=5" are rejected while
            // "id=5" gives key "id" and value "5"; a value of only spaces passes here and is
            // trimmed to empty.
            if (index <= 0 || index >= line.length() - 1) {
                // No property at all
                if (!Util.isTrimEmpty(line)) {
                    Log.w(TAG, "Invalid configuration file line: " + line);
                }
                continue;
            }
            final String key = line.substring(0, index);
            final String value = line.substring(index + 1);
            // The notification is created only when the first valid pair appears, so content
            // without any valid pair returns null.
            if (notification == null) {
                notification = new RemoteNotification();
            }
            // A value keeps any further "=" characters because the split happens at the first one.
            notification.addData(key.trim(), value.trim());
        }

        return notification;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(final Message msg) {
        // Check for message type
        if (msg.what != 1) {
            return;
        }

        // A missing or non-String payload is ignored before any preference is written.
        if (!(msg.obj instanceof String)) {
            return;
        }
        final String content = (String) msg.obj;

        // The check date is written before parsing, so it is updated even when the content yields
        // no notification.
        final CommonPreferences prefs = this.appContext.getCommonPreferences(this.context);
        
        // Remember check date
        prefs.setLastRemoteNotificationCheckDate(this.context, new Date());

        // Parse content to find information
        final RemoteNotification notification = parseConfig(content);
        if (notification == null) {
            return;
        }
        final int notificationId = notification.getId();
        if (notificationId <= 0) {
            return;
        }

        // Check ID against last
        if (notificationId == prefs.getLastRemoteNotificationId(this.context)) {
            return;
        }

        // Check date
        final Date validityDate = notification.getValidityDate();
        // A null validity date means no expiry. An expired notification is not shown, and its id
        // is stored so that it is skipped at the id check from then on.
        if (validityDate != null && !validityDate.after(new Date())) {
            // Out of featured time
            prefs.setLastRemoteNotificationId(this.context, notificationId);
            return;
        }

        // Show the notification
        displayRemoteNotification(notification);
    }

}
