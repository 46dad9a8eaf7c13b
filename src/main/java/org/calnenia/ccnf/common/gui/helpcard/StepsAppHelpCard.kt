package org.calnenia.ccnf.common.gui.helpcard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.billing.appstore.AppStore
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.prefs.StepCounterPrefsActivity
import org.calnenia.ccnf.common.io.prefs.StepCounterStatus

/**
 * The card is shown only when all three checks pass, in this order: both step sensors are present,
 * the current store is Google, and the step counter integration is not yet switched on. Its action
 * opens StepCounterPrefsActivity, and its texts and image come from resources.
 */
class StepsAppHelpCard : IHelpCard {

    @SuppressLint("WrongConstant", "InlinedApi")
    override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>): Boolean {
        val pm = activity.packageManager
        // Both the counter and the detector feature are needed. A device that has only one of them
        // gets no card.
        val hasStepDetection = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER) &&
                pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)
        if (!hasStepDetection) {
            return false
        }
        val currentAppStore = activity.appContext.getCurrentAppStore(activity)
        // Any store other than Google, such as Amazon or Samsung, hides the card before the
        // preferences are read.
        if (AppStore.GOOGLE != currentAppStore) {
            return false
        }
        // A context that is not ICcnfAppContext has no step counter config to read, so the card is
        // hidden. Otherwise the card shows for any status other than ON_STEPSAPP, for example OFF.
        return if (activity.appContext !is ICcnfAppContext) {
            false
        } else StepCounterStatus.ON_STEPSAPP != (activity.appContext as ICcnfAppContext)
            .preferences.getStepCounterConfig(activity).status
    }

    override fun getActionText(context: Context): String {
        return context.getString(R.string.main_menu_button_prefs)
    }

    override fun getHeadline(context: Context): String {
        return context.getString(R.string.prefs_stepcounter_stepsapp_title)
    }

    override fun getId(): Int {
        return CcnfHelpCardId.STEPSAPP.id
    }

    override fun getImageResId(): Int {
        return R.drawable.helpcard_stepsapp
    }

    override fun getText(context: Context): String {
        return context.getString(R.string.prefs_stepcounter_stepsapp_desc)
    }

    override fun performAction(activity: AbstractCalneNiaActivity<*>) {
        activity.startActivity(Intent(activity, StepCounterPrefsActivity::class.java))
    }
}
