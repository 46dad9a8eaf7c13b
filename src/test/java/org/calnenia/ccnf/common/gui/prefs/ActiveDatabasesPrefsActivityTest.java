package org.calnenia.ccnf.common.gui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The active databases screen of the started app: without a licence every extra food database is
 * offered for sale and cannot be switched on; the two display switches write the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveDatabasesPrefsActivityTest {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();

    @Test
    public void unboughtDatabasesAreOfferedAndDisplaySwitchesAreStored() {
        final ActiveDatabasesPrefsActivity activity = Robolectric.buildActivity(ActiveDatabasesPrefsActivity.class,
                new Intent(started.app, ActiveDatabasesPrefsActivity.class)).setup().get();
        StartedApp.waitFor("databases shown", () -> activity.findViewById(R.id.worldDbSaleRow) != null);

        final int[][] rows = {{R.id.euDbFlagRow, R.id.euDbSaleRow}, {R.id.usDbFlagRow, R.id.usDbSaleRow},
                {R.id.fastfoodDbFlagRow, R.id.fastfoodDbSaleRow}, {R.id.swissDbFlagRow, R.id.swissDbSaleRow},
                {R.id.worldDbFlagRow, R.id.worldDbSaleRow}};
        for (final int[] row : rows) {
            assertEquals(View.GONE, activity.findViewById(row[0]).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(row[1]).getVisibility());
        }

        final CcnfPreferences prefs = started.appContext.getPreferences();
        final boolean flags = prefs.areDbFlagsVisible(activity);
        final boolean plusFoods = prefs.getPlusFoodVisibility(activity);
        ((CheckBox) activity.findViewById(R.id.dbFlagsVisibilityCheckbox)).performClick();
        ((CheckBox) activity.findViewById(R.id.plusFoodVisibilityCheckbox)).performClick();
        assertNotEquals(flags, prefs.areDbFlagsVisible(activity));
        assertNotEquals(plusFoods, prefs.getPlusFoodVisibility(activity));
    }
}
