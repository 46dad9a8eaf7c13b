/*
 * Shows the legal screen where the user reads and accepts the terms of service and the privacy
 * policy. The layout's buttons call the pressed* handlers. The two display buttons open an
 * InfoDialogFragment with the text for the lower of the two stored accepted revisions. Both yes
 * buttons run performFinalChecks, so acceptance is recorded only once both yes radio buttons are
 * checked, whichever is pressed last. At that point every choice control is disabled, the revision
 * from the string resource is stored and the activity finishes.
 */
package org.calnenia.ccnf.common.gui.main

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.app.InfoDialogFragment
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext

class LegalActivity : AbstractCalneNiaActivity<ICcnfAppContext>() {

    override fun disableAskForPermissions(): Boolean {
        return true
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        devLog(TAG, "onCreate")
        setContentView(R.layout.legal_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar is optional in the layout; without it no support action bar is set and the
        // title is not applied.
        if (toolbar != null) {
            toolbar.title = getString(R.string.legal_title)
            setSupportActionBar(toolbar)
        }
    }

    override fun getMainLayoutId(): Int {
        return R.id.mainLayout
    }

    override fun supportsBannerAds(): Boolean {
        return false
    }

    override fun getAdMobUnitId(): Nothing? {
        return null
    }

    override fun updateEnableStateNavDrawerRows() {
    }

    override fun updateNavDrawerCounters() {
    }

    /**
     * Layout click handler; the View argument is unused. It returns early while the activity is
     * finishing, so no dialog is attached to a closing screen.
     */
    fun pressedTosDisplayButton(view: View) {
        if (isFinishing) {
            return
        }

        val commonPrefs = appContext.preferences
        val tosRevisionGeneral = commonPrefs.getAcceptedTermsOfServiceRevisionGeneral(this)
        val tosRevisionUser = commonPrefs.getAcceptedTermsOfServiceRevisionUser(this)
        // Takes the smaller of the general and user revisions, so the older accepted text is
        // shown: general 3 and user 2 give revision 2.
        val tosRevision = tosRevisionGeneral.coerceAtMost(tosRevisionUser)

        val arguments = Bundle()
        // The callerKey and the fragment tag carry the same value for this dialog.
        arguments.putLong("callerKey", 1060L)
        arguments.putString("titleString", getString(R.string.legal_tos_title))
        arguments.putString("messageString", getString(appContext.getTermsOfServiceTextResId(tosRevision)))
        val infoDialog = InfoDialogFragment()
        infoDialog.arguments = arguments
        try {
            // A failure while showing, such as a fragment transaction after state was saved, is
            // logged and the tap is otherwise dropped.
            this.supportFragmentManager.let { fm -> infoDialog.show(fm, "1060") }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of info dialog failed.", e)
        }
    }

    fun pressedTosYesButton(view: View) {
        performFinalChecks()
    }

    fun pressedTosNoButton(view: View) {
        // empty
    }

    /**
     * Same flow as the terms display handler, but it loads the privacy policy text for that
     * revision under its own caller key and tag.
     */
    fun pressedPrivacyDisplayButton(view: View) {
        if (isFinishing) {
            return
        }

        val commonPrefs = appContext.preferences
        val tosRevisionGeneral = commonPrefs.getAcceptedTermsOfServiceRevisionGeneral(this)
        val tosRevisionUser = commonPrefs.getAcceptedTermsOfServiceRevisionUser(this)
        val tosRevision = tosRevisionGeneral.coerceAtMost(tosRevisionUser)

        val arguments = Bundle()
        arguments.putLong("callerKey", 1059L)
        arguments.putString("titleString", getString(R.string.legal_privacy_title))
        arguments.putString("messageString", getString(appContext.getPrivacyPolicyTextResId(tosRevision)))
        val infoDialog = InfoDialogFragment()
        infoDialog.arguments = arguments
        try {
            this.supportFragmentManager.let { fm -> infoDialog.show(fm, "1059") }
        } catch (e: RuntimeException) {
            Log.e(TAG, "Display of info dialog failed.", e)
        }
    }

    /**
     * Pressing yes only attempts completion; performFinalChecks does nothing until the terms yes
     * button is checked as well.
     */
    fun pressedPrivacyYesButton(view: View) {
        this.performFinalChecks()
    }

    fun pressedPrivacyNoButton(view: View) {
        // empty
    }

    /**
     * Looks the radio buttons up by id on every call, so the check reflects their current state.
     * If either yes button is missing or unchecked, nothing happens and the screen stays open.
     */
    private fun performFinalChecks() {
        val privacyYesButton = findViewById<RadioButton?>(R.id.privacyYesButton)
        val tosYesButton = findViewById<RadioButton?>(R.id.tosYesButton)
        if ((privacyYesButton != null) && privacyYesButton.isChecked && (tosYesButton != null) && tosYesButton.isChecked) {
            // Disabling all six controls stops further taps from changing the choices or reopening
            // dialogs while finish is pending.
            privacyYesButton.isEnabled = false
            tosYesButton.isEnabled = false
            findViewById<RadioButton?>(R.id.privacyNoButton)?.isEnabled = false
            findViewById<RadioButton?>(R.id.tosNoButton)?.isEnabled = false
            findViewById<Button?>(R.id.privacyDisplayButton)?.isEnabled = false
            findViewById<Button?>(R.id.tosDisplayButton)?.isEnabled = false

            val commonPrefs = appContext.getCommonPreferences(this)
            // The revision stored is the one built into the resources, not the possibly lower one
            // used for display.
            val tosRevision = getString(R.string.init_terms_of_service_revision).toInt()
            // Always store general ToS revision
            commonPrefs.setAcceptedTermsOfServiceRevisionGeneral(this, tosRevision)
            // Store user ToS revision only if the caller did not ask for the general ToS only
            if (!intent.getBooleanExtra("extraGeneralTosOnly", false)) {
                // If the intent has no extras, the user revision is written as well.
                commonPrefs.setAcceptedTermsOfServiceRevisionUser(this, tosRevision)
            }
            this.finish()
        }
    }

    private companion object {
        private const val TAG = "LegalActivity"
    }
}
