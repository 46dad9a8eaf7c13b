/*
 * Drives a settings screen that links the app to a health data source through GarmeRaClient and
 * keeps the stored GarmeRa config and the visible rows in step. When garmeRaActive is switched on
 * in shared preferences, onSharedPreferenceChanged clears cached data and calls
 * GarmeRaClient.connect with this fragment as the ConnectionCallback. connectionSuccessful or
 * connectionFailed then writes the active flag and sync dates back and refreshes the rows.
 * updateEnableState derives each row's enabled state from the stored config, and
 * updateVisibilityStateInstallation picks between the install row and the active checkbox. The
 * change listener is registered in onResume and removed in onPause, so preference edits are only
 * handled while the fragment is resumed.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.os.bundleOf
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import app.garmera.ConnectionCallback
import app.garmera.GarmeRaClient

import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType

import java.util.Date

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.AlertYesNoDialogFragment
import org.calnenia.android.common.app.DatePickerDialogFragment
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult

/**
 * Preferences fragment for Google Health.
 */
class GarmeRaPrefsFragment : PrefsFragment(), ConnectionCallback {
    
    private fun getGarmeRaPrefsActivity(): GarmeRaPrefsActivity? {
        // The nullable cast lets a missing activity through as null, but an attached activity of
        // any other type throws ClassCastException.
        return getActivity() as GarmeRaPrefsActivity?
    }
    
    /**
     * Reads the config fresh on each call and sets every GarmeRa row from it, so it can be called
     * after any change. It is also passed as the completion callback to
     * GarmeRaConfigChangeHelper.performHealthSync.
     */
    private fun updateEnableState(): Void? {
        val activity = getGarmeRaPrefsActivity()
        if (activity != null && !activity.isFinishing()) {
            // Install and checkbox visibility is refreshed first, so this method also covers the
            // cases that only need a visibility update.
            updateVisibilityStateInstallation()
            
            val garmeRaConfig = activity.getAppContext().getPreferences().getGarmeRaConfig(activity)
            val isActive = garmeRaConfig.active
            
            val minSyncDatePreference = findPreference<Preference>("garmeRaMinSyncDate")
            if (minSyncDatePreference != null) {
                val minSyncDate = garmeRaConfig.minSyncDate
                // With no minimum date set, the summary is blank. Otherwise the date is shown in
                // the device's long date format for the current locale.
                if (minSyncDate == null) {
                    minSyncDatePreference.setSummary("")
                } else {
                    minSyncDatePreference.setSummary(DateFormat.getLongDateFormat(activity).format(minSyncDate.toDate()))
                }
                minSyncDatePreference.setEnabled(isActive)
            }
            
            val syncPreference = findPreference<Preference>("garmeRaSync")
            if (syncPreference != null) {
                syncPreference.setEnabled(isActive)
            }
            val readWeightsPreference = findPreference<Preference>("garmeRaReadWeightsActive")
            if (readWeightsPreference != null) {
                readWeightsPreference.setEnabled(isActive)
            }
            val readTrainingsPreference = findPreference<Preference>("garmeRaReadTrainingsActive")
            if (readTrainingsPreference != null) {
                readTrainingsPreference.setEnabled(isActive)
            }
            val ignoreTrainingWithoutEnergyPreference = findPreference<Preference>("garmeRaTrainingsIgnoreWithoutEnergy")
            if (ignoreTrainingWithoutEnergyPreference != null) {
                // The two trainings options need both flags. For example, active=true with
                // readTrainingsActive=false leaves this row and the cache time span row disabled.
                ignoreTrainingWithoutEnergyPreference.setEnabled(isActive && garmeRaConfig.readTrainingsActive)
            }
            val dbCacheTimeSpanPreference = findPreference<Preference>("garmeRaDbCacheTimeSpan")
            if (dbCacheTimeSpanPreference != null) {
                dbCacheTimeSpanPreference.setEnabled(isActive && garmeRaConfig.readTrainingsActive)
            }
        }
        return null
    }
    
