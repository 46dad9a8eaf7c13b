/*
 * Interprets text typed into the billing activity's redeem field. runAction compares the text
 * against a fixed list of exact command phrases, each handled by a private helper that writes a
 * preference, starts an activity or begins an asynchronous data-access request. Text that matches
 * no command is treated as a redemption code: a server-side promo code in WORLD edition, otherwise
 * a local hexadecimal code. The nested classes are callbacks for those requests, each carrying the
 * activity and whatever else it needs, so the outer class keeps no state of its own. The move
 * callbacks mark their success handler as not needing the UI thread, so they post their UI work
 * back to the main thread themselves.
 */
package app.billing.redeem

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import app.barcode.prefs.BarcodePrefs
import app.bundle.BundleFactory
import com.google.gson.Gson
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.io.IOException
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.StringTokenizer
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.android.common.billing.IConsumptionListener
import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.android.common.util.ZipUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.billing.BillingActivity
import org.calnenia.ccnf.common.gui.datadisplay.PortionListAdapter
import org.calnenia.ccnf.common.gui.main.PermissionsRationaleActivity
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.localtransfer.LocalTransferContainer
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.database.util.DatabaseUtil
import org.calnenia.ccnf.common.io.database.util.EncryptedOfflineDbFileManager
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.MealConfig
import org.calnenia.ccnf.common.io.qrcode.QrCodeExporter
import org.calnenia.ccnf.common.logic.billing.PromoCodeResult
import org.calnenia.ccnf.common.logic.main.UpdateChecker
import org.calnenia.googleplaybilling.prefs.StoredLicense
import org.calnenia.android.common.billing.PurchaseTypes
import app.util.ExternalStorageHelper

@Suppress("ktlint", "detekt")
class BillingRedeemActions {

    /**
     * Phrases are compared exactly and case-sensitively, top to bottom, so the first matching
     * branch wins and the two final branches only see text that no command claimed. Branches
     * guarded by a WORLD edition check fall through in that edition: typing "move to sd card"
     * there reaches redeemPromoCode and is sent to the server as "MOVE TO SD CARD".
     */
    fun runAction(activity: BillingActivity, text: String) {
        val context: ICcnfAppContext = activity.appContext as ICcnfAppContext
        val prefs: CcnfPreferences = context.preferences
        val edition: CcnfEdition = context.edition

        // The feedback trigger phrase is built from three string resources joined by single
        // spaces; the typed text must equal the whole phrase, and the edition must not be WORLD,
        // for the email chooser to open.
        var mailString = StringBuilder()
        mailString.append(activity.getString(R.string.characters_name2)).append(' ')
        mailString.append(activity.getString(R.string.characters_name1)).append(' ')
        mailString.append(activity.getString(R.string.characters_name4))

        if ((mailString.toString() == text) && (CcnfEdition.WORLD != edition)) {
            sendFeedbackEmail(activity, context, mailString)
        } else if ("always display ads" == text) {
            enableAlwaysDisplayAds(activity, prefs)
        } else if ("enable ads debug" == text) {
            enableAdsDebug(activity, prefs)
        } else if ("disable ads debug" == text) {
            disableAdsDebug(activity, prefs)
        } else if ("dashboard displays sugar" == text) {
            enableDashboardSugar(activity, prefs)
        } else if ("update database" == text) {
            updateDatabase(activity, context)
        } else if ("PermissionsRationaleActivity" == text) {
            openPermissionsRationale(activity)
        } else if ("delete all Google Health data" == text) {
            deleteGarmeRaData(activity, context, prefs)
        } else if (("move to intern" == text) && (CcnfEdition.WORLD != edition)) {
            moveDatabaseToInternal(activity, context)
        } else if (("move to sd card" == text) && (CcnfEdition.WORLD != edition)) {
            moveDatabaseToExternal(activity, context)
        } else if ("export db file" == text) {
            exportDatabaseFile(activity)
        } else if ("display billing livedata" == text) {
            logBillingLiveData(context)
        } else if (text.startsWith("set last used app version ") && (text.length > 26)) {
            setLastUsedAppVersionFromText(activity, text, prefs)
        } else if ("reset meals" == text) {
            resetMeals(activity, prefs)
        } else if ("reset camera prefs" == text) {
            resetCameraPrefs(activity)
        } else if ("enable oxalic acid" == text) {
            enableOxalicAcid(activity, context, prefs)
        } else if ("disable oxalic acid" == text) {
            disableOxalicAcid(activity, context, prefs)
        } else if ("generate data transfer user id" == text) {
            generateDataTransferUserId(activity, context, prefs)
        } else if ("delete data transfer user id" == text) {
            deleteDataTransferUserId(activity, prefs)
        } else if ("i want lifetime" == text) {
            setLifetimeVersionVisible(activity, prefs, true)
        } else if ("disable lifetime" == text) {
            setLifetimeVersionVisible(activity, prefs, false)
        } else if ("qr code demos" == text) {
            showQrCodeDemos(activity, context)
        } else if (text.startsWith("consume ") && (AppStore.SAMSUNG == context.getCurrentAppStore(activity))) {
            consumeFeature(activity, text, context)
        } else if (CcnfEdition.WORLD == edition) {
            redeemPromoCode(activity, text, context)
        } else {
            redeemLocalCode(activity, text, context)
        }
    }

