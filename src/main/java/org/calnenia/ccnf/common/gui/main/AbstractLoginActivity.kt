/*
 * Runs the login screen. On creation it records first-launch and version-change state, runs
 * one-time preference and account migrations, and starts background checks for app updates,
 * feature flags and remote notifications; it then sets up a two-tab pager for Google and email
 * sign-in. Each resume opens the internal database, re-attaches or prepares the server sync
 * thread, loads login data from the stored account and may log in automatically. Both sign-in
 * paths compare the new credentials with the stored account in checkForLoginChangeAndPerformLogin
 * and end in performLogin, which saves the account and starts or re-initialises the sync thread
 * under a shared one-permit semaphore. Fragments exchange data with the activity through three
 * listener managers: one pushes login data into the GUI, one pulls GUI values back, and one
 * enables or disables the UI.
 */
package org.calnenia.ccnf.common.gui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BadParcelableException
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.CustomCredential
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import app.accounts.WorldAuthenticator
import dialog.DialogCallbackListener
import app.util.GooglePlayServiceUtil
import sections.SectionVisibility

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Calendar
import java.util.concurrent.Semaphore

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.android.common.app.CheckBoxDialogFragment
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.net.CheckNewVersionHandler
import org.calnenia.android.common.net.CheckNewVersionThread
import org.calnenia.android.common.net.EmailUtil
import org.calnenia.android.common.net.FeatureFlagConfigHandler
import org.calnenia.android.common.net.FeatureFlagConfigThread
import org.calnenia.android.common.net.NetworkUtil
import org.calnenia.android.common.net.RemoteNotificationHandler
import org.calnenia.android.common.net.RemoteNotificationThread
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.KeyboardUtil
import org.calnenia.android.common.util.VersionNumberParser
import org.calnenia.android.common.util.listener.AbstractListenerManager
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData
import org.calnenia.ccnf.common.logic.characters.CharacterEnum
import org.calnenia.ccnf.common.logic.prefs.FeatureFlags

/**
 * Subclasses supply the check URLs, crash reporting, the thread handler and the sync thread
 * factory. The two onClick overrides receive results from the dialogs shown here, matched by
 * caller key.
 */
