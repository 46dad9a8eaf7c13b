/*
 * Sends invalid billing license tokens kept in the preferences to the offline server and records
 * their upload state. uploadPendingLicenseTokens reads the stored tokens and keeps those not
 * marked NO_UPLOAD whose upload ID is below 1. It hands each one to uploadLicenseTokenIfPending,
 * which proceeds only for the check-pending, pending-insert and pending-update states. A
 * successful upload stores the token again with upload ID 1, which the filter then excludes, so
 * the token is not sent twice; failure and cancellation leave the stored token as it was, so a
 * later call retries it.
 */
package app.bravovan

import android.content.Context
import android.util.Log
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.googleplaybilling.prefs.InvalidLicenseToken as LicenseToken

/**
 * Uploads invalid Google Play billing license tokens to the offline server.
 */
class LicenseUploader {

    /**
     * Uploads the invalid license tokens stored in the preferences that still await an upload.
     */
    fun uploadPendingLicenseTokens(context: Context, appContext: ICcnfAppContext) {
        val tokens = appContext.preferences.getInvalidLicenseTokens(context)
        tokens.filter { token ->
            val uploadId = token.uploadId
            // Tokens with an upload ID of 1 or more are left out here, which includes those
            // already saved after a successful upload.
            uploadId != UploadIds.NO_UPLOAD.value && uploadId < 1
        }.forEach { token ->
            uploadLicenseTokenIfPending(context, appContext, token)
        }
    }

    fun uploadLicenseTokenIfPending(context: Context, appContext: ICcnfAppContext, invalidLicenseToken: LicenseToken) {
        val uploadId = invalidLicenseToken.uploadId
        // Tokens in any other state are skipped without logging.
        if ((uploadId == UploadIds.UPLOAD_CHECK_PENDING.value)
            || (uploadId == UploadIds.UPLOAD_PENDING_INSERT.value)
            || (uploadId == UploadIds.UPLOAD_PENDING_UPDATE.value)) {
            uploadInvalidLicenseToken(context, appContext, invalidLicenseToken)
        }
    }

    private fun uploadInvalidLicenseToken(context: Context, appContext: ICcnfAppContext, token: LicenseToken) {
        val callback = object : IDataAccessCallback<Boolean> {
            override fun callOnSuccessFromUiThread(): Boolean = false
            override fun onCancelled() {
                // ignore
            }
            override fun onFailure(e: IDataAccessError?) {
                val log = "Upload of license (insert) failed for invalid license token with detail ${token.purchaseDetail}"
                Log.e(TAG, log)
                // The error may be null, in which case only the general message is logged.
                e?.let {
                    val detailedLog = "Error category: ${it.getCategory()}, description: ${it.getDescription(context)}"
                    Log.e(TAG, detailedLog)
                }
            }
            override fun onSuccess(result: Boolean) {
                // A false result counts as a failed upload and leaves the stored token unchanged.
                if (result) {
                    saveLicenseToken(context, appContext, token, 1)
                } else {
                    val log = "Upload of license (insert) failed for invalid license token with detail ${token.purchaseDetail}"
                    Log.e(TAG, log)
                }
            }
        }
        val offlineServerAccess = appContext.getOfflineServerAccess()
        // Without offline server access nothing is sent and no callback runs, so the token keeps
        // its pending upload ID.
        offlineServerAccess?.addInvalidLicenseToken(context, callback, token.purchaseDetail, token.purchaseToken)
    }

    private fun saveLicenseToken(context: Context, appContext: ICcnfAppContext, token: LicenseToken, newUploadId: Long) {
        // Copies the token with the new upload ID and passes the copy to
        // updateInvalidLicenseToken.
        val savedLicenseToken = token.copy(uploadId = newUploadId)
        appContext.preferences.updateInvalidLicenseToken(context, savedLicenseToken)
    }

    private companion object {
        private const val TAG = "LicenseUploader"
    }
}
