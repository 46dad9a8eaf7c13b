// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

/**
 * Receives the store's answer about the offered products.
 */
public interface OnGetProductsDetailsListener {

    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> products);
}
