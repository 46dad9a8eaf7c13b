/*
 * Reports a failed license transfer as a data-access error, with a localized description, the
 * connection category and contacting app support as the resolution.
 */
package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

class LicenseTransferError : IDataAccessError {
    @Override
    override fun getDescription(context: Context?): String? {
        // A null context throws IllegalArgumentException rather than returning null, even though
        // the return type allows null.
        if(context != null){
            return context.getString(R.string.dataaccess_error_license_transfer_failed);
        }
        else{
            throw IllegalArgumentException("context was null")
        }
    }

    @Override
    override fun getCategory(): DataAccessErrorCategories? {
        return DataAccessErrorCategories.CONNECTION;
    }

    @Override
    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT
    }
}
