package org.calnenia.android.common.dataaccess.error;

import android.content.Context;

import org.calnenia.android.common.R;

/**
 * Indicates that an operation is not supported by the current app version / implementation.
 * 
 */
public class NotSupportedByAppError implements IDataAccessError {

    private final String methodName;

    /**
     * @param methodName the method name or other information for any user or developer to know what logic was not supported;
     *                   this information may be displayed to the user; must not be <code>null</code>
     */
    public NotSupportedByAppError(final String methodName) {
        super();
        // Rejecting null keeps the description from ending in "null". An empty string is accepted
        // and leaves only a trailing space.
        if (methodName == null) {
            throw new IllegalArgumentException("methodName was null");
        }
        this.methodName = methodName;
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#INTERNAL}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        return DataAccessErrorCategories.INTERNAL;
    }

    /**
     * This contains the method name provided in the constructor, appended after a space.
     */
    @Override
    public String getDescription(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // Example: methodName "sync" gives the fixed message, then a space, then "sync".
        return (context.getString(R.string.dataaccess_error_notsupportedbyapp) + " " + this.methodName);
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorResolveStrategy#CONTACT_APP_SUPPORT}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        // Only a newer app version can help, so the user is pointed to app support.
        return DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT;
    }

}
