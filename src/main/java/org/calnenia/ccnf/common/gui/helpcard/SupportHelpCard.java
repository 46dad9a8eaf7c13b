/*
 * Help card for contacting support, limited to nav-drawer activities. Its action calls the
 * drawer's mail button handler with a null argument.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class SupportHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SUPPORT.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // Matches the type test in performAction, so the card appears only where its action can
        // run.
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_contact;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_support_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_support_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_support_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // On any other activity type the guarded cast is skipped, and the action has no effect.
        if (activity instanceof AbstractNavDrawerActivity) {
            ((AbstractNavDrawerActivity) activity).pressedNavDrawerMailButton(null);
        }
    }

}
