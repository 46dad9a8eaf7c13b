/*
 * Runs a preferences screen for GarmeRa sync with three dialog actions: pick a minimum sync date,
 * delete GarmeRa weights from the local database, and delete GarmeRa trainings from it. onClick
 * reacts to the dialogs and opens a date picker. onDateSet then either stores the picked date or,
 * when pickDiagnosisDate is true, starts a diagnosis run. The run is a chain of nested callbacks:
 * reset and connect GarmeRaClient, download the weight diary, choose a weight for the date, load
 * consumptions and trainings for that day, then mail the BufferLog. A failed connection mails
 * whatever was logged up to that point.
 */
package org.calnenia.ccnf.common.gui.prefs

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import app.garmera.ConnectionCallback
import app.garmera.GarmeRaClient
import com.fourmob.datetimepicker.date.DatePickerDialog
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.util.Calendar
import java.util.Date
import org.calnenia.android.common.app.DatePickerDialogFragment
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.android.common.util.bufferlog.BufferLogImpl
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.Training

public class GarmeRaPrefsActivity : PrefsActivity2() {
    private companion object {
        private const val TAG: String = "GarmeRaPrefsActivity"
    }

    /**
     * Decides what onDateSet does with the picked date; it is set through setPickDiagnosisDate,
     * and the 1100 branch of onClick sets it back to false before opening its picker.
     */
    internal var pickDiagnosisDate: Boolean = false

    private fun collectAndSendDiagnosisData(dateNoTime: DateNoTime) {
        // One BufferLog collects every step of the run and becomes the mail body, so each callback
        // below appends to this same instance.
        val bufferLog = BufferLogImpl()
        val subject: String = getString(R.string.prefs_google_health_diagnosis_mail)
        bufferLog.log(subject)
        bufferLog.log("=> ")
        bufferLog.log("")
        bufferLog.log("")
        bufferLog.log("")
        bufferLog.log("")
        bufferLog.log("")
        bufferLog.log("================================================================================")
        run {
            val calDate: Calendar = Calendar.getInstance()
            calDate.setTime(dateNoTime.toDate())
            // Calendar months are zero-based, so one is added: a January date with MONTH 0 is
            // written as "-1-".
            bufferLog.log(
                "Date: " + calDate.get(Calendar.YEAR) + "-" + (calDate.get(Calendar.MONTH) + 1) + "-" + calDate.get(
                    Calendar.DATE
                )
            )
        }
        // The settings are logged before any connection attempt, so even a failed connection still
        // mails them.
        val prefs = appContext.getPreferences()
        val garmeRaConfig = prefs.getGarmeRaConfig(this)
        bufferLog.log("isConsiderBasicEnergyNeeds4Trainings = " + prefs.isConsiderBasicEnergyNeeds4Trainings(this))
        bufferLog.log("active = " + garmeRaConfig.active)
        bufferLog.log("minSyncDate = " + garmeRaConfig.minSyncDate)
        bufferLog.log("readWeightsActive = " + garmeRaConfig.readWeightsActive)
        bufferLog.log("readTrainingsActive = " + garmeRaConfig.readTrainingsActive)
        bufferLog.log("trainingsIgnoreWithoutEnergy = " + garmeRaConfig.trainingsIgnoreWithoutEnergy)
        bufferLog.log("lastWeightsSyncDate = " + garmeRaConfig.lastWeightsSyncDate)
        bufferLog.log("maxDbCacheTimeToday = " + garmeRaConfig.maxDbCacheTimeToday)
        // Declared before weightsCallback because that callback passes it on; it is the last step
        // of the chain, and its onSuccess sends the mail.
        val trainingsCallback: IDataAccessCallback<List<IIdProvider>> =
            object : IDataAccessCallback<List<IIdProvider>> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }

                override fun onSuccess(result: List<IIdProvider>?) {
                    // If the activity is closing, the run stops here and no mail is sent.
                    if (this@GarmeRaPrefsActivity.isFinishing) {
                        // Bail out if the activity has been closed
                        return
                    }

                    // The result can hold mixed IIdProvider entries, and only Training instances
                    // are counted; a null result logs 0.
                    val trainings = result?.filterIsInstance<Training>()
                    bufferLog.log("Got " + (trainings?.size ?: 0) + " trainings.")
                    bufferLog.log("================================================================================")
                    sendDiagnosisEmail(bufferLog)
                }

                override fun onFailure(error: IDataAccessError) {
                    // On failure the error goes to handleDataAccessError and no diagnosis mail is
                    // sent.
                    handleDataAccessError(error)
                }

