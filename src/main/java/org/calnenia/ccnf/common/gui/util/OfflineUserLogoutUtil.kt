/*
 * Logs out an offline user and reports the result to an optional callback. A coroutine on the
 * activity's lifecycle scope removes the account through the authenticator for the app's edition.
 * It then clears the stored credential state with CredentialManager. A finishing activity or a
 * ClearCredentialException is reported through onFailure. Success is reported either directly or
 * on the main dispatcher, as the callback requests.
 */
package org.calnenia.ccnf.common.gui.util

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.ClearCredentialException
import androidx.lifecycle.lifecycleScope
import app.accounts.AppAuthenticator
import app.accounts.Gout2Authenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext

class OfflineUserLogoutUtil {

    fun performLogout(
        activity: AbstractCalneNiaActivity<ICcnfAppContext>,
        callback: IDataAccessCallback<Unit>?
    ) {
        // No coroutine is started for a finishing activity, so the account stays in place.
        if (activity.isFinishing) {
            callback?.onFailure(UnknownDataAccessError())
            return
        }
        activity.lifecycleScope.launch {
            // Every edition other than FULL uses Gout2Authenticator.
            if (CcnfEdition.FULL == activity.appContext.edition) {
                AppAuthenticator.removeAccount(activity)
            }
            else {
                Gout2Authenticator.removeAccount(activity)
            }
            val logoutClient = CredentialManager.create(activity)
            try {
                logoutClient.clearCredentialState(ClearCredentialStateRequest())
            }
            catch (e: ClearCredentialException) {
                callback?.onFailure(UnknownDataAccessError())
                return@launch
            }
            if (callback != null) {
                // If false, onSuccess runs in whatever context the coroutine is in at this point.
                if (!callback.callOnSuccessFromUiThread()) {
                    callback.onSuccess(Unit)
                }
                else {
                    withContext(Dispatchers.Main) {
                        callback.onSuccess(Unit)
                    }
                }
            }
        }
    }

}
