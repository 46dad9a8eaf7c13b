package org.calnenia.ccnf.common.gui.main;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import dialog.DialogClickListener;
import org.calnenia.android.common.app.HowToFragment.CardConfig;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

/**
 * Main screen activity that also listens for dialog clicks, date picks, shared preference changes
 * and server sync results, so every one of those callbacks runs on this instance.
 */
public class MainActivity extends AbstractNavDrawerActivity implements
        DialogClickListener, DatePickerDialog.OnDateSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {
    /**
     * Unit system whose nutrient weight units are the candidates when display units are adjusted
     * automatically; read in displayFructoseValue.
     */
    private UnitSystem prefsUnitSystem;
    /**
     * Cleared each time a how-to screen is launched, so a date chosen before opening the help is
     * not treated as explicitly set afterwards.
     */
    private boolean isDateExplicitlySet;

    /**
     * Shows a percentage in the given text view; a missing view is skipped without error.
     */
    private void displayEnergyDistributionValue(final int tvResId,
                                                final double energyPercent) {
        final String valueText = DecimalUtils.formatClamped(energyPercent, 1,
                false);
        final TextView tv = (TextView) findViewById(tvResId);
        if (tv != null) {
            tv.setText(valueText);
        }
    }

    private void displayFructoseValue(final int textViewId1,
                                      final int textViewId2, final int textViewId3,
                                      int iconId, final double value, WeightUnit weightUnit) {
        // Rejected before any view lookup, since both the conversion and the unit label depend on
        // it.
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final TextView valueView = (TextView) findViewById(textViewId1);
        final TextView hintView = (TextView) findViewById(textViewId2);
        final TextView unitView = (TextView) findViewById(textViewId3);
        final ImageView iconView = (ImageView) findViewById(iconId);
        // All four views must exist; if any is missing, none of them is updated.
        if ((valueView != null) && (hintView != null) && (unitView != null)
                && (iconView != null)) {
            WeightUnit selectedWeightUnit = weightUnit;
            // With adjustment off, the input unit is kept and the conversion below maps a unit
            // onto itself.
            if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
                selectedWeightUnit = UnitConverter.pickWeightUnit(value,
                        weightUnit,
                        WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
            }
            // The value is given in weightUnit and is converted, so the number shown matches the
            // unit label set below.
            final double displayValue = UnitConverter.convertWeight(value,
                    weightUnit, selectedWeightUnit);
            final String valuetText = DecimalUtils.formatClamped(displayValue,
                    1, false);
            valueView.setText(valuetText);
            // Hint and icon are reset here so an earlier state of these views does not stay
            // visible next to the new value.
            hintView.setVisibility(View.INVISIBLE);
            unitView.setText(selectedWeightUnit.toString());
            iconView.setImageResource(org.calnenia.android.common.R.drawable.empty);
        }
    }

    /**
     * Stores the current how-to version before launching, so the same how-to is not offered again
     * even if the user leaves at once. The list order is the card order.
     */
    private void displayHowToBeginner() {
        getAppContext().getPreferences().setHowToVersion(this, getAppContext().getHowToVersion());
        final CcnfEdition edition = getAppContext().getEdition();
        final ArrayList<CardConfig> howToConfigList = new ArrayList<CardConfig>();
        // The intro card passes 0 where the other cards pass a drawable.
        howToConfigList.add(new CardConfig(0, R.string.howto_welcome_title, R.string.howto_intro_beginner_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_navdrawer, R.string.howto_navdrawer_title, R.string.howto_navdrawer_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_dashboard, R.string.main_menu_button_dashboard, R.string.howto_dashboard_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_search, R.string.main_menu_button_browse, R.string.howto_search_text));
        // Edition-specific cards: express input for WORLD, the seal card for FULL, and the billing
        // card only when the shop is supported and the edition is not PURINE.
        if (CcnfEdition.WORLD.equals(edition)) {
            howToConfigList.add(new CardConfig(R.drawable.howto_express, R.string.express_input_title, R.string.howto_express_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_book, R.string.main_menu_button_list_consumptions, R.string.howto_myday_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_myday_counter, R.string.main_menu_button_list_consumptions, R.string.howto_myday_counter_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_training, R.string.add_training_title, R.string.howto_add_training_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_consumption, R.string.add_consumption_title, R.string.howto_add_consumption_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_star_yellow, R.string.browse_favorites, R.string.howto_favorites_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_energydensity, R.string.main_menu_button_browse, R.string.howto_density_text));
        if (CcnfEdition.FULL.equals(edition)) {
            howToConfigList.add(new CardConfig(R.drawable.howto_seal, R.string.howto_seal_title, R.string.howto_seal_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_arrows, R.string.main_menu_button_refcriteria, R.string.howto_arrows_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_food, R.string.main_menu_button_add_food, R.string.howto_add_food_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_recipe, R.string.main_menu_button_add_recipe, R.string.howto_add_recipe_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_calculator, R.string.main_menu_button_refcriteria, R.string.howto_analysis_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_analysischart, R.string.main_menu_button_refcriteria, R.string.howto_analysischart_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_weightdiary, R.string.main_menu_button_weight, R.string.howto_weightdiary_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_weightchart, R.string.main_menu_button_weight, R.string.howto_weightchart_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_dietassi, R.string.diet_title, R.string.howto_dietassi_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_google_health, R.string.prefs_google_health_active, R.string.howto_google_health_text));
        if (getAppContext().isShopSupported(this)
                && (!CcnfEdition.PURINE.equals(edition))) {
            howToConfigList.add(new CardConfig(R.drawable.howto_money_coins, R.string.main_menu_button_billing, R.string.howto_billing_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_settings, R.string.main_menu_button_prefs, R.string.howto_settings_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_contact, R.string.howto_contact_title, R.string.howto_contact_text));

        final Intent intent = new Intent(this, HowToActivity.class);
        intent.putParcelableArrayListExtra("extraCardConfigArray",
                howToConfigList);
        intent.putExtra("extraActivityTitle", getString(R.string.howto_welcome_title));

        startActivity(intent);

        // All three how-to launchers end with the same cleanup, so the snackbar and date flag
        // never outlive the switch to the help screen.
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * Same cards and edition rules as the beginner how-to, without the intro card and with the
     * help title instead of the welcome title.
     */
    private void displayHowToFull() {
        getAppContext().getPreferences().setHowToVersion(this, getAppContext().getHowToVersion());
        final CcnfEdition edition = getAppContext().getEdition();
        final ArrayList<CardConfig> howToConfigList = new ArrayList<CardConfig>();
        howToConfigList.add(new CardConfig(R.drawable.howto_navdrawer, R.string.howto_navdrawer_title, R.string.howto_navdrawer_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_dashboard, R.string.main_menu_button_dashboard, R.string.howto_dashboard_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_search, R.string.main_menu_button_browse, R.string.howto_search_text));
        if (CcnfEdition.WORLD.equals(edition)) {
            howToConfigList.add(new CardConfig(R.drawable.howto_express, R.string.express_input_title, R.string.howto_express_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_book, R.string.main_menu_button_list_consumptions, R.string.howto_myday_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_myday_counter, R.string.main_menu_button_list_consumptions, R.string.howto_myday_counter_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_training, R.string.add_training_title, R.string.howto_add_training_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_consumption, R.string.add_consumption_title, R.string.howto_add_consumption_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_star_yellow, R.string.browse_favorites, R.string.howto_favorites_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_energydensity, R.string.main_menu_button_browse, R.string.howto_density_text));
        if (CcnfEdition.FULL.equals(edition)) {
            howToConfigList.add(new CardConfig(R.drawable.howto_seal, R.string.howto_seal_title, R.string.howto_seal_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_arrows, R.string.main_menu_button_refcriteria, R.string.howto_arrows_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_food, R.string.main_menu_button_add_food, R.string.howto_add_food_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_add_recipe, R.string.main_menu_button_add_recipe, R.string.howto_add_recipe_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_calculator, R.string.main_menu_button_refcriteria, R.string.howto_analysis_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_analysischart, R.string.main_menu_button_refcriteria, R.string.howto_analysischart_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_weightdiary, R.string.main_menu_button_weight, R.string.howto_weightdiary_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_weightchart, R.string.main_menu_button_weight, R.string.howto_weightchart_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_dietassi, R.string.diet_title, R.string.howto_dietassi_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_google_health, R.string.prefs_google_health_active, R.string.howto_google_health_text));
        if (getAppContext().isShopSupported(this)
                && (!CcnfEdition.PURINE.equals(edition))) {
            howToConfigList.add(new CardConfig(R.drawable.howto_money_coins, R.string.main_menu_button_billing, R.string.howto_billing_text));
        }
        howToConfigList.add(new CardConfig(R.drawable.howto_settings, R.string.main_menu_button_prefs, R.string.howto_settings_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_contact, R.string.howto_contact_title, R.string.howto_contact_text));

        final Intent intent = new Intent(this, HowToActivity.class);
        intent.putParcelableArrayListExtra("extraCardConfigArray",
                howToConfigList);
        intent.putExtra("extraActivityTitle", getString(R.string.howto_help_title));

        startActivity(intent);

        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * Short how-to after an update: intro, the Google Health card and the contact card only, with
     * no edition checks.
     */
    private void displayHowToUpdate() {
        final ICcnfAppContext cac = getAppContext();
        getAppContext().getPreferences().setHowToVersion(this, cac.getHowToVersion());
        final ArrayList<CardConfig> howToConfigList = new ArrayList<CardConfig>();
        howToConfigList.add(new CardConfig(0, R.string.howto_welcome_title, R.string.howto_intro_update_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_google_health, R.string.prefs_google_health_active, R.string.howto_google_health_text));
        howToConfigList.add(new CardConfig(R.drawable.howto_contact, R.string.howto_contact_title, R.string.howto_contact_text));

        final Intent intent = new Intent(this, HowToActivity.class);
        intent.putParcelableArrayListExtra("extraCardConfigArray",
                howToConfigList);
        intent.putExtra("extraActivityTitle", getString(R.string.howto_welcome_title));

        startActivity(intent);

        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    private void displayLicenseReminderNotification() {
        // A finishing activity posts nothing and leaves the last-display date unchanged.
        if (!isFinishing()) {
            final ICcnfAppContext cac = getAppContext();
            final CcnfPreferences prefs = cac.getPreferences();
            // Fixed id, so a new reminder replaces an earlier one instead of stacking. The same
            // value is the PendingIntent request code.
            final int notificationId = 100;
            // prepare intent which gets triggered if the notification is tapped:
            final Intent intent = new Intent(this, BillingActivity.class);
            // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code and
            // refreshes its extras. FLAG_IMMUTABLE is required for PendingIntents when targeting
            // Android 12 or later.
            final PendingIntent pIntent =
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);

            // build notification:
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "LicenseReminder")
                .e(true)
                .k(1)
                .v(System.currentTimeMillis())
                .j(cac.getAppName(this, true))
                .i(getString(R.string.billing_license_ending_regular_text))
                .h(pIntent)
                .r(cac.getNotificationIconId())
                .t(getString(R.string.billing_license_ending_regular_ticker))
                .q(1)
                .u(0)
                .f(NotificationCompat.CATEGORY_RECOMMENDATION)
                .p(true)
                ;

            // set expanded inbox lines:
            final NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle(builder);
            bigStyle.i(getString(R.string.billing_license_ending_big_line1));
            bigStyle.i(getString(R.string.billing_license_ending_big_line2));
            bigStyle.j(getString(R.string.billing_license_ending_big_summary));
            final Notification notification = bigStyle.c();

            // Nothing is posted or recorded when no notification was built.
            if (notification != null) {
                final NotificationManagerCompat nMgr = NotificationManagerCompat.b(this);
                try {
                    // A SecurityException is only logged, so the user may not see the reminder.
                    nMgr.notify(notificationId, notification);
                } catch (SecurityException e) {
                    Log.e("MainActivity", "Failed to send notification. "
                            + "This is a known Android bug, sigh.", e);
                }

                // Recorded even when notify threw, so a failed post still counts as displayed for
                // the next reminder check.
                prefs.setLastLicenseEndingNotificationDisplayDate(this, new Date());
            }
        }
    }
}
