// Stand-in for the Samsung IAP SDK (not usable here): only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/**
 * The result code of a store request (0 is success) and its text.
 */
public class ErrorVo {

    private final int errorCode;
    private final String errorString;

    public ErrorVo(final int errorCode, final String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorString() {
        return this.errorString;
    }

    public String dump() {
        return "ErrorCode    : " + this.errorCode + "\nErrorString  : " + this.errorString;
    }
}
