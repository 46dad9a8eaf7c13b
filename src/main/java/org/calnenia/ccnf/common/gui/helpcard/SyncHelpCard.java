/*
 * Informational help card about synchronisation that is eligible on every activity. It has no
 * action label, and its action is empty.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;

public class SyncHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SYNC.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // Always true, so neither the activity type nor the edition limits where the card appears.
        return true;
    }

    @Override
    public int getImageResId() {
        return R.drawable.helpcard_sync;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_sync_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_sync_title);
    }

    @Override
    public String getActionText(final Context context) {
        // No action text is supplied, which matches the empty performAction below.
        return null;
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // nothing to do
    }

}
