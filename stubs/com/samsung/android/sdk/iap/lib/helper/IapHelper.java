// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/**
 * Access to the Samsung store, which is not present here. It answers unpaid: nothing is owned, no
 * products are offered, and payments and consumptions fail with an error. Answers arrive on the
 * main thread.
 */
public final class IapHelper {

    /** The SDK's code for success. */
    private static final int IAP_ERROR_NONE = 0;
    /** The SDK's code for a store that can't be used. */
    private static final int IAP_ERROR_INITIALIZATION = -1000;
    private static final String STORE_UNAVAILABLE = "The Samsung store is not available.";

    private static IapHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(final HelperDefine.OperationMode mode) {
        this.operationMode = mode;
    }

    public void getProductsDetails(final String productIds, final OnGetProductsDetailsListener listener) {
        this.mainHandler.post(() -> listener.onGetProducts(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<>()));
    }

    public void getOwnedList(final String productType, final OnGetOwnedListListener listener) {
        this.mainHandler.post(() -> listener.onGetOwnedProducts(new ErrorVo(IAP_ERROR_NONE, ""), new ArrayList<>()));
    }

    public void startPayment(final String itemId, final String passThroughParam, final OnPaymentListener listener) {
        this.mainHandler.post(() -> listener.onPayment(new ErrorVo(IAP_ERROR_INITIALIZATION, STORE_UNAVAILABLE), null));
    }

    public void consumePurchasedItems(final String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        this.mainHandler.post(() -> listener.onConsumePurchasedItems(
                new ErrorVo(IAP_ERROR_INITIALIZATION, STORE_UNAVAILABLE), new ArrayList<>()));
    }
}
