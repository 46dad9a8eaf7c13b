/*
 * Base activity that runs the app's navigation drawer. Most pressedNavDrawer…Button handlers close
 * the drawer, often hide the keyboard, and start their target activity unless the current activity
 * is already of that exact class; the link handlers open a URL instead. onResume first applies the
 * purine trial check and then bolds the row of the current class. updateEnableStateNavDrawerRows
 * and updateNavDrawerCounters hide edition-specific rows and fill in the shop icon, the diet
 * assistant colour and the my-day counter from asynchronous loads. Dialog answers come back
 * through the two onClick overloads, keyed by callerKey, and the launcher registered in onCreate
 * passes a chosen display date back to setDateFromLastActivity.
 */
package org.calnenia.ccnf.common.gui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.res.ResourcesCompat;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.EventListener;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import app.dataload.DietAssistantEvents;
import app.nutrition.FoodPolicy;

import ads.HouseAdConfig;
import dialog.DialogCallbackListener;
import dialog.DialogClickListener;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.IPurineAppContext;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.dailyvalues.DailyValueListActivity;
import org.calnenia.ccnf.common.gui.dataedit.AddFoodActivity3;
import org.calnenia.ccnf.common.gui.dataedit.AddRecipeActivity2;
import org.calnenia.ccnf.common.gui.diet.DietAssiActivity;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.gui.main.RecommendedAppsActivity;
import org.calnenia.ccnf.common.gui.myday.AddConsumptionActivity2;
import org.calnenia.ccnf.common.gui.myday.MyDayActivity;
import org.calnenia.ccnf.common.gui.prefs.PrefsActivity2;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.database.ICcnfDatabaseProperties;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Base class for (sub) activities that display a nav drawer. Caution: This uses some elements
 * from android-common.
 */
public abstract class AbstractNavDrawerActivity extends AbstractDbAccessingActivity implements DialogClickListener, DialogCallbackListener {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "AbstractNavDrawerActivity";

    /**
     * Shared by both upsell snackbar methods: while either snackbar is showing, further calls to
     * either method do nothing. The flag is cleared only in the snackbar's onDismissed callback.
     */
    private boolean isProVersionSnackbarDisplayed;

