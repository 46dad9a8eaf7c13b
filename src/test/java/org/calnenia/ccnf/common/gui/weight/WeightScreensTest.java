/*
 * Exercises the body-weight screens under Robolectric against the started app's data access. Entry
 * tests build the add screen, type into its fields and press save, then read back today's entry
 * through getWeightByDate. The list test inserts a weight, walks the diary through its lifecycle,
 * opens the edit screen from the list's first row and hands that screen's result back to the diary
 * by hand. The chart tests insert weights and load LineData through WeightChartCalculator for the
 * diary's start and end dates, either after picking a time span in the spinner or with the span
 * the diary starts with.
 */
package org.calnenia.ccnf.common.gui.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import app.weightchart.LineChartCallback;
import app.weightchart.WeightChartCalculator;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineData;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.weight.WeightDisplayProperty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Body weights are recorded through the entry screen, which refuses an empty weight and keeps the
 * Pro-only fields closed; the diary charts them over the chosen time span.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightScreensTest {

    /**
     * One day in milliseconds, 86,400,000, used to date entries a number of days back.
     */
    private static final long DAY = 24 * 3600_000L;

    /**
     * Reads today's entry through the data access; StartedApp.call waits for the callback and
     * returns its value, which is null in the refused case below.
     */
    private static BodyWeight storedWeight(final AddWeightActivity activity, final ICcnfAppContext appContext) {
        return StartedApp.call(cb -> appContext.getDataAccess().getWeightByDate(activity, cb, new DateNoTime(), false));
    }

    @Test
    public void anEmptyWeightIsRefusedAndAWeightIsStored() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        // Metric units make the typed values kilograms and the listed value end in kg.
        appContext.getPreferences().setUnitSystemCode(RuntimeEnvironment.getApplication(), UnitSystem.METRIC.getCode());
        final AddWeightActivity activity = Robolectric.buildActivity(AddWeightActivity.class).setup().get();
        // The screen's fields are looked up only once the weight field is found.
        StartSupport.waitFor(() -> activity.findViewById(R.id.weightValueEditText) != null);
        // without Pro the muscle, water and measurement fields are closed
        assertFalse(activity.findViewById(R.id.muscleValueEditText).isEnabled());
        assertFalse(activity.findViewById(R.id.hipValueEditText1).isEnabled());

        // Saving with the weight field empty must show the error text and keep the screen open.
        activity.pressedSaveButton(null);
        final String refused = activity.getString(R.string.weight_tab1_error_weight);
        StartSupport.waitFor(() -> StartSupport.showsText(activity.getWindow().getDecorView(), refused));
        assertFalse(activity.isFinishing());
        // Nothing may have been stored for today by the refused save.
        assertNull(storedWeight(activity, appContext));

        ((EditText) activity.findViewById(R.id.weightValueEditText)).setText("81.5");
        activity.pressedSaveButton(null);
        // A valid save finishes the screen, and the read-back waits for that first.
        StartSupport.waitFor(activity::isFinishing);
        final BodyWeight stored = storedWeight(activity, appContext);
        assertEquals(81.5, stored.getWeightKg(), 0.001);
        // the Pro-only values stay unset
        assertTrue(stored.getMusclePercentage() < 0.0);
    }

    @Test
    public void aWeightAndBodyFatAreStoredAsTyped() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        appContext.getPreferences().setUnitSystemCode(RuntimeEnvironment.getApplication(), UnitSystem.METRIC.getCode());
        final AddWeightActivity activity = Robolectric.buildActivity(AddWeightActivity.class).setup().get();
        StartSupport.waitFor(() -> activity.findViewById(R.id.weightValueEditText) != null);
        ((EditText) activity.findViewById(R.id.weightValueEditText)).setText("64.1");
        ((EditText) activity.findViewById(R.id.bodyFatValueEditText)).setText("10.2");
        activity.pressedSaveButton(null);
        StartSupport.waitFor(activity::isFinishing);
        final BodyWeight stored = storedWeight(activity, appContext);
        // Both values are compared with a delta of zero, so the stored numbers must equal the
        // typed text parsed as doubles.
        assertEquals(64.1, stored.getWeightKg(), 0.0);
        assertEquals(10.2, stored.getBodyFatPercentage(), 0.0);
    }

    @Test
    public void aWeightOpenedFromTheListIsShownChangedAndListed() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        appContext.getPreferences().setUnitSystemCode(RuntimeEnvironment.getApplication(), UnitSystem.METRIC.getCode());
        // Only create runs first, so the weight is stored before the diary starts and resumes.
        final ActivityController<WeightActivity> controller = Robolectric.buildActivity(WeightActivity.class).create();
        final WeightActivity diary = controller.get();
        final BodyWeight weight = new BodyWeight();
        weight.setDate(new DateNoTime());
        weight.setWeightKg(80.0);
        weight.setBodyFatPercentage(24.0);
        // The returned ID is not used; the call only waits until the insert is done.
        StartedApp.<Long>call(cb -> appContext.getDataAccess().insertWeight(diary, cb, weight));

        // the diary's list opens the entry in the edit screen, which shows its values
        controller.start().postCreate(null).resume().visible();
        final ListView list = StartSupport.waitForView(diary, android.R.id.list);
        StartSupport.waitFor(() -> list.getChildCount() > 0);
        // Clicking the first row starts the edit screen for a result, which the shadow records
        // instead of launching.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        final ShadowActivity.IntentForResult opened = shadowOf(diary).getNextStartedActivityForResult();
        // The diary is paused and stopped as if the edit screen now covered it.
        controller.pause().stop();
        final EditWeightActivity2 edit = Robolectric.buildActivity(EditWeightActivity2.class, opened.intent).setup().get();
        // The edit screen fills its fields without blocking this test, so each text is waited for
        // before it is parsed.
        assertEquals(80.0, Double.parseDouble(StartSupport.waitForText(edit, R.id.weightValueEditText)), 0.0);
        assertEquals(24.0, Double.parseDouble(StartSupport.waitForText(edit, R.id.bodyFatValueEditText)), 0.0);
        // The date button's text is waited for too, so the entry is fully shown before it is
        // changed.
        StartSupport.waitForText(edit, R.id.dateButton);

        // changed and saved there: the app asks before it overwrites the entry of that date
        ((EditText) edit.findViewById(R.id.weightValueEditText)).setText("78.5");
        edit.findViewById(R.id.saveButton).performClick();
        // The overwrite question is found by its fragment tag once it has been added.
        StartSupport.waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("1124") != null);
        final DialogFragment overwrite = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("1124");
        ((AlertDialog) overwrite.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.waitFor(edit::isFinishing);
        // back on the diary, which gets the result and lists the new value
        controller.restart();
        shadowOf(diary).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        controller.resume();
        // The new value appears in the list with the metric unit.
        StartSupport.waitFor(() -> StartSupport.showsText(list, "78.5 kg"));
    }

    @Test
    public void theDiaryChartsTheWeightsOfTheChosenTimeSpan() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
        // Entries 0, 10 and 40 days back weigh 80, 79 and 76 kg, from 80 minus a tenth of the
        // days.
        for (final int daysAgo : new int[] {0, 10, 40}) {
            final BodyWeight weight = new BodyWeight();
            weight.setDate(new DateNoTime(System.currentTimeMillis() - daysAgo * DAY));
            weight.setWeightKg(80.0 - daysAgo / 10.0);
            StartedApp.<Long>call(cb -> appContext.getDataAccess().insertWeight(activity, cb, weight));
        }

        // Spinner positions are found from the codes array, so the test does not depend on the
        // order of the spans.
        final String[] codes = activity.getResources().getStringArray(R.array.weightSpinnerCodes);
        // Thirty days hold the entries 0 and 10 days back, two values; ninety days also hold the
        // one 40 days back, three.
        assertEquals(2, chartedWeights(activity, Arrays.asList(codes).indexOf(WeightTimeSpans.THIRTY_DAYS.getCode())));
        assertEquals(3, chartedWeights(activity, Arrays.asList(codes).indexOf(WeightTimeSpans.NINETY_DAYS.getCode())));
    }

    @Test
    public void theImperialChartShowsTheBodyFatMassInPounds() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        // Imperial units turn the chart's kilograms into pounds.
        appContext.getPreferences().setUnitSystemCode(RuntimeEnvironment.getApplication(), UnitSystem.IMPERIAL.getCode());
        final WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
        final BodyWeight weight = new BodyWeight();
        weight.setDate(new DateNoTime());
        weight.setWeightKg(80.0);
        weight.setBodyFatPercentage(25.0);
        StartedApp.<Long>call(cb -> appContext.getDataAccess().insertWeight(activity, cb, weight));

        // 20 kg of body fat are about 44.1 lb
        assertEquals(44.09, chart(activity, WeightDisplayProperty.BODY_FAT_ABS).getYMax(), 0.01);
    }

    @Test
    public void theBmiChartLeavesOutAnEntryWithoutAWeight() throws Exception {
        final ICcnfAppContext appContext = new StartedApp().appContext;
        // A height of 180 cm gives the 1.8 m the BMI is computed with.
        appContext.getPreferences().setHeightCm(RuntimeEnvironment.getApplication(), 180.0);
        final WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
        // 81 kg today; yesterday only the body fat was recorded
        for (final int daysAgo : new int[] {0, 1}) {
            final BodyWeight weight = new BodyWeight();
            weight.setDate(new DateNoTime(System.currentTimeMillis() - daysAgo * DAY));
            // Yesterday's entry gets -1.0 as its weight, so it carries only the body fat.
            weight.setWeightKg(daysAgo == 0 ? 81.0 : -1.0);
            weight.setBodyFatPercentage(20.0);
            StartedApp.<Long>call(cb -> appContext.getDataAccess().insertWeight(activity, cb, weight));
        }

        // only today's BMI, 81 / 1.8² = 25.0
        assertEquals(1, chart(activity, WeightDisplayProperty.BMI).getYValCount());
    }

    /**
     * Chooses the time span in the diary's spinner and returns how many weights its chart holds.
     */
    private static int chartedWeights(final WeightActivity activity, final int spinnerPosition) throws Exception {
        // The start date before the selection shows whether the selection below took effect.
        final DateNoTime before = activity.getStartDate();
        // the first selection after the start is the spinner's own and is skipped
        activity.onItemSelected(null, null, spinnerPosition, 0L);
        // An unchanged start date means the first call was swallowed, so the same position is
        // selected again.
        if (before.equals(activity.getStartDate())) {
            activity.onItemSelected(null, null, spinnerPosition, 0L);
        }
        // Counts the values in the weight chart for the dates now set.
        return chart(activity, WeightDisplayProperty.WEIGHT).getYValCount();
    }

    /** Loads the diary's chart of one property for the activity's time span. */
    private static LineData chart(final WeightActivity activity, final WeightDisplayProperty property)
            throws InterruptedException {
        // Carries the loaded data out of the callback, which may run on another thread.
        final AtomicReference<LineData> data = new AtomicReference<>();
        // The chart is loaded for the activity's current start and end dates, so a time span must
        // be chosen before this is called when a specific span is wanted.
        new WeightChartCalculator().loadChart(new LineChartCallback() {
            @Override
            public void onChartDataLoaded(final LineData lineData, final java.util.List<? extends LimitLine> limitLines,
                                          final EventDietAssistant event) {
                data.set(lineData);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // A failure or cancellation ends the test at once instead of leaving the wait
                // below waiting for data that never comes.
                throw new AssertionError(String.valueOf(error));
            }

            @Override
            public void onCancelled() {
                throw new AssertionError("cancelled");
            }
        }, activity, property, activity.getStartDate(), activity.getEndDate());
        // Returns once the callback has set the data.
        StartSupport.waitFor(() -> data.get() != null);
        return data.get();
    }
}
