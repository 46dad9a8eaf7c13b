/*
 * Preferences screen for the offline server account. It keeps the current login data, deletes the
 * account after a yes/no dialog, and can restart the app from an info dialog. On each resume it
 * fetches the auth token again, through AppAuthenticator for the FULL edition and
 * Gout2Authenticator otherwise. The result goes into loginData, the options menu and the
 * OfflineServerPrefsFragment. Deletion calls the offline server access and then logs out locally;
 * for the PURINE edition it then shows the restart dialog. A dialog that fails to show after state
 * is saved is retried on the next resume, and coroutines can suspend in waitUntilResumed until the
 * activity is resumed.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import app.accounts.AppAuthenticator
import app.accounts.Gout2Authenticator
import kotlinx.coroutines.CompletableDeferred
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError
import org.calnenia.android.common.util.Util
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.OfflineUserLogoutUtil
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData

class OfflineServerPrefsActivity : PrefsActivity2() {

    /**
     * True between onResume and onPause.
     */
    private var isActivityResumed = false
    /**
     * Completed in onResume and replaced in onPause, so a caller that awaits while paused waits
     * for the next resume and not an earlier one.
     */
    private var activityResumedDeferred = CompletableDeferred<Unit>()
    /**
     * Set when the restart dialog could not be shown; consumed by the next onResume.
     */
    private var restartDialogPending = false
    /**
     * Null while no token could be fetched or after logout; deleteUser does nothing while it is
     * null.
     */
    var loginData: WorldLoginData? = null

    override fun getLayoutId(): Int {
        return R.layout.offlineserver_prefs_activity
    }

    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        super.onClick(callerKey, dialog, which)

        // buttons in yes/no dialog
        if (callerKey == 1005L && DialogInterface.BUTTON_POSITIVE == which) {
            deleteUser()
            return
        }

        // info dialog after account deletion
        if (callerKey == 1142L) {
            // Key 1142 is the one restartApp gives its info dialog, so closing that dialog
            // restarts the app.
            val ccnfAppContext = appContext as ICcnfAppContext
            val initActivityClass = ccnfAppContext.initActivityClass
            // The intent clears the task and starts the init activity as its root; Util.exitApp is
            // called after it is started.
            val restartIntent = Intent.makeRestartActivityTask(
                ComponentName(
                    this,
                    initActivityClass
                )
            )
            // Limits the restart intent to this app's own package.
            restartIntent.setPackage(packageName)
            startActivity(restartIntent)
            Util.exitApp()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        devLog(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
        activityResumedDeferred = CompletableDeferred()
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        // Wakes any coroutine suspended in waitUntilResumed.
        if (!activityResumedDeferred.isCompleted) {
            activityResumedDeferred.complete(Unit)
        }
        // Login state is refreshed on every resume, so the menu and the fragment follow the
        // current token.
        refreshLoginData()
        // Retries the restart dialog that could not be shown while state was saved.
        if (restartDialogPending) {
            restartDialogPending = false
            restartApp()
        }
    }

    suspend fun waitUntilResumed() {
        // Returns at once when resumed; otherwise it suspends until onResume completes the current
        // deferred.
        if (!isActivityResumed) {
            activityResumedDeferred.await()
        }
    }

    fun refreshLoginData() {
        if (CcnfEdition.FULL == appContext.edition) {
            // The two branches differ only in the authenticator. On failure, login data is cleared
            // and the fragment gets null, the same state it gets after logout.
            AppAuthenticator.fetchAuthToken(
                this,
                successCallback = { loginData ->
                    this.loginData = loginData
                    invalidateOptionsMenu()
                    getFragment()?.updateEnableState(this, loginData)
                },
                failureCallback = {
                    this.loginData = null
                    invalidateOptionsMenu()
                    getFragment()?.updateEnableState(this, null)
                })
        } else {
            Gout2Authenticator.fetchAuthToken(
                this,
                successCallback = { loginData ->
                    this.loginData = loginData
                    invalidateOptionsMenu()
                    getFragment()?.updateEnableState(this, loginData)
                },
                failureCallback = {
                    this.loginData = null
                    invalidateOptionsMenu()
                    getFragment()?.updateEnableState(this, null)
                })
        }
    }

    private fun deleteUser() {
        val ccnfEdition = appContext.edition
        // Only the PURINE edition restarts the app after a deletion.
        val restartAppAfterDeletion = (ccnfEdition == CcnfEdition.PURINE)
        val callback: IDataAccessCallback<Boolean> = object : IDataAccessCallback<Boolean> {
            override fun onSuccess(result: Boolean) {
                // A false result is treated as a failure by passing an UnknownDataAccessError to
                // this callback's own onFailure.
                if (result) {
                    val offlineUserLogoutUtil = OfflineUserLogoutUtil()
                    offlineUserLogoutUtil.performLogout(this@OfflineServerPrefsActivity,
                        object : IDataAccessCallback<Unit> {
                            override fun onFailure(error: IDataAccessError) {
                                // Deletion already reported success, so login data is cleared even
                                // though local logout failed. PURINE restarts without showing the
                                // error, other editions report it.
                                loginData = null
                                refreshLoginData()
                                if (restartAppAfterDeletion) {
                                    restartApp()
                                } else {
                                    handleDataAccessError(error)
                                }
                            }

                            override fun onSuccess(result: Unit) {
                                loginData = null
                                invalidateOptionsMenu()
                                getFragment()?.updateEnableState(this@OfflineServerPrefsActivity, null)
                                if (restartAppAfterDeletion) {
                                    restartApp()
                                }
                            }

                            override fun callOnSuccessFromUiThread(): Boolean {
                                return true
                            }

                            override fun onCancelled() {
                            }
                        })
                } else {
                    onFailure(UnknownDataAccessError())
                }
            }

            override fun onFailure(error: IDataAccessError) {
                handleDataAccessError(error)
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onCancelled() {
            }
        }
        // Without login data, or when offlineServerAccess is null, no request is made and no
        // callback runs.
        loginData?.let { aLoginData ->
            appContext.offlineServerAccess?.deleteUser(this, callback, aLoginData)
        }
    }

    internal fun getFragment(): OfflineServerPrefsFragment? {
        val fragmentManager = supportFragmentManager
        val fragment: Fragment? =
            fragmentManager.findFragmentById(R.id.worldServerPrefsFragment)
        // Returns null when the container holds no fragment or one of another type, so callers use
        // safe calls.
        return if (fragment is OfflineServerPrefsFragment) {
            fragment
        } else {
            null
        }
    }

    internal fun restartApp() {
        val args = Bundle().apply {
            // 1142 is the caller key that onClick checks to restart the app once the dialog is
            // dismissed.
            putLong(
                "callerKey",
                1142L
            )
            putString(
                "titleString",
                getString(R.string.prefs_server_delete_user)
            )
            putString(
                "messageString",
                getString(R.string.prefs_server_delete_user_restart)
            )
        }
        val infoDialogFragment = InfoDialogFragment()
        infoDialogFragment.arguments = args
        // show throws once the state is saved. The dialog is then shown on the next resume.
        try {
            infoDialogFragment.show(
                supportFragmentManager,
                "1142"
            )
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of info dialog failed.", e)
            restartDialogPending = true
        }
    }

    companion object {
        private const val TAG = "OfflineServerPrefsActivity"
    }
}
