/*
 * Lets the user edit one sport record and save it through the app's data access layer, building on
 * the display screen it extends. loadSport fetches the sport by sportId only when none is held
 * yet, and the activity keeps that same object as the shared state for every later step. UI parts
 * register SportListeners, and notifySportListeners hands them the current sport before a save, a
 * note edit or a state save, so their values reach the object first. Four category pickers each
 * launch the category browser and queue a step that writes the picked id into one of four category
 * slots. The sport and oldValue are carried across recreation through the instance-state bundle.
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
import android.view.View;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import app.ui.callbacks.SportListener;

import dialog.DialogCallbackListener;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.Serializable;

import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsCategoriesActivity;
import org.calnenia.ccnf.common.gui.datadisplay.DisplaySportActivity;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.io.data.Sport;

/**
 * Activity for editing the data of a sport.
 */
public class EditSportActivity extends DisplaySportActivity implements DialogCallbackListener {

    /**
     * Tag for every log call in this class.
     */
    private static final String LC = "EditSportActivity";

    /**
     * Bundle key used by both onSaveInstanceState and onRestoreInstanceState, so the two must stay
     * identical.
     */
    private static final String KEY_SPORT = "sport";

    /**
     * Bundle key for oldValue; restore falls back to -1 when it is absent.
     */
    private static final String KEY_OLD_VALUE = "oldValue";

    /**
     * Caller key for the note dialog: sent in the dialog arguments and used as the fragment tag,
     * and onClick compares dialogId against it to pick out note results.
     */
    private static final long DIALOG_KEY_SPORT_NOTE = 1049L;

    /**
     * Note length limit, passed to the dialog as maxCharsInt and enforced again by truncation in
     * onClick.
     */
    private static final int MAX_DESCRIPTION_LEN = 200;

    /**
     * Holds the SportListener registrations; emptied in onDestroy.
     */
    private final AbstractListenerManager listenerManager = new SportListenerManager();
    /**
     * -1 is the default here and again in onRestoreInstanceState when the key is missing; only the
     * getter and setter touch it otherwise.
     */
    private double oldValue = -1D;
    /**
     * One launcher per category slot; all are registered in onCreate, as the Activity Result API
     * requires registration before the activity is started.
     */
    private ActivityResultLauncher<Intent> categoryPickerLauncher1;
    private ActivityResultLauncher<Intent> categoryPickerLauncher2;
    private ActivityResultLauncher<Intent> categoryPickerLauncher3;
    private ActivityResultLauncher<Intent> categoryPickerLauncher4;

    /**
     * Fires the inherited listeners with the flag first, then always hides the edit button; the
     * save button shows only for an editable sport outside the WORLD edition.
     */
    @Override
    public void updateFabs(boolean createOptionsMenuCalledFlag) {
        this.listeners.fireEvent(new Object[]{Boolean.valueOf(createOptionsMenuCalledFlag)});
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(this.getAppContext().getEdition());
        final boolean sportIsEditable = (this.sport != null) && this.sport.isEditable();
        FloatingActionButton fabEdit = this.findViewById(R.id.fab_edit_sport);
        if (fabEdit != null) {
            fabEdit.hide();
        }
        FloatingActionButton fabSave = this.findViewById(R.id.fab_save_sport);
        if (fabSave != null) {
            if (sportIsEditable && !isWorldEdition) {
                fabSave.show();
            } else {
                fabSave.hide();
            }
        }
    }

