/*
 * Receives a food sent over NFC and stores it as a new food with its portions. onNewIntent
 * replaces the stored intent, and onResume passes an NDEF_DISCOVERED intent to handleNfcIntent.
 * That method unzips the first record's payload and parses the JSON into an NfcFood. Saving is a
 * chain of asynchronous calls: a free food id is requested, the food is inserted under that id,
 * then the portions are linked to it and inserted, and finally the activity shows success and
 * finishes. An unzip or parse error shows an error note and snackbar, and each database failure
 * goes to handleDataAccessError.
 */
package org.calnenia.ccnf.common.gui.dataedit.nfc

import android.Manifest
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.util.zip.DataFormatException
import org.calnenia.android.common.context.AppPermission
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.util.ZipUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.nfc.NfcFood
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class ReceiveFoodActivity: AbstractNavDrawerActivity() {

    companion object {
        val TAG = ReceiveFoodActivity::class.java.name
    }

    override fun getMainLayoutId() = R.id.mainLayout

    override fun getDateForNextActivity() = 0L

    override fun getAdMobUnitId() = null

    override fun supportsBannerAds() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the FULL edition may receive transfers; any other edition finishes before a layout
        // is set, so no view exists afterwards.
        if (CcnfEdition.FULL != appContext.edition) {
            finish()
            return
        }
        setContentView(R.layout.receive_recipe_activity)
        val toolbar = findViewById(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            toolbar.title = getString(R.string.trigger_transfer_title)
            setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    /**
     * onResume reads the stored intent, so a new NDEF intent for a running instance must replace
     * it, or the new tag would not be handled.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            handleNfcIntent(intent)
            // The stored intent has been handled; clear its action so a later resume skips it.
            intent.action = null
        }
    }

    private fun handleNfcIntent(intent: Intent) {
        val noteTextView = findViewById(R.id.noteTextView) as TextView?
        noteTextView?.setText(R.string.transfer_data_wait)

        // The note and a snackbar tell of a transfer that can't be read.
        fun showTransferError() {
            noteTextView?.setText(R.string.transfer_data_error)

            Snackbar
                    .with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.transfer_data_error)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true)
                    .let { SnackbarManager.show(it, this) }
        }

        // The feature check runs before the payload is read, so without the feature nothing is
        // parsed or stored.
        if (!appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            Toast.makeText(this, R.string.pro_platinum_version_crouton, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val rawMsgs = intent.getParcelableArrayExtra (NfcAdapter.EXTRA_NDEF_MESSAGES)
        if (null == rawMsgs) {
            Log.e(TAG, "Transfer failed: rawMsgs was null")
            showTransferError()
            return
        }

        // Only the first record of the first NDEF message is read; any further messages or records
        // are ignored.
        val msg = (rawMsgs[0]) as NdefMessage
        val record = msg.records[0]
        val payload = record.getPayload()
        if (payload != null) {
            val unzippedString: String
            try {
                // The payload is compressed; DataFormatException means it is not valid compressed
                // data, so the error is shown and nothing is stored.
                unzippedString = ZipUtil().unzipString(payload)
            } catch (e: DataFormatException) {
                Log.e(TAG, "Unzip failed: " + e.message)
                showTransferError()
                return
            }

            // A parse exception and a null result both lead to the same error path below.
            val nfcFood = try {
                Gson().fromJson(unzippedString, NfcFood::class.java)
            } catch (e: JsonParseException) {
                Log.e(TAG, "Parse failed: " + e.message)
                null
            }
            if (nfcFood == null) {
                showTransferError()
                return
            }
            // The portions are taken from the transfer before the food, and they are kept until
            // the food's new id is known.
            val portionsToInsert = nfcFood.toPortions()
            val food = nfcFood.toFood()
            // The id that came with the transfer is not kept; it is set to 0 here and replaced in
            // InsertFoodCallback by the id the database returns.
            food.setId(0L, true)
            // This starts the chain getNextFreeFoodId, then insertFood, then insertPortions; each
            // step starts the next from its onSuccess.
            appContext.getDataAccess().getNextFreeFoodId(this, InsertFoodCallback(noteTextView, food, portionsToInsert))
        }
    }

    override fun getLocalAppPermissions(): MutableList<AppPermission> {
        return mutableListOf(
                AppPermission(Manifest.permission.NFC, true, R.string.permission_nfc_transfer))
    }

    /**
     * Holds the food and its portions across the asynchronous steps, so the later callbacks can
     * reach them.
     */
    private inner class InsertFoodCallback(
            private val noteTextView: TextView?,
            private val food: Food,
            private val portions: List<Portion>?
    ) : IDataAccessCallback<Long> {

        /**
         * Each callback in this chain returns true here; its onSuccess changes views and may
         * finish the activity.
         */
        override fun callOnSuccessFromUiThread() = true

        override fun onSuccess(result: Long?) {
            // A null or negative id means no id could be had; the error is shown and the activity
            // stays open.
            if ((result == null) || (result < 0L)) {
                Log.e(TAG, "No new food ID available from database!")
                noteTextView?.setText(R.string.transfer_data_error)

                Snackbar
                        .with(this@ReceiveFoodActivity)
                        .type(SnackbarType.MULTI_LINE)
                        .text(R.string.transfer_data_error)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true)
                        .let { SnackbarManager.show(it, this@ReceiveFoodActivity) }
            } else {
                food.setId(result, true)
                food.setStorageTimeoutDate(-1)
                food.setUploadId(-1L)
                // InsertPortionsCallback gets the new id so that each portion can point to the
                // inserted food.
                appContext.getDataAccess().insertFood(this@ReceiveFoodActivity,
                        InsertPortionsCallback(result), food, null, false)
            }
        }

        override fun onFailure(error: IDataAccessError?) {
            handleDataAccessError(error)
        }

        override fun onCancelled() {
            // do nothing if cancelled
        }

        /**
         * Shared by the end of both paths, with or without portions.
         */
        private fun showSuccessAndFinish() {
            // The check keeps the toast and finish from running on an activity that is already
            // finishing.
            if (!isFinishing) {
                noteTextView?.setText(R.string.transfer_data_sent)
                Toast.makeText(this@ReceiveFoodActivity, R.string.transfer_data_sent, Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        /**
         * The Boolean result of insertFood is not checked; any onSuccess counts as a stored food.
         */
        private inner class InsertPortionsCallback(private val foodId: Long?) : IDataAccessCallback<Boolean> {

            override fun callOnSuccessFromUiThread() = true

            override fun onSuccess(result: Boolean?) {
                // With null or no portions, the food alone is stored, and success is shown right
                // away.
                if ((portions != null) && !portions.isEmpty()) {
                    // foodId is the result checked as non-null and non-negative in
                    // InsertFoodCallback, so the non-null assertion holds.
                    portions.forEach { portion -> portion.foodId = foodId!! }
                    appContext.dataAccess.insertPortions(this@ReceiveFoodActivity, PortionsInsertedCallback(), portions)
                } else {
                    showSuccessAndFinish()
                }
            }

            override fun onFailure(error: IDataAccessError?) {
                handleDataAccessError(error)
            }

            override fun onCancelled() {
                // do nothing if cancelled
            }

            /**
             * Last step of the chain; the list of inserted ids is ignored, and success ends the
             * activity.
             */
            inner class PortionsInsertedCallback : IDataAccessCallback<List<Long>> {
                override fun callOnSuccessFromUiThread() = true

                override fun onSuccess(result: List<Long>?) {
                    showSuccessAndFinish()
                }

                override fun onFailure(error: IDataAccessError?) {
                    handleDataAccessError(error)
                }

                override fun onCancelled() {
                    // do nothing if cancelled
                }
            }
        }
    }
}