    /**
     * Decides whether the user is offered the install row or the on/off checkbox, based on
     * GarmeRaClient.isHealthConnectAvailable.
     */
    private fun updateVisibilityStateInstallation() {
        val activity = getGarmeRaPrefsActivity()
        if (activity != null && !activity.isFinishing()) {
            val installPreference = findPreference<Preference>("garmeRaInstall")
            val garmeRaActivePreference = findPreference<CheckBoxPreference>("garmeRaActive")
            // Both rows must exist in the inflated XML. If either is missing, visibility is left
            // as the XML defines it.
            if (installPreference != null && garmeRaActivePreference != null) {
                val isHealthConnectAvailable = GarmeRaClient.isHealthConnectAvailable(activity)
                if (!isHealthConnectAvailable) {
                    val garmeRaConfig = activity.getAppContext().getPreferences().getGarmeRaConfig(activity)
                    val isActive = garmeRaConfig.active
                    installPreference.setVisible(true)
                    // When the service is unavailable the checkbox stays visible only if GarmeRa
                    // is already active, so it can still be switched off. With active=false, only
                    // the install row shows.
                    garmeRaActivePreference.setVisible(isActive)
                } else {
                    installPreference.setVisible(false)
                    garmeRaActivePreference.setVisible(true)
                }
            }
        }
    }
    
    /**
     * Called by GarmeRaClient after a failed connect. It rolls back both the stored flag and the
     * checkbox so the screen never shows an active state that has no connection.
     */
    override fun connectionFailed() {
        val activity = getGarmeRaPrefsActivity()
        if (activity != null && !activity.isFinishing()) {
            
            val preferences = activity.getAppContext().getPreferences()
            val garmeRaConfig = preferences.getGarmeRaConfig(activity)
            
            // The stored flag is only written when it is actually set, which avoids an unneeded
            // preference write.
            if (garmeRaConfig.active) {
                preferences.setGarmeRaActive(activity, false)
            }
            
            val pref: CheckBoxPreference? = findPreference("garmeRaActive")
            if (pref != null) {
                pref.setChecked(false)
            }
            
            updateEnableState()
        }
    }
    
    override fun connectionSuccessful() {
        val activity = getGarmeRaPrefsActivity()
        if (activity != null && !activity.isFinishing()) {
            
            val preferences = activity.getAppContext().getPreferences()
            // The config is read before the flag is written, so the checks below see the values
            // from before this success.
            val garmeRaConfig = preferences.getGarmeRaConfig(activity)
            
            if (!garmeRaConfig.active) {
                preferences.setGarmeRaActive(activity, true)
                
                val pref: CheckBoxPreference? = findPreference("garmeRaActive")
                if (pref != null) {
                    pref.setChecked(true)
                }
            }
            
            // A first successful connection with no minimum date gets a fresh DateNoTime as its
            // starting point. An existing date is kept.
            if (garmeRaConfig.minSyncDate == null) {
                preferences.setGarmeRaMinSyncDate(activity, DateNoTime().toDate())
            }
            // The last weights sync date is reset and cached body weights are dropped on every
            // successful connection, not only the first.
            preferences.setGarmeRaLastWeightsSyncDate(activity, null)
            activity.getAppContext().getDataAccess().clearBodyWeightCache()
            
            updateEnableState()
        }
    }
    
