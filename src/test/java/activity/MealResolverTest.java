/*
 * Robolectric tests of MealResolver and MealConfig over real preferences of the full edition. Each
 * test starts from the default meal configuration that defaultMeals stores, then reads it back
 * from the preferences. The ordering and preset tests store changes again and check what a later
 * read returns. Meal times are minutes after midnight, built from whole hours by the meal helper.
 */
package activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;
import java.util.Date;

import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The meal list: overlapping times, its order, and the meal that new diary entries get.
 */
@RunWith(RobolectricTestRunner.class)
public class MealResolverTest {

    private Application app;
    private CcnfPreferences prefs;

    @Before
    public void defaultMeals() {
        app = RuntimeEnvironment.getApplication();
        prefs = new CcnfPreferences(app, CcnfEdition.FULL);
        prefs.setMealConfig(app, MealConfig.createDefaultMealConfig(app));
    }

    /**
     * Start hour 9 and end hour 12 give 540 and 720 minutes.
     */
    private static Meal meal(final String name, final int startHour, final int endHour) {
        final Meal meal = new Meal();
        meal.setName(name);
        meal.setStartTime(startHour * 60);
        meal.setEndTime(endHour * 60);
        return meal;
    }

    @Test
    public void overlappingTimesCollide() {
        final MealConfig config = prefs.getMealConfig(app);
        // breakfast 5 to 10, lunch 11 to 14, dinner 17 to 22, drinks 22 to 23, snacks without times
        assertEquals(5, config.getMeals().size());
        final Meal brunch = meal("Brunch", 9, 12);
        // Brunch from 9 to 12 overlaps both breakfast (5 to 10) and lunch (11 to 14). The meal
        // reported is breakfast, whose start is 300 minutes. Tea from 15 to 16 lies in the gap
        // between lunch and dinner, so nothing collides.
        assertEquals("lunch or breakfast", 5 * 60, MealResolver.findCollidingMeal(config.getMeals(), brunch, -1)
                .getStartTime());
        assertNull(MealResolver.findCollidingMeal(config.getMeals(), meal("Tea", 15, 16), -1));
        // a meal does not collide with itself
        assertNull(MealResolver.findCollision(config.getMeals(), config.getMeals().get(1), 1));
        // Index 4 is the snack meal without times, the fifth default.
        assertTrue(MealResolver.isRestOfDay(config.getMeals().get(4)));
        assertFalse(MealResolver.hasConflict(config.getMeals(), config.getMeals().get(0), 0));
    }

    @Test
    public void newMealIsSortedAndTheMealForDrinksStays() {
        final MealConfig config = prefs.getMealConfig(app);
        final Meal drinks = config.getMeals().get(config.getLiquidsPreferMealNumber());
        config.getMeals().add(meal("Tea", 15, 16));
        // After the times are recomputed the config reports unsaved changes. After it is stored
        // and read back it no longer does.
        config.calcDbTimesOfAllMeals();
        assertTrue(MealResolver.needsSave(config));
        prefs.setMealConfig(app, config);

        final MealConfig stored = prefs.getMealConfig(app);
        // Tea went in last but reads back at index 2, between lunch (11) and dinner (17), so
        // storing orders meals by start time.
        assertEquals("Tea", stored.getMeals().get(2).getName());
        // the rest of the day stays last
        assertTrue(MealResolver.isRestOfDay(stored.getMeals().get(5)));
        // Whatever meal the drinks number pointed at before the insert is still the one it points
        // at, though that meal moved one place later.
        assertEquals(drinks, stored.getMeals().get(stored.getLiquidsPreferMealNumber()));
        assertFalse(MealResolver.needsSave(stored));
    }

    @Test
    public void snacksGetAGapOutsideALongerMeal() {
        final MealConfig config = new MealConfig();
        // lunch lies inside the day from 6 to 20, so the free hours are 0 to 6 and 20 to 24
        config.getMeals().add(meal("Day", 6, 20));
        config.getMeals().add(meal("Lunch", 12, 13));
        // Start and end 0 mean the snacks meal has no times of its own.
        final Meal snacks = meal("Snacks", 0, 0);
        config.getMeals().add(snacks);
        config.calcDbTimesOfAllMeals();
        final Calendar snackTime = Calendar.getInstance();
        snackTime.setTime(snacks.adjustDateForMeal(new Date()));
        assertEquals(3, snackTime.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void newEntriesGetTheMealOfTheirTime() {
        final MealConfig config = prefs.getMealConfig(app);
        config.setPreset(MealPresets.ON_MEALS);
        prefs.setMealConfig(app, config);
        final Calendar now = Calendar.getInstance();
        // The expected meal comes from the same config for the same moment, so the test passes at
        // any time of day.
        final Meal expected = config.getMatchingMeal(now.getTime());
        assertEquals(expected, MealResolver.resolveMeal(app, prefs, false));
        // drinks go to the meal for drinks
        assertEquals(config.getMeals().get(config.getLiquidsPreferMealNumber()),
                MealResolver.resolveMeal(app, prefs, true));
        // trainings get no meal unless the settings say so
        assertNull(MealResolver.getNextMeal(app, prefs, null));

        // With the preset OFF, new entries get no meal at all.
        config.setPreset(MealPresets.OFF);
        prefs.setMealConfig(app, config);
        assertNull(MealResolver.resolveMeal(app, prefs, false));
    }
}
