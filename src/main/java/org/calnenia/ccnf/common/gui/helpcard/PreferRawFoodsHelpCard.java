/*
 * Help card pointing to the database browsing settings. It can be shown on any activity, and its
 * action starts BrowseDatabasePrefsActivity with an intent that carries no extras. Its headline
 * reuses the browse-database preferences title.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.prefs.BrowseDatabasePrefsActivity;

public class PreferRawFoodsHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.PREFER_RAW_FOODS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // Eligible everywhere, because the action only needs a Context to build the intent, not a
        // navigation drawer.
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_preferrawfoods;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_preferrawfoods_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.prefs_browse_db_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_google_health_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        final Intent intent = new Intent(activity, BrowseDatabasePrefsActivity.class);
        activity.startActivity(intent);
    }

}
