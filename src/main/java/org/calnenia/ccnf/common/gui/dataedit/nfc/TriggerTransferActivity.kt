/*
 * Lets the user start an NFC transfer by opening the system NFC sharing settings. onCreate
 * finishes at once outside the FULL edition and looks up the device's NFC adapter. onResume
 * enables the transfer button only when that adapter exists, and the button handler checks the pro
 * feature before leaving for the settings screen.
 */
package org.calnenia.ccnf.common.gui.dataedit.nfc

import android.Manifest
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.calnenia.android.common.context.AppPermission
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class TriggerTransferActivity : AbstractNavDrawerActivity() {

    override fun getMainLayoutId() = R.id.mainLayout

    override fun getDateForNextActivity() = 0L

    override fun getAdMobUnitId() = null

    override fun supportsBannerAds() = false

    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (CcnfEdition.FULL != appContext.edition) {
            finish()
            return
        }
        setContentView(R.layout.trigger_transfer_activity)
        val toolbar = findViewById(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            toolbar.title = getString(R.string.trigger_transfer_title)
            setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)

        // This is null on devices without NFC; onResume reads it to enable or disable the button.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        if (nfcAdapter == null) {
            Log.d(TAG, "NFC is not available on this device.")
        }
    }

    override fun onResume() {
        super.onResume()

        // enable the transfer button only if NFC functionality is available
        val transferButton = findViewById(R.id.transferButton) as Button?
        transferButton?.isEnabled = (nfcAdapter != null)
    }

    /**
     * Without the feature, a snackbar warns and the activity stays open; with it, the NFC sharing
     * settings screen opens and this activity finishes.
     */
    fun pressedTransferButton(view: View) {
        if (!appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            displayProPlatinumVersionWarningSnackbar()
        } else {
            // This action string is the platform's NFC sharing settings action, given as a literal
            // instead of a constant.
            startActivity(Intent("android.settings.NFCSHARING_SETTINGS"))
            finish()
        }
    }

    override fun getLocalAppPermissions(): MutableList<AppPermission> {
        return mutableListOf(
                AppPermission(Manifest.permission.NFC, true, R.string.permission_nfc_transfer))
    }

    companion object {
        private val TAG = TriggerTransferActivity::class.java.name
    }
}
