package org.calnenia.ccnf.common.gui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The meal settings of the started app, opened from the settings: the meal for drinks is chosen from
 * the meals, the meal list shows the meals with their times, adding a meal needs Pro Platinum, and a
 * reset brings back the preset meals.
 */
@RunWith(RobolectricTestRunner.class)
public class MealPrefsActivityTest {

    private final StartedApp started = new StartedApp();
    private final CcnfPreferences prefs = started.appContext.getPreferences();

    private static Intent click(final FragmentActivity activity, final String key) {
        IndividualDailyTargetsPrefsActivityTest.prefsFragment(activity).findPreference(key).performClick();
        final Intent[] next = new Intent[1];
        // the screen asked for (a permission request of the start may come first)
        StartedApp.waitFor(key, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    @Test
    public void mealsAreListedChosenForDrinksAndReset() {
        final PrefsActivity2 settings = Robolectric.buildActivity(PrefsActivity2.class).setup().get();
        final Intent mealSettings = click(settings, "mealPreference");
        final MealPrefsActivity activity = Robolectric.buildActivity(MealPrefsActivity.class, mealSettings).setup().get();
        final List<Meal> meals = prefs.getMealConfig(started.app).getMeals();

        // drinks go to lunch from now on
        final ListPreference drinks = IndividualDailyTargetsPrefsActivityTest.prefsFragment(activity).findPreference("liquidsSpecialPreference");
        assertEquals(meals.size() + 1, drinks.getEntries().length);
        drinks.callChangeListener("1");
        assertEquals(1, prefs.getMealConfig(started.app).getLiquidsPreferMealNumber());
        assertEquals(meals.get(1).getName(), drinks.getSummary().toString());

        // the meal list: a row per meal with its name and time
        final MealListPrefsActivity list = Robolectric.buildActivity(MealListPrefsActivity.class, click(activity, "mealList")).setup().get();
        final RecyclerView rows = list.findViewById(android.R.id.list);
        StartedApp.waitFor("rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > meals.size());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        for (int i = 0; i < meals.size(); i++) {
            final RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i + 1);
            assertEquals(meals.get(i).getName(), ((TextView) row.itemView.findViewById(R.id.label)).getText().toString());
        }
        final RecyclerView.ViewHolder rest = rows.findViewHolderForAdapterPosition(meals.size());
        assertEquals(list.getString(R.string.prefs_meal_list_restofday),
                ((TextView) rest.itemView.findViewById(R.id.timeSpanLabel)).getText().toString());

        // a new meal needs Pro Platinum
        list.pressedAddButton();
        for (Intent started = shadowOf(list).getNextStartedActivity(); started != null; started = shadowOf(list).getNextStartedActivity()) {
            assertNull(started.getComponent());
        }
        assertEquals(meals.size(), prefs.getMealConfig(started.app).getMeals().size());

        // reset to the preset meals
        list.onClick(1090L, new AlertDialog.Builder(list).create(), DialogInterface.BUTTON_POSITIVE);
        final MealConfig reset = prefs.getMealConfig(started.app);
        assertEquals(MealConfig.createDefaultMealConfig(started.app).getLiquidsPreferMealNumber(), reset.getLiquidsPreferMealNumber());
    }
}
