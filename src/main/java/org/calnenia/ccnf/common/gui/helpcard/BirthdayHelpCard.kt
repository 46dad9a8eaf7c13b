/*
 * Describes a birthday help card that is shown only inside navigation drawer activities. Its
 * action opens the shop through the drawer's shop button, with HELP_CARD as the purchase source.
 * It shares its image with the birthday-week card but uses its own title, text and shop action
 * label.
 */
package org.calnenia.ccnf.common.gui.helpcard

import android.content.Context
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.helpcard.IHelpCard
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.gui.billing.PurchaseSources
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity

class BirthdayHelpCard : IHelpCard {

    override fun getId(): Int {
        return CcnfHelpCardId.BIRTHDAY.id
    }

    /**
     * A null activity fails the type check, so the card is hidden in that case.
     */
    override fun canBeDisplayed(activity: AbstractCalneNiaActivity<*>?): Boolean {
        return activity is AbstractNavDrawerActivity
    }

    override fun getActionText(context: Context): String {
        return context.getString(R.string.helpcard_shop_title)
    }

    override fun getHeadline(context: Context): String {
        return context.getString(R.string.helpcard_birthday_title)
    }

    override fun getImageResId(): Int {
        return R.drawable.helpcard_birthday
    }

    override fun getText(context: Context): String {
        return context.getString(R.string.helpcard_birthday_text)
    }

    /**
     * For any activity that is not a navigation drawer activity, including null, the action does
     * nothing.
     */
    override fun performAction(activity: AbstractCalneNiaActivity<*>?) {
        if (activity is AbstractNavDrawerActivity) {
            activity.pressedNavDrawerShopButton(PurchaseSources.HELP_CARD)
        }
    }
}