                override fun onCancelled() {
                    // NOP
                }
            }
        val weightsCallback: IDataAccessCallback<List<BodyWeight>> =
            object : IDataAccessCallback<List<BodyWeight>> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onSuccess(result: List<BodyWeight>?) {
                    if (this@GarmeRaPrefsActivity.isFinishing) {
                        // Bail out if the activity has been closed
                        return
                    }

                    bufferLog.log("Got " + (result?.size ?: 0) + " weights.")
                    // The weight chosen for the day is passed on to the trainings request below.
                    val weight: Double = extractWeightForDate(dateNoTime, result, bufferLog)
                    bufferLog.log("Weight for date: " + weight + " kg")
                    bufferLog.log("================================================================================")
                    bufferLog.log("Downloading trainings...")
                    // dateNoTime is given as both range bounds, so only the single picked day is
                    // requested, with the weight chosen above.
                    appContext.getDataAccess()
                        .getAllConsumptionsAndTrainings(
                            this@GarmeRaPrefsActivity,
                            this@GarmeRaPrefsActivity.appContext,
                            trainingsCallback,
                            dateNoTime,
                            dateNoTime,
                            weight,
                            true,
                            bufferLog
                        )
                }

                override fun onFailure(error: IDataAccessError) {
                    handleDataAccessError(error)
                }

                override fun onCancelled() {
                    // NOP
                }
            }
        // Starts the data part of the chain; every later step runs only after
        // connectionSuccessful.
        val connectionCallback: ConnectionCallback = object : ConnectionCallback {
            override fun connectionSuccessful() {
                bufferLog.log("================================================================================")
                bufferLog.log("Downloading weight diary...")
                appContext.getDataAccess()
                    .downloadWeightDiary(this@GarmeRaPrefsActivity, appContext, weightsCallback, true, bufferLog)
            }

            override fun connectionFailed() {
                Log.e(
                    TAG,
                    "Connection to Google Health Connect client failed."
                )
                bufferLog.log("Connection to Google Health Connect client failed.")
                sendDiagnosisEmail(bufferLog)
            }
        }

        // Re-connect to Health Connect
        bufferLog.log("================================================================================")
        bufferLog.log("Re-connect to Health Connect client...")
        // The client is reset before connect, and nothing else happens until connectionCallback
        // reports back.
        GarmeRaClient.reset()
        GarmeRaClient.connect(
            this@GarmeRaPrefsActivity,
            appContext,
            connectionCallback,
            bufferLog
        )
    }

    /**
     * Picks a weight in three stages: an exact date match, then the last entry before the date,
     * then the first entry. Example with entries on the 1st, 5th and 9th and a target of the 7th:
     * no exact match; the reverse scan skips the 9th and returns the 5th. A target of the 3rd
     * returns the 1st. "Last before" holds only if the list is in ascending date order.
     */
    internal fun extractWeightForDate(
        dateNoTime: DateNoTime,
        weights: List<BodyWeight>?,
        bufferLog: BufferLog
    ): Double {
        // A null or empty list returns 72.0 and logs that default.
        if (weights != null && !weights.isEmpty()) {
            for (weight in weights) {
                // A match needs identical millisecond values, so an entry with a time of day other
                // than the DateNoTime's never matches here.
                if (weight.date.getTime() == dateNoTime.getTime()) {
                    // We've got a perfect match!
                    return weight.getWeightKg()
                }
            }

            for (i in weights.indices.reversed()) {
                val weight = weights.get(i)
                if (weight.date.before(dateNoTime)) {
                    // Take the last weight before the given date.
                    return weight.getWeightKg()
                }
            }

            // Looks like all weight entries are _after_ the date we're looking for,
            // so we will use the very first weight entry.
            return weights.get(0).getWeightKg()
        } else {
            // No weights at all? Reverting to a hard-coded default...
            bufferLog.log("No weights available, assuming 72.0 kg")
            return 72.0
        }
    }

    /**
     * Builds the subject as the app name, a space and the version if one is known, then ", Health
     * Connect " and the diagnosis title string.
     */
    private fun generateMailSubject(): String {
        // Get app version name
        var appVersionName = ""
        // If the package lookup throws or versionName is null, the version stays empty, and the
        // isBlank check drops it along with its space.
        try {
            val packageInfo =
                this.getPackageManager().getPackageInfo(this.getPackageName(), 0)
            val versionName = packageInfo.versionName
            if (versionName != null) {
                appVersionName = versionName
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Version name stays empty
        }

        val sb = StringBuilder()
        sb.append(appContext.getAppName(this, false))
        if (!appVersionName.isBlank()) {
            sb.append(' ').append(appVersionName)
        }
        sb.append(", Health Connect ")
            .append(this.getString(R.string.prefs_about_diagnosis_title))
        return sb.toString()
    }

    internal fun sendDiagnosisEmail(bufferLog: BufferLog) {
        // Gather required data for the email
        val subject = this.generateMailSubject()

        // Create email action
        try {
            val emailIntent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type makes the chooser offer apps that handle mail.
            emailIntent.setType("message/rfc822")
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            emailIntent.putExtra(
                Intent.EXTRA_EMAIL,
                arrayOf<String?>(this.getString(R.string.prefs_about_email_text))
            )
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // The whole BufferLog text becomes the mail body.
            emailIntent.putExtra(Intent.EXTRA_TEXT, bufferLog.loggedMessages)
            this.startActivity(
                Intent.createChooser(
                    emailIntent,
                    this.getString(R.string.main_navdrawer_email_chooser)
                )
            )
        } catch (e: RuntimeException) {
            // Reached when starting the chooser throws, for example with
            // ActivityNotFoundException; the error is logged and a snackbar is shown instead of
            // the activity crashing.
            Log.e(
                TAG,
                "Unable to create email for Health Connect diagnosis data",
                e
            )
            SnackbarManager.show(
                Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(
                    org.calnenia.android.common.R.string.error_noemailapp
                ).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true), this
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.google_health_prefs_activity
    }

    /**
     * Each branch needs both a known callerKey and the positive button; every other case goes to
     * the superclass.
     */
    override fun onClick(callerKey: Long, dialog: DialogInterface?, which: Int) {
        if ((callerKey == 1100L) && (DialogInterface.BUTTON_POSITIVE == which)) {
            this.cancelSnackbar()
            pickDiagnosisDate = false

            // Determine currently selected date in preferences
            val prefs = appContext.getPreferences()
            val garmeRaConfig = prefs.getGarmeRaConfig(this)
            val minDate = garmeRaConfig.minSyncDate
            // When no minimum sync date is stored, a new DateNoTime() is preselected.
            val selectedDateNoTime = if (minDate != null) minDate else DateNoTime()

            // Build the picker ...
            val bundle: Bundle = Bundle()
            bundle.putLong("currentDate", selectedDateNoTime.getTime())
            val datePickerFragment: DatePickerDialogFragment = DatePickerDialogFragment()
            // The picker offers years from 2024 up to the current calendar year.
            val lowestYear: Int = 2024
            val highestYear: Int = Calendar.getInstance().get(Calendar.YEAR)
            datePickerFragment.setYearRange(lowestYear, highestYear)
            datePickerFragment.setArguments(bundle)

            // ... and display it
            try {
                // show can throw, for example after the activity state was saved, so the failure
                // is only logged.
                datePickerFragment.show(this.getSupportFragmentManager(), "1101")
            } catch (e: RuntimeException) {
                Log.e(TAG, "Display of dialog failed", e)
            }
        } else if ((1137L == callerKey) && (DialogInterface.BUTTON_POSITIVE == which)) {
            // The lambda must return a value, so it ends with null; the toast is skipped if the
            // activity is closing by then.
            GarmeRaConfigChangeHelper.deleteGarmeRaWeightsFromLocalDb(
                this
            ) {
                if (!isFinishing) {
                    Toast.makeText(
                        this@GarmeRaPrefsActivity,
                        R.string.prefs_reset_user_data_success, Toast.LENGTH_SHORT
                    ).show()
                }
                null
            }
        } else if ((1138L == callerKey) && (DialogInterface.BUTTON_POSITIVE == which)) {
            // Same as the weights branch, but it deletes GarmeRa trainings.
            GarmeRaConfigChangeHelper.deleteGarmeRaTrainingsFromLocalDb(
                this
            ) {
                if (!isFinishing) {
                    Toast.makeText(
                        this@GarmeRaPrefsActivity,
                        R.string.prefs_reset_user_data_success, Toast.LENGTH_SHORT
                    ).show()
                }
                null
            }
        } else {
            super.onClick(callerKey, dialog, which)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        devLog(TAG, "onCreate")
        super.onCreate(savedInstanceState)
    }

    /**
     * Only year, month and day are set, so the Calendar keeps the current time of day until
     * DateNoTime is built from it. monthOfYear goes into Calendar.MONTH unchanged, so it is
     * zero-based here as well.
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Build the picked date
        val cal: Calendar = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DATE, dayOfMonth)
        val date: Date = cal.getTime()
        val dateNoTime: DateNoTime = DateNoTime(date)

        if (this.pickDiagnosisDate) {
            // Both caches are cleared before the diagnosis run, so its downloads do not reuse
            // cached weights or trainings.
            appContext.getDataAccess().clearBodyWeightCache()
            appContext.getDataAccess().clearTrainingsCache()

            this.collectAndSendDiagnosisData(dateNoTime)
        } else {
            // Store the picked date as new minimum sync date
            val prefs = appContext.getPreferences()
            // The last weights sync date is set to null together with the new minimum date, and
            // both caches are cleared after it.
            prefs.setGarmeRaLastWeightsSyncDate(this, null)
            prefs.setGarmeRaMinSyncDate(this, dateNoTime.toDate())

            // Reset caches
            appContext.getDataAccess().clearBodyWeightCache()
            appContext.getDataAccess().clearTrainingsCache()
        }
    }

    /**
     * Must be called before the picker reports its date, since onDateSet reads the flag only at
     * that point.
     */
    fun setPickDiagnosisDate(pickDiagnosisDate: Boolean) {
        this.pickDiagnosisDate = pickDiagnosisDate
    }
}
