/*
 * Describes an unavailable local database as a LOCAL_DB error whose suggested resolution is
 * restarting the device, with a localized message.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates local database was not available.
 */
class LocalDbNotAvailableError : IDataAccessError {

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.LOCAL_DB
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.RESTART_DEVICE
    }

    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        // A null context throws IllegalArgumentException; no default text is returned.
        return context?.getString(R.string.dataaccess_error_localdb_notavailable)
            ?: throw IllegalArgumentException("context was null")
    }
}
