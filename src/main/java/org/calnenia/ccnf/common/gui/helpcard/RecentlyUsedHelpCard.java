/*
 * Help card for recently used items. On nav-drawer activities its action opens
 * BrowseDatabaseActivity in browse mode, directly on the recently used category. The intent's
 * flags come from the app context: the edition decides barcode scanner support, and the fake
 * express energy food id decides express input. A display date from the nav-drawer activity is
 * passed on only when one is set.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;
import android.content.Intent;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.database.ICcnfDatabaseProperties;

public class RecentlyUsedHelpCard implements IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.RECENTLY_USED.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        return activity instanceof AbstractNavDrawerActivity;
    }

    @Override
    public int getImageResId() {
        return R.drawable.helpcard_recently_used;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_recentlyused_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_recentlyused_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_recentlyused_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // Repeats the eligibility test, so a call from a non-drawer activity does nothing instead
        // of failing the casts below.
        if (activity instanceof AbstractNavDrawerActivity) {
            final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
            final CcnfEdition edition = appContext.getEdition();
            final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);
            final Intent intent = new Intent(activity, BrowseDatabaseActivity.class);
            // Only a positive value is passed on. For example, 0 is treated as no date, and the
            // extra is left out.
            long displayDate = ((AbstractNavDrawerActivity) activity).getDateForNextActivity();
            if (displayDate > 0L) {
                intent.putExtra("extraDisplayDate", displayDate);
            }
            intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
            intent.putExtra("extraSearchPublicLists", false);
            // Express input is enabled only when the fake express energy food id is greater than
            // zero.
            intent.putExtra("extraSupportsExpressInput", appContext.getFakeExpressEnergyFoodId() > 0L);
            intent.putExtra("extraSupportsFavoriteItems", true);
            // The barcode scanner is switched off only in the PURINE edition. Every other edition
            // keeps it, including a null edition, since equals is called on the constant.
            intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
            intent.putExtra("extraSupportsRecentlyUsedItems", true);
            intent.putExtra("extraSupportsUserDefinedItems", true);
            intent.putExtra("extraSupportsGotoParent", true);
            // category of the recently used items
            intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_RECENTLY_USED);
            // Set to true in every edition, not only the purine one.
            intent.putExtra("extraSuppressDummyCategoryPurine", true);
            activity.startActivity(intent);
        }
    }

}
