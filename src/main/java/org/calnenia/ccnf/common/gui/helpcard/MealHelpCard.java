/*
 * Help card for meal settings that may appear on any activity. Its action opens MealPrefsActivity
 * with a plain intent that carries no extras.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.MealPrefsActivity;

public class MealHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.MEAL_SETTINGS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // No condition applies, so the card is eligible even on activities without a navigation
        // drawer.
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_settings;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_meals_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.prefs_meal_category);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // The activity serves as the Context for this explicit intent, so the settings screen
        // starts from the current activity.
        final Intent intent = new Intent(activity, MealPrefsActivity.class);
        activity.startActivity(intent);
    }

}