    override fun getPrefsXmlId(): Int {
        return R.xml.google_health_prefs
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        devLog(TAG, "onCreate")
        
        // If there is no usable activity at creation, no click handlers are attached and the rows
        // stay inert.
        val activity = getGarmeRaPrefsActivity()
        if (activity == null || activity.isFinishing()) {
            return
        }
        
        val minSyncDatePreference: Preference? = findPreference("garmeRaMinSyncDate")
        if (minSyncDatePreference != null) {
            minSyncDatePreference.setOnPreferenceClickListener { preference: Preference? ->
                val prefsActivity = getGarmeRaPrefsActivity()
                if (prefsActivity == null || prefsActivity.isFinishing()) {
                    return@setOnPreferenceClickListener false
                }
                
                // Any snackbar still showing is dismissed before the dialog opens.
                prefsActivity.cancelSnackbar()
                
                val arguments = Bundle()
                // The same number is used as the callerKey argument and, as a string, as the
                // fragment tag. The delete and diagnosis dialogs below follow the same pattern.
                arguments.putLong("callerKey", 1100L)
                arguments.putString("titleString", getString(R.string.prefs_datasources_google_health_title))
                arguments.putString("messageString", getString(R.string.prefs_google_health_minsyncdate_warning))
                
                val alertDialogFragment = InfoDialogFragment()
                alertDialogFragment.setArguments(arguments)
                try {
                    alertDialogFragment.show(prefsActivity.getSupportFragmentManager(), "1100")
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Display of info dialog failed.", e)
                }
                return@setOnPreferenceClickListener true
            }
        }
        
        val syncPreference: Preference? = findPreference("garmeRaSync")
        if (syncPreference != null) {
            syncPreference.setOnPreferenceClickListener { preference: Preference? ->
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }
                
                // The manual sync asks for both trainings and the weight diary and sets no
                // explicit start or end date.
                val syncConfig = ServerSyncConfig()
                syncConfig.syncTrainings = true
                syncConfig.syncWeightDiary = true
                syncConfig.startDate = null
                syncConfig.endDate = null
                
                val syncManager = activity.getAppContext().getServerSyncManager()
                val callback = IServerSyncCallback { result ->
                    if (activity.isFinishing()) {
                        return@IServerSyncCallback
                    }
                    // The DietAssi success check runs after both SUCCESS and FAILURE. Any other
                    // result skips it.
                    if (ServerSyncResult.SUCCESS == result || ServerSyncResult.FAILURE == result) {
                        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(activity)
                    }
                }
                val applicationDelegate = CalneNiaStaticApplication.getInstance(activity.getApplication(), activity).getApplicationDelegate()
                syncManager.performServerSync(applicationDelegate, activity, activity.getAppContext(), callback, syncConfig)
                
                return@setOnPreferenceClickListener true
            }
        }
        
        val faqsPreference = findPreference<Preference>("garmeRaFaqs")
        if (faqsPreference != null) {
            faqsPreference.setOnPreferenceClickListener {
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }
                
                try {
                    val faqUrl: String = activity.getString(R.string.prefs_google_health_faq_url)
                    val uri: Uri = Uri.parse(faqUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The browser is started as a new task. A missing browser and a
                    // SecurityException each show a short multi-line snackbar with a different
                    // error text instead of crashing.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val sbar: Snackbar = Snackbar
                        .with(activity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(org.calnenia.android.common.R.string.error_nobrowser)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true)
                    SnackbarManager.show(sbar, activity)
                } catch (e: SecurityException) {
                    val sbar: Snackbar = Snackbar
                        .with(activity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(org.calnenia.android.common.R.string.error_browser_security)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true)
                    SnackbarManager.show(sbar, activity)
                }
                true
            }
        }
        
        val installPreference = findPreference<Preference>("garmeRaInstall")
        if (installPreference != null) {
            installPreference.setOnPreferenceClickListener {
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }

                val intent = Intent(Intent.ACTION_VIEW)
                // The intent is tied to the store app's package, so nothing else can handle it. If
                // that app is absent, the error is only logged and the user gets no message.
                intent.setPackage("com.android.vending")
                intent.setData(Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding"))
                intent.putExtra("overlay", true)
                intent.putExtra("callerId", activity.getApplicationContext().getPackageName())
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, "Store app not available", e)
                }

