/*
 * Reports an unresolvable host as a CONNECTION-category error with a localized message and a
 * retry-later resolve strategy.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates host could not be resolved.
 */
class UnknownHostError : IDataAccessError {
    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        // A null context throws IllegalArgumentException rather than returning a fallback text.
        if (context == null) {
            throw IllegalArgumentException("context was null")
        }
        return context.getString(R.string.dataaccess_error_unknown_host)
    }

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.CONNECTION
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.RETRY_LATER
    }
}
