/*
 * Help card about user profile settings, offered only when the app runs in the WORLD edition. Its
 * action runs no code.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;

/**
 * User profile settings.
 */
public class ProfileHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.USER_PROFILE.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // The app context must implement ICcnfAppContext, or this eligibility check throws
        // ClassCastException.
        final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        // only shown in the world edition:
        return CcnfEdition.WORLD.equals(edition);
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_settings;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_profile_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_profile_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    /**
     * Because no code runs here, the card neither opens a screen nor needs any particular activity
     * type.
     */
    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // nothing to do
    }

}