                true
            }
        }
        
        val deleteAllWeightsPreference = findPreference<Preference>("garmeRaDeleteAllWeights")
        if (deleteAllWeightsPreference != null) {
            deleteAllWeightsPreference.setOnPreferenceClickListener {
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }
                // This handler only shows a yes/no confirmation. No data is deleted in this
                // method.
                val arguments: Bundle = bundleOf(
                    "callerKey" to 1137L,
                    "titleString" to getString(R.string.prefs_google_health_delete_all_weights_title),
                    "messageString" to getString(R.string.prefs_google_health_delete_all_weights_confirmation))
                val alertDialogFragment = AlertYesNoDialogFragment()
                alertDialogFragment.arguments = arguments
                try {
                    alertDialogFragment.show(activity.getSupportFragmentManager(), "1137")
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Display of dialog failed", e)
                }
                true
            }
        }
        
        val deleteAllTrainingsPreference = findPreference<Preference>("garmeRaDeleteAllTrainings")
        if (deleteAllTrainingsPreference != null) {
            deleteAllTrainingsPreference.setOnPreferenceClickListener {
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }
                // Same flow as the weights deletion, but with its own caller key, tag and texts
                // for trainings.
                val arguments: Bundle = bundleOf(
                    "callerKey" to 1138L,
                    "titleString" to getString(R.string.prefs_google_health_delete_all_trainings_title),
                    "messageString" to getString(R.string.prefs_google_health_delete_all_trainings_confirmation))
                val alertDialogFragment = AlertYesNoDialogFragment()
                alertDialogFragment.arguments = arguments
                try {
                    alertDialogFragment.show(activity.getSupportFragmentManager(), "1138")
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Display of dialog failed", e)
                }
                true
            }
        }
        
        val diagnosisPreference = findPreference<Preference>("garmeRaDiagnosisData")
        if (diagnosisPreference != null) {
            diagnosisPreference.setOnPreferenceClickListener {
                if (activity.isFinishing()) {
                    return@setOnPreferenceClickListener true
                }
                // The flag is set on the activity before the picker opens. The picker starts at
                // the current time, passed in milliseconds.
                activity.pickDiagnosisDate = true
                val datePickerArguments: Bundle = bundleOf("currentDate" to Date().getTime())
                val datePickerDialog = DatePickerDialogFragment()
                datePickerDialog.arguments = datePickerArguments
                try {
                    datePickerDialog.show(activity.getSupportFragmentManager(), "1141")
                } catch (e: RuntimeException) {
                    Log.e(TAG, "Display of dialog failed", e)
                }
                true
            }
        }
        
        // Visibility is set once at creation. onResume then refreshes it again through
        // updateEnableState.
        updateVisibilityStateInstallation()
    }
    
    override fun onCreateOptionsMenu2(menu: Menu, inflater: MenuInflater) {
        // The fragment's menu is inflated before the superclass handler runs.
        inflater.inflate(R.menu.google_health_prefs, menu)
        super.onCreateOptionsMenu2(menu, inflater)
    }
    
    override fun onOptionsItemSelected2(item: MenuItem): Boolean {
        val activity = getPrefsActivity()
        if (activity == null || activity.isFinishing()) {
            return false
        }
        
        // Only the mail button is handled here. Every other item goes to the superclass.
        if (item.getItemId() == R.id.mailButton) {
            activity.pressedNavDrawerMailButton(null)
            return true
        } else {
            return super.onOptionsItemSelected2(item)
        }
    }
    
    /**
     * Removes the listener added in onResume, so changes made while paused do not run the handlers
     * below.
     */
    public override fun onPause() {
        val activity: AbstractCalneNiaActivity<*>? = getGarmeRaPrefsActivity()
        if (activity != null) {
            // The nullable cast and the checks that follow let onPause run even when the app
            // context or preferences are unavailable.
            val appContext = activity.getAppContext() as ICcnfAppContext?
            if (appContext != null) {
                val preferences = appContext.getPreferences()
                preferences?.unregisterOnSharedPreferenceChangeListener(activity, this)
            }
        }
        
        super.onPause()
    }
    
    override fun onPrepareOptionsMenu2(menu: Menu) {
        super.onPrepareOptionsMenu2(menu)
        
        val activity = getPrefsActivity()
        if (activity == null || activity.isFinishing()) {
            return
        }
        
        val navDrawerOpen = activity.isNavDrawerOpen()
        
        // The sync action is always hidden on this screen, because the sync row in the list takes
        // its place.
        val syncButton = menu.findItem(R.id.syncButton)
        if (syncButton != null) {
            syncButton.setVisible(false)
        }
        val sendMailButton = menu.findItem(R.id.mailButton)
        if (sendMailButton != null) {
            // The mail button shows only while the navigation drawer is closed.
            sendMailButton.setVisible(!navDrawerOpen)
        }
    }
    
    public override fun onResume() {
        super.onResume()
        
        val activity: AbstractCalneNiaActivity<*>? = getGarmeRaPrefsActivity()
        if (activity != null) {
            val appContext: ICcnfAppContext = activity.getAppContext() as ICcnfAppContext
            val preferences = appContext.getPreferences()
            // After registering, the rows are refreshed, so edits made while the fragment was
            // paused are reflected.
            preferences.registerOnSharedPreferenceChangeListener(activity, this)
            updateEnableState()
        }
    }
    
    /**
     * Dispatches on the changed key. Only the GarmeRa keys listed here cause work, and any other
     * key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        val activity = getGarmeRaPrefsActivity()
        if (activity == null || activity.isFinishing()) {
            return
        }
        
        // A null key is what the platform reports when the whole preference file is cleared. In
        // that case the screen is closed instead of updating individual rows.
        if (key == null) {
            activity.finish()
            return
        }
        
        if ("garmeRaActive" == key) {
            // Switching on clears the last weights sync date and both caches before connecting.
            // The row update waits for connectionSuccessful or connectionFailed.
            if (sharedPreferences.getBoolean(key, false)) {
                val editor = sharedPreferences.edit()
                editor.remove("garmeRaLastWeightsSyncDate")
                editor.apply()
                activity.getAppContext().getDataAccess().clearBodyWeightCache()
                activity.getAppContext().getDataAccess().clearTrainingsCache()
                GarmeRaClient.connect(activity, activity.getAppContext(), this, null)
            } else {
                // Switching off resets the client and refreshes the rows straight away.
                GarmeRaClient.reset()
                updateEnableState()
            }
        } else if ("garmeRaReadWeightsActive" == key) {
            // Turning weight reading on forces a fresh weights read. Turning it off only updates
            // the rows.
            if (sharedPreferences.getBoolean(key, false)) {
                val editor = sharedPreferences.edit()
                editor.remove("garmeRaLastWeightsSyncDate")
                editor.apply()
                activity.getAppContext().getDataAccess().clearBodyWeightCache()
            }
            updateEnableState()
        } else if ("garmeRaMinSyncDate" == key) {
            // A new minimum date triggers a health sync through the helper, with updateEnableState
            // run afterwards to refresh the rows.
            GarmeRaConfigChangeHelper.performHealthSync(activity) { this.updateEnableState() }
        } else if ("garmeRaReadTrainingsActive" == key) {
            if (sharedPreferences.getBoolean(key, false)) {
                // Only enabling training reading clears the trainings cache. Both directions
                // update the rows, because the two trainings rows depend on this flag.
                activity.getAppContext().getDataAccess().clearTrainingsCache()
            }
            updateEnableState()
        } else if ("garmeRaTrainingsIgnoreWithoutEnergy" == key ||
                    "garmeRaDbCacheTimeSpan" == key) {
            // Changing either option only invalidates cached trainings. Neither affects which rows
            // are enabled, so no refresh is done.
            activity.getAppContext().getDataAccess().clearTrainingsCache()
        }
    }
    
    private companion object {
        
        /**
         * Log tag used for the devLog and Log.e calls above.
         */
        private const val TAG = "GarmeRaPrefsFragment"
    }
}
