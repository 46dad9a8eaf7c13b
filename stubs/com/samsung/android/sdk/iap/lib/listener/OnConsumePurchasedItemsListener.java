// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;

import java.util.ArrayList;

/**
 * Receives the store's answer about the consumed purchases.
 */
public interface OnConsumePurchasedItemsListener {

    void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumedItems);
}
