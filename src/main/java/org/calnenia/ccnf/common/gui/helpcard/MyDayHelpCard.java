/*
 * Help card for the daily consumption list, limited to activities with a navigation drawer. Its
 * action calls the same handler as the drawer's My Day button.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class MyDayHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.MY_DAY.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // This test is the only guard for the unchecked cast in performAction.
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_book;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_myday_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.main_menu_button_list_consumptions);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_myday_action);
    }

    /**
     * Passes null as the handler's argument, so the handler has to accept a missing argument when
     * called from here.
     */
    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        ((AbstractNavDrawerActivity) activity).pressedNavDrawerMyDayButton(null);
    }

}
