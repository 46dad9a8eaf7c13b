package org.calnenia.ccnf.common.gui.main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.myday.DaySummaryCalculator;

import launcher.ActivityLauncher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import dialog.DialogClickListener;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.analysis.AnalysisTimeSpans;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity;
import org.calnenia.ccnf.common.gui.myday.MyDayActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.weight.AddWeightActivity;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.main.AmountWrapper;
import org.calnenia.ccnf.common.logic.main.FoodWrapper;
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

/**
 * Dashboard screen. It holds the displayed day and launches the entry, browse, analysis and
 * barcode screens for that day. It also reacts to preference changes and runs periodic checks.
 * isDateExplicitlySet decides whether the launching intent's "extraDisplayDate" may still override
 * the day on resume.
 */
public class MainActivity extends AbstractNavDrawerActivity implements
        DialogClickListener, DatePickerDialog.OnDateSetListener, SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {

    private static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();

    private static final long DIALOG_KEY_PERMISSION_EXPLANATION = 1065L;
    private static final long DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY = 1066L;

    private static final long DIALOG_KEY_DATE = 1068L;

    private static final int PERMISSION_CALLBACK_CONSTANT_CAMERA = 117;

    private static final String STATE_KEY_LAST_NEW_CATEGORY_ID = "lastNewCategoryId";
    private static final String STATE_KEY_LAST_NEW_SPORTS_CATEGORY_ID = "lastNewSportsCategoryId";
    private static final String STATE_KEY_CURRENT_DATE = "currentDate";

    /**
     * Static, so it is shared by all instances in the process. performChecks therefore runs at
     * most once per hour per process, not per activity instance.
     */
    private static Date lastCheckDate;

    private boolean cameraPermissionRequestFailed;

    private EnergyUnit prefsEnergyUnit;
    private UnitSystem prefsUnitSystem;
    private WeightUnit weightUnit;

    private long lastNewCategoryId;
    private long lastNewSportsCategoryId;
    private DateNoTime date = new DateNoTime();
    private boolean isDateExplicitlySet;
    private final List<AmountWrapper> amountWrappers = new ArrayList<>();
    private final List<FoodWrapper> foodWrappers = new ArrayList<>();
    private ActivityLauncher addConsumptionResult;
    private ActivityLauncher addTrainingResult;
    private ActivityLauncher addWeightResult;
    private ActivityLauncher scanBarcodeResult;
    private EditText searchEditText;

    @Override
    protected void onResume() {
        super.onResume();
        final ICcnfAppContext appContext = getAppContext();
        Bundle extras = getIntent().getExtras();
        // The launch extra applies only while no day has been set here since the last navigation.
        // A value of 0 or less means no date was passed.
        if (extras != null && !isDateExplicitlySet) {
            final long longDate = extras.getLong("extraDisplayDate", 0);
            if (longDate > 0) {
                DateNoTime dnt = new DateNoTime(longDate);
                // The day from the extra is taken only if DaySummaryCalculator accepts it for the
                // current pro status. Otherwise the current day stays.
                if (DaySummaryCalculator.isDateSelectable(dnt, appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO))) {
                    date.setTime(longDate);
                }
            }
        }
        final Date now = new Date();
        {
            final CcnfPreferences preferences = appContext.getPreferences();
            final Date last = preferences.getLastDashboardAutoIncrementDate(this);
            // On the first run there is no stored date, so the date is only recorded. The
            // displayed day is left as it is.
            if (last == null) {
                preferences.setLastDashboardAutoIncrementDate(this, now);
            } else if (!DateUtils.isToday(last.getTime())) {
                date = new DateNoTime();
                isDateExplicitlySet = true;
                preferences.setLastDashboardAutoIncrementDate(this, now);
            }
        }
        fillWaterInputSpinners();
        updateUi();
        if (CcnfEdition.WORLD.equals(appContext.getEdition()) && !appContext.getBillingManager().isBillingAvailable()) {
            appContext.initBillingManager(this, CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), getApplication(), true);
        }
        // The flag stays true until pressedBarcodeButton clears it, so this dialog appears again
        // on every resume until then.
        if (cameraPermissionRequestFailed) {
            Bundle args = new Bundle();
            args.putLong("callerKey", DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY);
            args.putString("titleString", appContext.getAppName(this, false));
            args.putString("messageString", getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
            InfoDialogFragment dlg = new InfoDialogFragment();
            dlg.setArguments(args);
            // show() throws IllegalStateException if the activity state is already saved. The
            // error is logged instead of crashing the resume.
            try {
                dlg.show(getSupportFragmentManager(), Long.toString(DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY));
            } catch (RuntimeException e) {
                Log.e(MainActivity.class.getSimpleName(), "Display of permission denied dialog failed.", e);
            }
        }
        // Checks are skipped entirely while a server sync is being relaunched, and lastCheckDate
        // is not updated then. The next resume tries again.
        if (!appContext.getServerSyncManager().relaunchServerSyncFor(this)) {
            if (lastCheckDate == null) {
                lastCheckDate = now;
                performChecks();
            }
            else if ((now.getTime() - lastCheckDate.getTime()) > DateUtils.HOUR_IN_MILLIS){
                lastCheckDate = now;
                performChecks();
            }
        }
        // Focus goes to the search field only when it is empty, so text the user already typed
        // keeps its position. The 200 ms delay waits for layout.
        if (searchEditText != null && searchEditText.getText().length() == 0) {
            executeOnGlobalLayoutDelayed(searchEditText, 200, this::focusSearchField);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putLong(STATE_KEY_LAST_NEW_CATEGORY_ID, this.lastNewCategoryId);
        outState.putLong(STATE_KEY_LAST_NEW_SPORTS_CATEGORY_ID, this.lastNewSportsCategoryId);
        // The day is stored as its millisecond value under "currentDate".
        outState.putLong(STATE_KEY_CURRENT_DATE, date.getTime());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null key, reported when the preferences are cleared, reloads everything like a change
        // to any listed key. Every key here affects units or computed values, so the cached units
        // are reread before the UI is rebuilt.
        if (key == null
                || "unitsystem2".equals(key) //$NON-NLS-1$
                || "carbsIncludeFiber".equals(key) //$NON-NLS-1$
                || "energyunit".equals(key)
                || "basalMetabolicRateAlgorithm".equals(key)
                || "carbUnitBase10".equals(key) //$NON-NLS-1$
                || "waterFromLiquidsOnly".equals(key) //$NON-NLS-1$
                || "wwPointsSystem".equals(key) //$NON-NLS-1$
                || "gender".equals(key) //$NON-NLS-1$
                || "birthday".equals(key) //$NON-NLS-1$
                || "height".equals(key) //$NON-NLS-1$
                || "energyDistributionCarbs".equals(key)
                || "energyDistributionProtein".equals(key)
                || "energyDistributionFat".equals(key)
                || "displayPurineValues".equals(key)
                || "helpCardManagerActive".equals(key)
                ) {
            final CcnfPreferences preferences = getAppContext().getPreferences();
            prefsUnitSystem = preferences.getUnitSystem(this);
            prefsEnergyUnit = preferences.getEnergyUnit(this);
            // Any unit system other than METRIC maps to POUND.
            weightUnit = (UnitSystem.METRIC.equals(prefsUnitSystem) ? WeightUnit.KILOGRAM : WeightUnit.POUND);
            fillWaterInputSpinners();
            updateUi();
        } else if ("waterInputAmounts".equals(key) //$NON-NLS-1$
                || "waterInputFoods".equals(key) //$NON-NLS-1$
                ) {
            fillWaterInputSpinners();
        } else if ("waterInputLastAmount".equals(key)) {
            final Spinner amountSpinner = (Spinner) findViewById(R.id.waterInputAmountSpinner);
            if (amountSpinner != null) {
                WaterInputUtil.INSTANCE.updateWaterInputAmountSpinnerSelection(this, getAppContext(), amountWrappers, amountSpinner);
            }
        } else if ("waterInputLastFood2".equals(key)) {
            final Spinner foodSpinner = (Spinner) findViewById(R.id.waterInputFoodSpinner);
            if (foodSpinner != null) {
                WaterInputUtil.INSTANCE.updateWaterInputFoodSpinnerSelection(this, getAppContext(), foodWrappers, foodSpinner);
            }
        }
    }

    public void pressedAddConsumptionButton(final View view) {
        if (isFinishing()) {
            return;
        }
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean worldVersion = CcnfEdition.WORLD.equals(edition);
        final boolean purineVersion = CcnfEdition.PURINE.equals(edition);
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        // The WORLD edition always starts browsing at category 0. The other editions reopen the
        // last category the user created.
        intent.putExtra("extraCategoryId", worldVersion ? 0L : this.lastNewCategoryId);
        intent.putExtra("extraDisplayDate", date.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressEnergyFoodId() > 0);
        intent.putExtra("extraSupportsFavoriteItems", true);
        // The PURINE edition offers no barcode scanner when browsing.
        intent.putExtra("extraSupportsBarcodeScanner", !purineVersion);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);
        intent.putExtra("extraDisplayKeyboard", true);
        addConsumptionResult.launch(intent);
        cancelSnackbar();
        // Leaving the dashboard clears the flag, so the next onResume may take the day from the
        // launch intent again. Every navigation method below does the same.
        isDateExplicitlySet = false;
    }

    public void pressedAddTrainingButton(final View view) {
        if (isFinishing()) {
            return;
        }
        final boolean worldVersion = CcnfEdition.WORLD.equals(getAppContext().getEdition());
        final Intent intent = new Intent(this, BrowseSportsDatabaseActivity.class);
        intent.putExtra("extraCategoryId", this.lastNewSportsCategoryId);
        intent.putExtra("extraDisplayDate", date.getTime());
        intent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressSportId() > 0);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", false);
        // The WORLD edition hides recently used and user-defined sports items.
        intent.putExtra("extraSupportsRecentlyUsedItems", !worldVersion);
        intent.putExtra("extraSupportsUserDefinedItems", !worldVersion);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraDisplayKeyboard", true);
        addTrainingResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    public void pressedAddWaterButton(final View view) {
        final Spinner amountSpinner = (Spinner) findViewById(R.id.waterInputAmountSpinner);
        final Spinner foodSpinner = (Spinner) findViewById(R.id.waterInputFoodSpinner);
        // Without either spinner in the layout, the tap does nothing.
        if ((amountSpinner != null) && (foodSpinner != null)) {
            WaterInputUtil.INSTANCE.pressedAddWaterButton(this, date, amountSpinner, foodSpinner);
        }
    }

    public void pressedAddWaterRefCriteriaButton(final View view) {
        if (isFinishing()) {
            return;
        }
        // Classic pro is not enough here, unlike the date check in onResume. The FULL edition
        // therefore gets the platinum-specific warning.
        if (!getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            if (CcnfEdition.FULL.equals(getAppContext().getEdition())) {
                displayProPlatinumVersionWarningSnackbar();
            } else {
                displayProVersionWarningSnackbar();
            }
        } else {
            Intent intent = new Intent(this, AnalysisActivity2.class);
            intent.putExtra("extraDisplayDate", date.getTime());
            intent.putExtra("extraAnalysisTimeSpan", AnalysisTimeSpans.SEVEN_DAYS);
            intent.putExtra("extraIndex", 1);
            intent.putExtra("extraDisplayProperty", DisplayProperty.WATER);
            myDayOrAnalysisResult.launch(intent);
            cancelSnackbar();
            isDateExplicitlySet = false;
        }
    }

    public void pressedAddWeightButton(final View view) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, AddWeightActivity.class);
        addWeightResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    public void pressedBarcodeButton(View view) {
        // This clears the flag that makes onResume show the permanently-denied dialog.
        this.cameraPermissionRequestFailed = false;

        List<AppPermission> required = new ArrayList<>(1);
        required.add(new AppPermission(Manifest.permission.CAMERA, true, R.string.permission_camera_barcode));
        List<AppPermission> missingPermissions = new ArrayList<>(1);
        for (AppPermission perm : required) {
            // A permission counts as missing only on SDK levels where it has to be granted at
            // runtime and it is not granted yet.
            if ((Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm)) && (ContextCompat.checkSelfPermission(this, perm.getPermission()) != PackageManager.PERMISSION_GRANTED)) {
                missingPermissions.add(perm);
            }
        }
        // The permission check runs before the finishing test, so no screen or dialog is started
        // for a finishing activity.
        if (isFinishing()) {
            return;
        }

        // With every permission granted, the scanner starts at once.
        if (missingPermissions.isEmpty()) {
            final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
            scanBarcodeResult.launch(intent);
            cancelSnackbar();
            isDateExplicitlySet = false;
            return;
        }

        // first check if an explanation is needed
        List<AppPermission> explanationRequired = new ArrayList<>(missingPermissions.size());
        // If the rationale query throws, the tap is dropped without a scanner, request or dialog.
        try {
            for (AppPermission perm : missingPermissions) {
                if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, perm)) {
                    explanationRequired.add(perm);
                }
            }
        } catch (RuntimeException e) {
            return;
        }
        // The request array holds each permission string once. Result code
        // PERMISSION_CALLBACK_CONSTANT_CAMERA identifies this request in the permission result
        // callback.
        if (explanationRequired.isEmpty()) { // no explanation needed, request the permissions directly
            List<String> permissionsRequest = new ArrayList<>(missingPermissions.size());
            for (AppPermission permission : missingPermissions) {
                String perm = permission.getPermission();
                if (!permissionsRequest.contains(perm)) {
                    permissionsRequest.add(perm);
                }
            }
            if (permissionsRequest.isEmpty()) {
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                scanBarcodeResult.launch(intent);
                cancelSnackbar();
                isDateExplicitlySet = false;
            } else {
                ActivityCompat.requestPermissions(this, permissionsRequest.toArray(new String[permissionsRequest.size()]), PERMISSION_CALLBACK_CONSTANT_CAMERA);
            }
            return;
        }

        // there seem to be permissions that require an explanation, display a dialog
        Set<String> explainedPermissions = new HashSet<>();
        Set<String> displayedDescriptions = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        sb.append(getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
        for (AppPermission explanationPerm : missingPermissions) {
            // askedForPermission is recorded for every missing entry, including duplicates, before
            // the duplicate checks.
            AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), explanationPerm);
            String perm = explanationPerm.getPermission();
            if (explainedPermissions.contains(perm)) {
                continue;
            }
            explainedPermissions.add(perm);
            String description = explanationPerm.getDescription(this);
            if (displayedDescriptions.contains(description)) {
                continue;
            }
            displayedDescriptions.add(description);
            // Each description is preceded by a blank line. The message reads: top text, blank
            // line, description, blank line, and so on, then the bottom text.
            sb.append(SYSTEM_LINE_SEPARATOR);
            sb.append(SYSTEM_LINE_SEPARATOR);
            sb.append(description);
        }
        sb.append(SYSTEM_LINE_SEPARATOR);
        sb.append(SYSTEM_LINE_SEPARATOR);
        sb.append(getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
        Bundle args = new Bundle();
        args.putLong("callerKey", DIALOG_KEY_PERMISSION_EXPLANATION);
        args.putString("titleString", getAppContext().getAppName(this, false));
        args.putString("messageString", sb.toString());
        InfoDialogFragment dlg = new InfoDialogFragment();
        dlg.setArguments(args);
        try {
            // The dialog is shown with a tag equal to the key as a decimal string. That key is
            // also passed as "callerKey" so the click listener can tell the dialogs apart.
            dlg.show(getSupportFragmentManager(), Long.toString(DIALOG_KEY_PERMISSION_EXPLANATION));
        } catch (RuntimeException e) {
            Log.e(MainActivity.class.getSimpleName(), "Display of permission explanation dialog failed.", e);
        }
    }

    public void pressedDateButton(View view) {
        cancelSnackbar();
        final Bundle args = new Bundle();
        // The picker opens on the displayed day. The chosen day comes back through
        // OnDateSetListener.
        args.putLong("currentDate", date.getTime());
        final DatePickerDialogFragment dlg = new DatePickerDialogFragment();
        dlg.setArguments(args);
        try {
            dlg.show(getSupportFragmentManager(), String.valueOf(DIALOG_KEY_DATE));
        } catch (RuntimeException e) {
            Log.e(MainActivity.class.getSimpleName(), "Display of dialog failed", e);
        }
    }

    public void pressedDisplayEnergyNeedsText(final View view) {
        // Tapping the energy needs text behaves exactly like the list consumptions button.
        pressedListConsumptionsButton(view);
    }

    public void pressedEnergyDistributionCloseButton(View view) {
        // The hidden state is persisted before the view is hidden, so later UI rebuilds keep the
        // section hidden.
        getAppContext().getPreferences().setDashboardEnergyDistributionVisible(this, false);
        final View energyDistributionSection = findViewById(R.id.energyDistributionSection);
        if (energyDistributionSection != null) {
            energyDistributionSection.setVisibility(View.GONE);
        }
    }

    public void pressedExpressButton(View view) {
        Intent intent = new Intent(MainActivity.this, AddExpressConsumptionActivity.class);
        intent.putExtra("extraDisplayDate", date.getTime());
        // This is started without a result launcher, so no result is delivered back here.
        startActivity(intent);
        isDateExplicitlySet = false;
    }

    public void pressedFavoritesButton(View view) {
        final boolean purineVersion = CcnfEdition.PURINE.equals(getAppContext().getEdition());
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraDisplayDate", date.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressEnergyFoodId() > 0);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !purineVersion);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        // Browsing opens at category -2 and uses startActivity, so no result returns.
        intent.putExtra("extraCategoryId", -2L);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);
        startActivity(intent);
        isDateExplicitlySet = false;
    }

    public void pressedListConsumptionsButton(View view) {
        if (isFinishing()) {
            return;
        }
        final Intent intent = new Intent(this, MyDayActivity.class);
        intent.putExtra("extraDisplayDate", date.getTime());
        myDayOrAnalysisResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    public void pressedMetricsCloseButton(View view) {
        // As with the energy distribution section, the preference is saved first so the section
        // stays hidden after updateUi.
        getAppContext().getPreferences().setDashboardMetricsVisible(this, false);
        final View metricsSection = findViewById(R.id.metricsSection);
        if (metricsSection != null) {
            metricsSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void pressedNavDrawerAnalysisButton(View view) {
        super.pressedNavDrawerAnalysisButton(view);
        isDateExplicitlySet = false;
    }

    @Override
    public void pressedNavDrawerBlueskyButton(View view) {
        super.pressedNavDrawerBlueskyButton(view);
        isDateExplicitlySet = false;
    }

    @Override
    public void pressedNavDrawerDailyValuesButton(View view) {
        super.pressedNavDrawerDailyValuesButton(view);
        isDateExplicitlySet = false;
    }

    @Override
    public void pressedNavDrawerDietAssiButton(View view) {
        super.pressedNavDrawerDietAssiButton(view);
        isDateExplicitlySet = false;
    }

    @Override
    public void pressedNavDrawerHomepageButton(View view) {
        super.pressedNavDrawerHomepageButton(view);
        isDateExplicitlySet = false;
    }
}
