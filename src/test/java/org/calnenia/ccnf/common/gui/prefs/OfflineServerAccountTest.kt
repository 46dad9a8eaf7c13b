/*
 * Drives the online account screen end to end under Robolectric, with the credential and account
 * services shadowed and one server replacement started for the whole class. The test reaches the
 * screen through the settings and signs in by handing a Google ID token credential it builds
 * itself straight to the fragment's handler. It then logs out through OfflineUserLogoutUtil, signs
 * in again and confirms account deletion. After each step it waits for the activity's loginData to
 * change and counts the system accounts of the app's account type. The steps depend on each other:
 * the second sign-in and the final count rely on the logout and the deletion having removed the
 * account.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.accounts.AccountManager
import app.accounts.ShadowAccountService
import app.accounts.ShadowCredentialService
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.credentials.GetCredentialResponse
import androidx.preference.Preference
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.StartedApp
import org.calnenia.ccnf.common.gui.util.OfflineUserLogoutUtil
import org.calnenia.ccnf.common.io.dataaccess.RunningServerReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The online account settings against the server replacement: a Google sign-in is authenticated
 * by the server and kept as a system account, sign-out removes it, and deleting the account
 * removes it on the server and on the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialService::class, ShadowAccountService::class])
class OfflineServerAccountTest {

    /**
     * The server replacement is fetched once before any test of the class runs, so it is running
     * when the sign-in reaches it.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            RunningServerReplacement.get()
        }
    }

    /**
     * Counts the system accounts of the app's account type; the test expects one after each
     * sign-in and none after logout or deletion.
     */
    private fun accounts(started: StartedApp) = AccountManager.get(started.app).getAccountsByType("org.calnenia.ccnf.app").size

    private fun signIn(started: StartedApp, activity: OfflineServerPrefsActivity) {
        // The credential is built in the test rather than obtained from a credential request, so
        // only the ID and token set here reach the sign-in code.
        val credential = GoogleIdTokenCredential.Builder().setId("walker@googlemail.com").setIdToken("id-token-1").build()
        // Calling the fragment's handler directly skips the credential picker; the sign-in then
        // completes without blocking this call, hence the wait below.
        activity.getFragment()!!.handleSignIn(activity, GetCredentialResponse(credential))
        StartedApp.waitFor("signed in") { activity.loginData != null }
        // The asserted account ID is not the ID set on the credential, so the test expects the
        // stored ID to be a changed form of the credential's ID.
        assertEquals("walker@gmail.com", activity.loginData!!.accountId)
        assertEquals(1, accounts(started))
    }

    @Test
    fun signInSignOutAndDeleteAccount() {
        val started = StartedApp()
        // the settings open the online account screen
        val settings = Robolectric.buildActivity(PrefsActivity2::class.java).setup().get()
        val prefsFragment = settings.supportFragmentManager.findFragmentById(R.id.prefsFragment) as PrefsFragment
        prefsFragment.findPreference<Preference>("server")!!.performClick()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(OfflineServerPrefsActivity::class.java.name, next.component!!.className)
        // The screen is built from the intent the settings started, as the system would launch it.
        val activity = Robolectric.buildActivity(OfflineServerPrefsActivity::class.java, next).setup().get()
        // Before any sign-in the screen holds no login data.
        assertNull(activity.loginData)

        signIn(started, activity)
        var loggedOut = false
        // The logout runs through the utility rather than the screen, and its callback only sets a
        // flag; failure and cancellation leave the flag unset, so the wait below would not see it
        // set.
        OfflineUserLogoutUtil().performLogout(activity, object : IDataAccessCallback<Unit> {
            override fun onSuccess(result: Unit) {
                loggedOut = true
            }
            override fun onFailure(error: IDataAccessError) {}
            override fun onCancelled() {}
            // Asks for onSuccess to be called on the UI thread.
            override fun callOnSuccessFromUiThread() = true
        })
        StartedApp.waitFor("signed out") { loggedOut }
        assertEquals(0, accounts(started))
        // The activity's login data is reloaded explicitly after the logout, and the wait then
        // expects the reload to find none.
        activity.refreshLoginData()
        StartedApp.waitFor("no login data") { activity.loginData == null }

        signIn(started, activity)
        // Kept before deletion, because deletion clears activity.loginData and the server check at
        // the end needs it.
        val loginData = activity.loginData!!
        // The positive button is passed to the activity's onClick with a new dialog that is never
        // shown, as if the user had confirmed the deletion.
        activity.onClick(1005L, AlertDialog.Builder(activity).create(), DialogInterface.BUTTON_POSITIVE)
        StartedApp.waitFor("account deleted") { activity.loginData == null }
        assertEquals(0, accounts(started))
        // the server no longer knows the account
        val again = StartedApp.call<Boolean> { started.appContext.offlineServerAccess!!.deleteUser(activity, it, loginData) }
        assertEquals(false, again)
    }
}
