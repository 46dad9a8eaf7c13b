/*
 * Tests the backup screen against diary data that the set-up enters: a body weight for today, one
 * own food and one consumption of it. The helper run builds a fresh screen, picks backup or
 * restore on its view model, presses start, and answers the document picker with a file. It then
 * waits until the latest toast shows the expected success or failure text. One test backs up,
 * clears the weights and restores them. Another feeds a plain text file to restore, and a third
 * binds a view model straight to the layout to check the progress bar.
 */
package org.calnenia.ccnf.common.gui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.feedback.ui.BackupActivityBinding;
import db.BackupViewModel;

import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The backup screen of the started app writes all diary data to a ZIP file and restores it; a file
 * that is not a backup is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreActivityTest {

    /**
     * The started app whose database and string resources the tests read directly, next to the
     * screens they drive.
     */
    private StartedApp started;
    private ICcnfDataAccess dataAccess;

    @Before
    public void enterData() {
        started = new StartedApp();
        dataAccess = started.appContext.getDataAccess();
        // This activity only serves as the context handed to the data-access calls below; the
        // tests build their own screens.
        final BackupAndRestoreActivity2 host = Robolectric.buildActivity(BackupAndRestoreActivity2.class).setup().get();
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(71.5);
        weight.setDate(new DateNoTime());
        // StartedApp.call passes a callback to the data-access call and returns the value
        // delivered to it, so each insert has finished before the next line.
        StartedApp.<Long>call(cb -> dataAccess.insertWeight(host, cb, weight));
        // The consumption below refers to the food by this id, so the food must get it before both
        // inserts.
        final long foodId = StartedApp.<Long>call(cb -> dataAccess.getNextFreeFoodId(host, cb));
        final Food food = new Food();
        food.setId(foodId, true);
        food.setName("Backup test bread");
        food.setAmountType(AmountType.GRAMS);
        food.setValue(FoodValueIndices.INDEX_ENERGY, 250.0);
        StartedApp.<Boolean>call(cb -> dataAccess.insertFood(host, cb, food, null, false));
        final DateNoMilliseconds now = new DateNoMilliseconds();
        // 120.0 of the food, with the same moment passed twice; restoredDataEqualsBackedUpData
        // expects exactly this one recent consumption back.
        StartedApp.<Long>call(cb -> dataAccess.insertConsumption(host, cb, new Consumption(120.0, foodId, now, now)));
    }

    /** Presses start in the given mode and answers the document picker with the file. */
    private void run(final boolean backup, final File file, final int expectedToast) {
        final BackupAndRestoreActivity2 activity = Robolectric.buildActivity(BackupAndRestoreActivity2.class).setup().get();
        // The provider is scoped to the activity, and the test expects the start button to read
        // the mode chosen on this view model.
        final BackupViewModel viewModel = new ViewModelProvider(activity).get(BackupViewModel.class);
        if (backup) {
            viewModel.onBackupSelected();
        } else {
            viewModel.onRestoreSelected();
        }
        activity.pressedStartButton(null);
        // Pressing start must have launched the document picker; its intent is taken so the result
        // can be delivered against it.
        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(backup ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // RESULT_OK with the file's URI stands for the user picking that file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        final String expected = started.app.getString(expectedToast);
        // The toast is the only completion signal checked, so the wait ends once its text equals
        // the expected resource string.
        StartedApp.waitFor("backup screen result", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void restoredDataEqualsBackedUpData() {
        final File zip = new File(started.app.getCacheDir(), "backup.zip");
        run(true, zip, R.string.backup_toast_success);
        // Clearing the weights after the backup shows that the weight found after restore came
        // from the ZIP.
        started.db.clearWeights();
        assertNull(started.db.getWeightByDate(new DateNoTime()));

        run(false, zip, R.string.restore_toast_success);
        final BodyWeight restored = started.db.getWeightByDate(new DateNoTime());
        assertNotNull(restored);
        assertEquals(71.5, restored.getWeightKg(), 0.001);
        // getRecentConsumptions(10) should return the single consumption entered in the set-up, so
        // a count of 1 shows it was neither lost nor doubled.
        assertEquals(1, started.db.getRecentConsumptions(10).size());
    }

    @Test
    public void progressAboveTheOldMaximumIsShownWhole() {
        final BackupAndRestoreActivity2 activity = Robolectric.buildActivity(BackupAndRestoreActivity2.class).setup().get();
        final BackupActivityBinding binding = BackupActivityBinding.inflate(activity.getLayoutInflater());
        // The view model is built directly, not through the activity's provider, so only the
        // values set here reach the binding.
        final BackupViewModel viewModel = new BackupViewModel();
        viewModel.setProgressMax(200);
        viewModel.setProgress(150);
        binding.setViewModel(viewModel);
        binding.executePendingBindings();
        // The bar is found by position, as the second child of the scroll view's first child, so a
        // change in that layout order breaks this lookup.
        final ProgressBar bar = (ProgressBar) ((ViewGroup) binding.scrollView.getChildAt(0)).getChildAt(1);
        assertEquals(200, bar.getMax());
        assertEquals(150, bar.getProgress());
    }

    @Test
    public void fileThatIsNoBackupIsRefused() throws IOException {
        final File notABackup = new File(started.app.getCacheDir(), "notes.zip");
        // The file has a .zip name but holds plain text, so only its content can make restore
        // refuse it.
        try (FileOutputStream out = new FileOutputStream(notABackup)) {
            out.write("just some text, no ZIP file".getBytes(StandardCharsets.UTF_8));
        }
        run(false, notABackup, R.string.restore_toast_failure);
        // nothing was cleared
        assertNotNull(started.db.getWeightByDate(new DateNoTime()));
    }
}
