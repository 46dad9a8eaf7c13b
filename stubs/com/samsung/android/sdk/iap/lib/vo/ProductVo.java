// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * A product offered by the store.
 */
public class ProductVo {

    private final String itemId;
    private final String itemPriceString;

    public ProductVo(final String itemId, final String itemPriceString) {
        this.itemId = itemId;
        this.itemPriceString = itemPriceString;
    }

    public String getItemId() {
        return this.itemId;
    }

    public String getItemPriceString() {
        return this.itemPriceString;
    }
}
