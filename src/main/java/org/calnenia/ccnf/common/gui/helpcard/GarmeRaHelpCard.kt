/*
 * Describes a help card that points to the preferences screen for a health data source. It is
 * shown only in activities that access the database, and only when Play Services are available on
 * the device. Its id is the GOOGLE_HEALTH entry of the help card ids. The action opens
 * GarmeRaPrefsActivity from the current activity.
 */
package org.calnenia.ccnf.common.gui.helpcard

import android.content.Context
import android.content.Intent
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.prefs.GarmeRaPrefsActivity
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import app.util.GooglePlayServiceUtil

class GarmeRaHelpCard : IHelpCard {

    override fun getId(): Int {
        return CcnfHelpCardId.GOOGLE_HEALTH.id
    }

    override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>?): Boolean {
        // The type check runs first, so Play Services are only queried for database-accessing
        // activities; null fails the type check and hides the card.
        return activity is AbstractDbAccessingActivity && GooglePlayServiceUtil.isPlayServicesAvailable(activity)
    }

    override fun getActionText(context: Context): String {
        return context.getString(R.string.helpcard_google_health_action)
    }

    override fun getHeadline(context: Context): String {
        return context.getString(R.string.prefs_datasources_google_health_title)
    }

    override fun getImageResId(): Int {
        return R.drawable.howto_google_health
    }

    override fun getText(context: Context): String {
        return context.getString(R.string.helpcard_google_health_text)
    }

    /**
     * Starts the preferences activity directly, without checking the activity type again.
     */
    override fun performAction(activity: AbstractCalneNiaActivity<*>) {
        activity.startActivity(Intent(activity, GarmeRaPrefsActivity::class.java))
    }

}
