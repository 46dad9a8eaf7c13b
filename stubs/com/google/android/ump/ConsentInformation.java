// Stand-in for Google User Messaging Platform (not usable here): only the members the app calls.
package com.google.android.ump;

import android.app.Activity;

/**
 * The user's consent state for ads. Here no consent can be gathered: an update request fails with
 * a network error and ads may never be requested.
 */
public interface ConsentInformation {

    /** Told when the consent information has been updated. */
    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Told when the consent information could not be updated. */
    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    boolean canRequestAds();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener successListener,
                                  OnConsentInfoUpdateFailureListener failureListener);
}