    /**
     * Each ads toggle writes its preference and then calls purchaseFinished with no purchase data,
     * handing control back to the activity.
     */
    private fun enableAlwaysDisplayAds(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setAlwaysDisplayAds(activity)
        activity.purchaseFinished(null, null)
    }

    private fun enableAdsDebug(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setAdNetworksDebugModeEnabled(activity, true)
        activity.purchaseFinished(null, null)
    }

    private fun disableAdsDebug(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setAdNetworksDebugModeEnabled(activity, false)
        activity.purchaseFinished(null, null)
    }

    /**
     * Unlike the ads toggles, this only writes the preference and does not call purchaseFinished.
     */
    private fun enableDashboardSugar(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setDashboardDisplaysSugar(activity, true)
    }

    /**
     * Only FULL edition changes the setting; in any other edition runAction still routes the
     * command here, but nothing happens and no feedback is shown.
     */
    private fun enableOxalicAcid(activity: BillingActivity, context: ICcnfAppContext,
        prefs: CcnfPreferences) {
        if (CcnfEdition.FULL == context.edition) {
            prefs.enableOxalicAcidFeature(activity, true)
            activity.purchaseFinished(null, null)
        }
    }

    private fun disableOxalicAcid(activity: BillingActivity, context: ICcnfAppContext,
        prefs: CcnfPreferences) {
        if (CcnfEdition.FULL == context.edition) {
            prefs.enableOxalicAcidFeature(activity, false)
            activity.purchaseFinished(null, null)
        }
    }

    /**
     * Needs both FULL edition and the GOOGLE app store; when both hold, the preference is written
     * and the activity finishes, otherwise the command silently does nothing.
     */
    private fun setLifetimeVersionVisible(activity: BillingActivity, prefs: CcnfPreferences,
        visible: Boolean) {
        if ((CcnfEdition.FULL == activity.appContext.edition) && (AppStore.GOOGLE
                == activity.appContext.getCurrentAppStore(activity))
        ) {
            prefs.setFullLifetimeVersionVisible(activity, visible)
            activity.finish()
        }
    }

    /**
     * Expects exactly three space-separated tokens, "consume <featureId> <purchaseToken>". For
     * "consume f1 t9" the first token is skipped, featureId becomes "f1" and the token "t9". Any
     * other token count, or a featureId with no matching character, is only logged.
     */
    private fun consumeFeature(activity: BillingActivity, keyCode: String,
        context: ICcnfAppContext) {
        Log.i(TAG, "Processing: $keyCode")
        val tokenizer = StringTokenizer(keyCode, " ")
        if (tokenizer.countTokens() != 3) {
            Log.e(TAG, "Unable to parse consume text: $keyCode")
            return
        }
        tokenizer.nextToken()
        val featureId = tokenizer.nextToken()
        val purchaseToken = tokenizer.nextToken()
        val characterInfo = context.characterManager.getCharacterForGoogleFeatureId(featureId)
        if (characterInfo == null) {
            Log.e(TAG, "Unable to get character for featureId of consume text: $keyCode")
            return
        }
        val now = Date()
        // The license is built on the spot, with the current time in all three date slots and the
        // PROMOTION purchase type, and then passed to the billing manager together with the
        // listener that reports the outcome.
        val storedLicense = StoredLicense(characterInfo.description,
            purchaseToken,
            now,
            now,
            now,
            PurchaseTypes.PROMOTION.id,
            "(consume)",
            "",
            false,
            false)
        val consumptionListener = ConsumptionListener(activity)
        context.billingManager.consume(featureId, storedLicense, consumptionListener)
    }

