/*
 * Opens the app's page in a given app store by sending an ACTION_VIEW intent with a URI taken from
 * the IAppStoreUris that the IAppContext supplies. For GOOGLE it first tries the market URI and,
 * when no activity can handle it, tries the HTTP URI. For SAMSUNG it makes a single attempt. When
 * the last attempt fails, a short snackbar is shown instead of an exception being thrown, and the
 * boolean result tells the caller whether an activity was started. UNKNOWN and any other store
 * start nothing and return false.
 */
package org.calnenia.android.common.billing.appstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.calnenia.android.common.R;
import org.calnenia.android.common.context.IAppContext;

/**
 * An {@link AppStoreLauncher} can be used to start an app store.
 */
public class AppStoreLauncher {

    /**
     * Supplies both the current app store (for the one-argument launch) and the store URIs. It is
     * checked for null once in the constructor, so later calls use it without checks.
     */
    private final IAppContext appContext;

    public AppStoreLauncher(final IAppContext appContext) {
        super();
        if (appContext == null) {
            throw new IllegalArgumentException("appContext was null");
        }
        this.appContext = appContext;
    }

    /**
     * See
     * {@link #launch(android.app.Activity, org.calnenia.android.common.billing.appstore.AppStore)}.
     *
     * @param activity {@link android.app.Activity}.
     * @return     {@code true} if the launch was successful.
     */
    public boolean launch(final Activity activity) {
        // Uses the store detected by the app context. If that detection yields UNKNOWN, this
        // returns false without showing any message.
        return launch(activity, appContext.getCurrentAppStore(activity));
    }

    /**
     * This method starts the play store. First it tries a market URL. The first
     * try starts the official play app. The second try starts an external
     * browser.
     *
     * @param activity {@link android.app.Activity}.
     * @param appStore The app store.
     * @return {@code true} if the launch was successful.
     */
    public boolean launch(final Activity activity, final AppStore appStore) {
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (appStore == null) {
            throw new IllegalArgumentException("appStore was null");
        }

        final IAppStoreUris uris = appContext.getAppStoreUris();
        Intent intent;
        switch (appStore) {
            case GOOGLE:
                {
                    try {
                        final Uri marketUri = uris.getMarketUriMarketGoogle(activity);
                        intent = new Intent(Intent.ACTION_VIEW, marketUri);
                        // FLAG_ACTIVITY_NEW_TASK starts the store screen in its own task rather
                        // than on the calling activity's back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return true;
                    } catch (final ActivityNotFoundException e) {
                        // Only an ActivityNotFoundException from the market attempt leads to this
                        // HTTP fallback. A SecurityException from the market attempt is not caught
                        // by this block.
                        try {
                            final Uri httpUri = uris.getMarketUriHttpGoogle(activity);
                            intent = new Intent(Intent.ACTION_VIEW, httpUri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            return true;
                        } catch (final ActivityNotFoundException unused) {
                            // Reached when neither URI has a handler. The code then falls through
                            // to break and returns false.
                            displayErrorNoBrowser(activity);
                        } catch (final SecurityException unused) {
                            displayErrorSecurityBrowser(activity);
                        }
                    }
                }
                break;
            case SAMSUNG:
                {
                    try {
                        final Uri appStoreUri = uris.getMarketUriSamsung(activity);
                        intent = new Intent(Intent.ACTION_VIEW, appStoreUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return true;
                    } catch (final ActivityNotFoundException e) {
                        // Samsung has no HTTP fallback, so a missing handler goes straight to the
                        // error message.
                        displayErrorNoBrowser(activity);
                    } catch (final SecurityException e) {
                        displayErrorSecurityBrowser(activity);
                    }
                }
                break;
            // No URI exists for these stores, so nothing is started and the method returns false.
            case UNKNOWN:
            default:
                {
                /* Nothing */
                }
                break;
        }
        // Reached only after a failed attempt or for a store without a URI; each successful
        // startActivity has already returned true.
        return false;
    }

    /**
     * Builds a multi-line, short, animated snackbar from a string resource and shows it on the
     * given activity.
     */
    private void displayErrorNoBrowser(final Activity activity) {
        final Snackbar snackBar =
                Snackbar.with(activity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.error_nobrowser)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true);
        SnackbarManager.show(snackBar, activity);
    }

    /**
     * Same snackbar as displayErrorNoBrowser but with the security message, used when starting the
     * activity threw a SecurityException.
     */
    private void displayErrorSecurityBrowser(final Activity activity) {
        final Snackbar snackBar =
                Snackbar.with(activity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.error_browser_security)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true);
        SnackbarManager.show(snackBar, activity);
    }
}
