/*
 * Shows one day's diary of food consumptions and trainings and handles the actions on it: moving
 * between days, copying, deleting, splitting or turning selected entries into a recipe, saving a
 * note, mood or job activity rate, scanning barcodes and opening the browsers. displayDate is the
 * state nearly every action reads; date changes replace or reset it, set reloadRequired, fire
 * notifyRefresh and republish the day as the activity result. The list itself lives in listeners:
 * getSelectedEntries asks the ListListeners for 1-based positions, resetSelection clears them, and
 * RefreshListeners reload on notifyRefresh. Storage goes through data access callbacks, where
 * consumption inserts or deletes finish before the training ones start, and the outcome shows as a
 * snackbar and a widget update. Dialog answers return through the onClick overloads and onDateSet,
 * keyed by the DLG_CALLER_KEY constants, with copyEntriesState carrying a pending copy across the
 * copy dialog, the date picker and saved state.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.Unit;

import activity.MealResolver;
import app.myday.DaySummaryCalculator;
import app.myday.DayEntry;
import barcode.BarcodeConverter2;
import dialog.DialogCallbackListener;
import dialog.DialogClickListener;
import app.dataload.RecipeUtil;
import localtransfer.LocalTransferReceiver;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.DatePickerDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.app.ListDialogFragment;
import org.calnenia.android.common.billing.characters.IdRange;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.analysis.AnalysisTimeSpans;
import org.calnenia.ccnf.common.gui.billing.PurchaseSources;
import org.calnenia.ccnf.common.gui.browse.BrowseBarcodeDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.browse.BrowseSportsDatabaseActivity;
import org.calnenia.ccnf.common.gui.dataedit.AddRecipeActivity2;
import org.calnenia.ccnf.common.gui.export.ExportActivity;
import org.calnenia.ccnf.common.gui.export.data.ExportData;
import org.calnenia.ccnf.common.gui.export.data.ExportDataSource;
import org.calnenia.ccnf.common.gui.promo.PromotionManager;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Consumption;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.JobActivity;
import org.calnenia.ccnf.common.io.data.JobActivityRate;
import org.calnenia.ccnf.common.io.data.Moods;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;
import org.calnenia.ccnf.common.io.database.ICcnfDatabaseProperties;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.TransferDateOnBackModes;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.main.WaterInputUtil;
import org.calnenia.ccnf.common.logic.myday.DisplayProperty;

/**
 * Listens to the date picker through onDateSet and to dialog buttons through the two onClick
 * overloads; as IServerSyncCallback it receives serverSyncFinished when a sync reports back.
 */
