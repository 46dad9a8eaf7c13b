// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.helper;

/**
 * Settings of the in-app purchase helper.
 */
public final class HelperDefine {

    /** Whether purchases are real or test purchases. */
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION
    }

    private HelperDefine() {
    }
}
