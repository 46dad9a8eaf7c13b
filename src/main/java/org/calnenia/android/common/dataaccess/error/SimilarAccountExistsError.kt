package org.calnenia.android.common.dataaccess.error

import android.content.Context

import org.calnenia.android.common.R

/**
 * Indicates similar account already exists.
 */
class SimilarAccountExistsError(val authModeId: Int) : IDataAccessError {

    @Throws(IllegalArgumentException::class)
    override fun getDescription(context: Context?): String {
        if (context == null) {
            throw IllegalArgumentException("context was null")
        }
        return context.getString(R.string.dataaccess_error_similaraccount)
    }

    override fun getCategory(): DataAccessErrorCategories {
        return DataAccessErrorCategories.REMOTE_DB
    }

    override fun getResolveStrategy(): DataAccessErrorResolveStrategy {
        return DataAccessErrorResolveStrategy.CHECK_CREDENTIALS
    }

    companion object {

        /**
         * Returned whenever the response does not describe a similar account; -1 holds no usable
         * auth mode id.
         */
        val INVALID = SimilarAccountExistsError(-1)

        private const val IDENTIFICATION_TEXT = "CONFIRMATION REQUIRED ("

        /**
         * extracts similar account exists error data from correct http return code & exception message.
         *
         * @param httpCode http return code
         * @param message exception message (contains auth mode id for confirmation)
         * @return instance
         */
        fun fromExceptionData(httpCode: IHttpReturnCode, message: String?): SimilarAccountExistsError {
            // Identity comparison, so the code must be the CODE409_CONFLICT instance itself.
            if (httpCode !== KnownHttpReturnCodes.CODE409_CONFLICT) {
                return INVALID // only code 409 (conflict) is relevant
            }
            // Expected form: "CONFIRMATION REQUIRED (3)" gives auth mode id 3.
            if (message == null || !message.startsWith(IDENTIFICATION_TEXT) || !message.endsWith(')')) {
                return INVALID
            }

            // extract relevant auth mode id
            val authModeId = message.substring(IDENTIFICATION_TEXT.length, message.length - 1)
            // A non-numeric id, such as "CONFIRMATION REQUIRED (x)", yields INVALID instead of
            // throwing.
            try {
                return SimilarAccountExistsError(Integer.parseInt(authModeId))
            } catch (e: NumberFormatException) {
                return INVALID
            }

        }
    }
}