public class MyDayActivity extends AbstractNavDrawerActivity implements
        DatePickerDialog.OnDateSetListener, DialogClickListener, IServerSyncCallback, DialogCallbackListener {

    /**
     * Implemented by the views that show the day; notifyRefresh reaches every registered one
     * through refreshListeners, and onDestroy drops them all.
     */
    public interface RefreshListener {

        public void onRefresh(boolean maintainScrollPosition, boolean refreshWaterAmounts);

    }

    /**
     * ListListenerManager calls onListChanged when an event carries a List as its first parameter
     * and onListCleared when it carries none. getSelectedEntries passes an empty list and returns
     * whatever listeners add to it, which this class then reads as 1-based positions into
     * displayedEntries.
     */
    public interface ListListener {

        public void onListChanged(List entries);

        public void onListCleared();

    }

    /**
     * Guards displayedEntries: every method here that needs the list copies it inside synchronized
     * (LOCK) and then works on the copy outside the lock, so callbacks that finish later index
     * that snapshot rather than the live list.
     */
    static final Object LOCK = new Object();
    /**
     * Platform line break, used twice in a row to put a blank line between paragraphs of the
     * camera permission explanation.
     */
    static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String TAG = "MyDayActivity";
    /**
     * Caller keys for the dialogs this activity opens: each is passed as the callerKey argument
     * and, as a string, as the fragment tag, and the onClick overloads compare the returned key
     * against them. The delete key serves both the whole-day question and the selected-entries
     * question.
     */
    protected static final long DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE = 1082L;
    protected static final long DLG_CALLER_KEY_DELETE_ENTRY = 1081L;
    protected static final long DLG_CALLER_KEY_CHANGE_DISPLAY_PROPERTY = 1083L;
    protected static final long DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_EXPLANATION = 1084L;
    protected static final long DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_DENIED = 1085L;
    protected static final long DLG_CALLER_KEY_EDIT_NOTE = 1086L;
    protected static final long DLG_CALLER_KEY_SELECT_DATE = 1087L;
    protected static final long DLG_CALLER_KEY_SET_DATE = 1088L;
    /**
     * Request code for ActivityCompat.requestPermissions; onRequestPermissionsResult handles only
     * this code and passes any other to the superclass.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION_REQUEST = 118;

    /**
     * Pending copy of selected entries, alive from showCopyDialog until the copy dialog is
     * confirmed or resetSelection drops it. Its values are pulled from the dialog before it is
     * dismissed for the date picker or for saved state, so the dialog can be rebuilt from them.
     */
    private static final class CopyEntriesState {

        /**
         * Positions of the chosen entries, 1-based, as Integer objects; applyCopy reads position 3
         * as displayedEntries.get(2). Being an ArrayList is relied on when onSaveInstanceState
         * casts it to ArrayList<Integer>.
         */
        final List selection;

        /**
         * Target day; applyCopy uses only its day, month and year, and copies to the current day
         * when it is null.
         */
        Date date;

        /**
         * Null or CopyEntriesDialogFragment.retainMeal keep each entry's own time of day; any
         * other meal sets every copy to that meal's adjusted time.
         */
        Meal meal;
        boolean jumpToDestinationDay;

        /**
         * Replacement amount, -1 while unset. applyCopy uses it only when exactly one consumption
         * and no training is copied, the amount is positive and exactly one of weightUnit and
         * volumeUnit is set.
         */
        double amount;
        WeightUnit weightUnit;
        VolumeUnit volumeUnit;

        /**
         * Replacement training duration, -1 while unset; used only when exactly one training and
         * no consumption is copied and the value is positive.
         */
        int duration;

        /**
         * The jump flag starts true, the same default onRestoreInstanceState uses when no saved
         * value exists.
         */
        CopyEntriesState() {
            super();
            selection = new ArrayList();
            jumpToDestinationDay = true;
        }

    }

    /**
     * The day being shown, without time. onCreate, onRestoreInstanceState and
     * setDateFromLastActivity change it in place with setTime, while the navigation methods
     * replace the object; getDateOf hands it to callbacks, which read it at the moment they run.
     */
    private DateNoTime displayDate;
    /**
     * The copy or note dialog that is open, if any. showDatePicker and onSaveInstanceState read
     * the copy dialog's values from it before dismissing it; results from other dialogs set it to
     * null.
     */
    private DialogFragment currentDialog;
    private CopyEntriesState copyEntriesState;
    /**
     * Set to true whenever the displayed day changes and set to false each time this activity
     * starts another screen, including every navigation drawer action.
     */
    private boolean reloadRequired;
    /**
     * Set when the camera permission request is denied so that onResume shows the denied dialog;
     * cleared when that dialog is answered or the barcode button is pressed again.
     */
    private boolean permissionDenied;
    /**
     * Result launchers registered in onCreate: analysis returns a date to show, the barcode
     * scanner returns the scan, and both browsers return the category to start from next time.
     */
    private ActivityResultLauncher<Intent> analysisLauncher;
    private ActivityResultLauncher<Intent> foodBrowseLauncher;
    private ActivityResultLauncher<Intent> sportsBrowseLauncher;
    private ActivityResultLauncher<Intent> barcodeLauncher;

    protected ShortDateWithDayOfWeekFormat dateFormat;
    /**
     * Category the food browser reported last, used as its start category except in the WORLD
     * edition and kept across recreation in saved state; lastNewSportsCategoryId does the same for
     * the sports browser.
     */
    private long lastNewCategoryId;
    private long lastNewSportsCategoryId;
    /**
     * Shown DayEntry items; every index taken from a selection is 1-based into this list. Copied
     * only under LOCK.
     */
    private final List displayedEntries;
    private final AbstractListenerManager refreshListeners;
    private final AbstractListenerManager listListeners;
    /**
     * Expanded flag per meal name plus one entry for the trainings section, filled in onResume
     * from preferences or, when nothing is saved, all expanded.
     */
    private final Map mealExpandState;
    /**
     * Water amounts and water foods are handed out as the live lists through the package-private
     * getters, so callers share them and see each other's changes.
     */
    private final List waterAmounts;
    private final List waterFoods;

    public MyDayActivity() {
        super();
        displayedEntries = new ArrayList();
        displayDate = new DateNoTime();
        refreshListeners = new RefreshListenerManager();
        listListeners = new ListListenerManager();
        mealExpandState = new ConcurrentHashMap();
        waterAmounts = new ArrayList(10);
        waterFoods = new ArrayList();
    }

    /**
     * Results from yes/no and info dialogs, routed by caller key. Keys not handled here go to
     * PromotionManager first and then to the superclass.
     */
    @Override
    public void onClick(final long dlgCallerKey, final DialogInterface dialog, final int which) {
        // Delete confirmed: the same key serves pressedDeleteButton and confirmDelete, so a
        // non-empty selection deletes just those entries and no selection clears the whole
        // displayed day.
        if (dlgCallerKey == DLG_CALLER_KEY_DELETE_ENTRY && DialogInterface.BUTTON_POSITIVE == which) {
            currentDialog = null;
            // The selection must be read before resetSelection, because the reset fires the clear
            // event to the list listeners.
            final List selection = getSelectedEntries();
            if (selection != null && !selection.isEmpty()) {
                final ArrayList entries;
                // Snapshot of the list so the asynchronous delete resolves positions against the
                // entries shown at confirm time.
                synchronized (MyDayActivity.LOCK) {
                    entries = new ArrayList(getDisplayedEntries());
                }
                this.resetSelection();
                this.deleteEntries(entries, selection);
            } else {
                this.clearConsumptions(this.displayDate);
            }
        } else if (dlgCallerKey == DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE && DialogInterface.BUTTON_POSITIVE == which) {
            // Copy confirmed: the dialog's current values overwrite the stored state. If
            // currentDialog is not the copy dialog, the state keeps what showCopyDialog, onDateSet
            // or onRestoreInstanceState put there.
            if (this.currentDialog instanceof CopyEntriesDialogFragment && this.copyEntriesState != null) {
                this.copyEntriesState.date = ((CopyEntriesDialogFragment)this.currentDialog).getDate();
                this.copyEntriesState.meal = ((CopyEntriesDialogFragment)this.currentDialog).getMeal();
                this.copyEntriesState.jumpToDestinationDay = ((CopyEntriesDialogFragment)this.currentDialog).isJumpToDestinationDate();
                this.copyEntriesState.amount = ((CopyEntriesDialogFragment)this.currentDialog).getAmount();
                this.copyEntriesState.weightUnit = ((CopyEntriesDialogFragment)this.currentDialog).getWeightUnit();
                this.copyEntriesState.volumeUnit = ((CopyEntriesDialogFragment)this.currentDialog).getVolumeUnit();
                this.copyEntriesState.duration = ((CopyEntriesDialogFragment)this.currentDialog).getDuration();
            }
            this.currentDialog = null;
            final ArrayList entries;
            synchronized (MyDayActivity.LOCK) {
                entries = new ArrayList(this.getDisplayedEntries());
            }
            // The state is detached before applyCopy, so a second confirmation finds null and
            // applyCopy returns at once.
            final CopyEntriesState state = this.copyEntriesState;
            this.copyEntriesState = null;
            this.applyCopy(entries, state);
        } else if (dlgCallerKey == DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_EXPLANATION) {
            // Explanation acknowledged: the camera permission list is rebuilt and filtered to what
            // is still missing on this API level, since the user may have granted it while the
            // dialog was open.
            final List<AppPermission> permissions = new ArrayList<AppPermission>(1);
            permissions.add(new AppPermission("android.permission.CAMERA", true, R.string.permission_camera_barcode));

            final List<AppPermission> requestedPermissions = new ArrayList<AppPermission>();
            for (final AppPermission permission: permissions) {
                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission) && ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    requestedPermissions.add(permission);
                }
            }

            // Duplicate permission names are dropped, keeping the first occurrence, before the
            // request is made.
            final List<String> permissionList = new ArrayList<String>(requestedPermissions.size());
            for (final AppPermission permission: requestedPermissions) {
                final String permissionName = permission.getPermission();
                if (!permissionList.contains(permissionName)) {
                    permissionList.add(permissionName);
                }
            }

            if (isFinishing()) {
                return;
            }

            // Nothing missing: the scanner starts directly. Otherwise the request goes out and its
            // answer arrives in onRequestPermissionsResult under
            // REQUEST_CODE_CAMERA_PERMISSION_REQUEST.
            if (permissionList.isEmpty()) {
                final Intent barcodeScannerIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeLauncher.launch(barcodeScannerIntent);
                this.cancelSnackbar();
                reloadRequired = false;
            } else {
                ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_CAMERA_PERMISSION_REQUEST);
            }
        } else if (dlgCallerKey == DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_DENIED) {
            // The denied info dialog was answered, so onResume stops showing it.
            permissionDenied = false;
        } else {
            // Any other caller key clears the tracked dialog before the result is passed on.
            currentDialog = null;
            PromotionManager.getInstance().onDialogResult(this, dlgCallerKey, which);
            super.onClick(dlgCallerKey, dialog, which);
        }
    }

    @Override
    public void onClick(final long dlgCallerKey, final DialogInterface dialog, final int which, final Object data) {

        if (dlgCallerKey == DLG_CALLER_KEY_EDIT_NOTE && DialogInterface.BUTTON_POSITIVE == which && (data instanceof String)) {

            // The note needs one of the pro features; without one the text is dropped silently,
            // since pressedEditNoteButton already warns before opening the dialog.
            if (!this.getAppContext().isProVersion(this,
                    FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO)
            ) {
                return;
            }

            final String text = ((String)data).trim();
            // Notes are trimmed and capped at 200 characters, the same limit pressedEditNoteButton
            // gives the dialog as maxCharsInt. Example: a 230-character note keeps characters 0 to
            // 199.
            final String theText = text.length() > 200 ? text.substring(0, 200) : text;
            // Looks up the displayed day's JobActivity off the UI thread, then inserts or updates
            // it; the inner callbacks run on the UI thread to refresh the list.
            final IDataAccessCallback callback = new IDataAccessCallback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public void onSuccess(final Object result) {
                    handleJobActivity((JobActivity)result);
                }

                private void handleJobActivity(final JobActivity existingActivity) {
                    // No record yet: one is created only for a non-empty note, with rate NONE for
                    // the displayed day. An empty note with no record stores nothing.
                    if (existingActivity == null && !theText.isEmpty()) {
                        final JobActivity activity = new JobActivity(JobActivityRate.NONE.getId(), MyDayActivity.getDateOf(MyDayActivity.this));
                        activity.setComment(theText);
                        final IDataAccessCallback innerCallback = new IDataAccessCallback() {

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }

                            @Override
                            public void onSuccess(final Object newId) {
                                handleInsertedId((Long)newId);
                            }

                            // After an insert the list refreshes keeping its scroll position and
                            // the widgets are updated; the update path below only refreshes.
                            public void handleInsertedId(final Long newId) {
                                notifyRefresh(true, false);
                                getAppContext().getDataAccess().updateWidgets(
                                        MyDayActivity.this.getApplication(),
                                        MyDayActivity.this,
                                        MyDayActivity.this.getAppContext());
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return true;
                            }

                        };
                        getAppContext().getDataAccess().insertJobActivity(MyDayActivity.this, innerCallback, activity);
                    } else if (existingActivity != null) {
                        final IDataAccessCallback innerCallback = new IDataAccessCallback() {

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }

                            @Override
                            public void onSuccess(final Object data) {
                                handleUpdated((Void)data);
                            }

                            public void handleUpdated(Void data) {
                                MyDayActivity.this.notifyRefresh(true, false);
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return true;
                            }

                        };
                        // An existing record gets the new text even when it is empty, which is how
                        // a note is cleared.
                        existingActivity.setComment(theText);
                        getAppContext().getDataAccess().updateJobActivity(MyDayActivity.this, innerCallback, existingActivity);
                    } // Else, nothing to do, empty comment to be saved.
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }

            };
            // The lookup uses the day displayed when the note is confirmed.
            getAppContext().getDataAccess().getJobActivity(this, callback, this.displayDate);
        } else {
            super.onClick(dlgCallerKey, dialog, which, data);
        }
    }

    /**
     * Package-level static accessors give helper classes and callbacks access to private state:
     * the displayed day, the tracked dialog, the reload flag and the copy and delete completion
     * handlers.
     */
    static DateNoTime getDateOf(final MyDayActivity activity) {
        return activity.displayDate;
    }

    static void setCurrentDialog(final MyDayActivity activity, final DialogFragment currentDialog) {
        activity.currentDialog = currentDialog;
    }

    static void setReloadRequired(final MyDayActivity activity, final boolean reloadRequired) {
        activity.reloadRequired = reloadRequired;
    }

    static void notifyCopied(final MyDayActivity activity, final int itemCount, final Calendar targetDate, final boolean jumpToDay) {
        activity.onCopyDone(itemCount, targetDate, jumpToDay);
    }

    /**
     * Runs on the UI thread after a copy. With jumpToDay the displayed day becomes the target, the
     * list reloads from the top and the new day is published as activity result. Without it the
     * list refreshes only when the target is the displayed day, since copies to another day do not
     * change what is shown.
     */
    private void onCopyDone(final int itemCount, final Calendar targetDate, final boolean jumpToDay) {
        this.resetSelection();

        if (jumpToDay) {
            this.displayDate = new DateNoTime(targetDate.getTime());
            this.reloadRequired = true;
            this.notifyRefresh(false, false);

            final Intent result = new Intent();
            // The date is attached to the result unless the preference is NEVER, matching every
            // other place here that changes the displayed day.
            final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
            if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
                result.putExtra("extraDisplayDate", this.displayDate.getTime());
            }

            setResult(Activity.RESULT_OK, result);
        } else if (DateUtil.getDateDifferenceInDays(this.displayDate.toDate(), targetDate.getTime()) == 0) {
            this.notifyRefresh(true, false);
        }

        final String msg;
        // One item uses the singular text; any other count fills the plural format with the
        // number.
        if (itemCount == 1) {
            msg = this.getString(R.string.list_consumptions_copy_crouton_one);
        } else {
            msg = String.format(
                    this.getString(R.string.list_consumptions_copy_crouton_multi),
                    Integer.valueOf(itemCount));
        }

        SnackbarManager.show(
                Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(msg)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                this);

        // Widgets are updated because the copied entries change stored day data.
        this.getAppContext().getDataAccess().updateWidgets(
                this.getApplication(),
                this,
                this.getAppContext());
    }

    /**
     * Asks the data access layer to clear consumptions and trainings of the given day;
     * LoadDaySummaryCallback built for that same day receives the result.
     */
    private void clearConsumptions(final DateNoTime aDate) {
        final LoadDaySummaryCallback callback = new LoadDaySummaryCallback(this, aDate);
        getAppContext().getDataAccess().clearConsumptionsAndTrainings(this, callback, aDate);
    }

    static void notifyDeleted(final MyDayActivity activity, final int itemCount) {
        activity.showDeleteMessage(itemCount);
    }

    /**
     * Completion of a delete: clears the selection, reports the count, refreshes keeping the
     * scroll position and updates the widgets.
     */
    private void showDeleteMessage(final int itemCount) {
        this.resetSelection();

        final String msg;
        if (itemCount == 1) {
            msg = this.getString(R.string.list_consumptions_delete_crouton_one);
        } else {
            msg = String.format(
                    this.getString(R.string.list_consumptions_delete_crouton_multi),
                    Integer.valueOf(itemCount));
        }

        SnackbarManager.show(
                Snackbar.with(this)
                        .type(SnackbarType.MULTI_LINE)
                        .text(msg)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        .animation(true),
                this);
        this.notifyRefresh(true, false);

        this.getAppContext().getDataAccess().updateWidgets(
                this.getApplication(),
                this,
                this.getAppContext());
    }

    /**
     * Decides whether a consumption's food may be copied, added to a new recipe or used to prefill
     * the copy amount. Checks run in order and the first match decides: free and user-defined
     * ranges, then WORLD and PURINE editions, then platinum pro, then each database feature whose
     * id ranges contain the food. Example: in the FULL edition without platinum, an id inside the
     * US database ranges returns the US feature's validity; an id matching none of the ranges
     * returns false.
     */
    private boolean isFoodAccessible(final long foodId) {
        if (IPredefinedFoodRanges.FREE_ID_RANGE.contains(foodId)
                || IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(foodId)) {
            // Free and user defined items are always accessible.
            return true;
        } else {
            final ICcnfAppContext appContext = getAppContext();
            final CcnfEdition edition = appContext.getEdition();
            if (CcnfEdition.WORLD.equals(edition) || CcnfEdition.PURINE.equals(edition)) {
                return true;
            }
            if (appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
                return true;
            }
            if (IdRange.contains(FeatureEnum.FEATURE_FULL_EU_DATABASE.getIdRanges(), foodId)) {
                return appContext.getCharacterManager().isFeatureValid(this, true, FeatureEnum.FEATURE_FULL_EU_DATABASE);
            }
            if (IdRange.contains(FeatureEnum.FEATURE_FULL_US_DATABASE.getIdRanges(), foodId)) {
                return appContext.getCharacterManager().isFeatureValid(this, true, FeatureEnum.FEATURE_FULL_US_DATABASE);
            }
            if (IdRange.contains(FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE.getIdRanges(), foodId)) {
                return appContext.getCharacterManager().isFeatureValid(this, true, FeatureEnum.FEATURE_FULL_FASTFOOD_DATABASE);
            }
            if (IdRange.contains(FeatureEnum.FEATURE_FULL_SWISS_DATABASE.getIdRanges(), foodId)) {
                return appContext.getCharacterManager().isFeatureValid(this, true, FeatureEnum.FEATURE_FULL_SWISS_DATABASE);
            }
            if (IdRange.contains(FeatureEnum.FEATURE_FULL_WORLD_DATABASE.getIdRanges(), foodId)) {
                return appContext.getCharacterManager().isFeatureValid(this, true, FeatureEnum.FEATURE_FULL_WORLD_DATABASE);
            }
            return false;
        }
    }

    /**
     * Builds copies of the selected entries for the chosen day and inserts them, consumptions
     * first and trainings from the consumption callback, ending in notifyCopied. The copy time and
     * the chosen date and meal time are stored in preferences before anything is inserted.
     */
    private void applyCopy(final List displayedList, final CopyEntriesState state) {
        if (state == null || state.selection.isEmpty()) {
            return;
        }
        final CcnfPreferences prefs = getAppContext().getPreferences();
        final Date now = new Date();
        prefs.setLastCopyMyDayEntriesDate(this, now);

        // Starts at the current moment; only its day, month and year are used below.
        final Calendar targetDay = Calendar.getInstance();
        if (state.date == null) {
            prefs.setLastCopyMyDayEntriesDateDate(this, null);
        } else {
            targetDay.setTime(state.date);
            prefs.setLastCopyMyDayEntriesDateDate(this, state.date);
        }
        final Calendar targetTime;
        // No meal and retainMeal both keep each entry's own time of day. A real meal moves every copy
        // to the same meal-adjusted time.
        if (state.meal == null) {
            prefs.setLastCopyMyDayEntriesMealDate(this, null);
            targetTime = null;
        } else if (CopyEntriesDialogFragment.retainMeal.equals(state.meal)) {
            prefs.setLastCopyMyDayEntriesMealDate(this, null);
            targetTime = null;
        } else {
            // The meal's time is derived from now, and that adjusted moment is also saved as the
            // last meal date.
            final Date adjustedDate = state.meal.adjustDateForMeal(now);
            targetTime = Calendar.getInstance();
            targetTime.setTime(adjustedDate);
            prefs.setLastCopyMyDayEntriesMealDate(this, adjustedDate);
        }

        final List<Consumption> consumptions = new ArrayList<Consumption>();
        final List<Training> trainings = new ArrayList<Training>();

        // Each selected position is resolved in the snapshot passed in, not in the live list.
        for (final Integer selectionIndexObj: (List<Integer>)state.selection) {

            // Null positions and positions past the end are skipped; position 1 maps to index 0.
            if (selectionIndexObj != null && selectionIndexObj.intValue()-1 < displayedList.size()) {
                final DayEntry entry = (DayEntry)displayedList.get(selectionIndexObj.intValue()-1);
                final Consumption c = entry.getConsumption();
                if (c != null) {
                    // Named consumptions and foods the user may not access are skipped without
                    // notice, so fewer items may be copied than were selected.
                    if (!(c instanceof NamedConsumption) && isFoodAccessible(c.getFoodId())) {
                        // The copy starts with id 0, leaving the source entry untouched.
                        final Consumption copy = new Consumption(c);
                        copy.setId(0L);
                        final Calendar copyDate = Calendar.getInstance();
                        copyDate.setTime(copy.getDate().toDate());
                        // Only day, month and year are replaced. Example: an entry at 08:15:30
                        // copied with retainMeal keeps 08:15:30 on the target day. With a meal whose
                        // adjusted time is 12:00:00, it lands at 12:00:00 there instead.
                        copyDate.set(Calendar.DAY_OF_MONTH, targetDay.get(Calendar.DAY_OF_MONTH));
                        copyDate.set(Calendar.MONTH, targetDay.get(Calendar.MONTH));
                        copyDate.set(Calendar.YEAR, targetDay.get(Calendar.YEAR));
                        if (targetTime != null) {
                            copyDate.set(Calendar.HOUR_OF_DAY, targetTime.get(Calendar.HOUR_OF_DAY));
                            copyDate.set(Calendar.MINUTE, targetTime.get(Calendar.MINUTE));
                            copyDate.set(Calendar.SECOND, targetTime.get(Calendar.SECOND));
                        }
                        copy.setDate(new DateNoMilliseconds(copyDate.getTime()));
                        // The change date is set to now for the new entry.
                        copy.setChangeDate(new DateNoMilliseconds());
                        consumptions.add(copy);
                    }
                } else {
                    // An entry without a consumption is treated as a training.
                    final Training t = entry.getTraining();
                    final Training trClone = new Training(t);
                    trClone.setId(0L);
                    final Calendar copyDate = Calendar.getInstance();
                    copyDate.setTime(trClone.getDate().toDate());
                    // Same move as for consumptions: day, month and year from targetDay, and the
                    // time of day from targetTime only when a real meal was chosen.
                    copyDate.set(Calendar.DAY_OF_MONTH, targetDay.get(Calendar.DAY_OF_MONTH));
                    copyDate.set(Calendar.MONTH, targetDay.get(Calendar.MONTH));
                    copyDate.set(Calendar.YEAR, targetDay.get(Calendar.YEAR));
                    copyDate.set(Calendar.MILLISECOND, 0);
                    if (targetTime != null) {
                        copyDate.set(Calendar.HOUR_OF_DAY, targetTime.get(Calendar.HOUR_OF_DAY));
                        copyDate.set(Calendar.MINUTE, targetTime.get(Calendar.MINUTE));
                        copyDate.set(Calendar.SECOND, targetTime.get(Calendar.SECOND));
                    }
                    trClone.setDate(new DateNoMilliseconds(copyDate.getTime()));
                    trClone.setChangeDate(new DateNoMilliseconds());
                    trainings.add(trClone);
                }
            }

        }

        // Single-item override: with exactly one consumption copied, no trainings, a positive
        // amount and exactly one of the two units set, the copy takes the dialog's amount.
        // Example: one 150 g entry edited to 200 in the dialog is stored with amount 200; with
        // both units null the source amount stays.
        if (consumptions.size() == 1 && trainings.isEmpty() && state.amount > 0.0
                && (state.weightUnit != null && state.volumeUnit == null || state.weightUnit == null && state.volumeUnit != null)) {
            consumptions.get(0).setAmount(state.amount);
        }
        // Likewise a single training takes the dialog's duration when it is positive.
        if (consumptions.isEmpty() && trainings.size() == 1 && state.duration > 0) {
            trainings.get(0).setDuration(state.duration);
        }
        final int consumptionsCount = consumptions.size();
        final int trainingsCount = trainings.size();

        final int itemCount = consumptionsCount + trainingsCount;
        // Nothing survived the filters, so there is no insert and no message; only the selection
        // is cleared.
        if (itemCount < 1) {
            this.resetSelection();
            return;
        }

        // Last step of the chain; it reports on the UI thread with the total count and the target
        // day.
        final IDataAccessCallback callbackAfterTrainingsInsert = new IDataAccessCallback() {

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Object result) {
                notifyCopied(MyDayActivity.this, itemCount, targetDay, state.jumpToDestinationDay);
            }

        };

        // Without consumptions the trainings are inserted at once; otherwise the consumption
        // insert's success starts the training insert, so the message appears only after both
        // finished.
        if (consumptions.isEmpty()) {
            getAppContext().getDataAccess().insertTrainings(this, getAppContext(), callbackAfterTrainingsInsert, trainings);
        } else {
            final IDataAccessCallback callbackAfterConsumptionInsert = new IDataAccessCallback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(final Object result) {
                    if (trainings.isEmpty()) {
                        notifyCopied(MyDayActivity.this, itemCount, targetDay, state.jumpToDestinationDay);
                    } else {
                        getAppContext().getDataAccess().insertTrainings(MyDayActivity.this, getAppContext(), callbackAfterTrainingsInsert, trainings);
                    }
                }

            };
            getAppContext().getDataAccess().insertConsumptions(this, callbackAfterConsumptionInsert, consumptions);
        }
    }

    /**
     * Deletes the selected entries, consumptions first and trainings from the consumption
     * callback, then reports through notifyDeleted. A null selection does nothing.
     */
    private void deleteEntries(final List displayedList, final List selection) {
        if (selection == null) {
            return;
        }

        final List<Consumption> consumptions = new ArrayList<Consumption>();
        final List<Training> trainings = new ArrayList<Training>();

        for (final Integer selectionIndexObj: (List<Integer>)selection) {

            // Positions are 1-based into the snapshot, as in applyCopy.
            final DayEntry entry = (DayEntry)displayedList.get(selectionIndexObj.intValue()-1);
            final Consumption c = entry.getConsumption();
            if (c != null) {
                // Named consumptions are never deleted here.
                if (!(c instanceof NamedConsumption)) {
                    consumptions.add(c);
                }
            } else {
                final Training t = entry.getTraining();
                final SecondaryServerStatus secondaryServerStatus = t.getSecondaryServerStatus();
                // Trainings are deleted only with secondary server status NONE or
                // GOOGLE_HEALTH_SYNCED; trainings with any other status stay and are not counted.
                if (SecondaryServerStatus.NONE.equals(secondaryServerStatus)
                        || SecondaryServerStatus.GOOGLE_HEALTH_SYNCED.equals(secondaryServerStatus)) {
                    trainings.add(t);
                }
            }

        }

        final int itemCount = consumptions.size() + trainings.size();
        // Nothing deletable: the selection is cleared and nothing is reported.
        if (itemCount < 1) {
            this.resetSelection();
            return;
        }

        final IDataAccessCallback callbackAfterTrainingsDelete = new IDataAccessCallback() {

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error, true);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Object result) {
                notifyDeleted(MyDayActivity.this, itemCount);
            }

        };

        // Same chain as in applyCopy: trainings alone go straight to deleteTrainings, otherwise
        // they follow the consumption delete.
        if (consumptions.isEmpty()) {
            getAppContext().getDataAccess().deleteTrainings(this, callbackAfterTrainingsDelete, trainings);
        } else {
            final IDataAccessCallback callbackAfterConsumptionDelete = new IDataAccessCallback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error, true);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(final Object result) {
                    if (trainings.isEmpty()) {
                        notifyDeleted(MyDayActivity.this, itemCount);
                    } else {
                        getAppContext().getDataAccess().deleteTrainings(MyDayActivity.this, callbackAfterTrainingsDelete, trainings);
                    }
                }

            };
            getAppContext().getDataAccess().deleteConsumptions(this, callbackAfterConsumptionDelete, consumptions);
        }
    }

    /**
     * Handles a scanner result. A QR code carries raw bytes that go to LocalTransferReceiver; any
     * other format must supply a text barcode, which is converted if BarcodeConverter2 returns a
     * pair, checked, and then either searched in the barcode browser or rejected with a toast and
     * a new scan.
     */
    private void onScanBarcodeResult(final Intent data) {
        final String scanResultFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
        String barcode = null;
        final BarcodeFormat barcodeFormat = BarcodeFormat.Companion.fromName(scanResultFormat);
        if (BarcodeFormat.QR_CODE.equals(barcodeFormat)) {
            final byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_RAW");
            final LocalTransferReceiver localTransferReceiver = new LocalTransferReceiver();
            localTransferReceiver.handleReceivedData(this, rawBytes);
        } else {
            barcode = data.getStringExtra("SCAN_RESULT");
            if (barcode != null) {
                Log.d(TAG, "Barcode " + barcode + " (" + barcodeFormat + ")");
                // A non-null pair replaces the barcode with its first element; its second element
                // is only logged.
                final Pair pair = BarcodeConverter2.INSTANCE.convert(barcode, barcodeFormat);
                if (pair != null) {
                    barcode = (String)pair.getFirst();
                    Log.d(TAG, "Converted to " + barcode + " (" + (BarcodeFormat)pair.getSecond() + ")");
                }

                final BarcodeChecker.Result result = BarcodeChecker.Companion.isBarcodeValid(barcode);
                if (!this.isFinishing()) {
                    // Valid EAN-8, valid EAN-13 and unknown barcode types all go to the search;
                    // every other checker result counts as invalid.
                    if (BarcodeChecker.Result.VALID_EAN8 == result || BarcodeChecker.Result.VALID_EAN13 == result || BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == result) {
                        final EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
                        if (searchEditText != null) {
                            KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
                        }

                        final CcnfEdition edition = getAppContext().getEdition();
                        // Only the FULL edition offers user-defined items and the go-to-parent
                        // action in the barcode browser.
                        final boolean full = CcnfEdition.FULL.equals(edition);

                        final Intent intent = new Intent(this, BrowseBarcodeDatabaseActivity.class);
                        intent.putExtra("extraSearchText", barcode);
                        // The barcode is passed both as search text and as EAN.
                        intent.putExtra("extraEan", barcode);
                        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
                        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
                        intent.putExtra("extraSupportsExpressInput", false);
                        intent.putExtra("extraSupportsFavoriteItems", true);
                        intent.putExtra("extraSupportsBarcodeScanner", false);
                        intent.putExtra("extraSupportsRecentlyUsedItems", true);
                        intent.putExtra("extraSupportsUserDefinedItems", full);
                        intent.putExtra("extraSupportsGotoParent", full);
                        intent.putExtra("extraDisplayKeyboard", false);

                        // Launched through foodBrowseLauncher, so the returned category updates
                        // lastNewCategoryId.
                        foodBrowseLauncher.launch(intent);
                    } else {
                        Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();

                        final Intent retryIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                        barcodeLauncher.launch(retryIntent);
                    }
                    // Both outcomes leave this screen for another activity, so the snackbar is
                    // closed and reloadRequired cleared.
                    this.cancelSnackbar();
                    this.reloadRequired = false;
                }
            } else {
                Log.e(TAG, "Received no barcode, nor a QR code. Format: " + scanResultFormat);
            }
        }
    }

    /**
     * Prepares copyEntriesState for the given selection and opens the copy dialog. The target date
     * comes from the last copy if one is remembered, otherwise from a preference chosen by where
     * the displayed day lies relative to today. A single accessible consumption or a training
     * prefills the amount or the duration.
     */
    protected void showCopyDialog(final List selection) {
        // resetSelection runs first and also drops any older copy state; the selection was already
        // passed in.
        this.resetSelection();

        this.copyEntriesState = new CopyEntriesState();
        this.copyEntriesState.selection.addAll(selection);
        // An empty selection leaves no pending copy and opens nothing.
        if (this.copyEntriesState.selection.isEmpty()) {
            this.copyEntriesState = null;
            return;
        }

        this.copyEntriesState.meal = MealResolver.getLastCopyMeal(this, this.getAppContext().getPreferences());
        this.copyEntriesState.date = MealResolver.getLastCopyDate(this, this.getAppContext().getPreferences());

        // No remembered target. Example with today the 10th: displaying the 8th uses the from-past
        // default, the 10th the from-today default, the 11th or later the from-future default.
        if (this.copyEntriesState.date == null) {
            final Calendar cal = Calendar.getInstance();
            final DateNoTime today = new DateNoTime(cal.getTime());
            // cal now holds tomorrow; NEXT_DAY resets it to the displayed day before adding one.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            final DateNoTime tomorrow = new DateNoTime(cal.getTime());
            final CcnfPreferences prefs = getAppContext().getPreferences();
            CopyEntriesTargetDateDefaults dateDefault;
            if (this.displayDate.before(today)) {
                dateDefault = prefs.getMyDayCopyEntriesTargetDateDefaultFromPast(this);
            } else {
                if (this.displayDate.before(tomorrow)) {
                    dateDefault = prefs.getMyDayCopyEntriesTargetDateDefaultFromToday(this);
                } else {
                    dateDefault = prefs.getMyDayCopyEntriesTargetDateDefaultFromFuture(this);
                }
            }
            // A null preference or an unlisted value falls back to today. CURRENT_DAY keeps the
            // displayed day, TOMORROW is today plus one, NEXT_DAY the displayed day plus one;
            // displaying the 8th with today the 10th, TOMORROW gives the 11th and NEXT_DAY the
            // 9th.
            if (dateDefault == null) {
                this.copyEntriesState.date = today.toDate();
            } else {
                switch (dateDefault) {
                case CURRENT_DAY:
                    this.copyEntriesState.date = this.displayDate.toDate();
                    break;
                case TOMORROW:
                    this.copyEntriesState.date = tomorrow.toDate();
                    break;
                case NEXT_DAY:
                    cal.setTime(this.displayDate.toDate());
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    this.copyEntriesState.date = cal.getTime();
                    break;
                default:
                    this.copyEntriesState.date = today.toDate();
                    break;
                }
            }
        } else {
            // A remembered target equal to the displayed day would copy entries onto their own
            // day. Unless that day is today, the target becomes today and the meal retainMeal.
            if (DateUtil.isSameDay(this.copyEntriesState.date, this.displayDate.toDate()) && !DateUtil.isSameDay(this.copyEntriesState.date, new Date())) {
                this.copyEntriesState.date = new DateNoTime().toDate();
                this.copyEntriesState.meal = CopyEntriesDialogFragment.retainMeal;
            }
        }

        // Amount and duration start unset and are filled only for a single selected entry.
        this.copyEntriesState.amount = -1.0;
        this.copyEntriesState.weightUnit = null;
        this.copyEntriesState.volumeUnit = null;
        this.copyEntriesState.duration = -1;
        if (this.copyEntriesState.selection.size() == 1) {
            final List displayedList;
            synchronized (MyDayActivity.LOCK) {
                displayedList = new ArrayList(this.getDisplayedEntries());
            }
            final Integer selectionIndexObj = (Integer)this.copyEntriesState.selection.get(0);
            if (selectionIndexObj != null && selectionIndexObj.intValue()-1 < displayedList.size()) {
                final DayEntry entry = (DayEntry)displayedList.get(selectionIndexObj.intValue()-1);
                final Consumption c = entry.getConsumption();
                final Training t = entry.getTraining();
                // Only a non-named consumption with an accessible food prefills the amount, in
                // grams when the food's amount type is GRAMS and in milliliters otherwise. A
                // training prefills its duration.
                if (c != null && !(c instanceof NamedConsumption) && isFoodAccessible(c.getFoodId())) {
                    final Food f = c.getFood();
                    if (f != null) {
                        this.copyEntriesState.amount = c.getAmount();
                        if (AmountType.GRAMS.equals(f.getAmountType())) {
                            this.copyEntriesState.weightUnit = WeightUnit.GRAM;
                        } else {
                            this.copyEntriesState.volumeUnit = VolumeUnit.MILLILITER;
                        }
                    }
                } else if (t != null) {
                    this.copyEntriesState.duration = t.getDuration();
                }
            }
        }

        // Dialog arguments: amount keys are sent only when an amount and a unit exist, the
        // duration key only when a duration was set. The jump flag is not sent here, unlike in
        // onDateSet.
        final Bundle args = new Bundle();
        args.putLong("callerKey", DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE);
        args.putString("titleString", this.getString(R.string.list_consumptions_copy_button));
        args.putLong("dateLong", this.copyEntriesState.date.getTime());
        if (this.copyEntriesState.meal != null) {
            args.putSerializable("mealSerialized", this.copyEntriesState.meal);
        }
        if (this.copyEntriesState.amount >= 0.0 && (this.copyEntriesState.weightUnit != null || this.copyEntriesState.volumeUnit != null)) {
            args.putDouble("keyAmountValue", this.copyEntriesState.amount);
            args.putSerializable("keyAmountWeightUnit", this.copyEntriesState.weightUnit);
            args.putSerializable("keyAmountVolumeUnit", this.copyEntriesState.volumeUnit);
        }
        if (this.copyEntriesState.duration >= 0) {
            args.putInt("keyDurationValue", this.copyEntriesState.duration);
        }
        final DialogFragment dlg = new CopyEntriesDialogFragment();
        dlg.setArguments(args);
        try {
            // Tracked before showing so showDatePicker and onSaveInstanceState can read its
            // values; cleared again if showing fails.
            currentDialog = dlg;
            dlg.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed.", e);
            currentDialog = null;
        }
    }

    /**
     * Asks whether to delete the selected entries of the displayed day; the answer comes back to
     * onClick under the shared delete key. Returns false if the dialog could not be shown. The
     * dialog is not tracked in currentDialog.
     */
    protected boolean confirmDelete() {
        final DateNoTime selectedDate = this.getDisplayDate();
        final String date = this.dateFormat.format(selectedDate.toDate(), false);
        final Bundle args = new Bundle();
        args.putLong("callerKey", DLG_CALLER_KEY_DELETE_ENTRY);
        args.putString("titleString", this.getString(R.string.display_button_delete));
        args.putString("messageString", String.format(this.getString(R.string.list_consumptions_delete_selected_question), date));
        final DialogFragment dlg = new AlertYesNoDialogFragment();
        dlg.setArguments(args);
        try {
            dlg.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_DELETE_ENTRY));
            return true;
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
            return false;
        }
    }

    /**
     * Turns the selected entries into ingredients of a new recipe and opens the recipe editor.
     * Food consumptions become ingredients with their own amount; recipe consumptions load their
     * recipe and foods and add the recipe's ingredients scaled to the consumed amount. The editor
     * opens once every recipe lookup has reported back.
     */
    protected void createRecipeFromEntries(final List selection) {
        if (selection != null) {
            this.resetSelection();
            final List displayedList;
            synchronized (MyDayActivity.LOCK) {
                displayedList = new ArrayList(this.getDisplayedEntries());
            }
            final List<Ingredient> directIngredients = new ArrayList<Ingredient>();
            final List<Consumption> recipeConsumptions = new ArrayList<Consumption>();
            for (final Integer selectionIndexObj: (List<Integer>)selection) {
                final DayEntry entry = (DayEntry)displayedList.get(selectionIndexObj.intValue()-1);
                final Consumption c = entry.getConsumption();
                // Named consumptions and inaccessible foods are left out, and so are food
                // consumptions with a zero or negative amount.
                if (c != null && !(c instanceof NamedConsumption) && isFoodAccessible(c.getFoodId())) {
                    if (c.isFromFood()) {
                        final Food food = c.getFood();
                        if (food != null) {
                            final double foodAmount = c.getAmount();
                            if (foodAmount > 0.0) {
                                final Ingredient ingredient = new Ingredient(food, foodAmount);
                                directIngredients.add(ingredient);
                            }
                        } else {
                            Log.e(TAG, "No food for consumption with ID " + c.getId() + ", food ID " + c.getFoodId() + ".");
                        }
                    } else {
                        recipeConsumptions.add(c);
                    }
                }
            }
            // Without recipe consumptions all ingredients are known already, and the editor opens
            // only if at least one exists.
            if (recipeConsumptions.isEmpty()) {
                if (!directIngredients.isEmpty() && !this.isFinishing()) {
                    final Intent intent = new Intent(this, AddRecipeActivity2.class);
                    intent.putExtra("extraIngredientList", (Serializable)directIngredients);
                    intent.putExtra("extraDisplayCopyPublicListNote", false);
                    this.startActivity(intent);
                    this.reloadRequired = false;
                }
            } else {
                final ICcnfAppContext appContext = this.getAppContext();
                final boolean isWorldEdition = CcnfEdition.WORLD.equals(appContext.getEdition());
                final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // Counts finished recipe lookups across all callbacks, which run off the UI
                // thread; the one that reaches recipeConsumptions.size() posts openEditor to the
                // main thread.
                final AtomicInteger counter = new AtomicInteger(0);
                for (final Consumption consumption: recipeConsumptions) {
                    final IDataAccessCallback recipeCallback = new IDataAccessCallback() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onSuccess(final Object result) {
                            this.handleRecipe((RecipeData)result);
                        }

                        public void handleRecipe(final RecipeData recipeData) {
                            // A missing recipe or one without ingredients still counts as finished
                            // in the else branch below.
                            if (recipeData != null && !recipeData.getIngredients().isEmpty()) {
                                final IDataAccessCallback foodCallback = new IDataAccessCallback() {

                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return false;
                                    }

                                    @Override
                                    public void onCancelled() {
                                    }

                                    @Override
                                    public void onFailure(final IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }

                                    @Override
                                    public void onSuccess(final Object result) {
                                        @SuppressWarnings("unchecked")
                                        final Map<Long, Food> foodByIdMap = (Map<Long, Food>)result;
                                        if (foodByIdMap == null) {
                                            Log.e(TAG, "No foods for ingredients found!");
                                        } else {
                                            boolean recipeChanged = false;
                                            double sumOfIngredientAmounts = 0.0;
                                            for (final IngredientData i: recipeData.getIngredients()) {
                                                // Missing foods are logged; in the WORLD edition a
                                                // user-defined id that found no food is replaced
                                                // with id 1112L and the recipe marked changed. Such
                                                // ingredients add nothing to the sum.
                                                final Food food = foodByIdMap.get(i.getFoodId());
                                                if (food == null) {
                                                    Log.e(TAG, "No food for ingredient found: " + i.getFoodId());
                                                    if (isWorldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(i.getFoodId())) {
                                                        i.setFoodId(1112L);
                                                        recipeChanged = true;
                                                    }
                                                } else {
                                                    sumOfIngredientAmounts += i.getAmount();
                                                    // A food returned under a different id rewrites the
                                                    // ingredient's id, and the changed recipe is saved
                                                    // once after the loop.
                                                    if (food.getId() != i.getFoodId()) {
                                                        i.setFoodId(food.getId());
                                                        recipeChanged = true;
                                                    }
                                                }
                                            }
                                            if (recipeChanged) {
                                                getAppContext().getDataAccess().updateRecipeData(MyDayActivity.this, new DefaultDataAccessCallbackWithoutErrorCheck(), recipeData, true);
                                            }
                                            // Scaling: the factor is the consumed amount over the
                                            // sum of found ingredient amounts. Example: 200 g and
                                            // 300 g ingredients sum to 500; a 250 g consumption
                                            // gives 0.5, adding 100 g and 150 g. A zero sum adds
                                            // nothing.
                                            if (sumOfIngredientAmounts > 0.0) {
                                                final double recipeFactor = consumption.getAmount() / sumOfIngredientAmounts;
                                                for (final IngredientData ing: recipeData.getIngredients()) {
                                                    final Food food = foodByIdMap.get(ing.getFoodId());
                                                    if (food != null) {
                                                        final double foodAmount = ing.getAmount() * recipeFactor;
                                                        final Ingredient ingredient = new Ingredient(food, foodAmount);
                                                        // Several food callbacks may add to the shared list
                                                        // at once, so additions are synchronized on the
                                                        // list.
                                                        synchronized (directIngredients) {
                                                            directIngredients.add(ingredient);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (counter.incrementAndGet() == recipeConsumptions.size()) {
                                            mainHandler.post(() -> openEditor(directIngredients));
                                        }
                                    }

                                };
                                final List<Long> foodIds = new ArrayList<Long>(recipeData.getIngredients().size());
                                for (final IngredientData ing: recipeData.getIngredients()) {
                                    foodIds.add(Long.valueOf(ing.getFoodId()));
                                }
                                if (!foodIds.isEmpty()) {
                                    dataAccess.getFoods(MyDayActivity.this, appContext, foodCallback, foodIds, true);
                                } else {
                                    foodCallback.onSuccess(new HashMap<Long, Food>(0));
                                }
                            } else {
                                Log.e(TAG, "No recipe found or recipe without ingredients!");
                                if (counter.incrementAndGet() == recipeConsumptions.size()) {
                                    mainHandler.post(() -> openEditor(directIngredients));
                                }
                            }
                        }

                        // Opens the editor unless the activity is finishing; the list is passed as
                        // a Serializable extra.
                        private void openEditor(final List ingredients) {
                            if (!MyDayActivity.this.isFinishing()) {
                                final Intent intent = new Intent(MyDayActivity.this, AddRecipeActivity2.class);
                                intent.putExtra("extraIngredientList", (Serializable)ingredients);
                                intent.putExtra("extraDisplayCopyPublicListNote", false);
                                MyDayActivity.this.startActivity(intent);
                                MyDayActivity.setReloadRequired(MyDayActivity.this, false);
                            }
                        }

                    };
                    // One recipe lookup per recipe consumption, all started at once with the
                    // consumption's food id; their callbacks may finish in any order.
                    dataAccess.getRecipeData(this, recipeCallback, consumption.getFoodId());
                }
            }
        }
    }

    /**
     * Fires the list event without parameters, the case ListListenerManager turns into
     * onListCleared, and drops any pending copy.
     */
    public void resetSelection() {
        this.listListeners.fireEvent();
        this.copyEntriesState = null;
    }

    List getWaterAmounts() {
        return this.waterAmounts;
    }

    /**
     * Returns the positions listeners add to the passed list; with no listener registered it stays
     * empty.
     */
    public List getSelectedEntries() {
        final List selection = new ArrayList();
        this.listListeners.fireEvent(new Object[]{selection});
        return selection;
    }

    protected DateNoTime getDisplayDate() {
        return this.displayDate;
    }

    List getWaterFoods() {
        return this.waterFoods;
    }

    /**
     * Switches from the copy dialog to the date picker. The copy dialog's values are saved into
     * copyEntriesState before it is dismissed, and the picker starts at the stored target date or
     * now. With copyEntriesState set, onDateSet then stores the pick as the target and reopens the
     * copy dialog.
     */
    protected void showDatePicker() {
        this.cancelSnackbar();

        if (this.currentDialog != null) {
            if (this.currentDialog instanceof CopyEntriesDialogFragment && this.copyEntriesState != null) {
                this.copyEntriesState.date = ((CopyEntriesDialogFragment)this.currentDialog).getDate();
                this.copyEntriesState.meal = ((CopyEntriesDialogFragment)this.currentDialog).getMeal();
                this.copyEntriesState.jumpToDestinationDay = ((CopyEntriesDialogFragment)this.currentDialog).isJumpToDestinationDate();
                this.copyEntriesState.amount = ((CopyEntriesDialogFragment)this.currentDialog).getAmount();
                this.copyEntriesState.weightUnit = ((CopyEntriesDialogFragment)this.currentDialog).getWeightUnit();
                this.copyEntriesState.volumeUnit = ((CopyEntriesDialogFragment)this.currentDialog).getVolumeUnit();
                this.copyEntriesState.duration = ((CopyEntriesDialogFragment)this.currentDialog).getDuration();
            }
            try {
                // Dismissing can throw IllegalStateException, for instance once the state was
                // saved; it is logged and the dialog is forgotten anyway.
                this.currentDialog.dismiss();
            } catch (final IllegalStateException e) {
                Log.w(TAG, "Exception while closing a dialog", e);
            }
            this.currentDialog = null;
        }

        final Date date = (this.copyEntriesState == null ? null : this.copyEntriesState.date);
        final Bundle args = new Bundle();
        args.putLong("currentDate", date == null
                ? new Date().getTime()
                : date.getTime());

        final DialogFragment datePicker = new DatePickerDialogFragment();
        datePicker.setArguments(args);

        try {
            datePicker.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_SET_DATE));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Returns the live list; code here copies it under LOCK before use.
     */
    protected List getDisplayedEntries() {
        return this.displayedEntries;
    }

    protected Map getMealExpandState() {
        return this.mealExpandState;
    }

    @Override
    protected String getAdMobUnitId() {
        // No ad unit for this screen; supportsBannerAds also returns false.
        return null;
    }

    @Override
    public long getDateForNextActivity() {
        // Following activities are given the displayed day.
        return this.displayDate.getTime();
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    /**
     * Opens the food browser for the displayed day, optionally for one meal. The WORLD edition
     * starts at category 0, others at the category the browser last returned. Express input is
     * offered only if the app context has a fake express energy food id above 0, and the barcode
     * scanner in every edition but PURINE.
     */
    public void openFoodBrowser(final Meal meal) {
        if (this.isFinishing()) {
            return;
        }

        this.resetSelection();

        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraCategoryId",
                isWorldEdition ? 0L : this.lastNewCategoryId);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        if (meal != null) {
            intent.putExtra("extraMeal", meal);
        }
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);
        intent.putExtra("extraDisplayKeyboard", true);

        this.foodBrowseLauncher.launch(intent);
        this.cancelSnackbar();
        this.reloadRequired = false;
    }

    /**
     * Sports counterpart of openFoodBrowser: the WORLD edition starts at category 0 and hides
     * recently used and user-defined items, and the barcode scanner is not offered in any edition.
     */
    public void openSportsBrowser() {
        if (this.isFinishing()) {
            return;
        }

        this.resetSelection();

        final boolean isWorldEdition = CcnfEdition.WORLD.equals(this.getAppContext().getEdition());

        final Intent intent = new Intent(this, BrowseSportsDatabaseActivity.class);
        intent.putExtra("extraCategoryId",
                isWorldEdition ? 0L : this.lastNewSportsCategoryId);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressSportId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", false);
        intent.putExtra("extraSupportsRecentlyUsedItems",
                !isWorldEdition);
        intent.putExtra("extraSupportsUserDefinedItems",
                !isWorldEdition);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraDisplayKeyboard", true);

        this.sportsBrowseLauncher.launch(intent);
        this.cancelSnackbar();
        this.reloadRequired = false;
    }

    /**
     * Opens the analysis for the displayed day; a date it returns is applied by
     * setDateFromLastActivity through analysisLauncher.
     */
    public void openAnalysis() {
        if (this.isFinishing()) {
            return;
        }

        this.resetSelection();

        final Intent intent = new Intent(this, AnalysisActivity2.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());

        this.analysisLauncher.launch(intent);
        this.cancelSnackbar();
        this.reloadRequired = false;
    }

    /**
     * Null removes every list listener; any other listener is added to those already registered.
     * setRefreshListener works the same way.
     */
    public void setListListener(final ListListener aListener) {
        if (aListener == null) {
            this.listListeners.clear();
        } else {
            this.listListeners.addListener(aListener);
        }
    }

    public void setRefreshListener(final RefreshListener aListener) {
        if (aListener == null) {
            this.refreshListeners.clear();
        } else {
            this.refreshListeners.addListener(aListener);
        }
    }

    /**
     * Replaces a recipe consumption at the given 1-based position with one consumption per
     * ingredient. RecipeUtil builds the ingredient consumptions from the recipe id, amount and
     * date; then the original is deleted and the new ones inserted in one exclusive transaction on
     * the internal database.
     */
    protected void splitRecipe(final int selectedItemIndex) {
        this.resetSelection();
        final List displayedList;
        synchronized (LOCK) {
            displayedList = new ArrayList(this.getDisplayedEntries());
        }
        final DayEntry entry = (DayEntry)displayedList.get(selectedItemIndex - 1);
        final Consumption consumption = entry.getConsumption();
        // Only non-named recipe consumptions are split; food consumptions and named entries are
        // left alone.
        if (consumption != null && !(consumption instanceof NamedConsumption) && !consumption.isFromFood()) {
            final IDataAccessCallback recipeCallback = new IDataAccessCallback() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    MyDayActivity.this.handleDataAccessError(error);
                }

                @Override
                public void onSuccess(final Object result) {
                    this.handleRecipeIngredients((List)result);
                }

                public void handleRecipeIngredients(final List ingredients) {
                    // A null or empty ingredient list changes nothing and shows no message.
                    if (ingredients != null && !ingredients.isEmpty()) {
                        final IDataAccessCallback databaseCallback = new IDataAccessCallback() {

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                MyDayActivity.this.handleDataAccessError(error);
                            }

                            @Override
                            public void onSuccess(final Object result) {
                                this.splitInDatabase((ICcnfDatabase)result);
                            }

                            public void splitInDatabase(final ICcnfDatabase database) {
                                if (database == null) {
                                    Log.e(MyDayActivity.TAG, "No database available for splitting recipe consumption.");
                                } else {
                                    // Success is marked and the transaction ended only if this
                                    // call began it. If deleting or inserting throws, the finally
                                    // block ends the transaction without the success mark.
                                    final boolean hadTransaction = database.beginExclusiveTransaction(null);
                                    try {
                                        database.deleteConsumption(consumption.getId());
                                        for (final Consumption ingredientConsumption: (List<Consumption>)ingredients) {
                                            database.insertConsumption(ingredientConsumption);
                                        }
                                        if (hadTransaction) {
                                            database.setExclusiveTransactionSuccess();
                                        }
                                    } finally {
                                        if (hadTransaction) {
                                            database.endExclusiveTransaction();
                                        }
                                    }
                                    // The database work runs off the UI thread; the snackbar and
                                    // refresh are posted to the main thread.
                                    new Handler(Looper.getMainLooper()).post(() -> showSuccess());
                                }
                            }

                            private void showSuccess() {
                                SnackbarManager.show(
                                        Snackbar.with(MyDayActivity.this)
                                                .type(SnackbarType.MULTI_LINE)
                                                .text(R.string.list_consumptions_splitrecipe_success)
                                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                                .animation(true),
                                        MyDayActivity.this);
                                MyDayActivity.this.notifyRefresh(true, false);
                            }

                        };
                        MyDayActivity.this.getAppContext().getDataAccess().getInternalDatabaseAccess(MyDayActivity.this, databaseCallback);
                    }
                }

            };
            RecipeUtil.INSTANCE.splitRecipeConsumptions(this, consumption.getFoodId(), consumption.getAmount(), consumption.getDate(), recipeCallback);
        } // Else, nothing to do, that's not a recipe consumption.
    }

    /**
     * Stores the job activity rate for the displayed day; ids of 0 or below are ignored. A new
     * record is created if none exists and the day is today or earlier or the rate is not NONE; an
     * existing record is updated only when its rate differs. Both paths update the widgets.
     */
    protected void setJobActivityRate(final long jobActivityRateId) {
        if (jobActivityRateId <= 0L) {
            return;
        }
        final IDataAccessCallback callback = new IDataAccessCallback() {

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onSuccess(final Object result) {
                this.handleJobActivity((JobActivity)result);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            private void handleJobActivity(final JobActivity existingActivity) {
                // Example: for a future day with no record, choosing NONE stores nothing, while
                // any other rate creates a record.
                if (existingActivity == null
                        && (DateUtils.isToday(MyDayActivity.getDateOf(MyDayActivity.this).getTime())
                                || MyDayActivity.getDateOf(MyDayActivity.this).before(new DateNoTime())
                                || jobActivityRateId != JobActivityRate.NONE.getId())) {
                    final IDataAccessCallback insertCallback = new IDataAccessCallback() {

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onSuccess(final Object newId) {
                            handleInsertedId((Long)newId);
                        }

                        public void handleInsertedId(final Long newId) {
                            getAppContext().getDataAccess().updateWidgets(
                                    MyDayActivity.this.getApplication(),
                                    MyDayActivity.this,
                                    MyDayActivity.this.getAppContext());
                        }

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                    };
                    final JobActivity activity = new JobActivity(jobActivityRateId, MyDayActivity.getDateOf(MyDayActivity.this));
                    getAppContext().getDataAccess().insertJobActivity(MyDayActivity.this, insertCallback, activity);
                } else if (existingActivity != null && jobActivityRateId != existingActivity.getJobActivityRateId()) {
                    final IDataAccessCallback updateCallback = new IDataAccessCallback() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onSuccess(final Object data) {
                            handleUpdated((Void)data);
                        }

                        public void handleUpdated(final Void data) {
                            getAppContext().getDataAccess().updateWidgets(
                                    MyDayActivity.this.getApplication(),
                                    MyDayActivity.this,
                                    MyDayActivity.this.getAppContext());
                        }

                    };

                    existingActivity.setJobActivityRateId(jobActivityRateId);
                    getAppContext().getDataAccess().updateJobActivity(MyDayActivity.this, updateCallback, existingActivity);
                }
            }

        };
        this.getAppContext().getDataAccess().getJobActivity(this, callback, this.displayDate);
    }

    /**
     * Registers the result launchers, takes a selectable date from the intent, builds the toolbar
     * and navigation drawer, initializes display properties from preferences and publishes the
     * displayed date as the first result.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        devLog(TAG, "onCreate");

        // Launchers are registered in onCreate because AndroidX requires registration before the
        // activity is started.
        this.analysisLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                final long retDate = result.getData().getLongExtra("extraDisplayDate", 0L);
                // A missing or zero date leaves the displayed day as it is.
                if (retDate > 0L) {
                    setDateFromLastActivity(retDate);
                }
            }
        });
        this.barcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                onScanBarcodeResult(result.getData());
            }
        });
        this.foodBrowseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // An OK result with data stores the returned category, or 0 when the extra is
                // missing.
                this.lastNewCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
            }
        });
        this.sportsBrowseLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                this.lastNewSportsCategoryId = result.getData().getLongExtra("extraCategoryId", 0L);
            }
        });

        this.dateFormat = new ShortDateWithDayOfWeekFormat(this);

        final ICcnfAppContext appContext = this.getAppContext();
        final Bundle args = this.getIntent().getExtras();
        if (args != null && !this.reloadRequired) {
            final long displayDateParam = args.getLong("extraDisplayDate", 0L);
            // The intent's date is used only if positive and selectable for the user's pro status;
            // otherwise the day stays today.
            if (displayDateParam > 0L
                    && DaySummaryCalculator.isDateSelectable(new DateNoTime(displayDateParam), appContext.isProVersion(this,
                            FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                            FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                            FeatureEnum.FEATURE_WORLD_PRO,
                            FeatureEnum.FEATURE_PURINE2_PRO))) {
                // Wrapping in DateNoTime strips the time before it is copied into displayDate.
                this.displayDate.setTime(new DateNoTime(displayDateParam).getTime());
            }
        }

        setContentView(R.layout.myday_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            final TextView header = toolbar.findViewById(R.id.toolbar_title);
            if (header != null) {
                header.setText(R.string.list_consumptions_title);
            }
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        final CcnfPreferences prefs = appContext.getPreferences();
        // Display properties take their unit settings from preferences here.
        DisplayProperty.init(this,
                prefs.isCarbUnitBase10(this),
                prefs.isSalt(this),
                prefs.isPurine(this));

        // Published at once so that leaving without changing the day still returns it, unless the
        // preference is NEVER.
        final Intent result = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            result.putExtra("extraDisplayDate", this.displayDate.getTime());
        }

        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Result of the date picker opened by pressedDateButton or showDatePicker. A selectable day
     * either becomes the displayed day, when no copy is pending, or the copy target, after which
     * the copy dialog reopens with the stored values. A day that only pro users may select shows
     * the pro warning to others; any other unselectable day shows an invalid date toast.
     */
    @Override
    public void onDateSet(final DatePickerDialog datePickerDialog, final int aYear, final int aMonthOfYear, final int aDayOfMonth) {
        boolean purchased = this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, aYear);
        // aMonthOfYear is zero-based, as Calendar expects; the time is then set to midnight.
        cal.set(Calendar.MONTH, aMonthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, aDayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final DateNoTime date = new DateNoTime(cal.getTime());
        if (DaySummaryCalculator.isDateSelectable(date, purchased)) {
            if (this.copyEntriesState == null) {
                this.displayDate = date;
                this.reloadRequired = true;
                this.notifyRefresh(false, false);

                final Intent result = new Intent();
                final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(this);
                if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
                    result.putExtra("extraDisplayDate", this.displayDate.getTime());
                }

                setResult(Activity.RESULT_OK, result);
            } else {
                // Copy pending: the pick replaces only the target date, and the remaining choices
                // come from copyEntriesState.
                this.copyEntriesState.date = date.toDate();

                final Bundle args = new Bundle();
                args.putLong("callerKey", DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE);
                args.putString("titleString", this.getString(R.string.list_consumptions_copy_button));
                args.putLong("dateLong", this.copyEntriesState.date.getTime());
                // Unlike showCopyDialog this also restores the jump flag the user set before
                // opening the picker.
                args.putBoolean("jump2DestiDay", this.copyEntriesState.jumpToDestinationDay);
                if (this.copyEntriesState.meal != null) {
                    args.putSerializable("mealSerialized", this.copyEntriesState.meal);
                }
                if (this.copyEntriesState.amount >= 0.0 && (this.copyEntriesState.weightUnit != null || this.copyEntriesState.volumeUnit != null)) {
                    args.putDouble("keyAmountValue", this.copyEntriesState.amount);
                    args.putSerializable("keyAmountWeightUnit", this.copyEntriesState.weightUnit);
                    args.putSerializable("keyAmountVolumeUnit", this.copyEntriesState.volumeUnit);
                }
                if (this.copyEntriesState.duration >= 0) {
                    args.putInt("keyDurationValue", this.copyEntriesState.duration);
                }

                final DialogFragment dlg = new CopyEntriesDialogFragment();
                dlg.setArguments(args);
                try {
                    currentDialog = dlg;
                    dlg.show(this.getSupportFragmentManager(),
                            Long.toString(DLG_CALLER_KEY_COPY_ENTRY_TO_OTHER_DATE));
                } catch (final RuntimeException e) {
                    Log.e(TAG, "Display of dialog failed.", e);
                    currentDialog = null;
                }
            }
        } else {
            // Example: a non-pro user picks a day that is selectable with purchased set to true;
            // the warning suggests upgrading instead of calling the day invalid.
            if (!purchased && DaySummaryCalculator.isDateSelectable(date, true)) {
                this.displayProVersionWarningSnackbar();
            } else {
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.list_consumptions_invalid_date, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops all listeners so no refresh or list event reaches views of a destroyed activity.
        this.refreshListeners.clear();
        this.listListeners.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // The drawer toggle handles the item first; unhandled items go to the superclass.
        if (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Camera permission result. An empty grant array, as from a cancelled request, counts as
     * denied, as does any entry not granted; a denial shows the denied dialog in onResume. When
     * all are granted the scanner starts unless the activity is finishing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION_REQUEST) {

            boolean denied = grantResults.length == 0;
            for (int i = 0; !denied && i < grantResults.length; i++) {
                denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            }

            if (denied) {
                this.permissionDenied = true;
            } else {
                if (!this.isFinishing()) {
                    final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                    barcodeLauncher.launch(intent);
                    this.cancelSnackbar();
                    this.reloadRequired = false;
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Exceptions from restoring the superclass state are logged and ignored so this class's own
     * values are still read.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException ex) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", ex);
        }

        // Missing keys give 0 for the categories; a missing or zero currentDate keeps today and
        // sets no reload.
        this.lastNewCategoryId = savedInstanceState.getLong("lastNewCategoryId", 0L);
        this.lastNewSportsCategoryId = savedInstanceState.getLong("lastNewSportsCategoryId", 0L);
        this.displayDate = new DateNoTime();
        final long currentDate = savedInstanceState.getLong("currentDate", 0L);
        if (currentDate != 0L) {
            this.displayDate.setTime(currentDate);
            this.reloadRequired = true;
        }

        // The copy state is rebuilt only when a selection was saved, which onSaveInstanceState
        // does only while a copy is pending. Missing values take the same defaults as a new state:
        // jump true, amount and duration -1.
        final ArrayList<Integer> selection = savedInstanceState.getIntegerArrayList("keyCopyEntriesSelection");
        if (selection != null) {
            this.copyEntriesState = new CopyEntriesState();
            this.copyEntriesState.selection.addAll(selection);

            final long dateMillis = savedInstanceState.getLong("keyCopyEntriesDate", 0L);
            if (dateMillis > 0L) {
                this.copyEntriesState.date = new Date(dateMillis);
            }

            this.copyEntriesState.meal = (Meal)savedInstanceState.getSerializable("keyCopyEntriesMeal");
            this.copyEntriesState.jumpToDestinationDay = savedInstanceState.getBoolean("keyCopyEntriesJump", true);

            this.copyEntriesState.amount = savedInstanceState.getDouble("keyCopyEntriesAmountValue", -1.0);
            this.copyEntriesState.weightUnit = (WeightUnit)savedInstanceState.getSerializable("keyCopyEntriesAmountWeightUnit");
            this.copyEntriesState.volumeUnit = (VolumeUnit)savedInstanceState.getSerializable("keyCopyEntriesAmountVolumeUnit");

            this.copyEntriesState.duration = savedInstanceState.getInt("keyCopyEntriesDurationValue", -1);
        }

        final Intent result = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            result.putExtra("extraDisplayDate", this.displayDate.getTime());
        }

        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Before the superclass resumes, the displayed day moves to today when the stored
     * auto-increment date is not today, and meal expansion is loaded. Afterwards the permission
     * denied dialog shows if needed, and a promotion shows only when no server sync was
     * relaunched.
     */
    @Override
    protected void onResume() {
        final CcnfPreferences prefs = getAppContext().getPreferences();
        final Date today = new Date();
        final Date lastDashboardAutoIncrementDate = prefs.getLastDashboardAutoIncrementDate(this);
        // On the first run only the date is stored. Example: left on Monday and resumed on
        // Tuesday, the stored Monday is not today, so the screen jumps to Tuesday and the stored
        // date becomes Tuesday.
        if (lastDashboardAutoIncrementDate == null) {
            prefs.setLastDashboardAutoIncrementDate(this, today);
        } else {
            if (!DateUtils.isToday(lastDashboardAutoIncrementDate.getTime())) {
                this.displayDate = new DateNoTime();
                this.reloadRequired = true;
                prefs.setLastDashboardAutoIncrementDate(this, today);
            }
        }

        // Filled only while empty; with nothing saved, every configured meal and the trainings
        // section start expanded.
        if (this.mealExpandState.isEmpty()) {
            final Map<String, Boolean> mapFromPrefs = prefs.getMealExpandCollapseMap(this);
            if (mapFromPrefs == null || mapFromPrefs.isEmpty()) {
                for (final Meal meal: prefs.getMealConfig(this).getMeals()) {
                    this.mealExpandState.put(meal.getName(), Boolean.TRUE);
                }
                this.mealExpandState.put(this.getString(R.string.meal_summary_trainings), Boolean.TRUE);
            } else {
                this.mealExpandState.putAll(mapFromPrefs);
            }
        }

        super.onResume();

        if (this.permissionDenied) {
            final Bundle args = new Bundle();
            args.putLong("callerKey", DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_DENIED);
            args.putString("titleString", this.getAppContext().getAppName(this, false));
            args.putString("messageString", this.getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));

            final DialogFragment dlg = new InfoDialogFragment();
            dlg.setArguments(args);
            try {
                dlg.show(this.getSupportFragmentManager(), Long.toString(DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_DENIED));
            } catch (final RuntimeException e) {
                Log.e(TAG, "Display of permission denied dialog failed.", e);
            }
        }

        // A false return means no sync was restarted, and only then may a promotion appear.
        if (!this.getAppContext().getServerSyncManager().relaunchServerSyncFor(this)) {
            PromotionManager.getInstance().show(this);
        }

        // With an empty search field the keyboard is hidden after the layout settles, delayed by
        // DEFAULT_POST_DELAYED_DELAY.
        final EditText searchEditText = (EditText) findViewById(R.id.searchEditText);
        if (searchEditText != null) {
            if (searchEditText.getText().length() == 0) {
                this.executeOnGlobalLayoutDelayed(searchEditText, DEFAULT_POST_DELAYED_DELAY, () -> KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText));
            }
        }

    }

    /**
     * A shown copy dialog's values are written under the keyCopyEntries keys and the dialog is
     * dismissed rather than kept; onRestoreInstanceState rebuilds copyEntriesState from these
     * keys. The selection is saved only while a copy is pending.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (this.currentDialog != null) {
            if (this.currentDialog instanceof CopyEntriesDialogFragment) {
                final Date date = ((CopyEntriesDialogFragment)this.currentDialog).getDate();
                if (date != null) {
                    outState.putLong("keyCopyEntriesDate", date.getTime());
                }
                final Meal meal = ((CopyEntriesDialogFragment)this.currentDialog).getMeal();
                if (meal != null) {
                    outState.putSerializable("keyCopyEntriesMeal", meal);
                }
                outState.putBoolean("keyCopyEntriesJump", ((CopyEntriesDialogFragment)this.currentDialog).isJumpToDestinationDate());
                // Amount, units and duration are saved as the dialog reports them, unset values
                // included.
                outState.putDouble("keyCopyEntriesAmountValue", ((CopyEntriesDialogFragment)this.currentDialog).getAmount());
                outState.putSerializable("keyCopyEntriesAmountWeightUnit", ((CopyEntriesDialogFragment)this.currentDialog).getWeightUnit());
                outState.putSerializable("keyCopyEntriesAmountVolumeUnit", ((CopyEntriesDialogFragment)this.currentDialog).getVolumeUnit());
                outState.putInt("keyCopyEntriesDurationValue", ((CopyEntriesDialogFragment)this.currentDialog).getDuration());
            }
            try {
                this.currentDialog.dismiss();
            } catch (final IllegalStateException e) {
                Log.w(TAG, "Exception while closing a dialog", e);
            }
            this.currentDialog = null;
        }
        outState.putLong("lastNewCategoryId", this.lastNewCategoryId);
        outState.putLong("lastNewSportsCategoryId", this.lastNewSportsCategoryId);
        outState.putLong("currentDate", this.displayDate.getTime());

        if (this.copyEntriesState != null) {
            // The cast holds because CopyEntriesState creates its selection as an ArrayList.
            outState.putIntegerArrayList("keyCopyEntriesSelection", (ArrayList<Integer>)this.copyEntriesState.selection);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores a mood for the displayed day; negative ids are ignored. Non-pro users get the pro
     * warning and a refresh that shows the stored mood again. Pro users get a record created under
     * the same rule as setJobActivityRate, or an existing record updated when the mood differs.
     */
    protected void setMood(final int selectedMoodId) {
        if (selectedMoodId >= 0) {
            final boolean purchased = this.getAppContext().isProVersion(this,
                    FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                    FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                    FeatureEnum.FEATURE_WORLD_PRO,
                    FeatureEnum.FEATURE_PURINE2_PRO);
            final int moodId = selectedMoodId;

            final IDataAccessCallback callback = new IDataAccessCallback() {

                @Override
                public void onCancelled() {
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public void onSuccess(final Object result) {
                    this.handleJobActivity((JobActivity)result);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // The non-pro path runs on the UI thread because it shows a snackbar; the pro
                    // path only starts further data access.
                    return !purchased;
                }

                private void refreshList() {
                    MyDayActivity.this.notifyRefresh(true, false);
                }

                public void handleJobActivity(final JobActivity existingActivity) {
                    if (!purchased) {
                        // No record counts as UNKNOWN mood, so picking UNKNOWN on an empty day
                        // shows no warning.
                        final Moods existingMood = existingActivity == null ? Moods.UNKNOWN : Moods.getMoodForId(existingActivity.getMoodId());
                        if (moodId != existingMood.getId()) {
                            MyDayActivity.this.displayProVersionWarningSnackbar();
                            final Runnable runnable = () -> refreshList();
                            // The refresh runs 300 ms later, after the warning, so the view drops
                            // the rejected choice.
                            new Handler(Looper.getMainLooper()).postDelayed(runnable, 300L);
                        }
                    } else {
                        if (existingActivity == null
                                && (DateUtils.isToday(MyDayActivity.getDateOf(MyDayActivity.this).getTime())
                                        || MyDayActivity.getDateOf(MyDayActivity.this).before(new DateNoTime())
                                        || moodId != Moods.UNKNOWN.getId())) {
                            final IDataAccessCallback insertCallback = new IDataAccessCallback() {

                                @Override
                                public void onCancelled() {
                                }

                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    handleDataAccessError(error);
                                }

                                @Override
                                public void onSuccess(final Object newId) {
                                    handleInsertedId((Long)newId);
                                }

                                public void handleInsertedId(final Long newId) {
                                    getAppContext().getDataAccess().updateWidgets(
                                            MyDayActivity.this.getApplication(),
                                            MyDayActivity.this,
                                            MyDayActivity.this.getAppContext());
                                }

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                            };
                            // A new record gets rate NONE and the chosen mood.
                            final JobActivity activity = new JobActivity(JobActivityRate.NONE.getId(), MyDayActivity.getDateOf(MyDayActivity.this));
                            activity.setMoodId(moodId);
                            getAppContext().getDataAccess().insertJobActivity(MyDayActivity.this, insertCallback, activity);
                        } else if (existingActivity != null && moodId != existingActivity.getMoodId()) {
                            existingActivity.setMoodId(moodId);
                            getAppContext().getDataAccess().updateJobActivity(
                                    MyDayActivity.this,
                                    new DefaultDataAccessCallbackWithErrorCheck(
                                            MyDayActivity.this,
                                            getAppContext().getSupportConfig()),
                                    existingActivity);
                        }
                        // Else, nothing to do, mood has not changed.
                    }
                }

            };
            this.getAppContext().getDataAccess().getJobActivity(this, callback, this.displayDate);
        }
    }

    @Override
    protected void performAfterDataAccessError() {
        this.pressedSyncButton();
    }

    /**
     * Passed to every RefreshListener, with maintainScrollPosition as the first parameter and
     * refreshWaterAmounts as the second.
     */
    public void notifyRefresh(final boolean maintainScrollPosition, final boolean refreshWaterAmounts) {
        // Both flags travel as Boolean objects that RefreshListenerManager unboxes for each
        // listener.
        this.refreshListeners.fireEvent(new Object[]{Boolean.valueOf(maintainScrollPosition), Boolean.valueOf(refreshWaterAmounts)});
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    /**
     * Hides the keyboard and then moves focus from the search field to the water input state icon;
     * water is added for the displayed day from the two spinners only if both exist.
     */
    public void pressedAddWaterButton(final View anView) {
        KeyboardUtil.INSTANCE.hideKeyboard(this, anView, () -> focusInputFields(anView));

        final Spinner amountSpinner = (Spinner)this.findViewById(R.id.waterInputAmountSpinner);
        final Spinner foodSpinner = (Spinner)this.findViewById(R.id.waterInputFoodSpinner);
        if (amountSpinner != null && foodSpinner != null) {
            WaterInputUtil.INSTANCE.pressedAddWaterButton(this, this.displayDate, amountSpinner, foodSpinner);
        }
    }

    /**
     * Returns Unit as null because it serves as the Kotlin callback of hideKeyboard.
     */
    private Unit focusInputFields(final View anView) {
        final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
        if (searchEditText != null) {
            searchEditText.clearFocus();
        }

        final ImageView waterInputState = (ImageView) anView.findViewById(R.id.waterInputStateIcon);
        if (waterInputState != null) {
            waterInputState.requestFocus();
        }
        return null;
    }

    /**
     * Opens the seven-day water analysis. Classic pro is not enough: without platinum, world or
     * purine pro, the FULL edition shows the platinum warning and other editions the general pro
     * warning.
     */
    public void pressedAddWaterRefCriteriaButton(final View anView) {
        if (this.isFinishing()) {
            return;
        }

        if (!this.getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            final CcnfEdition edition = this.getAppContext().getEdition();
            if (CcnfEdition.FULL.equals(edition)) {
                this.displayProPlatinumVersionWarningSnackbar();
            } else {
                this.displayProVersionWarningSnackbar();
            }
            return;
        }

        final Intent intent = new Intent(this, AnalysisActivity2.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraAnalysisTimeSpan", AnalysisTimeSpans.SEVEN_DAYS);
        intent.putExtra("extraIndex", 1);
        intent.putExtra("extraDisplayProperty", DisplayProperty.WATER);

        this.myDayOrAnalysisResult.launch(intent);
        this.cancelSnackbar();
        this.reloadRequired = false;
    }

    /**
     * Starts the barcode scanner, asking for the camera permission first when it is missing on
     * this API level. If the platform recommends a rationale, an explanation dialog is shown whose
     * acknowledgement in onClick makes the request; otherwise the request goes out at once.
     */
    public void pressedBarcodeButton(final View anView) {
        this.permissionDenied = false;
        final List<AppPermission> permissions = new ArrayList<AppPermission>(1);
        permissions.add(new AppPermission("android.permission.CAMERA", true, R.string.permission_camera_barcode));

        final List<AppPermission> requestedPermissions = new ArrayList<AppPermission>();
        for (final AppPermission permission: permissions) {
            if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission) && ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                requestedPermissions.add(permission);
            }
        }

        if (!this.isFinishing()) {
            if (requestedPermissions.isEmpty()) {
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeLauncher.launch(intent);
                this.cancelSnackbar();
                this.reloadRequired = false;
            } else {
                final List<AppPermission> recommended = new ArrayList<AppPermission>(requestedPermissions.size());
                for (final AppPermission permission: requestedPermissions) {
                    // If the rationale check throws, the button does nothing.
                    try {
                        if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(MyDayActivity.this, permission)) {
                            recommended.add(permission);
                        }
                    } catch (final RuntimeException e) {
                        return;
                    }
                }
                if (recommended.isEmpty()) {
                    final List<String> permissionList = new ArrayList<String>(requestedPermissions.size());
                    for (final AppPermission permission: requestedPermissions) {
                        final String permissionName = permission.getPermission();
                        if (!permissionList.contains(permissionName)) {
                            permissionList.add(permissionName);
                        }
                    }

                    if (permissionList.isEmpty()) {
                        final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                        barcodeLauncher.launch(intent);
                        this.cancelSnackbar();
                        this.reloadRequired = false;
                    } else {
                        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), REQUEST_CODE_CAMERA_PERMISSION_REQUEST);
                    }
                } else {
                    // The message lists each permission's description once, deduplicated by
                    // permission name and by text, with a blank line before each paragraph and
                    // before the closing text.
                    final Set<String> processedPermissions = new HashSet<String>();
                    final Set<String> processedTexts = new HashSet<String>();
                    final StringBuilder sbMessage = new StringBuilder();
                    sbMessage.append(this.getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
                    for (final AppPermission permission: requestedPermissions) {
                        // Each missing permission is recorded as asked through AppPermissionUtil.
                        AppPermissionUtil.INSTANCE.askedForPermission(MyDayActivity.this, MyDayActivity.this.getAppContext(), permission);
                        final String permissionName = permission.getPermission();
                        if (!processedPermissions.contains(permissionName)) {
                            processedPermissions.add(permissionName);
                            final String text = permission.getDescription(this);
                            if (!processedTexts.contains(text)) {
                                processedTexts.add(text);
                                sbMessage.append(MyDayActivity.LINE_SEPARATOR).append(MyDayActivity.LINE_SEPARATOR);
                                sbMessage.append(text);
                            }
                        }
                    }
                    sbMessage.append(MyDayActivity.LINE_SEPARATOR).append(MyDayActivity.LINE_SEPARATOR);
                    sbMessage.append(this.getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
                    final Bundle args = new Bundle();
                    args.putLong("callerKey", DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_EXPLANATION);
                    args.putString("titleString", this.getAppContext().getAppName(this, false));
                    args.putString("messageString", sbMessage.toString());
                    final DialogFragment dlg = new InfoDialogFragment();
                    dlg.setArguments(args);
                    try {
                        dlg.show(this.getSupportFragmentManager(), Long.toString(DLG_CALLER_KEY_LOCAL_TRANSFER_PERMISSION_EXPLANATION));
                    } catch (final RuntimeException e) {
                        Log.e(TAG, "Display of permission explanation dialog failed.", e);
                    }
                }
            }
        }
    }

    /**
     * resetSelection clears copyEntriesState, so the date picked in onDateSet changes the
     * displayed day instead of a copy target.
     */
    public void pressedDateButton(final View anView) {
        this.cancelSnackbar();

        this.resetSelection();

        final Bundle args = new Bundle();
        args.putLong("currentDate", this.displayDate.getTime());

        final DialogFragment datePicker = new DatePickerDialogFragment();
        datePicker.setArguments(args);

        try {
            datePicker.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_SELECT_DATE));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Asks whether to delete the displayed day's entries; onClick clears the day only when no
     * entries are selected at confirm time.
     */
    public void pressedDeleteButton() {
        this.cancelSnackbar();

        final String date = this.dateFormat.format(this.displayDate.toDate(), false);
        final Bundle args = new Bundle();
        args.putLong("callerKey", DLG_CALLER_KEY_DELETE_ENTRY);
        args.putString("titleString",
                this.getString(R.string.display_button_delete));
        args.putString("messageString",
                String.format(this.getString(R.string.list_consumptions_delete_question), date));
        final DialogFragment dlg = new AlertYesNoDialogFragment();
        dlg.setArguments(args);
        try {
            dlg.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_DELETE_ENTRY));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Shows the list of display properties; the choice is handled in
     * DisplayPropertyListFragment.onItemClick, not in onClick.
     */
    public void pressedDisplayPropertyButton(final View anView) {
        final Bundle args = new Bundle();
        args.putLong("callerKey", DLG_CALLER_KEY_CHANGE_DISPLAY_PROPERTY);
        args.putString("titleString",
                this.getString(R.string.list_consumptions_button_property));

        final DialogFragment dlg = new DisplayPropertyListFragment();
        dlg.setArguments(args);
        try {
            dlg.show(this.getSupportFragmentManager(),
                    Long.toString(DLG_CALLER_KEY_CHANGE_DISPLAY_PROPERTY));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of display property dialog failed.", e);
        }
    }

    /**
     * Pro only. Loads the day's record off the UI thread to prefill the dialog with the trimmed
     * existing note, then shows a multiline text dialog capped at 200 characters; the text returns
     * to the data overload of onClick.
     */
    public void pressedEditNoteButton(final View anView) {

        if (!this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO)) {
            this.displayProVersionWarningSnackbar();
            return;
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(this.displayDate.toDate());
        final char[] dateFormatOrder = DateFormatUtil.getDateFormatOrder(this);
        final String dateText = DateFormatUtil.formatDate(this.dateFormat, DateFormatUtil.DateValueFormat.FULL, dateFormatOrder, cal, false, false);

        final IDataAccessCallback callback = new IDataAccessCallback() {

            @Override
            public void onCancelled() {
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onSuccess(final Object result) {
                this.handleJobActivity((JobActivity)result);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            public void handleJobActivity(final JobActivity activity) {
                final Bundle args = new Bundle();
                args.putLong("callerKey", DLG_CALLER_KEY_EDIT_NOTE);
                args.putString("titleString",
                        MyDayActivity.this.getString(R.string.list_consumptions_edit_note_title));
                args.putString("messageString",
                        String.format(MyDayActivity.this.getString(R.string.list_consumptions_edit_note_text), dateText));
                args.putBoolean("multilineFlag", true);
                args.putInt("maxCharsInt", 200);
                if (activity != null) {
                    final String comment = activity.getComment();
                    if (comment != null) {
                        args.putString("textString", comment.trim());
                    }
                }

                final DialogFragment dlg = new EditTextDialogFragment();
                dlg.setArguments(args);
                try {
                    // Tracked so onSaveInstanceState dismisses it; reset if showing fails.
                    MyDayActivity.setCurrentDialog(MyDayActivity.this, dlg);
                    dlg.show(MyDayActivity.this.getSupportFragmentManager(),
                            Long.toString(DLG_CALLER_KEY_EDIT_NOTE));
                } catch (final RuntimeException e) {
                    Log.e(TAG, "Display of dialog failed", e);
                    MyDayActivity.setCurrentDialog(MyDayActivity.this, null);
                }
            }

        };
        this.getAppContext().getDataAccess().getJobActivity(this, callback, this.displayDate);
    }

    /**
     * Exports the displayed day with the property shown in the list. The stored spinner index
     * selects from the same sorted list the property dialog uses; an index out of range or the
     * PRO_VERSION entry falls back to WEIGHT_VOLUME. Example: index 6 with six properties gives
     * WEIGHT_VOLUME.
     */
    public void pressedExportButton() {
        this.resetSelection();

        final ICcnfAppContext appContext = this.getAppContext();
        final CcnfPreferences prefs = appContext.getPreferences();
        final CcnfEdition edition = appContext.getEdition();
        final boolean purchased = appContext.isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        final boolean oxalicAcidFeatureEnabled = prefs.isOxalicAcidFeatureEnabled(this);
        final int spinnerIndex = prefs.getDisplayPropertySpinnerIndex(this);
        final List<DisplayProperty> sortedProperties = DisplayProperty.getSortedList(edition, purchased, oxalicAcidFeatureEnabled);
        final DisplayProperty property;
        if (spinnerIndex >= 0 && spinnerIndex <= sortedProperties.size() - 1) {
            property = sortedProperties.get(spinnerIndex);
        } else {
            property = DisplayProperty.WEIGHT_VOLUME;
        }
        final DisplayProperty transformedProperty;
        if (DisplayProperty.PRO_VERSION.equals(property)) {
            transformedProperty = DisplayProperty.WEIGHT_VOLUME;
        } else {
            transformedProperty = property;
        }
        final ExportData exportData = new ExportData(ExportDataSource.MY_DAY, this.displayDate.toDate(), null, null, null, transformedProperty, null);

        final Intent exportIntent = new Intent(this, ExportActivity.class);
        exportIntent.putExtra("extraExportData", exportData);

        this.startActivity(exportIntent);
        this.reloadRequired = false;
    }

    /**
     * Opens express input for the displayed day.
     */
    public void pressedExpressButton(final View anView) {
        final Intent intent = new Intent(this, AddExpressConsumptionActivity.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        this.startActivity(intent);
        this.reloadRequired = false;
    }

    /**
     * The favorites, private foods, recently used and user-defined buttons open the same browser
     * setup and differ only in the start category.
     */
    public void pressedFavoritesButton(final View anView) {
        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_FAVORITES);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);

        this.startActivity(intent);
        this.reloadRequired = false;
    }

    /**
     * Each navigation drawer override runs the superclass action, which leaves this screen, and
     * then clears reloadRequired like every other launch here.
     */
    @Override
    public void pressedNavDrawerAnalysisButton(final View anView) {
        super.pressedNavDrawerAnalysisButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerBlueskyButton(final View anView) {
        super.pressedNavDrawerBlueskyButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerDailyValuesButton(final View anView) {
        super.pressedNavDrawerDailyValuesButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerDashboardButton(final View anView) {
        super.pressedNavDrawerDashboardButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerDietAssiButton(final View anView) {
        super.pressedNavDrawerDietAssiButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerHomepageButton(final View anView) {
        super.pressedNavDrawerHomepageButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerImprintButton(final View anView) {
        super.pressedNavDrawerImprintButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerLogoutButton(final View anView) {
        super.pressedNavDrawerLogoutButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerNewFoodButton(final View anView) {
        super.pressedNavDrawerNewFoodButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerNewRecipeButton(final View anView) {
        super.pressedNavDrawerNewRecipeButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerRecipeMarketButton(final View anView) {
        super.pressedNavDrawerRecipeMarketButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerRecommendedAppsButton(final View anView) {
        super.pressedNavDrawerRecommendedAppsButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerSettingsButton(final View anView) {
        super.pressedNavDrawerSettingsButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerShopButton(final View anView) {
        super.pressedNavDrawerShopButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerTermsOfServiceButton(final View anView) {
        super.pressedNavDrawerTermsOfServiceButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerUserDefinedButton(final View anView) {
        super.pressedNavDrawerUserDefinedButton(anView);
        this.reloadRequired = false;
    }

    @Override
    public void pressedNavDrawerWeightButton(final View anView) {
        super.pressedNavDrawerWeightButton(anView);
        this.reloadRequired = false;
    }

    /**
     * Moves one day forward only when isInPast allows it for the user's pro status; otherwise the
     * pro warning shows and nothing changes. pressedPrevDateButton has no such limit.
     */
    public void pressedNextDateButton(final View anView) {
        this.cancelSnackbar();

        final boolean purchased = this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO);
        if (!DaySummaryCalculator.isInPast(this.displayDate.toDate(), purchased)) {
            this.displayProVersionWarningSnackbar();
            return;
        }

        this.resetSelection();

        final Calendar cal = Calendar.getInstance();
        cal.setTime(this.displayDate.toDate());
        // Adding a day through Calendar rolls over month and year ends; 31 December becomes 1
        // January.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        this.displayDate = new DateNoTime(cal.getTime());
        this.reloadRequired = true;
        this.notifyRefresh(false, false);

        final Intent result = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            result.putExtra("extraDisplayDate", this.displayDate.getTime());
        }

        setResult(Activity.RESULT_OK, result);
    }

    /**
     * The close buttons store the hidden state in preferences and hide the section right away;
     * nutrition and water clear several visibility settings at once.
     */
    public void pressedNoteMoodCloseButton(final View anView) {
        this.getAppContext().getPreferences().setMyDayNoteMoodVisible(this, false);

        final View noteMoodSection = this.findViewById(R.id.noteMoodSection);
        if (noteMoodSection != null) {
            noteMoodSection.setVisibility(View.GONE);
        }
    }

    public void pressedNutritionCloseButton(final View anView) {
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        prefs.setMyDayCurrentVisible(this, false);
        prefs.setMyDayRecommendedVisible(this, false);
        prefs.setMyDayRemainingVisible(this, false);

        final View nutritionSection = this.findViewById(R.id.nutritionSection);
        if (nutritionSection != null) {
            nutritionSection.setVisibility(View.GONE);
        }
    }

    public void pressedPrevDateButton(final View anView) {
        this.cancelSnackbar();

        this.resetSelection();

        final Calendar cal = Calendar.getInstance();
        cal.setTime(this.displayDate.toDate());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        this.displayDate = new DateNoTime(cal.getTime());
        this.reloadRequired = true;
        this.notifyRefresh(false, false);

        final Intent result = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            result.putExtra("extraDisplayDate", this.displayDate.getTime());
        }

        setResult(Activity.RESULT_OK, result);
    }

    public void pressedPrivateFoodsButton(final View anView) {
        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_PRIVATE_FOODS);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);

        this.startActivity(intent);
        this.reloadRequired = false;
    }

    public void pressedRecentlyUsedButton(final View anView) {
        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_RECENTLY_USED);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);

        this.startActivity(intent);
        this.reloadRequired = false;
    }

    /**
     * Browses the food database from the search field. Leading and trailing spaces are removed
     * from the field itself too. Empty text opens the root category with the keyboard, except in
     * the WORLD edition where nothing happens; other text starts a search and hides the keyboard.
     */
    public void pressedSearchButton(final View anView) {
        final EditText searchEditText = (EditText) this.findViewById(R.id.searchEditText);
        if (searchEditText != null) {
            final CcnfEdition edition = this.getAppContext().getEdition();
            final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
            final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);
            final String rawSearchText = searchEditText.getText().toString();
            final String theSearchText = rawSearchText.trim();
            if (theSearchText.length() != rawSearchText.length()) {
                // setText followed by append leaves the cursor at the end of the trimmed text.
                searchEditText.setText("");
                searchEditText.append(theSearchText);
            }

            // Focus moves to a dummy view so the search field loses it.
            final View v = this.findViewById(R.id.dummyView);
            if (v != null) {
               searchEditText.clearFocus();
               v.requestFocus();
            }

            final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
            intent.putExtra("extraDisplayDate", this.displayDate.getTime());
            intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
            intent.putExtra("extraSearchPublicLists", false);
            intent.putExtra("extraSupportsExpressInput",
                    this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
            intent.putExtra("extraSupportsFavoriteItems", true);
            intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
            intent.putExtra("extraSupportsRecentlyUsedItems", true);
            intent.putExtra("extraSupportsUserDefinedItems", true);
            intent.putExtra("extraSupportsGotoParent", !isWorldEdition);
            intent.putExtra("extraSuppressDummyCategoryPurine", true);
            if (theSearchText.isEmpty()) {
                if (isWorldEdition) {
                    return;
                }
                intent.putExtra("extraCategoryId", 0L);
                intent.putExtra("extraDisplayKeyboard", true);
            } else {
                intent.putExtra("extraSearchText", theSearchText);
                intent.putExtra("extraDisplayKeyboard", false);
                KeyboardUtil.INSTANCE.hideKeyboard(this, searchEditText);
            }

            this.startActivity(intent);
            this.reloadRequired = false;
        }
    }

    public void pressedSearchCloseButton(final View anView) {
        this.getAppContext().getPreferences().setMyDaySearchVisible(this, false);

        final View searchSection = this.findViewById(R.id.searchSection);
        if (searchSection != null) {
            searchSection.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs consumptions, trainings, job activities, weight diary and events for the displayed day
     * only, start and end being the same date. Foods are synced in full only while the private
     * foods button is visible.
     */
    public void pressedSyncButton() {
        final ServerSyncConfig syncCfg = new ServerSyncConfig();
        syncCfg.startDate = this.displayDate.toDate();
        syncCfg.endDate = this.displayDate.toDate();
        syncCfg.syncConsumptions = true;
        syncCfg.syncTrainings = true;
        syncCfg.syncJobActivities = true;
        syncCfg.syncWeightDiary = true;
        syncCfg.syncEvents = true;
        final ImageButton privateFoodsButton = (ImageButton)this.findViewById(R.id.privateFoodsButton);
        if (privateFoodsButton != null && privateFoodsButton.getVisibility() == View.VISIBLE) {
            syncCfg.syncAllFoods = true;
        }
        this.getAppContext().getServerSyncManager().performServerSync(CalneNiaStaticApplication.getInstance(this.getApplication(), this).getApplicationDelegate(),
                this,
                this.getAppContext(),
                this,
                syncCfg);
    }

    /**
     * Jumps to today, reloading from the top, and publishes the date as result.
     */
    public void pressedTodayButton(final View anView) {
        this.cancelSnackbar();

        this.resetSelection();

        this.displayDate = new DateNoTime();
        this.reloadRequired = true;
        this.notifyRefresh(false, false);

        final Intent result = new Intent();
        final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
        if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
            result.putExtra("extraDisplayDate", this.displayDate.getTime());
        }

        setResult(Activity.RESULT_OK, result);
    }

    public void pressedUserDefinedButton(final View anView) {
        final CcnfEdition edition = this.getAppContext().getEdition();
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraDisplayDate", this.displayDate.getTime());
        intent.putExtra("extraBrowseMode", BrowseMode.BROWSE);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput",
                this.getAppContext().getFakeExpressEnergyFoodId() > 0L);
        intent.putExtra("extraSupportsFavoriteItems", true);
        intent.putExtra("extraSupportsBarcodeScanner", !isPurineEdition);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraCategoryId", ICcnfDatabaseProperties.PARENT_CATEGORY_ID_USER_DEFINED);
        intent.putExtra("extraSuppressDummyCategoryPurine", true);

        this.startActivity(intent);
        this.reloadRequired = false;
    }

    public void pressedWaterCloseButton(final View anView) {
        final CcnfPreferences prefs = this.getAppContext().getPreferences();
        prefs.setMyDayWaterVisible(this, false);
        prefs.setMyDayWaterSummaryVisible(this, false);

        final View waterInputSection = this.findViewById(R.id.waterInputSection);
        if (waterInputSection != null) {
            waterInputSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void serverSyncFinished(final ServerSyncResult result) {
        // Only SUCCESS and FAILURE refresh, keeping the scroll position and refreshing the water
        // amounts; other results are ignored.
        if (!ServerSyncResult.SUCCESS.equals(result) && !ServerSyncResult.FAILURE.equals(result)) {
            return;
        }
        this.notifyRefresh(true, true);
    }

    @Override
    public void updateUi() {
        // Refreshes keeping the scroll position without reloading water amounts.
        this.notifyRefresh(true, false);
    }

    /**
     * Applies a date returned by another screen only when it differs from the displayed day and is
     * selectable; unlike the navigation buttons, the refresh keeps the scroll position.
     */
    @Override
    protected void setDateFromLastActivity(final long retDate) {
        final DateNoTime displayedDate = new DateNoTime(retDate);
        if (displayedDate.getTime() != this.displayDate.getTime()
                && DaySummaryCalculator.isDateSelectable(displayedDate, this.getAppContext().isProVersion(this,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO,
                FeatureEnum.FEATURE_PURINE2_PRO))) {
            this.displayDate.setTime(displayedDate.getTime());
            this.reloadRequired = true;
            this.notifyRefresh(true, false);

            final Intent result = new Intent();
            final TransferDateOnBackModes transferDateOnBackMode = this.getAppContext().getPreferences().getTransferDateOnBackMode(MyDayActivity.this);
            if (!TransferDateOnBackModes.NEVER.equals(transferDateOnBackMode)) {
                result.putExtra("extraDisplayDate", this.displayDate.getTime());
            }

            setResult(Activity.RESULT_OK, result);
        }
    }

    /**
     * Dialog listing display properties for the edition, pro status and oxalic acid setting. The
     * chosen position is stored as the spinner index, which pressedExportButton resolves against
     * the same sorted list, so both build it from the same inputs.
     */
    public static class DisplayPropertyListFragment extends ListDialogFragment implements AdapterView.OnItemClickListener {

        private DisplayProperty[] properties;

        @Override
        protected ListAdapter createListAdapter() {
            // Returns null when the activity is gone or finishing.
            final MyDayActivity activity = (MyDayActivity)this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                final ICcnfAppContext appContext = activity.getAppContext();
                final List<DisplayProperty> potentialProperties = DisplayProperty.getSortedList(
                        appContext.getEdition(),
                        appContext.isProVersion(activity,
                                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                                FeatureEnum.FEATURE_WORLD_PRO,
                                FeatureEnum.FEATURE_PURINE2_PRO),
                        appContext.getPreferences().isOxalicAcidFeatureEnabled(activity));
                final DisplayProperty[] propertyArray = new DisplayProperty[potentialProperties.size()];
                potentialProperties.toArray(propertyArray);
                this.properties = propertyArray;
                // Each row shows the property's toString.
                return new ArrayAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1, this.properties);
            } else {
                return null;
            }
        }

        @Override
        protected AdapterView.OnItemClickListener createOnItemClickListener() {
            return this;
        }

        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // The activity is read before dismissing, and the dialog closes whether or not the
            // click is used.
            final MyDayActivity activity = (MyDayActivity)this.getActivity();
            try {
                this.dismiss();
            } catch (final IllegalStateException e) {
                Log.w(MyDayActivity.TAG, "Exception while closing a dialog", e);
            }
            // Positions outside the array, or a null array, are ignored.
            if (activity != null && !activity.isFinishing() && this.properties != null && position >= 0 && position <= this.properties.length - 1) {
                final DisplayProperty newProperty = this.properties[position];
                if (DisplayProperty.PRO_VERSION.equals(newProperty)) {
                    // The PRO_VERSION entry opens the shop instead of being stored.
                    activity.pressedNavDrawerShopButton(PurchaseSources.MY_DAY_SPINNER);
                } else {
                    activity.getAppContext().getPreferences().setDisplayPropertySpinnerIndex(activity, position);
                    activity.notifyRefresh(true, false);
                }
            }
        }

    }

    /**
     * Delivers refresh events to RefreshListener instances, unboxing the two Boolean flags.
     */
    private static class RefreshListenerManager extends AbstractListenerManager {

        RefreshListenerManager() {
            super(true, true, false);
        }

        @Override
        public void fireEvent(final Object listener, final Object[] params) {
            this.fireRefresh((RefreshListener)listener, params);
        }

        public void fireRefresh(final RefreshListener listener, final Object[] params) {
            // A missing or non-Boolean parameter defaults to true, so an event without parameters
            // keeps the scroll position and refreshes the water amounts.
            boolean maintainScrollPosition = true;
            if (params != null && params.length >= 1 && params[0] instanceof Boolean) {
                maintainScrollPosition = ((Boolean)params[0]).booleanValue();
            }
            boolean refreshWaterAmounts = true;
            if (params != null && params.length >= 2 && params[1] instanceof Boolean) {
                refreshWaterAmounts = ((Boolean)params[1]).booleanValue();
            }
            listener.onRefresh(maintainScrollPosition, refreshWaterAmounts);
        }

    }

    /**
     * Delivers list events: a List as first parameter goes to onListChanged, no parameters go to
     * onListCleared.
     */
    private static class ListListenerManager extends AbstractListenerManager {

        ListListenerManager() {
            super(true, false, false);
        }

        @Override
        public void fireEvent(final Object listener, final Object[] params) {
            this.fireList((ListListener)listener, params);
        }

        /**
         * A first parameter that is not a List does nothing at all.
         */
        public void fireList(final ListListener listener, final Object[] params) {
            if (params != null && params.length >= 1) {
                if (params[0] instanceof List) {
                    listener.onListChanged((List)params[0]);
                }
            } else {
                listener.onListCleared();
            }
        }

    }

}
