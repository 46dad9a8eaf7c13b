package org.calnenia.android.common.billing;

import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * For billing managers, which handle modifications asynchronously.
 */
public interface IInventoryListener {

    /**
     * Delivers the latest order for the given item.
     *
     * @param itemUniqueId the uniqueId of the item
     * @param license      the info for the latest order with the given uniqueId
     */
    void lastOrderForFeatureId(String itemUniqueId, StoredLicense license);
}