    /**
     * Asks the data access layer to delete secondary server data limited to the single status
     * GOOGLE_HEALTH_SYNCED; SyncCallback clears the local sync date and caches once the deletion
     * succeeds.
     */
    private fun deleteGarmeRaData(activity: BillingActivity, context: ICcnfAppContext,
        prefs: CcnfPreferences) {
        val syncCallback = SyncCallback(prefs, activity, context)
        val secondaryServerStatus = HashSet<SecondaryServerStatus>(1)
        secondaryServerStatus.add(SecondaryServerStatus.GOOGLE_HEALTH_SYNCED)
        context.dataAccess.deleteSecondaryServerData(activity, syncCallback, secondaryServerStatus, true,
            true)
    }

    private fun openPermissionsRationale(activity: BillingActivity) {
        val intent = Intent(activity, PermissionsRationaleActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * Fetches the internal database asynchronously; UpdateCheckCallback then resets the last
     * database data version through UpdateChecker.
     */
    private fun updateDatabase(activity: BillingActivity, context: ICcnfAppContext) {
        val callback = UpdateCheckCallback(context, activity)
        context.dataAccess.getInternalDatabaseAccess(activity, callback)
    }

    /**
     * runAction calls this only in WORLD edition, and the data access is cast to
     * IWorldPublicDataAccess on that basis. The code is upper-cased with Locale.ROOT before
     * sending, so "abc12" goes out as "ABC12" and the user's letter case does not matter.
     */
    private fun redeemPromoCode(activity: BillingActivity, keyCode: String,
        context: ICcnfAppContext) {
        val callback = PromoCodeCallback(activity)
        (context.dataAccess as IWorldPublicDataAccess).redeemPromoCode(callback,
            keyCode.uppercase(Locale.ROOT))
    }

    /**
     * Treats the text as a hexadecimal code, optionally followed by 'g' and a hexadecimal
     * millisecond timestamp. For "ff" the code is 255 with lifetime false. After a 'g' split, a
     * future timestamp strips the suffix and sets lifetime true, while a past or unparsable
     * timestamp forces the code to "0". A result of 0, or setCharacter refusing the code, shows
     * the failure snackbar and refreshes the UI; otherwise purchaseFinished is called.
     */
    private fun redeemLocalCode(activity: BillingActivity, keyCode: String,
        context: ICcnfAppContext) {
        val keyCodeString = keyCode.lowercase(Locale.ROOT)
        var lifetime = false
        var newKeyCode = keyCode
        // a code may carry a hex-encoded expiry date after a 'g'
        val posLifetime = keyCodeString.indexOf("g")
        // A 'g' at index 0 or as the last character is not a separator. The whole text is then
        // parsed as hex, which fails on the 'g', so "1fg" ends as code 0 and is rejected.
        if ((posLifetime > 0) && (posLifetime < (keyCodeString.length - 1))) {
            val dateString = newKeyCode.substring(posLifetime + 1)
            // An unparsable date leaves 0 millis, the epoch, which is before now and therefore
            // turns the code into "0".
            var dateMillis = 0L
            try {
                dateMillis = dateString.toLong(16)
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Unable to parse date", e)
            }
            val date = Date(dateMillis)
            val now = Date()
            if (date.before(now)) {
                newKeyCode = "0"
            } else {
                newKeyCode = newKeyCode.substring(0, posLifetime)
                lifetime = true
            }
        }
        // The code stays 0 when parsing fails, and 0 doubles as the rejection value, so a literal
        // "0" is refused as well.
        var code = 0L
        try {
            code = newKeyCode.toLong(16)
        } catch (e: NumberFormatException) {
            Log.w(TAG, "Unable to parse code string", e)
        }
        if ((code == 0L) || !context.characterManager.setCharacter(activity, code, lifetime)) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.characters_failure)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
            activity.updateUiElements()
        } else {
            activity.purchaseFinished(null, null)
        }
    }

    /**
     * Overwrites the meal configuration with the default built for this activity, without any
     * feedback to the user.
     */
    private fun resetMeals(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setMealConfig(activity, MealConfig.createDefaultMealConfig(activity))
    }

