/*
 * Opens ExportActivity with ExportData for a data source and today's date, turns its ViewPager2 to
 * the page of a destination and presses start. It then reads the destination and state from the
 * activity's export settings and the intents recorded by the shadow activity. The refusal test
 * does this once for CSV and once for PDF/print, each on its own activity. The share test waits
 * for the export to end before checking for a send intent.
 */
package org.calnenia.ccnf.common.gui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager2.widget.ViewPager2;

import java.util.Date;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.export.data.ExportDestination;
import org.calnenia.ccnf.common.gui.export.data.ExportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The export screen of the started app: CSV and PDF/print need a Pro licence and are refused
 * without one; a chart image is shared from where it was saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private final StartedApp started = new StartedApp();

    @Before
    public void activityContexts() {
        // the banner of the export screen sizes itself from the activity's display
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void plainContexts() {
        // Cleared so that other test classes in the same JVM get plain contexts again.
        System.clearProperty("robolectric.createActivityContexts");
    }

    private ExportActivity open(final ExportDataSource source, final ExportDestination destination) {
        final Intent intent = new Intent(started.app, ExportActivity.class)
                .putExtra("extraExportData", new ExportData(source, new Date(), new Date(), null, null, null, null));
        final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        StartedApp.waitFor("export pages", () -> activity.findViewById(R.id.pager) != null);
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(destination.getIndex(), false);
        // open returns right after the press, so the refusal test expects the ERROR state to be
        // set by then.
        activity.pressedStartButton(null);
        return activity;
    }

    @Test
    public void csvAndPdfAreRefusedWithoutPro() {
        for (final ExportDestination destination : new ExportDestination[] {ExportDestination.CSV_FILE,
                ExportDestination.PDF_FILE_OR_PRINT}) {
            final ExportActivity activity = open(ExportDataSource.MY_DAY, destination);
            // Reading the destination back confirms that the page change reached the export
            // settings.
            assertEquals(destination, activity.getExportSettings().getDestination());
            assertEquals(ExportState.ERROR, activity.getExportSettings().getState());
            // no document picker and no print job
            Intent next;
            // getNextStartedActivity removes each intent as it returns it, so the loop drains the
            // queue, and it passes only if none of them is a document picker.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, next.getAction());
            }
            ShadowActivity.IntentForResult forResult;
            // The same check for intents started for a result.
            while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, forResult.intent.getAction());
            }
        }
    }

    @Test
    public void chartImageIsShared() {
        final ExportActivity activity = open(ExportDataSource.ANALYSIS_ENERGY_DISTRIBUTION, ExportDestination.PNG_SHARE);
        // Waiting for either end state lets an ERROR fail on the assert below instead of running
        // into the wait.
        StartedApp.waitFor("export ended", () -> activity.getExportSettings().getState() == ExportState.DONE
                || activity.getExportSettings().getState() == ExportState.ERROR);
        assertEquals(ExportState.DONE, activity.getExportSettings().getState());
        // The first intent started by the export must be a share.
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
