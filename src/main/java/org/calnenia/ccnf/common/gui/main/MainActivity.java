/*
 * Drives the dashboard for one selected day. It loads the day's diet assistant event, body weight
 * and summaries through callback classes of this package, then fills the energy or purine bar, the
 * nutrient rows, the macro pie chart, the water input, the weight chart and the body metrics. The
 * shown day lives in date; date buttons, swipes, the date picker, saved state, the launching
 * intent and a once-a-day rollover change it, and each action that opens another screen passes it
 * on and clears isDateExplicitlySet. updateUi starts every full refresh, and the package's
 * callbacks reach back through the static accessors to draw. onResume runs performChecks at most
 * once an hour per process, and dialog answers are routed by caller key in onClick.
 */
package org.calnenia.ccnf.common.gui.main;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import app.dataload.BodyWeightLoader;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import dialog.DialogClickListener;
import energy2.NutritionSummarizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.database.ICcnfDatabaseProperties;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.main.AmountWrapper;
import org.calnenia.ccnf.common.logic.main.FoodWrapper;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import app.analysis.AnalysisCalculator;
import app.analysis.AnalysisDetails;
import app.analysis.ChartLoadCallback;
import app.dataload.DietAssistantEvents;
import app.myday.DaySummaryCalculator;
import app.nutrition.SaltConverter;
import app.nutrition.MacroSplit;
import app.nutrition.PurineConverter;
import app.weightchart.ChartColors;
import barcode.BarcodeConverter2;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import datetime.NutritionLabelArranger;
import energy2.ReferenceCriteriaCalculator;
import energy2.ReferenceCriteriaTable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import kotlin.Pair;
import kotlin.Unit;
import localtransfer.LocalTransferReceiver;
import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.HowToFragment.CardConfig;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.appstore.AppStoreLauncher;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.view.SwipeDetector;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.IFullAppContext;
import org.calnenia.ccnf.common.context.IPurineAppContext;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.analysis.AnalysisTimeSpans;
import org.calnenia.ccnf.common.gui.billing.BillingActivity;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.browse.BrowseBarcodeDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.diet.DietAssiSuccessCheckerUtil;
import org.calnenia.ccnf.common.gui.export.ExportActivity;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.helpcard.CcnfHelpCardDisplayerId;
import org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity;
import org.calnenia.ccnf.common.gui.myday.MyDayActivity;
import org.calnenia.ccnf.common.gui.promo.PromotionManager;
import org.calnenia.ccnf.common.gui.util.NoDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.SingleDecimalPlaceValueFormatter;
import org.calnenia.ccnf.common.gui.util.WaterGlassView;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.gui.weight.AddWeightActivity;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.data.TrainingStatisticsSummary;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.calnenia.ccnf.common.logic.billing.ComplimentaryUpgradeChecker;
import org.calnenia.ccnf.common.logic.characters.CharacterEnum;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;
import org.calnenia.ccnf.common.logic.weight.BmiStates;
import org.calnenia.ccnf.common.logic.weight.BodyFatStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHeightRatioStates;
import org.calnenia.ccnf.common.logic.weight.WaistToHipRatioStates;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.jetbrains.annotations.NotNull;
import sections.SectionVisibility;
import soldanix.BodyMetrics;
import static org.calnenia.ccnf.common.context.CcnfEdition.PURINE;
import static org.calnenia.ccnf.common.context.CcnfEdition.WORLD;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_FULL_PRO_CLASSIC;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_FULL_PRO_PLATINUM;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_PURINE2_PRO;
import static org.calnenia.ccnf.common.logic.characters.FeatureEnum.FEATURE_WORLD_PRO;
import velnovio.CharacterInfo;

/**
 * The main activity, displaying essential data for the user to get an overview.
 * A navigation panel with the available activities and a search field are offered.
 * <p>
 * Main screen activity that also listens for dialog clicks, date picks, shared preference changes
 * and server sync results, so every one of those callbacks runs on this instance.
 * <p>
 * Dashboard screen. It holds the displayed day and launches the entry, browse, analysis and
 * barcode screens for that day. It also reacts to preference changes and runs periodic checks.
 * isDateExplicitlySet decides whether the launching intent's "extraDisplayDate" may still override
 * the day on resume.
 */
public class MainActivity extends AbstractNavDrawerActivity implements DialogClickListener, DatePickerDialog.OnDateSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {

    /**
     * Count passed to getWeightsNumberToDate in displayWeightDiagram. The date of the last element
     * of that list can move the chart's start earlier than four days before the shown day.
     */
    public static final int INITIAL_NUMBER_OF_WEIGHT_ENTRIES_IN_DIAGRAM = 30;
    private static final String TAG = "MainActivity";
    /**
     * One hour in milliseconds: 1000 × 3600 = 3,600,000.
     */
    private static final long MIN_CHECK_DELAY = 1000L * 3600L; // once an hour
    /**
     * Three days in milliseconds: 3 × 24 × 3,600,000 = 259,200,000. performChecks compares the
     * license history check date against the same span, written there as a literal.
     */
    private static final long MIN_LICENSE_HISTORY_CHECK_DELAY = 3L * 24L * MIN_CHECK_DELAY; // every third day
    /**
     * Usage days a version must exceed before performChecks may ask for a rating. The purine
     * edition uses the next constant, and the third one is the number of days that must pass after
     * an earlier ask.
     */
    private static final int NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE = 3;
    private static final int NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE_PURINE = 8;
    private static final int NBR_OF_DAYS_UPDATE_BEFORE_ASK_FOR_VOTE = 29;
    private static final int NBR_OF_DAYS_4_LICENSE_EXPIRATION_NOTIFICATION_ONLINE = 5;
    private static final int NBR_OF_DAYS_4_LICENSE_EXPIRATION_NOTIFICATION_OFFLINE = 8;
    /**
     * Bundle key for lastNewCategoryId. It has the same text as STATE_KEY_LAST_NEW_CATEGORY_ID,
     * which onSaveInstanceState writes, so the read in onRestoreInstanceState finds the saved
     * value.
     */
    private static final String KEY_LAST_NEW_CATEGORY_ID = "lastNewCategoryId";
    private static final String KEY_LAST_NEW_SPORTS_CATEGORY_ID = "lastNewSportsCategoryId";
    private static final String KEY_DATE = "currentDate";
    /**
     * Separator that puts blank lines between the paragraphs of the camera permission explanation
     * built in pressedBarcodeButton.
     */
    private static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();
    /**
     * Time of the last performChecks run. The field is static, so every instance in the process
     * shares it and it survives recreation of the activity. A rotation therefore does not rerun
     * the checks, and a new instance within the hour skips them.
     */
    private static Date lastCheckDate;

    /**
     * Day summary calculator owned by this activity. The package's callbacks reach it through
     * getDaySummaryCalc, and because the field is final they always get the same object.
     */
    private final NutritionSummarizer daySummaryCalc = new NutritionSummarizer();
    /**
     * Formatter created in onCreate. displayDate and the water chart date range both depend on it,
     * so neither may run before onCreate.
     */
    private ShortDateWithDayOfWeekFormat dateFormat;
    /**
     * The shown day. The date buttons, the date picker and the daily rollover replace the object.
     * onRestoreInstanceState, the intent date in onResume and setDateFromLastActivity change it in
     * place through setTime. A caller that kept the object from getDate therefore sees only the
     * in-place changes.
     */
    private DateNoTime date = new DateNoTime();
    /**
     * True once the day was chosen on this screen, restored, or rolled over to today. While it is
     * true, onResume ignores the intent's extraDisplayDate. Every action that opens another screen
     * sets it back to false, so a date in the next intent can take over on return.
     */
    private boolean isDateExplicitlySet;
    /**
     * Unit for body weights: kilograms for the metric unit system, pounds for any other. Set in
     * onCreate and again when a relevant preference changes.
     */
    private WeightUnit weightUnit;
    /**
     * Unit system whose nutrient unit list the display methods choose from when automatic unit
     * adjustment is on.
     */
    private UnitSystem prefsUnitSystem;
    private EnergyUnit prefsEnergyUnit;
    /**
     * Cached weight record for the shown day. While it is non-null, displayWeightSummary redraws
     * from it without loading the weight again.
     */
    private BodyWeight bodyWeight;
    private EditText searchEditText;
    /**
     * Maps job activity ids to their names, with the first letter lower-cased and the name wrapped
     * in parentheses. Built once in onCreate from two resource arrays.
     */
    private final SimpleArrayMap<Long, String> jobActivityNames = new SimpleArrayMap<>();
    /**
     * Backing lists for the water spinners. WaterInputUtil fills them when the spinners are filled
     * and reads them again when it restores the last amount or food selection.
     */
    private final List<AmountWrapper> amountWrappers = new ArrayList<>();
    private final List<FoodWrapper> foodWrappers = new ArrayList<>();
    /**
     * Category id returned by the last add screen. pressedAddConsumptionButton uses it as the
     * start category outside the world edition, and it is kept across recreation through the saved
     * state.
     */
    private long lastNewCategoryId;
    private long lastNewSportsCategoryId;
    /**
     * Launcher for the preferences screen. Its callback refreshes the water spinners and the whole
     * dashboard for every result code.
     */
    public ActivityResultLauncher<Intent> prefsResult;
    /**
     * Launcher for the add-weight screen. An OK result runs the diet assistant success check.
     */
    private ActivityResultLauncher<Intent> addWeightResult;
    /**
     * Launcher for the training browser. An OK result stores the returned sports category id for
     * the next training add.
     */
    private ActivityResultLauncher<Intent> addTrainingResult;
    /**
     * Launcher shared by the consumption browser and the barcode browse screen. An OK result that
     * carries a category id extra updates lastNewCategoryId.
     */
    private ActivityResultLauncher<Intent> addConsumptionResult;
    /**
     * Launcher for the live barcode scanner. An OK result with data goes to onBarcodeScanned.
     */
    private ActivityResultLauncher<Intent> scanBarcodeResult;
    /**
     * Set when a camera permission request ends without a grant. onResume then shows the denied
     * dialog on every resume, until a barcode press or an answer reported with the denied dialog's
     * key clears the flag.
     */
    private boolean cameraPermissionRequestFailed;

    // Access for the callbacks of this package that load and show the day's summary
    // (DietAssistantCallback, JobActivityCallback, BodyWeightCallback and the ones they chain to).
    static DateNoTime getDate(final MainActivity activity) {
        return activity.date;
    }

    /**
     * Null until a weight record has been loaded for this activity.
     */
    static BodyWeight getBodyWeight(final MainActivity activity) {
        return activity.bodyWeight;
    }

    /**
     * Writes the cache that displayWeightSummary reuses. Setting it to null makes the next call
     * load the weight again.
     */
    static void setBodyWeight(final MainActivity activity, final BodyWeight bodyWeight) {
        activity.bodyWeight = bodyWeight;
    }

    static NutritionSummarizer getDaySummaryCalc(final MainActivity activity) {
        return activity.daySummaryCalc;
    }

    static void invokeDisplayEnergyAndNutritionSummary(final MainActivity activity,
            final IDataAccessCallback<Void> serverSyncCallback, final EventDietAssistant eventDietAssi) {
        // Starts a fresh load of the shown day's weight; drawing happens only after the callback
        // returns.
        activity.displayEnergyAndNutritionSummary(serverSyncCallback, eventDietAssi);
    }

    static void invokeDisplayEnergyAndNutritionSummaryInternal(final MainActivity activity, final double weightKg,
            final StatisticsSummary statisticsSummary, final TrainingStatisticsSummary trainingStats,
            final JobActivityStatisticsSummary jobActivityStats, final EventDietAssistant dietAssistant) {
        activity.displayEnergyAndNutritionSummaryInternal(weightKg, statisticsSummary, trainingStats, jobActivityStats, dietAssistant);
    }

    static void invokeDisplayWeightSummary(final MainActivity activity, final EventDietAssistant dietAssiEvent) {
        activity.displayWeightSummary(dietAssiEvent);
    }

    /**
     * Writes one energy figure, converted from kcal to the preferred unit and rounded to whole
     * units, into a text view. Negative input is shown as zero. A missing view is skipped.
     */
    private void displayEnergyValue(int textViewRid, String sign,
                                    double energyKcal) {
        energyKcal = Math.max(energyKcal, 0);

        double energyConverted = UnitConverter.convertEnergy(energyKcal, EnergyUnit.KCAL, this.prefsEnergyUnit);
        String referenceIntakeText = DecimalUtils.formatClamped(energyConverted, 0, false);
        TextView padTextView = findViewById(textViewRid);
        if (padTextView != null) {
            padTextView.setText(referenceIntakeText);
        }

    }

    /**
     * Shows a signed energy value together with its unit and state icon. Only the magnitude is
     * converted. The minus text is put in front only when the magnitude in kcal is at least 0.5,
     * because smaller values round to 0 with no decimals and would otherwise read as a negative
     * zero. Example: −0.3 shows as 0, while −120 shows as the minus text followed by 120 converted
     * to the preferred unit.
     */
    private void displayEnergyValue(int textViewRid, int measurementUnitRid,
                                    int drawableRid, double value, int iconResId) {
        String sign = "";
        if (value < 0.0) {
            value = -value;
            if (value >= 0.5) {
                sign = getString(org.calnenia.ccnf.common.R.string.refcriteria_minus);
            }
        }
        double energyConverted = UnitConverter.convertEnergy(value, EnergyUnit.KCAL, this.prefsEnergyUnit);
        String formattedValue = sign + DecimalUtils.formatClamped(energyConverted, 0, false);
        TextView textView = findViewById(textViewRid);
        if (textView != null) {
            textView.setText(formattedValue);
        }
        TextView unitTextView = findViewById(measurementUnitRid);
        if (unitTextView != null) {
            unitTextView.setText(this.prefsEnergyUnit.toString());
        }
        ImageView imageView = findViewById(drawableRid);
        if (imageView != null) {
            imageView.setImageResource(iconResId);
        }
    }

    /**
     * Writes the shown day in verbose form onto the date button.
     */
    private void displayDate(int viewRid) {
        String dateText = DateFormatUtil.formatDateVerbose(this, dateFormat, date);
        Button button = findViewById(viewRid);
        if (button != null) {
            button.setText(dateText);
        }
    }

