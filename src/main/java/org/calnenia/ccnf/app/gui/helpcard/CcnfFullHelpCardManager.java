/*
 * Decides which help cards the main activity and the "my day" screen show, and registers the
 * FULL_PLUS_FOODS card class. A user without the platinum feature whose birthday is near gets a
 * birthday card. Otherwise a seasonal promotion card is shown in set late-December and
 * early-January windows, unless the platinum license is valid for more than 31 more days. In all
 * other cases the long regular card lists are used. Each branch that sets cards sets lists for
 * both displayers, each with its own list instance.
 */
package org.calnenia.ccnf.app.gui.helpcard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.IFullAppContext;
import org.calnenia.ccnf.common.gui.helpcard.AbstractCcnfHelpCardManager;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardDisplayerId;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardId;
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Provides access to currently available and displayed help cards.
 *
 */
public class CcnfFullHelpCardManager extends AbstractCcnfHelpCardManager {

    @Override
    protected void init(final AbstractCalneNiaActivity<?> activity) {
        // Base initialization runs first, before this class adds its own card class and displayer
        // lists.
        super.init(activity);

        // Ties the FULL_PLUS_FOODS id to its card class; the same id also appears in both regular
        // lists set further down.
        addHelpCardClass(CcnfHelpCardId.FULL_PLUS_FOODS.getId(), FullPlusFoodsHelpCard.class);

        // non-Pro: birthday
        // other: end of year / new year promotion or regular cards
        final ICcnfAppContext appContext = (ICcnfAppContext) activity.getAppContext();
        // Stays false unless a birthday card was assigned; the seasonal and regular selection
        // below is skipped only when it is true, so the birthday lists are not overwritten.
        boolean birthdayDisplayed = false;
        // Birthday cards are offered only to users who lack the platinum feature; platinum users
        // always go straight to the seasonal or regular selection.
        if (!appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            final Calendar userBirthday = appContext.getPreferences().getUserBirthday(activity);
            // A birthday equal to the preferences default counts as not entered, so no birthday
            // card is considered.
            if (!IPreferencesDefaults.DEFAULT_USER_BIRTHDAY.equals(userBirthday)) {
                final Date now = new Date();
                final int remainingDays = DateUtil.getDateDifferenceInDaysIgnoreYear(now, userBirthday.getTime());
                // Only a difference of 1 to 3 days qualifies for the birthday-week card, and only
                // if today also lies before the birthday with the year ignored; a difference of 2
                // days before the birthday yields BIRTHDAY_WEEK.
                final boolean remainingDaysOK = (remainingDays > 0) && (remainingDays < 4);
                if (remainingDaysOK && DateUtil.isBeforeIgnoreYear(now, userBirthday.getTime())) {
                    {
                        // A separate list is built for each displayer, so the two displayers never
                        // share one list instance.
                        final List<Integer> cardsList = new ArrayList<Integer>(1);
                        cardsList.add(CcnfHelpCardId.BIRTHDAY_WEEK.getId());
                        setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId(), cardsList);
                    }
                    {
                        final List<Integer> cardsList = new ArrayList<Integer>(1);
                        cardsList.add(CcnfHelpCardId.BIRTHDAY_WEEK.getId());
                        setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MY_DAY.getId(), cardsList);
                    }
                    birthdayDisplayed = true;
                } else if (remainingDays == 0) {
                    {
                        final List<Integer> cardsList = new ArrayList<Integer>(1);
                        cardsList.add(CcnfHelpCardId.BIRTHDAY.getId());
                        setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId(), cardsList);
                    }
                    {
                        final List<Integer> cardsList = new ArrayList<Integer>(1);
                        cardsList.add(CcnfHelpCardId.BIRTHDAY.getId());
                        setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MY_DAY.getId(), cardsList);
                    }
                    birthdayDisplayed = true;
                }
            }
        }
        if (!birthdayDisplayed) {
            final Calendar cal = Calendar.getInstance();
            final int month = cal.get(Calendar.MONTH);
            final int day = cal.get(Calendar.DATE);
            // The end-of-year window is every day from December 27 to 31, and only odd days from
            // December 15 to 26; December 17 is in the window, December 18 is not.
            final boolean isEndOfYear = (month == Calendar.DECEMBER) && ((day >= 27) || ((day >= 15) && ((day % 2) == 1)));
            // The new-year window is every day from January 1 to 6, and only even days from
            // January 7 to 16; January 8 is in the window, January 9 is not.
            final boolean isNewYear = (month == Calendar.JANUARY) && ((day <= 6) || ((day <= 16) && ((day % 2) == 0)));
            // Outside both windows the regular lists apply. Inside a window they apply only when
            // the platinum license has more than 31 valid days left. Because of short-circuit
            // evaluation, the cast to IFullAppContext and the license lookup happen only inside a
            // window.
            if ((!isEndOfYear && !isNewYear)
                    || (((IFullAppContext) appContext).getProPlatinumLicenseValidityDays(activity) > 31)) {
                // The main activity list is filled in the order its cards are added here.
                final List<Integer> cardsList = new ArrayList<Integer>();
                cardsList.add(CcnfHelpCardId.NAVIGATION_DRAWER.getId());
                cardsList.add(CcnfHelpCardId.CLOSE_CARD.getId());
                cardsList.add(CcnfHelpCardId.PREFER_RAW_FOODS.getId());
                cardsList.add(CcnfHelpCardId.FULL_PLUS_FOODS.getId());
                cardsList.add(CcnfHelpCardId.WIDGETS.getId());
                cardsList.add(CcnfHelpCardId.DASHBOARD.getId());
                cardsList.add(CcnfHelpCardId.SEARCH.getId());
                cardsList.add(CcnfHelpCardId.EXPRESS_INPUT.getId());
                cardsList.add(CcnfHelpCardId.MY_DAY.getId());
                cardsList.add(CcnfHelpCardId.BACKUP.getId());
                cardsList.add(CcnfHelpCardId.TRAINING.getId());
                cardsList.add(CcnfHelpCardId.HOMEPAGE.getId());
                cardsList.add(CcnfHelpCardId.CONSUMPTION.getId());
                cardsList.add(CcnfHelpCardId.FAVORITES.getId());
                cardsList.add(CcnfHelpCardId.RECENTLY_USED.getId());
                cardsList.add(CcnfHelpCardId.TRAFFIC_LIGHTS.getId());
                cardsList.add(CcnfHelpCardId.ANALYSIS_ARROWS.getId());
                cardsList.add(CcnfHelpCardId.ADD_FOOD.getId());
                cardsList.add(CcnfHelpCardId.ADD_RECIPE.getId());
                cardsList.add(CcnfHelpCardId.ANALYSIS.getId());
                cardsList.add(CcnfHelpCardId.BLUESKY.getId());
                cardsList.add(CcnfHelpCardId.DATA_TRANSFER.getId());
                cardsList.add(CcnfHelpCardId.ANALYSIS_CHART.getId());
                cardsList.add(CcnfHelpCardId.WEIGHT_DIARY.getId());
                cardsList.add(CcnfHelpCardId.DIET_ASSISTANT.getId());
                cardsList.add(CcnfHelpCardId.GOOGLE_HEALTH.getId());
                cardsList.add(CcnfHelpCardId.SHOP.getId());
                cardsList.add(CcnfHelpCardId.SETTINGS.getId());
                cardsList.add(CcnfHelpCardId.SUPPORT.getId());
                cardsList.add(CcnfHelpCardId.ENERGY_SETTINGS.getId());
                cardsList.add(CcnfHelpCardId.ENERGY_DISTRIBUTION_SETTINGS.getId());
                cardsList.add(CcnfHelpCardId.INDIVIDUAL_DAILY_TARGETS.getId());
                cardsList.add(CcnfHelpCardId.MEAL_SETTINGS.getId());
                cardsList.add(CcnfHelpCardId.UNIT_SYSTEM.getId());
                cardsList.add(CcnfHelpCardId.FAQS.getId());
                cardsList.add(CcnfHelpCardId.DB_LANGUAGE.getId());
                cardsList.add(CcnfHelpCardId.PRINTER_SETUP.getId());
                cardsList.add(-1);
                setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId(), cardsList);
                
                // The "my day" list has its own order and starts with cards for editing, copying
                // and deleting consumption entries, which the main activity list does not contain.
                final List<Integer> cardsList2 = new ArrayList<Integer>();
                cardsList2.add(CcnfHelpCardId.EDIT_CONSUMPTION.getId());
                cardsList2.add(CcnfHelpCardId.COPY_CONSUMPTION.getId());
                cardsList2.add(CcnfHelpCardId.DELETE_CONSUMPTION.getId());
                cardsList2.add(CcnfHelpCardId.CLOSE_CARD.getId());
                cardsList2.add(CcnfHelpCardId.MY_DAY_CREATE_RECIPE.getId());
                cardsList2.add(CcnfHelpCardId.DISPLAY_PROPERTY.getId());
                cardsList2.add(CcnfHelpCardId.FULL_PLUS_FOODS.getId());
                cardsList2.add(CcnfHelpCardId.PREFER_RAW_FOODS.getId());
                cardsList2.add(CcnfHelpCardId.DATA_TRANSFER.getId());
                cardsList2.add(CcnfHelpCardId.WIDGETS.getId());
                cardsList2.add(CcnfHelpCardId.NAVIGATION_DRAWER.getId());
                cardsList2.add(CcnfHelpCardId.DASHBOARD.getId());
                cardsList2.add(CcnfHelpCardId.EXPRESS_INPUT.getId());
                cardsList2.add(CcnfHelpCardId.FAVORITES.getId());
                cardsList2.add(CcnfHelpCardId.RECENTLY_USED.getId());
                cardsList2.add(CcnfHelpCardId.TRAFFIC_LIGHTS.getId());
                cardsList2.add(CcnfHelpCardId.HOMEPAGE.getId());
                cardsList2.add(CcnfHelpCardId.ANALYSIS.getId());
                cardsList2.add(CcnfHelpCardId.WEIGHT_DIARY.getId());
                cardsList2.add(CcnfHelpCardId.DIET_ASSISTANT.getId());
                cardsList2.add(CcnfHelpCardId.SHOP.getId());
                cardsList2.add(CcnfHelpCardId.SETTINGS.getId());
                cardsList2.add(CcnfHelpCardId.ANALYSIS_CHART.getId());
                cardsList2.add(CcnfHelpCardId.SUPPORT.getId());
                cardsList2.add(-1);
                cardsList2.add(-1);
                cardsList2.add(-1);
                cardsList2.add(CcnfHelpCardId.PRINTER_SETUP.getId());
                cardsList2.add(-1);
                cardsList2.add(-1);
                cardsList2.add(-1);
                setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MY_DAY.getId(), cardsList2);
            } else {
                // The two windows fall in different months, so at most one of them is true; if it
                // is not the end-of-year window, the new-year promotion is chosen.
                final int cardId = isEndOfYear ? CcnfHelpCardId.PROMO_END_OF_YEAR.getId()
                            : CcnfHelpCardId.PROMO_NEW_YEAR.getId();
                {
                    // As in the birthday branch, each displayer gets its own one-element list
                    // holding the same promotion card.
                    final List<Integer> cardsList = new ArrayList<Integer>(1);
                    cardsList.add(cardId);
                    setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId(), cardsList);
                }
                {
                    final List<Integer> cardsList = new ArrayList<Integer>(1);
                    cardsList.add(cardId);
                    setHelpCardDisplayerIdList(CcnfHelpCardDisplayerId.MY_DAY.getId(), cardsList);
                }
            }
        }
    }

}