    @Override
    public void loadSport(final IDataAccessCallback callback) {
        if (this.sport == null) {
            IDataAccessCallback sportCallback = new IDataAccessCallback() {

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                // A null result logs and finishes the activity without calling the outer callback
                // at all, so the caller receives neither success nor failure.
                public void onSportLoaded(Sport data) {
                    if (data == null) {
                        Log.e(LC, "Sport for ID not found: " + EditSportActivity.this.sportId);
                        EditSportActivity.this.finish();
                    } else {
                        // The sport is stored before onSuccess so the caller sees it already set.
                        EditSportActivity.this.sport = data;
                        callback.onSuccess(Boolean.FALSE);
                    }
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess(Object result) {
                    this.onSportLoaded((Sport) result);
                }

            };
            // The result comes back through sportCallback, which asks to be called on the UI
            // thread.
            this.getAppContext().getDataAccess().getSport(this, sportCallback, this.sportId, true);
        } else {
            // Switches to the main thread only when the callback requests it and the current
            // thread is not already the main one; otherwise it calls directly.
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    callback.onSuccess(Boolean.FALSE);
                });
            } else {
                callback.onSuccess(Boolean.FALSE);
            }
        }
    }

    @Override
    protected void updateMenuItems(Menu menu) {
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(this.getAppContext().getEdition());
        final boolean sportIsEditable = (this.sport != null) && this.sport.isEditable();
        final boolean navigationDrawerIsOpen = this.isNavDrawerOpen();
        MenuItem copyMenuItem = menu.findItem(R.id.copyButton);
        if (copyMenuItem != null) {
            copyMenuItem.setVisible(!navigationDrawerIsOpen && !isWorldEdition);
        }
        MenuItem deleteMenuItem = menu.findItem(R.id.deleteButton);
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(sportIsEditable && !navigationDrawerIsOpen && !isWorldEdition);
        }
        MenuItem feedbackMenuItem = menu.findItem(R.id.feedbackButton);
        if (feedbackMenuItem != null) {
            feedbackMenuItem.setVisible(false);
        }
    }

    public void addSportListener(SportListener listener) {
        this.listenerManager.addListener(listener);
    }

    public void removeSportListener(SportListener listener) {
        this.listenerManager.removeListener(listener);
    }

    /**
     * Passes the held sport to every listener; a listener's IllegalArgumentException propagates to
     * the caller, and each caller here catches it.
     */
    protected void notifySportListeners() {
        this.listenerManager.fireEvent(new Object[]{this.sport});
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.edit_sport_activity;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.edit_sport_title;
    }

    protected double getOldValue() {
        return this.oldValue;
    }

    protected void setOldValue(double oldValue) {
        this.oldValue = oldValue;
    }

    @Override
    public void onClick(long dialogId, DialogInterface dialog, int which, Object extraInfo) {
        if (((DIALOG_KEY_SPORT_NOTE == dialogId) && (DialogInterface.BUTTON_POSITIVE == which)) && (extraInfo instanceof String)) {
            String text = ((String) extraInfo).trim();
            if (text.length() > MAX_DESCRIPTION_LEN) {
                text = text.substring(0, MAX_DESCRIPTION_LEN);
            }
            this.sport.setDescription(text.trim());
            // Refreshes the buttons after the description changes.
            this.updateFabs(true);
        } else {
            super.onClick(dialogId, dialog, which, extraInfo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        devLog(LC, "onCreate");
        super.onCreate(savedInstanceState);
        this.categoryPickerLauncher1 = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
                Intent activityResult = result.getData();
                final long categoryId = activityResult.getLongExtra("extraCategoryId", -1L);
                if (categoryId > 0) {
                    this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                        @Override
                        public void dataAvailable(IDataAccessCallback callback) {
                            if (EditSportActivity.this.sport != null) {
                                EditSportActivity.this.sport.setCategoryId(categoryId);
                            }
                            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onSuccess(null);
                                });
                            } else {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            // false lets dataAvailable run off the UI thread; it posts the success
                            // call back itself when needed.
                            return false;
                        }
                    });
                }
            }
        });
        // Same flow as the first launcher, but it writes the second category slot.
        this.categoryPickerLauncher2 = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
                Intent activityResult = result.getData();
                final long categoryId = activityResult.getLongExtra("extraCategoryId", -1L);
                if (categoryId > 0) {
                    this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                        @Override
                        public void dataAvailable(IDataAccessCallback callback) {
                            if (EditSportActivity.this.sport != null) {
                                EditSportActivity.this.sport.setCategoryId2(categoryId);
                            }
                            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onSuccess(null);
                                });
                            } else {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }
                    });
                }
            }
        });
        // Same flow, writing the third category slot.
        this.categoryPickerLauncher3 = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
                Intent activityResult = result.getData();
                final long categoryId = activityResult.getLongExtra("extraCategoryId", -1L);
                if (categoryId > 0) {
                    this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                        @Override
                        public void dataAvailable(IDataAccessCallback callback) {
                            if (EditSportActivity.this.sport != null) {
                                EditSportActivity.this.sport.setCategoryId3(categoryId);
                            }
                            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onSuccess(null);
                                });
                            } else {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }
                    });
                }
            }
        });
        // Same flow, writing the fourth category slot.
        this.categoryPickerLauncher4 = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if ((result.getResultCode() == Activity.RESULT_OK) && (result.getData() != null)) {
                Intent activityResult = result.getData();
                final long categoryId = activityResult.getLongExtra("extraCategoryId", -1L);
                if (categoryId > 0) {
                    this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                        @Override
                        public void dataAvailable(IDataAccessCallback callback) {
                            if (EditSportActivity.this.sport != null) {
                                EditSportActivity.this.sport.setCategoryId4(categoryId);
                            }
                            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    callback.onSuccess(null);
                                });
                            } else {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before the superclass teardown so none is reached after
        // destruction.
        this.listenerManager.clear();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(LC, "super.onRestoreInstanceState(...) failed", e);
        }
        Serializable s = savedInstanceState.getSerializable(KEY_SPORT);
        if (s instanceof Sport) {
            this.sport = (Sport) s;
        }
        this.oldValue = savedInstanceState.getDouble(KEY_OLD_VALUE, -1D);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (this.sport == null) {
            Log.e(LC, "Sport for ID was null: " + this.sportId);
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                this.notifySportListeners();
            } catch (IllegalArgumentException e) {
                Log.w(LC, "Exception while transferring GUI values", e);
            }
            outState.putSerializable(KEY_SPORT, this.sport);
        }
        outState.putDouble(KEY_OLD_VALUE, this.oldValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing but log when no sport is held. Listener values go into the sport first so the
     * dialog shows the current name and note; a null or blank name is replaced by a string
     * resource. The entered text returns through onClick under DIALOG_KEY_SPORT_NOTE.
     */
    public void pressedEditNoteButton(final View v) {
        if (this.sport == null) {
            Log.e(LC, "Sport for ID was null: " + this.sportId);
            return;
        }
        try {
            this.notifySportListeners();
        } catch (IllegalArgumentException e) {
            Log.w(LC, "Exception while transferring GUI values", e);
        }
        String sportName = this.sport.getName();
        if (Util.isNullOrTrimEmpty(sportName)) {
            sportName = this.getString(R.string.display_unknown_food_name);
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", DIALOG_KEY_SPORT_NOTE);
        bundle.putString("titleString", this.getString(R.string.list_consumptions_edit_note_title));
        bundle.putString("messageString", sportName + ":");
        bundle.putBoolean("multilineFlag", true);
        bundle.putInt("maxCharsInt", MAX_DESCRIPTION_LEN);
        String currentDescription = this.sport.getDescription();
        if (currentDescription != null) {
            bundle.putString("textString", currentDescription.trim());
        }
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(bundle);
        try {
            // Failures while showing the dialog, such as the fragment manager refusing a commit
            // after state was saved, are logged rather than crashing.
            fragment.show(this.getSupportFragmentManager(), Long.toString(DIALOG_KEY_SPORT_NOTE));
        } catch (RuntimeException rE) {
            Log.e(LC, "Display of dialog failed", rE);
        }
    }

    /**
     * Saves only an editable sport. A listener's IllegalArgumentException message is shown in a
     * snackbar and stops the save. The sport also needs a non-negative MET or kcal per hour: MET
     * -1 with 300 kcal/h passes, while both negative is rejected. Only then is updateSport called.
     */
    public void pressedSaveButton(View v) {
        if (this.sport == null) {
            Log.e(LC, "Sport for ID was null: " + this.sportId);
        } else {
            if (this.sport.isEditable()) {
                try {
                    this.notifySportListeners();
                } catch (IllegalArgumentException e) {
                    // Snackbars are skipped while finishing because the activity is going away.
                    if (!this.isFinishing()) {
                        SnackbarManager.show(
                                Snackbar.with(this)
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(e.getMessage())
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                        .animation(true),
                                this
                        );
                    }
                    return;
                }
                if ((this.sport.getMet() < 0d) && (this.sport.getKcalPerHour() < 0d)) {
                    if (!this.isFinishing()) {
                        SnackbarManager.show(
                                Snackbar.with(this)
                                        .type(SnackbarType.MULTI_LINE)
                                        .text(R.string.edit_sport_error_met_or_kcalperhour)
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                        .animation(true),
                                this
                        );
                    }
                    return;
                }
                IDataAccessCallback saveCallback = new IDataAccessCallback() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    // Shows a confirmation toast unless finishing, then closes the screen in
                    // either case.
                    public void onSaveSucceeded(Void data) {
                        if (!EditSportActivity.this.isFinishing()) {
                            Toast.makeText(EditSportActivity.this, R.string.edit_sport_toast_save, Toast.LENGTH_SHORT).show();
                        }
                        EditSportActivity.this.finish();
                    }

                    @Override
                    public void onCancelled() {
                        // do nothing
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        // Failures go to the inherited error handler and the screen stays open.
                        EditSportActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        this.onSaveSucceeded((Void) result);
                    }
                };
                this.getAppContext().getDataAccess().updateSport(this, saveCallback, this.sport);
            }
        }
    }

    /**
     * Skipped while finishing. The browser's result goes to the first launcher's handler, which
     * fills the first category slot; any visible snackbar is dismissed.
     */
    public void launchCategoryPicker1() {
        if (this.isFinishing()) {
            return;
        }
        Intent startCategoryPickerIntent = new Intent(this, BrowseSportsCategoriesActivity.class);
        this.categoryPickerLauncher1.launch(startCategoryPickerIntent);
        this.cancelSnackbar();
    }

    /**
     * As launchCategoryPicker1, but the result fills the second category slot.
     */
    public void launchCategoryPicker2() {
        if (this.isFinishing()) {
            return;
        }
        Intent startCategoryPickerIntent = new Intent(this, BrowseSportsCategoriesActivity.class);
        this.categoryPickerLauncher2.launch(startCategoryPickerIntent);
        this.cancelSnackbar();
    }

    /**
     * As launchCategoryPicker1, but the result fills the third category slot.
     */
    public void launchCategoryPicker3() {
        if (this.isFinishing()) {
            return;
        }
        Intent startCategoryPickerIntent = new Intent(this, BrowseSportsCategoriesActivity.class);
        this.categoryPickerLauncher3.launch(startCategoryPickerIntent);
        this.cancelSnackbar();
    }

    /**
     * As launchCategoryPicker1, but the result fills the fourth category slot.
     */
    public void launchCategoryPicker4() {
        if (this.isFinishing()) {
            return;
        }
        Intent startCategoryPickerIntent = new Intent(this, BrowseSportsCategoriesActivity.class);
        this.categoryPickerLauncher4.launch(startCategoryPickerIntent);
        this.cancelSnackbar();
    }

    /**
     * Dispatches fired events to SportListeners; fireEvent casts each registered listener, so only
     * SportListener instances may be added, which addSportListener ensures.
     */
    private static class SportListenerManager extends AbstractListenerManager {

        SportListenerManager() {
            super(false, false, false);
        }

        /**
         * Calls onSportChosen only when the first parameter is a Sport; null, empty or other
         * parameters notify no one.
         */
        public void notifySportListener(SportListener listener, Object... params) {
            Sport sport = null;
            if ((params != null) && (params.length >= 1) && (params[0] instanceof Sport)) {
                sport = (Sport) params[0];
            }
            if (sport != null) {
                listener.onSportChosen(sport);
            }
        }

        @Override
        public void fireEvent(Object listener, Object[] params) {
            this.notifySportListener((SportListener) listener, params);
        }

    }

}