    /**
     * Starts the nutrition refresh. It loads the shown day's weight record and hands it to a
     * BodyWeightCallback that carries the sync callback, the assistant event and the preferences.
     * Nothing is drawn here; all drawing waits for that callback.
     */
    private void displayEnergyAndNutritionSummary(final IDataAccessCallback<Void> serverSyncCallback,
                                                  final EventDietAssistant eventDietAssi) {
        final CcnfPreferences prefs = getAppContext().getPreferences();
        final BodyWeightCallback cb = new BodyWeightCallback(this, serverSyncCallback, eventDietAssi, prefs);
        BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), cb, this.date, false);
    }

    /**
     * Draws the nutrition part of the dashboard from loaded summaries. Total energy need is basic
     * needs + job activity + training + the diet assistant adjustment. Example: basic 1800, job
     * 300, training 400 and an adjustment of −200 give a need of 2300; with 1500 consumed, 800
     * remain. In the purine edition the purine row and purine bar replace the energy rows and
     * energy bar, and the fat, carb and protein rows are reused for energy, fructose and alcohol.
     */
    private void displayEnergyAndNutritionSummaryInternal(double weightKg,
			StatisticsSummary statisticsSummary, TrainingStatisticsSummary trainingStats,
			JobActivityStatisticsSummary jobActivityStats, EventDietAssistant dietAssistant) {
		CcnfPreferences preferences = getAppContext().getPreferences();
		// basic needs
		final ReferenceCriteriaTable basicNeedsRefValues = new ReferenceCriteriaTable(this, weightKg, 0d, true, preferences);
		// This basic-needs energy is the base that the diet assistant adjustment below is measured
		// against.
		final double basicNeedsEnergy = basicNeedsRefValues.getEnergy();
		// job activity energy
		final double jobActivityEnergy = (jobActivityStats == null ? 0.0 : jobActivityStats.getEnergy());
		// training energy
		final double trainingEnergy   = (trainingStats == null ? 0.0 : trainingStats.getEnergy());
        // diet assistant energy
		final double dietAssistantEnergy = (DietAssistantRunStates.INACTIVE.equals(dietAssistant.getRunState()) ? 0d : (dietAssistant.getDate().before(date) || dietAssistant.getDate().equals(date) ? (dietAssistant
				.getBasicEnergyNeeds() - basicNeedsEnergy) : 0d));
		// energy consumed
		final ReferenceCriteriaCalculator refCriteriaCalculator = new ReferenceCriteriaCalculator(this, statisticsSummary,
				1, weightKg, trainingEnergy, jobActivityEnergy, dietAssistantEnergy, preferences);
		// refValues supplies every limit shown below, and refCriteriaCalculator supplies the
		// matching state icons.
		final ReferenceCriteriaTable refValues = refCriteriaCalculator.getCalculator();
		// Consumed energy is clamped at zero before it enters the need, remaining and bar figures.
		// The assistant adjustment above is zero when the assistant is inactive or its date lies
		// after the shown day. Otherwise it is the assistant's basic needs minus the basic needs
		// computed here, for example 1600 − 1800 = −200.
		final double energyValue = Math.max(statisticsSummary.getValue(DaySummaryValueIndices.INDEX_ENERGY), 0);
		// energy need
		final double totalEnergyNeed = (basicNeedsEnergy + jobActivityEnergy + trainingEnergy + dietAssistantEnergy);
		// energy remaining
		final double remainingEnergy = totalEnergyNeed - energyValue;
		// state
		ReferenceCriteriaState referenceCriteriaState = refCriteriaCalculator.ratioState(totalEnergyNeed, energyValue);
		// The edition decides which rows appear: FULL allows the oxalic acid row, and PURINE swaps
		// the energy rows for purine rows and relabels the macro rows.
		final CcnfEdition edition = getAppContext().getEdition();
		final boolean isFull = CcnfEdition.FULL.equals(edition);
		final boolean isPurine = CcnfEdition.PURINE.equals(edition);
		// date
		displayDate(R.id.dateButton);
		// The display preference chooses between purine and uric acid. The amount and the limit
		// are both converted, so they stay comparable.
		if (isPurine) {
            // purine
            final boolean isPurineDisplayEnabled = preferences.isPurine(this);
            // update purine label
            final int purineLbl = (isPurineDisplayEnabled ? R.string.display_text_purine : R.string.display_text_uricacid);
            final TextView purineLabel = (TextView)findViewById(R.id.purineLabel);
            if (purineLabel != null) {
                purineLabel.setText(purineLbl);
            }
            // - calculate purine:
            double purine = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE);
            if (!isPurineDisplayEnabled) {
                purine = PurineConverter.purineToUricAcid(purine);
            }
            double purineNeedMax = refValues.getPurine();
            if (!isPurineDisplayEnabled) {
                purineNeedMax = PurineConverter.purineToUricAcid(purineNeedMax);
            }
            // The colour icon comes from the calculator's purine state.
            displayPurineValue(R.id.purineEditText, R.id.purineTableTextView, R.id.purineRemainTextView,
                    R.id.purineStateIcon, purine, purineNeedMax, FoodValueIndices.INDEX_PURINE
                            .getDefaultWeightUnit(), refCriteriaCalculator.purine().getResourceId());
		}
		else {
            // The basic row shows basic + job + adjustment, so with the example above 1800 + 300 −
            // 200 = 1900. Training is shown with a plus label, consumption with a minus label, and
            // the remaining energy with its state icon.
            displayEnergyValue(R.id.basicNeedsEnergyTableTextView, null, basicNeedsEnergy + jobActivityEnergy + dietAssistantEnergy);
            displayEnergyValue(R.id.trainingEnergyTableTextView, "+", trainingEnergy);
            displayEnergyValue(R.id.consumptionEnergyTableTextView, "\u2212", energyValue);
            displayEnergyValue(R.id.remainingEnergyTableTextView, R.id.remainingEnergyTextView, R.id.remainingEnergyStateIcon,
                    remainingEnergy, referenceCriteriaState.getResourceId());
		}
		// Pro access through any of four features. Outside the purine edition, sodium and water
		// limits are shown in any case; in the purine edition they need one of these features.
		final boolean purineProVersion = getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO);
		// ubersicht Natrium und Wasser
		displaySodiumValue(R.id.natriumLabel, R.id.natriumEditText, R.id.natriumTableTextView, R.id.natriumUnitSpinner, R.id.natriumStateIcon, statisticsSummary
				.getValue(DaySummaryValueIndices.INDEX_NATRIUM), refValues.getSodium(), FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit(),
				refCriteriaCalculator.sodium().getResourceId(), purineProVersion || !isPurine);
		// Water is given in millilitres here, and WaterInputUtil handles the display from there.
		displayWaterInput(statisticsSummary.getValue(DaySummaryValueIndices.INDEX_WATER), refValues.getWater(), VolumeUnit.MILLILITER,
				refCriteriaCalculator.water().getResourceId(), purineProVersion || !isPurine);
		// In the purine edition the fat, carb and protein rows become energy, fructose and
		// alcohol, and the values written below follow the same swap.
		final TextView fatLabel = (TextView)findViewById(R.id.fatLabel);
        if (fatLabel != null) {
            fatLabel.setText(isPurine ? R.string.display_text_energy : R.string.display_text_fat);
        }
        final TextView carbLabel = (TextView)findViewById(R.id.carbLabel);
        if (carbLabel != null) {
            carbLabel.setText(isPurine ? R.string.display_text_fructose : R.string.display_text_carb);
        }
        final TextView proteinLabel = (TextView)findViewById(R.id.proteinLabel);
        if (proteinLabel != null) {
            proteinLabel.setText(isPurine ? R.string.display_text_alcohol : R.string.display_text_protein);
        }
        // - values: carbs, proteins, fat, alcohol, fructose etc.
        final double carb = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_CARB);
        final double protein = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PROTEIN);
        final double fat = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FAT);
        final double alcohol = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_ALCOHOL);
	    if (isPurine) {
            // Fructose has no limit, so displayFructoseValue hides the limit column of the carb
            // row.
            final double fructose = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FRUCTOSE);
            // fat/energy
            displayEnergyValue(R.id.fatEditText, "", energyValue);
            // The limit column shows the total energy need with the energy state icon, and the
            // unit spinner view receives the energy unit text.
            displayEnergyValue(R.id.fatTableTextView, R.id.fatUnitSpinner, R.id.fatStateIcon, totalEnergyNeed, referenceCriteriaState
                    .getResourceId());
            // carb/fructose
            displayFructoseValue(R.id.carbEditText, R.id.carbDividerView, R.id.carbUnitSpinner, R.id.carbStateIcon, fructose,
                         FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit());
            // protein/alcohol
            displayWeightValue(R.id.proteinEditText, R.id.proteinTableTextView, R.id.proteinUnitSpinner, R.id.proteinStateIcon, alcohol,
                           refValues.getAlcohol(), true, FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit(), refCriteriaCalculator.alcohol(this, preferences).getResourceId(), purineProVersion);
            // hide sugar
            final View sugarRowView = findViewById(R.id.sugarRow);
            // The sugar row is not used in the purine edition.
            if (sugarRowView != null) {
                sugarRowView.setVisibility(View.GONE);
            }
		} else {
            // fiber
            final double fiber = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_FIBER);
            // carb/fiber
            double carbFiberValue = carb;
            // With carbsIncludeFiber on, fiber is added only when it is not negative, and when
            // carbs are negative fiber alone is used. The fiber reference is added to the carb
            // reference in every case. Example: 200 g carbs and 30 g fiber are shown as 230 g
            // against carbRef + fiberRef.
            double carbFiberRef = refValues.getCarb();
            final double fiberRef = refValues.getFiber();
            // - take Carbs include Fiber preference into account:
            final boolean carbsIncludeFiber = preferences.isCarbsIncludeFiber(this);
            if (carbsIncludeFiber) {
                if (fiber < 0d) {
                    carbFiberValue = carb;
                }
                else {
                    carbFiberValue = (carb < 0d ? fiber : carb + fiber);
                }
                carbFiberRef += fiberRef;
            }
            // False for canDisplaySmallerValues, so this limit appears without the '<' prefix.
            displayWeightValue(R.id.carbEditText, R.id.carbTableTextView, R.id.carbUnitSpinner, R.id.carbStateIcon, carbFiberValue,
                           carbFiberRef, false, FoodValueIndices.INDEX_CARB.getDefaultWeightUnit(), refCriteriaCalculator.carbohydrateWithFiber(carbsIncludeFiber)
                            .getResourceId(), true);
            // sugar
            final View sugarRowView = findViewById(R.id.sugarRow);
            if (sugarRowView != null) {
                // The sugar row appears only when the dashboard sugar preference is on. Its limit
                // carries the '<' prefix.
                if (preferences.isDashboardDisplaysSugar(this)) {
                    sugarRowView.setVisibility(View.VISIBLE);
                    displayWeightValue(R.id.sugarEditText, R.id.sugarTableTextView, R.id.sugarUnitSpinner, R.id.sugarStateIcon, statisticsSummary
                            .getValue(DaySummaryValueIndices.INDEX_SUGAR), refValues.getSugar(), true, FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit(), refCriteriaCalculator
                            .sugar().getResourceId(), true);
                }
                else {
                    sugarRowView.setVisibility(View.GONE);
                }
            }
            // protein/fat
            displayWeightValue(R.id.proteinEditText, R.id.proteinTableTextView, R.id.proteinUnitSpinner, R.id.proteinStateIcon, protein,
                           refValues.getProtein(), false, FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit(), refCriteriaCalculator.protein().getResourceId(), true);
            displayWeightValue(R.id.fatEditText, R.id.fatTableTextView, R.id.fatUnitSpinner, R.id.fatStateIcon, fat, refValues.getFat(), false,
                           FoodValueIndices.INDEX_FAT.getDefaultWeightUnit(), refCriteriaCalculator.fat().getResourceId(), true);
        }
		// ubersicht Oxalsaure
        final View oxalicAcidRowView = findViewById(R.id.oxalicAcidRow);
        // The oxalic acid row appears only in the FULL edition with its feature preference on; in
        // every other case it is hidden.
        if (oxalicAcidRowView != null) {
            if (isFull && preferences.isOxalicAcidFeatureEnabled(this)) {
                oxalicAcidRowView.setVisibility(View.VISIBLE);
                displayWeightValue(R.id.oxalicAcidEditText, R.id.oxalicAcidTableTextView, R.id.oxalicAcidUnitSpinner, R.id.oxalicAcidStateIcon,
                        statisticsSummary.getValue(DaySummaryValueIndices.INDEX_OXALIC_ACID), refValues.getOxalicAcid(), true, FoodValueIndices.INDEX_OXALIC_ACID
                                .getDefaultWeightUnit(), refCriteriaCalculator.oxalicAcid().getResourceId(), true);
            }
            else {
                oxalicAcidRowView.setVisibility(View.GONE);
            }
        }
		// DiagramViews.
		// - Energieverteilung
		final MacroSplit.Split split = MacroSplit.calculateSplit(fat, carb, protein, alcohol);
		// MacroSplit returns each macro's share of energy in percent, and each of the four text
		// views shows one share with one decimal.
		displayEnergyDistributionValue(R.id.distributionFatEditText, split.getFatPercent());
		displayEnergyDistributionValue(R.id.distributionCarbEditText, split.getCarbPercent());
		displayEnergyDistributionValue(R.id.distributionProteinEditText, split.getProteinPercent());
		displayEnergyDistributionValue(R.id.distributionAlcoholEditText, split.getAlcoholPercent());
		final PieChart pieChart = (PieChart)findViewById(R.id.distributionChartView);
		if (pieChart != null) {
            // The pie draws its slices only. Value text and legend are transparent or disabled,
            // the x labels are empty strings, and any highlight is cleared.
            pieChart.setUsePercentValues(false);
            pieChart.setDescription("");
            pieChart.setDrawHoleEnabled(false);
            pieChart.setDrawCenterText(false);
            pieChart.setRotationAngle(0f);
            pieChart.setRotationEnabled(true);
            pieChart.highlightValues(null);
            pieChart.getLegend().setTextColor(Color.TRANSPARENT);
            pieChart.getLegend().setEnabled(false);
            pieChart.setNoDataText(getString(R.string.chart_no_data));
            // Four entries with x indices 0 to 3. Their order must match sliceColorResources (fat,
            // carbs, protein, alcohol), because colours are assigned by position.
            int nCount = 4;
            final List<String> xvals = new ArrayList<String>(4);
            for (int iIndex = 0; iIndex < nCount; iIndex++) {
                xvals.add("");
            }
            final List<Entry> yvals = new ArrayList<Entry>(nCount);
            yvals.add(new Entry((float)split.getFatPercent(), 0));
            yvals.add(new Entry((float)split.getCarbPercent(), 1));
            yvals.add(new Entry((float)split.getProteinPercent(), 2));
            yvals.add(new Entry((float)split.getAlcoholPercent(), 3));
            final int[] sliceColorResources = new int[] {
                    R.color.energy_distribution_fat, R.color.energy_distribution_carbs,
                    R.color.energy_distribution_protein, R.color.energy_distribution_alcohol,
            };
            final PieDataSet dataSet = new PieDataSet(yvals, "");
            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(0f);
            // This overload takes colour resource ids and resolves them through the context.
            dataSet.setColors(sliceColorResources, this);
            final PieData data = new PieData(xvals, dataSet);
            data.setValueTextColor(Color.TRANSPARENT);
            pieChart.setData(data);
            pieChart.invalidate();
		}
		// power bar chart
		final Resources res = getResources();
		// Bar scale: a density of 1 equals 1000 steps. Above 1, the maximum grows with the density
		// and the progress stays fixed.
		int progress;
		int max;
		int progressColor;
		int backgroundColor;
		final ProgressBar progressBar;
		if (isPurine) {
            progressBar = (ProgressBar)findViewById(R.id.purineBarChart);
        }
		else {
            progressBar = (ProgressBar) findViewById(R.id.energyBarChart);
        }
		// Both the resources and the bar view must exist; otherwise the bar keeps its previous
		// state.
		if (res != null && progressBar != null) {
			// - density value
			double densityValue;
			boolean scalePurineUp;
			// Purine density. When the day's purine is within the limit, purineMin is 60% of the
			// limit; otherwise it equals the limit. Examples with a limit of 500: purine 200 is at
			// most 300 and gives 200/500 = 0.4. Purine 400 lies between 300 and 500, gives 500/300
			// ≈ 1.667 and sets scalePurineUp. Purine 600 keeps purineMin at 500 and gives 600/500
			// = 1.2. A zero limit or zero purine gives 0.
			if (isPurine) {
                scalePurineUp = false;
				final double purineMax = refValues.getPurine();
				final double purine = statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE);
                double purineMin = purineMax;
                if (purine <= purineMax) {
                    purineMin *= 0.6; // 60 % of the maximum
                }
                if (purineMin <= 0d || purine <= 0d) {
                    densityValue = 0d;
                }
                else {
				    if (purine <= purineMin) {
                        densityValue = purine / purineMax;
                    }
				    else {
                        if (purine <= purineMax) {
                            scalePurineUp = true;
                            densityValue = purineMax / purineMin;
                        }
				        else {
                            densityValue = purine / purineMin;
                        }
                    }
                }
				// The bar colour follows the purine state, not the energy state computed earlier.
				referenceCriteriaState = refCriteriaCalculator.purine();
            }
			else {
                scalePurineUp = false;
				// Energy density is consumed energy divided by need, or 0 when the need is not
				// positive. For example, 1500 of 2000 gives 0.75.
				densityValue = (totalEnergyNeed > 0.0 ? energyValue / totalEnergyNeed : 0.0);
            }			
			// - progress, maximum and colors:
			if (densityValue <= 1d) {
                final int iFraction = 1000;
                progress = (int) (densityValue * iFraction);
                max = iFraction;
                final int progressColorResource;
                final int backgroundColorResource;
                // ProgressBar:
                switch (referenceCriteriaState) {
                    case GREEN: {
                        // green
                        progressColorResource = R.color.energy_bar_chart_green;
                    }
                    break;
                    case YELLOW:
                    case YELLOW_LOW:
                    case YELLOW_HIGH: {
                        // orange
                        progressColorResource = R.color.energy_bar_chart_yellow;
                    }
                    break;
                    case RED_LOW:
                    case RED_HIGH: {
                        // red
                        progressColorResource = R.color.energy_bar_chart_red;
                    }
                    break;
                    default: {
                        // UNKNOWN:
                        progressColorResource = R.color.energy_bar_chart_background;
                    }
                    break;
                }
                backgroundColorResource = R.color.energy_bar_chart_background;
                // -- set progress colors:
                progressColor = res.getColor(progressColorResource, null);
                backgroundColor = res.getColor(backgroundColorResource, null);
            }
			else {
                // Density larger than max value:
                max = (int)(densityValue * 1000);
				// Above 1, max = density × 1000, so 1.2 gives 1200, while progress stays 1000. The
				// progress colour covers 1000 steps, and the background, coloured by state, covers
				// the rest. In the scaled-up purine case progress is instead ten times the day's
				// purine value.
				if (isPurine && scalePurineUp) {
                    progress = (int) (10 * statisticsSummary.getValue(DaySummaryValueIndices.INDEX_PURINE));
                }
				else {  // Energy bar chart or Purine bar chart without scalePurineUp:
                    progress = 1000;
                }
                final int progressColorResource;
                final int backgroundColorResource;
                switch (referenceCriteriaState) {
                    case GREEN: {
                        backgroundColorResource = R.color.energy_bar_chart_green;
                    }
                    break;
                    case YELLOW:
                    case YELLOW_LOW:
                    case YELLOW_HIGH: {
                        backgroundColorResource = R.color.energy_bar_chart_yellow;
                    }
                    break;
                    case RED_LOW:
                    case RED_HIGH: {
                        backgroundColorResource = R.color.energy_bar_chart_red;
                    }
                    break;
                    default: {
                        // UNKNOWN:
                        backgroundColorResource = R.color.energy_bar_chart_background;
                    }
                    break;
                }
                // The progress part turns yellow only for purine in the RED_HIGH state; in all
                // other cases it is green.
                progressColorResource = (isPurine && ReferenceCriteriaState.RED_HIGH.equals(referenceCriteriaState) ?
                        R.color.energy_bar_chart_yellow : R.color.energy_bar_chart_green);
                // -- set progress colors:
                progressColor = res.getColor(progressColorResource, null);
                backgroundColor = res.getColor(backgroundColorResource, null);
            }
			// Apply changes:
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			// Colour filters tint the layers found by the platform ids for progress and
			// background. SRC_IN keeps the progress shape in the new colour, and SRC paints the
			// background layer in its colour.
			final LayerDrawable layers = (LayerDrawable) progressBar.getProgressDrawable();
			if (layers != null) {
				final Drawable progressDrawable = layers.findDrawableByLayerId(android.R.id.progress);
				if (progressDrawable != null) {
					progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
				}
				final Drawable backgroundDrawable = layers.findDrawableByLayerId(android.R.id.background);
				if (backgroundDrawable != null) {
					backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.SRC);
				}
			}
		}
		// These visibilities come from preferences that the close buttons set to false, so a
		// closed section stays hidden on every redraw.
		final View energyDistributionSectionView = findViewById(R.id.energyDistributionSection);
		if (energyDistributionSectionView != null) {
			energyDistributionSectionView.setVisibility(preferences.isDashboardEnergyDistributionVisible(this) ? View.VISIBLE : View.GONE);
		}
		final View nutritionSectionView = findViewById(R.id.nutritionSection);
		if (nutritionSectionView != null) {
			nutritionSectionView.setVisibility(preferences.isDashboardShortAnalysisVisible(this) ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Writes one percentage with one decimal, using formatClamped.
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

    /**
     * Shows fructose without a limit. The hint view is made invisible, which keeps its space, and
     * the icon is set to an empty drawable. Unlike the other rows, the unit is picked from the
     * value itself rather than from a limit. All four views must exist, or nothing changes; a null
     * unit throws.
     */
    private void displayFructoseValue(final int valueViewId,
                                      final int hintViewId, final int unitViewId,
                                      int iconId, final double value, WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final TextView valueView = (TextView) findViewById(valueViewId);
        final TextView hintView = (TextView) findViewById(hintViewId);
        final TextView unitView = (TextView) findViewById(unitViewId);
        final ImageView iconView = (ImageView) findViewById(iconId);
        if ((valueView != null) && (hintView != null) && (unitView != null)
                && (iconView != null)) {
            WeightUnit selectedWeightUnit = weightUnit;
            if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
                selectedWeightUnit = UnitConverter.pickWeightUnit(value,
                        weightUnit,
                        WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
            }
            final double displayValue = UnitConverter.convertWeight(value,
                    weightUnit, selectedWeightUnit);
            final String valueText = DecimalUtils.formatClamped(displayValue,
                    1, false);
            valueView.setText(valueText);
            hintView.setVisibility(View.INVISIBLE);
            unitView.setText(selectedWeightUnit.toString());
            iconView.setImageResource(org.calnenia.android.common.R.drawable.empty);
        }
    }

    /**
     * Builds the beginner card list and opens HowToActivity. Storing the current how-to version
     * first makes performChecks find the versions equal next time, so the tour is not offered
     * again. The cards depend on the edition: express input only in WORLD, the seal card only in
     * FULL, and billing only where the shop is supported outside PURINE.
     */
    private void displayHowToBeginner() {
        getAppContext().getPreferences().setHowToVersion(this, getAppContext().getHowToVersion());
        final CcnfEdition edition = getAppContext().getEdition();
        final ArrayList<CardConfig> howToConfigList = new ArrayList<CardConfig>();
        // The welcome card passes image id 0, the only card here without a picture.
        howToConfigList.add(new CardConfig(0, R.string.howto_welcome_title, R.string.howto_intro_beginner_text));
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
        intent.putExtra("extraActivityTitle", getString(R.string.howto_welcome_title));

        // As with every other screen opened from here, the snackbar is dismissed and the date flag
        // cleared.
        startActivity(intent);

        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * The same cards as the beginner tour without the welcome card, under the help title. Opened
     * from the help menu item.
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
     * Short tour after an update: a welcome text, one feature card and the contact card.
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

    /**
     * Posts the license-ending notification, which opens the billing screen when tapped. It
     * records the display date, and every caller in performChecks skips the call when that date is
     * today, so the notification appears at most once a day. Nothing happens once the activity is
     * finishing.
     */
    private void displayLicenseReminderNotification() {
        if (!isFinishing()) {
            final ICcnfAppContext cac = getAppContext();
            final CcnfPreferences prefs = cac.getPreferences();
            final int notificationId = 100;
            // prepare intent which gets triggered if the notification is tapped:
            final Intent intent = new Intent(this, BillingActivity.class);
            // Recent Android versions require a mutability flag on pending intents.
            // FLAG_UPDATE_CURRENT lets an intent with the same request code take over the new
            // extras.
            final PendingIntent pIntent =
                PendingIntent.getActivity(
                    this,
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);

            // build notification:
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "LicenseReminder")
                .setAutoCancel(true)
                .setDefaults(1)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(cac.getAppName(this, true))
                .setContentText(getString(R.string.billing_license_ending_regular_text))
                .setContentIntent(pIntent)
                .setSmallIcon(cac.getNotificationIconId())
                .setTicker(getString(R.string.billing_license_ending_regular_ticker))
                .setPriority(1)
                .setVisibility(0)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setOnlyAlertOnce(true)
                ;

            // set expanded inbox lines:
            final NotificationCompat.InboxStyle bigStyle = new NotificationCompat.InboxStyle(builder);
            // The inbox style is built around the builder, so building it yields the notification
            // with the expanded lines and summary.
            bigStyle.addLine(getString(R.string.billing_license_ending_big_line1));
            bigStyle.addLine(getString(R.string.billing_license_ending_big_line2));
            bigStyle.setSummaryText(getString(R.string.billing_license_ending_big_summary));
            final Notification notification = bigStyle.build();

            if (notification != null) {
                final NotificationManagerCompat nMgr = NotificationManagerCompat.from(this);
                // A SecurityException from notify is logged, and the display date is stored
                // afterwards anyway.
                try {
                    nMgr.notify(notificationId, notification);
                } catch (SecurityException e) {
                    Log.e("MainActivity", "Failed to send notification. "
                            + "This is a known Android bug, sigh.", e);
                }

                prefs.setLastLicenseEndingNotificationDisplayDate(this, new Date());
            }
        }
    }

  /**
   * Fills the body metric rows. A null record turns weight, body fat, waist and hip into −1, and
   * values at or below zero are shown as '---'. BMI and body fat are shown to everyone. The
   * waist-to-hip and waist-to-height ratios need one of four pro features; without them the rows
   * show '---', a transparent colour and the pro hint text.
   */
  private void displayMetrics(final BodyWeight bodyWeightEvent) {
    final boolean isProVersion = getAppContext().isProVersion(this,
        FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
        FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
        FeatureEnum.FEATURE_WORLD_PRO,
        FeatureEnum.FEATURE_PURINE2_PRO);

    final double weightKg = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getWeightKg();
    final CcnfPreferences prefs = getAppContext().getPreferences();
    final double heightCm = prefs.getHeightCm(this);
    final Gender gender = prefs.getGender(this);
    final boolean pregnant = prefs.isUserPregnant(this);
    final int ageYears = prefs.getUserAge(this);

    final Resources androidResources = getResources();

    double bmi = BodyMetrics.computeBmi(weightKg, heightCm);
    TextView textView = (TextView) findViewById(R.id.bmiValueTextView);
    if (textView != null) {
      if (bmi > 0) {
        String bmiStr = DecimalUtils.format(bmi, 1, false);
        textView.setText(bmiStr);
      } else {
        textView.setText("---");
      }
    }
    // Each state provides a colour id and a text id. A text id of 0 means no message, so the view
    // is cleared.
    BmiStates bmiState = BodyMetrics.classifyBmi(bmi, ageYears, gender, pregnant);
    View view = findViewById(R.id.bmiColorView);
    if (view != null) {
      if (androidResources != null) {
        view.setBackgroundColor(androidResources.getColor(bmiState.getColorResId(), null));
      }
    }
    TextView messageTextView = (TextView) findViewById(R.id.bmiMetricTextView);
    if (messageTextView != null) {
      if (bmiState.getTextResId() == 0) {
        messageTextView.setText("");
      } else {
        messageTextView.setText(bmiState.getTextResId());
      }
    }

    double bodyFatPerc = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getBodyFatPercentage();
    textView = (TextView) findViewById(R.id.bodyFatValueTextView);
    if (textView != null) {
      if (bodyFatPerc > 0) {
        String bodyFatStr = DecimalUtils.format(bodyFatPerc, 1, false);
        textView.setText(bodyFatStr);
      } else {
        textView.setText("---");
      }
    }
    BodyFatStates bodyFatState = BodyMetrics.classifyBodyFat(bodyFatPerc, ageYears, gender, pregnant);
    view = findViewById(R.id.bodyFatColorView);
    if (view != null) {
      if (androidResources != null) {
        view.setBackgroundColor(androidResources.getColor(bodyFatState.getColorResId(), null));
      }
    }
    messageTextView = (TextView) findViewById(R.id.bodyFatMetricTextView);
    if (messageTextView != null) {
      if (bodyFatState.getTextResId() == 0) {
        messageTextView.setText("");
      } else {
        messageTextView.setText(bodyFatState.getTextResId());
      }
    }

    if (isProVersion) {
      double waistCm = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getWaistCm();
      double hipCm = bodyWeightEvent == null ? -1.0 : bodyWeightEvent.getHipCm();
      double whr = BodyMetrics.computeWaistToHipRatio(waistCm, hipCm);
      textView = (TextView) findViewById(R.id.whrValueTextView);
      if (textView != null) {
        if (whr > 0) {
          String whrStr = DecimalUtils.format(whr, 3, false);
          textView.setText(whrStr);
        } else {
          textView.setText("---");
        }
      }
      // The waist-to-hip colour and text come from the unknown state, whatever the ratio's value.
      WaistToHipRatioStates whrState = BodyMetrics.unknownWaistToHipState();
      view = findViewById(R.id.whrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(whrState.getColorResId(), null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whrMetricTextView);
      if (messageTextView != null) {
        if (whrState.getTextResId() == 0) {
          messageTextView.setText("");
        } else {
          messageTextView.setText(whrState.getTextResId());
        }
      }
      // Ratios are shown with three decimals, while BMI and body fat use one.
      double whtr = BodyMetrics.computeWaistToHeightRatio(waistCm, heightCm);
      textView = (TextView) findViewById(R.id.whtrValueTextView);
      if (textView != null) {
        if (whtr > 0) {
          String whtrStr = DecimalUtils.format(whtr, 3, false);
          textView.setText(whtrStr);
        } else {
          textView.setText("---");
        }
      }
      WaistToHeightRatioStates whtrState = BodyMetrics.classifyWaistToHeightRatio(whtr, ageYears, pregnant);
      view = findViewById(R.id.whtrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(whtrState.getColorResId(), null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whtrMetricTextView);
      if (messageTextView != null) {
        if (whtrState.getTextResId() == 0) {
          messageTextView.setText("");
        } else {
          messageTextView.setText(whtrState.getTextResId());
        }
      }
    } else {
      textView = (TextView) findViewById(R.id.whrValueTextView);
      if (textView != null) {
        textView.setText("---");
      }
      view = findViewById(R.id.whrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(org.calnenia.android.common.R.color.transparent, null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whrMetricTextView);
      if (messageTextView != null) {
        messageTextView.setText(R.string.add_weight_placeholder_pro_version);
      }
      textView = (TextView) findViewById(R.id.whtrValueTextView);
      if (textView != null) {
        textView.setText("---");
      }
      view = findViewById(R.id.whtrColorView);
      if (view != null) {
        if (androidResources != null) {
          view.setBackgroundColor(androidResources.getColor(org.calnenia.android.common.R.color.transparent, null));
        }
      }
      messageTextView = (TextView) findViewById(R.id.whtrMetricTextView);
      if (messageTextView != null) {
        messageTextView.setText(R.string.add_weight_placeholder_pro_version);
      }
    }
  }

  /**
   * Fills the purine row: the amount, the limit with its unit in the unit column, and the
   * remaining quota. Fraction digits follow the limit in the display unit: below 100 it gets one
   * digit and a rounding threshold of 0.05, otherwise no digits and a threshold of 0.5. Example
   * with a limit of 400: purine 150 gives '<250', and purine 450 gives the minus text followed by
   * 50.
   */
  private void displayPurineValue(
      final int itemAmountTextViewId,
      final int itemUnitTextViewId,
      final int itemLimitTextViewId,
      final int itemColorViewId,
      final double purineG, final double limitG,
      final WeightUnit fromWeightUnit,
      final int colorResId) {
    if (fromWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    TextView itemAmountTextView = (TextView) findViewById(itemAmountTextViewId);
    TextView itemUnitTextView = (TextView) findViewById(itemUnitTextViewId);
    TextView itemLimitTextView = (TextView) findViewById(itemLimitTextViewId);
    ImageView itemColorView = (ImageView) findViewById(itemColorViewId);
    if (itemAmountTextView != null && itemUnitTextView != null && itemLimitTextView != null && itemColorView != null) {
      WeightUnit displayUnit = fromWeightUnit;
      // The unit is chosen from the limit alone. The purine amount is converted to the same unit
      // so both columns compare directly.
      if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
        // pick unit best suited for the limit value
        displayUnit = UnitConverter.pickWeightUnit(limitG, fromWeightUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
      }
      // convert values to display unit
      double displayLimitValue = UnitConverter.convertWeight(limitG, fromWeightUnit, displayUnit);

      final int numFracDigits = displayLimitValue < 100.0 ? 1 : 0;
      final double deltaRound = numFracDigits == 0 ? 0.5 : 0.05;

      // A negative amount leaves the whole limit as the quota below.
      double displayPurineValue = UnitConverter.convertWeight(purineG, fromWeightUnit, displayUnit);
      // purineDisplayStr has no prefix
      String purineDisplayStr = DecimalUtils.formatClamped(displayPurineValue, numFracDigits, false);
      // limitDisplayStr already contains the display unit
      String limitDisplayStr = "<" + DecimalUtils.format(displayLimitValue, numFracDigits, false) + " " + displayUnit;
      // quotaDisplayStr has a minus prefix for negative differences
      double displayQuotaValue = displayPurineValue >= 0 ? displayLimitValue - displayPurineValue : displayLimitValue;
      // Values under deltaRound would format as zero, so they get no minus sign. This avoids
      // "-0.0". For example, purine 0.50 and limit 0.47 give 0.03, shown as plain "0.0".
      String quotaDisplayPrefix = "";
      if (displayQuotaValue < 0) {
        displayQuotaValue = -displayQuotaValue;
        if (displayQuotaValue >= deltaRound) {
          quotaDisplayPrefix = getString(R.string.refcriteria_minus);
        }
      }
      // An empty prefix with a value at or above deltaRound can only come from a non-negative
      // difference, shown as "<x". For example, limit 0.8 against purine 0.5 gives "<0.3", while
      // limit 0.3 gives minus 0.2.
      final String quotaDisplayStr = quotaDisplayPrefix.isEmpty() && displayQuotaValue >= deltaRound
          ? "<" + DecimalUtils.format(displayQuotaValue, numFracDigits, false)
          : quotaDisplayPrefix + DecimalUtils.format(displayQuotaValue, numFracDigits, false);

      itemAmountTextView.setText(purineDisplayStr);
      itemUnitTextView.setText(limitDisplayStr);
      itemLimitTextView.setText(quotaDisplayStr);
      itemColorView.setImageResource(colorResId);
    }
  }

  /**
   * Fills the sodium row, or the salt row when the salt preference is on; both amount and limit
   * are turned into salt first. The unit is picked from the limit when unit adjustment is on,
   * otherwise gram for salt, otherwise the given unit. Without pro access the limit shows the pro
   * placeholder and the icon becomes the help drawable, but the amount is still shown.
   */
  private void displaySodiumValue(
      final int itemLabelTextViewId,
      final int itemAmountTextViewId,
      final int itemLimitTextViewId,
      final int itemUnitTextViewId,
      final int itemColorViewId,
      final double sodiumG, final double limitG,
      final WeightUnit fromWeightUnit,
      final int colorResId,
      final boolean isProVersion) {
    if (fromWeightUnit == null) {
      throw new IllegalArgumentException("weightUnit was null");
    }
    TextView itemLabelTextView = (TextView) findViewById(itemLabelTextViewId);
    TextView itemAmountTextView = (TextView) findViewById(itemAmountTextViewId);
    TextView itemLimitTextView = (TextView) findViewById(itemLimitTextViewId);
    TextView itemUnitTextView = (TextView) findViewById(itemUnitTextViewId);
    ImageView itemColorView = (ImageView) findViewById(itemColorViewId);
    if (itemLabelTextView != null && itemAmountTextView != null && itemLimitTextView != null && itemUnitTextView != null && itemColorView != null) {
      final boolean useSaltPref = getAppContext().getPreferences().isSalt(this);
      itemLabelTextView.setText(useSaltPref ? R.string.display_text_salt : R.string.display_text_natrium);
      double displaySodiumG = useSaltPref ? SaltConverter.sodiumToSalt(sodiumG) : sodiumG;
      double displayLimitG = useSaltPref ? SaltConverter.sodiumToSalt(limitG) : limitG;
      WeightUnit displayUnit = fromWeightUnit;
      if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
        // pick unit best suited for limitG display
        displayUnit = UnitConverter.pickWeightUnit(displayLimitG, fromWeightUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem));
      } else if (useSaltPref) {
        // use gram
        displayUnit = WeightUnit.GRAM;
      }
      // convert values to display unit
      displaySodiumG = UnitConverter.convertWeight(displaySodiumG, fromWeightUnit, displayUnit);
      // sodiumDisplayStr has no prefix
      final String sodiumDisplayStr = DecimalUtils.formatClamped(displaySodiumG, 1, false);
      displayLimitG = UnitConverter.convertWeight(displayLimitG, fromWeightUnit, displayUnit);
      // limitDisplayStr has no prefix
      final String limitDisplayStr = DecimalUtils.format(displayLimitG, 1, false);
      itemAmountTextView.setText(sodiumDisplayStr);
      itemLimitTextView.setText(isProVersion ? limitDisplayStr : getString(R.string.display_value_pro));
      itemUnitTextView.setText(displayUnit.toString());
      itemColorView.setImageResource(isProVersion ? colorResId : R.drawable.help);
    }
  }

  /**
   * Finds the six water views and hands them to WaterInputUtil only when all of them exist. It
   * also passes the dashboard water preference that pressedWaterCloseButton turns off. A null unit
   * throws before any view is touched.
   */
  private void displayWaterInput(
      final double amountMl, final double targetAmountMl,
      final VolumeUnit volumeUnit, final int iconResId, final boolean displayRecommendationAndState) {
    if (volumeUnit == null) {
      throw new IllegalArgumentException("volumeUnit was null");
    }
    final View waterInputSectionView = findViewById(R.id.waterInputSection);
    final WaterGlassView waterGlassView = (WaterGlassView) findViewById(R.id.waterInputGlass);
    final TextView currentAmountTextView = (TextView) findViewById(R.id.waterInputCurrentTextView);
    final TextView currentTargetAmountTextView = (TextView) findViewById(R.id.waterInputCurrentTargetTextView);
    final TextView currentUnitTextView = (TextView) findViewById(R.id.waterInputCurrentUnitTextView);
    final ImageView currentColorView = (ImageView) findViewById(R.id.waterInputStateIcon);
    if (waterInputSectionView != null && waterGlassView != null
        && currentAmountTextView != null && currentTargetAmountTextView != null
        && currentUnitTextView != null && currentColorView != null) {
      final boolean waterDashboardEnabled = getAppContext().getPreferences().isDashboardWaterVisible(this);
      final WaterInputUtil waterInputUtil = WaterInputUtil.INSTANCE;
      waterInputUtil.displayWaterInput(
          this, getAppContext(), waterDashboardEnabled,
          amountMl, targetAmountMl,
          volumeUnit, iconResId, displayRecommendationAndState,
          waterInputSectionView, waterGlassView,
          currentAmountTextView, currentTargetAmountTextView,
          currentUnitTextView, currentColorView);
      // Set on each refresh, replacing the earlier listener. A tap opens the seven-day water
      // analysis or a pro snackbar.
      currentColorView.setOnClickListener(this::pressedAddWaterRefCriteriaButton);

    }
  }

  /**
   * Draws the weight line chart in two queries. The first fetches recent entries up to the shown
   * day only to choose the start date: four days before the shown day, or the date of the list's
   * last element if that is earlier. The second fetches all weights from that start to the shown
   * day and plots them. weightsCallback receives that list, or null when the activity is
   * finishing, and it also gets errors and cancellations.
   */
  private void displayWeightDiagram(
      final int chartViewResId,
      final IDataAccessCallback<List<BodyWeight>> weightsCallback,
      EventDietAssistant dietAssiEvent) {
    final LineChart lineChart = (LineChart) findViewById(chartViewResId);
    // Without the chart view no query runs and weightsCallback is never called, so the summary
    // values it would draw stay unchanged.
    if (lineChart == null) {
      return;
    }

    getAppContext().getDataAccess().getWeightsNumberToDate(this, new IDataAccessCallback<List<BodyWeight>>() {

      @Override
      public void onFailure(IDataAccessError error) {
        weightsCallback.onFailure(error);
      }

      @Override
      public void onCancelled() {
        weightsCallback.onCancelled();
      }

      @Override
      public boolean callOnSuccessFromUiThread() {
        return true;
      }

      @Override
      public void onSuccess(final List<BodyWeight> weightsEvent1) {
        if (isFinishing()) {
          weightsCallback.onSuccess(null);
          return;
        }
        // Default start is the shown day minus four days; for example, the 10th gives the 6th.
        final Calendar gregCal = Calendar.getInstance();
        gregCal.setTime(MainActivity.this.date.toDate());
        gregCal.add(Calendar.DAY_OF_MONTH, -4);
        final DateNoTime lastWeightChartDate;
        {
          DateNoTime dummy = new DateNoTime(gregCal.getTime());
          if (weightsEvent1 != null && !weightsEvent1.isEmpty()) {
            // if the last weight event lies before the lower date border, use its date as lower chart border
            final DateNoTime lastWeightEventDate = weightsEvent1.get(weightsEvent1.size() - 1).getDate();
            if (lastWeightEventDate.before(dummy)) {
              dummy = lastWeightEventDate;
            }
          }
          lastWeightChartDate = dummy;
        }

        getAppContext().getDataAccess().getWeightsFromToDates(MainActivity.this, new IDataAccessCallback<List<BodyWeight>>() {

          @Override
          public void onFailure(IDataAccessError error) {
            weightsCallback.onFailure(error);
          }

          @Override
          public void onCancelled() {
            weightsCallback.onCancelled();
          }

          @Override
          public boolean callOnSuccessFromUiThread() {
            // Unlike the outer query, this one lets the caller's callback decide whether results
            // arrive on the UI thread.
            return weightsCallback.callOnSuccessFromUiThread();
          }

          @Override
          public void onSuccess(List<BodyWeight> weightsEvent) {
            if (isFinishing()) {
              weightsCallback.onSuccess(null);
              return;
            }
            final List<String> valXList = new ArrayList<>();
            final List<Entry> valYList = new ArrayList<>();
            // One x slot per calendar day. Days without a measurement get an empty label and no y
            // entry, so gaps keep their width. Example: weights on the 1st and the 4th give
            // entries at x 0 and x 3, with empty slots 1 and 2. Negative weights are skipped and
            // add no slot of their own.
            if (weightsEvent != null) {
              Calendar cal2 = null;
              int ix = 0;
              for (BodyWeight weightEvent : weightsEvent) {
                final double weightKg = weightEvent.getWeightKg();
                if (weightKg >= 0) {
                  final Calendar cal = Calendar.getInstance();
                  cal.setTime(weightEvent.getDate().toDate());
                  // check if there were days when no weight measurement was taken - add an entry for them
                  if (cal2 != null) {
                    cal2.add(Calendar.DATE, 1);
                    while (cal2.before(cal)) {
                      valXList.add("");
                      cal2.add(Calendar.DATE, 1);
                      ++ix;
                    }
                  }
                  // Weights are converted from kilograms to the display unit before plotting.
                  final double weightValue = UnitConverter.convertWeight(weightKg, WeightUnit.KILOGRAM, MainActivity.this.weightUnit);
                  valXList.add("");
                  valYList.add(new Entry((float) weightValue, ix));
                  ++ix;
                  // cal2 holds the last plotted day, and the gap loop above moves it forward one
                  // day at a time.
                  cal2 = cal;
                }
              }
            }
            // Chart changes are posted to the main looper, because this callback may run on
            // another thread when weightsCallback asks for that.
            Handler weightsDiagramUiHandler = new Handler(Looper.getMainLooper());

            final List<Entry> finalValYList = valYList;
            final List<String> finalValXList = valXList;
            weightsDiagramUiHandler.post(() -> {
              final LineDataSet valLine = new LineDataSet(finalValYList, " ");
              valLine.setColors(new int[]{ChartColors.LINE_COLOR}, MainActivity.this);
              valLine.setLineWidth(1f);
              valLine.setDrawCircles(false);
              final List<ILineDataSet> lineDataSets = new ArrayList<>(1);
              lineDataSets.add(valLine);
              final ChartData<ILineDataSet> lineData = new LineData(finalValXList, lineDataSets);
              lineData.setDrawValues(false);
              XAxis xAxis = lineChart.getXAxis();
              xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
              xAxis.setDrawAxisLine(true);
              xAxis.setDrawGridLines(true);
              xAxis.setDrawLabels(false);

              // Axis ranges and limit lines are reset first, so a target line or range from an
              // earlier day does not remain.
              lineChart.getAxisLeft().resetAxisMinValue();
              lineChart.getAxisLeft().resetAxisMaxValue();
              lineChart.getAxisLeft().removeAllLimitLines();
              lineChart.getAxisLeft().setDrawLabels(false);
              lineChart.getAxisRight().resetAxisMinValue();
              lineChart.getAxisRight().resetAxisMaxValue();
              lineChart.getAxisRight().removeAllLimitLines();
              lineChart.getAxisRight().setDrawLabels(false);
              lineChart.getLegend().setTextColor(Color.TRANSPARENT);
              lineChart.getLegend().setEnabled(false);

              // A target weight line is drawn only when there are points and the assistant is not
              // inactive, and only if the chart's span (start to shown day) overlaps the span from
              // the assistant's date to today.
              if (weightsEvent != null && lineData.getYValCount() > 0 && !DietAssistantRunStates.INACTIVE.equals(dietAssiEvent.getRunState())) {
                // check if the dates of the diet assistant plan date and target weight line overlap with the chart date period
                final DateNoTime dietAssiDate = dietAssiEvent.getDate();
                final DateNoTime upperLimitDate = new DateNoTime();
                final int numOverlappingDays = DateUtil.getNumberOfOverlappingDays(
                    lastWeightChartDate.toDate(), MainActivity.this.date.toDate(),
                    dietAssiDate.toDate(), upperLimitDate.toDate());
                if (numOverlappingDays > 0) {
                  final double targetWeightKg = dietAssiEvent.getTargetWeightKg();
                  final double targetWeightDisplay = UnitConverter.convertWeight(targetWeightKg, WeightUnit.KILOGRAM, MainActivity.this.weightUnit);
                  LimitLine limitLine = new LimitLine((float) targetWeightDisplay, " ");
                  limitLine.setLineWidth(1.0f);
                  Resources resources = MainActivity.this.getResources();
                  if (resources != null) {
                    try {
                      limitLine.setLineColor(resources.getColor(ChartColors.LIMIT_LINE_COLOR, null));
                    } catch (IllegalStateException e) {
                      Log.e("MainActivity", "Unable to access the resources of the activity: " + e.getMessage());
                    }
                  }
                  AxisBase yAxis = lineChart.getAxisLeft();
                  yAxis.setDrawLimitLinesBehindData(true);
                  yAxis.addLimitLine(limitLine);
                  final float limitLineVal = limitLine.getLimit();
                  // When the target lies outside the data, both axes are widened just past it. A
                  // target of 70 below a data minimum of 72 sets the minimum to 69.3, and a target
                  // of 90 above the maximum sets the maximum to 90.9.
                  if (limitLineVal < lineData.getYMin()) {
                    final float newAxisMinValue = 0.99f * limitLineVal;
                    yAxis.setAxisMinValue(newAxisMinValue);
                    lineChart.getAxisRight().setAxisMinValue(newAxisMinValue);
                  }
                  if (limitLineVal > lineData.getYMax()) {
                    final float newAxisMaxValue = 1.01f * limitLineVal;
                    yAxis.setAxisMaxValue(newAxisMaxValue);
                    lineChart.getAxisRight().setAxisMaxValue(newAxisMaxValue);
                  }
                }
              }

              lineChart.setDescription("");
              // With no points the chart is cleared, which shows its no-data text.
              if (lineData.getYValCount() == 0) {
                lineChart.clear();
              } else {
                lineChart.setData(lineData);
                lineChart.invalidate();
              }
            });

            // weightsCallback runs right after the post, so it can run before the chart has been
            // redrawn.
            weightsCallback.onSuccess(weightsEvent);
          }
        }, lastWeightChartDate, MainActivity.this.date);
      }
    }, date, INITIAL_NUMBER_OF_WEIGHT_ENTRIES_IN_DIAGRAM);
  }

	/**
	 * Shows or hides the weight and metrics sections from preferences, and loads nothing when both
	 * are hidden. Otherwise it takes the shown day's weight record from the bodyWeight cache or
	 * loads it. It then draws the chart and, once the chart query returns, the summary values and
	 * metrics. If no record exists at all, nothing in these sections is updated.
	 */
	private void displayWeightSummary(final EventDietAssistant dietAssiEvent) {
		final CcnfPreferences prefs = getAppContext().getPreferences();
		final boolean dashboardWeightVisible = prefs.isDashboardWeightVisible(this);
		final boolean dashboardMetricsVisible = prefs.isDashboardMetricsVisible(this);

		final View weightSectionView = findViewById(R.id.weightSection);
		if (weightSectionView != null) {
			weightSectionView.setVisibility(dashboardWeightVisible ? View.VISIBLE : View.GONE);
		}

		final View metricsSectionView = findViewById(R.id.metricsSection);
		if (metricsSectionView != null) {
			metricsSectionView.setVisibility(dashboardMetricsVisible ? View.VISIBLE : View.GONE);
		}

		if(!dashboardWeightVisible && !dashboardMetricsVisible) {
			return;
		}

		final IDataAccessCallback<BodyWeight> weightLoadCb = new IDataAccessCallback<BodyWeight>() {

			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(@Nullable final BodyWeight weight) {
				// A null result keeps the cached record; the cached path below relies on this.
				if (weight != null) {
					MainActivity.setBodyWeight(MainActivity.this, weight);
				}
				if (MainActivity.getBodyWeight(MainActivity.this) != null) {
					final IDataAccessCallback<List<BodyWeight>> weightListLoadedCallback = new IDataAccessCallback<List<BodyWeight>>() {

						@Override
						public boolean callOnSuccessFromUiThread() {
							return true;
						}

						@Override
						public void onSuccess(final @Nullable List<BodyWeight> result) {
							displayWeightSummaryValues(MainActivity.this.bodyWeight, dietAssiEvent);
							displayMetrics(MainActivity.this.bodyWeight);
						}

						@Override
						public void onFailure(final @NotNull IDataAccessError error) {
							MainActivity.this.handleDataAccessError(error);
						}

						@Override
						public void onCancelled() {
						}
					};
					displayWeightDiagram(R.id.chartWeightTableView,
							weightListLoadedCallback, dietAssiEvent);
				}
			}

			@Override
			public void onFailure(final @NotNull IDataAccessError error) {
				MainActivity.this.handleDataAccessError(error);
			}

			@Override
			public void onCancelled() {
			}
		};
		// With a cached record the callback is called with null so that it keeps the cache. It
		// runs directly on the main thread, or is posted there from any other thread.
		if (this.bodyWeight == null) {
			BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), weightLoadCb, this.date, false);
		} else {
			// when a BodyWeight object is already present everything was loaded already and
			// we just have to show the information again
			Handler mainHandler = new Handler(Looper.getMainLooper());
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				weightLoadCb.onSuccess(null);
			} else {
				mainHandler.post(() -> weightLoadCb.onSuccess(null));
			}
		}

	}

	/**
	 * Shows the current weight, the change against a reference record, and the assistant's target
	 * with its distance. With the regular assistant running, the reference is the weight at the
	 * assistant's date; otherwise it is the oldest stored weight. The reference loads
	 * asynchronously into diffCb, while the rest is filled at once.
	 */
	@UiThread
	private void displayWeightSummaryValues(final @NonNull BodyWeight bodyWeight,
			final EventDietAssistant assistant) {
		final String weightStr = DecimalUtils.format(
				UnitConverter.convertWeight(bodyWeight.getWeightKg(), WeightUnit.KILOGRAM, this.weightUnit),
				1, false);
		final TextView weightTextView = findViewById(R.id.weightSummaryWeightTextView);
		if (weightTextView != null) {
			weightTextView.setText(weightStr);
		}
		final IDataAccessCallback<BodyWeight> diffCb = new IDataAccessCallback<BodyWeight>() {

			@Override
			public boolean callOnSuccessFromUiThread() {
				return true;
			}

			@Override
			public void onSuccess(final @Nullable BodyWeight lostGainedWeightRecord) {
				if (lostGainedWeightRecord == null) {
					// should never occur, but in this case stays the same as a cancelled db access
					onCancelled();
					return;
				}

				// Reference minus current. For example, 80 then 78 gives +2, shown as 2 with the
				// 'lost' label and the down arrow. A negative result shows 'gained' with the up
				// arrow, and zero shows the neutral ball.
				final double diffKg = lostGainedWeightRecord.getWeightKg() - bodyWeight.getWeightKg();
				final TextView diffKgTextView = findViewById(R.id.lostGainedWeightDiffTextView);
				if (diffKgTextView != null) {
					final String diffKgStr = DecimalUtils.format(
							UnitConverter.convertWeight(Math.abs(diffKg), WeightUnit.KILOGRAM,
									MainActivity.this.weightUnit),
							1, false);
					diffKgTextView.setText(diffKgStr);
				}
				final TextView lostGainedLabelView = findViewById(R.id.lostGainedWeightDiffLabelTextView);
				if (lostGainedLabelView != null) {
					if (diffKg >= 0.0d) {
						lostGainedLabelView.setText(R.string.main_weight_lost);
					} else {
						lostGainedLabelView.setText(R.string.main_weight_gained);
					}
				}
				final ImageButton lostGainedImageButton = findViewById(R.id.lostGainedWeightDiffImageButton);
				if (lostGainedImageButton != null) {
					if (diffKg == 0.0d) {
						lostGainedImageButton.setBackgroundResource(R.drawable.bullet_ball_glass_blue);
					} else if (diffKg > 0.0d) {
						lostGainedImageButton.setBackgroundResource(R.drawable.sort_down);
					} else {
						lostGainedImageButton.setBackgroundResource(R.drawable.sort_up);
					}
				}
			}

			@Override
			public void onFailure(final @NotNull IDataAccessError error) {
				onCancelled();
			}

			@Override
			public void onCancelled() {
				// Failure, cancellation and a null record all show '---' with the 'lost' label and
				// the neutral ball.
				final TextView diffTextView = findViewById(R.id.lostGainedWeightDiffTextView);
				if (diffTextView != null) {
					diffTextView.setText("---");
				}
				final TextView lostGainedLabelView = findViewById(R.id.lostGainedWeightDiffLabelTextView);
				if (lostGainedLabelView != null) {
					lostGainedLabelView.setText(R.string.main_weight_lost);
				}
				final ImageButton lostGainedImageButton = findViewById(R.id.lostGainedWeightDiffImageButton);
				if (lostGainedImageButton != null) {
					lostGainedImageButton.setBackgroundResource(R.drawable.bullet_ball_glass_blue);
				}
			}

		};
		// Target and distance stay '---' unless the regular assistant runs with a target above
		// zero. The distance is absolute: a target of 75 and a current weight of 78 give 3.0.
		String dietAssiTargetWeightStr = "---";
		String dietAssiTargetWeightDiffStr = "---";
		if (DietAssistantRunStates.ACTIVE_REGULAR.equals(assistant.getRunState())) {
			BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), diffCb,
					assistant.getDate(), true);
			final double targetKg = assistant.getTargetWeightKg();
			if (!(targetKg <= 0d)) {
				dietAssiTargetWeightStr = DecimalUtils.format(UnitConverter.convertWeight(targetKg, WeightUnit.KILOGRAM, this.weightUnit), 1, false);
				dietAssiTargetWeightDiffStr = DecimalUtils.format(UnitConverter.convertWeight(Math.abs(targetKg - bodyWeight.getWeightKg()) , WeightUnit.KILOGRAM, this.weightUnit), 1,  true);
			}
		} else {
			getAppContext().getDataAccess().getOldestWeight(this, diffCb);
		}
		final TextView dietAssiTargetWeightTextView = findViewById(R.id.weightSummaryDietAssiTargetTextView);
		if (dietAssiTargetWeightTextView != null) {
			dietAssiTargetWeightTextView.setText(dietAssiTargetWeightStr);
		}
		final TextView dietAssiTargetWeightDiffTextView = findViewById(R.id.weightSummaryDietAssiDiffTextView);
		if (dietAssiTargetWeightDiffTextView != null) {
			dietAssiTargetWeightDiffTextView.setText(dietAssiTargetWeightDiffStr);
		}
		final TextView weightUnitTextView = findViewById(R.id.weightSummaryUnitTextView);
		if (weightUnitTextView != null) {
			// All four unit labels show the body weight unit chosen from the unit system.
			weightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView diffWeightUnitTextView = findViewById(R.id.lostGainedWeightDiffUnitTextView);
		if (diffWeightUnitTextView != null) {
			diffWeightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView targetWeightUnitTextView = findViewById(R.id.weightSummaryDietAssiTargetUnitTextView);
		if (targetWeightUnitTextView != null) {
			targetWeightUnitTextView.setText(this.weightUnit.toString());
		}
		final TextView dietAssiTargetWeightDiffUnitTextView = findViewById(R.id.weightSummaryDietAssiDiffUnitTextView);
		if (dietAssiTargetWeightDiffUnitTextView != null) {
			dietAssiTargetWeightDiffUnitTextView.setText(this.weightUnit.toString());
		}
	}

	/**
	 * Fills one nutrient row: amount, limit and unit, converted to a unit picked from the limit
	 * when unit adjustment is on. canDisplaySmallerValues puts '<' before the limit. When
	 * shouldDrawContent is false, the limit becomes the pro placeholder and the icon the help
	 * drawable, but the amount is still shown. If any of the four views is missing, the row is
	 * left unchanged.
	 */
	private void displayWeightValue(final int textViewIdWeight, final int textViewIdMaxValue, final int textViewIdUnit, final int stateIconViewId, double value, double maxValueForScale, boolean canDisplaySmallerValues, @NonNull final WeightUnit valueWeightUnit, final int imageResourceId, final boolean shouldDrawContent) {
		if (valueWeightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}

		final TextView textViewWeight = findViewById(textViewIdWeight);
		final TextView textViewMaxValue = findViewById(textViewIdMaxValue);
		final TextView textViewUnit = findViewById(textViewIdUnit);
		final ImageView stateIconView = findViewById(stateIconViewId);
		if ((textViewWeight == null) || (textViewMaxValue == null) || (textViewUnit == null) || (stateIconView == null)) {
			return;
		}

		final WeightUnit targetUnit;
		if (getAppContext().getPreferences().isAdjustWeightUnits(this)) {
			targetUnit = UnitConverter.pickWeightUnit(maxValueForScale, valueWeightUnit, WeightUnit.getWeightUnitsForNutrient(this.prefsUnitSystem));
		} else {
			targetUnit = valueWeightUnit;
		}

		final double targetValue = UnitConverter.convertWeight(value, valueWeightUnit, targetUnit);
		final double targetMaxValueForScale = UnitConverter.convertWeight(maxValueForScale, valueWeightUnit, targetUnit);

		final String s = DecimalUtils.formatClamped(targetValue, 1, false);
		final String targetMaxValueForScaleString = DecimalUtils.format(targetMaxValueForScale, 1, false);
		final String maxValueForScaleString = canDisplaySmallerValues ? "<" +targetMaxValueForScaleString : targetMaxValueForScaleString;


		textViewWeight.setText(s);
		textViewMaxValue.setText(!shouldDrawContent ? getString(R.string.display_value_pro): maxValueForScaleString);
		textViewUnit.setText(targetUnit.toString());
		stateIconView.setImageResource(!shouldDrawContent ? R.drawable.help: imageResourceId);
	}


	/**
	 * Refills both spinners and their backing lists, but only when both views exist.
	 */
	private void fillWaterInputSpinners() {
		final Spinner amountSpinner = findViewById(R.id.waterInputAmountSpinner);
		final Spinner foodSpinner = findViewById(R.id.waterInputFoodSpinner);
		if ((amountSpinner != null) && (foodSpinner != null)) {
			WaterInputUtil.INSTANCE.fillAmountSpinner(this, this.amountWrappers, amountSpinner);
			WaterInputUtil.INSTANCE.fillFoodSpinner(this, this.foodWrappers, foodSpinner);
		}
	}

  /**
   * Moves focus from the search field to the search icon once the keyboard is hidden. It returns
   * null because the Kotlin callback's type is Unit.
   */
  private Unit clearSearchAndFocus(final ImageView searchImageView) {
    searchEditText.clearFocus();
    searchImageView.requestFocus();
      return null;
  }

  /**
   * Does nothing when the search field was not found in onCreate.
   */
  private void hideKeyboardForSearch(final ImageView searchImageView, final View rootView) {
    if (searchEditText != null) {
			KeyboardUtil.INSTANCE.hideKeyboard(this, rootView, ()-> clearSearchAndFocus(searchImageView));
    }
  }

  /**
   * Only an OK result that carries a category id changes lastNewCategoryId; in every other case
   * the previous id remains for the next add screen.
   */
  private void handleCategoryResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
      if (result.getData().hasExtra("extraCategoryId")) {
        // remember the id of the newly created category
        lastNewCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
      }
    }
  }

	/**
	 * An OK result without the extra stores 0, the default of getLongExtra.
	 */
	private void handleSportsCategoryResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK && result.getData() != null) {
			lastNewSportsCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
		}
	}

  private void handleBarcodeResult(ActivityResult result) {
  	if(result.getResultCode() == RESULT_OK && result.getData() != null) {
  		onBarcodeScanned(result.getData());
		}
  }

  /**
   * Runs for every result code, including a cancelled preferences screen.
   */
  private void refreshAfterWaterInput(ActivityResult result) {
		this.fillWaterInputSpinners();
		updateUi();
  }

  private void handleDietAssiResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
    }
  }

	/**
	 * Any editor action starts the search, whatever its id, and returning true marks the event as
	 * handled.
	 */
	private boolean onSearchEditorAction(@NonNull final TextView textView, @SuppressWarnings("unused") final int actionId, final KeyEvent event) {
		if (!isFinishing()) {
			pressedSearchButton(textView);
		}
		// we always handle this
		return true;
	}

	private void onSearchSwipe(@NonNull final View view, @NonNull final SwipeDetector.SwipeType swipeType) {
		// NOTE swipe left to right means shift in date to the past, so asking for the next date in the past
		if (SwipeDetector.SwipeType.LEFT_TO_RIGHT.equals(swipeType)) {
			pressedPrevDateButton(view);
		} else if (SwipeDetector.SwipeType.RIGHT_TO_LEFT.equals(swipeType)) {
			pressedNextDateButton(view);
		}
	}

  private void hideSearchKeyboard() {
		KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
  }

