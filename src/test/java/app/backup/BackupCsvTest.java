/*
 * Round-trip tests of two backup CSV formats. Each test writes items with the writer into the
 * app's cache directory. It then reads the same file back with the matching importer and compares
 * the fields. Writer and importer meet only through that file, so the directory and file name
 * passed to both must match. Each test uses its own file name.
 */
package app.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.backup.csv.DailyValueImporter;
import app.backup.csv.TrainingImporter;
import org.calnenia.android.common.dataexport.DataExportResult;
import org.calnenia.android.common.dataimport.DataImportResult;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.io.data.DailyValue;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CSV files of a backup read back into what was written: trainings and daily values.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupCsvTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trainingsReadBackAsWritten() throws IOException {
        // 18 hours, 64,800,000 ms, after the DateNoTime value, held as DateNoMilliseconds so it
        // compares equal after the text round trip.
        final DateNoMilliseconds date = new DateNoMilliseconds(new DateNoTime().getTime() + 18 * 3600_000L);
        // Comment with a semicolon, to see how the separator survives writing.
        final Training training = new Training(7L, 300001L, 45, 450.5, 7.5, date, date, "evening; run");
        training.setExternalId(12L);
        final Training googleHealth = new Training(8L, 300001L, 20, 100.0, 0.0, date, date, "");
        // Marked as synced with Google Health, so the writer leaves this training out.
        googleHealth.setSecondaryServerStatus(SecondaryServerStatus.GOOGLE_HEALTH_SYNCED);

        final TrainingCsvWriter writer = new TrainingCsvWriter(app, null, app.getCacheDir().getAbsolutePath(),
                "trainings.csv", null, true);
        assertEquals(DataExportResult.SUCCESS, writer.exportCollection(Arrays.asList(training, googleHealth)));

        final List<Training> read = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(app.getCacheDir(), "trainings.csv"))) {
            // Reads into the list and reports the outcome. The list is then checked field by
            // field.
            assertEquals(DataImportResult.SUCCESS, new TrainingImporter(app, in, true).readItems(read));
        }
        // the Google Health training is left out
        assertEquals(1, read.size());
        final Training back = read.get(0);
        assertEquals(300001L, back.getSportId());
        assertEquals(45, back.getDuration());
        // Doubles are compared with delta 0.0, so they must come back exact. 450.5 and 7.5 are
        // both exact in binary, so this can pass.
        assertEquals(450.5, back.getIndividualKcal(), 0.0);
        assertEquals(7.5, back.getDistance(), 0.0);
        assertEquals(date, back.getDate());
        // The external id set on the written training must survive too.
        assertEquals(12L, back.getExternalId());
        // the separator in the comment is replaced
        assertEquals("evening  run", back.getComment());
    }

    @Test
    public void dailyValuesReadBackAsWritten() throws IOException {
        // The whole list must read back equal, which rests on DailyValue's equals.
        final DailyValue value = new DailyValue(3L, new DateNoTime(), 2, 1.5);
        final DailyValuesCsvWriter writer = new DailyValuesCsvWriter(app, null, app.getCacheDir().getAbsolutePath(),
                "dailyvalues.csv");
        assertEquals(DataExportResult.SUCCESS, writer.exportCollection(Arrays.asList(value)));

        final List<DailyValue> read = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(app.getCacheDir(), "dailyvalues.csv"))) {
            assertEquals(DataImportResult.SUCCESS, new DailyValueImporter(app, in, true).importData(read));
        }
        assertEquals(Arrays.asList(value), read);
    }
}
