/*
 * Describes an information-only help card about widgets that can be shown in any activity. Its
 * headline, text and image come from resources. It offers no action: the action text is null and
 * performAction is empty.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

public class WidgetHelpCard implements IHelpCard {

    @Override
    public boolean canBeDisplayed(AbstractCalneNiaActivity<?> activity) {
        return true;
    }

    @Override
    public String getActionText(Context context) {
        // Returns null instead of an action label, which matches the empty performAction below.
        return null;
    }

    @Override
    public String getHeadline(Context context) {
        return context.getString(R.string.helpcard_widget_title);
    }

    @Override
    public int getId() {
        return CcnfHelpCardId.WIDGETS.getId();
    }

    @Override
    public int getImageResId() {
        return R.drawable.helpcard_news;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.helpcard_widget_text);
    }

    /**
     * Left empty on purpose, because this card has no action to perform.
     */
    @Override
    public void performAction(AbstractCalneNiaActivity<?> activity) {
    }

}
