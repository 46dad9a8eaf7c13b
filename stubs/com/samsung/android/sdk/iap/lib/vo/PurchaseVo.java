// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * A finished payment.
 */
public class PurchaseVo {

    private final String itemId;
    private final String purchaseId;
    private final String purchaseDate;

    public PurchaseVo(final String itemId, final String purchaseId, final String purchaseDate) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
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
}
