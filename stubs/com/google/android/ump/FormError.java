// Stand-in for Google User Messaging Platform (not usable here): only the members the app calls.
package com.google.android.ump;

/**
 * Why a consent request or form failed.
 */
public final class FormError {

    private final int errorCode;
    private final String message;

    public FormError(final int errorCode, final String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getMessage() {
        return this.message;
    }
}
