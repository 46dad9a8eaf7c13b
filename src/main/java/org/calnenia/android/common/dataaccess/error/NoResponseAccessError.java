package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;
import org.calnenia.android.common.util.Util;

/**
 * No response.
 * 
 */
public class NoResponseAccessError implements IDataAccessError {

    private final String additionalErrorText;

    /**
     * Creates the error without any additional text.
     * 
     * @see #NoResponseAccessError(String)
     */
    public NoResponseAccessError() {
        // A null text means getDescription returns only the fixed message, with no ": " suffix.
        this(null);
    }

    /**
     * @param additionalErrorText any additional text; may be <code>null</code> or trim-empty
     */
    public NoResponseAccessError(final String additionalErrorText) {
        this.additionalErrorText = additionalErrorText;
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#CONNECTION}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.CONNECTION;
    }

    /**
     * If any additional text was provided in the constructor (see {@link #NoResponseAccessError(String)}), that text is appended to the
     * obligatory text, separated by ": ".
     */
    @Override
    public String getDescription(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // Null and whitespace-only texts are treated alike: "   " gives just the fixed message.
        // Any other text is appended as given, without trimming.
        if (Util.isNullOrTrimEmpty(this.additionalErrorText)) {
            return (context.getString(R.string.dataaccess_error_service_noresponse));
        } else {
            return (context.getString(R.string.dataaccess_error_service_noresponse)
                    + ": " + this.additionalErrorText);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorResolveStrategy#RETRY_LATER}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        // A missing response is treated as transient, so the user is asked to retry later.
        return DataAccessErrorResolveStrategy.RETRY_LATER;
    }

}
