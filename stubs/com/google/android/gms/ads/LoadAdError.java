// Stand-in for the Google Mobile Ads SDK (not usable here): only the members the app calls.
package com.google.android.gms.ads;

/**
 * Why an ad could not be loaded.
 */
public final class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(final int code, final String message, final String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + this.code + ", message=" + this.message + ", domain=" + this.domain + "}";
    }
}
