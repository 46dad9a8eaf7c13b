// Stand-in for Google User Messaging Platform (not usable here): only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Gives the app's consent information. No consent service can be reached here, so every update
 * request and every form fails with a network error (on the main thread) and ads may not be requested.
 */
public final class UserMessagingPlatform {

    /** The platform's code for a failure to reach the consent service. */
    private static final int INTERNET_ERROR = 2;

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation() {

        @Override
        public boolean canRequestAds() {
            return false;
        }

        @Override
        public void requestConsentInfoUpdate(final Activity activity, final ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener successListener,
                                             final OnConsentInfoUpdateFailureListener failureListener) {
            new Handler(Looper.getMainLooper()).post(() -> failureListener.onConsentInfoUpdateFailure(
                    new FormError(INTERNET_ERROR, "The consent service can't be reached.")));
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(final Context context) {
        return CONSENT_INFORMATION;
    }

    /** No consent form can be loaded here: the listener is told of the network error. */
    public static void loadAndShowConsentFormIfRequired(final Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        dismissUnavailable(listener);
    }

    /** No privacy options form can be loaded here: the listener is told of the network error. */
    public static void showPrivacyOptionsForm(final Activity activity,
                                              final ConsentForm.OnConsentFormDismissedListener listener) {
        dismissUnavailable(listener);
    }

    private static void dismissUnavailable(final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                new FormError(INTERNET_ERROR, "The consent service can't be reached.")));
    }
}
