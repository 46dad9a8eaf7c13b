package org.calnenia.android.common.billing;

import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * For billing managers, which handle modifications asynchronously.
 */
public interface IConsumptionListener {
    /**
     * Consumption was successful.
     *
     * @param itemUniqueId the uniqueId of the item
     * @param license      the license
     */
    void consumptionFinished(String itemUniqueId, StoredLicense license);

    /**
     * Consumption failed.
     *
     * @param reverseEffect whether the effect of this consumption has to be reversed
     */
    void consumptionFailed(boolean reverseEffect);
}
