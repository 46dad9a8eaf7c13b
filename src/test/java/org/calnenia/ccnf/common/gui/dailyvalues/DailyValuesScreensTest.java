/*
 * Tests the daily value screens without a Pro licence. The first test saves definitions through
 * the edit view model: a blank name adds nothing, while a named one with a unit raises the stored
 * count by one. The list screen then shows that count, but its add button starts no activity. The
 * values and entry screens finish as soon as they are set up. The second test stores an all-values
 * time span in the preferences and checks that a new list view model reads it back.
 */
package org.calnenia.ccnf.common.gui.dailyvalues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.lifecycle.SavedStateHandle;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfigedit.DailyValueConfigEditViewModel;
import org.calnenia.ccnf.common.gui.prefs.dailyvalueconfiglist.DailyValueConfigListActivity;
import org.calnenia.ccnf.common.gui.weight.WeightTimeSpans;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.TimeSpanConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A daily value is defined (a definition needs a name) and listed; entering values and the list
 * and chart of values are Pro features, and stay closed without Pro.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyValuesScreensTest {

    @Test
    public void aDefinitionIsListedAndTheValueScreensNeedPro() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ICcnfAppContext appContext = new StartedApp().appContext;
        final CcnfPreferences prefs = appContext.getPreferences();
        // Counts are compared with this starting count, so definitions that already exist do not
        // affect the test.
        final int before = prefs.getAllDailyValueConfigs(app).size();

        final DailyValueConfigEditViewModel config = new DailyValueConfigEditViewModel(app, null, new SavedStateHandle(), prefs);
        // A name of a single space counts as blank, and saving it must leave the number of
        // definitions as before.
        config.getName().setValue(" ");
        // A plain view built on the application is passed as the pressed button; the save does not
        // depend on a real screen.
        config.pressedSaveButton(new View(app));
        assertEquals(before, prefs.getAllDailyValueConfigs(app).size());
        config.getName().setValue("Blood pressure");
        config.getUnit().setValue("mmHg");
        config.pressedSaveButton(new View(app));
        assertEquals(before + 1, prefs.getAllDailyValueConfigs(app).size());

        final DailyValueConfigListActivity list = Robolectric.buildActivity(DailyValueConfigListActivity.class).setup().get();
        // The list fills asynchronously, so this waits until the recycler has an adapter holding
        // the before + 1 definitions.
        StartSupport.waitFor(() -> {
            final RecyclerView recycler = list.findViewById(android.R.id.list);
            return recycler != null && recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == before + 1;
        });

        // without Pro, adding opens no edit screen and the values screen closes at once
        list.onOptionsItemSelected(new RoboMenuItem(R.id.addButton));
        assertNull(Shadows.shadowOf(list).getNextStartedActivity());
        // Without Pro these screens finish during setup, so isFinishing is already true once setup
        // returns.
        assertTrue(Robolectric.buildActivity(DailyValueListActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DailyValuesEditEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theChosenSpanOfAllValuesIsKeptOnTheNextVisit() {
        final Application app = RuntimeEnvironment.getApplication();
        final CcnfPreferences prefs = new StartedApp().appContext.getPreferences();
        // all values, stored with the date of the first value
        final Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE, -40);
        // The span is stored as the ALL_VALUES code with the start of the day 40 days ago as its
        // date, as the comment above describes.
        prefs.setDailyValueTimeSpanConfig(app, new TimeSpanConfig(WeightTimeSpans.ALL_VALUES.getCode(), new DateNoTime(first.getTime()).getTime(), -1L));

        final DailyValueListViewModel values = new DailyValueListViewModel(app, new SavedStateHandle(), prefs);
        // A newly built view model must take its span from the stored config, not from a default.
        assertEquals(WeightTimeSpans.ALL_VALUES, values.getTimeSpan().getValue());
    }
}
