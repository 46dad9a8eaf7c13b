/*
 * Presses the water buttons of the dashboard and of My Day and checks the consumptions stored per
 * day through the Diary fixture. The first test puts a beverage of its own into the preferences
 * before opening My Day. The second runs the first start through StartSupport.firstStart, stores
 * water today and on the day before, and then starts the app again from the launcher intent. In
 * that second start it checks that the offline database file's modification time stays the same.
 * The beverages helper waits until the food spinner is filled on either screen.
 */
package org.calnenia.ccnf.common.gui.myday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.app.gui.main.InitActivity;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.gui.main.water.AmountListConfigActivity;
import org.calnenia.ccnf.common.gui.main.water.FoodListConfigActivity;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.database.CcnfEncryptedOfflineDatabaseHelper;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.FoodOrRecipeId;
import org.calnenia.ccnf.common.logic.main.AmountWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The water input of My Day: the water button adds the chosen amount of the chosen beverage to the
 * day's entry of that beverage. Choosing other entries and configuring the lists are Pro features.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterInputTest {

    /**
     * Each test method gets a new instance and so its own Diary.
     */
    private final Diary diary = new Diary();

    @Test
    public void theWaterButtonAddsItsAmountToTheDay() {
        // The default list names beverages of the predefined food database, which the app copies on
        // its first start (not run here): the list holds a beverage of the user's own instead, as the
        // list configuration stores it.
        final long waterId = diary.food("Herbal tea", 1.0);
        // A one-item list, so the configured beverage is the only own entry the spinner can offer.
        diary.started.appContext.getPreferences().setWaterInputFoodOrRecipeIds(diary.started.app,
                Arrays.asList(new FoodOrRecipeId(waterId, false)));
        final MyDayActivity myDay = Diary.open(MyDayActivity.class, new Intent(diary.started.app, MyDayActivity.class));
        // Even with a single beverage configured, the wait needs more than one adapter item, so
        // the spinner holds at least one row besides it.
        Diary.waitFor("beverages", () -> {
            Diary.texts(myDay);
            final Spinner foods = myDay.findViewById(R.id.waterInputFoodSpinner);
            return foods != null && foods.getAdapter() != null && foods.getAdapter().getCount() > 1;
        });
        // The amount is read from the current selection, so the expected sum follows whatever
        // default the amount spinner shows.
        final double amountMl = ((AmountWrapper) ((Spinner) myDay.findViewById(R.id.waterInputAmountSpinner))
                .getSelectedItem()).getAmountMl();

        // The first press creates the day's only consumption.
        myDay.pressedAddWaterButton(myDay.findViewById(R.id.waterInputGlass));
        Diary.waitFor("water stored", () -> diary.consumptions(new DateNoTime()).size() == 1);
        myDay.pressedAddWaterButton(myDay.findViewById(R.id.waterInputGlass));
        // The second press adds to that same entry rather than adding a new row. For example, 250
        // ml selected gives 500 ml after two presses.
        Diary.waitFor("water added", () -> diary.consumptions(new DateNoTime()).get(0).getAmount() == 2 * amountMl);
        final List<Consumption> day = diary.consumptions(new DateNoTime());
        assertEquals(1, day.size());
        assertEquals(waterId, day.get(0).getFoodId());
        // the day's list shows the one entry with its energy
        Diary.waitFor("listed", () -> Diary.texts(myDay).stream().anyMatch(text -> text.endsWith("| 5 kcal")));
    }

    /**
     * Both the dashboard and My Day carry the water input views, so this wait works on either
     * screen.
     */
    private static Spinner beverages(final Activity screen) {
        Diary.waitFor("beverages", () -> {
            Diary.texts(screen);
            final Spinner foods = screen.findViewById(R.id.waterInputFoodSpinner);
            return foods != null && foods.getAdapter() != null && foods.getAdapter().getCount() > 1;
        });
        return screen.findViewById(R.id.waterInputFoodSpinner);
    }

    @Test
    public void fromTheStartBothWaterButtonsStoreTheDefaultBeverage() throws Exception {
        // the first start: terms and wizard; the app copies its predefined food database meanwhile
        final Application app = diary.started.app;
        final CcnfPreferences prefs = diary.started.appContext.getPreferences();
        // firstStart returns the intent that opens the dashboard after the terms and wizard.
        final MainActivity dashboard = Diary.open(MainActivity.class, StartSupport.firstStart(app, prefs));
        assertEquals("Water", beverages(dashboard).getSelectedItem().toString());

        dashboard.pressedAddWaterButton(dashboard.findViewById(R.id.waterInputGlass));
        Diary.waitFor("water stored", () -> diary.consumptions(new DateNoTime()).size() == 1);
        assertEquals(1997L, diary.consumptions(new DateNoTime()).get(0).getFoodId());
        // One press stores 250 of the default amount.
        assertEquals(250.0, diary.consumptions(new DateNoTime()).get(0).getAmount(), 0.0);
        final TextView total = dashboard.findViewById(R.id.waterInputCurrentTextView);
        // 250 ml is 0.25 l, which the total shows as "0.3".
        Diary.waitFor("water total 0.3 l", () -> "0.3".equals(total.getText().toString()));

        // My Day, opened from the dashboard, on the day before
        dashboard.pressedListConsumptionsButton(null);
        final MyDayActivity myDay = Diary.next(dashboard, MyDayActivity.class);
        // The previous-date button moves My Day to yesterday, and the water button then stores
        // water on that shown day.
        myDay.pressedPrevDateButton(null);
        beverages(myDay);
        myDay.pressedAddWaterButton(myDay.findViewById(R.id.waterInputGlass));
        final Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -1);
        final DateNoTime yesterday = new DateNoTime(before.getTime());
        Diary.waitFor("water stored the day before", () -> diary.consumptions(yesterday).size() == 1);
        assertEquals(1997L, diary.consumptions(yesterday).get(0).getFoodId());
        assertEquals(250.0, diary.consumptions(yesterday).get(0).getAmount(), 0.0);
        // Today still holds only the dashboard's entry, so the press on the day before did not
        // touch it.
        assertEquals(1, diary.consumptions(new DateNoTime()).size());

        // a later start from the launcher finds the predefined data and does not copy it again
        final File offlineDb = CcnfEncryptedOfflineDatabaseHelper.Companion.getDatabaseFile(app);
        // A fixed time of 1000 ms means any rewrite of the file during the next start would change
        // it. The assert makes sure the time was actually set before it is compared at the end.
        assertTrue(offlineDb.setLastModified(1000L));
        final InitActivity start = Robolectric.buildActivity(InitActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // An array holds the intent because the lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        // Started intents without a component are consumed and skipped until one names an
        // activity.
        Diary.waitFor("dashboard", () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Today's entry from the first start is still stored, so the new dashboard shows the same
        // total.
        final TextView totalAgain = Diary.open(MainActivity.class, next[0]).findViewById(R.id.waterInputCurrentTextView);
        Diary.waitFor("water total 0.3 l again", () -> "0.3".equals(totalAgain.getText().toString()));
        assertEquals(1000L, offlineDb.lastModified());
    }

    @Test
    public void theListsAreConfiguredOnlyWithPro() {
        // setup() runs the activity's start, and isFinishing() shows that it ends itself at once
        // when no licence is present.
        assertTrue(Robolectric.buildActivity(AmountListConfigActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(FoodListConfigActivity.class).setup().get().isFinishing());
    }
}
