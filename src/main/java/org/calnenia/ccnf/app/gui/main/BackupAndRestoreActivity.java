package org.calnenia.ccnf.app.gui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;

import org.calnenia.android.common.backup.ConflictStrategy;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.main.actionbarcompat.AbstractDbAccessingABActivity;
import org.calnenia.ccnf.app.io.backup.BodyWeightBackupChecker;
import org.calnenia.ccnf.app.io.backup.ConsumptionBackupChecker;
import org.calnenia.ccnf.app.io.backup.FavoriteBackupChecker;
import org.calnenia.ccnf.app.io.backup.FoodBackupChecker;
import org.calnenia.ccnf.app.io.backup.PortionBackupChecker;
import org.calnenia.ccnf.app.io.backup.PreferencesBackupChecker;
import org.calnenia.ccnf.app.io.backup.StatisticsBackupChecker;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;

/**
 * This activity deals with backing up all user data (favorites, consumptions, ...) as well as restoring that data.
 * 
 */
public class BackupAndRestoreActivity extends AbstractDbAccessingABActivity {

    /**
     * Thread that performs the backup in the background, or {@code null} if no backup has been started.
     */
    private BackupTask backupTask;

    /**
     * Thread that performs the restore in the background, or {@code null} if no restore has been started.
     */
    private RestoreTask restoreTask;

    /**
     * {@code true} iff the backup thread must be "reattached" as soon as the database is ready (i.e. the activity has just been re-started).
     */
    private boolean restartBackupPending = false;

    /**
     * {@code true} iff the restore thread must be "reattached" as soon as the database is ready (i.e. the activity has just been re-started).
     */
    private boolean restartRestorePending = false;

    /**
     * {@code true} iff the restore flow is currently active.
     */
    private boolean restoreFlowActive = false;

    /**
     * {@code true} iff there is a food backup that user can restore.
     */
    private boolean foodRestorable = false;

    /**
     * {@code true} iff there is a consumption backup that user can restore.
     */
    private boolean consumptionRestorable = false;

    /**
     * {@code true} iff there is a statistics backup that user can restore.
     */
    private boolean statisticsRestorable = false;

    /**
     * {@code true} iff there is a favorite backup that user can restore.
     */
    private boolean favoriteRestorable = false;

    /**
     * {@code true} iff there is a body weight backup that user can restore.
     */
    private boolean bodyWeightRestorable = false;

    /**
     * {@code true} iff there is a portion backup that user can restore.
     */
    private boolean portionRestorable = false;

