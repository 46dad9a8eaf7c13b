package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Data access error for a failed access to the Fit API.
 * It is treated as a connection error that should be retried later.
 *
 */
public class GoogleFitAccessError implements IDataAccessError {

    /**
     * Category and strategy are fixed, so every instance reports CONNECTION and RETRY_LATER.
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.CONNECTION;
    }

    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return DataAccessErrorResolveStrategy.RETRY_LATER;
    }

    @Override
    public String getDescription(Context context) {
        // Fails fast on null because the message comes from a string resource.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        return context.getString(R.string.dataaccess_error_googlefit);
    }

}
