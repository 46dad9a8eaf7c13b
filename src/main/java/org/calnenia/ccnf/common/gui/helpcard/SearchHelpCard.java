/*
 * Informational help card about searching, eligible on every activity. It supplies an image, a
 * headline and text, but no action label, and its action does nothing.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

public class SearchHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SEARCH.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_search;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_search_text);
    }

    @Override
    public String getHeadline(final Context context) {
        // The headline reuses the main menu's browse button label.
        return context.getString(R.string.main_menu_button_browse);
    }

    @Override
    public String getActionText(final Context context) {
        // Returns null instead of a string resource, which matches the empty performAction below.
        return null;
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // nothing to do
    }

}
