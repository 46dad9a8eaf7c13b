/*
 * Reports this access failure as a CONNECTION-category data access error with a localized message
 * and a retry-later resolve strategy.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates google health could not be accessed.
 */
class GarmeRaAccessError : IDataAccessError {
    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        // Callers must pass a context; null throws IllegalArgumentException instead of yielding a
        // message.
        if (context == null) {
            throw IllegalArgumentException("context was null")
        }
        return context.getString(R.string.dataaccess_error_garmera)
    }

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.CONNECTION
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.RETRY_LATER
    }
}
