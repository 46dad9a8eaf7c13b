package org.calnenia.ccnf.common.gui.main;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.p_2;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import datetime.NutritionLabelArranger;
import app.myday.DaySummaryCalculator;
import dialogs.DialogClickListener;
import sections.SectionVisibility;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.promo.PromotionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.billing.appstore.AppStoreLauncher;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.view.SwipeDetector;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * The class MainActivity.
 */
public class MainActivity extends AbstractNavDrawerActivity implements DialogClickListener,
        com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {

    private static final String TAG = "MainActivity";
    private static final String KEY_CURRENT_DATE = "currentDate";
    private static final String KEY_LAST_NEW_CATEGORY_ID = "lastNewCategoryId";
    private static final String KEY_LAST_NEW_SPORTS_CATEGORY_ID = "lastNewSportsCategoryId";
    /**
     * Dialog keys are consecutive from DIALOG_RATE. They must not collide with keys that onClick
     * passes on to DietAssiSuccessCheckerUtil, PromotionManager or the superclass, because the
     * first matching branch wins.
     */
    private static final long DIALOG_RATE = 1063;
    private static final long DIALOG_RATE_CONFIRMED = DIALOG_RATE + 1;
    private static final long GRANT_CAMERA_PERMISSION_FIRST = DIALOG_RATE + 2;
    private static final long DIALOG_CAMERA_PERMISSION_FAILED = DIALOG_RATE + 3;
    /**
     * Only this request code is handled in onRequestPermissionsResult. Every other code goes to
     * the superclass.
     */
    private static final int REQUEST_CAMERA = 117;

    /**
     * The class RateDialogFragment.
     */
    public static class RateDialogFragment extends
            AbstractDialogFragmentWithOnClickListenerWithKey {

        /**
         * If the activity is gone or finishing, the superclass dialog is returned and no rate
         * dialog is built. Both buttons report to this fragment as listener.
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final Dialog superResult = super
                    .onCreateDialog(savedInstanceState);
            final FragmentActivity activity = this.getActivity();
            if (activity == null || activity.isFinishing()) {
                return superResult;
            }
            devLog(activity, "RateDialogFragment", "onCreateDialog");
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(this.getString(R.string.main_dialog_rate_title))
                    .setMessage(this.getString(R.string.main_dialog_rate_text))
                    .setPositiveButton(R.string.main_dialog_rate_button_rate, this)
                    .setNegativeButton(org.calnenia.android.common.R.string.common_cancel, this);
            return builder.create();
        }
    }

    private EnergyUnit prefsEnergyUnit;
    private UnitSystem prefsUnitSystem;

    private long lastNewCategoryId;
    private long lastNewSportsCategoryId;

    private DateNoTime date = new DateNoTime();
    private boolean isDateExplicitlySet;

    private ShortDateWithDayOfWeekFormat dateFormat;

    private final p_2 jobActivityNames = new p_2();

    private boolean cameraPermissionRequestFailed;

    public ActivityResultLauncher<Intent> prefsResult;
    private ActivityResultLauncher<Intent> scanBarcodeResult;
    private ActivityResultLauncher<Intent> addConsumptionResult;
    private ActivityResultLauncher<Intent> addTrainingResult;
    private ActivityResultLauncher<Intent> addWeightResult;

    private EditText searchEditText;

    private WeightUnit weightUnit;

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog,
                        final int which) {
        // Clicks from every keyed dialog arrive here and are routed by callerKey. The negative
        // button of the first rate dialog opens the mail action. Any other button opens a second,
        // confirming dialog.
        if (callerKey == DIALOG_RATE) {
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                this.pressedNavDrawerMailButton(null);
            } else {
                final Bundle params = new Bundle();
                // The confirmation dialog reuses RateDialogFragment. Only the "callerKey" argument
                // differs, so its clicks land in the DIALOG_RATE_CONFIRMED branch.
                params.putLong("callerKey", DIALOG_RATE_CONFIRMED);

                final RateDialogFragment dialogFragment = new RateDialogFragment();
                dialogFragment.setArguments(params);
                // show() can throw, for example once the activity state has been saved. The dialog
                // is then skipped and only logged.
                try {
                    dialogFragment.show(this.getSupportFragmentManager(), Long
                            .toString(DIALOG_RATE_CONFIRMED));
                } catch (final RuntimeException e) {
                    Log.e(MainActivity.TAG, "Display of dialog failed", e);
                }
            }
        } else if (callerKey == DIALOG_RATE_CONFIRMED) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The voted flag is stored before the app store is launched.
                this.getAppContext().getPreferences().setAlreadyVoted(this, true);
                final AppStoreLauncher appStoreLauncher = new AppStoreLauncher(
                        this.getAppContext());
                appStoreLauncher.launch(this);
            }
        } else if (callerKey == GRANT_CAMERA_PERMISSION_FIRST) {
            // Only permissions whose required API level the device reaches, and which are not yet
            // granted, count as missing. Duplicate names are requested once. With the single
            // camera entry, the request list holds zero or one name.
            final List<AppPermission> requestedPermissions = new ArrayList<>(1);
            requestedPermissions.add(new AppPermission(Manifest.permission.CAMERA, true,
                    R.string.permission_camera_barcode));

            final List<AppPermission> missingPermissions = new ArrayList<>();
            for (final AppPermission curRequestedPermission : requestedPermissions) {
                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(curRequestedPermission) &&
                        ContextCompat.checkSelfPermission(this, curRequestedPermission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(curRequestedPermission);
                }
            }

            final List<String> permissionsToRequest = new ArrayList<>(missingPermissions.size());
            for (final AppPermission curMissingPermission : missingPermissions) {
                final String permissionName = curMissingPermission.getPermission();
                if (!permissionsToRequest.contains(permissionName)) {
                    permissionsToRequest.add(permissionName);
                }
            }

            if (!this.isFinishing()) {
                // Nothing is missing, so the scanner starts at once. These three steps match the
                // granted path in onRequestPermissionsResult and must be kept in step with it.
                if (permissionsToRequest.isEmpty()) {
                    final Intent scanBarcodeCall = new Intent(this,
                            LiveBarcodeScanningActivity.class);
                    this.scanBarcodeResult.launch(scanBarcodeCall);
                    this.cancelSnackbar();
                    this.isDateExplicitlySet = false;
                } else {
                    ActivityCompat
                            .requestPermissions(this, permissionsToRequest
                                            .toArray(new String[permissionsToRequest
                                                    .size()]),
                                    MainActivity.REQUEST_CAMERA);
                }
            }
        } else if (callerKey == DIALOG_CAMERA_PERMISSION_FAILED) {
            // The failure flag stays set until the user answers the permission-failed dialog.
            this.cameraPermissionRequestFailed = false;
        } else if (!DietAssiSuccessCheckerUtil.onClick(this, callerKey,
                which, false)) {
            PromotionManager.getInstance().onClick(this, callerKey, which);
            super.onClick(callerKey, dialog, which);
        } else {
            // The diet assistant's own dialog was handled. Its negative button additionally opens
            // the diet assistant screen.
            if (which == DialogInterface.BUTTON_NEGATIVE && !this.isFinishing()) {
                this.pressedNavDrawerDietAssiButton(null);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(MainActivity.TAG, "onCreate");
        this.setContentView(R.layout.main);

        // Result launchers must be registered before the activity reaches STARTED. For that reason
        // all of them are created here, ahead of any launch.
        this.addConsumptionResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> MainActivity.appMainActivityActivityResult0(this, result));
        this.addTrainingResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> MainActivity.addTrainingActivityResult0(this, result));
        this.scanBarcodeResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> MainActivity.scanBarcodeActivityResult(this, result));
        this.prefsResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> MainActivity.prefsActivityResult(this, result));
        this.addWeightResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> MainActivity.addWeightActivityResult(this, result));

        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setText(this.getAppContext().getAppName(this, false));
            }
            this.setSupportActionBar(toolbar);
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.w(false);
            }
        }
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // Exactly one of the energy and purine sections stays visible. The purine edition hides
        // energy, and every other edition hides purine.
        if (CcnfEdition.PURINE.equals(this.getAppContext().getEdition())) {
            final View energySection = this
                    .findViewById(R.id.energySection);
            if (energySection != null) {
                energySection.setVisibility(View.GONE);
            }
        } else {
            final View purineSection = this
                    .findViewById(R.id.purineSection);
            if (purineSection != null) {
                purineSection.setVisibility(View.GONE);
            }
        }

        final TableLayout distributionSection = this
                .findViewById(R.id.distributionSection);
        NutritionLabelArranger.getInstance()
                .arrangeRows(distributionSection);

        final CcnfPreferences ccnfPrefs = this.getAppContext().getPreferences();
        // The listener registered here is unregistered in onDestroy.
        if (!this.isFinishing()) {
            ccnfPrefs.registerOnSharedPreferenceChangeListener(this, this);

            this.searchEditText = this
                    .findViewById(R.id.searchEditText);
            if (this.searchEditText != null) {
                this.searchEditText
                        .setOnEditorActionListener(this::searchEditTextEditorActionPerformed);
            }
        }
        final View mainLayout = this.findViewById(R.id.mainLayout);
        if (mainLayout != null) {
            SectionVisibility.setupClosableSection(mainLayout, R.id.helpCardSection,
                    R.id.helpCardCloseTextView);
            SectionVisibility.setupClosableSection(mainLayout, R.id.waterInputSection,
                    R.id.waterInputCloseTextView);

            SectionVisibility.setupClosableSection(mainLayout, R.id.nutritionSection,
                    R.id.nutritionCloseTextView);
            SectionVisibility.setupClosableSection(mainLayout, R.id.energyDistributionSection,
                    R.id.distributionCloseTextView);
            SectionVisibility.setupClosableSection(mainLayout, R.id.weightSection,
                    R.id.weightCloseTextView);
            SectionVisibility.setupClosableSection(mainLayout, R.id.metricsSection,
                    R.id.metricsCloseTextView);
        }
        this.prefsUnitSystem = ccnfPrefs.getUnitSystem(this);
        this.prefsEnergyUnit = ccnfPrefs.getEnergyUnit(this);

        // Only METRIC maps to kilograms. Any other value, null included, yields pounds.
        this.weightUnit = UnitSystem.METRIC.equals(this.prefsUnitSystem) ? WeightUnit.KILOGRAM
                : WeightUnit.POUND;

        this.dateFormat = new ShortDateWithDayOfWeekFormat(this);

        this.jobActivityNames.a();
        final Resources res = this.getResources();
        // Without resources both arrays are empty and the loop below adds nothing.
        final String[] jobActivityIds = res == null ? new String[0]
                : res.getStringArray(R.array.jobactivityrateids);
        final String[] jobActivities = res == null ? new String[0]
                : res.getStringArray(R.array.jobactivityrates);
        // Names are paired with IDs by index, so the two arrays must have equal length. A mismatch
        // aborts onCreate.
        if (jobActivityIds.length != jobActivities.length) {
            throw new IllegalArgumentException(
                    "Length of job activity ID array and name array differs!");
        }
        final Locale locale = LocaleUtil
                .getDefault(LocaleUtil.Category.DISPLAY);
        for (int i = 0; i < jobActivityIds.length; i++) {
            long id;
            // An ID that does not parse is skipped together with its name. The shared index keeps
            // the remaining pairs aligned.
            try {
                id = Long.parseLong(jobActivityIds[i]);
            } catch (final NumberFormatException e) {
                continue;
            }
            final String curJobActivity = jobActivities[i];
            // The first letter is lowercased in the display locale and the name is wrapped in
            // parentheses. For example, "Office work" becomes "(office work)". Each name must be
            // non-empty, or substring(0, 1) throws.
            final String curJobActivityNameWithParenthesis = '('
                    + curJobActivity.substring(0, 1).toLowerCase(locale)
                    + curJobActivity.substring(1) + ')';
            this.jobActivityNames.j(id, curJobActivityNameWithParenthesis);
        }


        LineChart weightDiagram = findViewById(R.id.chartWeightTableView);
        if (weightDiagram != null) {
            weightDiagram.setLogEnabled(false);

            // Scaling, dragging and highlighting are off, so the chart only reacts to taps. Touch
            // stays enabled so that the gesture listener still receives them.
            weightDiagram.setScaleEnabled(false);
            weightDiagram.setDrawGridBackground(true);
            weightDiagram.setHighlightPerTapEnabled(false);
            weightDiagram.setHighlightPerDragEnabled(false);

            // if disabled, scaling can be done on x- and y-axis separately
            weightDiagram.setPinchZoom(false);

            weightDiagram.setDrawBorders(true);
            weightDiagram.setBorderColor(Color.BLACK);
            weightDiagram.setBorderWidth(0.5f);

            weightDiagram.setDoubleTapToZoomEnabled(false);
            weightDiagram.setDragEnabled(false);
            weightDiagram.setTouchEnabled(true);

            weightDiagram.setNoDataText(getString(R.string.chart_no_data));
            weightDiagram.setOnChartGestureListener(new OnChartGestureListener() {
                @Override
                public void onChartGestureStart(final MotionEvent me, final ChartTouchListener.ChartGesture lastPerformedGesture) {
                }

                @Override
                public void onChartGestureEnd(final MotionEvent me, final ChartTouchListener.ChartGesture lastPerformedGesture) {
                }



                @Override
                public void onChartLongPressed(final MotionEvent me) {
                }

                // Single and double taps both open the weight diagram. Double-tap zoom is disabled
                // above, so the two cannot conflict.
                @Override
                public void onChartDoubleTapped(final MotionEvent me) {
                    pressedWeightDiagramButton();
                }

                @Override
                public void onChartSingleTapped(final MotionEvent me) {
                    pressedWeightDiagramButton();
                }

                @Override
                public void onChartFling(final MotionEvent me1, final MotionEvent me2, final float velocityX, final float velocityY) {
                }

                @Override
                public void onChartScale(final MotionEvent me, final float scaleX, final float scaleY) {
                }

                @Override
                public void onChartTranslate(final MotionEvent me, final float dX, final float dY) {
                }
            });
        }


        final View waterInput3rdRow = this.findViewById(R.id.waterInput3rdRow);
        if (waterInput3rdRow != null) {
            waterInput3rdRow.setVisibility(View.VISIBLE);
        }
        // The same listener and thresholds are attached to both the main layout and the scroll
        // view. Horizontal swipes then behave the same whichever view receives the touch.
        final SwipeDetector.OnSwipeListener myOnSwipeListener = this::onSwipeListener;
        if (mainLayout != null) {
            new SwipeDetector(mainLayout)
                    .setDistanceThreshold(200)
                    .setTimeThreshold(300)
                    .setVerticalEnabled(false)
                    .setHorizontalEnabled(true)
                    .setShakeEnabled(true)
                    .setOnSwipeListener(myOnSwipeListener);
        }
        final ScrollView outerMainScrollView = this.findViewById(R.id.scrollView);
        if (outerMainScrollView != null) {
            new SwipeDetector(outerMainScrollView)
                    .setDistanceThreshold(200)
                    .setTimeThreshold(300)
                    .setVerticalEnabled(false)
                    .setHorizontalEnabled(true)
                    .setShakeEnabled(true)
                    .setOnSwipeListener(myOnSwipeListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDateSet(final DatePickerDialog dialog, final int year, final int monthOfYear, final int dayOfMonth) {
        final boolean validDatesForFullProVersion = this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        // Calendar months are zero-based, and monthOfYear is passed through unchanged. The picker
        // must therefore deliver months starting at 0.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final DateNoTime tmpDate = new DateNoTime(c.getTime());
        // There are three outcomes. If the date is selectable with the user's rights, it becomes
        // current and is marked explicit. If it is selectable only with full pro, a pro warning is
        // shown. Otherwise an invalid-date toast appears.
        final boolean fullProValidDate = DaySummaryCalculator.isDateSelectable(tmpDate, validDatesForFullProVersion);
        if (fullProValidDate) {
            this.date = tmpDate;
            this.isDateExplicitlySet = true;
            this.updateUi();
        } else if (!validDatesForFullProVersion && DaySummaryCalculator.isDateSelectable(tmpDate, true)) {
            this.displayProVersionWarningSnackbar();
        } else if (!this.isFinishing()) {
            Toast.makeText(this, R.string.list_consumptions_invalid_date, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        final CcnfPreferences ccnfPrefs = this.getAppContext().getPreferences();
        ccnfPrefs.unregisterOnSharedPreferenceChangeListener(this, this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent() calls return it rather than the launch
        // intent.
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance, so it can consume the home button.
        if (this.navDrawerToggle != null
                && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.helpButton) {
            this.displayHowToFull();
            return true;
        } else if (itemId == R.id.syncButton) {
            this.pressedSyncButton();
            return true;
        } else if (itemId == R.id.prefsButton) {
            this.pressedPrefsButton();
            return true;
        } else if (itemId == R.id.exportButton) {
            this.pressedExportButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // All four buttons are hidden while the drawer is open. Sync is shown only in the WORLD
        // edition or when Google Health is active.
        final boolean isNavDrawerOpened = this.isNavDrawerOpen();

        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean worldApp = CcnfEdition.WORLD.equals(edition);

        final boolean garmeRaActive = this.getAppContext().getPreferences().isGarmeRaActive(this);

        final MenuItem helpButtonMenuItem = menu.findItem(R.id.helpButton);
        if (helpButtonMenuItem != null) {
            helpButtonMenuItem.setVisible(!isNavDrawerOpened);
        }

        final MenuItem syncButtonMenuItem = menu.findItem(R.id.syncButton);
        if (syncButtonMenuItem != null) {
            syncButtonMenuItem.setVisible(!isNavDrawerOpened &&
                    (worldApp || garmeRaActive));
        }

        final MenuItem prefsButtonMenuItem = menu.findItem(R.id.prefsButton);
        if (prefsButtonMenuItem != null) {
            prefsButtonMenuItem.setVisible(!isNavDrawerOpened);
        }

        final MenuItem exportButtonMenuItem = menu.findItem(R.id.exportButton);
        if (exportButtonMenuItem != null) {
            exportButtonMenuItem.setVisible(!isNavDrawerOpened);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == MainActivity.REQUEST_CAMERA) {
            // The flag is true when the result is empty, which happens for an interrupted request,
            // or when any entry is not granted. Despite its name, true means the request failed.
            boolean sufficientPermissionsGranted = grantResults.length == 0;
            for (int i = 0; !sufficientPermissionsGranted && i < grantResults.length; i++) {
                sufficientPermissionsGranted = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            }

            if (sufficientPermissionsGranted) {
                // The failure is only recorded here. It is cleared again in onClick under
                // DIALOG_CAMERA_PERMISSION_FAILED.
                this.cameraPermissionRequestFailed = true;
            } else {
                // Every requested permission was granted, so the scanner starts, just as on the
                // no-permission-needed path in onClick.
                if (!this.isFinishing()) {
                    final Intent scanBarcodeCall = new Intent(this,
                            LiveBarcodeScanningActivity.class);
                    this.scanBarcodeResult.launch(scanBarcodeCall);
                    this.cancelSnackbar();
                    this.isDateExplicitlySet = false;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A failing superclass restore is logged and ignored. The activity's own fields below are
        // still restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(MainActivity.TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        // Missing category IDs fall back to 0.
        this.lastNewCategoryId = savedInstanceState.getLong(
                MainActivity.KEY_LAST_NEW_CATEGORY_ID, 0);
        this.lastNewSportsCategoryId = savedInstanceState.getLong(
                MainActivity.KEY_LAST_NEW_SPORTS_CATEGORY_ID, 0);
        final long savedCurrentDate = savedInstanceState.getLong(
                MainActivity.KEY_CURRENT_DATE, 0);
        // A saved date of 0 means none was stored. Today is used then, and isDateExplicitlySet
        // keeps its current value. Only a restored date marks the date as explicit.
        if (savedCurrentDate == 0) {
            this.date = new DateNoTime();
        } else {
            this.date.setTime(savedCurrentDate);
            this.isDateExplicitlySet = true;
        }
    }
}