    /**
     * offlineServerAccess can be null; the ?. call then skips the request and the user gets no
     * message.
     */
    private fun generateDataTransferUserId(activity: BillingActivity, context: ICcnfAppContext,
        prefs: CcnfPreferences) {
        val callback = UserIdCallback(prefs, activity)
        val serverAccess = context.offlineServerAccess
        serverAccess?.createDataTransferUser(activity, callback)
    }

    private fun resetCameraPrefs(activity: BillingActivity) {
        Log.i(TAG, "Reset camera preferences.")
        BarcodePrefs.clearBarcodePrefs(activity)
        val snackbar = Snackbar.with(activity)
            .type(SnackbarType.SINGLE_LINE)
            .text("OK")
            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
            .animation(true)
        SnackbarManager.show(snackbar, activity)
    }

    /**
     * Reads everything after the 26-character prefix and trims it by hand: characters at or below
     * ' ' (spaces and control characters) are skipped first from the front, then from the back.
     * For "set last used app version  5.2.1 " the remainder " 5.2.1 " becomes "5.2.1". A remainder
     * made only of blanks trims to empty, and then nothing is stored.
     */
    private fun setLastUsedAppVersionFromText(activity: BillingActivity, keyCode: String,
        prefs: CcnfPreferences) {
        val index = 26
        val buildText = keyCode.substring(index)
        val charArray = buildText.toCharArray()
        var start = 0
        var startfound = false
        var end = charArray.count() - 1

        // strip leading and trailing whitespace and control characters
        while (start <= end) {
            // Until the start is found the front character is tested, and after that the back one;
            // start stops on the first visible character and end moves down until it also rests on
            // one.
            val check: Boolean = if (startfound) {
                charArray[end] <= ' '
            } else {
                charArray[start] <= ' '
            }
            if (!startfound) {
                if (!check) {
                    startfound = true
                } else {
                    start++
                }
            } else if (!check) {
                break
            } else {
                end--
            }
        }
        // end + 1 because subSequence excludes its end index; if every character was blank, start
        // has passed end and the range is empty.
        val version = buildText.subSequence(start, end + 1).toString()
        if (version.isNotEmpty()) {
            prefs.setLastUsedAppVersion(activity, version)
            Log.d(TAG, "Set last used app version to: $version")
        }
    }

    /**
     * Clears the stored transfer user ID by writing null, then confirms with a snackbar.
     */
    private fun deleteDataTransferUserId(activity: BillingActivity, prefs: CcnfPreferences) {
        prefs.setOfflineDataTransferUserId(activity, null)
        val snackbar = Snackbar.with(activity)
            .type(SnackbarType.SINGLE_LINE)
            .text("Deleted user ID.")
            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
            .animation(true)
        SnackbarManager.show(snackbar, activity)
    }

    private fun logBillingLiveData(context: ICcnfAppContext) {
        context.billingManager.logGoogleLiveDataStatus()
    }

