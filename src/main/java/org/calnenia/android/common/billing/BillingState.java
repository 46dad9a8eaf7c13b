package org.calnenia.android.common.billing;

/**
 * Represents billing manager state.
 */
public enum BillingState {
    /**
     * Can be used for the initial state and states, for which there is currently no information available.
     */
    UNKNOWN,
    /**
     * Used when there is no Internet connection.
     */
    OFFLINE,
    /**
     * Some other error occurred.
     */
    ERROR,
    /**
     * Connecting to billing service and/or billing manager initialization.
     */
    IN_PROGRESS,
    /**
     * Billing manager initialization has to be completed later.
     */
    HAS_TO_BE_CONTINUED,
    /**
     * Connection with billing service is established, billing manager is initialized.
     */
    SUCCESS,
    /**
     * Tells that the Google Play Services have to be updated for billing to work.
     */
    PLAY_SERVICES_OUTDATED
}
