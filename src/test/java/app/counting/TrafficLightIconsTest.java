/*
 * Checks the traffic-light drawables TrafficLightIcons picks for a single food and for a list of
 * consumptions. Foods are built with only the values a case needs. Consumptions fall today at a
 * chosen hour and half past, so that a Meal's time window can select some of them. The expected
 * colour follows the energy per 100 g, unless the edition or the last flag selects another value.
 */
package app.counting;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The traffic light icons of the diary rows and of a day's consumptions.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficLightIconsTest {

    /**
     * A food with one value set and every other value left unset.
     */
    private static Food food(final FoodValueIndices index, final double valuePer100) {
        final Food food = new Food();
        food.setValue(index, valuePer100);
        return food;
    }

    /**
     * Today at the given hour and half past. The same date is passed for both date arguments.
     */
    private static Consumption consumption(final Food food, final double amount, final int hourOfDay) {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, 30);
        final DateNoMilliseconds date = new DateNoMilliseconds(cal.getTime());
        final Consumption consumption = new Consumption(amount, 100002L, date, date);
        consumption.setFood(food);
        return consumption;
    }

    @Test
    public void foodIconFollowsEnergyDensity() {
        // 40 kcal per 100 g is expected green in the full edition, and 500 kcal per 100 g red in
        // the world edition.
        assertEquals(R.drawable.bullet_ball_glass_green, TrafficLightIcons.getFoodIconResId(
                food(FoodValueIndices.INDEX_ENERGY, 40.0), false, CcnfEdition.FULL, false));
        assertEquals(R.drawable.bullet_ball_glass_red, TrafficLightIcons.getTrafficLightResId(
                food(FoodValueIndices.INDEX_ENERGY, 500.0), false, CcnfEdition.WORLD, false));
        // no energy value stored
        assertEquals(R.drawable.ic_list_grey_small, TrafficLightIcons.getFoodIconResourceId(
                new Food(), false, CcnfEdition.FULL, false));
        // Without an energy value the grey list icon is expected, whether the second flag is false
        // or true.
        assertEquals(R.drawable.ic_list_grey_small, TrafficLightIcons.getFoodIconResId(
                new Food(), true, CcnfEdition.FULL, false));
    }

    @Test
    public void purineEditionAndOxalicAcidRateTheirOwnValue() {
        final Food food = food(FoodValueIndices.INDEX_ENERGY, 40.0);
        food.setValue(FoodValueIndices.INDEX_PURINE, 500.0);
        food.setValue(FoodValueIndices.INDEX_OXALIC_ACID, 300.0);
        // The same food, at 40 kcal per 100 g, is red in the purine edition because of its purine,
        // red in the full edition when the last flag is true because of its oxalic acid, and green
        // otherwise because of its energy.
        assertEquals(R.drawable.bullet_ball_glass_red, TrafficLightIcons.getFoodIconResId(food, false, CcnfEdition.PURINE, false));
        assertEquals(R.drawable.bullet_ball_glass_red, TrafficLightIcons.getFoodIconResId(food, false, CcnfEdition.FULL, true));
        assertEquals(R.drawable.bullet_ball_glass_green, TrafficLightIcons.getFoodIconResId(food, false, CcnfEdition.FULL, false));
    }

    @Test
    public void consumptionsAreRatedTogetherAndByMeal() {
        final List<Consumption> day = new ArrayList<Consumption>();
        // breakfast: 100 g of 50 kcal per 100 g, dinner: 100 g of 850 kcal per 100 g
        day.add(consumption(food(FoodValueIndices.INDEX_ENERGY, 50.0), 100.0, 8));
        // Breakfast falls at 8:30 and dinner at 19:30.
        day.add(consumption(food(FoodValueIndices.INDEX_ENERGY, 850.0), 100.0, 19));
        // 900 kcal over 200 g is 450 kcal per 100 g
        assertEquals(R.drawable.bullet_ball_glass_red,
                TrafficLightIcons.getConsumptionsIconResId(day, null, null, CcnfEdition.FULL, false));
        final Meal breakfast = new Meal();
        breakfast.setStartTime(6 * 60);
        // The window runs from 360 to 600 minutes, so only the 8:30 consumption is in it. Its 50
        // kcal per 100 g is expected green.
        breakfast.setEndTime(10 * 60);
        assertEquals(R.drawable.bullet_ball_glass_green,
                TrafficLightIcons.getConsumptionsIconResId(day, null, breakfast, CcnfEdition.FULL, false));
        // An empty list is expected to give 0, meaning no icon.
        assertEquals(0, TrafficLightIcons.getConsumptionsIconResId(new ArrayList<Consumption>(), null, null, CcnfEdition.FULL, false));
    }
}
