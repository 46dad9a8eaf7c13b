/*
 * Checks ReferenceCriteriaTable and ReferenceCriteriaCalculator against a fixed profile set up in
 * profile(). The table turns weight, training energy and the preferences into reference values.
 * The calculator rates a DaySummary against those values and returns a ReferenceCriteriaState for
 * each nutrient. The day is built from the table's own values, so each rating is a known multiple
 * of its reference.
 */
package energy2;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Calendar;

import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.DaySummary;
import org.calnenia.ccnf.common.io.data.DaySummaryValueIndices;
import org.calnenia.ccnf.common.io.prefs.BasalMetabolicRateAlgorithm;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.analysis.ReferenceCriteriaState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reference values from the user's profile and the traffic lights of a day's intake against them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceCriteriaTest {

    private Application app;
    /**
     * Both fields are created again before each test by profile().
     */
    private CcnfPreferences prefs;

    @Before
    public void profile() {
        app = RuntimeEnvironment.getApplication();
        prefs = new CcnfPreferences(app, CcnfEdition.FULL);
        // a man of about 30 years, 180 cm
        prefs.setGenderCode(app, "M");
        prefs.setHeightCm(app, 180.0);
        final Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Ten days past the 30th birthday keep the age at 30 on any day the test runs.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        prefs.setUserBirthday(app, birthday);
        prefs.setBasalMetabolicRateAlgorithm(app, BasalMetabolicRateAlgorithm.HARRIS_BENEDICT_1984);
    }

    @Test
    public void basicNeedsFollowTheProfile() {
        final ReferenceCriteriaTable table = new ReferenceCriteriaTable(app, 75.0, 0.0, true, prefs);
        // The age is read from the preferences, not fixed, so the expected energy follows the age
        // the app computes.
        final int age = prefs.getUserAge(app);
        // Harris-Benedict 1984
        assertEquals(88.362 + 13.397 * 75 + 4.799 * 180 - 5.677 * age, table.getEnergy(), 0.01);
        // adult man, 25 to 50 years
        assertEquals(1500.0, table.getSodium(), 0.0);
        assertEquals(30.0, table.getFiber(), 0.0);

        // The algorithm changes on the same preferences, and a new table is built to read the new
        // energy.
        prefs.setBasalMetabolicRateAlgorithm(app, BasalMetabolicRateAlgorithm.MIFFLIN_STJEOR);
        // Mifflin-St Jeor
        assertEquals(10 * 75 + 6.25 * 180 - 5 * age + 5,
                new ReferenceCriteriaTable(app, 75.0, 0.0, true, prefs).getEnergy(), 0.01);
    }

    @Test
    public void trafficLightsOfADay() {
        final ReferenceCriteriaTable table = new ReferenceCriteriaTable(app, 75.0, 0.0, true, prefs);
        final DaySummary day = new DaySummary();
        day.setValue(DaySummaryValueIndices.INDEX_ENERGY, table.getEnergy());
        day.setValue(DaySummaryValueIndices.INDEX_PROTEIN, table.getProtein());
        // Fiber is set at half its reference, and water at 80 % of its reference.
        day.setValue(DaySummaryValueIndices.INDEX_FIBER, table.getFiber() * 0.5);
        day.setValue(DaySummaryValueIndices.INDEX_NATRIUM, 3000.0);
        day.setValue(DaySummaryValueIndices.INDEX_WATER, table.getWater() * 0.8);

        final ReferenceCriteriaCalculator calculator = new ReferenceCriteriaCalculator(app, day, 1, 75.0, 0.0, 0.0,
                0.0, prefs);
        assertEquals(ReferenceCriteriaState.GREEN, calculator.protein());
        assertEquals(ReferenceCriteriaState.RED_LOW, calculator.fiber());
        // twice the reference value of sodium
        assertEquals(ReferenceCriteriaState.RED_HIGH, calculator.sodium());
        // 80 % of the water reference is expected yellow, but 50 % of the fiber reference red.
        assertEquals(ReferenceCriteriaState.YELLOW_LOW, calculator.water());

        // energy: eaten against needed, green from -10 % to +5 %
        assertEquals(ReferenceCriteriaState.GREEN, calculator.ratioState(2000.0, 2000.0));
        // +10 % is past the green limit of +5 %. +25 % is red, and −50 % is red.
        assertEquals(ReferenceCriteriaState.YELLOW_HIGH, calculator.ratioState(2000.0, 2200.0));
        assertEquals(ReferenceCriteriaState.RED_HIGH, calculator.ratioState(2000.0, 2500.0));
        assertEquals(ReferenceCriteriaState.RED_LOW, calculator.ratioState(2000.0, 1000.0));
    }

    @Test
    public void trainingRaisesTheMacroTargets() {
        final ReferenceCriteriaTable rest = new ReferenceCriteriaTable(app, 75.0, 0.0, true, prefs);
        // The third argument carries 500 kcal of training energy.
        final ReferenceCriteriaTable training = new ReferenceCriteriaTable(app, 75.0, 500.0, true, prefs);
        // the energy target stays the basic needs; the carbs get their share of the training energy
        assertEquals(rest.getEnergy(), training.getEnergy(), 0.0);
        final double carbShare = prefs.getEnergyDistributionDefinition(app).getCarbPercentage() / 100.0;
        // The carb percentage is read from the preferences. At a share of 50 %, for example, 500 ×
        // 0.5 / 4.1 ≈ 61 g of carbs are added.
        assertEquals(rest.getCarb() + 500.0 * carbShare / 4.1, training.getCarb(), 0.01);
    }
}
