/*
 * Describes a help card about the unit system that can be shown in any activity. Its headline,
 * text and image come from resources. Its action opens the PrefsActivity2 settings screen with no
 * extras.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;

public class UnitSystemHelpCard implements IHelpCard {

    @Override
    public boolean canBeDisplayed(AbstractCalneNiaActivity<?> activity) {
        // There is no activity-type check here, unlike the drawer cards, because performAction
        // only needs some activity that can start another one.
        return true;
    }

    @Override
    public String getActionText(Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    @Override
    public String getHeadline(Context context) {
        return context.getString(R.string.helpcard_unitsystem_title);
    }

    @Override
    public int getId() {
        return CcnfHelpCardId.UNIT_SYSTEM.getId();
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_settings;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.helpcard_unitsystem_text);
    }

    @Override
    public void performAction(AbstractCalneNiaActivity<?> activity) {
        final Intent prefsIntent = new Intent(activity, PrefsActivity2.class);
        // The settings screen is started on top of the current activity, and the current activity
        // is not finished.
        activity.startActivity(prefsIntent);
    }

}
