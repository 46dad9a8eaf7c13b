/*
 * Help card that explains the navigation drawer and is eligible on every activity. Its action
 * opens the drawer through the base activity class.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

/**
 * Help card for the navigation drawer. It is shown on every activity, since openNavDrawer is
 * called on AbstractCalneNiaActivity itself.
 */
public class NavDrawerHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.NAVIGATION_DRAWER.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // No type check is needed, because the action only uses openNavDrawer, which every
        // AbstractCalneNiaActivity offers.
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_navdrawer;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_navdrawer_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_navdrawer_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_navdrawer_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // Called on the base type directly, so this action needs no cast and works on any activity
        // the card is shown on.
        activity.openNavDrawer();
    }

}
