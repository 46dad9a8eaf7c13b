package org.calnenia.android.common.billing;

import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * For billing managers, which handle modifications asynchronously.
 */
public interface IPurchaseListener {

    /**
     * Purchase finished.
     *
     * @param itemUniqueId the uniqueId of the item
     * @param license      the license
     */
    void purchaseFinished(String itemUniqueId, StoredLicense license);

    /**
     * The product was already bought.
     *
     * @param itemUniqueId the uniqueId of the item
     */
    void purchaseItemAlreadyOwned(String itemUniqueId);

    /**
     * Purchase failed.
     *
     * @param alreadyRetried whether the operation was already tried once before
     */
    void purchaseFailed(boolean alreadyRetried);
}
