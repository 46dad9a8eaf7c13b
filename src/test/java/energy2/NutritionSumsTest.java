/*
 * Checks the nutrient sums that NutritionSummarizer forms over lists of consumptions, and the
 * extra energy of job activities. The consumptions use one bread food eaten on today or yesterday.
 * The sums are energy, carbs, protein and eaten grams, and the expected numbers are traced in the
 * comments beside the assertions. The job-activity tests build the energy either per day through
 * EnergyRates or as a statistics summary through JobActivityEnergy. The summary path first starts
 * the app and creates a WeightActivity.
 */
package energy2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import activity.EnergyRates;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.weight.WeightActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.data.JobActivityStatisticsSummary;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Nutrient sums of diary entries per day and their average over a time span, and the energy of the job
 * activities of the span.
 */
@RunWith(RobolectricTestRunner.class)
public class NutritionSumsTest {

    /**
     * Per 100 g: 250 kcal, 50 g carbs and 8 g protein.
     */
    private static Food bread() {
        final Food food = new Food();
        food.setValue(FoodValueIndices.INDEX_ENERGY, 250.0);
        food.setValue(FoodValueIndices.INDEX_CARB, 50.0);
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 8.0);
        return food;
    }

    /**
     * The calendar day that lies daysAgo days before now.
     */
    private static DateNoTime day(final int daysAgo) {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new DateNoTime(cal.getTime());
    }

    private static Consumption eaten(final Food food, final double grams, final DateNoTime day, final int hour) {
        // The time value of the day plus the hour in milliseconds. For example, hour 8 adds 28 800
        // 000 ms.
        final DateNoMilliseconds date = new DateNoMilliseconds(day.getTime() + hour * 3600_000L);
        final Consumption consumption = new Consumption(grams, 100001L, date, date);
        consumption.setFood(food);
        return consumption;
    }

    @Test
    public void sumsPerDayAndAverageOverTheSpan() {
        final Food bread = bread();
        final List<Consumption> dayOne = Arrays.asList(eaten(bread, 200.0, day(1), 8), eaten(bread, 100.0, day(1), 19));
        final List<Consumption> dayTwo = Arrays.asList(eaten(bread, 100.0, day(0), 12));
        final NutritionSummarizer summarizer = new NutritionSummarizer();

        // Day one has 200 g plus 100 g, giving 3 × 250 = 750 kcal. Day two has 100 g, giving 250
        // kcal.
        final double energyOne = summarizer.computeDisplayValue(DisplayProperty.ENERGY, dayOne, WwPointsSystem.PROPOINTS,
                false, false);
        final double energyTwo = summarizer.computeDisplayValue(DisplayProperty.ENERGY, dayTwo, WwPointsSystem.PROPOINTS,
                false, false);
        assertEquals(750.0, energyOne, 1e-9);
        assertEquals(250.0, energyTwo, 1e-9);

        // The span holds 400 g of bread in all.
        final List<Consumption> span = new ArrayList<>(dayOne);
        span.addAll(dayTwo);
        final double total = summarizer.computeDisplayValue(DisplayProperty.ENERGY, span, WwPointsSystem.PROPOINTS,
                false, false);
        assertEquals(1000.0, total, 1e-9);
        // average per day of the two days
        assertEquals(500.0, total / 2, 1e-9);

        // 400 g gives 4 × 50 g = 200 g of carbs and 4 × 8 g = 32 g of protein.
        assertEquals(200.0, summarizer.computeDisplayValue(DisplayProperty.CARB, span, WwPointsSystem.PROPOINTS,
                false, false), 1e-9);
        assertEquals(32.0, summarizer.computeDisplayValue(DisplayProperty.PROTEIN, span, WwPointsSystem.PROPOINTS,
                false, false), 1e-9);
        // the eaten amount in grams
        assertEquals(400.0, summarizer.computeDisplayValue(DisplayProperty.WEIGHT_VOLUME, span,
                WwPointsSystem.PROPOINTS, false, false), 1e-9);
    }

    @Test
    public void aConsumptionWithoutFoodIsLeftOut() {
        // Built like the other entries, then stripped of its food.
        final Consumption withoutFood = eaten(bread(), 100.0, day(0), 9);
        withoutFood.setFood(null);
        final List<Consumption> span = Arrays.asList(eaten(bread(), 200.0, day(0), 8), withoutFood);
        final NutritionSummarizer summarizer = new NutritionSummarizer();
        // Only the 200 g with food count: 2 × 250 = 500 kcal.
        assertEquals(500.0, summarizer.computeDisplayValue(DisplayProperty.ENERGY, span, WwPointsSystem.PROPOINTS,
                false, false), 1e-9);
    }

    @Test
    public void jobActivitiesOfOneDayCountOnce() {
        // Starts the app before the activity is created.
        new StartedApp();
        // The created WeightActivity serves as the context for the summary.
        final WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).create().get();
        final JobActivity sitting = new JobActivity(JobActivityRate.SITTING.getId(), day(0));
        final JobActivity again = new JobActivity(JobActivityRate.SITTING.getId(), day(0));
        // The start and end of the span are both today. The weight map is empty, and 75 kg is
        // passed.
        final JobActivityStatisticsSummary summary = JobActivityEnergy.buildStatisticsSummary(activity, 75.0, day(0),
                day(0), new HashMap<>(), Arrays.asList(sitting, again));
        // 0.5 MET more for 8 hours at 75 kg, once for the day
        assertEquals(300.0, summary.getEnergy(), 1e-9);
        // Two sitting entries on the same day still give one day and one day's energy.
        assertEquals(1, summary.getDays());
    }

    @Test
    public void jobActivityEnergyOfTheSpan() {
        final JobActivity sitting = new JobActivity(JobActivityRate.SITTING.getId(), day(1));
        final JobActivity manual = new JobActivity(JobActivityRate.MANUAL_LABOR.getId(), day(0));
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(80.0);
        weight.setDate(day(1));
        final Map<DateNoTime, BodyWeight> weights = new HashMap<>();
        // Only yesterday has a stored weight.
        weights.put(day(1), weight);

        // Yesterday is sitting at 80 kg: 0.5 × 80 × 8 = 320. Today is manual labour with no stored
        // weight, expected at 1.45 × 75 × 8 = 870.
        final Map<DateNoTime, Double> energy = EnergyRates.computeEnergyPerDay(Arrays.asList(sitting, manual), weights);
        // 0.5 MET more for 8 hours at 80 kg
        assertEquals(320.0, energy.get(day(1)), 1e-9);
        // no weight stored that day: 75 kg
        assertEquals(1.45 * 75.0 * 8.0, energy.get(day(0)), 1e-9);
    }
}
