/*
 * Help card for the shop. It is shown only on nav-drawer activities for which isProVersion reports
 * false for three listed pro features. Its action opens the shop through the drawer handler and
 * names the help card as the purchase source.
 */
package org.calnenia.ccnf.common.gui.helpcard;

import android.content.Context;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.helpcard.IHelpCard;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

public class ShopHelpCard implements  IHelpCard {

    @Override
    public int getId() {
        return CcnfHelpCardId.SHOP.getId();
    }

    @Override
    public boolean canBeDisplayed(final AbstractCalneNiaActivity<?> activity) {
        // Because && short-circuits, the app context is cast and queried only for nav-drawer
        // activities. isProVersion receives the activity and three features, and a true result
        // hides the card.
        return activity instanceof AbstractNavDrawerActivity
                && !((ICcnfAppContext) activity.getAppContext())
                       .isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                               FeatureEnum.FEATURE_PURINE2_PRO);
    }

    @Override
    public int getImageResId() {
        return R.drawable.howto_money_coins;
    }

    @Override
    public String getText(final Context context) {
        return context.getString(R.string.helpcard_shop_text);
    }

    @Override
    public String getHeadline(final Context context) {
        return context.getString(R.string.helpcard_shop_title);
    }

    @Override
    public String getActionText(final Context context) {
        return context.getString(R.string.helpcard_shop_action);
    }

    @Override
    public void performAction(final AbstractCalneNiaActivity<?> activity) {
        // Guarded like the eligibility test. The shop handler receives PurchaseSources.HELP_CARD,
        // while the other drawer handlers called from these cards receive null.
        if (activity instanceof AbstractNavDrawerActivity) {
            ((AbstractNavDrawerActivity) activity).pressedNavDrawerShopButton(PurchaseSources.HELP_CARD);
        }
    }

}
