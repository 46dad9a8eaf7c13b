package org.calnenia.android.common.billing;

import java.util.Set;

import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * Callback to be notified about the result of the billing manager initialization.
 */
public interface IInitBillingManagerListener {
    /**
     * Called when the billing manager initialization finished.
     *
     * @param lastBillingState the billing state according to the latest information
     * @param licenses         the licenses
     */
    void initBillingFinished(BillingState lastBillingState, Set<StoredLicense> licenses);

    /**
     * Called when the billing manager initialization failed.
     */
    void initBillingFailed();

    /**
     * Called when the billing manager initialization failed because the Play Services are outdated.
     */
    void initBillingFailedPlayServicesOutdated();
}
