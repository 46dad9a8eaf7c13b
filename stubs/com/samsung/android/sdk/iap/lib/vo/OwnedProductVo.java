// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * A product the user owns; type is "item" or "subscription".
 */
public class OwnedProductVo {

    private final String itemId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String subscriptionEndDate;
    private final String type;

    public OwnedProductVo(final String itemId, final String purchaseId, final String purchaseDate,
                          final String subscriptionEndDate, final String type) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.subscriptionEndDate = subscriptionEndDate;
        this.type = type;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getPurchaseId() {
        return this.purchaseId;
    }

    public String getPurchaseDate() {
        return this.purchaseDate;
    }

    public String getSubscriptionEndDate() {
        return this.subscriptionEndDate;
    }

    public String getType() {
        return this.type;
    }
}
