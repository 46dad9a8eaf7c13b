/*
 * Moves the app's data between devices through an offline data transfer server, in either
 * direction. An upload gets a user id (or reuses the stored one), checks that the server accepts
 * an upload, opens the internal database and writes a backup zip on a background worker.
 * uploadBackup then sends a finished backup file and publishes the returned code. A download
 * resolves a user id and creation time, either from an entered code or from preferences, then
 * downloads the bytes, writes a temp zip and runs a restore worker. Each step runs through an
 * IDataAccessCallback that advances the shared progress LiveData on success, or clears it and
 * shows an error on failure, cancellation or an unexpected result.
 */
package org.calnenia.ccnf.common.gui.datatransfer

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.billing.characters.ICharacterManager
import org.calnenia.android.common.context.AppPermission
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.Util
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.backup.RestoreHandler
import org.calnenia.ccnf.common.gui.billing.PurchaseSources
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import app.util.ExternalStorageHelper
import app.backup.BackupSettings
import app.backup.BackupUtil
import backup.RestoreSettings
import app.backup.RestoreUtil
import app.bravovan.LicenseUploader
import db.BackgroundWorker
import db.RestoreWorker

/**
 * {@link Activity} for uploading and downloading data transfers.
 */
class DataTransferActivity : AbstractNavDrawerActivity() {
    
    /**
     * Progress state handed to the Compose screen; startProgress and updateProgress write it, and
     * clearProgress resets both values to 0.
     */
    private val currentStep = MutableLiveData(0)
    private val maxStep = MutableLiveData(0)
    /**
     * Holds the code returned by a successful upload. It is set only when the server's result code
     * is 0 and the returned code is not blank.
     */
    private val uploadCode = MutableLiveData<String?>()
    /**
     * Server timestamp of the transfer available for the stored user id, or null when none is
     * known. fetchDownloadAvailability sets it, a report of an unknown user clears it, and
     * restoreFromStoredCode reads it.
     */
    private val creationDate = MutableLiveData<Long?>()
    /**
     * Display form of creationDate, kept in sync by the observer registered in onCreate.
     */
    private val creationDateText = MutableLiveData<String?>()
    
