/*
 * Edits an existing training by reusing the add-training screen. loadTrainingData reads a training
 * id and a secondary server status from the intent. When both are valid it fetches the training
 * and then its sport, and only after that runs the inherited loading; otherwise it runs the
 * inherited loading directly. The date the training had when loaded is kept as originalDate across
 * instance-state saves, and EditTrainingFragment compares against it. A delete menu action asks
 * for confirmation in a yes/no dialog and finishes with an "extraDelete" result when the deletion
 * succeeds.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import dialog.DialogClickListener;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;

/**
 * Activity for editing a single training.
 */
public class EditTrainingActivity extends AddTrainingActivity implements DialogClickListener {

    /**
     * Separates the prompt from the sport name in the delete confirmation message.
     */
    private static final String lineSeparator = System.lineSeparator();

    /**
     * Null until a training is loaded or restored; EditTrainingFragment treats null as "date
     * changed".
     */
    private DateNoMilliseconds originalDate = null;

    public DateNoMilliseconds getOriginalDate() {
        return this.originalDate;
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.edit_training_activity;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.edit_training_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.devLog("EditTrainingActivity", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        this.originalDate = null;
        super.onDestroy();
    }

    @Override
    protected void loadTrainingData(final IDataAccessCallback<Void> callback) {
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // An id of 0 or less, or a status value for which getStatusForValue yields null, means
            // there is no training to load.
            final long trainingId = extras.getLong("extraTrainingId", -1);
            final SecondaryServerStatus status = SecondaryServerStatus.getStatusForValue(extras.getInt("extraSecondaryServerStatus", -1));
            if ((trainingId > 0) && (status != null)) {
                final IDataAccessCallback<Training> trainingLoadCallback = new TrainingLoadCallback(this, trainingId, callback);
                this.getAppContext().getDataAccess().getTraining(this, trainingLoadCallback, trainingId, status);
                return;
            }
        }
        // no training ID found -> call super.loadTrainingData(...)
        if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> loadOnUiThread(callback));
        } else {
            super.loadTrainingData(callback);
        }

    }

    /**
     * Runs the inherited loading; posted to the main thread when needed.
     */
    private void loadOnUiThread(final IDataAccessCallback<Void> callback) {
        super.loadTrainingData(callback);
    }

    /**
     * Runs the inherited loading for the load callbacks once the training is fetched.
     */
    void loadTrainingDataOfSuper(final IDataAccessCallback<Void> callback) {
        // Package-private so that the static nested callbacks, which cannot call super on the
        // activity, can still run the inherited loading.
        super.loadTrainingData(callback);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Failures of the inherited restore are logged and swallowed so that originalDate is still
        // recovered below.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException re) {
            Log.e("EditTrainingActivity", "super.onRestoreInstanceState(...) failed", re);
        }

        // A non-positive time, including the -1 written by onSaveInstanceState for a null date,
        // leaves originalDate unchanged.
        final long time = savedInstanceState.getLong("originalTrainingDate", -1);
        if (time > 0) {
            this.originalDate = new DateNoMilliseconds(time);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putLong("originalTrainingDate", (this.originalDate == null ? -1 : this.originalDate.getTime()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(long callerId, final DialogInterface dialog, final int which) {
        // this is the dialog fragment to ask for deletion
        if ((callerId == 1050L)
                && (DialogInterface.BUTTON_POSITIVE == which) && (this.getTraining2().getId() > 0)) {
            final IDataAccessCallback<Void> deleteCallback = new IDataAccessCallback<Void>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(final Void result) {
                    // On success the training reference is dropped, widgets are refreshed, and the
                    // activity finishes with RESULT_OK and extraDelete = true so that the caller
                    // can tell a deletion from a save. The toast is skipped if the activity is
                    // already finishing.
                    EditTrainingActivity.this.training = null;
                    // also update widgets
                    EditTrainingActivity.this.getAppContext().getDataAccess().updateWidgets(
                            EditTrainingActivity.this.getApplication(), EditTrainingActivity.this, EditTrainingActivity.this.getAppContext());

                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("extraDelete", true);
                    EditTrainingActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                    if (!EditTrainingActivity.this.isFinishing()) {
                        Toast.makeText(EditTrainingActivity.this, R.string.edit_training_toast_delete, Toast.LENGTH_SHORT).show();
                    }
                    EditTrainingActivity.this.finish();
                }

                @Override
                public void onCancelled() {
                    // nothing
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    EditTrainingActivity.this.handleDataAccessError(error);
                }
            };
            this.getAppContext().getDataAccess().deleteTraining(this, deleteCallback, this.getTraining2());
        } else {
            super.onClick(callerId, dialog, which);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.edit_training, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean result = super.onPrepareOptionsMenu(menu);
        // The delete action is hidden while the navigation drawer is open.
        final boolean navDrawerOpen = this.isNavDrawerOpen();
        final MenuItem deleteButtonItem = menu.findItem(R.id.deleteButton);
        if (deleteButtonItem != null) {
            deleteButtonItem.setVisible(!navDrawerOpen);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        if (item.getItemId() == R.id.deleteButton) {
            this.pressedDeleteButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by TrainingLoadCallback to record the loaded training's date.
     */
    static void setOriginalDate(final EditTrainingActivity activity, final DateNoMilliseconds originalDate) {
        activity.originalDate = originalDate;
    }

    private void pressedDeleteButton() {

        final Training training = this.getTraining2();

        final Sport sport = training.getSport();
        // A training without a sport object shows a fallback name from resources.
        final String sportName = sport == null ? this.getString(R.string.display_unknown_food_name) : sport.getName();
        final String message = this.getString(R.string.edit_training_text_delete) + lineSeparator + sportName;

        final AlertYesNoDialogFragment deleteDialogFragment = new AlertYesNoDialogFragment();
        final Bundle b = new Bundle();
        // The callerKey routes the dialog's answer back to onClick, and the same number is used as
        // the fragment tag.
        b.putLong("callerKey", 1050L);
        b.putString("titleString", this.getString(R.string.edit_training_button_delete));
        b.putString("messageString", message);
        deleteDialogFragment.setArguments(b);
        try {
            deleteDialogFragment.show(this.getSupportFragmentManager(), Long.toString(1050L));
        } catch (RuntimeException e) {
            Log.e("EditTrainingActivity", "Display of dialog failed", e);
        }
    }

    /**
     * First stage of loading an existing training. It holds the activity, the requested id and the
     * outer callback that expects the inherited loading to run. Cancellation and failure are
     * forwarded to that outer callback.
     */
    static class TrainingLoadCallback implements IDataAccessCallback<Training> {

        final EditTrainingActivity activity;
        final long trainingId;
        final IDataAccessCallback<Void> callback;

        TrainingLoadCallback(final EditTrainingActivity activity, final long trainingId, final IDataAccessCallback<Void> callback) {
            this.activity = activity;
            this.trainingId = trainingId;
            this.callback = callback;
        }

        @Override
        public boolean callOnSuccessFromUiThread() {
            return true;
        }

        @Override
        public void onSuccess(final Training result) {
            if (result == null) {
                Log.e("EditTrainingActivity", "No training found for ID " + this.trainingId);
                // A missing training only logs and finishes the activity; the outer callback is
                // not notified.
                this.activity.finish();
            } else {
                this.activity.training = result;

                // The date is recorded before any edit, so EditTrainingFragment can later tell
                // whether the training moved to another day.
                EditTrainingActivity.setOriginalDate(this.activity, this.activity.getTraining2().getDate());
                // The sport object is cleared, so only a freshly loaded sport is attached. If the
                // sport lookup returns null, the training stays without one.
                this.activity.getTraining2().setSport(null);
                final long sportId = this.activity.training.getSportId();
                if (sportId > 0) {
                    final IDataAccessCallback<Sport> sportLoadCallback = new SportLoadCallback(this);
                    this.activity.getAppContext().getDataAccess().getSport(this.activity, sportLoadCallback, sportId, true);
                } else {
                    // A training without a sport id skips the sport lookup. The inherited loading
                    // then runs on the main thread when the outer callback wants the UI thread.
                    if (this.callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        new Handler(Looper.getMainLooper()).post(() -> runLoad(callback));
                    } else {
                        this.activity.loadTrainingDataOfSuper(this.callback);
                    }
                }
            }
        }

        /**
         * Runs the inherited loading of the activity; posted to the main thread when needed.
         */
        private void runLoad(final IDataAccessCallback<Void> callback) {
            this.activity.loadTrainingDataOfSuper(callback);
        }

        @Override
        public void onCancelled() {
            this.callback.onCancelled();
        }

        @Override
        public void onFailure(final IDataAccessError error) {
            this.callback.onFailure(error);
        }

    }

    /**
     * Second stage: attaches the loaded sport to the training and then continues with the
     * inherited loading, even when no sport was found.
     */
    static class SportLoadCallback implements IDataAccessCallback<Sport> {

        final TrainingLoadCallback loadCallback;

        SportLoadCallback(final TrainingLoadCallback loadCallback) {
            this.loadCallback = loadCallback;
        }

        @Override
        public boolean callOnSuccessFromUiThread() {
            // The thread preference follows the outer callback, so the inherited loading runs on
            // the thread that callback expects.
            return this.loadCallback.callback.callOnSuccessFromUiThread();
        }

        @Override
        public void onSuccess(final Sport result) {
            if (result != null) {
                this.loadCallback.activity.getTraining2().setSport(result);
            }
            this.loadCallback.activity.loadTrainingDataOfSuper(this.loadCallback.callback);
        }

        @Override
        public void onCancelled() {
            this.loadCallback.callback.onCancelled();
        }

        @Override
        public void onFailure(final IDataAccessError error) {
            this.loadCallback.callback.onFailure(error);
        }

    }

}
