/*
 * Builds the preference screen for the offline server account: it signs the user in with Google
 * through Credential Manager, checks the account with the app's server, and shows or hides
 * preferences and menu items to match the login state. All state is read from the hosting
 * OfflineServerPrefsActivity, chiefly its loginData, and updateEnableState re-applies that state
 * to the preferences after resume, after any preference change and after each server reply.
 * Sign-in runs performLogin, then handleSignIn on the main thread, then
 * performServerAuthentication, whose callback stores the login data, replaces the system account
 * and refreshes the UI. Sync and logout come from the options menu, and the support, homepage and
 * delete-user preferences get click handlers in onCreate.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewTreeObserver
import androidx.core.net.toUri
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.google.android.gms.common.SignInButton
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.OfflineUserLogoutUtil
import org.calnenia.ccnf.common.io.data.server.LoginResult
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import app.accounts.AppAuthenticator
import app.accounts.Gout2Authenticator
import app.bravovan.FoodUploader
import app.bravovan.LicenseUploader

class OfflineServerPrefsFragment : PrefsFragment() {
    /**
     * Reads loginData from the hosting activity and passes it on. It does nothing when the
     * fragment is attached elsewhere or the activity is finishing.
     */
    private fun updateEnableState() {
        val prefsActivity = activity as? OfflineServerPrefsActivity ?: return
        if (prefsActivity.isFinishing) {
            return
        }

        updateEnableState(prefsActivity, prefsActivity.loginData)
    }

    /**
     * Sets visibility, titles and enabled flags from the given login data and the stored
     * preferences. Server callbacks pass the data directly, or null after a failed login, so the
     * screen does not depend on the activity field being updated first. Each findPreference is
     * null-safe, so keys that the loaded XML lacks are skipped.
     */
    fun updateEnableState(
        prefsActivity: OfflineServerPrefsActivity,
        loginData: WorldLoginData?
    ) {
        val preferences = prefsActivity.appContext.preferences
        val transferOfOfflineDataEnabled =
            preferences.isTransferOfOfflineDataEnabled(prefsActivity)
        val offlineDataTransferUserId =
            preferences.getOfflineDataTransferUserId(prefsActivity)
        val defaultUserId =
            prefsActivity.getString(R.string.prefs_offline_server_user_id_default)
        // This is true when either of the two listed features is present. It chooses which of the
        // two search-and-sync checkboxes is visible, so exactly one of them shows.
        val proVersion: Boolean = prefsActivity.appContext.isProVersion(
            prefsActivity,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_PURINE2_PRO
        )

        // The login entry shows only while logged out, and the email and delete entries show only
        // while logged in.
        findPreference<Preference>("offlineUserLogin")?.apply {
            isVisible = (loginData == null)
        }
        findPreference<Preference>("offlineUserEmail")?.apply {
            // This reads as the email label, a space, then the account id. The unknown-name string
            // only fills the title while loginData is null, and the entry is hidden in that case.
            title =
                getString(R.string.prefs_server_email) + " " + (loginData?.accountId ?: getString(R.string.display_unknown_food_name))
            isVisible = (null != loginData)
        }
        findPreference<Preference>("offlineUserDelete")?.apply {
            isVisible = (null != loginData)
        }
        findPreference<CheckBoxPreference>("searchAndSyncOnlineEnabled")?.apply {
            isVisible = proVersion
        }
        findPreference<CheckBoxPreference>("searchAndSyncOnlineEnabledDummy")?.apply {
            isVisible = !proVersion
        }

        findPreference<Preference>("userIdPreference")?.apply {
            // When no transfer user id is stored, the summary falls back to the default id
            // resource.
            summary = offlineDataTransferUserId ?: defaultUserId
        }
        findPreference<CheckBoxPreference>("transferOfflineDataAlwaysShowEdit")?.apply {
            // This checkbox can only be changed while offline data transfer is switched on.
            // Re-running this method from onSharedPreferenceChanged keeps it in step when that
            // switch is toggled.
            isEnabled = transferOfOfflineDataEnabled
        }
    }

    private fun ensureValidGoogleAccountId(accountId: String) = if (accountId.endsWith("@googlemail.com"))
        accountId.substring(0, accountId.length - 14) + "gmail.com"
    else
        accountId

    /**
     * Turns a Credential Manager result into login data and starts server authentication. It must
     * run on the main thread because it shows snackbars. Every branch except a parsable Google ID
     * token shows the same sign-in error snackbar and goes no further.
     */
    @Suppress("DEPRECATION")
    internal fun handleSignIn(prefsActivity: OfflineServerPrefsActivity, result: GetCredentialResponse) {
        // Handle the successfully returned credential.
        val credential = result.credential

        when (credential) {
            is CustomCredential -> {
                // Only a custom credential of the Google ID token type is accepted. Any other
                // custom type falls to the else branch below.
                if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    try {
                        // Use googleIdTokenCredential and extract the ID to validate and
                        // authenticate on your server.
                        val googleIdTokenCredential = GoogleIdTokenCredential
                            .createFrom(credential.data)
                        // The normalised id becomes the account id that is stored and shown, and
                        // the raw ID token goes to the server as proof.
                        val userId = ensureValidGoogleAccountId(googleIdTokenCredential.id) // s/googlemail.com/gmail.com/
                        val userIdToken = googleIdTokenCredential.idToken
                        Log.d(TAG, "Signed in as $userId / ${googleIdTokenCredential.givenName}")

                        // Login data is built fresh with GOOGLE mode, so no earlier token or
                        // account carries over.
                        val loginData = WorldLoginData()
                        loginData.authMode = UserAuthenticationMode.GOOGLE
                        loginData.accountId = userId
                        loginData.token = userIdToken

                        performServerAuthentication(prefsActivity, loginData)
                    } catch (e: GoogleIdTokenParsingException) {
                        // createFrom throws this when the credential bundle cannot be parsed as a
                        // Google ID token.
                        Log.e(TAG, "Unable to sign in (1), received an invalid Google ID token response", e)
                        SnackbarManager.show(
                            Snackbar.with(prefsActivity)
                                .type(SnackbarType.MULTI_LINE)
                                .text(R.string.init_server_login_error_no_google_signin)
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .animation(true),
                            prefsActivity
                        )
                    }
                } else {
                    // Catch any unrecognized custom credential type here.
                    Log.e(TAG, "Unable to sign in (2), unexpected type of credential: ${credential.type}")
                    SnackbarManager.show(
                        Snackbar.with(prefsActivity)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.init_server_login_error_no_google_signin)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        prefsActivity
                    )
                }
            }

            else -> {
                // Catch any unrecognized credential type here.
                Log.e(TAG, "Unable to sign in (3), unexpected type of credential: ${credential}")
                SnackbarManager.show(
                    Snackbar.with(prefsActivity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.init_server_login_error_no_google_signin)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                    prefsActivity
                )
            }
        }
    }

    /**
     * isOfflineUserAccountEnabled returns false, so this always loads offlineserver_old_prefs.
     */
    override fun getPrefsXmlId(): Int = if (isOfflineUserAccountEnabled()) R.xml.offlineserver_prefs else R.xml.offlineserver_old_prefs

    /**
     * This result also decides in onCreateOptionsMenu2 whether the sync and logout menu is
     * inflated.
     */
    private fun isOfflineUserAccountEnabled(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog(TAG, "onCreate")

        // Asks for confirmation before deleting the user, and only while logged in. The returned
        // true marks the click as handled.
        findPreference<Preference>("offlineUserDelete")?.apply {
            setOnPreferenceClickListener {
                val prefsActivity = activity as OfflineServerPrefsActivity
                if (!prefsActivity.isFinishing) {
                    val loginData = prefsActivity.loginData
                    if (null != loginData) {
                        // The bundle holds the three dialog arguments. The value 1005 is used both
                        // as the caller key and as the fragment tag.
                        val dialogArguments = Bundle(2)
                        dialogArguments.putLong(
                            "callerKey",
                            1005L
                        )
                        dialogArguments.putString(
                            "titleString",
                            getString(R.string.prefs_server_delete_user)
                        )
                        dialogArguments.putString(
                            "messageString",
                            getString(R.string.prefs_server_delete_user_question)
                        )
                        // Showing a fragment can throw, for example after the activity state has
                        // been saved, so the failure is logged and the click still counts as
                        // handled.
                        try {
                            AlertYesNoDialogFragment().apply {
                                arguments = dialogArguments
                                show(prefsActivity.supportFragmentManager, "1005")
                            }
                        } catch (e: RuntimeException) {
                            Log.e(TAG, "Display of dialog failed.", e)
                        }
                    }
                }
                true
            }
        }
        findPreference<Preference>("offlineSupport")?.apply {
            setOnPreferenceClickListener {
                val prefsActivity = activity as OfflineServerPrefsActivity
                if (!prefsActivity.isFinishing) {
                    // Passing null hands the request to the activity's mail action, which normally
                    // belongs to the navigation drawer.
                    prefsActivity.pressedNavDrawerMailButton(null)
                }
                true
            }
        }
        findPreference<Preference>("offlineHomepage")?.apply {
            setOnPreferenceClickListener {
                val prefsActivity = activity as OfflineServerPrefsActivity
                if (!prefsActivity.isFinishing) {
                    // The homepage address comes from a string resource and opens in an external
                    // browser.
                    val homepageUrl = getString(R.string.prefs_server_homepage_url)
                    launchBrowser(homepageUrl.toUri())
                }
                true
            }
        }
    }

    override fun onCreateOptionsMenu2(menu: Menu, inflater: MenuInflater) {
        // No menu is inflated when the offline user account is disabled, so syncButton and
        // logoutButton do not exist, and onPrepareOptionsMenu2 finds nothing to toggle.
        if (isOfflineUserAccountEnabled()) {
            inflater.inflate(R.menu.offlineserver_prefs, menu)
        }

        super.onCreateOptionsMenu2(menu, inflater)
    }

    /**
     * Handles sync and logout, and passes other items to the superclass. It returns false without
     * handling anything while the activity is finishing.
     */
    override fun onOptionsItemSelected2(item: MenuItem): Boolean {
        val prefsActivity = activity as OfflineServerPrefsActivity
        if (prefsActivity.isFinishing) {
            return false
        }

        if (item.itemId == R.id.syncButton) {
            // The uploaders get the application context and the activity's app context cast to
            // ICcnfAppContext. Pending license tokens and local foods are uploaded in every
            // edition.
            val applicationContext = prefsActivity.applicationContext
            LicenseUploader().apply {
                uploadPendingLicenseTokens(applicationContext, prefsActivity.appContext as ICcnfAppContext)
            }
            val foodUploader = FoodUploader().apply {
                uploadFoodsFromLocalDb(applicationContext, prefsActivity.appContext as ICcnfAppContext)
            }
            // Barcodes are uploaded only in the FULL edition.
            if (CcnfEdition.FULL == prefsActivity.appContext.edition) {
                foodUploader.uploadBarcodesFromLocalDb(applicationContext, prefsActivity.appContext as ICcnfAppContext)
            }

            // Show snackbar
            SnackbarManager.show(
                    Snackbar.with(prefsActivity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.prefs_offline_sync_start)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true),
                prefsActivity
            )

            // The snackbar reports that sync started, not that it finished.
            return true
        }
        else if (item.itemId == R.id.logoutButton) {
            // After logout the activity re-reads its login data, on success and on failure alike,
            // so the screen matches whatever state is stored. A cancelled logout changes nothing.
            val logoutUtil = OfflineUserLogoutUtil()
            logoutUtil.performLogout(
                prefsActivity,
                object : IDataAccessCallback<Unit> {
                    override fun onSuccess(result: Unit) {
                        prefsActivity.refreshLoginData()
                    }

                    override fun callOnSuccessFromUiThread(): Boolean {
                        return true
                    }

                    override fun onCancelled() {
                        // ignore
                    }

                    override fun onFailure(error: IDataAccessError) {
                        prefsActivity.refreshLoginData()
                        // The error is handed to the activity only after the login data has been
                        // refreshed.
                        prefsActivity.handleDataAccessError(error)
                    }
                }
            )
            return true
        }

        return super.onOptionsItemSelected2(item)
    }

    /**
     * Hides sync and logout while the navigation drawer is open, and shows logout only when logged
     * in. invalidateOptionsMenu after each server reply makes this run again with the new
     * loginData.
     */
    override fun onPrepareOptionsMenu2(menu: Menu) {
        super.onPrepareOptionsMenu2(menu)

        val prefsActivity = activity as OfflineServerPrefsActivity
        if (prefsActivity.isFinishing) {
            return
        }

        val navDrawerOpen = prefsActivity.isNavDrawerOpen
        val loginData = prefsActivity.loginData

        // findItem returns null for items that were never inflated, so the let blocks are skipped.
        menu.findItem(R.id.syncButton)?.let {
            it.isVisible = !navDrawerOpen
        }
        menu.findItem(R.id.logoutButton)?.let {
            it.isVisible = !navDrawerOpen && (null != loginData)
        }
    }

    /**
     * Refreshes the preference state on every resume, because login data may have changed while
     * the screen was hidden.
     */
    override fun onResume() {
        super.onResume()

        updateEnableState()

        // Support GoogleSignIn button onClick
        listView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so it wires the button once per
                // resume and does not run again on every later layout.
                listView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // The Google sign-in button sits inside a preference row of the list. It is looked
                // up only after a layout pass, and a null result means that row is not present.
                var button = listView.findViewById<SignInButton>(R.id.googleLoginButton)
                if (null != button) {
                    button.setSize(SignInButton.SIZE_WIDE)
                    button.setOnClickListener {
                        performLogin()
                    }
                }
            }
        })
    }

    /**
     * Starts Google sign-in. It returns at once if there is no activity, if the activity is
     * finishing, or if the user is already logged in, so a second login cannot replace the current
     * one.
     */
    private fun performLogin() {
        val prefsActivity = activity as OfflineServerPrefsActivity?
        if ((null == prefsActivity) ||
            prefsActivity.isFinishing ||
            (null != prefsActivity.loginData)
        ) {
            return
        }

        // The server client id resource is the audience that the returned ID token is issued for.
        val signInWithGoogleOption = GetSignInWithGoogleOption.Builder(getString(R.string.server_client_id))
                .build()

        // Create Credential Manager request
        val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()

        // Launch Credential Manager UI
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val credentialManager = CredentialManager.create(prefsActivity)
                val result = credentialManager.getCredential(context = prefsActivity, request = request)
                // The coroutine waits for the activity's waitUntilResumed before switching to Main
                // for UI work, on both the success path and the error path.
                prefsActivity.waitUntilResumed()
                withContext(Dispatchers.Main) {
                    handleSignIn(prefsActivity, result)
                }
            } catch (e: GetCredentialException) {
                Log.e(TAG, "Unable to sign in (5), failed to get credential", e)
                prefsActivity.waitUntilResumed()
                withContext(Dispatchers.Main) {
                    SnackbarManager.show(
                        Snackbar.with(prefsActivity)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.init_server_login_error_no_google_signin)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        prefsActivity
                    )
                }
            }

        }
    }

    /**
     * Sends the login data to the offline server and applies the result to the UI. If the app
     * context has no offline server access, no request is made, no callback runs and the screen
     * stays as it is.
     */
    private fun performServerAuthentication(
        prefsActivity: OfflineServerPrefsActivity,
        loginData: WorldLoginData
    ) {
        if (prefsActivity.isFinishing) {
            return
        }
        val serverAuthCallback: IDataAccessCallback<LoginResult?> =
            object : IDataAccessCallback<LoginResult?> {
                override fun onSuccess(result: LoginResult?) {
                    Log.d(TAG, "MyCalorieApp server auth result: $result")

                    // A null result is treated as FAILURE, so it gets the generic failure message.
                    // The when maps each known result to its own string, and any other value also
                    // falls to the generic failure message.
                    var loginResult = if (null != result) result else LoginResult.FAILURE
                    val loginResultMessage = when (loginResult) {
                        LoginResult.SUCCESS -> R.string.prefs_server_login_success
                        LoginResult.DEACTIVATED -> R.string.init_server_login_error_deactivated
                        LoginResult.NOT_SUPPORTED -> R.string.init_server_login_error_not_supported
                        LoginResult.FAILURE_MAYBE_TOKEN_EXPIRED ->
                            R.string.init_server_login_error_token_expired
                        LoginResult.BLACK_LIST -> R.string.init_server_login_error_black_list
                        else -> R.string.init_server_login_error_failed
                    }

                    SnackbarManager.show(
                        Snackbar.with(prefsActivity)
                            .type(SnackbarType.MULTI_LINE)
                            .text(prefsActivity.getString(loginResultMessage))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        prefsActivity
                    )

                    // Only SUCCESS stores the login data on the activity and in the system
                    // account. Every other result leaves the activity's loginData as it was and
                    // shows the logged-out state.
                    if (loginResult == LoginResult.SUCCESS) {
                        val refreshedLoginData = loginData

                        prefsActivity.loginData = refreshedLoginData

                        try {
                            if ((CcnfEdition.FULL == prefsActivity.appContext.edition)) {
                                // The edition picks the authenticator. The old account is removed
                                // before the new login is saved, so only one account entry
                                // remains.
                                AppAuthenticator.Companion.apply {
                                    removeAccount(prefsActivity)
                                    saveLogin(prefsActivity, refreshedLoginData)
                                }
                            } else {
                                Gout2Authenticator.Companion.apply {
                                    removeAccount(prefsActivity)
                                    saveLogin(prefsActivity, refreshedLoginData)
                                }
                            }
                        } catch (e: SecurityException) {
                            Log.e(TAG, "addAccount or deleteAccount failed", e)
                        }

                        updateEnableState(prefsActivity, refreshedLoginData)
                        // Rebuilding the menu runs onPrepareOptionsMenu2 again, so the logout item
                        // follows the new login state.
                        prefsActivity.invalidateOptionsMenu()
                    } else {
                        updateEnableState(prefsActivity, null)
                        prefsActivity.invalidateOptionsMenu()
                    }
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }

                override fun onCancelled() {
                }

                // A transport or server error resets the screen to the logged-out state before the
                // error is handed to the activity.
                override fun onFailure(error: IDataAccessError) {
                    updateEnableState(prefsActivity, null)
                    prefsActivity.invalidateOptionsMenu()
                    prefsActivity.handleDataAccessError(error)
                }
            }
        val offlineServerAccess = prefsActivity.appContext.offlineServerAccess
        if (null != offlineServerAccess) {
            offlineServerAccess.authenticateUser(
                prefsActivity, serverAuthCallback,
                loginData
            )
        }
    }

    /**
     * Opens the URI in an external app as a new task. If no activity can handle it, or a
     * SecurityException blocks the launch, an error snackbar is shown instead of crashing.
     */
    private fun launchBrowser(uri: Uri) {
        val prefsActivity = activity as OfflineServerPrefsActivity
        if (prefsActivity.isFinishing) {
            return
        }
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            prefsActivity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SnackbarManager.show(
                Snackbar.with(prefsActivity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true),
                prefsActivity
            )
        } catch (e: SecurityException) {
            SnackbarManager.show(
                Snackbar.with(prefsActivity)
                    .type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_browser_security)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true),
                prefsActivity
            )
        }
    }

    /**
     * Any preference change re-applies the visibility and enabled rules. For example, switching on
     * offline data transfer enables the "always show edit" checkbox at once.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)

        updateEnableState()
    }

    companion object {
        /**
         * This is the log tag for every Log call and for devLog in this fragment.
         */
        private const val TAG = "OfflineServerPrefsFragment"
    }
}
