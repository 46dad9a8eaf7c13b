/*
 * Describes a help card that promotes adding training entries. Its headline, text, action label
 * and image come from resources, and its id comes from CcnfHelpCardId.TRAINING. The card is
 * offered only inside navigation-drawer activities. Its action opens BrowseSportsDatabaseActivity
 * with extras that set which browsing features the list supports.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;

public class TrainingHelpCard implements IHelpCard {
    
    @Override
    public boolean canBeDisplayed(AbstractCalneNiaActivity<?> activity) {
        // This must match the guard in performAction, which does nothing for any other activity
        // type.
        return (activity instanceof AbstractNavDrawerActivity);
    }

    @Override
    public String getActionText(Context context) {
        return context.getString(R.string.helpcard_training_action);
    }

    @Override
    public String getHeadline(Context context) {
        return context.getString(R.string.add_training_title);
    }

    @Override
    public int getId() {
        return CcnfHelpCardId.TRAINING.getId();
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_add_training;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.helpcard_training_text);
    }

    @Override
    public void performAction(AbstractCalneNiaActivity<?> activity) {
        if (!(activity instanceof AbstractNavDrawerActivity)) {
            return;
        }
        
        final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
        // In the world edition, recently used items and user-defined items are switched off
        // further down.
        final boolean isWorld = CcnfEdition.WORLD.equals(appContext.getEdition());
        
        final Intent intent = new Intent(activity, BrowseSportsDatabaseActivity.class);
        final long requestedDate = ((AbstractNavDrawerActivity) activity).getDateForNextActivity();
        // A date of zero or less leaves the extra out, so a display date is sent only when the
        // drawer activity supplies a positive one. HowToActivity, for example, returns 0.
        if (requestedDate > 0) {
            intent.putExtra("extraDisplayDate", requestedDate);
        }
        // The literal is written as 0L so that the long overload of putExtra is chosen and the
        // extra is stored as a long, not an int.
        intent.putExtra("extraCategoryId", 0L);
        
        // Express input is offered only when the app context reports a positive fake express sport
        // id.
        intent.putExtra(
                "extraSupportsExpressInput", appContext.getFakeExpressSportId() > 0);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", false);
        intent.putExtra("extraSupportsRecentlyUsedItems", !isWorld);
        intent.putExtra("extraSupportsUserDefinedItems", !isWorld);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraDisplayKeyboard", true);
        
        activity.startActivity(intent);
    }

}
