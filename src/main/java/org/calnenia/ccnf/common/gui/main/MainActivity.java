package org.calnenia.ccnf.common.gui.main;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.p_2;

import activityresult.ActivityLauncher;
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
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.main.AmountWrapper;
import org.calnenia.ccnf.common.logic.main.FoodWrapper;

public class MainActivity extends AbstractNavDrawerActivity implements DialogClickListener, DatePickerDialog.OnDateSetListener,
        SharedPreferences.OnSharedPreferenceChangeListener, IServerSyncCallback {

    public static final int INITIAL_NUMBER_OF_WEIGHT_ENTRIES_IN_DIAGRAM = 30;
    private static final String TAG = "MainActivity";
    /**
     * One hour in milliseconds: 1000 * 3600 = 3,600,000.
     */
    private static final long MIN_CHECK_DELAY = 1000L * 3600L; // once an hour
    /**
     * Three days of the hourly delay: 3 * 24 * 3,600,000 ms = 259,200,000 ms.
     */
    private static final long MIN_LICENSE_HISTORY_CHECK_DELAY = 3L * 24L * MIN_CHECK_DELAY; // every third day
    private static final int NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE = 3;
    private static final int NBR_OF_DAYS_USAGE_BEFORE_ASK_FOR_VOTE_PURINE = 8;
    private static final int NBR_OF_DAYS_UPDATE_BEFORE_ASK_FOR_VOTE = 29;
    private static final int NBR_OF_DAYS_4_LICENSE_EXPIRATION_NOTIFICATION_ONLINE = 5;
    private static final int NBR_OF_DAYS_4_LICENSE_EXPIRATION_NOTIFICATION_OFFLINE = 8;
    private static final String KEY_LAST_NEW_CATEGORY_ID = "lastNewCategoryId";
    private static final String KEY_LAST_NEW_SPORTS_CATEGORY_ID = "lastNewSportsCategoryId";
    private static final String KEY_DATE = "currentDate";
    private static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();
    /**
     * Static, so it is shared by every instance of this activity in the process rather than reset
     * per instance.
     */
    private static Date lastCheckDate;

    private final NutritionSummarizer daySummaryCalc = new NutritionSummarizer();
    private ShortDateWithDayOfWeekFormat dateFormat;
    private DateNoTime date = new DateNoTime();
    private boolean isDateExplicitlySet;
    private WeightUnit weightUnit;
    private UnitSystem prefsUnitSystem;
    private EnergyUnit prefsEnergyUnit;
    private BodyWeight bodyWeight;
    private EditText searchEditText;
    private final p_2 jobActivityNames = new p_2();
    private final List<AmountWrapper> amountWrappers = new ArrayList<>();
    private final List<FoodWrapper> foodWrappers = new ArrayList<>();
    private long lastNewCategoryId;
    private long lastNewSportsCategoryId;
    public ActivityLauncher prefsResult;
    private ActivityLauncher addWeightResult;
    private ActivityLauncher addTrainingResult;
    private ActivityLauncher addConsumptionResult;
    private ActivityLauncher scanBarcodeResult;
    private boolean cameraPermissionRequestFailed;

    private void displayEnergyValue(int textViewRid, String rDAPercent,
                                    double energyKcal) {
        // Negative energy is clamped to zero before conversion, so this overload never shows a
        // sign; for example -120 kcal is displayed as 0.
        energyKcal = Math.max(energyKcal, 0);

        // Input is always taken as kcal and converted to the unit chosen in the preferences.
        double energyConverted = UnitConverter.convertEnergy(energyKcal, EnergyUnit.KCAL, this.prefsEnergyUnit);
        String referenceIntakeText = DecimalUtils.formatClamped(energyConverted, 0, false);
        TextView padTextView = findViewById(textViewRid);
        // findViewById returns null when the layout lacks this id, so the text is only set if the
        // view exists.
        if (padTextView != null) {
            padTextView.setText(referenceIntakeText);
        }

    }

    private void displayEnergyValue(int textViewRid, int measurementUnitRid,
                                    int drawableRid, double value, int mmlId) {
        String condition = "";
        // A negative value is shown by magnitude, with the minus prefix only when that magnitude
        // is at least 0.5; for example -0.3 is shown without the prefix and -0.7 with it.
        if (value < 0.0) {
            value = -value;
            if (value >= 0.5) {
                condition = getString(org.calnenia.ccnf.common.R.string.refcriteria_minus);
            }
        }
        // Converted after the sign is removed, so the unit conversion only ever sees a
        // non-negative value.
        double energyConverted = UnitConverter.convertEnergy(value, EnergyUnit.KCAL, this.prefsEnergyUnit);
        String formattedValue = condition + DecimalUtils.formatClamped(energyConverted, 0, false);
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
            imageView.setImageResource(mmlId);
        }
    }

    private void displayDate(int viewRid) {
        String dateText = DateFormatUtil.formatDateVerbose(this, dateFormat, date);
        Button button = findViewById(viewRid);
        if (button != null) {
            button.setText(dateText);
        }
    }

    private void displayEnergyAndNutritionSummary(final IDataAccessCallback<Void> serverSyncCallback,
                                                  final EventDietAssistant eventDietAssi) {
        // The weight for the current date is loaded asynchronously, and the summary is shown from
        // the callback, which also receives the server sync callback, the diet assistant event and
        // these preferences.
        final CcnfPreferences prefs = getAppContext().getPreferences();
        final MainActivity$4 cb = new MainActivity$4(this, serverSyncCallback, eventDietAssi, prefs);
        BodyWeightLoader.getWeightByDate(this, getAppContext().getDataAccess(), cb, this.date, false);
    }

}