    /**
     * True iff there is a preferences backup that user can restore.
     */
    private boolean preferencesRestorable = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_restore);

        // start with the back-up view
        final android.widget.ViewFlipper viewFlipper = (android.widget.ViewFlipper) findViewById(R.id.mainLayout);
        // Child 0 is the backup view and child 1 the restore view; the menu handlers depend on
        // this order.
        viewFlipper.setDisplayedChild(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Controls are refreshed even when the database is not open yet, so they always match the
        // task state.
        refreshControls();
        final CcnfDatabase db = getDatabase();
        // A pending restart needs the database; if it is not ready yet, onDatabaseReady starts the
        // task instead.
        if (db != null) {
            // if we have just been paused, this means that an important thread was killed (if it was running),
            // so we need to restart that thread
            if (restartBackupPending) {
                pressedBackupStartButton(null);
            }
            if (restartRestorePending) {
                pressedRestoreStartButton(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // we need to know if a thread is currently running because we have to stop & restart it if
        // onPause is called (e.g. when a dialog gets the focus) and we must restart it as soon as
        // we are running again! If it is running, we also stop it!
        final boolean backupThreadActive;
        // A running task is cancelled here and only a flag is saved, so after re-creation the
        // whole operation starts again from the checkbox state instead of resuming.
        if (backupTask != null) {
            if (backupTask.isRunning()) {
                backupThreadActive = true;
                backupTask.cancel();
            } else {
                backupThreadActive = false;
            }
        } else {
            backupThreadActive = false;
        }
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putBoolean("restartBackupThreadKey", backupThreadActive);

        final boolean restoreThreadActive;
        if (restoreTask != null) {
            if (restoreTask.isRunning()) {
                restoreThreadActive = true;
                restoreTask.cancel();
            } else {
                restoreThreadActive = false;
            }
        } else {
            restoreThreadActive = false;
        }
        outState.putBoolean("restartRestoreThreadKey", restoreThreadActive);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flags are used by onResume or onDatabaseReady, whichever has a database first;
        // starting a task clears its flag, so the other path does not start it a second time.
        if (savedInstanceState != null) {
            restartBackupPending = savedInstanceState.getBoolean("restartBackupThreadKey");
            restartRestorePending = savedInstanceState.getBoolean("restartRestoreThreadKey");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.backup_restore, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final int getTitleResId() {
        return R.string.backup_title;
    }

    /**
     * The user pressed the "backup start" button.
     * 
     * @param v the view that emitted the click event (may be {@code null}). Normally, this is the "start backup" button.
     */
    public void pressedBackupStartButton(final View v) {
        final CcnfDatabase db = getDatabase();
        // Without a database nothing starts, and a pending restart flag stays set so a later
        // onDatabaseReady can try again.
        if (db == null) {
            return;
        }

        // Categories are read from the checkboxes at call time, so a restart after re-creation
        // uses whatever is ticked then.
        final boolean backupFood = ((CheckBox) findViewById(R.id.foodCheckBox_backup)).isChecked();
        final boolean backupPortion = ((CheckBox) findViewById(R.id.portionCheckBox_backup)).isChecked();
        final boolean backupFavorites = ((CheckBox) findViewById(R.id.favoriteCheckBox_backup)).isChecked();
        final boolean backupConsumptions = ((CheckBox) findViewById(R.id.consumptionCheckBox_backup)).isChecked();
        final boolean backupStatistics = ((CheckBox) findViewById(R.id.statisticsCheckBox_backup)).isChecked();
        final boolean backupBodyWeight = ((CheckBox) findViewById(R.id.bodyWeightCheckBox_backup)).isChecked();
        final boolean backupPreferences = ((CheckBox) findViewById(R.id.preferencesCheckBox_backup)).isChecked();

        // start backup task
        restartBackupPending = false;
        // The flag is cleared before starting so onResume and onDatabaseReady cannot both launch a
        // task. The constructor order (food, consumptions, statistics, favorites, body weight,
        // preferences, portion) differs from the reading order above and must be kept.
        backupTask = new BackupTask(this, new BackupListener(this), db, backupFood, backupConsumptions, backupStatistics, backupFavorites, backupBodyWeight, backupPreferences,
                backupPortion);
        backupTask.start();
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "food" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupFoodCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "portion" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupPortionCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "favorite" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupFavoriteCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "consumption" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupConsumptionCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "statistics" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupStatisticsCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "body weight" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupBodyWeightCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "preferences" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedBackupPreferencesCheckbox(final View v) {
        refreshControls();
    }

    /**
     * The user pressed the "restore start" button.
     * 
     * @param v the view that emitted the click event (may be {@code null}). Normally, this is the "start restore" button.
     */
    public void pressedRestoreStartButton(final View v) {
        final CcnfDatabase db = getDatabase();
        if (db == null) {
            return;
        }

        final boolean restoreFood = ((CheckBox) findViewById(R.id.foodCheckBox_restore)).isChecked();
        final boolean restorePortion = ((CheckBox) findViewById(R.id.portionCheckBox_restore)).isChecked();
        final boolean restoreFavorites = ((CheckBox) findViewById(R.id.favoriteCheckBox_restore)).isChecked();
        final boolean restoreConsumptions = ((CheckBox) findViewById(R.id.consumptionCheckBox_restore)).isChecked();
        final boolean restoreStatistics = ((CheckBox) findViewById(R.id.statisticsCheckBox_restore)).isChecked();
        final boolean restoreBodyWeight = ((CheckBox) findViewById(R.id.bodyWeightCheckBox_restore)).isChecked();
        final boolean restorePreferences = ((CheckBox) findViewById(R.id.preferencesCheckBox_restore)).isChecked();
        final ConflictStrategy foodConflictStrategy;
        // Spinner position 0 means overwrite and 1 means append with a new id; any other position,
        // including no selection, means skip the new entry.
        switch (((Spinner) findViewById(R.id.foodConflictSpinner_restore)).getSelectedItemPosition()) {
            case 0:
                foodConflictStrategy = ConflictStrategy.OVERWRITE_OLD;
                break;
            case 1:
                foodConflictStrategy = ConflictStrategy.APPEND_WITH_NEW_ID;
                break;
            default:
                foodConflictStrategy = ConflictStrategy.SKIP_NEW;
                break;
        }
        final ConflictStrategy portionConflictStrategy;
        switch (((Spinner) findViewById(R.id.portionConflictSpinner_restore)).getSelectedItemPosition()) {
            case 0:
                portionConflictStrategy = ConflictStrategy.OVERWRITE_OLD;
                break;
            case 1:
                portionConflictStrategy = ConflictStrategy.APPEND_WITH_NEW_ID;
                break;
            default:
                portionConflictStrategy = ConflictStrategy.SKIP_NEW;
                break;
        }
        // Favorites and consumptions use a checkbox: ticked overwrites and unticked appends with a
        // new id. Skipping is never chosen for these two.
        final ConflictStrategy favoriteConflictStrategy = ((CheckBox) findViewById(R.id.favoriteConflictCheckBox_restore)).isChecked() ? ConflictStrategy.OVERWRITE_OLD : ConflictStrategy.APPEND_WITH_NEW_ID;
        final ConflictStrategy consumptionConflictStrategy = ((CheckBox) findViewById(R.id.consumptionConflictCheckBox_restore)).isChecked() ? ConflictStrategy.OVERWRITE_OLD : ConflictStrategy.APPEND_WITH_NEW_ID;
        final ConflictStrategy statisticsConflictStrategy;
        // Statistics and body weight have no append option: position 0 overwrites, anything else
        // skips the new entry.
        switch (((Spinner) findViewById(R.id.statisticsConflictSpinner_restore)).getSelectedItemPosition()) {
            case 0:
                statisticsConflictStrategy = ConflictStrategy.OVERWRITE_OLD;
                break;
            default:
                statisticsConflictStrategy = ConflictStrategy.SKIP_NEW;
                break;
        }
        final ConflictStrategy bodyWeightConflictStrategy;
        switch (((Spinner) findViewById(R.id.bodyWeightConflictSpinner_restore)).getSelectedItemPosition()) {
            case 0:
                bodyWeightConflictStrategy = ConflictStrategy.OVERWRITE_OLD;
                break;
            default:
                bodyWeightConflictStrategy = ConflictStrategy.SKIP_NEW;
                break;
        }

        // Cleared before starting for the same reason as the backup flag.
        restartRestorePending = false;
        // The constructor takes all seven category flags first, then the six conflict strategies
        // in their own order, with preferences last; preferences have no conflict strategy.
        restoreTask = new RestoreTask(this, new RestoreListener(this), db, restoreFood, restoreConsumptions, restoreStatistics, restoreFavorites, restoreBodyWeight,
                restorePortion, foodConflictStrategy, consumptionConflictStrategy, statisticsConflictStrategy, favoriteConflictStrategy, bodyWeightConflictStrategy,
                portionConflictStrategy, restorePreferences);
        restoreTask.start();
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "food" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestoreFoodCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "portion" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestorePortionCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "favorite" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestoreFavoriteCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "consumption" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestoreConsumptionCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "statistics" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestoreStatisticsCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "body weight" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestoreBodyWeightCheckbox(final View v) {
        refreshControls();
    }

    /**
     * Called by the Android OS when the user checks or unchecks the "preferences" checkbox.
     * 
     * @param v the checkbox that was checked/unchecked by the user
     */
    public void pressedRestorePreferencesCheckbox(final View v) {
        refreshControls();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final android.widget.ViewFlipper viewFlipper = (android.widget.ViewFlipper) findViewById(R.id.mainLayout);
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, MainActivity.class));
                result = true;
                break;
            case R.id.backupButton:
                // With two children showNext wraps around, so the guard makes it switch only when
                // the other view is showing.
                if (viewFlipper.getDisplayedChild() != 0) {
                    // leaving the restore flow
                    restoreFlowActive = false;
                    refreshControls();
                    viewFlipper.showNext();
                }
                result = true;
                break;
            case R.id.restoreButton:
                // Which backups exist is checked again each time the restore view is entered; the
                // flags drive enabling and unticking in refreshControls.
                if (viewFlipper.getDisplayedChild() != 1) {
                    // check which backups can be restored
                    foodRestorable = new FoodBackupChecker(this).hasBackup();
                    portionRestorable = new PortionBackupChecker(this).hasBackup();
                    favoriteRestorable = new FavoriteBackupChecker(this).hasBackup();
                    consumptionRestorable = new ConsumptionBackupChecker(this).hasBackup();
                    statisticsRestorable = new StatisticsBackupChecker(this).hasBackup();
                    bodyWeightRestorable = new BodyWeightBackupChecker(this).hasBackup();
                    preferencesRestorable = new PreferencesBackupChecker(this).hasBackup();
                    restoreFlowActive = true;

                    // if nothing is restorable, show toast
                    if (!(foodRestorable || favoriteRestorable || consumptionRestorable || statisticsRestorable || preferencesRestorable || bodyWeightRestorable || portionRestorable)
                            && !isFinishing()) {
                        // Shown only when no category has a backup and the activity is not
                        // finishing; the backup folder is named when it is known.
                        final StringBuilder toastTextBuilder = new StringBuilder();
                        final File storagePath = org.calnenia.android.common.storage.ChangeListener.getInstance().getBackupDirectory(this);
                        if (storagePath == null) {
                            toastTextBuilder.append(getString(R.string.restore_toast_nobackupfound));
                        } else {
                            toastTextBuilder.append(getString(R.string.restore_toast_nobackupfound_folder));
                            toastTextBuilder.append(' ');
                            toastTextBuilder.append(storagePath.getAbsolutePath());
                        }
                        Toast.makeText(this, toastTextBuilder.toString(), Toast.LENGTH_LONG).show();
                    }
                    // Refreshed before switching so unavailable categories are already unticked
                    // and disabled when the view appears.
                    refreshControls();
                    viewFlipper.showNext();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Enables and disables certain controls, depending on the current state (e.g. while the backup or restore thread is running).
     */
    private void refreshControls() {
        // backup flow
        final boolean backupIsRunning;
        if (backupTask != null && backupTask.isRunning()) {
            backupIsRunning = true;
        } else {
            backupIsRunning = false;
        }
        // backup checkboxes
        final boolean backupFood = ((CheckBox) findViewById(R.id.foodCheckBox_backup)).isChecked();
        // These ticks decide, further down, whether the start button is enabled: only when no
        // backup is running and at least one category is ticked.
        final boolean backupPortion = ((CheckBox) findViewById(R.id.portionCheckBox_backup)).isChecked();
        final boolean backupFavorites = ((CheckBox) findViewById(R.id.favoriteCheckBox_backup)).isChecked();
        final boolean backupConsumptions = ((CheckBox) findViewById(R.id.consumptionCheckBox_backup)).isChecked();
        final boolean backupStatistics = ((CheckBox) findViewById(R.id.statisticsCheckBox_backup)).isChecked();
        final boolean backupBodyWeight = ((CheckBox) findViewById(R.id.bodyWeightCheckBox_backup)).isChecked();
        final boolean backupPreferences = ((CheckBox) findViewById(R.id.preferencesCheckBox_backup)).isChecked();
        // show running spinner?
        findViewById(R.id.backupProgressBar).setVisibility(backupIsRunning ? View.VISIBLE : View.INVISIBLE);
        // "backup start" button enabled?
        org.calnenia.android.common.widget.ChangeListener
            .getInstance().setButtonEnabled(((Button) findViewById(R.id.startButton_backup)),
                !backupIsRunning && (backupFood || backupFavorites || backupConsumptions || backupStatistics || backupBodyWeight || backupPortion || backupPreferences),
                R.drawable.upload, R.drawable.upload_disabled);

        // restore flow
        if (restoreFlowActive) {
            // food stuff
            if (!foodRestorable) {
                ((CheckBox) findViewById(R.id.foodCheckBox_restore)).setChecked(false);
            }
            // Each category's controls are enabled only when a backup for it exists; a missing one
            // is also unticked first, so it cannot enable the start button or reach the restore
            // task.
            findViewById(R.id.foodCheckBox_restore).setEnabled(foodRestorable);
            findViewById(R.id.foodConflictSpinner_restore).setEnabled(foodRestorable);
            // portion stuff
            if (!portionRestorable) {
                ((CheckBox) findViewById(R.id.portionCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.portionCheckBox_restore).setEnabled(portionRestorable);
            findViewById(R.id.portionConflictSpinner_restore).setEnabled(portionRestorable);
            // favorite stuff
            if (!favoriteRestorable) {
                ((CheckBox) findViewById(R.id.favoriteCheckBox_restore)).setChecked(false);
                ((CheckBox) findViewById(R.id.favoriteConflictCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.favoriteCheckBox_restore).setEnabled(favoriteRestorable);
            findViewById(R.id.favoriteConflictCheckBox_restore).setEnabled(favoriteRestorable);
            // consumption stuff
            if (!consumptionRestorable) {
                ((CheckBox) findViewById(R.id.consumptionCheckBox_restore)).setChecked(false);
                ((CheckBox) findViewById(R.id.consumptionConflictCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.consumptionCheckBox_restore).setEnabled(consumptionRestorable);
            findViewById(R.id.consumptionConflictCheckBox_restore).setEnabled(consumptionRestorable);
            // statistics stuff
            if (!statisticsRestorable) {
                ((CheckBox) findViewById(R.id.statisticsCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.statisticsCheckBox_restore).setEnabled(statisticsRestorable);
            findViewById(R.id.statisticsConflictSpinner_restore).setEnabled(statisticsRestorable);
            // body weight stuff
            if (!bodyWeightRestorable) {
                ((CheckBox) findViewById(R.id.bodyWeightCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.bodyWeightCheckBox_restore).setEnabled(bodyWeightRestorable);
            findViewById(R.id.bodyWeightConflictSpinner_restore).setEnabled(bodyWeightRestorable);
            // preferences stuff
            if (!preferencesRestorable) {
                ((CheckBox) findViewById(R.id.preferencesCheckBox_restore)).setChecked(false);
            }
            findViewById(R.id.preferencesCheckBox_restore).setEnabled(preferencesRestorable);
        }

        // restore state
        final boolean restoreIsRunning;
        if (restoreTask != null && restoreTask.isRunning()) {
            restoreIsRunning = true;
        } else {
            restoreIsRunning = false;
        }
        // Read after the unticking above, so the start button ignores unavailable categories. It
        // is enabled only when no restore is running and at least one category is ticked.
        final boolean restoreFood = ((CheckBox) findViewById(R.id.foodCheckBox_restore)).isChecked();
        final boolean restorePortion = ((CheckBox) findViewById(R.id.portionCheckBox_restore)).isChecked();
        final boolean restoreFavorites = ((CheckBox) findViewById(R.id.favoriteCheckBox_restore)).isChecked();
        final boolean restoreConsumptions = ((CheckBox) findViewById(R.id.consumptionCheckBox_restore)).isChecked();
        final boolean restoreStatistics = ((CheckBox) findViewById(R.id.statisticsCheckBox_restore)).isChecked();
        final boolean restoreBodyWeight = ((CheckBox) findViewById(R.id.bodyWeightCheckBox_restore)).isChecked();
        final boolean restorePreferences = ((CheckBox) findViewById(R.id.preferencesCheckBox_restore)).isChecked();
        // show running spinner?
        findViewById(R.id.restoreProgressBar).setVisibility(restoreIsRunning ? View.VISIBLE : View.INVISIBLE);
        // "restore start" button enabled?
        org.calnenia.android.common.widget.ChangeListener
            .getInstance().setButtonEnabled(((Button) findViewById(R.id.startButton_restore)),
                !restoreIsRunning && (restoreFood || restoreFavorites || restoreConsumptions || restoreStatistics || restoreBodyWeight || restorePortion || restorePreferences),
                R.drawable.download, R.drawable.download_disabled);
    }

    @Override
    public final void onDatabaseReady() {
        final CcnfDatabase db = getDatabase();
        if (db != null) {
            db.attach(this);
        }
        // Refreshed before any restart, and the start methods refresh again once their task is
        // running.
        refreshControls();

        // if we have just "woken up", this means that an important thread was killed (if it was running!),
        // so we need to restart that thread
        if (restartBackupPending) {
            // This is the same restart as in onResume, for when the database becomes ready only
            // after resuming.
            pressedBackupStartButton(null);
        }
        if (restartRestorePending) {
            pressedRestoreStartButton(null);
        }
    }
}
