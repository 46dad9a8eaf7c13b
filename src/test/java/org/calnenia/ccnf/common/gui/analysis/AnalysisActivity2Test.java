/*
 * Runs the analysis screen over a seven-day span ending today, against a diary of one food eaten
 * on two days and a stored body profile. It checks the summed values, the per-day average on the
 * details page and its energy rating, and the energy split against the target split after
 * switching to that tab. It also checks that a range picked while seven days are shown is saved as
 * a user-defined range with midnight start and end.
 */
package org.calnenia.ccnf.common.gui.analysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Calendar;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.StatisticsSummary;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;
import org.calnenia.ccnf.common.io.prefs.TimeSpanConfig;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.analysis.AnalysisDetails;

/**
 * The analysis of the started app over seven days of a diary: the nutrients are summed over the days
 * with entries and shown per day, the energy is rated against the needs, and the energy distribution
 * is shown against the target split of the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisActivity2Test {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly started
     * app and database.
     */
    private final StartedApp started = new StartedApp();

    /** Enters a food (per 100 g: 250 kcal, 30 g carbs, 10 g protein) eaten 300 g yesterday and 100 g today. */
    public static void diary(final StartedApp started) {
        // Gender, height, age and units give the analysis a profile to compute the energy needs
        // from.
        final CcnfPreferences prefs = started.appContext.getPreferences();
        prefs.setGenderCode(started.app, "M");
        prefs.setHeightCm(started.app, 180.0);
        final Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        prefs.setUserBirthday(started.app, birthday);
        prefs.setUnitSystemCode(started.app, UnitSystem.METRIC.getCode());
        final ICcnfDataAccess access = started.appContext.getDataAccess();
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName("Oat porridge");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 250.0);
        food.setValue(FoodValueIndices.INDEX_CARB, 30.0);
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 10.0);
        // call waits until the insert is delivered, so the food exists before the consumptions
        // refer to its id.
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));
        final long today = new DateNoTime().getTime();
        // today is midnight of the current day; 12 hours back and 12 hours forward put the entries
        // at noon, well inside yesterday and today.
        final DateNoMilliseconds yesterdayNoon = new DateNoMilliseconds(today - 12 * 3600_000L);
        final DateNoMilliseconds todayNoon = new DateNoMilliseconds(today + 12 * 3600_000L);
        // 300 g at 250 kcal per 100 g is 750 kcal and 30 g protein. Today's 100 g adds 250 kcal
        // and 10 g, making 1000 kcal and 40 g.
        StartedApp.<Long>call(cb -> access.insertConsumption(null, cb, new Consumption(300.0, food.getId(), yesterdayNoon, yesterdayNoon)));
        StartedApp.<Long>call(cb -> access.insertConsumption(null, cb, new Consumption(100.0, food.getId(), todayNoon, todayNoon)));
    }

    /** Opens the analysis of the seven days up to today and returns what it computed. */
    public static AnalysisDetails open(final StartedApp started, final AnalysisActivity2[] opened) {
        final Intent intent = new Intent(started.app, AnalysisActivity2.class)
                .putExtra("extraDisplayDate", new DateNoTime().getTime())
                .putExtra("extraAnalysisTimeSpan", AnalysisTimeSpans.SEVEN_DAYS);
        final AnalysisActivity2 activity = Robolectric.buildActivity(AnalysisActivity2.class, intent).setup().get();
        final AnalysisDetails[] seen = new AnalysisDetails[1];
        // The listener is registered before loadReport so it sees the computed details. The
        // activity goes back through the one-element array because the details are the return
        // value.
        activity.addChartListener(details -> seen[0] = details);
        activity.loadReport();
        StartedApp.waitFor("analysis", () -> seen[0] != null);
        opened[0] = activity;
        return seen[0];
    }

    private static String text(final AnalysisActivity2 activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sevenDaysOfTheDiaryAreSummedAveragedAndRated() {
        diary(started);
        // Target split of 50 % carbs and 20 % protein, checked against the target fields at the
        // end.
        started.appContext.getPreferences().setEnergyDistributionDefinition(started.app, new EnergyDistributionDefinition(50, 20, 30));
        final AnalysisActivity2[] opened = new AnalysisActivity2[1];
        final AnalysisDetails details = open(started, opened);
        final AnalysisActivity2 activity = opened[0];

        assertEquals(7, details.getNumberOfDaysShould());
        final StatisticsSummary sum = (StatisticsSummary) details.getDaySummary();
        // Only yesterday and today have entries, so 2 of the 7 days count.
        assertEquals(2, sum.getDays());
        assertEquals(1000.0, sum.getValue(DaySummaryValueIndices.INDEX_ENERGY), 1e-6);
        assertEquals(40.0, sum.getValue(DaySummaryValueIndices.INDEX_PROTEIN), 1e-6);

        // the details page: the average of the two days with entries, far below the needs
        assertEquals(activity.getString(R.string.refcriteria_header_current_per_day), text(activity, R.id.headerCurrentTextView));
        // 1000 kcal over the 2 days with entries, not over all 7, gives 500.0.
        assertEquals("500.0", text(activity, R.id.consumptionEnergyTableTextView));
        // The state icon is matched by the drawable resource it was created from.
        assertEquals(ReferenceCriteriaState.RED_LOW.getResourceId(),
                shadowOf(((ImageView) activity.findViewById(R.id.remainingEnergyStateIcon)).getDrawable()).getCreatedFromResId());

        // the energy distribution page (its tab opened): 30 g carbs and 10 g protein give 75 % and 25 %, against 50 % and 20 %
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // setCurrentItem above switches to the third page; its fragment must be resumed before a
        // new report can fill its fields.
        StartedApp.waitFor("page", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(page -> page instanceof AnalysisEnergyDistributionFragment && page.isResumed()));
        final AnalysisDetails[] again = new AnalysisDetails[1];
        activity.addChartListener(shown -> again[0] = shown);
        activity.loadReport();
        StartedApp.waitFor("energy distribution", () -> again[0] != null);
        // The shares use the totals eaten, 120 g carbs and 40 g protein, which keep the food's 3 :
        // 1 ratio.
        assertEquals("75.0", text(activity, R.id.distributionCarbEditText));
        assertEquals("25.0", text(activity, R.id.distributionProteinEditText));
        assertEquals("50.0", text(activity, R.id.distributionCarbTargetEditText));
        assertEquals("20.0", text(activity, R.id.distributionProteinTargetEditText));
    }

    @Test
    public void rangePickedWhileSevenDaysAreShownIsKeptAsOwnRange() {
        diary(started);
        final AnalysisActivity2[] opened = new AnalysisActivity2[1];
        open(started, opened);
        final AnalysisActivity2 activity = opened[0];

        // ten days ending the day before yesterday, picked with the range picker
        final Calendar end = Calendar.getInstance();
        // The end is two days back and the start nine days before it: ten days inclusive, all
        // before the diary entries.
        end.add(Calendar.DAY_OF_MONTH, -2);
        final Calendar start = (Calendar) end.clone();
        start.add(Calendar.DAY_OF_MONTH, -9);
        // The picked range replaces the seven-day span on screen and is saved to the preferences.
        activity.onDateRangeSelected(start, end);

        final TimeSpanConfig saved = started.appContext.getPreferences().getAnalysisTimeSpanConfig(activity);
        assertEquals(AnalysisTimeSpans.USER_DEFINED.getCode(), saved.getTimeSpanCode());
        // start and end carry the current time of day; the saved values are the midnights of those
        // days.
        assertEquals(new DateNoTime(start.getTime()).getTime(), saved.getStartDateLong());
        assertEquals(new DateNoTime(end.getTime()).getTime(), saved.getEndDateLong());
    }
}
