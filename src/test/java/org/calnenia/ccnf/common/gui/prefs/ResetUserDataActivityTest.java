/*
 * Seeds one row into each of four tables of the started app's database, reaches the reset screen
 * through the settings, ticks the consumption and weight boxes and confirms. Once the screen
 * finishes, row counts taken through the database's cursor queries show which tables were emptied.
 * Before that, the reset button is checked to be off with nothing ticked and on after the checkbox
 * handler has run.
 */
package org.calnenia.ccnf.common.gui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;

import java.util.function.Supplier;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.Training;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reset user data clears the groups the user ticks and leaves the others. */
@RunWith(RobolectricTestRunner.class)
public class ResetUserDataActivityTest {

    /**
     * Runs the query and returns its row count; try-with-resources closes the cursor even when
     * getCount throws.
     */
    private static int rows(final Supplier<Cursor> query) {
        try (Cursor cursor = query.get()) {
            return cursor.getCount();
        }
    }

    @Test
    public void onlyTickedGroupsAreCleared() {
        final StartedApp started = new StartedApp();
        // Twelve hours, 43,200,000 ms, after the time of today's DateNoTime; the consumption and
        // training below both use it.
        final DateNoMilliseconds noon = new DateNoMilliseconds(new DateNoTime().getTime() + 12 * 3600_000L);
        started.db.insertConsumption(new Consumption(150.0, 1L, noon, noon));
        started.db.insertTraining(new Training(1L, 20, 120.0, 0.0, noon, noon, ""));
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(80.0);
        weight.setDate(new DateNoTime());
        started.db.insertWeight(weight);
        // One row in each of the four tables, so each later count is either 0 or 1.
        started.db.insertDailyValue(new DailyValue(new DateNoTime(), 1, 2.0));

        // the settings open the screen
        final PrefsActivity2 settings = Robolectric.buildActivity(PrefsActivity2.class).setup().get();
        final PrefsFragment prefsFragment = (PrefsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.prefsFragment);
        prefsFragment.findPreference("resetUserDataPreference").performClick();
        final Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ResetUserDataActivity.class.getName(), next.getComponent().getClassName());
        final ResetUserDataActivity activity = Robolectric.buildActivity(ResetUserDataActivity.class, next).setup().get();
        // With no box ticked the reset button is off.
        assertFalse(activity.findViewById(R.id.resetButton).isEnabled());
        ((CheckBox) activity.findViewById(R.id.consumptionCheckbox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.weightCheckbox)).setChecked(true);
        // The handler is called directly after both boxes are set, with no view, and the button is
        // expected to be on afterwards.
        activity.pressedWeightCheckbox(null);
        assertTrue(activity.findViewById(R.id.resetButton).isEnabled());

        activity.pressedResetButton(null);
        // The positive answer goes straight to the activity's onClick with no dialog, as the
        // confirmation would send it.
        activity.onClick(1095L, null, DialogInterface.BUTTON_POSITIVE);
        // The reset ends by finishing the screen, so the counts are taken only after that.
        StartedApp.waitFor("reset done", activity::isFinishing);

        assertEquals(0, rows(started.db::getAllConsumptionsAsCursor));
        assertEquals(0, rows(started.db::getAllWeightsAsCursor));
        // Trainings and daily values were not ticked and keep their one row each.
        assertEquals(1, rows(started.db::getAllTrainingsAsCursor));
        assertEquals(1, rows(started.db::getAllDailyValuesAsCursor));
    }
}
