/*
 * Calls the static methods of DietAssiCalculator directly, with fixed numbers: the plans offered
 * for losing 5 kg from 2000 kcal a day, one plan for a chosen daily energy, and the icon that
 * rates a running plan's target date against a fresh estimate. Expected target dates are built
 * with daysFrom from today, so they follow the calendar.
 */
package org.calnenia.ccnf.common.gui.diet;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plans that the diet assistant offers for a target weight, and how a running plan is rated.
 */
@RunWith(RobolectricTestRunner.class)
public class DietAssiCalculatorTest {

    /**
     * Adds days through Calendar.DAY_OF_YEAR, which rolls over into the next year, so 140 days
     * from late in a year lands in the following one.
     */
    private static DateNoTime daysFrom(final DateNoTime date, final int days) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date.toDate());
        cal.add(Calendar.DAY_OF_YEAR, days);
        return new DateNoTime(cal.getTime());
    }

    @Test
    public void plansToLoseFiveKilos() {
        final DateNoTime start = new DateNoTime();
        // The arguments are a weight change of -5.0 kg, 2000 kcal a day and today as the start.
        final List<DietVariant> variants = DietAssiCalculator.generateVariants(UnitSystem.METRIC, -5.0, 2000, start);
        assertEquals(4, variants.size());

        // 0.25 kg a week: 250 kcal a day less, 140 days
        assertEquals(-0.25, variants.get(0).getWeightDiff(), 0.0);
        // 2000 − 250 = 1750, and 5 kg at 0.25 kg a week takes 20 weeks, which is 140 days. That
        // makes 1750 kcal a week per 0.25 kg, so 7000 kcal per kg.
        assertEquals(1750, variants.get(0).getBasicEnergyNeeds());
        assertEquals(daysFrom(start, 140), variants.get(0).getTargetDate());
        assertEquals(DietVariantRecommendation.NONE, variants.get(0).getRecommendation());

        // 0.5 kg a week is the recommended plan
        assertEquals(1500, variants.get(1).getBasicEnergyNeeds());
        // 2000 − 500 = 1500; 5 kg at 0.5 kg a week takes 10 weeks, which is 70 days.
        assertEquals(daysFrom(start, 70), variants.get(1).getTargetDate());
        assertEquals(DietVariantRecommendation.POSITIVE, variants.get(1).getRecommendation());

        // 1 kg a week leaves less than 1200 kcal a day
        assertEquals(1000, variants.get(3).getBasicEnergyNeeds());
        assertEquals(DietVariantRecommendation.NEGATIVE, variants.get(3).getRecommendation());
    }

    @Test
    public void planOfOwnEnergy() {
        final DateNoTime start = new DateNoTime();
        // 1800 instead of 2000 kcal a day: 0.2 kg a week, 2 kg in 70 days
        final DietVariant variant = DietAssiCalculator.generateVariant(-2.0, 1800, 2000, start);
        // 200 kcal less a day is 1400 kcal a week, which at 7000 kcal per kg is 0.2 kg; 2 kg then
        // takes 10 weeks, or 70 days.
        assertEquals(-200, variant.getKcalDiff());
        assertEquals(-0.2, variant.getWeightDiff(), 1e-9);
        assertEquals(daysFrom(start, 70), variant.getTargetDate());
        // less than 800 kcal a day is no plan at all
        assertEquals(null, DietAssiCalculator.generateVariant(-2.0, 700, 2000, start));
    }

    @Test
    public void runningPlanIsRatedAgainstItsTargetDate() {
        final DateNoTime start = new DateNoTime();
        final EventDietAssistant event = new EventDietAssistant();
        event.setDate(start);
        event.setRunState(DietAssistantRunStates.ACTIVE_REGULAR);
        // The plan aims at day 100. The estimates below are 8, 15 and 25 days later, and they give
        // a check, a yellow arrow and a red arrow. This test leaves open where the limits between
        // those points lie.
        event.setTargetDate(daysFrom(start, 100));

        final DietVariant onTrack = new DietVariant();
        onTrack.setTargetDate(daysFrom(start, 108));
        assertEquals(R.drawable.check, DietAssiCalculator.calcTargetDateStateIcon(event, onTrack));

        final DietVariant late = new DietVariant();
        late.setTargetDate(daysFrom(start, 115));
        assertEquals(R.drawable.arrow_up_small_yellow, DietAssiCalculator.calcTargetDateStateIcon(event, late));

        final DietVariant muchLater = new DietVariant();
        muchLater.setTargetDate(daysFrom(start, 125));
        assertEquals(R.drawable.arrow_up_huge_red, DietAssiCalculator.calcTargetDateStateIcon(event, muchLater));
    }
}
