/*
 * Stands for a data access failure with no known cause. It reports the INTERNAL category, a
 * generic localized message and NONE as resolve strategy, and holds no state.
 */
package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * When you cannot tell what has gone wrong.
 * 
 */
public class UnknownDataAccessError implements IDataAccessError {

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#INTERNAL}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.INTERNAL;
    }

    @Override
    public String getDescription(final Context context) {
        // The string resource cannot be read without a Context, so a null one throws
        // IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        return (context.getString(R.string.dataaccess_error_unknown));
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorResolveStrategy#NONE}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return DataAccessErrorResolveStrategy.NONE;
    }

}