    /**
     * Builds a subject from the app name, the version name when known and the trigger phrase, plus
     * a body holding the upper-cased device ID line, then opens a chooser for a message/rfc822
     * send intent.
     */
    private fun sendFeedbackEmail(activity: BillingActivity, context: ICcnfAppContext,
        mailString: java.lang.StringBuilder) {

        var versionName: String? = ""
        try {
            // If the package lookup fails, versionName stays empty, and the blank check below
            // leaves the version out of the subject.
            versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // unable to determine app version name
        }

        val emailSubjectBuilder = java.lang.StringBuilder()
        emailSubjectBuilder.append(context.getAppName(activity, false))
        if (!versionName.isNullOrBlank()) {
            emailSubjectBuilder.append(' ').append(versionName)
        }
        emailSubjectBuilder.append(' ').append(mailString)
        val appendable = java.lang.StringBuilder()
        appendable.append("UID: ")
        val android_id = Settings.Secure.getString(activity.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID)
        // Settings.Secure can return null for ANDROID_ID, and a fixed literal is used in that
        // case.
        appendable.append(android_id ?: "20011974")

        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL,
                arrayOf(activity.getString(R.string.prefs_about_email_text)))
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubjectBuilder.toString())
            val appendableString = appendable.toString().uppercase(Locale.ROOT)
            intent.putExtra(Intent.EXTRA_TEXT, appendableString)
            val chooserTitle = activity.getString(R.string.main_navdrawer_email_chooser)
            activity.startActivity(Intent.createChooser(intent, chooserTitle))
        } catch (e: RuntimeException) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(org.calnenia.android.common.R.string.error_noemailapp)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }
    }

    private fun exportDatabaseFile(activity: BillingActivity) {
        DatabaseUtil.backupDatabaseFile(activity)
    }

    /**
     * Both move commands first obtain the internal database asynchronously and do the file move
     * inside the callback, which receives the opened ICcnfDatabase.
     */
    private fun moveDatabaseToInternal(activity: BillingActivity, context: ICcnfAppContext) {
        val callback = MoveToInternalCallback(activity, context)
        context.dataAccess.getInternalDatabaseAccess(activity, callback)
    }

    private fun moveDatabaseToExternal(activity: BillingActivity, context: ICcnfAppContext) {
        val callback = MoveToExternalCallback(activity, context)
        context.dataAccess.getInternalDatabaseAccess(activity, callback)
    }

    /**
     * Loads one fixed food by ID, then its portions, and writes them as a QR code PNG into the
     * default app folder; QrDemoCallback and its nested PortionsCallback run the two stages.
     */
    private fun showQrCodeDemos(activity: BillingActivity, context: ICcnfAppContext) {
        val foodId = 100214L
        val baseFolder: String = ExternalStorageHelper.getDefaultAppFolder(activity)
        val callback = QrDemoCallback(context, activity, foodId, baseFolder)
        context.dataAccess.getFood(activity, callback, foodId, true)
    }

    /**
     * Runs after the remote deletion. On success it clears the last weights sync date and the body
     * weight and training caches, touching only preferences and caches, not the UI.
     */
    private class SyncCallback(
        private val prefs: CcnfPreferences,
        private val activity: BillingActivity,
        private val context: ICcnfAppContext) : IDataAccessCallback<Void> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onSuccess(result: Void?) {
            clearCachesAfterSync(result as Void?)
        }

        private fun clearCachesAfterSync(result: Void?) {
            prefs.setGarmeRaLastWeightsSyncDate(activity, null)
            context.dataAccess.clearBodyWeightCache()
            context.dataAccess.clearTrainingsCache()
        }

        override fun onFailure(error: IDataAccessError) {
            this.activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do
        }
    }

    /**
     * Its success handler is marked for the UI thread because it shows a snackbar directly. A null
     * user ID is reported as an error and leaves the stored ID untouched; otherwise the new ID is
     * saved and shown.
     */
    private class UserIdCallback(private val prefs: CcnfPreferences,
        private val activity: BillingActivity) : IDataAccessCallback<String?> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: String?) {
            handleUserIdResult(result as String?)
        }

        private fun handleUserIdResult(userId: String?) {
            val text: String?
            if (userId == null) {
                Log.e(TAG, "userId was null")
                text = "Error: user ID was null"
            } else {
                Log.d(TAG, "New user ID: $userId")
                text = "New user ID is $userId"
                prefs.setOfflineDataTransferUserId(activity, userId)
            }
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.SINGLE_LINE)
                .text(text)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }

        override fun onFailure(error: IDataAccessError) {
            this.activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do
        }
    }

    /**
     * The success handler is marked as not needing the UI thread, so moveDatabase does the file
     * move where it is called and sends every UI step to the main thread. A null database posts
     * onFailure with LocalDbNotAvailableError through a main-looper Handler, an IOException shows
     * the failure snackbar, and success shows the moved-internal snackbar.
     */
    private class MoveToInternalCallback(
        private val activity: BillingActivity,
        private val context: ICcnfAppContext) : IDataAccessCallback<ICcnfDatabase> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onSuccess(result: ICcnfDatabase?) {
            moveDatabase(result as ICcnfDatabase?)
        }

        private fun moveDatabase(database: ICcnfDatabase?) {
            if (database == null) {
                // database not found
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyFailure(this) }
                return
            }
            try {
                EncryptedOfflineDbFileManager.moveEncryptedDatabaseFile2InternalMemory(activity,
                    context, database)
            } catch (e: IOException) {
                activity.runOnUiThread {
                    showMovedFailure(activity)
                }
                // Returning here keeps the success snackbar from also appearing after a failed
                // move.
                return
            }
            activity.runOnUiThread {
                showMovedInternal(activity)
            }
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do here
        }

        /**
         * Routes the missing-database case into the same onFailure path as data access errors, so
         * the activity's handleDataAccessError reports it.
         */
        private fun notifyFailure(callback: MoveToInternalCallback) {
            callback.onFailure(LocalDbNotAvailableError())
        }

        private fun showMovedFailure(activity: BillingActivity) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.offline_db_moved_failure)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }

        private fun showMovedInternal(activity: BillingActivity) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.offline_db_moved_internal)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }
    }

    /**
     * Mirror of MoveToInternalCallback for external memory; only the file manager call and the
     * success message differ, with the same threading and the same null and IOException handling.
     */
    private class MoveToExternalCallback(
        private val activity: BillingActivity,
        private val context: ICcnfAppContext) : IDataAccessCallback<ICcnfDatabase> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onSuccess(result: ICcnfDatabase?) {
            moveDatabase(result as ICcnfDatabase?)
        }

        private fun moveDatabase(database: ICcnfDatabase?) {
            if (database == null) {
                // database not found
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyFailure(this) }
                return
            }
            try {
                EncryptedOfflineDbFileManager.moveEncryptedDatabaseFile2ExternalMemory(activity,
                    context, database)
            } catch (e: IOException) {
                activity.runOnUiThread {
                    showMovedFailure(activity)
                }
                return
            }
            activity.runOnUiThread {
                showMovedExternal(activity)
            }
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do here
        }

        private fun notifyFailure(callback: MoveToExternalCallback) {
            callback.onFailure(LocalDbNotAvailableError())
        }

        private fun showMovedFailure(activity: BillingActivity) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.offline_db_moved_failure)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }

        private fun showMovedExternal(activity: BillingActivity) {
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(R.string.offline_db_moved_external)
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
        }
    }

    /**
     * Reports the billing manager's consume outcome in an InfoDialogFragment. The callerKey is
     * passed in the dialog arguments and also used as the fragment tag, with separate values for
     * success and failure.
     */
    private class ConsumptionListener(
        private val activity: BillingActivity) : IConsumptionListener {

        override fun consumptionFinished(featureId: String, license: StoredLicense) {
            val callerKey = 1120L
            val title = activity.getString(
                R.string.billing_consume_success_title)
            val message = activity.getString(
                R.string.billing_consume_success_text)
            val arguments = BundleFactory.create("callerKey" to callerKey,
                "titleString" to title,
                "messageString" to message)
            val dialog = InfoDialogFragment()
            dialog.arguments = arguments
            // show commits a fragment transaction, which throws IllegalStateException (a
            // RuntimeException) once the activity's state has been saved; such errors are logged
            // instead of crashing.
            try {
                dialog.show(activity.getSupportFragmentManager(), callerKey.toString())
            } catch (e: RuntimeException) {
                Log.e(TAG, "Display of info dialog failed.", e)
            }
        }

        override fun consumptionFailed(errorSuppressed: Boolean) {
            val callerKey = 1121L
            val title = activity.getString(
                R.string.billing_consume_failure_title)
            val message = activity.getString(
                R.string.billing_consume_failure_text)
            val arguments = BundleFactory.create("callerKey" to callerKey,
                "titleString" to title,
                "messageString" to message)
            val dialog = InfoDialogFragment()
            dialog.arguments = arguments
            try {
                dialog.show(activity.getSupportFragmentManager(), callerKey.toString())
            } catch (e: RuntimeException) {
                Log.e(TAG, "Display of info dialog failed.", e)
            }
        }
    }

    /**
     * Maps the server's integer result to PromoCodeResult. SUCCESS calls purchaseFinished and
     * returns before any snackbar. A null result, an id that fromId can't map, and each failure
     * case choose a message, which is shown in a snackbar followed by updateUiElements.
     */
    private class PromoCodeCallback(
        private val activity: BillingActivity) : IDataAccessCallback<Int> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: Int?) {
            handlePromoResult(result as Int?)
        }

        private fun handlePromoResult(integer: Int?) {
            val text: String?
            if (integer == null) {
                text = activity.getString(R.string.characters_failure)
            } else {
                val resultTyp = PromoCodeResult.fromId(integer.toInt())
                if (resultTyp == null) {
                    text = activity.getString(R.string.characters_server_failure_unknown)
                } else
                    when (resultTyp) {
                        PromoCodeResult.SUCCESS -> {
                            activity.purchaseFinished(null, null)
                            return
                        }

                        PromoCodeResult.FAILED_INVALID -> text = activity.getString(
                            R.string.characters_failure)

                        PromoCodeResult.FAILED_ALREADY_REDEEMED -> text = activity
                            .getString(R.string.characters_server_failure_already_redeemed)

                        PromoCodeResult.FAILED_OUTDATED -> text = activity.getString(
                            R.string.characters_server_failure_outdated)

                        PromoCodeResult.FAILED_INCOMPTABILE_PRODUCT -> text = activity.getString(
                            R.string.characters_server_failure_incompatible_product)

                        else -> text = activity.getString(
                            R.string.characters_server_failure_unknown)
                    }
            }
            val snackbar = Snackbar.with(activity)
                .type(SnackbarType.MULTI_LINE)
                .text(text)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                .animation(true)
            SnackbarManager.show(snackbar, activity)
            activity.updateUiElements()
        }

        override fun onFailure(error: IDataAccessError) {
            activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do
        }
    }

    /**
     * A null database does nothing, and failures are dropped, so this command gives visible
     * feedback only when the reset succeeds and purchaseFinished runs.
     */
    private class UpdateCheckCallback(
        private val context: ICcnfAppContext,
        private val activity: BillingActivity) : IDataAccessCallback<ICcnfDatabase> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return true
        }

        override fun onSuccess(result: ICcnfDatabase?) {
            resetUpdateCheck(result as ICcnfDatabase?)
        }

        private fun resetUpdateCheck(database: ICcnfDatabase?) {
            if (database != null) {
                UpdateChecker().resetLastDatabaseDataVersion(database, context.edition)
                activity.purchaseFinished(null, null)
            }
        }

        override fun onFailure(error: IDataAccessError) {
            // ignore failure
        }

        override fun onCancelled() {
            // nothing to do
        }
    }

    /**
     * First stage of the QR demo: once the food arrives, it requests the portions for the same
     * foodId and passes the food and target folder on to PortionsCallback. A null food is logged
     * and ends the chain.
     */
    private class QrDemoCallback(
        private val context: ICcnfAppContext,
        private val activity: BillingActivity,
        private val foodId: Long,
        private val appFolder: String) : IDataAccessCallback<Food> {

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onSuccess(result: Food?) {
            onFoodLoaded(result as Food?)
        }

        private fun onFoodLoaded(food: Food?) {
            if (food == null) {
                Log.e(TAG, "Food not found!")
                return
            }
            val callback = PortionsCallback(food, appFolder, activity)
            context.dataAccess.getPortionsForFood(activity, callback, foodId)
        }

        /**
         * Second stage: builds a LocalTransferContainer from the food, its filtered portions and
         * an empty set, serialises it with Gson, zips the JSON and saves the bytes as a PNG in
         * appFolder. An IOException while saving is only logged.
         */
        private class PortionsCallback(
            private val food: Food,
            private val appFolder: String,
            private val activity: BillingActivity) : IDataAccessCallback<List<Portion>> {

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(result: List<Portion>?) {
                onPortionsLoaded(result as List<Portion?>?)
            }

            private fun onPortionsLoaded(portions: List<Portion?>?) {
                // FakeStringPortion entries from PortionListAdapter are left out, and a null list
                // gives an empty filtered list.
                val portionsFiltered = ArrayList<Portion?>()
                if (portions != null) {
                    for (portion in portions) {
                        if (portion !is PortionListAdapter.FakeStringPortion) {
                            portionsFiltered.add(portion)
                        }
                    }
                }
                // Sets the food's deleted flag to false before packaging, so the serialised copy
                // carries that value.
                food.setDeleted(false)
                @Suppress("UNCHECKED_CAST")
                val file = LocalTransferContainer.`of`(food, portionsFiltered as List<Portion>,
                    HashSet())
                val jsonString: String? = Gson().toJson(file)
                if (jsonString == null) {
                    return
                }
                val byteArray = ZipUtil().zipString(jsonString)
                Log.d(TAG, "Byte array contains ${byteArray.size} bytes")
                try {
                    QrCodeExporter.saveAsPng(appFolder, byteArray)
                } catch (e: IOException) {
                    Log.e(TAG, "QR code demos failed", e)
                }
            }

            override fun onFailure(error: IDataAccessError) {
                this.activity.handleDataAccessError(error)
            }

            override fun onCancelled() {
                // nothing to do
            }
        }

        override fun onFailure(error: IDataAccessError) {
            this.activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
            // nothing to do
        }
    }

    companion object {
        /**
         * Log tag shared by the outer class and every nested callback.
         */
        private const val TAG = "BillingActivityRedeemActions"
    }
}
