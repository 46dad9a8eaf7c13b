/*
 * A shop screen that sets its rows and price buttons per edition (FULL, PURINE, WORLD) and turns
 * button presses into product ids. It passes them to purchaseFeature, which hands the billing
 * manager a product id, a start date and this activity as listener. The BillingActivityUtil
 * created in onCreate gets this activity as its IUpdateUiElementsListener. updateUiElements works
 * out the license state from stored licenses (FULL, PURINE) or from server preparation data
 * (WORLD). It also sets newLicenseStartDate, which purchaseFeature reads. Results come back
 * through the purchase and consumption callbacks. The options menu adds reload, license history,
 * promo codes and a diagnosis email that can carry a database backup.
 */
package org.calnenia.ccnf.common.gui.billing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import db.BackgroundWorker;
import dialog.DialogCallbackListener;
import dialog.DialogClickListener;
import app.backup.BackupSettings;
import app.backup.BackupUtil;
import app.billing.redeem.BillingRedeemActions;
import app.billing.redeem.ReleaseDates;
import app.counting.IdRangeRegistry;
import app.util.ExternalStorageHelper;
import velnovio.CharacterInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AlertYesNoCancelDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.app.ListDialogFragment;
import org.calnenia.android.common.billing.BillingActivityUtil;
import org.calnenia.android.common.billing.BillingState;
import org.calnenia.android.common.billing.FeatureDetails;
import org.calnenia.android.common.billing.IBillingManager;
import org.calnenia.android.common.billing.IConsumptionListener;
import org.calnenia.android.common.billing.IInventoryListener;
import org.calnenia.android.common.billing.IPurchaseListener;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.characters.ICharacterManager;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.NoResponseAccessError;
import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.DiagnosisUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.LogUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.widget.FormatRemovingEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.IPurineAppContext;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.server.LicensePurchasePreparationData;
import org.calnenia.ccnf.common.io.data.server.WorldLicenseInsertResult;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.tableproperties.IFoodTableProperties;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.android.common.billing.PurchaseTypes;

/**
 * Implements the purchase, consumption, dialog click and UI-update listener interfaces so the
 * billing manager, the dialogs and BillingActivityUtil can all call back into this one activity.
 */
