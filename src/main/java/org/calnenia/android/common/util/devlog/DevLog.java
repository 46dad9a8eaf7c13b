/*
 * Writes debug messages to the system log only while the common preferences report dev logging as
 * active. The preference is read on every call, so switching it takes effect at once.
 */
package org.calnenia.android.common.util.devlog;

import android.content.Context;
import android.util.Log;

import org.calnenia.android.common.prefs.CommonPreferences;

/**
 * Writes the developer log to the system log while the preferences have dev logging switched on.
 */
public class DevLog implements IDevLog {

    private final Context context;
    private final CommonPreferences prefs;

    public DevLog(final Context context, final CommonPreferences prefs) {
        // Falls back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.prefs = prefs;
    }

    @Override
    public void d(final String tag, final String message) {
        if (prefs.isDevLogActive(context)) {
            Log.d(tag, message);
        }
    }

    @Override
    public void d(final String tag, final String message, final Throwable throwable) {
        if (prefs.isDevLogActive(context)) {
            Log.d(tag, message, throwable);
        }
    }
}