    /*
     * LIFECYCLE METHODS
     */
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        devLog("DataTransferActivity", "onCreate")
        setContentView(R.layout.datatransfer_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.setTitle(R.string.prefs_datatransfer_title)
            setSupportActionBar(toolbar)
        }
    
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)

        // Recomputes the text on every change of creationDate, so setting the date to null also
        // turns the text to null through getDateText.
        creationDate.observeForever {
            creationDateText.value = getDateText(creationDate.value)
        }

        // The first intro paragraph always appears, followed by a blank line. The second paragraph
        // depends on whether the edition is FULL or any other edition.
        val introText = buildString {
            append(getString(R.string.datatransfer_intro_text1))
            append("\n\n")
            append(if (getAppContext().getEdition() == CcnfEdition.FULL)
                getString(R.string.datatransfer_intro_text2)
            else
                getString(R.string.datatransfer_intro_text3)
            )
        }

        // The PURINE edition always counts as enabled, while FULL needs the platinum pro feature
        // and every other edition is off. The shop button is enabled exactly when this is false.
        val isEnabled = when (getAppContext().getEdition()) {
            CcnfEdition.PURINE -> true
            CcnfEdition.FULL   -> getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)
            else               -> false
        }
    
        // All strings are resolved once here and passed in. If the layout has no compose
        // container, nothing is shown and no callbacks are wired.
        findViewById<ComposeView>(R.id.compose_container)?.setContent {
            ComposeScreen(
                introText             = introText,
                shopButtonText        = " ${getString(R.string.main_menu_button_billing)} ".uppercase(Locale.ROOT),
                shopButtonEnabled     = !isEnabled,
                firstRadioButtonText  = getString(R.string.datatransfer_upload_title),
                secondRadioButtonText = getString(R.string.datatransfer_download_title),
                onSelectedRadioButton = { idx -> handleRadioSelection(idx) },
                startButtonText       = getString(R.string.backup_button_start).uppercase(Locale.ROOT),
                downloadCodeText      = getString(R.string.datatransfer_download_code_text),
                availableDataTransferIntroText = getString(R.string.datatransfer_available_intro_text),
                availableDataTransferOutroText = getString(R.string.datatransfer_available_outro_text),
                enterDownloadCodeIntroText     = getString(R.string.datatransfer_enter_download_code_text),
                restoreWarningText    = getString(R.string.restore_text_intro1)
            )
        }
    }

    /*
     * PUBLIC/PROTECTED METHODS
     */

    override fun getAdMobUnitId(): String? {
        // This screen has no AdMob unit id and shows no banner ads.
        return null
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }
    
    override fun checkPurineTestPeriod(): Boolean {
        return true
    }

    /**
     * The three network permissions all share the same rationale string and pass the same true
     * flag.
     */
    override fun getLocalAppPermissions(): List<AppPermission> = listOf(
        AppPermission("android.permission.INTERNET", true, R.string.permission_internet_datatransfer),
        AppPermission("android.permission.ACCESS_NETWORK_STATE", true, R.string.permission_internet_datatransfer),
        AppPermission("android.permission.ACCESS_WIFI_STATE", true, R.string.permission_internet_datatransfer),
    )

    override fun getDateForNextActivity(): Long {
        return 0
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    /**
     * Starts a new run at step 0 of max. Later updateProgress calls in the same callback chain
     * raise only the current step.
     */
    fun startProgress(max: Int) {
        currentStep.value = 0
        maxStep.value = max
    }
    
    fun updateProgress(current: Int) {
        currentStep.value = current
    }
    
    fun clearProgress() {
        currentStep.value = 0
        maxStep.value = 0
    }
    
    /**
     * Index 1 is the second radio button, the download option. Selecting it refreshes the
     * availability info, while index 0 triggers nothing here.
     */
    private fun handleRadioSelection(radioId: Int) {
        if (radioId == 1) {
            fetchDownloadAvailability()
        }
    }
    
    private fun fetchDownloadAvailability() {

        // The old date is cleared first, so it cannot survive a missing user id, a failed request
        // or a result other than 0.
        creationDate.value = null

        val userId = getAppContext().getPreferences().getOfflineDataTransferUserId(this)
        // Without a stored user id no request is made, and creationDate stays null.
        if (userId != null) {
            getAppContext().getOfflineServerAccess()?.isDataTransferDownloadAvailableForUser(this, object: IDataAccessCallback<Pair<Int?, Long>?> {
                
                override fun onCancelled() {}
    
                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }
    
                override fun onSuccess(result: Pair<Int?, Long>?) {
                    // A result code of 0 stores the creation time from the second element, and 2
                    // forgets the stored user id. Any other code, or a null result, leaves
                    // creationDate null.
                    when (result?.first) {
                        0 -> {
                            creationDate.value = result.second
                        }
                        2 -> {
                            getAppContext().getPreferences().setOfflineDataTransferUserId(this@DataTransferActivity, null)
                        }
                        else -> {}
                    }
                }
        
                // On failure the error is passed to the shared handler, and creationDate stays
                // null.
                override fun onFailure(err: IDataAccessError?) {
                    handleDataAccessError(err)
                }
            }, userId)
        }
    }
    
    /**
     * Shows an error dialog whose arguments carry the error caller key, a fixed title and the
     * given text. The fragment is added under a tag formed from the caller key.
     */
    fun showErrorDialog(text: String) {
        val arguments = bundleOf(
            "callerKey" to ERROR_DIALOG_CALLER,
            "titleString" to getString(R.string.datatransfer_error_title),
            "messageString" to text
        )
        val fragment: Fragment = AbstractCalneNiaActivity.ErrorDialogFragment()
        fragment.arguments = arguments
        // Committing a fragment transaction after the activity state is saved throws
        // IllegalStateException. That is caught here, and the message is only logged.
        try {
            val t = supportFragmentManager.beginTransaction()
            t.add(fragment, ERROR_DIALOG_CALLER.toString())
            t.commit()
        } catch (e: RuntimeException) {
            // Flattens the message to a single log line. For example "a\n\nb" becomes "a  b" and
            // then "a b".
            val fixedErrMsg = text.replace('\n', ' ').replace("  ", " ")
            Log.e("DataTransferActivity", "Display of error dialog failed.", e)
            Log.e("DataTransferActivity", "Original message to be displayed was: $fixedErrMsg")
        }
    }

    /**
     * A click from the restart dialog builds a restart task for the app's init activity, limits
     * the intent to this package, starts it and then calls Util.exitApp. Clicks with any other key
     * go to the superclass.
     */
    override fun onClick(key: Long, dialog: DialogInterface?, which: Int) {
        if (key == DataTransferActivity.RESTART_DIALOG_CALLER) {
            val initActivityClass = getAppContext().getInitActivityClass()
            val restartIntent = Intent.makeRestartActivityTask(ComponentName(this, initActivityClass))
            restartIntent.setPackage(packageName)
            startActivity(restartIntent)
            Util.exitApp()
        } else {
            super.onClick(key, dialog, which)
        }
    }

    /**
     * Wraps DataTransferScreen and adds what only the activity can supply: the shop and start
     * callbacks and the LiveData fields for progress, upload code and creation date text.
     */
    @Composable
    fun ComposeScreen(
        introText: String,
        shopButtonText: String,
        shopButtonEnabled: Boolean,
        firstRadioButtonText: String,
        secondRadioButtonText: String,
        onSelectedRadioButton: (Int) -> Unit,
        startButtonText: String,
        downloadCodeText: String,
        availableDataTransferIntroText: String,
        availableDataTransferOutroText: String,
        enterDownloadCodeIntroText: String,
        restoreWarningText: String
    ) {
        DataTransferScreen(
            introText,
            shopButtonText,
            shopButtonEnabled,
            firstRadioButtonText,
            secondRadioButtonText,
            onSelectedRadioButton,
            startButtonText,
            {
                // Opens the shop with the offline data transfer purchase source, then closes this
                // screen.
                pressedNavDrawerShopButton(PurchaseSources.OFFLINE_DATATRANSFER)
                finish()
            },
            { selectedIndex: Int, enteredDownloadCode: String? ->
                onStartButtonClicked(selectedIndex, enteredDownloadCode)
            },
            currentStep,
            maxStep,
            downloadCodeText,
            uploadCode,
            availableDataTransferIntroText,
            creationDateText,
            availableDataTransferOutroText,
            enterDownloadCodeIntroText,
            restoreWarningText
        )
    }

    /**
     * Any snackbar still showing is cancelled before work starts. Index 0 uploads, and every other
     * index downloads using the entered code.
     */
    private fun onStartButtonClicked(selectedIndex: Int, enteredDownloadCode: String?) {
        cancelSnackbar()
        if (selectedIndex == 0) {
            startUpload()
        } else {
            startDownload(enteredDownloadCode)
        }
    }

    /**
     * Without server access this shows an error and never starts progress. Without a stored user
     * id it first asks the server to create one. Both paths reach step 1 and then call
     * checkUploadAvailable.
     */
    private fun startUpload() {
        val offlineServerAccess = getAppContext().getOfflineServerAccess()
        if (offlineServerAccess == null) {
            showErrorDialog(getString(R.string.datatransfer_error_internal) + " (581)")
            return
        }
        // The maximum is the backup's progress step count plus four fixed steps, e.g. a step count
        // of 10 gives 14. This class sets steps 1 to 3 itself.
        startProgress(backupProgressStepCount + 4)
        val userId = getAppContext().getPreferences().getOfflineDataTransferUserId(this)
        if (userId == null) {
            offlineServerAccess.createDataTransferUser(this, object : IDataAccessCallback<String?> {

                /**
                 * onSuccess is called from the UI thread.
                 */
                override fun callOnSuccessFromUiThread(): Boolean = true

                /**
                 * Called when the data access request was finished successfully.
                 *
                 * @param result the result from data access
                 */
                override fun onSuccess(result: String?) {
                    // A null user id from the server ends the upload with an internal error.
                    if (result == null) {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (265)")
                    } else {
                        // The new id is saved before continuing, so later uploads and availability
                        // checks reuse it instead of creating another user.
                        getAppContext().getPreferences().setOfflineDataTransferUserId(this@DataTransferActivity, result)
                        updateProgress(1)
                        checkUploadAvailable(offlineServerAccess, result)
                    }
                }

                /**
                 * Called when an error occurred during data access.
                 *
                 * @param err the error object
                 */
                override fun onFailure(err: IDataAccessError?) {
                    clearProgress()
                    handleDataAccessError(err)
                }

                /**
                 * Called when the data access action was cancelled.
                 */
                override fun onCancelled() {
                    clearProgress()
                }

            })
            return
        }
        updateProgress(1)
        checkUploadAvailable(offlineServerAccess, userId)
    }

    /**
     * A download always uses a maximum of 4 steps. A non-blank entered code is checked on the
     * server. A null or blank code falls back to the stored user id and the creation date from the
     * last availability check.
     */
    private fun startDownload(enteredDownloadCode: String?) {
        val offlineServerAccess = getAppContext().getOfflineServerAccess()
        if (offlineServerAccess == null) {
            showErrorDialog(getString(R.string.datatransfer_error_internal) + " (582)")
            return
        }
        startProgress(4)
        if (!enteredDownloadCode.isNullOrBlank()) {
            checkDownloadCode(offlineServerAccess, enteredDownloadCode)
        } else {
            restoreFromStoredCode(offlineServerAccess)
        }
    }

    /**
     * Asks the server whether this user may upload now. Code 0 advances to step 2 and opens the
     * database, codes 1 and 2 mean the user is unknown, and 3 means the quota is exceeded. Any
     * other code shows an internal error with the code appended, for example "(314-7)" for 7.
     */
    private fun checkUploadAvailable(offlineServerAccess: OfflineServerAccess, userId: String) = offlineServerAccess.isDataTransferUploadAvailable(this, object : IDataAccessCallback<Int?> {

        /**
         * onSuccess is called from the UI thread.
         */
        override fun callOnSuccessFromUiThread(): Boolean = true

        /**
         * Called when the data access request was finished successfully.
         *
         * @param result the result from data access
         */
        override fun onSuccess(result: Int?) {
            if (result == null) {
                clearProgress()
                showErrorDialog(getString(R.string.datatransfer_error_internal)+" (312)")
            } else {
                when (result) {
                    0 -> {
                        updateProgress(2)
                        requestBackupDatabase(offlineServerAccess, userId)
                    }
                    1, 2 -> {
                        // Forgetting the user id makes the next startUpload take the
                        // createDataTransferUser path. Clearing creationDate keeps a later
                        // download from falling back to the stale transfer.
                        getAppContext().getPreferences().setOfflineDataTransferUserId(this@DataTransferActivity, null)
                        creationDate.value = null
                        Log.e("DataTransferActivity", "isDataTransferUploadAvailable(...) returned $result")
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_user_unknown))
                    }
                    3 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_quota_exceeded))
                    }
                    else -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal)+" (314-${result})")
                    }
                }
            }
        }

        /**
         * Called when an error occurred during data access.
         *
         * @param err the error object
         */
        override fun onFailure(err: IDataAccessError?) {
            clearProgress()
            handleDataAccessError(err)
        }

        /**
         * Called when the data access action was cancelled.
         */
        override fun onCancelled() {
            clearProgress()
        }

    }, appContext, userId)

    /**
     * Opens the internal database that the backup is built from. A null database ends the run, and
     * otherwise progress moves to step 3 and the backup file is written.
     */
    private fun requestBackupDatabase(offlineServerAccess: OfflineServerAccess, userId: String) =
        getAppContext().getDataAccess().getInternalDatabaseAccess(this, object : IDataAccessCallback<ICcnfDatabase?> {

            /**
             * onSuccess is called from the UI thread.
             */
            override fun callOnSuccessFromUiThread(): Boolean = true

            /**
             * Called when the data access request was finished successfully.
             *
             * @param database the result from data access
             */
            override fun onSuccess(database: ICcnfDatabase?) {
                if (database == null) {
                    clearProgress()
                    showErrorDialog(getString(R.string.datatransfer_error_internal)+" (803)")
                } else {
                    updateProgress(3)
                    createBackupFile(offlineServerAccess, userId, database)
                }
            }

            /**
             * Called when an error occurred during data access.
             *
             * @param error the error object
             */
            override fun onFailure(error: IDataAccessError) {
                clearProgress()
                handleDataAccessError(error)
            }

            /**
             * Called when the data access action was cancelled.
             */
            override fun onCancelled() {
                clearProgress()
            }

        })

    /**
     * Prefers the external app files folder and falls back to the internal files folder. Returns
     * null, and logs it, when neither folder is writable.
     */
    private fun getTempFolder(): File? {
        var tempFolder = ExternalStorageHelper.getExternalFilesDir(this, null)

        if (!ExternalStorageHelper.isWritableDir(tempFolder)) {
            // pick internal temp directory
            tempFolder = ExternalStorageHelper.getInternalFilesDir(this)
            if (!ExternalStorageHelper.isWritableDir(tempFolder)) {
                tempFolder = null
            }
        }

        if (tempFolder == null) {
            Log.e("DataTransferActivity", "No writable app folder found, not external nor internal!")
            return null
        }
        return tempFolder
    }

    /**
     * Writes the backup to a fixed temp file name, so each run overwrites the previous one.
     * BackupUtil runs on a BackgroundWorker, gets the file Uri and user id through BackupSettings,
     * and reports through DataTransferBackupHandler, which holds the server access, user id and
     * temp file.
     */
    private fun createBackupFile(offlineServerAccess: OfflineServerAccess, userId: String, db: ICcnfDatabase) {
        val tempFolder = getTempFolder()
        if (tempFolder == null) {
            clearProgress()
            showErrorDialog(getString(R.string.datatransfer_error_no_temp_folder))
            return
        }
        val tempFile = File(tempFolder, "DataTransferCreateBackup.zip")
        if (tempFile.exists()) {
            // The old file is removed so the backup starts from an empty file. The result of
            // delete is not checked.
            tempFile.delete()
        }
        val tempUri = Uri.fromFile(tempFile)

        val callback = DataTransferBackupHandler(this, offlineServerAccess, userId, tempFile, 3, 4)

        BackgroundWorker(
            BackupUtil(
                this,
                callback,
                db,
                BackupSettings(tempUri.toString(), userId),
                getAppContext().getPreferences(),
                false
            )
        ).start()
    }

    /**
     * Runs RestoreUtil on a RestoreWorker with the downloaded zip's Uri and the user id in
     * RestoreSettings. Progress reporting goes to a DataTransferRestoreHandler bound to this
     * activity.
     */
    private fun startRestoreTask(uri: Uri, db: ICcnfDatabase, userId: String) {
        val callback = DataTransferRestoreHandler(this, 4, 4)
        val settings = RestoreSettings(uri.toString(), userId)
        RestoreWorker(
            RestoreUtil(
                this,
                callback,
                db,
                getAppContext().getDataAccess(),
                getAppContext().getPreferences(),
                settings
            )
        ).start()
    }

    /**
     * Null and 0 both give null. A time from today gets the date_today string as a prefix, e.g.
     * "<today>, 14:05:09". Other days get the short date as a prefix.
     */
    private fun getDateText(utcDate: Long?): String? =
        utcDate?.takeIf { it != 0L }?.let {
            // Calendar.getInstance uses the default time zone, so the stored millis are shown as
            // local time.
            val cal: Calendar = Calendar.getInstance().apply {
                timeInMillis = it
            }
            val date = cal.time
            val time = timeFormat.format(date)
            if (DateUtil.isToday(date)) getString(org.calnenia.android.common.R.string.date_today) + ", " + time
            else DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT)).format(date) + ", " + time
        }

    /**
     * Reads the whole backup file into memory and sends it with the user id. Progress is cleared
     * as soon as any result arrives. Only code 0 with a non-blank code counts as success.
     * Otherwise the code is appended to the message, so a null result shows "(null)".
     */
    fun uploadBackup(offlineServerAccess: OfflineServerAccess, userId: String, backupFile: File) {
        val backupData = backupFile.readBytes()
        offlineServerAccess.uploadDataTransfer(
        this, object : IDataAccessCallback<Pair<Int?, String?>?> {

            /**
             * onSuccess is called from the UI thread.
             */
            override fun callOnSuccessFromUiThread(): Boolean = true

            /**
             * Called when the data access request was finished successfully.
             *
             * @param result the result from data access
             */
            override fun onSuccess(result: Pair<Int?, String?>?) {
                clearProgress()
                val rc = result?.first
                val code = result?.second
                Log.i("DataTransferActivity", "Upload result: $rc, $code")
                if (rc == 0 && !code.isNullOrBlank()) {
                    // Publishing the code lets the screen display it for entry on the other
                    // device.
                    uploadCode.value = code
                    SnackbarManager.show(Snackbar.with(this@DataTransferActivity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.datatransfer_success_create)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                        this@DataTransferActivity
                    )
                } else {
                    showErrorDialog(getString(R.string.datatransfer_error_upload_failed) + " (" + rc + ")")
                }
            }

            /**
             * Called when an error occurred during data access.
             *
             * @param err the error object
             */
            override fun onFailure(err: IDataAccessError?) {
                clearProgress()
                handleDataAccessError(err)
            }

            /**
             * Called when the data access action was cancelled.
             */
            override fun onCancelled() {
                clearProgress()
            }

        }, appContext, userId, backupData)
    }

    /**
     * Progress moves to step 1 as soon as any reply arrives. Code 0 stores the returned user id
     * and downloads the transfer created at the returned time. Codes 1 to 4 and any other code
     * each end with their own error message.
     */
    private fun checkDownloadCode(offlineServerAccess: OfflineServerAccess, downloadCode: String) {
        getAppContext().getOfflineServerAccess()?.isDataTransferDownloadAvailableForCode(
            this, object : IDataAccessCallback<Triple<Int, String, Long>> {

            /**
             * onSuccess is called from the UI thread.
             */
            override fun callOnSuccessFromUiThread(): Boolean = true

            /**
             * Called when the data access request was finished successfully.
             *
             * @param result the result from data access
             */
            override fun onSuccess(result: Triple<Int, String, Long>) {
                updateProgress(1)
                when (result.first) {
                    0 -> {
                        val userId = result.second
                        if (userId == null) {
                            clearProgress()
                            showErrorDialog(getString(R.string.datatransfer_error_internal) + " (395)")
                        } else {
                            // Storing the id lets later availability checks and downloads without
                            // an entered code use this transfer.
                            getAppContext().getPreferences()
                                .setOfflineDataTransferUserId(this@DataTransferActivity, userId)
                            val dateCreated = result.third
                            if (dateCreated == null) {
                                clearProgress()
                                showErrorDialog(getString(R.string.datatransfer_error_internal) + " (397)")
                            } else {
                                downloadDataTransfer(offlineServerAccess, userId, dateCreated)
                            }
                        }
                    }
                    1 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_invalid_download_code))
                    }
                    2 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (104)")
                    }
                    3 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_download_code_not_unique))
                    }
                    4 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_invalid_app_package))
                    }
                    else -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (408-${result.first})")
                    }
                }
            }

            /**
             * Called when an error occurred during data access.
             *
             * @param err the error object
             */
            override fun onFailure(err: IDataAccessError?) {
                clearProgress()
                handleDataAccessError(err)
            }

            /**
             * Called when the data access action was cancelled.
             */
            override fun onCancelled() {
                clearProgress()
            }

        }, downloadCode)
    }

    /**
     * Needs both a stored user id and a non-zero creation date. The date is filled only by
     * fetchDownloadAvailability, which runs when the download option is selected, so without it
     * the user is asked for a code.
     */
    private fun restoreFromStoredCode(offlineServerAccess: OfflineServerAccess) {
        val userId = getAppContext().getPreferences().getOfflineDataTransferUserId(this)
        val dateCreated = creationDate.value
        if (userId == null || dateCreated == null || dateCreated == 0L) {
            clearProgress()
            showErrorDialog(getString(R.string.datatransfer_error_no_download_code))
        } else {
            updateProgress(1)
            downloadDataTransfer(offlineServerAccess, userId, dateCreated)
        }
    }

    /**
     * Progress moves to step 2 as soon as any reply arrives. Code 0 with non-empty bytes goes on
     * to restore. Codes 1 to 6 and any other code map to their own error messages, and a null
     * result shows "(853-null)".
     */
    private fun downloadDataTransfer(offlineServerAccess: OfflineServerAccess, userId: String, dateCreated: Long) =
        offlineServerAccess.downloadDataTransfer(this, object : IDataAccessCallback<Pair<Int?, ByteArray?>?> {

            /**
             * onSuccess is called from the UI thread.
             */
            override fun callOnSuccessFromUiThread(): Boolean = true

            /**
             * Called when the data access request was finished successfully.
             *
             * @param result the result from data access
             */
            override fun onSuccess(result: Pair<Int?, ByteArray?>?) {
                updateProgress(2)
                when (result?.first) {
                    0 -> {
                        val backupData = result?.second
                        // A missing or empty byte array counts as an internal error rather than an
                        // empty restore.
                        if (backupData == null || backupData.isEmpty()) {
                            clearProgress()
                            showErrorDialog(getString(R.string.datatransfer_error_internal) + " (108)")
                        } else {
                            restoreFromBackupData(backupData, userId)
                        }
                    }
                    1 -> {
                        // An unknown user is forgotten in the same way as in checkUploadAvailable.
                        getAppContext().getPreferences().setOfflineDataTransferUserId(this@DataTransferActivity, null)
                        creationDate.value = null
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_user_unknown))
                    }
                    2 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_invalid_app_package))
                    }
                    3 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_invalid_download_code))
                    }
                    4 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_download_outdated))
                    }
                    5 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_download_code_not_unique))
                    }
                    6 -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (371)")
                    }
                    else -> {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (853-${result?.first})")
                    }
                }
            }

            /**
             * Called when an error occurred during data access.
             *
             * @param err the error object
             */
            override fun onFailure(err: IDataAccessError?) {
                clearProgress()
                handleDataAccessError(err)
            }

            /**
             * Called when the data access action was cancelled.
             */
            override fun onCancelled() {
                clearProgress()
            }

        }, userId, dateCreated)

    /**
     * Writes the downloaded bytes to a fixed temp zip and then moves to step 3. After that it
     * opens the database, moves to step 4 and starts the restore task.
     */
    private fun restoreFromBackupData(backupData: ByteArray, userId: String) {
        val tempFolder = getTempFolder()
        if (tempFolder == null) {
            clearProgress()
            showErrorDialog(getString(R.string.datatransfer_error_no_temp_folder))
            return
        }
        val tempFile = File(tempFolder, "DataTransferRestoreBackup.zip")
        if (tempFile.exists()) {
            tempFile.delete()
        }
        var out: FileOutputStream? = null
        // A failed write ends the download with an error. The finally block closes the stream on
        // every path, including that early return.
        try {
            out = FileOutputStream(tempFile)
            out.write(backupData)
        } catch (e: IOException) {
            clearProgress()
            showErrorDialog(getString(R.string.datatransfer_error_write_temp_file))
            return
        } finally {
            out?.close()
        }
        updateProgress(3)
        val tempUri = Uri.fromFile(tempFile)
        getAppContext().getDataAccess()
            .getInternalDatabaseAccess(this, object : IDataAccessCallback<ICcnfDatabase?> {
            
                /**
                 * onSuccess is called from the UI thread.
                 */
                override fun callOnSuccessFromUiThread(): Boolean = true
            
                /**
                 * Called when the data access request was finished successfully.
                 *
                 * @param database the result from data access
                 */
                override fun onSuccess(database: ICcnfDatabase?) {
                    if (database == null) {
                        clearProgress()
                        showErrorDialog(getString(R.string.datatransfer_error_internal) + " (804)")
                    } else {
                        updateProgress(4)
                        startRestoreTask(tempUri, database, userId)
                    }
                }
            
                /**
                 * Called when an error occurred during data access.
                 *
                 * @param error the error object
                 */
                override fun onFailure(error: IDataAccessError) {
                    clearProgress()
                    handleDataAccessError(error)
                }
            
                /**
                 * Called when the data access action was cancelled.
                 */
                override fun onCancelled() {
                    clearProgress()
                }
            
            })
    }

    // VALUES
    companion object {
        /**
         * Caller keys tell the dialogs apart. The error key is the error dialog's callerKey and
         * tag, and the restart key is matched in onClick.
         */
        private const val ERROR_DIALOG_CALLER: Long = 1140

        private const val RESTART_DIALOG_CALLER: Long = 1139
    
        /**
         * Shared 24-hour time formatter, built once with the format locale that is current when
         * the class loads.
         */
        private val timeFormat: SimpleDateFormat =
            SimpleDateFormat("HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT))
    
        /**
         * Progress step counts are taken from default settings built with an empty Uri string and
         * no user id.
         */
        val backupProgressStepCount: Int = BackupSettings(Uri.EMPTY.toString(), null).progressStepCount
        val restoreProgressStepCount: Int = RestoreSettings(Uri.EMPTY.toString(), null).progressStepCount
    }

    /**
     * Clears progress and notifies the character manager of a feature change using a dummy
     * feature. When a restart is required, it shows an info dialog whose click restarts the app
     * through onClick, and returns early. If showing that dialog throws, it goes on like a normal
     * finish: pending license tokens are uploaded and a success snackbar appears.
     */
    fun onRestoreFinished(requireAppRestart: Boolean) {
        clearProgress()
        val characterManager: ICharacterManager? = getAppContext().getCharacterManager()
        characterManager?.featureChanged(RestoreHandler.DummyFeature())
        if (requireAppRestart) {
            val arguments = bundleOf(
                "callerKey" to RESTART_DIALOG_CALLER,
                "titleString" to getString(R.string.prefs_datatransfer_title),
                "messageString" to (getString(R.string.datatransfer_success_restore) + " "
                        + getString(R.string.restore_restart_text))
            )
            val fragment: InfoDialogFragment = InfoDialogFragment()
            fragment.arguments = arguments
            try {
                fragment.show(supportFragmentManager, RESTART_DIALOG_CALLER.toString())
                return
            } catch (e: RuntimeException) {
                Log.e("DataTransferActivity", "Display of info dialog failed.", e)
            }
        }

        // Runs only when no restart dialog was shown.
        LicenseUploader()
            .uploadPendingLicenseTokens(applicationContext, appContext as ICcnfAppContext)

        SnackbarManager.show(
            Snackbar.with(this)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.datatransfer_success_restore)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true),
            this
        )
    }
}
