/*
 * Describes a data transfer help card that depends on the app edition. canBeDisplayed reads the
 * edition from the activity's app context, hides the card for WORLD and caches the value in a
 * field. getText later reads that cache to choose between the FULL wording and the purine wording.
 * If the cache is still empty, getText tries to fill it from the context and returns an empty
 * string when that is not possible. The action starts DataTransferActivity.
 */
package org.calnenia.ccnf.common.gui.helpcard

import android.content.Context
import android.content.Intent
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.datatransfer.DataTransferActivity
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

class DataTransferHelpCard : IHelpCard {

    /**
     * Cached edition, set in canBeDisplayed or lazily in getText; null means no edition has been
     * read yet.
     */
    private var edition: CcnfEdition? = null

    override fun getId(): Int {
        return CcnfHelpCardId.DATA_TRANSFER.id
    }

    override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>?): Boolean {
        if (activity !is AbstractNavDrawerActivity) {
            return false
        }
        edition = activity.getAppContext().edition
        // Every edition except WORLD shows the card.
        return CcnfEdition.WORLD != edition
    }

    override fun getActionText(context: Context): String {
        return context.getString(R.string.backup_button_start)
    }

    override fun getHeadline(context: Context): String {
        return context.getString(R.string.prefs_datatransfer_title)
    }

    override fun getImageResId(): Int {
        return R.drawable.helpcard_datatransfer_48
    }

    override fun getText(context: Context): String {
        // Refills the cache only when canBeDisplayed has not set it and the context can supply an
        // edition; for any other context the edition stays null.
        if (edition == null && context is AbstractNavDrawerActivity) {
            edition = context.appContext.edition
        }

        // Example: FULL gives the full-edition text, any other non-null edition such as WORLD
        // gives the purine text, and null gives an empty string.
        return when (edition) {
            null -> ""
            CcnfEdition.FULL -> context.getString(R.string.datatransfer_helpcard_full_text)
            else -> context.getString(R.string.datatransfer_helpcard_purine_text)
        }
    }

    /**
     * Unlike the display check, this takes a non-null activity and starts the transfer screen
     * without any type check.
     */
    override fun performAction(activity: AbstractCalneNiaActivity<*>) {
        activity.startActivity(Intent(activity, DataTransferActivity::class.java))
    }

}
