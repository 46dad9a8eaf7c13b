/*
 * Describes a lost network connection as a data access error. It reports the CONNECTION category,
 * a localized offline message and RETRY_LATER as resolve strategy, and keeps no state of its own.
 */
package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * No network connectivity.
 * 
 */
public class OfflineAccessError implements IDataAccessError {

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#CONNECTION}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.CONNECTION;
    }

    @Override
    public String getDescription(final Context context) {
        // A null Context fails fast with IllegalArgumentException, because the message can only be
        // read from string resources.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        return (context.getString(R.string.dataaccess_error_offline));
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorResolveStrategy#RETRY_LATER}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return DataAccessErrorResolveStrategy.RETRY_LATER;
    }

}
