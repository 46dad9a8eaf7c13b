/*
 * Reports a missing login as an INTERNAL data access error whose resolution is restarting the app
 * and logging in, with a localized message.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates missing login.
 */
class MissingLoginError : IDataAccessError {
    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        // Callers must pass a context; null throws IllegalArgumentException.
        if (context == null) {
            throw IllegalArgumentException("context was null")
        }
        return context.getString(R.string.dataaccess_error_missinglogin)
    }

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.INTERNAL
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.RESTART_APP_AND_LOGIN
    }
}
