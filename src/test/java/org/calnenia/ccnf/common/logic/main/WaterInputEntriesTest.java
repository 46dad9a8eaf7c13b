package org.calnenia.ccnf.common.logic.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The entries of the quick water input: the amounts in the user's unit system and the beverages,
 * each list ending with the entry that opens its configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterInputEntriesTest {

    @Test
    public void amountsAreShownInTheUnitSystem() {
        final Context context = RuntimeEnvironment.getApplication();
        final AmountWrapper metric = new AmountWrapper(context, UnitSystem.METRIC, 250.0);
        assertEquals("250.0 ml", metric.toString());
        assertEquals(250.0, metric.getAmountMl(), 0.0);
        // 10 US fluid ounces are 295.735 ml
        assertEquals("10.0 fl oz", new AmountWrapper(context, UnitSystem.US, 295.7353).toString());
        // zero or less is the configuration entry
        assertEquals(context.getString(R.string.water_input_configure_list),
                new AmountWrapper(context, UnitSystem.METRIC, -1.0).toString());
    }

    @Test
    public void beveragesKeepTheirIdAndKind() {
        final Context context = RuntimeEnvironment.getApplication();
        final Food tea = new Food();
        tea.setId(100005L, true);
        tea.setName("Tea");
        final FoodWrapper food = new FoodWrapper(context, tea, false);
        assertEquals("Tea", food.toString());
        assertEquals(100005L, food.getFoodId());
        assertFalse(food.isVirtualFood());
        assertTrue(new FoodWrapper(context, tea, true).isVirtualFood());
        assertEquals(context.getString(R.string.water_input_configure_list),
                new FoodWrapper(context, FoodWrapper.Companion.getDUMMY_FOOD(), false).toString());
    }
}
