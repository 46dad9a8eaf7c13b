/*
 * Informational help card about energy density, eligible on any activity. It supplies an image, a
 * headline and text but no action label, and its action does nothing.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

public class TrafficLightsHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.TRAFFIC_LIGHTS.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // True for every activity, with no edition or navigation drawer condition.
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_energydensity;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_density_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_density_title);
    }

    @Override
    public String getActionText(final Context context) {
        // Returns null instead of a string resource, so no action label is supplied, and
        // performAction below is empty.
        return null;
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // nothing to do
    }

}
