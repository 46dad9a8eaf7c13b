/*
 * Describes a refused connection as a data access error: a localized message, the CONNECTION
 * category and a hint to check connection settings.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates connection was refused.
 */
class ConnectionRefusedError : IDataAccessError {
    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        // A null context throws IllegalArgumentException instead of returning a fallback text.
        return context?.getString(R.string.dataaccess_error_connection_refused)
            ?: throw IllegalArgumentException("context was null")
    }

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.CONNECTION
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.CHECK_CONNECTION_SETTINGS
    }
}
