// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import java.util.ArrayList;

/**
 * Receives the store's answer about the owned products.
 */
public interface OnGetOwnedListListener {

    void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedProducts);
}
