package org.calnenia.android.common.dataaccess.error;

import android.content.Context;
import android.util.Log;

import org.calnenia.android.common.R;

/**
 * An HTTP return code which is not known (a received code that is not listed in {@link KnownHttpReturnCodes}).
 * 
 */
public class UnknownHttpReturnCode implements IHttpReturnCode {

    private static final String TAG = "UnknownHttpReturnCode";

    private final int code;

    /**
     * Creates an unknown HTTP return code with the given value.
     * <p>
     * Codes outside the range 100 to 999 are logged as an error but still accepted.
     * </p>
     */
    public UnknownHttpReturnCode(final int code) {
        // Unlike KnownHttpReturnCodes, an out-of-range value is only logged and still kept. For
        // example, 42 or 1000 produce an object.
        if ((code < 100) || (code > 999)) {
            Log.e(TAG, "HTTP code out of range: " + code);
        }
        this.code = code;
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#REMOTE_DB}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.REMOTE_DB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCode() {
        return this.code;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is a generic text with the actual return code as prefix.
     * </p>
     */
    @Override
    public String getDescription(final Context context) {
        // Example: code 427 gives "HTTP 427: " followed by the generic unknown-code text.
        return ("HTTP " + this.code + ": " + context.getString(R.string.dataaccess_error_http_unknown));
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorResolveStrategy#CONTACT_REMOTE_SERVER_SUPPORT}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        // This matches the strategy of most known 4xx and 5xx codes.
        return DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This is a filler code.
     * </p>
     */
    @Override
    public String toString() {
        // Example: 427 gives "CODE427_UNKNOWN", which mirrors the constant names of
        // KnownHttpReturnCodes.
        return ("CODE" + this.code + "_UNKNOWN");
    }

}
