// Stand-in for Google User Messaging Platform (not usable here): only the members the app calls.
package com.google.android.ump;

/**
 * A consent form. None can be loaded here.
 */
public interface ConsentForm {

    /** Told when a consent form has been dismissed, or could not be shown. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
