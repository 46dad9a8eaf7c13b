// Stand-in for com.nispok:snackbar (not usable here): only the members the app calls.
package com.nispok.snackbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Shows one snackbar at a time: showing a new one dismisses the current one first. Calls from
 * other threads are passed to the main thread.
 */
public final class SnackbarManager {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static WeakReference<Snackbar> currentSnackbar = new WeakReference<>(null);

    private SnackbarManager() {
    }

    public static void show(final Snackbar snackbar, final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(() -> show(snackbar, activity));
            return;
        }
        final Snackbar current = currentSnackbar.get();
        if (current != null && current != snackbar) {
            current.dismiss();
        }
        if (snackbar.isShowing()) {
            return;
        }
        currentSnackbar = new WeakReference<>(snackbar);
        snackbar.showIn(activity);
    }

    /** Dismisses the snackbar that is currently shown, if any. */
    public static void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(SnackbarManager::dismiss);
            return;
        }
        final Snackbar current = currentSnackbar.get();
        if (current != null) {
            current.dismiss();
        }
    }
}
