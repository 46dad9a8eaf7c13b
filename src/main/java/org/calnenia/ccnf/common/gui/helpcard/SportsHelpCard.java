/*
 * Help card about sports and training, shown on nav-drawer activities. Its action does no work of
 * its own: it creates a TrainingHelpCard and runs that card's action with the same activity.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class SportsHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SPORTS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // Uses the same condition as the guard in performAction, so an eligible card always
        // reaches the delegation.
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_add_training;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_sports_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_sports_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_sports_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        if (activity instanceof AbstractNavDrawerActivity) {
            // A new TrainingHelpCard is created on each call. Both cards therefore run the same
            // action code, and any change to TrainingHelpCard's action also changes this card.
            new TrainingHelpCard().performAction(activity);
        }
    }

}