/**
 * Blocks the calling thread for one second and then runs the water analysis for the range, so it
 * has to run off the main thread, as updateWaterSummaryCard arranges. An interrupt only ends the
 * pause early.
 */
private void loadWaterSummaryAnalysis(final ChartLoadCallback chartLoadCallback, DateNoTime startDate, DateNoTime endDate) {
	try {
		Thread.sleep(1000);
	} catch (InterruptedException ie) {
	}
	final AnalysisCalculator calculator = new AnalysisCalculator();
	calculator.showAnalysis(chartLoadCallback, this, null, null,DisplayProperty.WATER, startDate, endDate);
}


/**
 * Routes a scan result. A QR code goes with its raw bytes to LocalTransferReceiver. Other formats
 * are refused in the purine edition with an info dialog. In the other editions the code text is
 * converted by BarcodeConverter2 where possible and then checked. EAN-8, EAN-13 or an unknown type
 * opens the barcode browse screen; anything else shows a toast and starts a new scan.
 */
private void onBarcodeScanned(Intent data) {
  // handle scan result
  String type = data.getStringExtra("SCAN_RESULT_FORMAT");
		final BarcodeFormat barcodeFormat = BarcodeFormat.Companion.fromName(type);
		if (BarcodeFormat.QR_CODE.equals(barcodeFormat)) {
			final byte[] receivedData = data.getByteArrayExtra("SCAN_RESULT_RAW");
			LocalTransferReceiver receiver = new LocalTransferReceiver();
			receiver.handleReceivedData(this, receivedData);
		} else {
			if (CcnfEdition.PURINE.equals(getAppContext().getEdition())) {
				final Bundle data2 = new Bundle();
				// Key 1067 matches none of the keys that onClick tests directly, so an answer
				// reported with it goes to the general handlers at the end of onClick.
				data2.putLong("callerKey", 1067L);
				data2.putString("titleString", getString(R.string.edit_hint_title));
				data2.putString("messageString", getString(R.string.local_transfer_error_purine_edition));
				final InfoDialogFragment fragment = new InfoDialogFragment();
				fragment.setArguments(data2);
				try {
					fragment.show(getSupportFragmentManager(), Long.toString(1067L));
				} catch (final RuntimeException rte) {
					Log.e("MainActivity", "Display of info dialog failed.", rte);
				}
			} else {
				final String barcode = data.getStringExtra("SCAN_RESULT"); // read barcode as string
				if (barcode != null) {
					Log.d("MainActivity", "Barcode " + barcode + " (" + barcodeFormat + ")");
					final Pair<String, BarcodeFormat> newBarcode = BarcodeConverter2.INSTANCE.convert(barcode, barcodeFormat);
					final String barcode2;
					// A null conversion keeps the scanned text unchanged.
					if (newBarcode != null) {
						barcode2 = newBarcode.getFirst();
						Log.d("MainActivity", "Converted to " + barcode2 + " (" + newBarcode.getSecond() + ")");
					} else {
						barcode2 = barcode;
					}
					// check barcode
					final BarcodeChecker.Result checkResult = BarcodeChecker.Companion.isBarcodeValid(barcode2);

					// Validation has already run, but nothing is shown once the activity is
					// finishing.
					if (isFinishing()) {
						// do nothing if we are already finishing
						return;
					}

					if( (BarcodeChecker.Result.VALID_EAN8.equals(checkResult)) ||
							(BarcodeChecker.Result.VALID_EAN13.equals(checkResult)) ||
							(BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE.equals(checkResult))) {
						// valid or unknown barcode -> open browse activity
						// remove keyboard for editing
						if (searchEditText != null) {
							KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
						}
						// open the browse activity
						final Intent browseDatabaseIntent;
						final CcnfEdition edition = getAppContext().getEdition();
						final boolean isFullEdition = CcnfEdition.FULL.equals(edition);
						// The code is sent both as search text and as the EAN extra. The screen is
						// launched through addConsumptionResult, so a returned category id is
						// stored just as for a normal add.
						browseDatabaseIntent = new Intent(this, BrowseBarcodeDatabaseActivity.class);
						browseDatabaseIntent.putExtra("extraSearchText", barcode2);
						browseDatabaseIntent.putExtra("extraEan", barcode2);
						browseDatabaseIntent.putExtra("extraDisplayDate", this.date.getTime());
						browseDatabaseIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
						browseDatabaseIntent.putExtra("extraSupportsExpressInput", false);
						browseDatabaseIntent.putExtra("extraSupportsFavoriteItems", true);
						browseDatabaseIntent.putExtra("extraSupportsBarcodeScanner", false);
						browseDatabaseIntent.putExtra("extraSupportsRecentlyUsedItems", true);
						browseDatabaseIntent.putExtra("extraSupportsUserDefinedItems", isFullEdition);
						browseDatabaseIntent.putExtra("extraSupportsGotoParent", isFullEdition);
						browseDatabaseIntent.putExtra("extraDisplayKeyboard", false);
						addConsumptionResult.launch(browseDatabaseIntent);
					}
					else {
						// An invalid code restarts the scanner at once so the user can try again.
						Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
						final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
						scanBarcodeResult.launch(scanIntent);
					}

					// remove any current snackbar
					cancelSnackbar();
					// reset any pending info about date being explicitly set
					this.isDateExplicitlySet = false;
				}
				else {
					Log.e("MainActivity", "Received no barcode, nor a QR code. Format: " + type);
				}
			}
		}
	}

    /**
     * Periodic checks run from onResume, in this order: count usage days, offer a complimentary
     * upgrade, open the navigation drawer once, show a promotion, remind about license expiry,
     * show the how-to tour, ask for a rating, check diet assistant success. The upgrade, a shown
     * promotion, the tour and the rating dialog each end the run, so a run shows at most one of
     * them and later checks wait for the next run.
     */
    private void performChecks() {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final boolean fullEdition = CcnfEdition.FULL.equals(appContext.getEdition());
        final boolean purineEdition = CcnfEdition.PURINE.equals(appContext.getEdition());
        final Date now = new Date();

        // count active days with this version of the app:
        final Date lastAppLaunchDate = prefs.getLastAppLaunchDate(MainActivity.this);
        // Usage days grow at most once per calendar day: only the first launch on a day other than
        // the stored launch day adds one. The very first launch stores the date without counting
        // it.
        if (lastAppLaunchDate == null) {
            // first execution:
            prefs.setLastAppLaunchDate(MainActivity.this, now);

        } else if (!DateUtils.isToday(lastAppLaunchDate.getTime())) {
            // first execution of a new day:
            final int oldVal = prefs.getNumberOfDaysLastAppVersionIsUsed(MainActivity.this);
            prefs.setNumberOfDaysLastAppVersionIsUsed(MainActivity.this, oldVal + 1);
            prefs.setLastAppLaunchDate(MainActivity.this, now);
        }

        // check if user is eligible for free upgrade:
        final ComplimentaryUpgradeChecker feu =
            ((ComplimentaryUpgradeChecker) appContext.getBillingManager());
        // The billing manager must implement ComplimentaryUpgradeChecker, or this cast throws.
        if (feu.isEligibleForFullProComplimentaryUpgrade(MainActivity.this, appContext)) {
            displayFreeUpgradeDialogAndRestart();
            return;
        }

        if (!prefs.isNavDrawerOpenedByUser(MainActivity.this)) {
            // open nav drawer once:
            prefs.setNavDrawerOpenedByUser(MainActivity.this);
            openNavDrawer();
        }

        // show promotion if applicable:
        final PromotionManager promotionManager = PromotionManager.getInstance();
        if (promotionManager.show(MainActivity.this)) {
            return;
        }

        // check license expiration, maybe show the appropriate notification:
        if (fullEdition) {
            // FULL and PURINE read the remaining validity in days from their own context types.
            // With 0 to 8 days left, a reminder is posted unless one was already shown today.
            final int daysValid = ((IFullAppContext) appContext).getProPlatinumLicenseValidityDays(MainActivity.this);
            if ((daysValid >= 0) && (daysValid <= 8)) {
                final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                    displayLicenseReminderNotification();
                }
            }

        } else if (purineEdition) {
            final int daysValid = ((IPurineAppContext) appContext).getProLicenseValidityDays(MainActivity.this);
            if ((daysValid >= 0) && (daysValid <= 8)) {
                final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                    displayLicenseReminderNotification();
                }
            }

        } else {
            // other editions: use the stored licenses if the history was checked recently, else download the license history:
            final Date lastCheckDate = prefs.getLastLicenseHistoryCheckDate(MainActivity.this);
            // Other editions: if the license history was checked less than three days ago, the
            // stored licenses are read. Otherwise the history is downloaded, and the check date is
            // stored only when the download succeeds and the activity is not finishing.
            if ((lastCheckDate != null) && ((now.getTime() - lastCheckDate.getTime()) < (3L * 24L * 60L * 60L * 1000L))) {
                // extract latest valid date:
                Date latestEndDate = null;
                for (CharacterInfo character : FeatureEnum.FEATURE_WORLD_PRO.getCharacters()) {
                    final StoredLicense storedLicense = prefs.getStoredLicense(MainActivity.this, character.getDescription());
                    if ((storedLicense != null) && !LicensePreferences.Companion.getEmptyLicense().equals(storedLicense)) {
                        final Date startDate = storedLicense.getStartDate();
                        final Date endDate = storedLicense.getEndDate();
                        // Only licenses lasting more than 13 days count, and the latest end date
                        // among them wins. A reminder follows when that date is in the future and
                        // no more than 5 days away, so a license ending in 4 days qualifies and
                        // one ending in 6 does not.
                        if (((latestEndDate == null) || endDate.after(latestEndDate))
                            && (DateUtil.getDateDifferenceInDays(endDate, startDate) > 13)) {
                            latestEndDate = endDate;
                        }
                    }
                }
                if ((latestEndDate != null) && latestEndDate.after(now)
                    && DateUtil.getDateDifferenceInDays(latestEndDate, now) <= 5) {
                    final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                    if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                        displayLicenseReminderNotification();
                    }
                }

            } else {
                final IDataAccessCallback<List<StoredLicense>> callback = new IDataAccessCallback<List<StoredLicense>>() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        MainActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(final List<StoredLicense> data) {
                        if (!isFinishing()) {
                            prefs.setLastLicenseHistoryCheckDate(MainActivity.this, now);
                            if ((data != null) && !data.isEmpty()) {
                                // extract latest valid date:
                                Date latestEndDate = null;
                                // The downloaded list is filtered by these three character
                                // descriptions, not by the feature's characters used for the
                                // stored licenses above.
                                final Set<String> proPFeatureIds = new HashSet<String>(3);
                                proPFeatureIds.add(CharacterEnum.BILL.getDescription());
                                proPFeatureIds.add(CharacterEnum.OREN.getDescription());
                                proPFeatureIds.add(CharacterEnum.ELLE.getDescription());
                                for (StoredLicense licenseSegment : data) {
                                    if (proPFeatureIds.contains(licenseSegment.getCharacterDesc())) {
                                        final Date startDate = licenseSegment.getStartDate();
                                        final Date endDate = licenseSegment.getEndDate();
                                        if (((latestEndDate == null) || endDate.after(latestEndDate))
                                            && (DateUtil.getDateDifferenceInDays(endDate, startDate) > 13)) {
                                            latestEndDate = endDate;
                                        }
                                    }
                                }
                                if ((latestEndDate != null) && latestEndDate.after(now)
                                    && DateUtil.getDateDifferenceInDays(latestEndDate, now) <= 5) {
                                    final Date lastNotification = prefs.getLastLicenseEndingNotificationDisplayDate(MainActivity.this);
                                    if ((lastNotification == null) || !DateUtils.isToday(lastNotification.getTime())) {
                                        displayLicenseReminderNotification();
                                    }
                                }
                            }
                        }
                    }
                };
                final IWorldPublicDataAccess ipda = (IWorldPublicDataAccess) appContext.getDataAccess();
                ipda.downloadLicenseHistory(callback);
            }
        }

        // display how to if applicable:
        final String howToVersion = prefs.getHowToVersion(MainActivity.this);
        // A different stored how-to version opens a tour: the beginner tour when the stored value
        // is "0.0", otherwise the update tour. Both tour methods store the current version.
        if (!appContext.getHowToVersion().equals(howToVersion)) {
            if ("0.0".equals(howToVersion)) {
                // beginner:
                displayHowToBeginner();
            } else {
                // update:
                displayHowToUpdate();
            }
            return;
        }

        // ask the user for a vote:
        if ((prefs.getNumberOfDaysLastAppVersionIsUsed(MainActivity.this) > ((purineEdition) ? NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE_PURINE : NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE))
            && !isFinishing()) {
            // The rating prompt needs more than 3 usage days (8 in the purine edition), either no
            // earlier ask or more than 29 days since it, a known app version different from the
            // one last asked about, one of two stores, and no earlier vote.
            final AppStore currentStore = appContext.getCurrentAppStore(MainActivity.this);
            final Date lastAskForVoteDate = prefs.getAskForVoteDate(MainActivity.this);
            final int diffDays;
            if (lastAskForVoteDate == null) {
                // -1 stands for never asked, and it satisfies the day condition below.
                diffDays = -1;
            } else {
                diffDays = DateUtil.getDateDifferenceInDays(new Date(), lastAskForVoteDate);
            }
            final String appVersion = prefs.getLastUsedAppVersion(MainActivity.this);
            final String askForVoteVersion = prefs.getAskForVoteVersion(MainActivity.this);
            if (((diffDays < 0) || (diffDays > NBR_OF_DAYS_UPDATE_BEFORE_ASK_FOR_VOTE)) && (appVersion != null) && !appVersion.equals(askForVoteVersion) // re-ask after 1 app version (always ask
                                                                                                                    // for first time!)
                && (AppStore.SAMSUNG.equals(currentStore) || AppStore.GOOGLE.equals(currentStore)) && !prefs.hasAlreadyVoted(MainActivity.this)) {
                // Version and date are stored before the dialog appears, so a failed display still
                // counts as asked.
                prefs.setAskForVoteVersion(MainActivity.this, appVersion);
                prefs.setAskForVoteDate(MainActivity.this, new Date());

                final Bundle dialogArgs = new Bundle();
                dialogArgs.putLong("callerKey", DIALOG_RATE); //$NON-NLS-1$
                dialogArgs.putString("titleString", getString(R.string.main_dialog_like_title)); //$NON-NLS-1$
                dialogArgs.putString("messageString", getString(R.string.main_dialog_like_text)); //$NON-NLS-1$
                dialogArgs.putInt("iconId", android.R.drawable.ic_dialog_info); //$NON-NLS-1$
                final AlertYesNoDialogFragment alertDialog = new AlertYesNoDialogFragment();
                alertDialog.setArguments(dialogArgs);

                try {
                    // The tag is DIALOG_RATE as text, and onClick handles the DIALOG_RATE key.
                    alertDialog.show(getSupportFragmentManager(), "1063"); //$NON-NLS-1$
                } catch (final RuntimeException e) {
                    Log.e("MainActivity", "Display of dialog failed", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return;
            }
        }
        
        // check for diet assistant success:
        DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(MainActivity.this);
    }

    /**
     * Screens opened through the base class receive the shown day from here.
     */
    @Override
    public long getDateForNextActivity() {
        return date.getTime();
    }

    /**
     * Exports the shown day only; the other ExportData fields are passed as null.
     */
    private void pressedExportButton() {
        final ExportData exportData = new ExportData(ExportDataSource.MAIN, date.toDate(), null, null, null, null, null);
        final Intent intent = new Intent(MainActivity.this, ExportActivity.class);
        intent.putExtra("extraExportData", exportData); //$NON-NLS-1$
        startActivity(intent);
        this.isDateExplicitlySet = false;
    }

    /**
     * Opens the preferences through prefsResult, whose callback redraws the dashboard on return.
     */
    private void pressedPrefsButton() {
        if (this.isFinishing()) {
            return;
        }

        final Intent intent = new Intent(MainActivity.this, MainPrefsActivity.class);
        this.prefsResult.launch(intent);
        cancelSnackbar();
        this.isDateExplicitlySet = false;
    }

    /**
     * Syncs consumptions, trainings, job activities, the weight diary and events for the shown day
     * only. All foods are added to the sync when the private foods button is visible.
     */
    private void pressedSyncButton() {
        // sync data of the selected day:
        final ServerSyncConfig config = new ServerSyncConfig();
        config.startDate = this.date.toDate();
        config.endDate = this.date.toDate();
        config.syncConsumptions = true;
        config.syncTrainings = true;
        config.syncJobActivities = true;
        config.syncWeightDiary = true;
        config.syncEvents = true;

        // private foods:
        {
            final ImageButton privateFoodsButton = findViewById(R.id.privateFoodsButton);
            if ((privateFoodsButton != null) && (privateFoodsButton.getVisibility() == View.VISIBLE)) {
                // private foods are visible => sync them into server
                config.syncAllFoods = true;
            }
        } // end block:  private foods

        // This activity is among the arguments as the IServerSyncCallback, and serverSyncFinished
        // handles the result.
        getAppContext().getServerSyncManager()
            .performServerSync(CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), this, getAppContext(), this, config);
    }

    /**
     * Shows/hides buttons according to current setting.
     */
    private void updateEnableState() {

        // A fake express food id below 1 hides the express button, and nothing in this class shows
        // it again.
        if (getAppContext().getFakeExpressEnergyFoodId() < 1L) {
            final View expressButton = findViewById(R.id.expressButton);
            if (expressButton != null) {
                expressButton.setVisibility(View.GONE);
            }
        }

        final View prevDateButton = findViewById(R.id.prevDateButton);
        if (prevDateButton != null) {
            // hide back button if tracking date is reached:
            final boolean afterTrackingStartDay = DaySummaryCalculator.isAfterTrackingStartDay(this.date.toDate());
            prevDateButton.setVisibility((afterTrackingStartDay) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows a seven-day water chart ending on the shown day, for example the 4th to the 10th. It
     * returns early when the section is missing or turned off. Data loads on a new thread, and the
     * callback posts the drawing to the main thread, where the section becomes visible only after
     * the chart is filled.
     */
    private void updateWaterSummaryCard() {
        final View waterSummarySection = findViewById(R.id.waterSummarySection);
        if (waterSummarySection == null) {
            return;
        }

        final ICcnfAppContext appContext = getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        if (!prefs.isDashboardWaterSummaryVisible(MainActivity.this)) {
            waterSummarySection.setVisibility(View.GONE);
            return;
        }
        
        final Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(this.date.toDate());
        // The time fields are zeroed before the start is derived, so both range ends fall at
        // midnight.
        endCalendar.set(Calendar.HOUR_OF_DAY, 0);
        endCalendar.set(Calendar.MINUTE, 0);
        endCalendar.set(Calendar.SECOND, 0);
        endCalendar.set(Calendar.MILLISECOND, 0);
        final DateNoTime endDate = new DateNoTime(endCalendar.getTime());

        endCalendar.add(Calendar.DAY_OF_YEAR, -6);
        final DateNoTime startDate = new DateNoTime(endCalendar.getTime());
        final ChartLoadCallback chartCallback = new ChartLoadCallback() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(final AnalysisDetails unused, final CombinedData data, final boolean hasData) {
                // Finishing is checked here and again on the main thread, because it can change
                // between the two.
                if (isFinishing()) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(() -> displayWaterChart(startDate, endDate, data, hasData, waterSummarySection));
            }

            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            public void onCancelled() {
                // cancelled => do nothing
            }

            // fills the water chart card and makes it visible:
            private void displayWaterChart(final DateNoTime rangeStart, final DateNoTime rangeEnd, final CombinedData data, final boolean hasData,
                                           final View section) {
                if (isFinishing()) {
                    return;
                }

                {
                    final TextView nutritionNameTextView = MainActivity.this.findViewById(R.id.nutritionNameTextView);
                    if (nutritionNameTextView != null) {
                        nutritionNameTextView.setText(R.string.browse_nutritionname_water);
                    }
                    final TextView nutritionUnitTextView = MainActivity.this.findViewById(R.id.nutritionUnitTextView);
                    if (nutritionUnitTextView != null) {
                        nutritionUnitTextView.setText("(ml):"); //$NON-NLS-1$
                    }
                    final TextView dateRangeTextView = MainActivity.this.findViewById(R.id.dateRangeTextView);
                    if (dateRangeTextView != null) {
                        final Calendar startCalendar = Calendar.getInstance();
                        startCalendar.setTime(rangeStart.toDate());
                        final DateFormatUtil.DateValueFormat dvf = DateFormatUtil.getDateValueFormatForTimeSpanAndStartDate(rangeStart.toDate(), rangeEnd.toDate());
                        final String startDateStr = DateFormatUtil.formatDate(MainActivity.this.dateFormat, dvf,
                            DateFormatUtil.getDateFormatOrder(MainActivity.this), startCalendar, false, false);
                        final String endDateStr = MainActivity.this.dateFormat.format(rangeEnd.toDate(), false);
                        // The range text is upper-cased with the English locale, regardless of the
                        // display language.
                        dateRangeTextView.setText((startDateStr + " " + MainActivity.this.getString(org.calnenia.ccnf.common.R.string.refcriteria_date_hyphen) + " " + endDateStr).toUpperCase(Locale.ENGLISH));
                    }
                }

                final CombinedChart chart = MainActivity.this.findViewById(R.id.chartView);
                if (chart != null) {
                    data.getBarData().setDrawValues(false);
                    data.getLineData().setDrawValues(false);

                    final com.github.mikephil.charting.components.Legend mpLegend = chart.getLegend();
                    mpLegend.setEnabled(false);

                    final com.github.mikephil.charting.components.XAxis mpXAxis = chart.getXAxis();
                    mpXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    mpXAxis.setDrawAxisLine(true);
                    mpXAxis.setDrawGridLines(true);

                    // With data the axes show one decimal; without data they show none.
                    if (hasData) {
                        chart.getAxisLeft().setValueFormatter(new SingleDecimalPlaceValueFormatter());
                    } else {
                        chart.getAxisLeft().setValueFormatter(new NoDecimalPlaceValueFormatter());
                    }
                    chart.getAxisLeft().resetAxisMinValue();
                    chart.getAxisLeft().resetAxisMaxValue();
                    chart.getAxisLeft().removeAllLimitLines();

                    if (hasData) {
                        chart.getAxisRight().setValueFormatter(new SingleDecimalPlaceValueFormatter());
                    } else {
                        chart.getAxisRight().setValueFormatter(new NoDecimalPlaceValueFormatter());
                    }
                    chart.getAxisRight().resetAxisMinValue();
                    chart.getAxisRight().resetAxisMaxValue();
                    chart.getAxisRight().removeAllLimitLines();

                    // axes start at zero:
                    chart.getAxisLeft().setAxisMinValue(0.0f);
                    chart.getAxisRight().setAxisMinValue(0.0f);

                    if (data.getYValCount() == 0) {
                        chart.clear();
                    } else {
                        chart.setData(data);
                        chart.invalidate();
                    }
                }
                section.setVisibility(View.VISIBLE);
            }
        };
        // load the data in the background:
        new Thread(() -> loadWaterSummaryAnalysis(chartCallback, startDate, endDate)).start();
    }

    /**
     * Returns no ad unit while finishing; otherwise the unit for the main category.
     */
    @Override
    protected String getAdMobUnitId() {
        if (isFinishing()) {
            return null;
        } else {
            return getAppContext().getAdMobBannerUnitIdForCategory(MainActivity.this, AdMobBannerCategories.MAIN);
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    public int getHelpCardDisplayerId() {
        return CcnfHelpCardDisplayerId.MAIN_ACTIVITY.getId();
    }

    /**
     * Same text as KEY_DATE and STATE_KEY_CURRENT_DATE, so all three name the same bundle entry.
     */
    private static final String KEY_CURRENT_DATE = "currentDate";
    /**
     * Dialog keys counted up from 1063: the rating question is 1063, the confirmed rating 1064,
     * and the camera answers 1065 and 1066. 1065 and 1066 equal DIALOG_KEY_PERMISSION_EXPLANATION
     * and DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY, so answers reported with
     * those dialogs' keys reach the camera branches of onClick.
     */
    private static final long DIALOG_RATE = 1063;
    private static final long DIALOG_RATE_CONFIRMED = DIALOG_RATE + 1;
    private static final long GRANT_CAMERA_PERMISSION_FIRST = DIALOG_RATE + 2;
    private static final long DIALOG_CAMERA_PERMISSION_FAILED = DIALOG_RATE + 3;
    /**
     * Same value as PERMISSION_CALLBACK_CONSTANT_CAMERA, so requests made from onClick and from
     * pressedBarcodeButton both end in the camera branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 117;

    /**
     * The class RateDialogFragment.
     */
    public static class RateDialogFragment extends
            AbstractDialogFragmentWithOnClickListenerWithKey {

        /**
         * Second rating dialog with rate and cancel buttons, with the fragment itself as their
         * listener. If the activity is gone or finishing, the base class's dialog is returned
         * unchanged.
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

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog,
                        final int which) {
        // Routing by caller key. For the first rating question, the negative answer opens the mail
        // action, and any other answer shows RateDialogFragment with the DIALOG_RATE_CONFIRMED
        // key.
        if (callerKey == DIALOG_RATE) {
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                this.pressedNavDrawerMailButton(null);
            } else {
                final Bundle params = new Bundle();
                params.putLong("callerKey", DIALOG_RATE_CONFIRMED);

                final RateDialogFragment dialogFragment = new RateDialogFragment();
                dialogFragment.setArguments(params);
                try {
                    dialogFragment.show(this.getSupportFragmentManager(), Long
                            .toString(DIALOG_RATE_CONFIRMED));
                } catch (final RuntimeException e) {
                    Log.e(MainActivity.TAG, "Display of dialog failed", e);
                }
            }
        } else if (callerKey == DIALOG_RATE_CONFIRMED) {
            // Only the rate button records the vote, which blocks future prompts in performChecks,
            // and opens the store.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                this.getAppContext().getPreferences().setAlreadyVoted(this, true);
                final AppStoreLauncher appStoreLauncher = new AppStoreLauncher(
                        this.getAppContext());
                appStoreLauncher.launch(this);
            }
        } else if (callerKey == GRANT_CAMERA_PERMISSION_FIRST) {
            // Answer to the permission explanation: the camera permission is checked again. If it
            // is still missing on an API level that requires it, it is requested under
            // REQUEST_CAMERA; if it is granted, the scanner opens at once.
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
                // Each permission name is requested only once.
                if (!permissionsToRequest.contains(permissionName)) {
                    permissionsToRequest.add(permissionName);
                }
            }

            if (!this.isFinishing()) {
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
            // Acknowledging the denied dialog clears the flag, so onResume stops showing it.
            this.cameraPermissionRequestFailed = false;
        } else if (!DietAssiSuccessCheckerUtil.onClick(this, callerKey,
                which, false)) {
            // Keys that the diet assistant checker does not take go to the promotion manager and
            // then to the base class. When the checker takes a key, a negative answer opens the
            // diet assistant screen unless the activity is finishing.
            PromotionManager.getInstance().onDialogResult(this, callerKey, which);
            super.onClick(callerKey, dialog, which);
        } else {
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

        // The launchers are registered here because AndroidX requires registration before the
        // activity is started. Each one routes its result to the handler named in the call.
        this.addConsumptionResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleCategoryResult);
        this.addTrainingResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleSportsCategoryResult);
        this.scanBarcodeResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleBarcodeResult);
        this.prefsResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::refreshAfterWaterInput);
        this.addWeightResult = this.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleDietAssiResult);

        // The toolbar shows the app name in its own text view, so the action bar title is turned
        // off.
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            final TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setText(this.getAppContext().getAppName(this, false));
            }
            this.setSupportActionBar(toolbar);
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // Only one of the energy and purine sections stays visible, chosen by edition, and the
        // summary code writes to the matching views.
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
        // NutritionLabelArranger sets the row order of the energy distribution table.
        NutritionLabelArranger.getInstance()
                .arrangeRows(distributionSection);

        final CcnfPreferences ccnfPrefs = this.getAppContext().getPreferences();
        // The preference listener is registered only when not finishing; onDestroy unregisters it.
        if (!this.isFinishing()) {
            ccnfPrefs.registerOnSharedPreferenceChangeListener(this, this);

            this.searchEditText = this
                    .findViewById(R.id.searchEditText);
            if (this.searchEditText != null) {
                this.searchEditText
                        .setOnEditorActionListener(this::onSearchEditorAction);
            }
        }
        // Each closable section is linked to its close text view.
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
        // Units are read here once and again in onSharedPreferenceChanged when a unit key changes.
        this.prefsUnitSystem = ccnfPrefs.getUnitSystem(this);
        this.prefsEnergyUnit = ccnfPrefs.getEnergyUnit(this);

        this.weightUnit = UnitSystem.METRIC.equals(this.prefsUnitSystem) ? WeightUnit.KILOGRAM
                : WeightUnit.POUND;

        this.dateFormat = new ShortDateWithDayOfWeekFormat(this);

        this.jobActivityNames.clear();
        final Resources res = this.getResources();
        final String[] jobActivityIds = res == null ? new String[0]
                : res.getStringArray(R.array.jobactivityrateids);
        final String[] jobActivities = res == null ? new String[0]
                : res.getStringArray(R.array.jobactivityrates);
        // The two arrays are paired by index, so unequal lengths throw. Ids that do not parse as a
        // long are skipped. Each name must not be empty, because its first character is
        // lower-cased with the display locale and the result wrapped in parentheses; for example,
        // "Sitting" becomes "(sitting)".
        if (jobActivityIds.length != jobActivities.length) {
            throw new IllegalArgumentException(
                    "Length of job activity ID array and name array differs!");
        }
        final Locale locale = LocaleUtil
                .getDefault(LocaleUtil.Category.DISPLAY);
        for (int i = 0; i < jobActivityIds.length; i++) {
            long id;
            try {
                id = Long.parseLong(jobActivityIds[i]);
            } catch (final NumberFormatException e) {
                continue;
            }
            final String curJobActivity = jobActivities[i];
            final String curJobActivityNameWithParenthesis = '('
                    + curJobActivity.substring(0, 1).toLowerCase(locale)
                    + curJobActivity.substring(1) + ')';
            this.jobActivityNames.put(id, curJobActivityNameWithParenthesis);
        }


        // The weight chart stays fixed: no scaling, dragging, pinch zoom or highlighting. Touch
        // stays on, so single and double taps open the weight screen.
        LineChart weightDiagram = findViewById(R.id.chartWeightTableView);
        if (weightDiagram != null) {
            weightDiagram.setLogEnabled(false);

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


        // The third water input row is made visible here.
        final View waterInput3rdRow = this.findViewById(R.id.waterInput3rdRow);
        if (waterInput3rdRow != null) {
            waterInput3rdRow.setVisibility(View.VISIBLE);
        }
        // One swipe listener serves both the main layout and the scroll view. Only horizontal
        // swipes are enabled, and they change the day as in onSearchSwipe.
        final SwipeDetector.OnSwipeListener myOnSwipeListener = this::onSearchSwipe;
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

    /**
     * Builds the picked day, with the month counted from 0 as Calendar expects, and applies it if
     * it is selectable for the current license state. A day that only pro access could select
     * shows the pro snackbar. Any other day shows the invalid-date toast unless the activity is
     * finishing.
     */
    @Override
    public void onDateSet(final DatePickerDialog dialog, final int year, final int monthOfYear, final int dayOfMonth) {
        final boolean validDatesForFullProVersion = this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        final DateNoTime tmpDate = new DateNoTime(c.getTime());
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
        // setIntent makes onResume read the new intent's extraDisplayDate.
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the item first, so the home button opens the drawer.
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
            // Sync is offered only in the world edition or with the isGarmeRaActive preference,
            // and, like the other items, never while the drawer is open.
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
            // or when any entry is not granted.
            boolean permissionRequestFailed = grantResults.length == 0;
            for (int i = 0; !permissionRequestFailed && i < grantResults.length; i++) {
                permissionRequestFailed = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            }

            // A failure only sets the flag; the denied dialog itself comes from onResume.
            if (permissionRequestFailed) {
                this.cameraPermissionRequestFailed = true;
            } else {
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
        // A failing base restore is logged, and the activity's own values are still read, so the
        // shown day is kept.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(MainActivity.TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        this.lastNewCategoryId = savedInstanceState.getLong(
                MainActivity.KEY_LAST_NEW_CATEGORY_ID, 0);
        this.lastNewSportsCategoryId = savedInstanceState.getLong(
                MainActivity.KEY_LAST_NEW_SPORTS_CATEGORY_ID, 0);
        final long savedCurrentDate = savedInstanceState.getLong(
                MainActivity.KEY_CURRENT_DATE, 0);
        // A stored 0 means no saved day, so today is shown. Otherwise the day is restored in place
        // and marked explicit, so the intent cannot override it.
        if (savedCurrentDate == 0) {
            this.date = new DateNoTime();
        } else {
            this.date.setTime(savedCurrentDate);
            this.isDateExplicitlySet = true;
        }
    }

    /**
     * Keys of the camera explanation and denied dialogs; onClick handles them through the equal
     * GRANT_CAMERA_PERMISSION_FIRST and DIALOG_CAMERA_PERMISSION_FAILED values.
     */
    private static final long DIALOG_KEY_PERMISSION_EXPLANATION = 1065L;
    private static final long DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY = 1066L;

    /**
     * Tag of the date picker fragment.
     */
    private static final long DIALOG_KEY_DATE = 1068L;

    private static final int PERMISSION_CALLBACK_CONSTANT_CAMERA = 117;

    /**
     * Keys written by onSaveInstanceState. Their texts match the KEY_ constants read in
     * onRestoreInstanceState.
     */
    private static final String STATE_KEY_LAST_NEW_CATEGORY_ID = "lastNewCategoryId";
    private static final String STATE_KEY_LAST_NEW_SPORTS_CATEGORY_ID = "lastNewSportsCategoryId";
    private static final String STATE_KEY_CURRENT_DATE = "currentDate";

    @Override
    protected void onResume() {
        super.onResume();
        final ICcnfAppContext appContext = getAppContext();
        // The intent's display date applies only when the day was not set explicitly, the value is
        // positive, and the day is selectable for the license state. A rejected date keeps the
        // current day.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !isDateExplicitlySet) {
            final long longDate = extras.getLong("extraDisplayDate", 0);
            if (longDate > 0) {
                DateNoTime dnt = new DateNoTime(longDate);
                if (DaySummaryCalculator.isDateSelectable(dnt, appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                        FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO))) {
                    date.setTime(longDate);
                }
            }
        }
        final Date now = new Date();
        {
            final CcnfPreferences preferences = appContext.getPreferences();
            // Once per calendar day the dashboard jumps to today. The first resume on a day other
            // than the stored one resets date and marks it explicit. Because this runs after the
            // intent check, the rollover wins on that resume.
            final Date last = preferences.getLastDashboardAutoIncrementDate(this);
            if (last == null) {
                preferences.setLastDashboardAutoIncrementDate(this, now);
            } else if (!DateUtils.isToday(last.getTime())) {
                date = new DateNoTime();
                isDateExplicitlySet = true;
                preferences.setLastDashboardAutoIncrementDate(this, now);
            }
        }
        // The spinners are refilled before updateUi redraws.
        fillWaterInputSpinners();
        updateUi();
        // The world edition initialises billing here when it is not yet available.
        if (CcnfEdition.WORLD.equals(appContext.getEdition()) && !appContext.getBillingManager().isBillingAvailable()) {
            appContext.initBillingManager(this, CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(), getApplication(), true);
        }
        // While the flag stays set, every resume shows the denied dialog again.
        if (cameraPermissionRequestFailed) {
            Bundle args = new Bundle();
            args.putLong("callerKey", DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY);
            args.putString("titleString", appContext.getAppName(this, false));
            args.putString("messageString", getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
            InfoDialogFragment dlg = new InfoDialogFragment();
            dlg.setArguments(args);
            try {
                dlg.show(getSupportFragmentManager(), Long.toString(DIALOG_KEY_PERMISSION_EXPLANATION_CAMERA_DENIED_PERMANENTLY));
            } catch (RuntimeException e) {
                Log.e(MainActivity.class.getSimpleName(), "Display of permission denied dialog failed.", e);
            }
        }
        // Checks run only when no pending server sync was relaunched. The static lastCheckDate
        // limits them to once per hour across instances, and the first resume in a process always
        // runs them.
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
        // An empty search field gets the focus after layout with a delay.
        if (searchEditText != null && searchEditText.getText().length() == 0) {
            executeOnGlobalLayoutDelayed(searchEditText, 200, searchEditText::requestFocus);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The shown day is saved as milliseconds and read back in onRestoreInstanceState.
        outState.putLong(STATE_KEY_LAST_NEW_CATEGORY_ID, this.lastNewCategoryId);
        outState.putLong(STATE_KEY_LAST_NEW_SPORTS_CATEGORY_ID, this.lastNewSportsCategoryId);
        outState.putLong(STATE_KEY_CURRENT_DATE, date.getTime());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A null key or one of the listed keys reloads the unit system, energy unit and weight
        // unit, refills the spinners and redraws everything. The water list keys only refill the
        // spinners, and the last amount or last food keys only update one spinner's selection. All
        // other keys are ignored.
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

    /**
     * Opens the food browser for the shown day. The world edition starts at category 0, and the
     * others start at the last category an add screen returned. Express input depends on a fake
     * express food id above 0, and the barcode scanner is turned off in the purine edition.
     */
    public void pressedAddConsumptionButton(final View view) {
        if (isFinishing()) {
            return;
        }
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean worldVersion = CcnfEdition.WORLD.equals(edition);
        final boolean purineVersion = CcnfEdition.PURINE.equals(edition);
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraCategoryId", worldVersion ? 0L : this.lastNewCategoryId);
        intent.putExtra("extraDisplayDate", date.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput", getAppContext().getFakeExpressEnergyFoodId() > 0);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !purineVersion);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);
        intent.putExtra("extraDisplayKeyboard", true);
        addConsumptionResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * Training browser for the shown day, starting at the last returned sports category. The world
     * edition turns off recently used and user-defined items.
     */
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
        intent.putExtra("extraSupportsRecentlyUsedItems", !worldVersion);
        intent.putExtra("extraSupportsUserDefinedItems", !worldVersion);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraDisplayKeyboard", true);
        addTrainingResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * Passes the spinners' selection and the shown day to WaterInputUtil when both spinners exist.
     */
    public void pressedAddWaterButton(final View view) {
        final Spinner amountSpinner = (Spinner) findViewById(R.id.waterInputAmountSpinner);
        final Spinner foodSpinner = (Spinner) findViewById(R.id.waterInputFoodSpinner);
        if ((amountSpinner != null) && (foodSpinner != null)) {
            WaterInputUtil.INSTANCE.pressedAddWaterButton(this, date, amountSpinner, foodSpinner);
        }
    }

    /**
     * The seven-day water analysis needs the platinum, world pro or purine pro feature; the
     * classic pro feature alone does not count here. Without access, the full edition shows the
     * platinum snackbar and the other editions show the general pro snackbar.
     */
    public void pressedAddWaterRefCriteriaButton(final View view) {
        if (isFinishing()) {
            return;
        }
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

    /**
     * The add-weight screen gets no date extra, and its OK result runs the diet assistant check.
     */
    public void pressedAddWeightButton(final View view) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, AddWeightActivity.class);
        addWeightResult.launch(intent);
        cancelSnackbar();
        isDateExplicitlySet = false;
    }

    /**
     * Starts a barcode scan, handling the camera permission first. If it is granted, the scanner
     * opens. If it is missing and no rationale is needed, it is requested. If a rationale is
     * needed, an explanation dialog keyed DIALOG_KEY_PERMISSION_EXPLANATION lists each description
     * once, and its answer, routed through onClick, requests the permission.
     */
    public void pressedBarcodeButton(View view) {
        // Clearing the flag here stops the denied dialog from appearing on the next resume.
        this.cameraPermissionRequestFailed = false;

        List<AppPermission> required = new ArrayList<>(1);
        required.add(new AppPermission(Manifest.permission.CAMERA, true, R.string.permission_camera_barcode));
        List<AppPermission> missingPermissions = new ArrayList<>(1);
        for (AppPermission perm : required) {
            if ((Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm)) && (ContextCompat.checkSelfPermission(this, perm.getPermission()) != PackageManager.PERMISSION_GRANTED)) {
                missingPermissions.add(perm);
            }
        }
        if (isFinishing()) {
            return;
        }

        if (missingPermissions.isEmpty()) {
            final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
            scanBarcodeResult.launch(intent);
            cancelSnackbar();
            isDateExplicitlySet = false;
            return;
        }

        // first check if an explanation is needed
        List<AppPermission> explanationRequired = new ArrayList<>(missingPermissions.size());
        // If the rationale check throws, the press is dropped without any message.
        try {
            for (AppPermission perm : missingPermissions) {
                if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, perm)) {
                    explanationRequired.add(perm);
                }
            }
        } catch (RuntimeException e) {
            return;
        }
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
            // Every missing permission is recorded as asked, even when its text is skipped as a
            // duplicate.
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
            dlg.show(getSupportFragmentManager(), Long.toString(DIALOG_KEY_PERMISSION_EXPLANATION));
        } catch (RuntimeException e) {
            Log.e(MainActivity.class.getSimpleName(), "Display of permission explanation dialog failed.", e);
        }
    }

    /**
     * Opens the date picker on the shown day; onDateSet applies a chosen day.
     */
    public void pressedDateButton(View view) {
        cancelSnackbar();
        final Bundle args = new Bundle();
        args.putLong("currentDate", date.getTime());
        final DatePickerDialogFragment dlg = new DatePickerDialogFragment();
        dlg.setArguments(args);
        try {
            dlg.show(getSupportFragmentManager(), String.valueOf(DIALOG_KEY_DATE));
        } catch (RuntimeException e) {
            Log.e(MainActivity.class.getSimpleName(), "Display of dialog failed", e);
        }
    }

    /**
     * The energy needs text opens the day's consumption list.
     */
    public void pressedDisplayEnergyNeedsText(final View view) {
        pressedListConsumptionsButton(view);
    }

    /**
     * Each close button stores its section as hidden, so later redraws keep it hidden, and hides
     * the section immediately.
     */
    public void pressedEnergyDistributionCloseButton(View view) {
        getAppContext().getPreferences().setDashboardEnergyDistributionVisible(this, false);
        final View energyDistributionSection = findViewById(R.id.energyDistributionSection);
        if (energyDistributionSection != null) {
            energyDistributionSection.setVisibility(View.GONE);
        }
    }

    /**
     * Opens express input for the shown day without a result launcher.
     */
    public void pressedExpressButton(View view) {
        Intent intent = new Intent(MainActivity.this, AddExpressConsumptionActivity.class);
        intent.putExtra("extraDisplayDate", date.getTime());
        startActivity(intent);
        isDateExplicitlySet = false;
    }

    /**
     * Food browser for the shown day, opened at the favourites category.
     */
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
        intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_FAVORITES);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);
        startActivity(intent);
        isDateExplicitlySet = false;
    }

    /**
     * Opens the day view for the shown day through myDayOrAnalysisResult.
     */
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
        getAppContext().getPreferences().setDashboardMetricsVisible(this, false);
        final View metricsSection = findViewById(R.id.metricsSection);
        if (metricsSection != null) {
            metricsSection.setVisibility(View.GONE);
        }
    }

    /**
     * Each navigation drawer override runs the base action and then clears the date flag, so the
     * next resume may take its date from the intent.
     */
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

	@Override
	public void pressedNavDrawerImprintButton(final View aView) {
		super.pressedNavDrawerImprintButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerLogoutButton(final View aView) {
		super.pressedNavDrawerLogoutButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerMyDayButton(final View aView) {
		super.pressedNavDrawerMyDayButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerNewFoodButton(final View aView) {
		super.pressedNavDrawerNewFoodButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerNewRecipeButton(final View aView) {
		super.pressedNavDrawerNewRecipeButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerRecipeMarketButton(final View aView) {
		super.pressedNavDrawerRecipeMarketButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerRecommendedAppsButton(final View aView) {
		super.pressedNavDrawerRecommendedAppsButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerSettingsButton(final View aView) {
		super.pressedNavDrawerSettingsButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerShopButton(final View aView) {
		super.pressedNavDrawerShopButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerTermsOfServiceButton(final View aView) {
		super.pressedNavDrawerTermsOfServiceButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerUserDefinedButton(final View aView) {
		super.pressedNavDrawerUserDefinedButton(aView);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void pressedNavDrawerWeightButton(final View aView) {
		super.pressedNavDrawerWeightButton(aView);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedNextDateButton(final View aView) {
		// The day moves forward only while isInPast holds for the current license state; otherwise
		// the pro snackbar appears and the day stays unchanged.
		if (DaySummaryCalculator.isInPast(this.date.toDate(),
				this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO))) {
			final Calendar theCalendar = Calendar.getInstance();
			theCalendar.setTime(this.date.toDate());
			theCalendar.add(Calendar.DATE, 1);
			this.date = new DateNoTime(theCalendar.getTime());
			this.isDateExplicitlySet = true;
			this.updateUi();
		} else {
			this.displayProVersionWarningSnackbar();
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedNutritionCloseButton(final View aView) {
		this.getAppContext().getPreferences().setDashboardShortAnalysisVisible(this, false);
		final View theNutritionView = this.findViewById(R.id.nutritionSection);
		if (theNutritionView != null) {
			theNutritionView.setVisibility(View.GONE);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedPrevDateButton(final View aView) {
		// Moves one day back with no check here; updateEnableState hides the button from the
		// tracking start day onward.
		final Calendar theCalendar = Calendar.getInstance();
		theCalendar.setTime(this.date.toDate());
		theCalendar.add(Calendar.DATE, -1);
		this.date = new DateNoTime(theCalendar.getTime());
		this.isDateExplicitlySet = true;
		this.updateUi();
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedPrivateFoodsButton(final View aView) {
		// Food browser for the shown day, opened at the private foods category.
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		theIntent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_PRIVATE_FOODS);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRatioView(final View aView) {
		// Pro users go to the weight screen, and others go to the shop with the metrics purchase
		// source.
		if (this.getAppContext().isProVersion(this,
				FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO)) {
			this.pressedNavDrawerWeightButton(aView);
		} else {
			this.pressedNavDrawerShopButton(PurchaseSources.MAIN_METRICS);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRecentlyUsedButton(final View aView) {
		// Food browser for the shown day, opened at the recently used category.
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		theIntent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_RECENTLY_USED);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedRefCriteriaButton(final View aView) {
		// Opens the analysis for the shown day through myDayOrAnalysisResult.
		if (this.isFinishing()) {
			return;
		}
		final Intent theIntent = new Intent(this, AnalysisActivity2.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		this.myDayOrAnalysisResult.launch(theIntent);
		this.cancelSnackbar();
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedSearchButton(final View aView) {
		// Trims the search text, writes the trimmed text back if it changed, and moves focus to
		// the dummy view. An empty search opens the root category with the keyboard, except in the
		// world edition, where nothing opens. A non-empty search is passed as search text and the
		// keyboard is hidden.
		if (this.searchEditText != null) {
			final CcnfEdition theEdition = this.getAppContext().getEdition();
			final boolean isWorld = WORLD.equals(theEdition);
			final boolean isPurine = PURINE.equals(theEdition);
			final String theSearch = this.searchEditText.getText().toString();
			final String theTrimmedSearch = theSearch.trim();
			if (theTrimmedSearch.length() != theSearch.length()) {
				this.searchEditText.setText("");
				this.searchEditText.append(theTrimmedSearch);
			}
			final View theDummyView = this.findViewById(R.id.dummyView);
			if (theDummyView != null) {
				this.searchEditText.clearFocus();
				theDummyView.requestFocus();
			}
			final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
			theIntent.putExtra("extraDisplayDate", this.date.getTime());
			theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
			theIntent.putExtra("extraSearchPublicLists", false);
			theIntent.putExtra("extraSupportsExpressInput",
					this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
			theIntent.putExtra("extraSupportsFavoriteItems", true);
			theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
			theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
			theIntent.putExtra("extraSupportsUserDefinedItems", true);
			theIntent.putExtra("extraSupportsGotoParent", !isWorld);
			theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
			if (theTrimmedSearch.isEmpty()) {
				if (isWorld) {
					return;
				}
				theIntent.putExtra("extraCategoryId", 0L);
				theIntent.putExtra("extraDisplayKeyboard", true);
			} else {
				theIntent.putExtra("extraSearchText", theTrimmedSearch);
				theIntent.putExtra("extraDisplayKeyboard", false);
				KeyboardUtil.INSTANCE.hideKeyboard(this, this.searchEditText);
			}
			this.startActivity(theIntent);
			this.isDateExplicitlySet = false;
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedTodayButton(final View aView) {
		// Jumps to today and marks the day explicit, so the intent date does not override it.
		this.date = new DateNoTime();
		this.isDateExplicitlySet = true;
		this.updateUi();
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedUserDefinedButton(final View aView) {
		// Food browser for the shown day, opened at the user-defined category.
		final boolean isPurine = PURINE.equals(this.getAppContext().getEdition());
		final Intent theIntent = new Intent(this, BrowseDatabaseActivity.class);
		theIntent.putExtra("extraDisplayDate", this.date.getTime());
		theIntent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
		theIntent.putExtra("extraSearchPublicLists", false);
		theIntent.putExtra("extraSupportsExpressInput",
				this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
		theIntent.putExtra("extraSupportsFavoriteItems", true);
		theIntent.putExtra("extraSupportsBarcodeScanner", !isPurine);
		theIntent.putExtra("extraSupportsRecentlyUsedItems", true);
		theIntent.putExtra("extraSupportsUserDefinedItems", true);
		theIntent.putExtra("extraSupportsGotoParent", true);
		theIntent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_USER_DEFINED);
		theIntent.putExtra("extraSuppressDummyCategoryPurine", true);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedWaterCloseButton(final View aView) {
		this.getAppContext().getPreferences().setDashboardWaterVisible(this, false);
		final View theWaterInputSection = this.findViewById(R.id.waterInputSection);
		if (theWaterInputSection != null) {
			theWaterInputSection.setVisibility(View.GONE);
		}
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view.
	 */
	public void pressedWaterSummaryCloseButton(final View aView) {
	}


	/**
	 * This will be called from the associated layout xml file.
	 * @param aView The view
	 */
	public void pressedWeightCloseButton(final View aView) {
		this.getAppContext().getPreferences().setDashboardWeightVisible(this, false);
		final View theWeightSection = this.findViewById(R.id.weightSection);
		if (theWeightSection != null) {
			theWeightSection.setVisibility(View.GONE);
		}
	}


	/**
	 * Opens the weight activity with the weight diagram selected.
	 */
	public void pressedWeightDiagramButton() {
		// Before the weight screen opens, the stored spinner index is set to the weight entry's
		// position in the list for the current pro state. If the entry is not in the list, the
		// stored index stays as it was.
		final List<WeightDisplayProperty> theList = WeightDisplayProperty.getSortedList(
				this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO));
		final int theIndex = theList.indexOf(WeightDisplayProperty.WEIGHT);
		if (theIndex >= 0) {
			this.getAppContext().getPreferences().setWeightDiaryDisplayPropertySpinnerIndex(this, theIndex);
		}

		final Intent theIntent = new Intent(this, WeightActivity.class);
		theIntent.putExtra("extraIndex", 1);
		this.startActivity(theIntent);
		this.isDateExplicitlySet = false;
	}


	@Override
	public void serverSyncFinished(final ServerSyncResult aResult) {
		// Success and failure both refresh the dashboard and check the diet assistant; other
		// results change nothing here.
		if (ServerSyncResult.SUCCESS.equals(aResult) || ServerSyncResult.FAILURE.equals(aResult)) {
			this.fillWaterInputSpinners();
			this.updateUi();
			DietAssiSuccessCheckerUtil.checkForDietAssiSuccess(this);
		}
	}


	@Override
	protected void setDateFromLastActivity(final long aDateInMillis) {
		final DateNoTime theLastAppActivityDate = new DateNoTime(aDateInMillis);
		// isDateSelectable holds whether the last-activity date is accessible under the current
		// pro state; an inaccessible date is ignored and the current date is kept.
		final boolean isDateSelectable = DaySummaryCalculator.isDateSelectable(
				theLastAppActivityDate, this.getAppContext().isProVersion(this,
						FEATURE_FULL_PRO_CLASSIC, FEATURE_FULL_PRO_PLATINUM, FEATURE_WORLD_PRO, FEATURE_PURINE2_PRO));
		if (isDateSelectable) {
			final long oldTime = this.date.getTime();
			this.date.setTime(theLastAppActivityDate.getTime());
			this.isDateExplicitlySet = true;
			// The dashboard is redrawn only when the day actually changed.
			if (theLastAppActivityDate.getTime() != oldTime) {
				this.updateUi();
			}
		}
	}


	@Override
	protected boolean supportsBannerAds() {
		// Banner ads are turned off on this screen.
		return false;
	}


	@Override
	protected boolean supportsInterstitialAds(final InterstitialProviders aInterstitialAdProvider) {
		// Interstitial ads are allowed for one provider constant only.
		return InterstitialProviders.ADMOB.equals(aInterstitialAdProvider);
	}


	@Override
	public void updateUi() {
		// Refreshes button states, search visibility and the help card, then starts loading the
		// assistant event for the shown day.
		this.updateEnableState();
		final CcnfPreferences thePreferences = this.getAppContext().getPreferences();

		final View theSearchSection = this.findViewById(R.id.searchSection);
		if (theSearchSection != null) {
			theSearchSection.setVisibility(thePreferences.isDashboardSearchVisible(this) ? View.VISIBLE : View.GONE);
		}
		final CcnfEdition theEdition = this.getAppContext().getEdition();
		final boolean isWorld = WORLD.equals(theEdition);
		final IHelpCardManager theHelpCardManager = this.getAppContext().getHelpCardManager();
		this.displayHelpCard(theHelpCardManager == null ? null : theHelpCardManager.getHelpCard(this, this),
				R.id.helpCardSection, R.id.helpCardCloseTextView, R.id.helpCardImageView, R.id.helpCardHeadlineTextView,
				R.id.helpCardTextTextView, R.id.helpCardActionTextView);
		// The day's summaries are drawn only after this load; DietAssistantCallback receives the
		// preferences and the world flag for that.
		DietAssistantEvents.loadAssistantEventForActivity(this, this.date, new DietAssistantCallback(this, thePreferences, isWorld));
	}

}
