/*
 * Tests the food display screen on a food that the test inserts with a 45 g regular serving. texts
 * walks a view tree and collects the text of every TextView in it, and shows checks whether any of
 * those texts contains a given part. The test waits until the name and energy appear on the first
 * page. It then switches the pager to the portions page, and portionsList waits for that
 * fragment's list to fill. Each row is rendered through the adapter and its texts are searched for
 * the serving's name and energy.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The food screen of the started app shows a food's nutrient values and its portions. */
@RunWith(RobolectricTestRunner.class)
public class DisplayFoodActivity2Test {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();

    /**
     * Walks depth first and adds text in tree order; a view that is a TextView is read and then
     * searched for children as well.
     */
    static void texts(final View view, final List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    static boolean shows(final View root, final String part) {
        final List<String> all = new ArrayList<>();
        texts(root, all);
        // Matches substrings, so "219" is also found inside a longer text such as a value with its
        // unit.
        return all.stream().anyMatch(t -> t.contains(part));
    }

    private static ListView portionsList(final DisplayFoodActivity2 activity) {
        // A one-element array, because the lambda below cannot assign a local variable; the last
        // matching fragment's list is kept.
        final ListView[] list = new ListView[1];
        StartedApp.waitFor("portions list", () -> {
            for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DisplayPortionsFragment && fragment.getView() != null) {
                    list[0] = fragment.getView().findViewById(android.R.id.list);
                }
            }
            // The wait ends only once the list has an adapter with at least one row, since the
            // portions load after the page appears.
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        });
        return list[0];
    }

    @Test
    public void valuesAndPortionsAreShown() {
        final ICcnfDataAccess access = started.appContext.getDataAccess();
        final Food food = new Food();
        food.setId(started.db.getNextFreeFoodId(), true);
        food.setName("Rye bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 219.0);
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 6.8);
        StartedApp.<Boolean>call(cb -> access.insertFood(null, cb, food, null, false));
        final Portion slice = new Portion();
        slice.setFoodId(food.getId());
        // Factor 1.0 of a regular serving weighing 45 g; the expected row energy is derived from
        // this weight.
        slice.setPortionFactor(1.0);
        slice.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
        slice.setWeightOrVolume(45.0);
        StartedApp.<Long>call(cb -> access.insertPortion(null, cb, slice));

        final DisplayFoodActivity2 activity = Robolectric.buildActivity(DisplayFoodActivity2.class,
                new Intent(started.app, DisplayFoodActivity2.class).putExtra("extraFoodId", food.getId())).setup().get();
        final View root = activity.getWindow().getDecorView();
        // Name and energy load asynchronously, so the test polls the whole window until both
        // appear.
        StartedApp.waitFor("food shown", () -> shows(root, "Rye bread") && shows(root, "219"));
        // The activity holds exactly the one portion inserted above.
        assertEquals(1, activity.portions.size());

        // the portions page lists the serving with its energy: 45 g of 219 kcal per 100 g
        activity.pager.setCurrentItem(1, false);
        final ListView list = portionsList(activity);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter with no recycled view, so its texts can be
            // read even if it is not laid out on screen.
            texts(list.getAdapter().getView(i, null, list), rows);
        }
        // 45 g × 219 kcal / 100 g = 98.55 kcal, expected as 99; the rows are printed in the
        // message when the check fails.
        assertTrue(rows.toString(), rows.contains("Regular serving") && rows.stream().anyMatch(t -> t.contains("99 kcal")));
    }
}
