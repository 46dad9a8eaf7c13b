/*
 * Describes a birthday-week help card with the same display rule and shop action as the birthday
 * card. It differs in its headline, its body text and in reusing the main menu billing button
 * label as its action text. Both cards use the same drawable and the HELP_CARD purchase source.
 */
package org.calnenia.ccnf.common.gui.helpcard

import android.content.Context
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.billing.PurchaseSources
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

class BirthdayWeekHelpCard : IHelpCard {

    override fun getId(): Int {
        return CcnfHelpCardId.BIRTHDAY_WEEK.id
    }

    /**
     * Shown only in navigation drawer activities; null yields false.
     */
    override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>?): Boolean {
        return activity is AbstractNavDrawerActivity
    }

    override fun getActionText(context: Context): String {
        return context.getString(R.string.main_menu_button_billing)
    }

    override fun getHeadline(context: Context): String {
        return context.getString(R.string.helpcard_birthday_week_title)
    }

    override fun getImageResId(): Int {
        return R.drawable.helpcard_birthday
    }

    override fun getText(context: Context): String {
        return context.getString(R.string.helpcard_birthday_week_text)
    }

    /**
     * Opens the shop only when the activity supports the navigation drawer; otherwise the tap does
     * nothing.
     */
    override fun performAction(activity: AbstractCalneNiaActivity<*>?) {
        if (activity is AbstractNavDrawerActivity) {
            activity.pressedNavDrawerShopButton(PurchaseSources.HELP_CARD)
        }
    }
}