public class BillingActivity extends AbstractNavDrawerActivity implements IPurchaseListener, IConsumptionListener,
        DialogClickListener, DialogCallbackListener, BillingActivityUtil.IUpdateUiElementsListener {

    /**
     * Intent extra that carries a PurchaseSources value; onCreate reads it and falls back to
     * UNKNOWN when it is absent.
     */
    private static final String EXTRA_PURCHASE_SOURCE = "extraPurchaseSource";
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState, so the purchase source and
     * whether the PURINE test-period dialog was already shown survive recreation.
     */
    private static final String STATE_PURCHASE_SOURCE = "purchaseSource";
    private static final String STATE_PURINE_TEST_PERIOD_CHECK = "displayedPurineTestPeriodCheckDialog";

    /**
     * The same text is written as a literal in ConsumptionListener, so log output from both
     * classes shares one tag.
     */
    static final String LOG_TAG = "BillingActivity";

    /**
     * Each dialog gets its key both as the "callerKey" argument and as its fragment tag. The
     * onClick methods dispatch on these values, so they must stay distinct from each other and
     * from keys the base class handles.
     */
    private static final long DIALOG_CALLER_KEY_INFO = 1003L;
    private static final long DIALOG_CALLER_KEY_INFO_FOR_WORLD = 1004L;
    private static final long DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION = 1006L;
    private static final long DIALOG_CALLER_KEY_INFO_FOR_PURCHASE_DURING_TEST = 1009L;
    private static final long DIALOG_CALLER_KEY_PROMOCODE = 1007L;
    private static final long DIALOG_CALLER_KEY_SHOW_HISTORY = 1008L;
    private static final long DIALOG_CALLER_KEY_SHOW_DIAGNOSIS = 1136L;

    /**
     * Product codes that hasLegacyLicense looks up as stored licenses in the preferences.
     */
    static final String PRODUCT_CODE_VERNITA = "Vernita";
    static final String PRODUCT_CODE_BUDD = "Budd";
    static final String PRODUCT_CODE_BUDD2 = "Budd2";
    static final String PRODUCT_CODE_MARCELLUS_WALLACE = "Marsellus";

    /**
     * Created in onCreate, forwarded onResume, and destroyed and set to null in onDestroy. Every
     * use checks for null, so calls arriving after destruction do nothing.
     */
    private BillingActivityUtil billingUtil;
    /**
     * Kept non-null: onCreate, onRestoreInstanceState and the purchase callbacks replace a null
     * value with UNKNOWN.
     */
    private PurchaseSources purchaseSource = PurchaseSources.UNKNOWN;
    /**
     * updateUiElements resets this to null and then sets it again. For FULL and PURINE it is set
     * at once unless a lifetime license exists; for WORLD it is set when the server data arrives.
     * purchaseFeature falls back to today while it is still null.
     */
    private DateNoTime newLicenseStartDate;
    /**
     * The dialog most recently shown by the info, list, promo and history helpers. onClick clears
     * it, and onSaveInstanceState dismisses it before state is written.
     */
    private DialogFragment dialogFragment;
    /**
     * Set only after the PURINE test-period dialog was shown successfully, and saved with the
     * instance state, so recreation does not show that dialog again.
     */
    private boolean purineTestPeriodCheckShown;

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * All three entries pass true and the same shop rationale string.
     */
    @Override
    protected List<AppPermission> getLocalAppPermissions() {
        final List<AppPermission> result = new ArrayList<>();
        result.add(new AppPermission(Manifest.permission.INTERNET, true, R.string.permission_internet_shop));
        result.add(new AppPermission(Manifest.permission.ACCESS_NETWORK_STATE, true, R.string.permission_internet_shop));
        result.add(new AppPermission(Manifest.permission.ACCESS_WIFI_STATE, true, R.string.permission_internet_shop));
        return result;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    /**
     * Sets up the parts of the screen that do not depend on billing data. All price buttons start
     * disabled; updateUiElements enables them once the license state is known.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        devLog(LOG_TAG, "onCreate"); //$NON-NLS-1$

        setContentView(R.layout.billing_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.main_menu_button_billing);
            setSupportActionBar(toolbar);
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        final ICcnfAppContext appContext = getAppContext();
        final CcnfPreferences ccnfPreferences = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();

        // FULL and PURINE sell only the 12-month and lifetime products, so the shorter rows are
        // hidden and the 12-month discount text is blanked with spaces so the row keeps its
        // height.
        if (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
            hideView(R.id.oneMonthRow);
            hideView(R.id.threeMonthsRow);

            final TextView twelveMonthsText = (TextView) findViewById(R.id.twelveMonthsText);
            if (twelveMonthsText != null) {
                twelveMonthsText.setText("    "); //$NON-NLS-1$
            }

            // PURINE hides the question, feature line, statement, pro-features button and second
            // outro, leaving just the price rows.
            if (CcnfEdition.PURINE.equals(edition)) {
                final TextView questionLabel = (TextView) findViewById(R.id.billingQuestionLabel);
                if (questionLabel != null) {
                    questionLabel.setVisibility(View.GONE);
                }
                final TextView featureInfoText = (TextView) findViewById(R.id.billingFeatureLineLabel);
                if (featureInfoText != null) {
                    featureInfoText.setVisibility(View.GONE);
                }
                final TextView descriptionText = (TextView) findViewById(R.id.billingStatementLabel);
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                final Button infoButton = (Button) findViewById(R.id.proFeaturesButton);
                if (infoButton != null) {
                    infoButton.setVisibility(View.GONE);
                }
                final TextView outro2Text = (TextView) findViewById(R.id.billingOutro2Label);
                if (outro2Text != null) {
                    outro2Text.setVisibility(View.GONE);
                }
            } else if (!ccnfPreferences.isFullLifetimeVersionVisible(this)) {
                hideView(R.id.lifetimeRow);
            }
        } else {
            // WORLD swaps every explanatory text for its world variant, blanks the 3- and 12-month
            // discount texts and hides the lifetime row. updateUiElements may fill the discount
            // texts once the server data has arrived.
            final TextView introText = (TextView) findViewById(R.id.billingIntroLabel);
            if (introText != null) {
                introText.setText(R.string.billing_text_title_world);
            }
            final TextView questionLabel = (TextView) findViewById(R.id.billingQuestionLabel);
            if (questionLabel != null) {
                questionLabel.setText(R.string.billing_text_question_world);
            }
            final TextView featureInfoText = (TextView) findViewById(R.id.billingFeatureLineLabel);
            if (featureInfoText != null) {
                featureInfoText.setText(R.string.billing_feature_pro_info_line_world);
            }
            final TextView descriptionText = (TextView) findViewById(R.id.billingStatementLabel);
            if (descriptionText != null) {
                descriptionText.setText(R.string.billing_text_statement_world);
            }
            final Button infoButton = (Button) findViewById(R.id.proFeaturesButton);
            if (infoButton != null) {
                infoButton.setText(R.string.billing_pro_features_dialog_text_world);
            }
            final TextView outro1Text = (TextView) findViewById(R.id.billingOutro1Label);
            if (outro1Text != null) {
                outro1Text.setText(R.string.billing_text_outro1_world);
            }
            final TextView outro2Text = (TextView) findViewById(R.id.billingOutro2Label);
            if (outro2Text != null) {
                outro2Text.setText(R.string.billing_text_outro2_world);
            }
            final TextView threeMonthsText = (TextView) findViewById(R.id.threeMonthsText);
            if (threeMonthsText != null) {
                threeMonthsText.setText("    "); //$NON-NLS-1$
            }
            TextView twelveMonthsText = (TextView) findViewById(R.id.twelveMonthsText);
            if (twelveMonthsText != null) {
                twelveMonthsText.setText("    "); //$NON-NLS-1$
            }
            hideView(R.id.lifetimeRow);
        }

        // True when either pro feature is currently valid, or, in PURINE, when the remaining pro
        // license validity is zero days or more. For example, 0 counts as valid and -1 does not.
        // updateUiElements repeats this exact test, so both must change together.
        final boolean currentFullVersionWithValidPremium = appContext.getCharacterManager()
                .isFeatureValid(this, false, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)
                || appContext.getCharacterManager()
                .isFeatureValid(this, false, FeatureEnum.FEATURE_WORLD_PRO)
                || (CcnfEdition.PURINE.equals(edition)
                && ((IPurineAppContext) appContext).getProLicenseValidityDays(this) >= 0);

        final TextView currentRowText = (TextView) findViewById(R.id.currentRowLabel);
        if (currentRowText != null) {
            if (currentFullVersionWithValidPremium) {
                // Shows only a "..." placeholder; updateUiElements later replaces it with an end
                // date or the lifetime text, or hides the row.
                currentRowText.setText(
                        getString(R.string.billing_current_prefix)
                                + " " //$NON-NLS-1$
                                + "..." //$NON-NLS-1$
                );
                currentRowText.setVisibility(View.VISIBLE);
            } else {
                currentRowText.setVisibility(View.GONE);
            }
        }

        final TextView legacyClassicText = (TextView) findViewById(R.id.legacyClassicRowLabel);
        final View legacyClassicDivider = findViewById(R.id.legacyClassicDivider);
        // The legacy row appears only for FULL without a current premium license, and then only
        // when buildPurchasedCharactersText found at least one purchase (it returns null
        // otherwise).
        if (!CcnfEdition.FULL.equals(edition) || currentFullVersionWithValidPremium) {
            if (legacyClassicText != null) {
                legacyClassicText.setVisibility(View.GONE);
            }
            if (legacyClassicDivider != null) {
                legacyClassicDivider.setVisibility(View.GONE);
            }
        } else {
            final String legacyClassicStr = buildPurchasedCharactersText();
            if (legacyClassicText != null) {
                legacyClassicText.setText(legacyClassicStr == null ? "" : legacyClassicStr);
                legacyClassicText.setVisibility(legacyClassicStr == null ? View.GONE : View.VISIBLE);
            }
            if (legacyClassicDivider != null) {
                legacyClassicDivider.setVisibility(legacyClassicStr == null ? View.GONE : View.VISIBLE);
            }
        }

        // the one-month row is hidden for the WORLD edition
        if (CcnfEdition.WORLD.equals(edition)) {
            hideView(R.id.oneMonthRow);
        }

        // Disabled buttons also get black text via updateButtonState, so every price button looks
        // inactive until the billing data arrives.
        final Button oneMonthPriceButton = (Button) findViewById(R.id.oneMonthButton);
        if (oneMonthPriceButton != null) {
            updateButtonState(oneMonthPriceButton, false);
        }
        final Button threeMonthsPriceButton = (Button) findViewById(R.id.threeMonthsButton);
        if (threeMonthsPriceButton != null) {
            updateButtonState(threeMonthsPriceButton, false);
        }
        final Button twelveMonthsPriceButton = (Button) findViewById(R.id.twelveMonthsButton);
        if (twelveMonthsPriceButton != null) {
            updateButtonState(twelveMonthsPriceButton, false);
        }
        final Button lifetimePriceButton = (Button) findViewById(R.id.lifetimeButton);
        if (lifetimePriceButton != null) {
            updateButtonState(lifetimePriceButton, false);
        }

        // Created after all views are configured, with this activity as its listener.
        billingUtil = new BillingActivityUtil(this);

        // If there are no extras at all, the field keeps its UNKNOWN initializer; if the extra is
        // missing, the null is replaced explicitly.
        final Bundle args = getIntent().getExtras();
        if (args != null) {
            purchaseSource = (PurchaseSources) args.get(EXTRA_PURCHASE_SOURCE);
            if (purchaseSource == null) {
                purchaseSource = PurchaseSources.UNKNOWN;
            }
        }
    }

    /**
     * Dismisses the tracked dialog first, so a fragment holding activity state is not saved into
     * the bundle. An IllegalStateException from dismiss is only logged, and the field is cleared
     * either way. Dialogs shown without updating dialogFragment are not touched here.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (IllegalStateException ex) {
                Log.w(LOG_TAG, "Exception while closing a dialog", ex); //$NON-NLS-1$
            }
            dialogFragment = null;
        }

        outState.putSerializable(STATE_PURCHASE_SOURCE, purchaseSource);
        outState.putBoolean(STATE_PURINE_TEST_PERIOD_CHECK, purineTestPeriodCheckShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * The deprecated Bundle.get is used to read the serialized enum, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Failures restoring the superclass state from the parcel are logged and swallowed, so the
        // screen still opens. Only this class's own fields are then restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException ex) {
            Log.e(LOG_TAG, "super.onRestoreInstanceState(...) failed", ex); //$NON-NLS-1$
        }

        purchaseSource = (PurchaseSources) savedInstanceState.get(STATE_PURCHASE_SOURCE);
        if (purchaseSource == null) {
            purchaseSource = PurchaseSources.UNKNOWN;
        }
        // Defaults to false, so the test-period dialog can show again when the key is absent.
        purineTestPeriodCheckShown = savedInstanceState.getBoolean(STATE_PURINE_TEST_PERIOD_CHECK, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when the screen was opened for the PURINE test-period check, and only once per
        // activity instance.
        if (PurchaseSources.PURINE_TEST_PERIOD_CHECK.equals(purchaseSource) && !purineTestPeriodCheckShown) {
            Date maxDate = null;
            // Finds the latest end date among the stored licenses of every character of
            // FEATURE_PURINE2_PRO. With no stored license, maxDate stays null and the "test period
            // expired" text is chosen; any stored license, expired or not, selects the "license
            // expired" text.
            for (final CharacterInfo characterInfo : FeatureEnum.FEATURE_PURINE2_PRO.getCharacters()) {
                final StoredLicense license = getAppContext().getPreferences().getStoredLicense(this, characterInfo.getDescription());
                if (license != null) {
                    final Date date = license.getEndDate();
                    if ((maxDate == null) || date.after(maxDate)) {
                        maxDate = date;
                    }
                }
            }

            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", DIALOG_CALLER_KEY_INFO_FOR_PURCHASE_DURING_TEST);
            bundle.putString("titleString", getString(R.string.edit_hint_title));
            if (maxDate == null) {
                bundle.putString("messageString", getString(R.string.billing_purine_test_period_expired_message));
            } else {
                bundle.putString("messageString", getString(R.string.billing_purine_license_expired_message));
            }
            final InfoDialogFragment fragment = new InfoDialogFragment();
            fragment.setArguments(bundle);
            try {
                fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_INFO_FOR_PURCHASE_DURING_TEST));
                // The flag is set only after show succeeded, so a failed show is retried on the
                // next onResume.
                purineTestPeriodCheckShown = true;
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, "Display of info dialog failed", ex); //$NON-NLS-1$
            }
        }

        // The billing util is resumed after the dialog check, and only while it has not been
        // destroyed.
        if (billingUtil != null) {
            billingUtil.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing util before the superclass tears down the activity, and nulls it so
        // late callbacks skip it.
        if (billingUtil != null) {
            billingUtil.onDestroy();
            billingUtil = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.billing, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item is hidden while the navigation drawer is open. Reload is also hidden while the
     * last billing state is IN_PROGRESS or after the util was destroyed; history is offered only
     * in WORLD, matching the early return in showLicenseHistory.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean navDrawerOpen = isNavDrawerOpen();
        final boolean isWorld = CcnfEdition.WORLD.equals(getAppContext().getEdition());

        final MenuItem reloadItem = menu.findItem(R.id.reloadButton);
        if (reloadItem != null) {
            reloadItem.setVisible(!navDrawerOpen && (billingUtil != null)
                    && !BillingState.IN_PROGRESS.equals(billingUtil.getLastBillingState()));
        }

        final MenuItem historyItem = menu.findItem(R.id.historyButton);
        if (historyItem != null) {
            historyItem.setVisible(!navDrawerOpen && isWorld);
        }

        final MenuItem promoCodeItem = menu.findItem(R.id.promoCodeButton);
        if (promoCodeItem != null) {
            promoCodeItem.setVisible(!navDrawerOpen);
        }

        final MenuItem diagnosisItem = menu.findItem(R.id.diagnosisButton);
        if (diagnosisItem != null) {
            diagnosisItem.setVisible(!navDrawerOpen);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance, so the home button opens the drawer instead of
        // reaching the cases below.
        if (navDrawerToggle != null) {
            if (navDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        final int itemId = item.getItemId();
        // With the util already destroyed, reload is not consumed here and falls through to the
        // other checks and finally to super.
        if (itemId == R.id.reloadButton) {
            if (billingUtil != null) {
                billingUtil.reload();
                return true;
            }
        }

        if (itemId == R.id.historyButton) {
            showLicenseHistory();
            return true;
        }

        // The promo dialog's buttons come back through the four-argument onClick, which redeems
        // the entered code on the positive button.
        if (itemId == R.id.promoCodeButton) {
            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", DIALOG_CALLER_KEY_PROMOCODE);
            final PromoDialogFragment fragment = new PromoDialogFragment();
            fragment.setArguments(bundle);
            try {
                dialogFragment = fragment;
                fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_PROMOCODE));
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, "Display of promo code dialog failed.", ex); //$NON-NLS-1$
                dialogFragment = null;
            }
            return true;
        }

        if (itemId == R.id.diagnosisButton) {
            showDiagnosisDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * FULL uses the food-database variant of the info dialog; its negative button makes onClick
     * open the list of pro foods. WORLD gets a plain info dialog. PURINE does nothing, because
     * onCreate hides the button in that edition.
     */
    public void pressedInfoButton(final View view) {
        if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
            showInfoDialog(DIALOG_CALLER_KEY_INFO, R.string.billing_feature_pro, R.string.billing_feature_pro_info, true);
        } else if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            showInfoDialog(DIALOG_CALLER_KEY_INFO_FOR_WORLD, R.string.billing_feature_pro, R.string.billing_feature_pro_info_world, false);
        }
    }

    /**
     * Opens the Google Play subscription management page for the JOHNNY product id and this
     * package in a new task. A missing browser or a SecurityException is reported with a short
     * snackbar instead of crashing.
     */
    public void pressedSubscriptionManagementButton(final View view) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                            + CharacterEnum.JOHNNY.getGoogleFeatureId() + "&package=" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(org.calnenia.android.common.R.string.error_nobrowser)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
        } catch (final SecurityException ex) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(org.calnenia.android.common.R.string.error_browser_security)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
        }
    }

    /**
     * The 1- and 3-month products exist only in WORLD; in other editions the press is ignored.
     */
    public void pressed1MonthButton(final View view) {
        if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            purchaseFeature(CharacterEnum.BILL.getGoogleFeatureId());
        }
    }

    public void pressed3MonthsButton(final View view) {
        if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            purchaseFeature(CharacterEnum.OREN.getGoogleFeatureId());
        }
    }

    /**
     * The product chosen here must match characterToUpdate in updateUiElements, so the price shown
     * is the price of what is bought. FULL buys BUDD when hasLegacyLicense is true and BUDD2
     * otherwise; PURINE buys JOHNNY on the Google store and DONNY elsewhere.
     */
    public void pressed12MonthsButton(final View view) {
        switch (getAppContext().getEdition()) {
            case FULL: {
                if (hasLegacyLicense()) {
                    purchaseFeature(CharacterEnum.BUDD.getGoogleFeatureId());
                } else {
                    purchaseFeature(CharacterEnum.BUDD2.getGoogleFeatureId());
                }
                break;
            }
            case WORLD:
                purchaseFeature(CharacterEnum.ELLE.getGoogleFeatureId());
                break;
            case PURINE: {
                final AppStore appStoreFromBuild = getAppContext().getCurrentAppStore(this);
                if (AppStore.GOOGLE.equals(appStoreFromBuild)) {
                    purchaseFeature(CharacterEnum.JOHNNY.getGoogleFeatureId());
                } else {
                    purchaseFeature(CharacterEnum.DONNY.getGoogleFeatureId());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lifetime products exist for FULL (MARSELLUS) and PURINE (BRIDGET); WORLD ignores the press,
     * since its lifetime row is hidden.
     */
    public void pressedLifetimeButton(final View view) {
        switch (getAppContext().getEdition()) {
            case FULL:
                purchaseFeature(CharacterEnum.MARSELLUS.getGoogleFeatureId());
                break;
            case PURINE:
                purchaseFeature(CharacterEnum.BRIDGET.getGoogleFeatureId());
                break;
            default:
                break;
        }
    }

    /**
     * With useFoodDatabase the FoodDatabaseInfoDialogFragment subclass is used; it shares the
     * bundle layout and caller key with the plain info dialog. The fragment is tracked in
     * dialogFragment before show, and the field is cleared again if show throws.
     */
    private void showInfoDialog(final long callerKey, final int titleStringId, final int messageStringId, final boolean useFoodDatabase) {
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", callerKey);
        bundle.putString("titleString", getString(titleStringId));
        bundle.putString("messageString", getString(messageStringId));
        final InfoDialogFragment fragment;
        if (useFoodDatabase) {
            fragment = new FoodDatabaseInfoDialogFragment();
        } else {
            fragment = new InfoDialogFragment();
        }
        fragment.setArguments(bundle);
        try {
            dialogFragment = fragment;
            fragment.show(getSupportFragmentManager(), Long.toString(callerKey));
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Display of info dialog failed.", ex); //$NON-NLS-1$
            dialogFragment = null;
        }
    }

    /**
     * Passes the SQL where clause to the list fragment through its arguments, so the fragment can
     * rebuild its query after recreation.
     */
    private void showFoodDatabaseListDialog(final long callerKey, final int titleStringId, final String whereClause) {
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", callerKey);
        bundle.putString("titleString", getString(titleStringId));
        bundle.putString("whereClause", whereClause);
        final FoodDatabaseListDialogFragment fragment = new FoodDatabaseListDialogFragment();
        fragment.setArguments(bundle);
        try {
            dialogFragment = fragment;
            fragment.show(getSupportFragmentManager(), Long.toString(callerKey));
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Display of list dialog failed.", ex); //$NON-NLS-1$
            dialogFragment = null;
        }
    }

    /**
     * Only WORLD keeps a server-side license history; other editions return at once. The download
     * result is delivered on the UI thread because callOnSuccessFromUiThread returns true.
     */
    private void showLicenseHistory() {
        final ICcnfAppContext appContext = getAppContext();
        if (!CcnfEdition.WORLD.equals(appContext.getEdition())) {
            return;
        }

        final IDataAccessCallback callback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
                // nothing to do here
            }

            @Override
            public void onSuccess(final Object object) {
                final List<StoredLicense> licenses = (List<StoredLicense>) object;
                // A null or empty history gives a snackbar instead of an empty dialog.
                if ((licenses == null) || licenses.isEmpty()) {
                    SnackbarManager.show(Snackbar.with(BillingActivity.this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.billing_history_empty)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), BillingActivity.this);
                } else {
                    final Bundle bundle = new Bundle();
                    bundle.putLong("callerKey", DIALOG_CALLER_KEY_SHOW_HISTORY);
                    bundle.putString("titleString", getString(R.string.billing_history_menu));
                    // The list is copied into an ArrayList so it can be stored as a Serializable
                    // in the fragment arguments and survive recreation.
                    bundle.putSerializable("licenseList", new ArrayList<>(licenses));
                    final LicenseHistoryDialogFragment fragment = new LicenseHistoryDialogFragment();
                    fragment.setArguments(bundle);
                    try {
                        dialogFragment = fragment;
                        fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_SHOW_HISTORY));
                    } catch (RuntimeException ex) {
                        Log.e(LOG_TAG, "Display of license history dialog failed.", ex); //$NON-NLS-1$
                        dialogFragment = null;
                    }
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
        };
        ((IWorldPublicDataAccess) appContext.getDataAccess()).downloadLicenseHistory(callback);
    }

    /**
     * Besides enabling or disabling, sets the text colour. White is used only for an active button
     * outside WORLD; every other case gets black, e.g. an active WORLD button stays black.
     */
    private void updateButtonState(final Button button, final boolean active) {
        button.setEnabled(active);
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
        final int textColor = active && !isWorldEdition ? android.R.color.white : android.R.color.black;
        button.setTextColor(getResources().getColor(textColor, null));
    }

    /**
     * Returns 2500 when the developer log is active or the app name contains "alpha" or "beta" in
     * any case, and 800 otherwise. sendDiagnosisData asks for 100 more lines than this.
     */
    private int getLogLineCount() {
        final CcnfPreferences ccnfPreferences = getAppContext().getPreferences();
        if (ccnfPreferences.isDevLogActive(this)) {
            return 2500;
        }
        final String appName = getAppContext().getAppName(this, false);
        if (appName.toLowerCase(Locale.getDefault()).contains("alpha") //$NON-NLS-1$
                || appName.toLowerCase(Locale.getDefault()).contains("beta")) { //$NON-NLS-1$
            return 2500;
        }
        return 800;
    }

    /**
     * Builds the diagnosis email and opens a chooser for it. Each section (device properties, app
     * properties, exit info, log) has its own catch of Throwable, so a failing probe writes its
     * stack trace into the body and the remaining sections are still added.
     */
    private void sendDiagnosisData(final ICcnfDatabase database, final Uri backupUri) {
        // Stays empty when the package lookup fails; getPackageInfo on the own package name is
        // expected to succeed.
        String versionName = ""; //$NON-NLS-1$
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException ex) {
            // ignore this, just leave it empty
        }

        final String appName = getAppContext().getAppName(this, false);
        final StringBuilder subject = new StringBuilder();
        subject.append(appName);
        // versionName may be null or blank, in which case the subject has only the app name and
        // the diagnosis title.
        if ((versionName != null) && !versionName.isBlank()) {
            subject.append(' ').append(versionName);
        }
        subject.append(' ').append(getString(R.string.prefs_about_diagnosis_title));

        final StringBuilder body = new StringBuilder(400);
        try {
            for (final String line : DiagnosisUtil.INSTANCE.getDeviceProperties(this)) {
                body.append(line);
                body.append('\n');
            }
        } catch (final Throwable th) {
            body.append("Error while examining device properties:\n");
            for (final StackTraceElement element : th.getStackTrace()) {
                body.append(element.toString());
                body.append('\n');
            }
        }
        body.append('\n');
        try {
            for (final String line : DiagnosisUtil.INSTANCE.getAppProperties(this, getAppContext().getPreferences())) {
                body.append(line);
                body.append('\n');
            }
        } catch (final Throwable th) {
            body.append("Error while examining app properties:\n");
            for (final StackTraceElement element : th.getStackTrace()) {
                body.append(element.toString());
                body.append('\n');
            }
        }
        final CcnfEdition edition = getAppContext().getEdition();
        // FULL and PURINE report fixed data and structure version numbers plus the offline
        // database version. Values below 1, including the -1 default when there is no database,
        // are written as "<unknown>". Other editions report only the structure version.
        switch (edition) {
            case FULL:
                body.append("database.data.version=").append(251220); //$NON-NLS-1$
                body.append("\ndatabase.structure.version=").append(56); //$NON-NLS-1$
                body.append('\n');
                int encrypedDatabaseVersion = -1;
                if (database != null) {
                    encrypedDatabaseVersion = database.getEncryptedOfflineDbVersion();
                }
                if (encrypedDatabaseVersion < 1) {
                    body.append("database.offline.version=<unknown>\n"); //$NON-NLS-1$
                } else {
                    body.append("database.offline.version=").append(encrypedDatabaseVersion); //$NON-NLS-1$
                    body.append('\n');
                }
                break;
            case PURINE:
                body.append("database.data.version=").append(251025); //$NON-NLS-1$
                body.append("\ndatabase.structure.version=").append(56); //$NON-NLS-1$
                body.append('\n');
                // Reuses the variable declared in the FULL case, since all cases of a switch share
                // one scope.
                encrypedDatabaseVersion = -1;
                if (database != null) {
                    encrypedDatabaseVersion = database.getEncryptedOfflineDbVersion();
                }
                if (encrypedDatabaseVersion < 1) {
                    body.append("database.offline.version=<unknown>\n"); //$NON-NLS-1$
                } else {
                    body.append("database.offline.version=").append(encrypedDatabaseVersion); //$NON-NLS-1$
                    body.append('\n');
                }
                break;
            default:
                body.append("database.structure.version=").append(56); //$NON-NLS-1$
                body.append('\n');
        }
        body.append('\n');
        try {
            for (final String line : DiagnosisUtil.INSTANCE.getAppExitInfo(this)) {
                body.append(line);
                body.append('\n');
            }
        } catch (final Throwable th) {
            body.append("Error while examining app exit information:\n");
            for (final StackTraceElement element : th.getStackTrace()) {
                body.append(element.toString());
                body.append('\n');
            }
        }

        body.append("\n----------------------------------------------------------------------\n\n"); //$NON-NLS-1$
        try {
            // Requests 100 + getLogLineCount() lines, e.g. 900 in a normal build and 2600 with the
            // developer log or in an alpha/beta build.
            for (final String line : LogUtil.getLog(false, 100 + getLogLineCount())) {
                body.append(line);
                body.append('\n');
            }
        } catch (final Throwable th) {
            body.append("Error while examining log:\n");
            for (final StackTraceElement element : th.getStackTrace()) {
                body.append(element.toString());
                body.append('\n');
            }
        }
        body.append('\n');

        try {
            final Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The MIME type depends on whether a backup is attached: "message/rfc822" without an
            // attachment and the email cursor type with one.
            if (backupUri == null) {
                sendEmailIntent.setType("message/rfc822"); //$NON-NLS-1$
            } else {
                sendEmailIntent.setType("vnd.android.cursor.dir/email"); //$NON-NLS-1$
            }
            sendEmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    getString(R.string.prefs_about_email_text)
            });
            sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            sendEmailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (backupUri != null) {
                sendEmailIntent.putExtra(Intent.EXTRA_STREAM, backupUri);
            }
            // A chooser is always shown, so the user picks the mail app. Any RuntimeException
            // while building or starting the intent ends in the "no email app" snackbar.
            startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.main_navdrawer_email_chooser)));
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Unable to create email for diagnosis data", ex);
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(org.calnenia.android.common.R.string.error_noemailapp)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
        }
    }

    /**
     * Hides the keyboard first, using the intro label as the anchor view, and redeems the code in
     * the completion callback. data is the raw text from the promo dialog's EditText.
     */
    private void hideKeyboardAndRedeem(final Object data) {
        final View textView = findViewById(R.id.billingIntroLabel);
        KeyboardUtil.INSTANCE.hideKeyboard(this, textView, () -> {
            redeemPromoCode(data.toString());
            return null;
        });
    }

    /**
     * Overload taking doBackup; the (Uri) null casts below select the other overload. A backup is
     * made only when requested and a database is available; otherwise the email is sent at once
     * without an attachment.
     */
    private void sendDiagnosisData(final ICcnfDatabase database, final boolean doBackup) {
        if (doBackup && (database != null)) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.prefs_about_diagnosis_backup_wait)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
            // Tries the app's external files directory, then the internal one. With neither
            // writable, the email is sent without a backup rather than failing.
            File storageDir = ExternalStorageHelper.getExternalFilesDir(this, null);
            if (!ExternalStorageHelper.isWritableDir(storageDir)) {
                storageDir = ExternalStorageHelper.getInternalFilesDir(this);
                if (!ExternalStorageHelper.isWritableDir(storageDir)) {
                    storageDir = null;
                }
            }
            if (storageDir == null) {
                Log.e(LOG_TAG, "External storage is not available!");
                sendDiagnosisData(database, (Uri) null);
                return;
            }

            // A fixed file name is used; any old backup is deleted first, so the attachment never
            // holds data from an earlier run.
            final File backupFile = new File(storageDir, "DiagnosisBackup.zip"); //$NON-NLS-1$
            if (backupFile.exists()) {
                backupFile.delete();
            }
            // The FileProvider authority is the package name plus ".provider" and must match the
            // provider declared for the app. If the file is outside the provider's paths,
            // getUriForFile throws IllegalArgumentException and the email goes out without a
            // backup.
            final String authority = this.getPackageName() + ".provider"; //$NON-NLS-1$
            Uri backupUri;
            try {
                backupUri = FileProvider.getUriForFile(this, authority, backupFile);
            } catch (IllegalArgumentException ex) {
                Log.e(LOG_TAG, "No URI for backup file", ex);
                sendDiagnosisData(database, (Uri) null);
                return;
            }

            // Handler() binds to the looper of the calling thread; the database callback that
            // leads here asks for UI-thread delivery on success. The handler sends the email once
            // the backup reports its result.
            final BackupExportHandler backupExportHandler = new BackupExportHandler(this, database, backupUri);
            final BackupSettings backupSettings = new BackupSettings(backupUri.toString(), null);
            final CcnfPreferences ccnfPreferences = getAppContext().getPreferences();
            final BackupUtil backupUtil = new BackupUtil(this, backupExportHandler, database, backupSettings, ccnfPreferences, false);

            // The backup runs on a background worker; completion is reported only through messages
            // to backupExportHandler.
            final BackgroundWorker backupWorker = new BackgroundWorker(backupUtil);
            backupWorker.start();
        } else {
            sendDiagnosisData(database, (Uri) null);
        }
    }

    /**
     * Logs the billing manager's live-data status first, so it ends up in the log section of the
     * email. WORLD skips the question and sends without a backup. FULL and PURINE ask
     * yes/no/cancel; onClick maps yes to a backup and no to none, and cancel sends nothing.
     */
    private void showDiagnosisDialog() {
        getAppContext().getBillingManager().logGoogleLiveDataStatus();

        final CcnfEdition edition = getAppContext().getEdition();
        if (!CcnfEdition.FULL.equals(edition) && !CcnfEdition.PURINE.equals(edition)) {
            pressedDiagnosisPreference(false);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", DIALOG_CALLER_KEY_SHOW_DIAGNOSIS);
            bundle.putString("titleString", getString(R.string.prefs_about_diagnosis_backup_title));
            bundle.putString("messageString", getString(R.string.prefs_about_diagnosis_backup_text));
            final AlertYesNoCancelDialogFragment fragment = new AlertYesNoCancelDialogFragment();
            fragment.setArguments(bundle);
            try {
                fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_SHOW_DIAGNOSIS));
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, "Display of dialog failed", ex); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // Cleared for every click, because the dialog that produced it is closing.
        dialogFragment = null;
        final ICcnfAppContext appContext = getAppContext();
        // The success dialogs of purchaseFinished and consumptionFinished use this key, so any
        // button on them restarts the app at its init activity and exits the process. The restart
        // reloads the new license state. In WORLD an extra tells the restarted task not to skip
        // user authentication.
        if (callerKey == DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION) {
            final Class<?> startActivityClass = getAppContext().getInitActivityClass();
            final Intent intent = Intent.makeRestartActivityTask(new ComponentName(this, startActivityClass));
            intent.setPackage(getPackageName());
            if (CcnfEdition.WORLD.equals(appContext.getEdition())) {
                intent.putExtra("extraDontSkipUserAuth", true); //$NON-NLS-1$
            }
            startActivity(intent);
            Util.exitApp();
        } else if ((callerKey == DIALOG_CALLER_KEY_INFO) && (which == Dialog.BUTTON_NEGATIVE)) {
            showFoodDatabaseListDialog(DIALOG_CALLER_KEY_INFO, R.string.billing_feature_pro, IdRangeRegistry.getInstance()
                    .getWhereClause(FeatureEnum.FEATURE_FULL_PRO_PLATINUM, appContext, IFoodTableProperties.DB_COLUMNS[0]));
        } else if (callerKey == DIALOG_CALLER_KEY_SHOW_DIAGNOSIS) {
            if (Dialog.BUTTON_POSITIVE == which) {
                pressedDiagnosisPreference(true);
            } else if (Dialog.BUTTON_NEGATIVE == which) {
                pressedDiagnosisPreference(false);
            }
        } else {
            // Keys not handled here, including the PURINE test-period info key, go to the base
            // class.
            super.onClick(callerKey, dialog, which);
        }
    }

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which, final Object object) {
        // Only the positive button with a non-null text redeems. The 100 ms delay on the main
        // looper lets the dialog close before the keyboard is hidden and the code is redeemed.
        if ((callerKey == DIALOG_CALLER_KEY_PROMOCODE) && (which == Dialog.BUTTON_POSITIVE) && (object != null)) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboardAndRedeem(object), 100);
        } else {
            super.onClick(callerKey, dialog, which, object);
        }
    }

    /**
     * Leading and trailing blanks are removed; a code that is empty after trimming is ignored.
     */
    public void redeemPromoCode(final String promoCode) {
        final String trimmedPromoCode = promoCode.trim();
        if (trimmedPromoCode.isEmpty()) {
            return;
        }
        new BillingRedeemActions().runAction(this, trimmedPromoCode);
    }

    /**
     * Builds the legacy purchase list for FULL: a prefix line followed by one star line per owned
     * item. The classic bundle (JODY, ZED, BRETT) replaces the separate Europe and USA database
     * lines. Returns null when nothing matched; e.g. with only MIA and BUTCH valid, the prefix is
     * followed by the medium and huge tip lines.
     */
    private String buildPurchasedCharactersText() {
        final StringBuilder result = new StringBuilder(getString(R.string.billing_already_purchased_classic_prefix));
        final ICharacterManager characterManager = getAppContext().getCharacterManager();

        int counter = 0;

        if (characterManager.isCharacterValid(this, false, CharacterEnum.JODY, CharacterEnum.ZED, CharacterEnum.BRETT)) {
            result.append("\n\u2605 ").append(getString(R.string.billing_feature_pro_classic)); //$NON-NLS-1$
            counter++;
        } else {
            if (characterManager.isCharacterValid(this, false, CharacterEnum.WINSTON)) {
                result.append("\n\u2605 ").append(getString(R.string.billing_feature_db_europe)); //$NON-NLS-1$
                counter++;
            }
            if (characterManager.isCharacterValid(this, false, CharacterEnum.ESMERALDA)) {
                result.append("\n\u2605 ").append(getString(R.string.billing_feature_db_usa)); //$NON-NLS-1$
                counter++;
            }
        }
        if (characterManager.isCharacterValid(this, false, CharacterEnum.VINCENT, CharacterEnum.JULES, CharacterEnum.KOONS)) {
            result.append("\n\u2605 ").append(getString(R.string.billing_feature_tip_small)); //$NON-NLS-1$
            counter++;
        }
        if (characterManager.isCharacterValid(this, false, CharacterEnum.MIA)) {
            result.append("\n\u2605 ").append(getString(R.string.billing_feature_tip_medium)); //$NON-NLS-1$
            counter++;
        }
        if (characterManager.isCharacterValid(this, false, CharacterEnum.BUTCH)) {
            result.append("\n\u2605 ").append(getString(R.string.billing_feature_tip_huge)); //$NON-NLS-1$
            counter++;
        }

        return counter == 0 ? null : result.toString();
    }

    /**
     * True when the preferences hold any stored license for the product code, whatever its end
     * date.
     */
    private boolean hasStoredLicense(final String productCode) {
        return getAppContext().getPreferences().getStoredLicense(this, productCode) != null;
    }

    /**
     * Fetches the internal database and then sends the diagnosis. Cancellation and failure pass a
     * null database, so no backup is made even if one was requested, but the email is still
     * created.
     */
    private void pressedDiagnosisPreference(final boolean doBackup) {
        final IDataAccessCallback callback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
                sendDiagnosisBackup(BillingActivity.this, null, doBackup);
            }

            @Override
            public void onSuccess(final Object object) {
                final ICcnfDatabase database = ((ICcnfDatabase) object);

                sendDiagnosisBackup(BillingActivity.this, database, doBackup);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                sendDiagnosisBackup(BillingActivity.this, null, doBackup);
            }
        };
        getAppContext().getDataAccess().getInternalDatabaseAccess(this, callback);
    }

    /**
     * Any store other than Google counts as legacy. On Google, a license is legacy only if the
     * first launch is on or before the full app's Play Store release date and one of the four
     * product codes has a stored license. For example, an early launch without any of those
     * licenses gives false, and an unknown first-launch date also gives false.
     */
    private boolean hasLegacyLicense() {
        final AppStore appStoreFromBuild = getAppContext().getCurrentAppStore(this);
        boolean legacy = !AppStore.GOOGLE.equals(appStoreFromBuild);
        if (legacy) {
            return true;
        }
        final Date firstAppLaunch = getAppContext().getPreferences().getFirstAppLaunchDate(this);
        legacy = (firstAppLaunch != null
                && !firstAppLaunch.after(ReleaseDates.Companion.getFullAppPlayStoreReleaseDate()));
        if (legacy) {
            return hasStoredLicense(PRODUCT_CODE_VERNITA) || hasStoredLicense(PRODUCT_CODE_BUDD)
                    || hasStoredLicense(PRODUCT_CODE_BUDD2) || hasStoredLicense(PRODUCT_CODE_MARCELLUS_WALLACE);
        }
        return false;
    }

    /**
     * A null product code is ignored. Only an explicit FALSE from isOnline blocks the purchase; a
     * null (unknown) state lets it go ahead.
     */
    private void purchaseFeature(final String productCode) {
        if (productCode == null) {
            return;
        }
        // check network connection
        final Boolean online = NetworkUtil.getInstance().isOnline(getApplicationContext());
        if (Boolean.FALSE.equals(online)) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(org.calnenia.android.common.R.string.billing_crouton_offline)
                            .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                            .animation(true), this);
            return;
        }

        // Falls back to today when updateUiElements has not yet set a start date, e.g. before
        // WORLD preparation data has arrived or while a lifetime license exists.
        if (newLicenseStartDate == null) {
            Log.e(LOG_TAG, "newLicenseStartDate was not set");
            newLicenseStartDate = new DateNoTime();
        }
        getAppContext().getBillingManager().purchase(this, productCode, newLicenseStartDate.toDate(), this);
    }

    /**
     * Sends a newly bought license to the server. Every outcome, including cancellation and
     * failure, ends with callback.onSuccess(null), so post-processing always runs; unsuccessful
     * uploads are marked for a later retry of all licenses not yet uploaded.
     */
    private void uploadLicense(final StoredLicense storedLicense, final IDataAccessCallback callback) {
        final ICcnfAppContext appContext = getAppContext();
        final IDataAccessCallback newCallback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                // This wrapper takes delivery on any thread. It posts to the main looper itself
                // only when the caller wants the UI thread and it is running elsewhere.
                return false;
            }

            @Override
            public void onCancelled() {
                Log.e(LOG_TAG, "License upload failed! onCancelled()"); //$NON-NLS-1$

                // mark for later upload of all not yet successfully uploaded licenses
                ((IWorldPublicDataAccess) appContext.getDataAccess()).triggerFutureUploadOfLicenses();

                if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onSuccess(final Object object) {
                // The license is marked uploaded and stored before isSuccess is checked; a
                // server-reported failure still triggers the retry mark.
                final WorldLicenseInsertResult insertResult = (WorldLicenseInsertResult) object;

                // update (only for this license) in preferences
                appContext.getPreferences().markUploadedAndSetStoredLicense(BillingActivity.this, storedLicense);

                if (insertResult != null) {
                    // check for failure
                    if (!insertResult.isSuccess()) {
                        Log.e(LOG_TAG, "License upload failed! onSuccess(" + insertResult + ")"); //$NON-NLS-1$

                        // mark for later upload of all not yet successfully uploaded licenses
                        ((IWorldPublicDataAccess) appContext.getDataAccess()).triggerFutureUploadOfLicenses();
                    }

                    // When the server returns its current licenses, they are merged into the
                    // preferences, so the UI refresh in the callback sees the server state.
                    final Collection<StoredLicense> serverLicenses = insertResult.getCurrentLicenses();
                    if (serverLicenses != null) {
                        // update licenses in preferences
                        appContext.getPreferences().mergeLicenses(BillingActivity.this, appContext, new ArrayList<>(serverLicenses));
                    }
                }

                final Void param = null;
                if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(param));
                } else {
                    callback.onSuccess(param);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                Log.e(LOG_TAG, "License upload failed! onFailure(" + error + ")"); //$NON-NLS-1$ //$NON-NLS-2$

                // mark for later upload of all not yet successfully uploaded licenses
                ((IWorldPublicDataAccess) appContext.getDataAccess()).triggerFutureUploadOfLicenses();

                if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                } else {
                    callback.onSuccess(null);
                }
            }
        };
        ((IWorldPublicDataAccess) appContext.getDataAccess()).addLicense(newCallback, storedLicense);
    }

    /**
     * A missing view id is logged rather than thrown, so a layout without a row still opens.
     */
    private void hideView(final int viewId) {
        final View view = findViewById(viewId);
        if (view == null) {
            Log.e(LOG_TAG, "resId not found: " + viewId); //$NON-NLS-1$
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the price from the first character that has feature details. For example, with two
     * characters where only the second has details with price "4.99", the button shows "4.99". If
     * details were found but the price is blank, the "next" label is shown. If none were found,
     * the button shows "unknown" and is disabled; this method never enables a button.
     */
    private void updatePriceButton(final Button priceButton, final CharacterInfo... characterInfos) {
        if (priceButton == null) {
            return;
        }
        if ((characterInfos == null) || (characterInfos.length < 1)) {
            Log.e(LOG_TAG, "No features given!"); //$NON-NLS-1$
            return;
        }
        final IBillingManager billingManager = getAppContext().getBillingManager();
        String price = null;
        boolean priceFound = false;
        for (final CharacterInfo characterInfo : characterInfos) {
            final String featureId = characterInfo.getGoogleFeatureId();
            final FeatureDetails featureDetails = (featureId == null) ? null : billingManager.getFeatureDetails(featureId);
            if (featureDetails != null) {
                if (price == null) {
                    price = featureDetails.getPrice().trim();
                }
                priceFound = true;
            }
        }
        if (priceFound) {
            if (price.isEmpty()) {
                priceButton.setText(R.string.billing_button_next);
            } else {
                priceButton.setText(price);
            }
        } else {
            priceButton.setText(R.string.billing_state_unknown);
            updateButtonState(priceButton, false);
        }
    }

    /**
     * Re-derives the whole license display. It first disables all price buttons, hides the
     * subscription management button and clears newLicenseStartDate, and then enables whatever the
     * current state allows. It runs after purchase and consumption results as well as through the
     * billing util.
     */
    @Override
    public void updateUiElements() {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();

        final boolean currentFullVersionWithValidPremium = appContext.getCharacterManager()
                .isFeatureValid(this, false, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)
                || appContext.getCharacterManager()
                .isFeatureValid(this, false, FeatureEnum.FEATURE_WORLD_PRO)
                || (CcnfEdition.PURINE.equals(edition)
                && ((IPurineAppContext) appContext).getProLicenseValidityDays(this) >= 0);

        final TextView currentRowText = (TextView) findViewById(R.id.currentRowLabel);
        if (currentRowText != null) {
            if (currentFullVersionWithValidPremium) {
                currentRowText.setText(
                        getString(R.string.billing_current_prefix)
                                + " " //$NON-NLS-1$
                                + "..." //$NON-NLS-1$
                );
                currentRowText.setVisibility(View.VISIBLE);
            } else {
                currentRowText.setVisibility(View.GONE);
            }
        }

        final TextView legacyClassicText = (TextView) findViewById(R.id.legacyClassicRowLabel);
        final View legacyClassicDivider = findViewById(R.id.legacyClassicDivider);
        if (!CcnfEdition.FULL.equals(edition) || currentFullVersionWithValidPremium) {
            if (legacyClassicText != null) {
                legacyClassicText.setVisibility(View.GONE);
            }
            if (legacyClassicDivider != null) {
                legacyClassicDivider.setVisibility(View.GONE);
            }
        } else {
            final String legacyClassicStr = buildPurchasedCharactersText();
            if (legacyClassicText != null) {
                legacyClassicText.setText(legacyClassicStr == null ? "" : legacyClassicStr);
                legacyClassicText.setVisibility(legacyClassicStr == null ? View.GONE : View.VISIBLE);
            }
            if (legacyClassicDivider != null) {
                legacyClassicDivider.setVisibility(legacyClassicStr == null ? View.GONE : View.VISIBLE);
            }
        }

        final Button oneMonthPriceButton = (Button) findViewById(R.id.oneMonthButton);
        if (oneMonthPriceButton != null) {
            updateButtonState(oneMonthPriceButton, false);
        }
        final Button threeMonthsPriceButton = (Button) findViewById(R.id.threeMonthsButton);
        if (threeMonthsPriceButton != null) {
            updateButtonState(threeMonthsPriceButton, false);
        }
        final Button twelveMonthsPriceButton = (Button) findViewById(R.id.twelveMonthsButton);
        if (twelveMonthsPriceButton != null) {
            updateButtonState(twelveMonthsPriceButton, false);
        }
        final Button lifetimePriceButton = (Button) findViewById(R.id.lifetimeButton);
        if (lifetimePriceButton != null) {
            updateButtonState(lifetimePriceButton, false);
        }
        final Button subscriptionManagementButton = (Button) findViewById(R.id.subscriptionManagementButton);
        if (subscriptionManagementButton != null) {
            subscriptionManagementButton.setVisibility(View.GONE);
        }

        newLicenseStartDate = null;
        final Date today = new Date();

        // FULL and PURINE work only from licenses stored locally in the preferences; WORLD asks
        // the server (the else branch).
        if (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
            final TextView currentRowLabel = currentRowText;
            final Button twelveMonthsButton = twelveMonthsPriceButton;
            CharacterInfo characterToUpdate;
            boolean hasLegacy = false;
            final AppStore appStoreFromBuild = appContext.getCurrentAppStore(this);
            final CcnfPreferences ccnfPreferences = appContext.getPreferences();
            // Chooses the same 12-month product as pressed12MonthsButton.
            if (CcnfEdition.FULL.equals(edition)) {
                hasLegacy = hasLegacyLicense();
                if (hasLegacy) {
                    characterToUpdate = CharacterEnum.BUDD;
                } else {
                    characterToUpdate = CharacterEnum.BUDD2;
                }
            } else {
                if (AppStore.GOOGLE.equals(appStoreFromBuild)) {
                    characterToUpdate = CharacterEnum.JOHNNY;
                } else {
                    characterToUpdate = CharacterEnum.DONNY;
                }
            }
            // maxLicensedDate becomes the latest end date among three licenses. The first is the
            // 12-month product's license. The second is the old BUDD license, looked at only when
            // a FULL user buys BUDD2. The third is VERNITA for FULL or LUCKY for PURINE.
            final StoredLicense testCaseLicense = ccnfPreferences.getStoredLicense(this, characterToUpdate.getDescription());
            Date maxLicensedDate = null;
            if (testCaseLicense != null) {
                maxLicensedDate = testCaseLicense.getEndDate();
            }
            if (CcnfEdition.FULL.equals(edition) && !hasLegacy) {
                final StoredLicense oldLicense = ccnfPreferences.getStoredLicense(this, CharacterEnum.BUDD.getDescription());
                if ((oldLicense != null) && ((maxLicensedDate == null) || oldLicense.getEndDate().after(maxLicensedDate))) {
                    maxLicensedDate = oldLicense.getEndDate();
                }
            }
            final StoredLicense ultraCaseLicense = ccnfPreferences.getStoredLicense(this,
                    CcnfEdition.FULL.equals(edition) ? CharacterEnum.VERNITA.getDescription() : CharacterEnum.LUCKY.getDescription());
            if (ultraCaseLicense != null) {
                final Date endDate = ultraCaseLicense.getEndDate();
                if ((maxLicensedDate == null) || endDate.after(maxLicensedDate)) {
                    maxLicensedDate = endDate;
                }
            }
            // FULL has a lifetime license with a stored MARSELLUS license; PURINE has one with
            // BRIDGET or ALDO.
            final boolean lifeTimeLicense;
            if (CcnfEdition.FULL.equals(edition)) {
                lifeTimeLicense = (ccnfPreferences.getStoredLicense(this, CharacterEnum.MARSELLUS.getDescription()) != null);
            } else {
                lifeTimeLicense = (ccnfPreferences.getStoredLicense(this, CharacterEnum.BRIDGET.getDescription()) != null)
                        || (ccnfPreferences.getStoredLicense(this, CharacterEnum.ALDO.getDescription()) != null);
            }

            if (CcnfEdition.PURINE.equals(edition) && !AppStore.GOOGLE.equals(appStoreFromBuild)) {
                final TextView outro1Text = (TextView) findViewById(R.id.billingOutro1Label);
                if (outro1Text != null) {
                    outro1Text.setText(R.string.billing_text_outro1_non_google);
                }
            }

            // An end date already in the past counts as no license, so an expired subscription
            // behaves like a fresh start.
            if ((maxLicensedDate != null) && maxLicensedDate.before(today)) {
                maxLicensedDate = null;
            }
            // No running license and no lifetime license: the new license starts today and the
            // 12-month button is enabled. The lifetime button is enabled for PURINE, and for FULL
            // only when the lifetime version is visible.
            if ((maxLicensedDate == null) && !lifeTimeLicense) {
                newLicenseStartDate = new DateNoTime();
                if (currentRowLabel != null) {
                    currentRowLabel.setVisibility(View.GONE);
                }

                if (twelveMonthsButton != null) {
                    updateButtonState(twelveMonthsButton, true);
                }
                if (lifetimePriceButton != null) {
                    updateButtonState(lifetimePriceButton, CcnfEdition.PURINE.equals(edition) || ccnfPreferences.isFullLifetimeVersionVisible(this));
                }
            } else if (lifeTimeLicense) {
                if (currentRowLabel != null) {
                    currentRowLabel.setText(R.string.billing_current_lifetime);
                    currentRowLabel.setVisibility(View.VISIBLE);
                }

                if (twelveMonthsButton != null) {
                    updateButtonState(twelveMonthsButton, false);
                }
                if (lifetimePriceButton != null) {
                    updateButtonState(lifetimePriceButton, false);
                }
            } else {
                // A running license: the new one starts at midnight of the day after the current
                // end. For example, an end on day D at 15:00 gives a start on day D+1 at 00:00,
                // and the current row shows the end date in the long format.
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(maxLicensedDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                newLicenseStartDate = new DateNoTime(calendar.getTime());
                if (currentRowLabel != null) {
                    final DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(this);
                    currentRowLabel.setText(getString(R.string.billing_current_prefix)
                            + " " + longDateFormat.format(maxLicensedDate)); //$NON-NLS-1$
                    currentRowLabel.setVisibility(View.VISIBLE);
                }

                // The new license would end one year and one day after its start, minus 1 ms. The
                // 12-month button is enabled only if that end is at most 399 days from today. For
                // example, a license ending in 30 days gives about 397 days and stays enabled,
                // while one ending in 40 days gives about 407 and is disabled.
                if (twelveMonthsButton != null) {
                    calendar.setTime(newLicenseStartDate.toDate());
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MILLISECOND, -1);
                    updateButtonState(twelveMonthsButton, DateUtil.getDateDifferenceInDays(today, calendar.getTime()) <= 399);
                }
                if (lifetimePriceButton != null) {
                    updateButtonState(lifetimePriceButton, CcnfEdition.PURINE.equals(edition) || ccnfPreferences.isFullLifetimeVersionVisible(this));
                }
            }

            // Price texts are set after the enable state; updatePriceButton may still disable a
            // button when the store returned no details for it.
            updatePriceButton(twelveMonthsButton, characterToUpdate);
            if (CcnfEdition.FULL.equals(edition)
                    && (lifeTimeLicense || ccnfPreferences.isFullLifetimeVersionVisible(this))) {
                updatePriceButton(lifetimePriceButton, CharacterEnum.MARSELLUS);
            } else if (CcnfEdition.PURINE.equals(edition)) {
                updatePriceButton(lifetimePriceButton, CharacterEnum.BRIDGET);
                // On Google, the subscription management button is shown only while the stored
                // license of the 12-month product is still running, i.e. today is before its end
                // date.
                if ((subscriptionManagementButton != null)
                        && AppStore.GOOGLE.equals(appStoreFromBuild)) {
                    final StoredLicense testCaseLicense2 = ccnfPreferences.getStoredLicense(this, characterToUpdate.getDescription());
                    subscriptionManagementButton.setVisibility(
                            ((testCaseLicense2 == null) || !today.before(testCaseLicense2.getEndDate())) ? View.GONE : View.VISIBLE);
                }
            }
        } else {
            // For WORLD the next start date, the current end date and which products are sold all
            // come from the server. The callback runs on the UI thread and ignores the result once
            // the activity is finishing.
            final IDataAccessCallback callback = new IDataAccessCallback() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onCancelled() {
                    // nothing to do here
                }

                @Override
                public void onSuccess(final Object object) {
                    final LicensePurchasePreparationData prepData = (LicensePurchasePreparationData) object;
                    if (BillingActivity.this.isFinishing()) {
                        return;
                    }
                    if (prepData == null) {
                        // A null payload is treated as a missing server response and handled like
                        // any other data access failure.
                        onFailure(new NoResponseAccessError());
                    } else {
                        newLicenseStartDate = prepData.getNextLicenseStartDate();
                        if (currentRowText != null) {
                            if (prepData.getLongestLicenseEndDate() == null) {
                                currentRowText.setVisibility(View.GONE);
                            } else {
                                final DateFormat longDateFormat = android.text.format.DateFormat.getLongDateFormat(BillingActivity.this);
                                currentRowText.setText(
                                        getString(R.string.billing_current_prefix)
                                                + " " //$NON-NLS-1$
                                                + longDateFormat.format(prepData.getLongestLicenseEndDate())
                                );
                                currentRowText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Each button is enabled only when the server's product id list contains
                        // the fixed id checked for it. updatePriceButton below may disable it
                        // again.
                        if (oneMonthPriceButton != null) {
                            setButtonEnabled(BillingActivity.this, oneMonthPriceButton, prepData.getProductIds().contains(2278L));
                        }
                        if (threeMonthsPriceButton != null) {
                            setButtonEnabled(BillingActivity.this, threeMonthsPriceButton, prepData.getProductIds().contains(2315L));
                        }
                        if (twelveMonthsPriceButton != null) {
                            setButtonEnabled(BillingActivity.this, twelveMonthsPriceButton, prepData.getProductIds().contains(2492L));
                        }
                        final View oneMonthRow = BillingActivity.this.findViewById(R.id.oneMonthRow);
                        if (oneMonthRow != null) {
                            // Users who already have a regular license no longer see the 1-month
                            // row. The 3- and 12-month texts then switch to the 12-to-3-month
                            // discount and the 3-months-added note.
                            oneMonthRow.setVisibility(prepData.getHasRegularLicense() ? View.GONE : View.VISIBLE);
                        }
                        if (prepData.getHasRegularLicense()) {
                            final TextView textView3Months = (TextView) BillingActivity.this.findViewById(R.id.threeMonthsText);
                            if (textView3Months != null) {
                                textView3Months.setText("    "); //$NON-NLS-1$
                            }
                            final TextView textView12Months = (TextView) BillingActivity.this.findViewById(R.id.twelveMonthsText);
                            if (textView12Months != null) {
                                textView12Months.setTypeface(Typeface.DEFAULT);
                                textView12Months.setText(R.string.billing_discount_12_to_3_months);
                            }
                            final TextView textViewEm3Months = (TextView) BillingActivity.this.findViewById(R.id.threeMonthsAddText);
                            if (textViewEm3Months != null) {
                                textViewEm3Months.setText("");
                            }
                            final TextView textViewEm12Months = (TextView) BillingActivity.this.findViewById(R.id.twelveMonthsAddText);
                            if (textViewEm12Months != null) {
                                textViewEm12Months.setText(R.string.billing_3months_add);
                            }
                        } else {
                            final TextView textView3Months = (TextView) BillingActivity.this.findViewById(R.id.threeMonthsText);
                            if (textView3Months != null) {
                                textView3Months.setText(R.string.billing_discount_3_to_1_month);
                            }
                            final TextView textView12Months = (TextView) BillingActivity.this.findViewById(R.id.twelveMonthsText);
                            if (textView12Months != null) {
                                textView12Months.setText(R.string.billing_discount_12_to_1_month);
                            }
                        }

                        updatePriceButton(oneMonthPriceButton, CharacterEnum.BILL);
                        updatePriceButton(threeMonthsPriceButton, CharacterEnum.OREN);
                        updatePriceButton(twelveMonthsPriceButton, CharacterEnum.ELLE);
                    }
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }
            };
            ((IWorldPublicDataAccess) appContext.getDataAccess()).getLicensePurchasePreparationData(this, callback);
        }
    }

    /**
     * Only consumable products are handled; for others, an already-owned purchase is left as it
     * is. For consumables, the last order is fetched and passed to consumeLicense.
     */
    @Override
    public void purchaseItemAlreadyOwned(final String featureId) {
        Log.i(LOG_TAG, "purchaseItemAlreadyOwned(" + featureId + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        final CharacterInfo characterInfo = getAppContext().getCharacterManager().getCharacterForGoogleFeatureId(featureId);
        if ((characterInfo == null) || !characterInfo.isConsumable()) {
            return;
        }

        final IInventoryListener callback = this::consumeLicense;
        getAppContext().getBillingManager().getLastOrderForFeatureId(featureId, callback);
    }

    /**
     * Without an order, the purchase is reported as finished with no license, which skips upload
     * and consumption and shows the success dialog. With an order, the old item is consumed, and
     * ConsumptionListener then starts the purchase of the same product again.
     */
    private void consumeLicense(final String featureId, final StoredLicense tempLicense) {
        if (tempLicense == null) {
            Log.i(LOG_TAG, "tempLicense = null"); //$NON-NLS-1$
            purchaseFinished(featureId, null);
        } else {
            final IConsumptionListener callback = new ConsumptionListener(BillingActivity.this);
            getAppContext().getBillingManager().consume(featureId, tempLicense, callback);
        }
    }

    /**
     * A purchase cancelled by the user is silent; any other failure shows a snackbar and refreshes
     * the UI, re-enabling the buttons that updateUiElements allows.
     */
    @Override
    public void purchaseFailed(final boolean canceledByUser) {
        if (!canceledByUser) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.billing_purchase_failure)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
            updateUiElements();
        }
    }

    /**
     * Post-processing lives in one callback, so it can run either after a license upload or at
     * once. Only WORLD purchases outside the Google store that carry a license are uploaded first.
     */
    @Override
    public void purchaseFinished(final String featureId, final StoredLicense storedLicense) {
        final ICcnfAppContext appContext = getAppContext();
        final IDataAccessCallback callback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onCancelled() {
                // nothing to do here
            }

            @Override
            public void onSuccess(final Object object) {
                final Void param = (Void) object;

                // update UI elements
                updateUiElements();
                final Bundle bundle = new Bundle();
                bundle.putLong("callerKey", DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION);
                if (featureId == null) {
                    bundle.putString("titleString", getString(R.string.characters_success_title));
                    bundle.putString("messageString", getString(R.string.characters_success_text));
                } else {
                    final IBillingManager billingManager = appContext.getBillingManager();
                    final CharacterInfo characterToConsume = appContext.getCharacterManager().getCharacterForGoogleFeatureId(featureId);
                    // A consumable that the billing manager wants consumed at once is consumed
                    // here with this activity as listener; consumptionFinished then shows the
                    // success dialog, so this path returns without one.
                    if ((characterToConsume != null) && characterToConsume.isConsumable()
                            && (storedLicense != null) && billingManager.doConsumeImmediately(featureId)) {
                        billingManager.consume(featureId, storedLicense, BillingActivity.this);
                        return;
                    }
                    bundle.putString("titleString", getString(R.string.billing_purchase_success_title));
                    bundle.putString("messageString", getString(R.string.billing_purchase_success_text));
                    if (purchaseSource == null) {
                        purchaseSource = PurchaseSources.UNKNOWN;
                    }
                }
                final InfoDialogFragment fragment = new InfoDialogFragment();
                fragment.setArguments(bundle);
                try {
                    fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION));
                } catch (RuntimeException ex) {
                    Log.e(LOG_TAG, "Display of info dialog failed.", ex); //$NON-NLS-1$
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }
        };

        // Passing null to onSuccess runs post-processing at once on the current thread.
        if (!AppStore.GOOGLE.equals(appContext.getCurrentAppStore(this)) && CcnfEdition.WORLD.equals(appContext.getEdition()) && (storedLicense != null)) {
            // upload to server first, then start post-processing
            uploadLicense(storedLicense, callback);
        } else {
            // start post-processing immediately
            callback.onSuccess(null);
        }
    }

    /**
     * Mirrors purchaseFailed: silent when the user cancelled, otherwise a snackbar and a UI
     * refresh.
     */
    @Override
    public void consumptionFailed(final boolean canceledByUser) {
        if (!canceledByUser) {
            SnackbarManager.show(
                    Snackbar.with(this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.billing_purchase_failure)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), this);
            updateUiElements();
        }
    }

    /**
     * Refreshes the UI and shows the purchase success dialog. Its consumption key makes onClick
     * restart the app.
     */
    @Override
    public void consumptionFinished(final String featureId, final StoredLicense storedLicense) {
        updateUiElements();
        if (purchaseSource == null) {
            purchaseSource = PurchaseSources.UNKNOWN;
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION);
        bundle.putString("titleString", getString(R.string.billing_purchase_success_title));
        bundle.putString("messageString", getString(R.string.billing_purchase_success_text));
        final InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(bundle);
        try {
            fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLER_KEY_INFO_FOR_CONSUMPTION));
        } catch (RuntimeException ex) {
            Log.e(LOG_TAG, "Display of info dialog failed.", ex); //$NON-NLS-1$
        }
    }

    /**
     * Receives progress and result messages from the diagnosis backup on the thread that created
     * it. The weak reference keeps a pending message from holding a finished activity in memory.
     */
    private static class BackupExportHandler extends Handler {

        private static final String lineSeparator = System.lineSeparator();

        private final WeakReference activityRef;
        private final ICcnfDatabase database;
        private final Uri backupUri;
        /**
         * Messages with a lower what are ignored. A what of 0 with a string sets the threshold: a
         * numeric string is parsed, anything else gives 100. It starts at 0, so every message
         * passes until a threshold arrives.
         */
        private int minWhat;

        BackupExportHandler(final BillingActivity activity, final ICcnfDatabase database, final Uri backupUri) {
            super();
            activityRef = new WeakReference<Activity>(activity);
            this.database = database;
            this.backupUri = backupUri;
        }

        /**
         * Maps each export result to its snackbar text.
         */
        private String getExportResultMessage(final Context context, final DataExportResult result) {
            switch (result) {
                case SUCCESS:
                    return context.getString(R.string.backup_toast_success);
                case CANCELLED:
                    return context.getString(R.string.backup_toast_cancelled);
                case ERROR_NOT_AVAILABLE:
                    return context.getString(R.string.backup_toast_error_not_available);
                case ERROR_WRITE_ERROR:
                    return context.getString(R.string.backup_toast_error_write_error);
                case ERROR_UNKNOWN:
                    return context.getString(R.string.backup_toast_error_unknown);
            }
            throw new IncompatibleClassChangeError();
        }

        /**
         * The backup is attached only when the toast text equals the resolved success string; any
         * other result sends the email without an attachment.
         */
        private void sendBackupEmailAfterToast(final BillingActivity activity, final String message) {
            if (activity.getString(R.string.backup_toast_success).equals(message)) {
                sendDiagnosisEmail(activity, database, backupUri);
            } else {
                sendDiagnosisEmail(activity, database, (Uri) null);
            }
        }

        @Override
        public void handleMessage(final Message message) {
            if (message.what == 0) {
                final Object messageObj = message.obj;
                if (messageObj instanceof String) {
                    try {
                        minWhat = Integer.parseInt((String) messageObj);
                    } catch (NumberFormatException ex) {
                        minWhat = 100;
                    }
                }
            }
            // Only array payloads are shown. Their optional entries by position are a string
            // resource id, a DataExportResult, a table name and an entry id, each read only if the
            // array is long enough.
            if ((message.what >= minWhat) && (message.obj instanceof Object[])) {
                final Object[] msgParams = (Object[]) message.obj;
                final BillingActivity activity = (BillingActivity) activityRef.get();
                if ((activity != null) && !activity.isFinishing()) {
                    String toastMessage = null;
                    if (msgParams.length > 0) {
                        toastMessage = activity.getString(((Integer) msgParams[0]).intValue());
                    }
                    DataExportResult exportResult = null;
                    if (msgParams.length > 1) {
                        exportResult = ((DataExportResult) msgParams[1]);
                    }
                    String tableName = null;
                    if (msgParams.length > 2) {
                        tableName = ((String) msgParams[2]);
                    }
                    long entryId = -1;
                    if (msgParams.length > 3) {
                        entryId = ((Long) msgParams[3]).longValue();
                    }
                    final StringBuilder message2Builder = new StringBuilder();
                    message2Builder.append(toastMessage);
                    // The second line joins the present parts with ", ". For example, a write
                    // error for table "food" and entry 12 gives the write-error text, then the
                    // table-name label with "food", then the entry-id label with 12. An entry id
                    // of -1 counts as absent.
                    if ((exportResult != null) || (tableName != null) || (entryId >= 0)) {
                        message2Builder.append(lineSeparator);
                        if (exportResult != null) {
                            message2Builder.append(getExportResultMessage(activity, exportResult));
                            if ((tableName != null) || (entryId >= 0)) {
                                message2Builder.append(", ");
                            }
                        }
                        if (tableName != null) {
                            message2Builder.append(activity.getString(R.string.backup_toast_tablename));
                            message2Builder.append(' ');
                            message2Builder.append(tableName);
                            if (entryId >= 0) {
                                message2Builder.append(", ");
                            }
                        }
                        if (entryId >= 0) {
                            message2Builder.append(activity.getString(R.string.backup_toast_entryid));
                            message2Builder.append(' ');
                            message2Builder.append(entryId);
                        }
                    }
                    // Each message that passes the filter shows a snackbar and then starts a
                    // diagnosis email.
                    SnackbarManager.show(
                            Snackbar.with(activity)
                                    .type(SnackbarType.MULTI_LINE)
                                    .text(message2Builder.toString())
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    .animation(true), activity);
                    // create the diagnosis email in a later run of the main looper
                    final String toastMessage2 = toastMessage;
                    // Posting runs the email step in a later pass of the main looper, after the
                    // snackbar has been handed to its manager.
                    new Handler(Looper.getMainLooper()).post(() -> sendBackupEmailAfterToast(activity, toastMessage2));
                }
            }
        }
    }

    /**
     * Public and static with an empty constructor so the fragment manager can recreate it. Both
     * buttons forward the entered text; the activity keeps only the positive button with a
     * non-null text.
     */
    public static class PromoDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {
        private EditText promoCodeEdit;

        public PromoDialogFragment() {
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final Activity activity = getActivity();
            // Clicks arriving while the activity is gone or finishing are dropped.
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
            final Editable promoCodeEditable = promoCodeEdit.getText();
            String promoCodeString = null;
            if (promoCodeEditable != null) {
                promoCodeString = promoCodeEditable.toString();
            }
            final Bundle args = getArguments();
            // Without arguments the key is 0, which matches none of the activity's keys, so the
            // click goes to the base class.
            final long callerKey = (args == null ? 0 : args.getLong("callerKey"));
            ((DialogCallbackListener) activity).onClick(callerKey, dialog, which, promoCodeString);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            if ((activity == null) || activity.isFinishing()) {
                return super.onCreateDialog(savedInstanceState);
            }

            devLog(activity, "BillingActivity.PromoDialogFragment", "onCreateDialog"); //$NON-NLS-1$ //$NON-NLS-2$

            // Clicks are forwarded by casting the activity to DialogCallbackListener, so a host
            // without it fails here at creation instead of at the first click.
            if (!(activity instanceof DialogCallbackListener)) {
                throw new IllegalStateException("Surrounding activity has to be a OnClickListenerWithKeyAndObject!"); //$NON-NLS-1$
            }

            @SuppressWarnings("unused")
            final Dialog dlg = super.onCreateDialog(savedInstanceState);

            // A FormatRemovingEditText with plain text input is placed in the dialog with 20
            // pixels of left and right spacing. The window requests a visible soft keyboard so the
            // code can be typed at once.
            promoCodeEdit = new FormatRemovingEditText(activity);
            promoCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            final AlertDialog result = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.billing_redeem_text)
                    .setMessage(R.string.billing_redeem_hint)
                    .setPositiveButton(org.calnenia.android.common.R.string.common_ok, this)
                    .setNegativeButton(org.calnenia.android.common.R.string.common_cancel, this)
                    .create();
            result.setView(promoCodeEdit, 20, 0, 20, 0);
            if (result.getWindow() != null) {
                result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            return result;
        }
    }

    /**
     * Shows one stored license per row in up to three text lines; the row views are reused through
     * convertView.
     */
    private static class LicenseHistoryAdapter extends ArrayAdapter<StoredLicense> {
        private final DateFormat dateFormat;

        LicenseHistoryAdapter(final Context context, final List<StoredLicense> licenses) {
            super(context, R.layout.billing_history_row, licenses);
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.billing_history_row, parent, false);
            }
            final StoredLicense license = getItem(position);
            if (license == null) {
                return convertView;
            }

            // the three text lines of a row are cached in the view's tag
            TextView[] lines = (TextView[]) convertView.getTag();
            if (lines == null) {
                lines = new TextView[]{
                        (TextView) convertView.findViewById(R.id.line1),
                        (TextView) convertView.findViewById(R.id.line2),
                        (TextView) convertView.findViewById(R.id.line3)
                };
                convertView.setTag(lines);
            }

            // First line: start to end date and the product label. An ELLE license spanning more
            // than 360 days is labelled as 12 months, e.g. 365 days; shorter ones get the general
            // label. Characters other than BILL, OREN and ELLE are shown as unknown.
            final StringBuilder text = new StringBuilder();
            text.append(dateFormat.format(license.getStartDate()));
            text.append(" - "); //$NON-NLS-1$
            text.append(dateFormat.format(license.getEndDate()));
            text.append(": "); //$NON-NLS-1$
            final CharacterEnum character = (CharacterEnum) CharacterEnum.getCharacterForDesc(license.getCharacterDesc());
            if (character == null) {
                text.append(getContext().getString(org.calnenia.android.common.R.string.app_store_unknown));
            } else {
                switch (character) {
                    case BILL:
                        text.append(getContext().getString(R.string.billing_world_1month));
                        break;
                    case OREN:
                        text.append(getContext().getString(R.string.billing_world_3months));
                        break;
                    case ELLE:
                        if (DateUtil.getDateDifferenceInDays(license.getStartDate(), license.getEndDate()) > 360) {
                            text.append(getContext().getString(R.string.billing_world_12months));
                        } else {
                            text.append(getContext().getString(R.string.billing_world_general));
                        }
                        break;
                    default:
                        text.append(getContext().getString(org.calnenia.android.common.R.string.app_store_unknown));
                        break;
                }
            }
            lines[0].setText(text.toString());

            // Second line: purchase type, creation date and, when cancelled, the cancelled status.
            final PurchaseTypes purchaseType = PurchaseTypes.getTypeForId(license.getPurchaseTypeId());
            text.setLength(0);
            if (purchaseType == null) {
                text.append(getContext().getString(org.calnenia.android.common.R.string.app_store_unknown));
            } else {
                text.append(getContext().getString(purchaseType.getStringResId()));
            }
            text.append(", "); //$NON-NLS-1$
            text.append(dateFormat.format(license.getCreationDate()));
            if (license.getCancelled()) {
                text.append(", "); //$NON-NLS-1$
                text.append(getContext().getString(R.string.billing_status_cancelled));
            }
            lines[1].setText(text.toString());

            // Third line: location and detail as "location (detail)", or whichever of the two is
            // present. The line is hidden when both are null or blank.
            text.setLength(0);
            final String purchaseLocation = license.getPurchaseLocation();
            final String purchaseDetail = license.getPurchaseDetail();
            final boolean hasLocation = !Util.isNullOrTrimEmpty(purchaseLocation);
            if (hasLocation) {
                text.append(purchaseLocation.trim());
            }
            boolean showThirdLine = hasLocation;
            if (!Util.isNullOrTrimEmpty(purchaseDetail)) {
                if (hasLocation) {
                    text.append(" ("); //$NON-NLS-1$
                }
                text.append(purchaseDetail);
                if (hasLocation) {
                    text.append(')');
                }
                showThirdLine = true;
            }
            lines[2].setText(text.toString());
            lines[2].setVisibility(showThirdLine ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * The license list comes from the fragment arguments set by showLicenseHistory, so it is
     * rebuilt after recreation.
     */
    public static class LicenseHistoryDialogFragment extends ListDialogFragment {
        @SuppressWarnings("unchecked")
        @Override
        protected ListAdapter createListAdapter() {
            final Activity activity = getActivity();
            if ((activity == null) || activity.isFinishing()) {
                return null;
            }
            final Bundle args = getArguments();
            // Missing arguments give an empty list; a null adapter is returned while the activity
            // is gone.
            final List<StoredLicense> licenses = (args == null) ? Collections.EMPTY_LIST : (List<StoredLicense>) args.getSerializable("licenseList");
            return new LicenseHistoryAdapter(activity, licenses);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            @SuppressWarnings("unused")
            final Dialog dlg = super.onCreateDialog(savedInstanceState);
            final Activity activity = getActivity();
            if ((activity == null) || activity.isFinishing()) {
                return super.onCreateDialog(savedInstanceState);
            }
            final Bundle args = getArguments();
            // With a live activity, missing license data is a programming error and throws instead
            // of showing an empty dialog.
            if ((args == null) || !args.containsKey("licenseList")) {
                throw new IllegalStateException("list of licenses was not set"); //$NON-NLS-1$
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Package-private static accessors give other classes in this package access to private
     * members and methods; in the classes shown, ConsumptionListener uses
     * startPurchaseFromConsume.
     */
    static void setButtonEnabled(final BillingActivity activity, final Button button, final boolean isEnabled) {
        activity.updateButtonState(button, isEnabled);
    }

    static PurchaseSources getPurchaseSource(final BillingActivity activity) {
        return activity.purchaseSource;
    }

    static void setPurchaseSource(final BillingActivity activity, final PurchaseSources purchaseSource) {
        activity.purchaseSource = purchaseSource;
    }

    static void setNewLicenseStartDate(final BillingActivity activity, final DateNoTime newLicenseStartDate) {
        activity.newLicenseStartDate = newLicenseStartDate;
    }

    static void setDialogFragment(final BillingActivity activity, final DialogFragment dialogFragment) {
        activity.dialogFragment = dialogFragment;
    }

    static void startPurchaseFromConsume(final BillingActivity activity, final String featureId) {
        activity.purchaseFeature(featureId);
    }

    /**
     * sendDiagnosisEmail passes a Uri and sendDiagnosisBackup a boolean, which selects the
     * matching sendDiagnosisData overload.
     */
    static void sendDiagnosisEmail(final BillingActivity activity, final ICcnfDatabase database, final Uri backupUri) {
        activity.sendDiagnosisData(database, backupUri);
    }

    static void sendDiagnosisBackup(final BillingActivity activity, final ICcnfDatabase database, final boolean doBackup) {
        activity.sendDiagnosisData(database, doBackup);
    }

    static void updatePriceButtonFor(final BillingActivity activity, final Button button, final CharacterInfo... characterInfos) {
        activity.updatePriceButton(button, characterInfos);
    }

    @Override
    protected boolean checkPurineTestPeriod() {
        return true;
    }
}