    /**
     * The my day or analysis result.
     */
    protected ActivityResultLauncher<Intent> myDayOrAnalysisResult;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final long callerKey,
                        final DialogInterface dialog, final int which) {

        // Key 1105 is the key that displayFreeUpgradeDialogAndRestart puts into its dialog
        // arguments, so confirming that dialog ends up here. Every other key is passed to super.
        if (callerKey == 1105L) {

            final ICcnfAppContext appContext = this.getAppContext();
            // The restart target comes from the app context, not from a fixed class, so each
            // edition can choose its own first activity.
            final Class destClass = appContext.getInitActivityClass();
            // makeRestartActivityTask builds an intent that clears the task and makes destClass
            // its root. It is started before Util.exitApp, so the new task is already queued when
            // the current process is asked to exit.
            final Intent mainActivityStartIntent = Intent.makeRestartActivityTask(new ComponentName(this, destClass));
            mainActivityStartIntent.setPackage(this.getPackageName());
            this.startActivity(mainActivityStartIntent);
            Util.exitApp();
            return;
        }

        super.onClick(callerKey, dialog, which);
    }

    /**
     * Pressed nav drawer shop button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerShopButton(final View imageButton) {
        // Entry point for the drawer's shop row. It hides the keyboard for the pressed view and
        // delegates with NAV_DRAWER as the purchase source.
        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);
        pressedNavDrawerShopButton(PurchaseSources.NAV_DRAWER);
    }

    /**
     * Pressed nav drawer shop button.
     *
     * @param source the source
     */
    public void pressedNavDrawerShopButton(final PurchaseSources source) {
        // The drawer is closed before the null check, so a null source still closes the drawer and
        // then throws.
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        if (source == null) {
            throw new IllegalArgumentException("source was null");
        }

        // Billing is told that it got attention even when the current screen is already the shop;
        // this runs before the class check below.
        this.getAppContext().getBillingManager().billingGotAttention(this, this.getAppContext());

        // Exact class comparison: only BillingActivity itself skips the launch, so a subclass of
        // it would still open a new shop screen. The source travels as the extraPurchaseSource
        // extra.
        if (!this.getClass().equals(BillingActivity.class)) {
            final Intent shopIntent = new Intent(this, BillingActivity.class);
            shopIntent.putExtra("extraPurchaseSource", source);

            this.startActivity(shopIntent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final long callerKey,
                        final DialogInterface dialog, final int which, final Object parameter) {

        // The food is loaded only for a positive answer with a Long parameter greater than 0.
        if (callerKey == 1025L) {
            // Any other answer, a non-Long parameter, or an id of 0 or below falls through to the
            // closing check below without loading anything.
            if (DialogInterface.BUTTON_POSITIVE == which && parameter instanceof Long) {
                final Long foodIdL = (Long) parameter;
                if (foodIdL.longValue() > 0L) {

                    // Result handling for an asynchronous food lookup. The activity may only be
                    // finished once the lookup has answered, which is why the synchronous path
                    // returns early further down.
                    final IDataAccessCallback<Food> dataAccessCallback = new IDataAccessCallback<Food>() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            // Answers true for callOnSuccessFromUiThread; onSuccess shows a Toast
                            // and starts an activity.
                            return true;
                        }

                        // A cancelled lookup neither opens anything nor finishes the activity,
                        // unlike failure and success.
                        @Override
                        public void onCancelled() {
                            // ignore
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            // The error is handled first; the activity is then finished if the
                            // subclass asks for that, matching the success path.
                            AbstractNavDrawerActivity.this.handleDataAccessError(error);

                            if (AbstractNavDrawerActivity.this.closeActivityAfterAddConsumption()) {
                                AbstractNavDrawerActivity.this.finish();
                            }
                        }

                        @Override
                        public void onSuccess(final Food result) {
                            // A null result means no food exists for the id. The user gets a short
                            // toast and no add-consumption screen opens.
                            if (result == null) {
                                Toast.makeText(AbstractNavDrawerActivity.this, R.string.browse_no_item_found,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Only the liquid flag is taken from the loaded food; the id put
                                // into the intent is the dialog parameter foodIdL.
                                final boolean isLiquid = FoodPolicy.instance.isLiquid(result);

                                final Intent addConsumptionIntent = new Intent(AbstractNavDrawerActivity.this,
                                        AddConsumptionActivity2.class);

                                addConsumptionIntent.putExtra("extraFoodId", foodIdL.longValue());
                                addConsumptionIntent.putExtra("extraIsLiquid", isLiquid);
                                addConsumptionIntent.putExtra("extraIsVirtualFoodFromRecipe", false);

                                AbstractNavDrawerActivity.this.startActivity(addConsumptionIntent);
                            }

                            // Runs whether or not a food was found, so a subclass that closes
                            // after adding also closes after a lookup that found nothing.
                            if (AbstractNavDrawerActivity.this.closeActivityAfterAddConsumption()) {
                                AbstractNavDrawerActivity.this.finish();
                            }
                        }
                    };

                    // The trailing true is passed unchanged to getFood. The callback above
                    // receives the result.
                    this.getAppContext().getDataAccess().getFood(this, dataAccessCallback, foodIdL.longValue(), true);

                    // Returning here skips the synchronous finish below, so finishing is left to
                    // onFailure or onSuccess once the lookup completes.
                    return;
                }
            }

            // Reached for a negative answer or an unusable parameter. Example: a cancelled dialog
            // with parameter 42L still finishes the activity if closeActivityAfterAddConsumption
            // returns true.
            if (this.closeActivityAfterAddConsumption()) {
                this.finish();
            }

        } else if (callerKey == 1031L) {
            // Recipe branch: no database lookup is made. The recipe id goes straight into the
            // intent as extraFoodId.
            if (DialogInterface.BUTTON_POSITIVE == which && parameter instanceof Long) {
                final Long recipeIdL = (Long) parameter;
                if (recipeIdL.longValue() > 0L) {

                    // Recipes are always opened as non-liquid virtual foods, so extraIsLiquid is
                    // false and extraIsVirtualFoodFromRecipe is true.
                    final Intent addConsumptionIntent = new Intent(this, AddConsumptionActivity2.class);

                    addConsumptionIntent.putExtra("extraFoodId", recipeIdL.longValue());
                    addConsumptionIntent.putExtra("extraIsLiquid", false);
                    addConsumptionIntent.putExtra("extraIsVirtualFoodFromRecipe", true);

                    this.startActivity(addConsumptionIntent);
                }
            }

            // Finishing here is synchronous because nothing is loaded. A callerKey other than 1025
            // or 1031 does nothing in this overload and is not passed to super.
            if (this.closeActivityAfterAddConsumption()) {
                this.finish();
            }
        }

    }

    /**
     * Close activity after add consumption.
     *
     * @return true, if this activity shall be closed after a consumption was added
     */
    public boolean closeActivityAfterAddConsumption() {
        // Default false keeps the current screen open. Subclasses override it to close after
        // handing over to the add-consumption screen.
        return false;
    }

    /**
     * Displays the "Pro version now is free" message. Confirming the message restarts the
     * application.
     */
    protected void displayFreeUpgradeDialogAndRestart() {
        final Bundle infoDialogArgs = new Bundle();
        // Key 1105 routes the confirmation to the restart branch of the three-argument onClick.
        // The same key, as the string "1105", is also the fragment tag.
        infoDialogArgs.putLong("callerKey", 1105L);

        String proClassic = getString(R.string.billing_feature_pro_classic);

        infoDialogArgs.putString("titleString",
                proClassic);
        infoDialogArgs.putString("messageString",
                this.getString(R.string.billing_upgrade_free_success));

        final InfoDialogFragment infoDialog = new InfoDialogFragment();
        infoDialog.setArguments(infoDialogArgs);
        // If show throws, for example because the fragment manager has already saved its state,
        // the failure is logged, no dialog appears and the restart never happens.
        try {
            infoDialog.show(this.getSupportFragmentManager(), Long.toString(1105L));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of info dialog failed.", e);
        }
    }

    /**
     * Display pro platinum version warning snackbar.
     */
    public void displayProPlatinumVersionWarningSnackbar() {
        // Guard shared with displayProVersionWarningSnackbar, so at most one of the two upsell
        // snackbars shows at a time.
        if (this.isProVersionSnackbarDisplayed) {
            return;
        }
        this.isProVersionSnackbarDisplayed = true;

        final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
        final Snackbar snackbar = Snackbar
                .with(this) // context
                .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                .text(org.calnenia.android.common.R.string.pro_platinum_version_crouton)
                .duration(length)
                .animation(true)
                .eventListener(new EventListener() {

                    @Override
                    public void onDismiss(final Snackbar snackbar) {
                        // nothing to do
                    }

                    @Override
                    public void onDismissed(final Snackbar snackbar) {
                        // Clearing the flag on onDismissed rather than onDismiss allows a new
                        // snackbar only after the old one has fully left the screen.
                        AbstractNavDrawerActivity.this.isProVersionSnackbarDisplayed = false;
                    }

                    @Override
                    public void onShow(final Snackbar snackbar) {
                        // nothing to do
                    }

                    @Override
                    public void onShown(final Snackbar snackbar) {
                        // nothing to do
                    }
                });

        // Tapping the snackbar opens the shop with PRO_VERSION_SNACKBAR as the source; the generic
        // snackbar uses the same source.
        snackbar.setOnClickListener(v -> pressedNavDrawerShopButton(PurchaseSources.PRO_VERSION_SNACKBAR));
        SnackbarManager.show(snackbar, this);
    }

    /**
     * Same flow as the platinum variant, including the shared display flag and the shop action.
     * Only the message resource differs.
     */
    public void displayProVersionWarningSnackbar() {
        if (this.isProVersionSnackbarDisplayed) {
            return;
        }

        this.isProVersionSnackbarDisplayed = true;

        final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
        final Snackbar snackbar = Snackbar
                .with(this) // context
                .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                .text(org.calnenia.android.common.R.string.pro_version_crouton)
                .duration(length)
                .animation(true)
                .eventListener(new EventListener() {

                    @Override
                    public void onDismiss(final Snackbar snackbar) {
                        // nothing to do
                    }

                    @Override
                    public void onDismissed(final Snackbar snackbar) {
                        AbstractNavDrawerActivity.this.isProVersionSnackbarDisplayed = false;
                    }

                    @Override
                    public void onShow(final Snackbar snackbar) {
                        // nothing to do
                    }

                    @Override
                    public void onShown(final Snackbar snackbar) {
                        // nothing to do
                    }
                });

        snackbar.setOnClickListener(
                v -> pressedNavDrawerShopButton(PurchaseSources.PRO_VERSION_SNACKBAR));
        SnackbarManager.show(snackbar, this);
    }


    /**
     * Gets the date for next activity.
     *
     * @return the date for next activity
     */
    public abstract long getDateForNextActivity();

    /**
     * {@inheritDoc}
     */
    @Override
    protected HouseAdConfig getImageViewForHouseAdConfig() {
        // Supplies an InHouseAdConfig built for this activity.
        return new InHouseAdConfig(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because AndroidX only allows registration before
        // the activity is started. The analysis, daily values and my-day handlers launch through
        // it.
        this.myDayOrAnalysisResult = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // The date comes back only for RESULT_OK with data. A missing extra reads as
                    // 0, and any value of 0 or below is ignored, so subclasses only see positive
                    // dates.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        final long extraDisplayDate = result.getData().getLongExtra("extraDisplayDate", 0L);
                        if (extraDisplayDate > 0L) {
                            setDateFromLastActivity(extraDisplayDate);
                        }
                    }
                }
        );
    }

    /**
     * Sets the date from last activity.
     *
     * @param date the new date from last activity
     */
    protected void setDateFromLastActivity(final long date) {
        // Override if needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The trial check runs before the rows are styled. When it fails, the shop opens with
        // PURINE_TEST_PERIOD_CHECK as the source and this screen closes even if it is the shop
        // itself.
        if (!this.checkPurineTestPeriod()) {
            // Test period is over, user is redirected to the shop
            //
            pressedNavDrawerShopButton(PurchaseSources.PURINE_TEST_PERIOD_CHECK);

            // Always finish current activity
            this.finish();
            return;
        }

        // Each row is bold only when the running class equals the given class exactly. Rows passed
        // null always stay normal; in MyDayActivity, for example, only navDrawerMyDayButton is
        // bold.
        updateSingleNavDrawerRow(R.id.navDrawerDashboardButton, MainActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerMyDayButton, MyDayActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerNewFoodButton, AddFoodActivity3.class);
        updateSingleNavDrawerRow(R.id.navDrawerNewRecipeButton, AddRecipeActivity2.class);
        updateSingleNavDrawerRow(R.id.navDrawerUserDefinedButton, null);
        updateSingleNavDrawerRow(R.id.navDrawerRecipeMarketButton, null);
        updateSingleNavDrawerRow(R.id.navDrawerAnalysisButton, AnalysisActivity2.class);
        updateSingleNavDrawerRow(R.id.navDrawerDailyValuesButton, DailyValueListActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerWeightButton, WeightActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerDietAssiButton, DietAssiActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerShopButton, BillingActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerSettingsButton, PrefsActivity2.class);
        updateSingleNavDrawerRow(R.id.navDrawerLogoutButton, null);
        updateSingleNavDrawerRow(R.id.navDrawerRecommendedAppsButton, RecommendedAppsActivity.class);
        updateSingleNavDrawerRow(R.id.navDrawerImprintButton, null);
        updateSingleNavDrawerRow(R.id.navDrawerTermsOfServiceButton, null);
    }

    /**
     * Pressed nav drawer row food analysis button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerAnalysisButton(final View imageButton) {
        // A screen that is already closing starts nothing, which also keeps the result launcher
        // from being used on a dying activity.
        if (this.isFinishing()) {
            return;
        }

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        // Exact class comparison: pressing the row inside AnalysisActivity2 only closes the
        // drawer.
        if (!this.getClass().equals(AnalysisActivity2.class)) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent analysisIntent = new Intent(this, AnalysisActivity2.class);

            // The date is forwarded only when positive; otherwise the extra is omitted entirely.
            final long dateForNextActivity = this.getDateForNextActivity();
            if (dateForNextActivity > 0L) {
                analysisIntent.putExtra("extraDisplayDate", dateForNextActivity);
            }

            // Launched through the result launcher, so a positive extraDisplayDate returned by the
            // analysis screen reaches setDateFromLastActivity.
            this.myDayOrAnalysisResult.launch(analysisIntent);

            this.cancelSnackbar();
        }
    }

    /**
     * Pressed nav drawer row Bluesky button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerBlueskyButton(final View imageButton) {
        // Opens an external URL taken from a string resource. FLAG_ACTIVITY_NEW_TASK places the
        // viewer in its own task.
        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        try {
            final Intent openUrlI = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.main_navdrawer_bluesky_url)));
            openUrlI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openUrlI);
        } catch (final ActivityNotFoundException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        } catch (SecurityException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_browser_security)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        }
    }

    /**
     * Pressed nav drawer row daily values button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerDailyValuesButton(final View imageButton) {
        if (this.isFinishing()) {
            return;
        }

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        if (!this.getClass().equals(DailyValueListActivity.class)) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            // When isProVersion answers false for this feature set, no screen opens and only an
            // upsell snackbar appears. The FULL edition gets the platinum text; every other
            // edition gets the generic one.
            if (!this.getAppContext().isProVersion(this,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO)) {

                if (CcnfEdition.FULL.equals(this.getAppContext().getEdition())) {
                    this.displayProPlatinumVersionWarningSnackbar();
                    return;
                }
                this.displayProVersionWarningSnackbar();

                return;
            }

            final Intent editDailyValuesIntent = new Intent(this, DailyValueListActivity.class);

            // Also launched through the result launcher, so a returned display date is handled the
            // same way as for my day and analysis.
            this.myDayOrAnalysisResult.launch(editDailyValuesIntent);

            this.cancelSnackbar();
        }
    }

    /**
     * Pressed nav drawer row dashboard button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerDashboardButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        // The dashboard uses startActivity, not the launcher, so no date comes back from it.
        if (!this.getClass().equals(MainActivity.class)) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent dashboardIntent = new Intent(this, MainActivity.class);

            final long dateForNextActivity = this.getDateForNextActivity();
            if (dateForNextActivity > 0L) {
                dashboardIntent.putExtra("extraDisplayDate", dateForNextActivity);
            }

            this.startActivity(dashboardIntent);
        }
    }

    /**
     * Pressed nav drawer row diet assistant button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerDietAssiButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        // Starts the diet assistant without any extras; the drawer is closed first.
        if (!this.getClass().equals(DietAssiActivity.class)) {

            final Intent dietAssiIntent = new Intent(this, DietAssiActivity.class);

            this.startActivity(dietAssiIntent);
        }
    }

    /**
     * Pressed nav drawer row homepage button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerHomepageButton(final View imageButton) {
        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        try {
            final Intent openUrlI = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.main_navdrawer_homepage_url)));
            openUrlI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openUrlI);
        } catch (final ActivityNotFoundException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        } catch (SecurityException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_browser_security)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        }
    }

    /**
     * Pressed nav drawer row imprint button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerImprintButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        final Bundle infoDialogArgs = new Bundle();
        // Key 1103 has no branch in either onClick here, so answers to this dialog go to the
        // superclass.
        infoDialogArgs.putLong("callerKey", 1103L);

        infoDialogArgs.putString("titleString",
                this.getString(R.string.main_menu_button_imprint));
        infoDialogArgs.putString("messageString",
                this.getString(R.string.main_imprint_dialog_text));

        final InfoDialogFragment infoDialog = new InfoDialogFragment();
        infoDialog.setArguments(infoDialogArgs);
        // A failed show is only logged; the drawer is already closed at that point.
        try {
            infoDialog.show(this.getSupportFragmentManager(), Long.toString(1103L));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of info dialog failed.", e);
        }
    }

    /**
     * Pressed nav drawer row logout button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerLogoutButton(final View imageButton) {

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        final Class<?> clazz;
        try {
            // The logout helper is looked up by name at run time. If the class is absent, the
            // press silently does nothing.
            clazz = Class.forName("org.calnenia.ccnf.world.gui.util.WorldLogoutUtil");
        } catch (final ClassNotFoundException e) {
            return;
        }

        final Method m;
        try {
            // Looked up by exact parameter type, so performLogout must take
            // AbstractCalneNiaActivity and nothing more specific.
            m = clazz.getMethod("performLogout", AbstractCalneNiaActivity.class);
        } catch (final NoSuchMethodException e) {
            return;
        }

        final Object logoutUtil;
        try {
            // newInstance needs an accessible no-argument constructor. Any failure to create the
            // helper ends the press silently, without logging.
            logoutUtil = clazz.newInstance();
        } catch (final Exception e) {
            return;
        }

        try {
            // Exceptions thrown inside performLogout arrive wrapped by reflection and are only
            // logged as a warning.
            m.invoke(logoutUtil, this);
        } catch (final Exception e) {
            Log.w(TAG, "Unable to perform logout", e);
        }
    }

    /**
     * Pressed nav drawer row my day button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerMyDayButton(final View imageButton) {
        // Same pattern as the analysis row: a closing screen is ignored, a positive date is
        // forwarded, and the launcher carries a returned date back.
        if (this.isFinishing()) {
            return;
        }

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        if (!this.getClass().equals(MyDayActivity.class)) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent myDayIntent = new Intent(this, MyDayActivity.class);

            final long dateForNextActivity = this.getDateForNextActivity();
            if (dateForNextActivity > 0L) {
                myDayIntent.putExtra("extraDisplayDate", dateForNextActivity);
            }

            this.myDayOrAnalysisResult.launch(myDayIntent);

            this.cancelSnackbar();
        }
    }

    /**
     * Pressed nav drawer row new food button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerNewFoodButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        // Exact class comparison: inside AddFoodActivity3 the press only closes the drawer. No
        // keyboard hiding happens on this path.
        if (!this.getClass().equals(AddFoodActivity3.class)) {

            final Intent createNewFoodIntent = new Intent(this, AddFoodActivity3.class);

            this.startActivity(createNewFoodIntent);
        }
    }

    /**
     * Pressed nav drawer row new recipe button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerNewRecipeButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        if (!this.getClass().equals(AddRecipeActivity2.class)) {
            final Intent createNewRecipeIntent = new Intent(this, AddRecipeActivity2.class);

            this.startActivity(createNewRecipeIntent);
        }
    }

    /**
     * Pressed nav drawer row recipe market button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerRecipeMarketButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        // This check blocks the action even if the row happens to be visible.
        // updateEnableStateNavDrawerRows hides the row outside the world edition.
        if (!CcnfEdition.WORLD.equals(this.getAppContext().getEdition())) {
            // No recipe market if not in world edition
            return;
        }

        final Intent recipeMarketIntent = new Intent(this, BrowseDatabaseActivity.class);

        final long dateForNextActivity = this.getDateForNextActivity();
        if (dateForNextActivity > 0L) {
            recipeMarketIntent.putExtra("extraDisplayDate", dateForNextActivity);
        }

        // BROWSE mode with public lists searched and no go-to-parent, unlike the user-defined row,
        // which searches no public lists and allows it.
        recipeMarketIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        recipeMarketIntent.putExtra("extraSearchPublicLists", true);

        // Express input is offered only when the app context reports a positive fake express
        // energy food id.
        recipeMarketIntent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        recipeMarketIntent.putExtra("extraSupportsFavoriteItems", true);
        recipeMarketIntent.putExtra("extraSupportsBarcodeScanner", true);
        recipeMarketIntent.putExtra("extraSupportsRecentlyUsedItems", true);
        recipeMarketIntent.putExtra("extraSupportsUserDefinedItems", true);
        recipeMarketIntent.putExtra("extraSupportsGotoParent", false);

        // suppress purine dummy categories
        recipeMarketIntent.putExtra("extraSuppressDummyCategoryPurine", true);

        recipeMarketIntent.putExtra("extraDisplayKeyboard", true);
        // The screen opens with the keyboard shown and the search text preset to ".".
        recipeMarketIntent.putExtra("extraSearchText", ".");

        this.startActivity(recipeMarketIntent);
    }

    /**
     * Pressed nav drawer row other apps button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerRecommendedAppsButton(final View imageButton) {

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        // Exact class comparison, so the press does nothing beyond closing the drawer inside
        // RecommendedAppsActivity.
        if (!this.getClass().equals(RecommendedAppsActivity.class)) {

            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent recommendedAppsIntent = new Intent(this, RecommendedAppsActivity.class);

            this.startActivity(recommendedAppsIntent);
        }
    }

    /**
     * Pressed nav drawer row settings button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerSettingsButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        if (!this.getClass().equals(PrefsActivity2.class)) {

            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent prefsIntent = new Intent(this, PrefsActivity2.class);

            this.startActivity(prefsIntent);
        }
    }

    /**
     * Pressed nav drawer row terms of service button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerTermsOfServiceButton(final View imageButton) {

        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        // The message is assembled as privacy text, a blank line, the terms title, a blank line,
        // then the terms text. Privacy text "A", title "T" and terms "B" give "A\n\nT\n\nB". Both
        // resource ids come from the app context, each asked with -1.
        final String dataPrivacyText = this.getString(
                this.getAppContext().getPrivacyPolicyTextResId(-1)
        );

        final String tosTitle = this.getString(R.string.legal_tos_title);
        final String tosText = this.getString(this.getAppContext().getTermsOfServiceTextResId(-1));

        final String tosAll = dataPrivacyText + "\n\n" + tosTitle + "\n\n" + tosText;

        final Bundle infoDialogArgs = new Bundle();
        // Key 1104 has no branch in either onClick here, so answers go to the superclass.
        infoDialogArgs.putLong("callerKey", 1104L);

        infoDialogArgs.putString("titleString",
                this.getString(R.string.init_terms_of_service_title));
        infoDialogArgs.putString("messageString",
                tosAll);

        final InfoDialogFragment infoDialog = new InfoDialogFragment();
        infoDialog.setArguments(infoDialogArgs);
        try {
            infoDialog.show(this.getSupportFragmentManager(), Long.toString(1104L));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of info dialog failed.", e);
        }
    }

    /**
     * Pressed nav drawer row user defined button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerUserDefinedButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }

        // In the purine edition the barcode scanner is switched off for this browse screen; the
        // recipe market row always enables it.
        final boolean isPurine = CcnfEdition.PURINE.equals(this.getAppContext().getEdition());

        final Intent userDefinedFoodsIntent = new Intent(this, BrowseDatabaseActivity.class);

        final long dateForNextActivity = this.getDateForNextActivity();
        if (dateForNextActivity > 0L) {
            userDefinedFoodsIntent.putExtra("extraDisplayDate", dateForNextActivity);
        }

        userDefinedFoodsIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        userDefinedFoodsIntent.putExtra("extraSearchPublicLists", false);

        userDefinedFoodsIntent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        userDefinedFoodsIntent.putExtra("extraSupportsFavoriteItems", true);
        userDefinedFoodsIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
        userDefinedFoodsIntent.putExtra("extraSupportsRecentlyUsedItems", true);
        userDefinedFoodsIntent.putExtra("extraSupportsUserDefinedItems", true);
        // Opens directly in the user-defined parent category, with go-to-parent allowed so the
        // user can step up from it.
        userDefinedFoodsIntent.putExtra("extraSupportsGotoParent", true);
        userDefinedFoodsIntent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_USER_DEFINED);

        // suppress purine dummy categories
        userDefinedFoodsIntent.putExtra("extraSuppressDummyCategoryPurine", true);

        this.startActivity(userDefinedFoodsIntent);
    }

    /**
     * Pressed nav drawer row weight button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerWeightButton(final View imageButton) {
        if (this.navDrawerLayout != null) {
            this.navDrawerLayout.closeDrawers();
        }
        if (!this.getClass().equals(WeightActivity.class)) {

            KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

            final Intent weightIntent = new Intent(this, WeightActivity.class);

            this.startActivity(weightIntent);
        }
    }

    /**
     * Pressed nav drawer row Youtube button.
     *
     * @param imageButton the image button
     */
    public void pressedNavDrawerYoutubeButton(final View imageButton) {
        KeyboardUtil.INSTANCE.hideKeyboard(this, imageButton);

        try {
            final Intent openUrlI = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.main_navdrawer_youtube_url)));
            openUrlI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(openUrlI);
        } catch (final ActivityNotFoundException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_nobrowser)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        } catch (SecurityException e) {
            final Snackbar.SnackbarDuration length = Snackbar.SnackbarDuration.LENGTH_SHORT;
            final Snackbar snackbar = Snackbar
                    .with(this) // context
                    .type(SnackbarType.MULTI_LINE) // style of snackbar to display
                    .text(org.calnenia.android.common.R.string.error_browser_security)
                    .duration(length)
                    .animation(true);
            SnackbarManager.show(snackbar, this);
        }
    }

    /**
     * Tells whether consumptions may be added after a local transfer.
     *
     * @return true by default
     */
    public boolean supportsAddingOfConsumptionAfterLocalTransfer() {
        // Default true; subclasses may override it to return false.
        return true;
    }

    /**
     * Displays the text of the given nav drawer row in bold if the row belongs to the current
     * activity, else in normal style.
     *
     * @param rowId The id of the navigation drawer row, f.e.
     * {@link org.calnenia.ccnf.common.R.id#navDrawerMyDayButton}
     * @param activityClass The class of the activity the row belongs to, may be null
     */
    private void updateSingleNavDrawerRow(final int rowId, final Class<? extends AbstractNavDrawerActivity> activityClass) {
        // Layouts without the given row are skipped. A null activityClass never equals the running
        // class, so such rows get Typeface.NORMAL.
        final TextView rowTextView = this.findViewById(rowId);
        if (rowTextView != null) {
            rowTextView.setTypeface(null, this.getClass().equals(activityClass)
                    ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Checks whether the app may be used. For the purine edition without a valid pro license
     * this is only the case within 7 days after the first app launch.
     *
     * @return true, if the app may be used
     */
    protected boolean checkPurineTestPeriod() {
        // Only the purine edition is time limited; every other edition passes at once.
        if (!CcnfEdition.PURINE.equals(this.getAppContext().getEdition())) {
            return true;
        }
        // A license validity of 0 days or more counts as valid, so 0 still passes; only negative
        // values go on to the trial check.
        if (((IPurineAppContext) this.getAppContext()).getProLicenseValidityDays(this) >= 0) {
            return true;
        }

        final Date firstAppLaunchDate = this.getAppContext().getPreferences().getFirstAppLaunchDate(this);
        // Without a recorded first launch date the app is treated as expired, not as new.
        if (firstAppLaunchDate == null) {
            return false;
        }

        // The trial allows differences of 0 to 6 days as DateUtil computes them. A difference of 6
        // passes and 7 fails.
        return DateUtil.getDateDifferenceInDays(firstAppLaunchDate, new Date()) < 7;
    }

    /**
     * Updates the UI.
     */
    public void updateUi() {
        // Override if needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateEnableStateNavDrawerRows() {
        // The shop row and its divider are shown or hidden together, so no stray divider remains
        // when the shop is unsupported.
        final ICcnfAppContext appContext = this.getAppContext();

        final boolean supportsShop = appContext.isShopSupported(this);

        final View shopItem = this.findViewById(R.id.navDrawerShopRow);
        if (shopItem != null) {
            shopItem.setVisibility(supportsShop ? View.VISIBLE : View.GONE);
        }
        final View shopItemDivider = this.findViewById(R.id.navDrawerDividerAfterShopRow);
        if (shopItemDivider != null) {
            shopItemDivider.setVisibility(supportsShop ? View.VISIBLE : View.GONE);
        }

        // Recipe market only in world edition
        final boolean worldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());
        // Rows are only ever hidden here and never set visible again, so in the world edition
        // their visibility comes from the layout.
        if (!worldEdition) {
            final View recipeItem = this.findViewById(R.id.navDrawerRecipeMarketRow);
            if (recipeItem != null) {
                recipeItem.setVisibility(View.GONE);
            }

            final View recipeItemDiv = this.findViewById(R.id.navDrawerDividerAfterRecipeMarketRow);
            if (recipeItemDiv != null) {
                recipeItemDiv.setVisibility(View.GONE);
            }
        }

        // Logout only in world edition
        if (!worldEdition) {
            final View logoutItem = this.findViewById(R.id.navDrawerLogoutRow);
            if (logoutItem != null) {
                logoutItem.setVisibility(View.GONE);
            }

            final View logoutItemDivider = this.findViewById(R.id.navDrawerDividerAfterLogoutRow);
            if (logoutItemDivider != null) {
                logoutItemDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the my day counter of the navigation drawer.
     *
     * @param numberOfItems the number of consumptions and trainings, or a negative value if unknown
     * @param updateFailed if true and the number is unknown, "?" is displayed instead of a blank
     */
    private void updateCounter(final int numberOfItems, final boolean updateFailed) {
        // Called from asynchronous callbacks, so a screen that has started finishing ignores late
        // results.
        if (this.isFinishing()) {
            return;
        }

        final TextView infoText = this.findViewById(R.id.navDrawerMyDayCounterButton);
        if (infoText != null) {
            final String text;
            // Negative means unknown. (-1, false) shows a blank, (-1, true) shows "?", and (3,
            // either) shows "3".
            if (numberOfItems < 0) {
                text = updateFailed ? "?" : " ";
            } else {
                text = String.valueOf(numberOfItems);
            }
            infoText.setText(text);
        }
    }

    /**
     * Updates the counters in the Nav Drawer.
     */
    @Override
    protected void updateNavDrawerCounters() {
        final Resources resources = this.getResources();
        final ICcnfAppContext appContext = this.getAppContext();

        // The shop icon switches to the attention drawable when billing reports that it needs
        // attention and resources are available; otherwise it shows the rocket.
        if (appContext.isShopSupported(this)) {
            final ImageButton shopItem = this.findViewById(R.id.navDrawerShopIconButton);
            if (shopItem != null) {
                if (appContext.getBillingManager().billingRequiresAttention(this, appContext)
                        && resources != null) {
                    shopItem.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.billing_icon_attention2, null));
                } else {
                    shopItem.setImageResource(R.drawable.rocket);
                }
            }
        }

        if (resources != null) {
            // Loads the diet assistant event for a DateNoTime built without arguments. Failure and
            // cancellation leave the button background unchanged.
            final IDataAccessCallback<EventDietAssistant> dietAssistantEventCallback = new IDataAccessCallback<EventDietAssistant>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                }

                @Override
                public void onSuccess(final EventDietAssistant result) {
                    // An INACTIVE run state keeps the normal drawer background; any other state
                    // uses the active colour.
                    final int bgColor = DietAssistantRunStates.INACTIVE.equals(result.getRunState())
                            ? R.color.navdrawer_background
                            : R.color.navdrawer_dietassi_active_background;
                    final View dietAssiActiveButton = AbstractNavDrawerActivity.this.findViewById(R.id.navDrawerDietAssiActiveButton);
                    if (dietAssiActiveButton != null) {
                        dietAssiActiveButton.setBackgroundColor(resources.getColor(bgColor, null));
                    }
                }
            };
            DietAssistantEvents.loadAssistantEventForActivity(this, new DateNoTime(), dietAssistantEventCallback);
        }

        // The counter follows the day passed on to the next activity. Without a positive date it
        // is blanked and no query runs.
        final long parentActivityDate = this.getDateForNextActivity();
        if (parentActivityDate <= 0L) {
            this.updateCounter(-1, false);
            return;
        }

        // The same day is both start and end of the range, so only that day's consumptions and
        // trainings are counted.
        final DateNoTime day = new DateNoTime(parentActivityDate);
        final IDataAccessCallback<List<IIdProvider>> dataAccessCallback = new IDataAccessCallback<List<IIdProvider>>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
                // Cancellation shows a blank, while failure below shows "?", because updateFailed
                // differs.
                AbstractNavDrawerActivity.this.updateCounter(-1, false);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                AbstractNavDrawerActivity.this.updateCounter(-1, true);
            }

            @Override
            public void onSuccess(final List<IIdProvider> result) {
                // A null list counts as 0. Success passes true, but that flag only matters for
                // negative counts.
                AbstractNavDrawerActivity.this.updateCounter(result == null ? 0 : result.size(), true);
            }
        };

        // The query is started from a new background thread. The callback asks for onSuccess on
        // the UI thread, and updateCounter's isFinishing guard covers results that arrive after
        // the screen has closed.
        final Runnable runnable = () -> {
            // The 72.0-hour value is passed as the maximum distance for generated trainings; the
            // final true and null are passed unchanged.
            final double maxDistanceForGeneratedTrainingHours = 72.0;
            appContext.getDataAccess().getAllConsumptionsAndTrainings(
                    AbstractNavDrawerActivity.this, appContext, dataAccessCallback,
                    day, day, maxDistanceForGeneratedTrainingHours, true, null);
        };

        new Thread(runnable).start();

    }

}