abstract class AbstractLoginActivity : AbstractDbAccessingActivity(), DialogCallbackListener,
    IAuthActivity {

    companion object {

        /**
         * These are bundle keys shared by onSaveInstanceState and onRestoreInstanceState. The
         * flags are written only when loginData is non-null.
         */
        private const val KEY_FIRST_DISPLAY_SERVER_LOGIN_FRAGMENT =
            "firstDisplayOfServerLoginFragment"

        private const val KEY_LOGIN_DATA = "loginData"
        private const val KEY_CLEAN_CACHED_FOODS = "cleanCachedFoods"
        private const val KEY_TOKEN_RETRY = "isTokenRetry"
        private const val KEY_VERY_FIRST_APP_LAUNCH = "isVeryFirstAppLaunch"

        /**
         * This lock guards the assignment of loginData in continueAfterLogin. Because it lives in
         * the companion, every instance of the activity uses the same lock.
         */
        private val SYNC = Any()
        /**
         * This one-permit, non-fair semaphore is handed to every sync thread that performLogin
         * creates. Because it lives in the companion, its permit count outlives activity
         * recreation. performLogin and startOrRestartInitThread refill it to one permit when it is
         * empty. Back presses and onStop drain it to zero before re-initialising a running thread
         * with nulls.
         */
        private val SEMAPHORE = Semaphore(1, false)

        /**
         * These are the pager positions. They must match SectionsStateAdapter.createFragment and
         * the tab labels set in onCreate: 0 is Google and 1 is email.
         */
        private const val INDEX_GOOGLE = 0
        private const val INDEX_EMAIL = 1

        private const val TAG = "AbstractLoginActivity"
    }

    /**
     * An implementation is passed to createThreadHandler. The only one built here, in onResume,
     * has an empty clearInterstitial.
     */
    interface IInterstitialCleaner {

        fun clearInterstitial()
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun getAdMobUnitId(): String? {
        return null
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun disableAskForPermissions(): Boolean {
        return true
    }

    /**
     * True between onResume and onPause. waitUntilResumed reads it so it can return without
     * awaiting the deferred.
     */
    private var isActivityResumed = false

    /**
     * onResume completes this deferred, and onPause replaces it with a fresh uncompleted one.
     * Coroutines that await it after a pause therefore continue only at the next onResume.
     */
    private var activityResumedDeferred = CompletableDeferred<Unit>()

    /**
     * If any of the three URL getters returns null, onCreate skips the matching background check.
     */
    protected abstract fun getUpdateFileUrlString(): String?

    protected abstract fun getFeatureFlagConfigFileUrlString(): String?

    protected abstract fun getRemoteNotificationFileUrlString(): String?

    protected abstract fun configureCrashReporting()

    /**
     * Called on every successful database open in onResume, and the result becomes initHandler.
     * While it is null, performLogin gives up and re-enables the UI.
     */
    protected abstract fun createThreadHandler(interstitialCleaner: IInterstitialCleaner): Handler?

    @Suppress("LocalVariableName")
    override fun onCreate(savedInstanceState: Bundle?) {
        val this_ = this

        CalneNiaStaticApplication.getInstance(application, this_)
        // Crash reporting and localized strings are set up before super.onCreate, so they are
        // ready before the base class initialises.
        configureCrashReporting()
        val appContext = appContext as ICcnfAppContext
        appContext.initLocalizedStrings(application)

        // When showErrorDialog returns false, super.onCreate is still called, but no layout is
        // set, no back callback is registered and all migrations and checks are skipped.
        if (!GooglePlayServiceUtil.showErrorDialog(this_, appContext)) {
            super.onCreate(savedInstanceState)
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.init_activity_login)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            toolbar.title = appContext.getAppName(this_, true)
            setSupportActionBar(toolbar)
        }

        val prefs = appContext.preferences
        val extras = intent.extras
        val now = Calendar.getInstance().time
        // A missing first launch date marks this as the very first launch and stores the current
        // time. Otherwise the flag can only come from the "extraVeryFirstAppLaunch" extra, which
        // pressedRegisterButton sends under the same name.
        if (prefs.getFirstAppLaunchDate(this_) == null) {
            prefs.setFirstAppLaunchDate(this_, now)
            veryFirstAppLaunch = true
        } else if (extras != null && !veryFirstAppLaunch) {
            @Suppress("DEPRECATION")
            veryFirstAppLaunch = extras.getBoolean("extraVeryFirstAppLaunch", false)
        }

        val newVersion = try {
            // A null versionName or a failed package lookup yields "N/A", which is then compared
            // and stored like any real version string.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "N/A"
        } catch (_: PackageManager.NameNotFoundException) {
            "N/A"
        }
        // On a fresh install oldVersion is null, so the block below runs but skips the
        // version-based migrations.
        val oldVersion = prefs.getLastUsedAppVersion(this_)
        // Every version change stores the new version, resets the days-in-use counter to 0 and
        // clears the last user auth. That last step forces a fresh authentication after each
        // update.
        if (newVersion != oldVersion) {
            prefs.setLastUsedAppVersion(this_, newVersion)
            prefs.setNumberOfDaysLastAppVersionIsUsed(this_, 0)
            prefs.setLastUserAuth(this_, null)

            // Copies the accepted user terms revision into the general revision when the general
            // one is below 1 and the user one is above 0. This is skipped on the very first
            // launch.
            if (!veryFirstAppLaunch && prefs.getAcceptedTermsOfServiceRevisionGeneral(this_) < 1
                && prefs.getAcceptedTermsOfServiceRevisionUser(this_) > 0
            ) {
                prefs.setAcceptedTermsOfServiceRevisionGeneral(
                    this_,
                    prefs.getAcceptedTermsOfServiceRevisionUser(this_)
                )
            }

            // Migrations depending on the previously used app version:
            if (oldVersion != null) {
                // The fourth parsed component is ignored; only major, minor and patch feed the
                // checks below.
                val (major, minor, patch, _) = VersionNumberParser.parse(oldVersion)
                // When the previous major version is below 3, every CharacterEnum entry is
                // migrated at once.
                if (major < 3) {
                    appContext.preferences.migrateCharacters(
                        this_,
                        *CharacterEnum.entries.toTypedArray()
                    )
                }
                // Packs the version into one number with two decimal digits each for minor and
                // patch. For example, 3.1.1 gives 30000 + 100 + 1 = 30101, and 3.5.2 gives 30502.
                // The ranges start at 1, so a parse of 0.0.0 never matches.
                val v = major * 10000L + minor * 100L + patch
                // For previous versions up to 30101, login data read from preferences is moved
                // into the account. This happens when the data has an auth mode and is either
                // Google or carries a non-empty email. The data is then published to appContext
                // and cleared from preferences.
                if (v in 1L..30101L) {
                    val loginData = appContext.preferences.getLoginData(this_)
                    if (loginData.authMode != null && (loginData.authMode == UserAuthenticationMode.GOOGLE || !loginData.email.isNullOrEmpty())) {
                        // Move the stored login data into the account
                        try {
                            // Any existing account is removed before the login is saved. A
                            // SecurityException from either call is only logged, and the in-memory
                            // and preference steps below still run.
                            WorldAuthenticator.removeAccount(this_)
                            WorldAuthenticator.saveLogin(this_, loginData)
                        } catch (e: SecurityException) {
                            Log.e(TAG, "addAccount or deleteAccount failed", e)
                        }

                        appContext.setLoginData(loginData)
                        appContext.preferences.clearLoginData(this_)
                    }
                }

                // For previous versions up to 30502, a stored Google login whose account id
                // contains no "@" is removed. The failure callback does nothing.
                if (v in 1L..30502L) {
                    WorldAuthenticator.fetchAuthToken(
                        this_,
                        {
                            // Remove Google accounts stored without an email address
                            if (it.authMode == UserAuthenticationMode.GOOGLE && !it.accountId.contains("@")) {
                                WorldAuthenticator.removeAccount(this_)
                            }
                            Unit
                        },
                        { Unit },
                    )
                }
            }
        }

        // Only a result of exactly true counts as online. Anything else skips all three checks. A
        // null last-check date always triggers a check; otherwise updates need 3 days, feature
        // flags 2 days and notifications 3 days. This class reads those dates but never writes
        // them.
        if (NetworkUtil.getInstance().isOnline(applicationContext) == true) {
            val lastUpdateCheck = prefs.getLastUpdateCheckDate(this_)
            if (lastUpdateCheck == null || DateUtil.getDateDifferenceInDays(
                    now,
                    lastUpdateCheck
                ) >= 3
            ) {
                // The update check also needs the user's update-check preference to be on and a
                // non-null URL.
                if (prefs.doCheckForAppUpdate(this_)) {
                    val url = getUpdateFileUrlString()
                    if (url != null) {
                        val handler = CheckNewVersionHandler(
                            activity = this_,
                            appContext = appContext,
                        )
                        // Each check runs on its own thread and reports through a handler built
                        // with this activity; onCreate does not wait for any of them.
                        CheckNewVersionThread(
                            handler = handler,
                            urlString = url,
                        ).start()
                    }
                }
            }

            val lastFeatureFlagConfigCheck = prefs.getLastFeatureFlagConfigCheckDate(this_)
            if (lastFeatureFlagConfigCheck == null || DateUtil.getDateDifferenceInDays(
                    now,
                    lastFeatureFlagConfigCheck
                ) >= 2
            ) {
                val url = getFeatureFlagConfigFileUrlString()
                if (url != null) {
                    val handler = FeatureFlagConfigHandler(
                        activity = this_,
                        prefs = prefs,
                        featureFlags = FeatureFlags.featureFlagList,
                    )
                    FeatureFlagConfigThread(
                        handler = handler,
                        urlString = url,
                    ).start()
                }
            }

            val lastRemoteNotificationCheck = prefs.getLastRemoteNotificationCheckDate(this_)
            if (lastRemoteNotificationCheck == null || DateUtil.getDateDifferenceInDays(
                    now,
                    lastRemoteNotificationCheck
                ) >= 3
            ) {
                val url = getRemoteNotificationFileUrlString()
                if (url != null) {
                    val handler = RemoteNotificationHandler(
                        activity = this_,
                        appContext = appContext,
                        currentLocale = AppLocale.getCurrentLocale(appContext).acronym
                    )
                    RemoteNotificationThread(
                        handler = handler,
                        urlString = url,
                    ).start()
                }
            }
        }

        // cleanCachedFoods is set only when the previous version was exactly "0.0.1". It is then
        // passed to every sync thread init and creation.
        if ("0.0.1" == oldVersion) {
            cleanCachedFoods = true
        }

        // The "extraDontSkipUserAuth" extra clears the last user auth and zeroes the weights and
        // daily value update stamps through the overridable changePrefsToDontSkipUserAuth.
        if (extras != null && extras.getBoolean("extraDontSkipUserAuth", false)) {
            changePrefsToDontSkipUserAuth(prefs)
        }

        var viewPager: ViewPager2? = findViewById(R.id.pager)
        val tabLayout: TabLayout? = findViewById(R.id.tabs)
        if (tabLayout != null && viewPager != null) {
            // With only two pages, a limit of 10 keeps both fragments created while they are
            // offscreen.
            viewPager.offscreenPageLimit = 10

            val stateAdapter = SectionsStateAdapter(this_)
            // If assigning the adapter throws IndexOutOfBoundsException, a new ViewPager2 with the
            // same id replaces the inflated one and takes the adapter. Later
            // findViewById(R.id.pager) calls then return the replacement.
            try {
                viewPager.adapter = stateAdapter
            } catch (_: IndexOutOfBoundsException) {
                val tmp = ViewPager2(this_)
                tmp.id = R.id.pager
                SectionVisibility.replaceView(viewPager, tmp, -1, 0, 1f)
                tmp.adapter = stateAdapter
                viewPager = tmp
            }
            // Swiping is disabled, so pages change only through the tabs or through code setting
            // currentItem. State saving is disabled, so the pager restores no page, and the tab is
            // chosen again through hasToSelectIndex.
            viewPager.isUserInputEnabled = false
            viewPager.isSaveEnabled = false
            TabLayoutMediator(tabLayout, viewPager) { tab, position ->
                when (position) {
                    0 -> tab.setText(R.string.init_server_login_tab_google)

                    1 -> tab.setText(R.string.init_server_login_tab_email)

                    else -> throw IllegalArgumentException("position is invalid: $position")
                }
            }.attach()
        }
        // Lets continueAfterLogin select the tab that matches the stored auth mode once after each
        // creation.
        hasToSelectIndex = true

        // Back stops a running sync thread first. It then disables this callback and
        // re-dispatches, so the next handler or the default back behaviour runs. If that dispatch
        // throws IllegalStateException, the activity falls back to finish().
        val onBackPressedCallback = object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                if (serverSyncThread != null && serverSyncThread!!.isRunning) {
                    SEMAPHORE.drainPermits()
                    serverSyncThread!!.init(null, null, null, null, false, false, null)
                }
                try {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } catch (_: IllegalStateException) {
                    finish()
                }
            }
        }
        onBackPressedDispatcher.addCallback(this_, onBackPressedCallback)
    }

    /**
     * Subclasses may extend this. The base version clears the last user auth and sets both update
     * timestamps to 0.
     */
    protected open fun changePrefsToDontSkipUserAuth(prefs: CcnfPreferences) {
        prefs.setLastUserAuth(this, null)
        prefs.setLastUserWeightsUpdate(this, 0)
        prefs.setLastDailyValueUpdate(this, 0)
    }

    override fun onDestroy() {
        // All three listener managers are cleared before the base teardown, so no registered
        // fragment listener is held past destruction.
        transferListenerManager.clear()
        updateListenerManager.clear()
        displayValuesListenerManager.clear()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        isActivityResumed = false
        // The fresh deferred makes any later waitUntilResumed call suspend until the next
        // onResume.
        activityResumedDeferred = CompletableDeferred()
    }

    override fun onRestoreInstanceState(state: Bundle) {
        // Failures while restoring the base state are logged and ignored, so the fields below are
        // still restored.
        try {
            super.onRestoreInstanceState(state)
        } catch (e: BadParcelableException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e)
        }
        // loginData is replaced only by a WorldLoginData. Missing keys restore as false, and that
        // includes firstDisplayOfServerLoginFragment, whose field default is true. This happens
        // whenever loginData was null at save time, and then no auto login is tried after the
        // restore.
        val lastLoginData = state.getSerializable(KEY_LOGIN_DATA)
        if (lastLoginData is WorldLoginData) {
            loginData = lastLoginData
        }
        firstDisplayOfServerLoginFragment =
            state.getBoolean(KEY_FIRST_DISPLAY_SERVER_LOGIN_FRAGMENT, false)
        cleanCachedFoods = state.getBoolean(KEY_CLEAN_CACHED_FOODS, false)
        isTokenRetry = state.getBoolean(KEY_TOKEN_RETRY, false)
        veryFirstAppLaunch = state.getBoolean(KEY_VERY_FIRST_APP_LAUNCH, false)
    }

    @Suppress("LocalVariableName")
    override fun onResume() {
        val this_ = this
        super.onResume()
        // The resumed flag and the deferred are set before any early return. Pending sign-in
        // coroutines therefore proceed even when the terms screen is opened instead.
        isActivityResumed = true
        if (!activityResumedDeferred.isCompleted) {
            activityResumedDeferred.complete(Unit)
        }
        // While the general terms revision is below 1, LegalActivity is opened with
        // "extraGeneralTosOnly", and this resume does nothing else. The check repeats on every
        // resume until the terms are accepted.
        if (needAcceptanceOfTermsOfService()) {
            val intent = Intent(this, LegalActivity::class.java)
            intent.putExtra("extraGeneralTosOnly", true)
            startActivity(intent)
            return
        }
        val prefs = appContext.preferences
        // The database arrives on the UI thread. A null result or a finishing activity stops the
        // resume work here.
        appContext.dataAccess.getInternalDatabaseAccess(
            activity = this,
            callback = object : IDataAccessCallback<ICcnfDatabase> {

                override fun callOnSuccessFromUiThread() = true

                override fun onSuccess(result: ICcnfDatabase?) {
                    if (result != null && !isFinishing) {
                        // A new handler is created on every successful resume.
                        // startOrRestartInitThread then hands it to an existing sync thread, so
                        // the thread reports to the current activity.
                        initHandler = createThreadHandler(
                            object : IInterstitialCleaner {

                                override fun clearInterstitial() {
                                }
                            }
                        )
                        startOrRestartInitThread(db = result)
                        // With no login data in memory, the stored account supplies it. A failed
                        // fetch continues with null, which becomes an empty WorldLoginData.
                        if (loginData == null) {
                            WorldAuthenticator.fetchAuthToken(
                                this_,
                                {
                                    continueAfterLogin(it)
                                    Unit
                                },
                                {
                                    continueAfterLogin(null)
                                    Unit
                                },
                            )
                        } else {
                            // Login data restored from saved state or kept from an earlier resume
                            // is reused without reading the account.
                            continueAfterLogin(loginData)
                        }
                    }
                }

                override fun onFailure(error: IDataAccessError) {
                    handleDataAccessError(error)
                }

                override fun onCancelled() {
                }

                private fun continueAfterLogin(authLoginData0: WorldLoginData?) {
                    var authLoginData = authLoginData0
                    if (authLoginData == null) {
                        authLoginData = WorldLoginData()
                    }
                    // The Facebook and Amazon modes are wiped to an empty login with no mode,
                    // email, password, account id or token. Because authMode becomes null, such
                    // data never reaches the auto login below.
                    if (authLoginData.authMode != null && (UserAuthenticationMode.FACEBOOK === authLoginData.authMode || UserAuthenticationMode.AMAZON === authLoginData.authMode)) {
                        // Reset the values of the Facebook and Amazon auth modes
                        authLoginData.authMode = null
                        authLoginData.email = null
                        authLoginData.password = null
                        authLoginData.accountId = null
                        authLoginData.token = null
                    }

                    synchronized(SYNC) { loginData = authLoginData }
                    // Fragments refresh their fields from this data. The tab is then chosen once:
                    // EMAIL selects the email page and any other mode selects the Google page.
                    fireDisplayValuesEvent(authLoginData)
                    val authMode = authLoginData.authMode
                    val pager: ViewPager2? = findViewById(R.id.pager)
                    if (hasToSelectIndex && pager != null && authMode != null) {
                        pager.currentItem =
                            if (authMode == UserAuthenticationMode.EMAIL) INDEX_EMAIL else INDEX_GOOGLE
                        hasToSelectIndex = false
                    }

                    // If a sync thread is still running from an earlier login, the UI stays
                    // disabled.
                    if (serverSyncThread != null && serverSyncThread!!.isRunning) {
                        updateEnableState(enableUi = false)
                    }

                    // Start login with stored values automatically (for auto login mode):
                    if (
                        firstDisplayOfServerLoginFragment
                        && prefs.getAutoLogin(this_)
                    ) {
                        // Auto login needs the preference to be on and this flag to be set. The
                        // flag is cleared before the check, even if no login starts. Google logins
                        // need an account id and a token, email logins need an email and a
                        // password, and other modes never start. saveLoginData is false because
                        // the data came from the account or from saved state.
                        firstDisplayOfServerLoginFragment = false
                        if (authMode != null) {
                            val start: Boolean
                            when (authMode) {
                                UserAuthenticationMode.GOOGLE -> {
                                    start = !(authLoginData.accountId.isNullOrEmpty()
                                            || authLoginData.token.isNullOrEmpty())
                                }

                                UserAuthenticationMode.EMAIL -> {
                                    start = !(authLoginData.email.isNullOrEmpty()
                                            || authLoginData.password.isNullOrEmpty())
                                }

                                else -> {
                                    start = false
                                }
                            }
                            if (start) {
                                performLogin(
                                    theLoginData = authLoginData,
                                    saveLoginData = false,
                                    forceInsert = false,
                                    changedUser = false,
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // fireTransferEvent lets listeners copy the GUI field values into loginData before it is
        // serialised. No key is written when loginData is null.
        val loginData = loginData
        if (loginData != null) {
            fireTransferEvent(loginData)
            outState.putSerializable(KEY_LOGIN_DATA, loginData)
            outState.putBoolean(
                KEY_FIRST_DISPLAY_SERVER_LOGIN_FRAGMENT,
                firstDisplayOfServerLoginFragment
            )
            outState.putBoolean(KEY_CLEAN_CACHED_FOODS, cleanCachedFoods)
            outState.putBoolean(KEY_TOKEN_RETRY, isTokenRetry)
            outState.putBoolean(KEY_VERY_FIRST_APP_LAUNCH, veryFirstAppLaunch)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Uses the same stop sequence as back. A running sync thread loses its permit and is
        // re-initialised with a null activity, handler, context and database before the activity
        // stops.
        if (serverSyncThread != null && serverSyncThread!!.isRunning) {
            SEMAPHORE.drainPermits()
            serverSyncThread!!.init(null, null, null, null, false, false, null)
        }
        super.onStop()
    }

    /**
     * Only disabling has an effect here: focus moves to the divider and away from any focused
     * input. Enabling is left to the update listeners fired alongside.
     */
    fun updateEnableState(enableUi: Boolean) {
        if (!enableUi) {
            val divider: View? = findViewById(R.id.serverLoginDivider)
            divider?.requestFocus()
        }
    }

    @SuppressLint("WrongConstant")
    private fun hideKeyboard() {
        if (!isFinishing) {
            val pager: ViewPager2? = findViewById(R.id.pager)
            KeyboardUtil.hideKeyboard(this, pager)
        }
    }

    /**
     * Returns silently while no login data exists. Otherwise GUI values are pulled into loginData
     * first, so the checks below see what the user typed. A blank email or password shows a short
     * snackbar and stops.
     */
    fun pressedEmailLoginButton(view: View) {
        hideKeyboard()
        val loginData = loginData ?: return
        fireTransferEvent(loginData)
        if (loginData.email.isNullOrBlank()) {
            SnackbarManager.show(
                with(Snackbar.with(this as? Context)) {
                    type(SnackbarType.MULTI_LINE)
                    text(R.string.init_server_login_error_invalid_name)
                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    animation(true)
                },
                this as? Activity
            )
            return
        }
        if (loginData.password.isNullOrBlank()) {
            SnackbarManager.show(
                with(Snackbar.with(this as? Context)) {
                    type(SnackbarType.MULTI_LINE)
                    text(R.string.init_server_login_error_invalid_password)
                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    animation(true)
                },
                this as? Activity
            )
            return
        }
        // Switching to EMAIL clears the Google account id and token, so the change check compares
        // by email. isTokenRetry is reset because this is a new login.
        loginData.authMode = UserAuthenticationMode.EMAIL
        loginData.accountId = null
        loginData.token = null
        isTokenRetry = false
        checkForLoginChangeAndPerformLogin(loginData)
    }

    /**
     * The credential request runs on the IO dispatcher. Both the success and the failure path wait
     * until the activity is resumed and then touch the UI on the main thread. A result that
     * arrives while the activity is paused is therefore applied only after the next onResume.
     */
    override fun pressedGoogleLoginButton(view: View?) {
        if (isFinishing) {
            return
        }
        cancelSnackbar()
        isTokenRetry = false
        val webClientId = getString(R.string.server_client_id)
        // Builds the explicit sign-in request using the server client id from resources;
        // handleSignIn processes whatever credential comes back.
        val signInOption = GetSignInWithGoogleOption.Builder(webClientId).build()
        val credentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()
        lifecycleScope.launch(Dispatchers.IO) {
            val credentialManager = CredentialManager.create(this@AbstractLoginActivity)
            try {
                val result = credentialManager.getCredential(
                    context = this@AbstractLoginActivity,
                    request = credentialRequest,
                )
                waitUntilResumed()
                withContext(Dispatchers.Main) {
                    handleSignIn(result)
                }
            } catch (e: GetCredentialException) {
                Log.e(TAG, "Unable to sign in (5), failed to get credential", e)
                waitUntilResumed()
                withContext(Dispatchers.Main) {
                    SnackbarManager.show(
                        with(Snackbar.with(this@AbstractLoginActivity as? Context)) {
                            type(SnackbarType.MULTI_LINE)
                            text(R.string.init_server_login_error_no_google_signin)
                            duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            animation(true)
                        },
                        this@AbstractLoginActivity as? Activity
                    )
                    // The failure path re-enables the UI for all listeners, because no login will
                    // follow.
                    fireUpdateEnableStateEvent(true)
                }
            }
        }
    }

    @Suppress("LocalVariableName")
    fun renewTokenAndRetryLogin() {
        val this_ = this
        val loginData = loginData
        if (loginData != null) {
            val authMode = loginData.authMode
            if (UserAuthenticationMode.GOOGLE === authMode) {
                if (isFinishing) {
                    return
                }
                isTokenRetry = true
                cancelSnackbar()
                val webClientId = getString(R.string.server_client_id)
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(webClientId)
                    .setFilterByAuthorizedAccounts(true)
                    .build()
                val credentialRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()
                lifecycleScope.launch(Dispatchers.IO) {
                    val credentialManager = CredentialManager.create(this_)
                    try {
                        val result = credentialManager.getCredential(
                            context = this_,
                            request = credentialRequest,
                        )
                        waitUntilResumed()
                        withContext(Dispatchers.Main) {
                            handleSignIn(result)
                        }
                    } catch (e: GetCredentialException) {
                        Log.e(TAG, "Unable to sign in (4), failed to get credential", e)
                        waitUntilResumed()
                        withContext(Dispatchers.Main) {
                            SnackbarManager.show(
                                with(Snackbar.with(this_ as? Context)) {
                                    type(SnackbarType.MULTI_LINE)
                                    text(R.string.init_server_login_error_no_google_signin)
                                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    animation(true)
                                },
                                this_ as? Activity
                            )
                            fireUpdateEnableStateEvent(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the deferred that is current at the time of the call. It returns at once while resumed
     * and otherwise suspends until onResume completes that deferred.
     */
    private suspend fun waitUntilResumed() {
        if (!isActivityResumed) {
            activityResumedDeferred.await()
        }
    }

    /**
     * Rewrites ids that end in the listed alternate domain to the other domain. The substring cuts
     * exactly the length of the old domain, keeping everything up to and including "@", and then
     * appends the new domain. All other ids pass through unchanged.
     */
    private fun ensureValidGoogleAccountId(accountId: String): String {
        return if (accountId.endsWith("@googlemail.com")) {
            // Keep the "@" and replace the domain
            accountId.substring(0, accountId.length - "googlemail.com".length) + "gmail.com"
        } else {
            accountId
        }
    }

    /**
     * Accepts only a CustomCredential of the Google ID token type. Every other outcome logs, shows
     * the same snackbar and re-enables the UI: a parsing failure, another custom type or a
     * non-custom credential. On success, the normalised id and the ID token are written into the
     * existing loginData with the GOOGLE mode.
     */
    internal fun handleSignIn(result: GetCredentialResponse) {
        val credential = result.credential

        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.data)
                    val userId = ensureValidGoogleAccountId(googleIdTokenCredential.id)
                    val token = googleIdTokenCredential.idToken
                    Log.d(TAG, "Signed in as $userId / ${googleIdTokenCredential.displayName}")
                    // Without login data the sign-in result is dropped, with no message and no
                    // change to the UI state.
                    val loginData = loginData ?: return
                    loginData.authMode = UserAuthenticationMode.GOOGLE
                    loginData.accountId = userId
                    loginData.token = token
                    checkForLoginChangeAndPerformLogin(loginData)
                } catch (e: GoogleIdTokenParsingException) {
                    Log.e(TAG, "Unable to sign in (1), received an invalid Google ID token response", e)
                    SnackbarManager.show(
                        with(Snackbar.with(this as? Context)) {
                            type(SnackbarType.MULTI_LINE)
                            text(R.string.init_server_login_error_no_google_signin)
                            duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            animation(true)
                        },
                        this as? Activity
                    )
                    fireUpdateEnableStateEvent(true)
                }
            } else {
                Log.e(TAG, "Unable to sign in (2), unexpected type of credential: ${credential.type}")
                SnackbarManager.show(
                    with(Snackbar.with(this as? Context)) {
                        type(SnackbarType.MULTI_LINE)
                        text(R.string.init_server_login_error_no_google_signin)
                        duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        animation(true)
                    },
                    this as? Activity
                )
                fireUpdateEnableStateEvent(true)
            }
        } else {
            Log.e(TAG, "Unable to sign in (3), unexpected type of credential: $credential")
            SnackbarManager.show(
                with(Snackbar.with(this as? Context)) {
                    type(SnackbarType.MULTI_LINE)
                    text(R.string.init_server_login_error_no_google_signin)
                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    animation(true)
                },
                this as? Activity
            )
            fireUpdateEnableStateEvent(true)
        }
    }

    /**
     * The flags clear the current task, so this activity goes away and the register activity
     * starts in a new task. The very-first-launch flag travels along under the extra name that
     * onCreate reads.
     */
    fun pressedRegisterButton(view: View) {
        val registerIntent = Intent(this, RegisterEmailAccountActivity::class.java)
        registerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        registerIntent.putExtra("extraVeryFirstAppLaunch", veryFirstAppLaunch)
        startActivity(registerIntent)
    }

    @Suppress("LocalVariableName")
    fun pressedResetPasswordButton(view: View) {
        val this_ = this
        val emailEditText: EditText? = findViewById(R.id.emailEmailEditText)
        // The email is read directly from the R.id.emailEmailEditText field, not from loginData.
        // It is trimmed, required and then validated.
        val emailString = emailEditText?.text?.toString()?.trim()
        if (emailString.isNullOrBlank()) {
            SnackbarManager.show(
                with(Snackbar.with(this_ as? Context)) {
                    type(SnackbarType.MULTI_LINE)
                    text(R.string.register_email_account_error_email_missing)
                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    animation(true)
                },
                this_ as? Activity
            )
            return
        }
        if (!EmailUtil.isValidEmailAddress(emailString)) {
            SnackbarManager.show(
                with(Snackbar.with(this_ as? Context)) {
                    type(SnackbarType.MULTI_LINE)
                    text(R.string.register_email_account_error_email_invalid)
                    duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    animation(true)
                },
                this_ as? Activity
            )
            return
        }
        // The UI stays disabled until the callback reports back, and every callback path
        // re-enables it.
        fireUpdateEnableStateEvent(enableUi = false)

        // Register callback:
        val callback = object : IDataAccessCallback<Boolean> {

            override fun callOnSuccessFromUiThread() = true

            override fun onSuccess(success: Boolean?) {
                fireUpdateEnableStateEvent(enableUi = true)
                // Only an explicit true counts as success; null and false both show the error
                // dialog. The three-argument onClick passes the dialog keys 1055 and 1056 on to
                // the base class.
                if (java.lang.Boolean.TRUE == success) {
                    // Success:
                    val errorDialogFragment = InfoDialogFragment()
                    val bundle = Bundle()
                    bundle.putLong("callerKey", 1055L)
                    bundle.putString(
                        "titleString",
                        this_.getString(R.string.reset_password_success_title)
                    )
                    bundle.putString(
                        "messageString",
                        this_.getString(R.string.reset_password_success_message)
                    )
                    errorDialogFragment.arguments = bundle
                    try {
                        errorDialogFragment.show(supportFragmentManager, "1055")
                    } catch (e: RuntimeException) {
                        Log.e(TAG, "Display of info dialog failed.", e)
                    }
                } else {
                    // Error:
                    val errorDialogFragment = AbstractCalneNiaActivity.ErrorDialogFragment()
                    val bundle = Bundle()
                    bundle.putLong("callerKey", 1056L)
                    bundle.putString(
                        "titleString",
                        this_.getString(R.string.reset_password_error_title)
                    )
                    bundle.putString(
                        "messageString",
                        this_.getString(R.string.reset_password_error_message)
                    )
                    errorDialogFragment.arguments = bundle
                    try {
                        errorDialogFragment.show(supportFragmentManager, "1056")
                    } catch (e: RuntimeException) {
                        Log.e(TAG, "Display of error dialog failed.", e)
                    }
                }
            }

            override fun onFailure(error: IDataAccessError) {
                handleDataAccessError(error)
                fireUpdateEnableStateEvent(enableUi = true)
            }

            override fun onCancelled() {
                fireUpdateEnableStateEvent(enableUi = true)
            }
        }

        // Only in the WORLD edition is dataAccess cast to IWorldPublicDataAccess and asked for the
        // reset. Other editions just re-enable the UI, with no request and no message.
        if (CcnfEdition.WORLD === appContext.edition) {
            val worldPublicDataAccess = (appContext.dataAccess as IWorldPublicDataAccess)
            worldPublicDataAccess.resetEmailAccountPassword(this_, callback, emailString)
        } else {
            fireUpdateEnableStateEvent(enableUi = true)
        }
    }

    /**
     * This is an open hook; the base class does nothing.
     */
    open fun pressedOfflineButton() {
    }

    private fun needAcceptanceOfTermsOfService(): Boolean {
        return appContext.preferences.getAcceptedTermsOfServiceRevisionGeneral(this) < 1
    }

    @Suppress("LocalVariableName")
    private fun checkForLoginChangeAndPerformLogin(theLoginData: WorldLoginData) {
        val this_ = this
        WorldAuthenticator.fetchAuthToken(
            this,
            {
                // If either side has no auth mode, there is nothing to compare, so the login
                // proceeds as the same user.
                if (it.authMode == null || theLoginData.authMode == null) {
                    // No auth mode on one side: perform login without asking.
                    tempLoginDataDuringChange = null
                    performLogin(
                        theLoginData = theLoginData,
                        saveLoginData = true,
                        forceInsert = false,
                        changedUser = false,
                    )
                    return@fetchAuthToken
                } else if (it.authMode == theLoginData.authMode) {
                    if (UserAuthenticationMode.EMAIL === theLoginData.authMode) {
                        // A differing email, or a null email on either side, falls through to the
                        // change handling below.
                        if (it.email != null && theLoginData.email != null && it.email == theLoginData.email) {
                            tempLoginDataDuringChange = null
                            performLogin(
                                theLoginData = theLoginData,
                                saveLoginData = true,
                                forceInsert = false,
                                changedUser = false,
                            )
                            return@fetchAuthToken
                        }
                    } else {
                        if (it.accountId != null && theLoginData.accountId != null) {
                            if (it.accountId == theLoginData.accountId) {
                                tempLoginDataDuringChange = null
                                performLogin(
                                    theLoginData = theLoginData,
                                    saveLoginData = true,
                                    forceInsert = false,
                                    changedUser = false,
                                )
                                return@fetchAuthToken
                            } else if (!it.accountId!!.contains("@") && theLoginData.accountId!!.contains(
                                    "@"
                                )
                            ) {
                                // New Google login data replaces old login data
                                // without email address silently, without
                                // asking the user.
                                tempLoginDataDuringChange = null
                                performLogin(
                                    theLoginData = theLoginData,
                                    saveLoginData = true,
                                    forceInsert = false,
                                    changedUser = false,
                                )
                                return@fetchAuthToken
                            }
                        }
                    }
                }
                // The pending data waits in tempLoginDataDuringChange until onClick consumes it
                // for key 1057. If the dialog cannot be shown, the failure is only logged and no
                // login happens.
                if (appContext.preferences.doLoginUserChangeNotification(this_)) {
                    tempLoginDataDuringChange = theLoginData
                    val checkBoxDialogFragment = CheckBoxDialogFragment()
                    val bundle = Bundle()
                    bundle.putLong("callerKey", 1057L)
                    bundle.putString(
                        "titleString",
                        getString(R.string.init_server_login_change_login_title)
                    )
                    bundle.putString(
                        "messageString",
                        getString(R.string.init_server_login_change_login_text)
                    )
                    bundle.putString(
                        "checkBoxText",
                        getString(R.string.init_server_login_change_login_hint)
                    )
                    bundle.putBoolean("setCheckBox", false)
                    bundle.putBoolean("yesNoDialog", true)
                    checkBoxDialogFragment.arguments = bundle
                    try {
                        checkBoxDialogFragment.show(supportFragmentManager, "1057")
                    } catch (e: RuntimeException) {
                        Log.e(TAG, "Display of dialog failed.", e)
                    }
                } else {
                    veryFirstAppLaunch = false
                    tempLoginDataDuringChange = null
                    performLogin(
                        theLoginData = theLoginData,
                        saveLoginData = true,
                        forceInsert = false,
                        changedUser = true,
                    )
                }
            },
            {
                // If the stored account cannot be fetched, there is nothing to compare against, so
                // the login proceeds as an unchanged user.
                tempLoginDataDuringChange = null
                performLogin(
                    theLoginData = theLoginData,
                    saveLoginData = true,
                    forceInsert = false,
                    changedUser = false,
                )
            },
        )
    }

    /**
     * Tells subclasses whether the current Google sign-in came from renewTokenAndRetryLogin. Both
     * login buttons reset it to false.
     */
    protected fun isTokenRetry(): Boolean {
        return this.isTokenRetry
    }

    fun setIsTokenRetry(mode: Boolean) {
        isTokenRetry = mode
    }

    protected fun getVeryFirstAppLaunch(): Boolean {
        return veryFirstAppLaunch
    }

    protected fun setVeryFirstAppLaunch(veryFirstAppLaunch: Boolean) {
        this.veryFirstAppLaunch = veryFirstAppLaunch
    }

    /**
     * Called by performLogin only when no sync thread exists or the existing one is not running.
     * The new thread receives SEMAPHORE and is started immediately.
     */
    protected abstract fun createServerSyncThread(
        activity: AbstractCalneNiaActivity<out ICcnfAppContext>,
        handler: Handler?,
        appContext: ICcnfAppContext,
        db: ICcnfDatabase,
        semaphore: Semaphore?,
        cleanCachedFoods: Boolean,
        forceInsert: Boolean,
        changedUser: Boolean
    ): IServerSyncThread

    /**
     * Shows the start text and selects the tab for the auth mode. It then disables the UI and
     * publishes the data to appContext before opening the database. The stored account is replaced
     * only when saveLoginData is true and the data is Google or has a non-empty email.
     */
    private fun performLogin(
        theLoginData: WorldLoginData,
        saveLoginData: Boolean,
        forceInsert: Boolean,
        changedUser: Boolean
    ) {
        val initTextView: TextView? = findViewById(R.id.initTextViewBottom)
        initTextView?.setText(R.string.init_textview_bottom)
        val authMode = theLoginData.authMode
        val pager: ViewPager2? = findViewById(R.id.pager)
        if (pager != null && authMode != null) {
            pager.currentItem =
                if (authMode == UserAuthenticationMode.EMAIL) INDEX_EMAIL else INDEX_GOOGLE
        }
        fireUpdateEnableStateEvent(enableUi = false)
        appContext.setLoginData(theLoginData)
        if (saveLoginData && theLoginData.authMode != null && (theLoginData.authMode == UserAuthenticationMode.GOOGLE || !theLoginData.email.isNullOrEmpty())) {
            try {
                WorldAuthenticator.removeAccount(this)
                WorldAuthenticator.saveLogin(this, theLoginData)
            } catch (e: SecurityException) {
                Log.e(TAG, "addAccount or deleteAccount failed", e)
            }
        }

        @Suppress("LocalVariableName")
        val this_ = this

        appContext.dataAccess.getInternalDatabaseAccess(
            activity = this,
            callback = object : IDataAccessCallback<ICcnfDatabase> {

                override fun callOnSuccessFromUiThread() = true

                override fun onSuccess(result: ICcnfDatabase?) {
                    // A null database aborts the login and re-enables the UI. So does a null
                    // initHandler, which stays null until onResume's database callback has run, or
                    // when createThreadHandler returned null.
                    if (result == null) {
                        fireUpdateEnableStateEvent(enableUi = true)
                        return
                    }

                    if (initHandler == null) {
                        fireUpdateEnableStateEvent(enableUi = true)
                        return
                    }

                    // The permit is refilled first, so an existing thread is re-initialised with
                    // one permit available. That thread receives the new parameters whether or not
                    // it is running.
                    if (SEMAPHORE.availablePermits() == 0) {
                        SEMAPHORE.release()
                    }

                    if (serverSyncThread != null) {
                        serverSyncThread!!.init(
                            activity = this_,
                            handler = initHandler,
                            appContext = appContext,
                            db = result,
                            cleanCachedFoods = cleanCachedFoods,
                            forceInsert = forceInsert,
                            changedUser = changedUser,
                        )
                    }
                    // A new thread is started only when none is running. The permit count goes
                    // from 1, to 0 after the drain, then the thread starts, then back to 1 after
                    // the release. The thread is therefore started while no permit is available.
                    if (serverSyncThread == null || !serverSyncThread!!.isRunning) {
                        SEMAPHORE.drainPermits()
                        serverSyncThread = createServerSyncThread(
                            activity = this_,
                            handler = initHandler!!,
                            appContext = appContext as ICcnfAppContext,
                            db = result,
                            cleanCachedFoods = cleanCachedFoods,
                            forceInsert = forceInsert,
                            changedUser = changedUser,
                            semaphore = SEMAPHORE,
                        ).also {
                            it.start()
                        }
                        SEMAPHORE.release()
                    }
                }

                override fun onFailure(error: IDataAccessError) {
                    handleDataAccessError(error)
                    fireUpdateEnableStateEvent(enableUi = true)
                }

                override fun onCancelled() {
                    fireUpdateEnableStateEvent(enableUi = true)
                }
            },
        )
    }

    /**
     * Called on each resume after the handler is recreated. It refills the permit and then either
     * shows the waiting text, when no thread exists yet, or re-initialises the existing thread
     * with this activity and the new handler.
     */
    private fun startOrRestartInitThread(db: ICcnfDatabase) {
        if (SEMAPHORE.availablePermits() == 0) {
            SEMAPHORE.release()
        }
        if (serverSyncThread == null) {
            // No sync thread has been started yet
            val initTextView: TextView? = findViewById(R.id.initTextViewBottom)
            if (initTextView != null) {
                initTextView.setText(R.string.init_server_login_step_wait)
            }
        } else {
            // Unlike performLogin, this passes changedUser as null and forceInsert as false. This
            // re-attaches the thread without starting a new login.
            serverSyncThread!!.init(
                activity = this,
                handler = initHandler,
                appContext = appContext,
                db = db,
                cleanCachedFoods = cleanCachedFoods,
                forceInsert = false,
                changedUser = null,
            )
            // A running thread keeps the UI disabled. A stopped one leaves the waiting text for
            // the next login.
            if (serverSyncThread!!.isRunning) {
                fireUpdateEnableStateEvent(enableUi = false)
            } else {
                val initTextView: TextView? = findViewById(R.id.initTextViewBottom)
                initTextView?.setText(R.string.init_server_login_step_wait)
            }
        }
    }

    override fun addUpdateListener(listener: IUpdateEnableStateListener) {
        updateListenerManager.addListener(listener)
    }

    override fun removeUpdateListener(listener: IUpdateEnableStateListener) {
        updateListenerManager.removeListener(listener)
    }

    /**
     * On the main thread the update runs synchronously. From any other thread it is posted to the
     * main looper, so the view lookup in updateEnableState and the listener calls always run on
     * the UI thread.
     */
    fun fireUpdateEnableStateEvent(enableUi: Boolean) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            updateEnableState(enableUi)
            updateListenerManager.fireEvent(enableUi)
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                updateEnableState(enableUi)
                updateListenerManager.fireEvent(enableUi)
            }
        }
    }

    override fun updateEnableStateNavDrawerRows() {
    }

    override fun updateNavDrawerCounters() {
    }

    override fun addTransferListener(listener: ITransferLoginDataListener) {
        transferListenerManager.addListener(listener)
    }

    override fun removeTransferListener(listener: ITransferLoginDataListener) {
        transferListenerManager.removeListener(listener)
    }

    private fun fireTransferEvent(loginData: WorldLoginData) {
        transferListenerManager.fireEvent(loginData)
    }

    /**
     * A new listener immediately receives the current login data, so a fragment attached after
     * continueAfterLogin still shows the values.
     */
    override fun addDisplayValuesListener(listener: IUpdateValuesListener) {
        displayValuesListenerManager.addListener(listener)
        val currentLoginData = loginData
        if (currentLoginData != null) {
            listener.updateValues(currentLoginData)
        }
    }

    override fun removeDisplayValuesListener(listener: IUpdateValuesListener) {
        displayValuesListenerManager.removeListener(listener)
    }

    /**
     * Uses the same main-thread dispatch as fireUpdateEnableStateEvent.
     */
    private fun fireDisplayValuesEvent(loginData: WorldLoginData) {
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            displayValuesListenerManager.fireEvent(loginData)
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { displayValuesListenerManager.fireEvent(loginData) }
        }
    }

    /**
     * Handles the change-of-user dialog, key 1057. A checked box (data true) turns the change
     * notification off for future logins. The pending data is consumed on any button, but only the
     * positive button logs in as a changed user. Other keys and non-Boolean data are ignored.
     */
    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int, data: Any) {
        if (callerKey == 1057L && data is Boolean) {
            if (data) {
                appContext.preferences.setLoginUserChangeNotification(this, false)
            }
            val theLoginData = tempLoginDataDuringChange
            if (theLoginData != null) {
                tempLoginDataDuringChange = null
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Case "Yes"
                    veryFirstAppLaunch = false
                    performLogin(
                        theLoginData = theLoginData,
                        saveLoginData = true,
                        forceInsert = false,
                        changedUser = true,
                    )
                }
            }
        }
    }

    /**
     * Key 1058 with the positive button repeats the login with forceInsert true, using the current
     * loginData. Every other combination goes to the base class, including key 1058 with any other
     * button.
     */
    override fun onClick(callerKey: Long, dialog: DialogInterface, which: Int) {
        if (callerKey == 1058L
            && which == DialogInterface.BUTTON_POSITIVE
        ) {
            // Case "Yes"
            val theLoginData = loginData ?: return
            performLogin(
                theLoginData = theLoginData,
                saveLoginData = true,
                forceInsert = true,
                changedUser = true,
            )
        } else {
            super.onClick(callerKey, dialog, which)
        }
    }

    /**
     * Re-enables the UI and names the given mode using the tab label strings; a null mode uses
     * R.string.display_unknown_food_name. It then asks through dialog 1058 whether to force the
     * insert, and onClick handles the answer.
     */
    fun similarAccountDetected(authModeId: Int) {
        fireUpdateEnableStateEvent(enableUi = true)
        val authMode = UserAuthenticationMode.getModeForId(authModeId)
        val authModeString = when (authMode) {
            null -> getString(R.string.display_unknown_food_name)

            UserAuthenticationMode.EMAIL -> getString(R.string.init_server_login_tab_email)

            UserAuthenticationMode.GOOGLE -> getString(R.string.init_server_login_tab_google)

            UserAuthenticationMode.FACEBOOK -> getString(R.string.init_server_login_tab_facebook)

            UserAuthenticationMode.AMAZON -> getString(R.string.init_server_login_tab_amazon)
        }
        val alertDialogFragment = AlertYesNoDialogFragment()
        val bundle = Bundle()
        bundle.putLong("callerKey", 1058L)
        bundle.putString("titleString", getString(R.string.register_email_account_force_insert_title))
        bundle.putString(
            "messageString",
            getString(R.string.register_email_account_force_insert_message, authModeString),
        )
        alertDialogFragment.arguments = bundle
        try {
            alertDialogFragment.show(supportFragmentManager, "1058")
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of force insert user confirmation dialog failed", e)
        }
    }

    /**
     * Forwards the first event parameter when it is a WorldLoginData. A missing or differently
     * typed parameter skips the listener.
     */
    private class DisplayValuesListenerManager : AbstractListenerManager<IUpdateValuesListener>() {

        override fun fireEvent(
            listener: IUpdateValuesListener,
            vararg additionalParameters: Any?
        ) {
            val data: WorldLoginData? = if (additionalParameters.isNotEmpty()) {
                additionalParameters[0] as? WorldLoginData
            } else {
                null
            }
            if (data != null) {
                listener.updateValues(data)
            }
        }
    }

    /**
     * Uses the same parameter extraction as DisplayValuesListenerManager, but asks each listener
     * to copy its GUI values into the data.
     */
    private class TransferListenerManager :
        AbstractListenerManager<ITransferLoginDataListener>(false, false, false) {

        override fun fireEvent(
            listener: ITransferLoginDataListener,
            vararg additionalParameters: Any?
        ) {
            val data: WorldLoginData? = if (additionalParameters.isNotEmpty()) {
                additionalParameters[0] as? WorldLoginData
            } else {
                null
            }
            if (data != null) {
                listener.transferGuiValues(data)
            }
        }
    }

    /**
     * A Boolean first parameter is passed through as is. Any other value, or no parameter at all,
     * counts as enabled, so a String argument yields true.
     */
    private class UpdateListenerManager : AbstractListenerManager<IUpdateEnableStateListener>() {

        override fun fireEvent(
            listener: IUpdateEnableStateListener,
            vararg additionalParameters: Any?
        ) {
            val active = if (additionalParameters.isNotEmpty()) {
                val value = additionalParameters[0]
                value !is Boolean || value
            } else {
                true
            }
            listener.updateEnableState(active)
        }
    }

    /**
     * This is the login data shared with the fragments. continueAfterLogin sets it, restored state
     * can replace it, and the login buttons change this same instance in place.
     */
    private var loginData: WorldLoginData? = null

    /**
     * Carried across recreation through the saved state and passed to every sync thread init and
     * creation.
     */
    private var cleanCachedFoods: Boolean = false

    private var isTokenRetry = false

    /**
     * Set in onCreate and cleared when a user change is confirmed or performed without asking.
     * Saved with the instance state.
     */
    private var veryFirstAppLaunch = false

    private var hasToSelectIndex: Boolean = false

    /**
     * Holds the login that waits for the change dialog's answer, and is null whenever no dialog is
     * pending.
     */
    private var tempLoginDataDuringChange: WorldLoginData? = null

    /**
     * Belongs to this instance only, so after recreation it is null. startOrRestartInitThread then
     * shows the waiting text, and the next performLogin creates a new thread.
     */
    private var serverSyncThread: IServerSyncThread? = null

    /**
     * Recreated on every resume from createThreadHandler, and performLogin requires it to be
     * non-null.
     */
    private var initHandler: Handler? = null

    /**
     * Is the very first time that the server login fragment is shown?
     * (relevant when the activity is restarted by the system)
     */
    private var firstDisplayOfServerLoginFragment = true

    private val transferListenerManager = TransferListenerManager()

    private val updateListenerManager = UpdateListenerManager()

    private val displayValuesListenerManager = DisplayValuesListenerManager()

    /**
     * The page order must match INDEX_GOOGLE, INDEX_EMAIL and the tab labels set in onCreate.
     */
    private class SectionsStateAdapter(activity: FragmentActivity) :
        FragmentStateAdapter(activity) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> InitServerLoginGoogleFragment()
                1 -> InitServerLoginEmailFragment()
                else -> throw IllegalArgumentException("position is invalid: $position")
            }
        }
    }
}
