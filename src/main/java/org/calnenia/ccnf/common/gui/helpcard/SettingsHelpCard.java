/*
 * Help card about the app settings, limited to nav-drawer activities. Its action calls the
 * drawer's settings button handler.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class SettingsHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SETTINGS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // This test and the one in performAction must stay the same. Otherwise the card could
        // appear where its action silently does nothing.
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_settings;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_settings_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.main_menu_button_prefs);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // The cast is guarded, so on any other activity type the action is skipped. The handler
        // receives null as its argument.
        if (activity instanceof AbstractNavDrawerActivity) {
            ((AbstractNavDrawerActivity) activity).pressedNavDrawerSettingsButton(null);
        }
    }

}
