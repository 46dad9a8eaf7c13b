/*
 * Describes a help card that points to the weight diary. Its headline, text, action label and
 * image come from resources, and its id comes from CcnfHelpCardId.WEIGHT_DIARY. It can be
 * displayed only in navigation-drawer activities. Its action reuses the drawer's weight-button
 * handler, so tapping the card behaves like pressing that drawer entry.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class WeightDiaryHelpChart implements IHelpCard {

    @Override
    public boolean canBeDisplayed(AbstractCalneNiaActivity<?> activity) {
        return (activity instanceof AbstractNavDrawerActivity);
    }

    @Override
    public String getActionText(Context context) {
        return context.getString(R.string.helpcard_weightdiary_action);
    }

    @Override
    public String getHeadline(Context context) {
        return context.getString(R.string.main_menu_button_weight);
    }

    @Override
    public int getId() {
        return CcnfHelpCardId.WEIGHT_DIARY.getId();
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_weightdiary;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.helpcard_weightdiary_text);
    }

    @Override
    public void performAction(AbstractCalneNiaActivity<?> activity) {
        // Null is passed as the view because no real button was pressed. The cast is guarded, so
        // other activity types are ignored.
        if (activity instanceof AbstractNavDrawerActivity) {
            ((AbstractNavDrawerActivity) activity).pressedNavDrawerWeightButton(null);
        }
    }

}
