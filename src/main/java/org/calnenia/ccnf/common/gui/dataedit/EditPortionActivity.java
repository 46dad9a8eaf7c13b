/*
 * Lets the user edit, save or delete one portion of a food and hands the outcome back to the
 * caller as a result intent. The portion, the food ID or a preview food, add-food mode and the
 * list index come from the intent extras in onCreate, or from saved state when the activity is
 * recreated. On each resume the food is loaded if it is not held yet, and then loading listeners
 * hear that loading stopped. Before a save or a state save, portion listeners get the portion so
 * the views can write their values into it. In add-food mode the portion is returned without any
 * database change; otherwise it is inserted, updated or deleted through data access. The keyboard
 * is hidden before the result is set and the activity finishes.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.bravovan.FoodUploader;
import app.ui.callbacks.CancelListener;
import app.ui.callbacks.EditFoodListener;
import app.ui.callbacks.PortionListener;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.LoadingListener;

import dialog.DialogCallbackListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;

/**
 * Implements DialogCallbackListener so that the delete dialog and the custom unit dialog report
 * back through the two onClick overloads, which tell them apart by callerKey. The three listener
 * managers let attached views react to loading, to new custom units and to save requests without
 * this class knowing those views.
 */
public class EditPortionActivity extends AbstractNavDrawerActivity implements DialogCallbackListener {

    /**
     * Used to turn multi-line custom unit text into one line and to put the unit on its own line
     * in the delete question.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private static final String TAG = "EditPortionActivity";

    /**
     * Intent extra to hold the byte-serialized portion.
     */
    public static final String EXTRA_PORTION = "extraPortion";
    /**
     * Intent extra (long) to hold the ID of the food for this portion.
     */
    public static final String EXTRA_FOOD_ID = "extraFoodId";
    /**
     * Intent extra (boolean) to hold the fact that the portion should be deleted.
     */
    public static final String EXTRA_DELETE = "extraDelete";
    /**
     * Intent extra to hold the byte-serialized food that a portion should be added to.
     */
    public static final String EXTRA_TEMP_PREVIEW_FOOD = "extraTempPreviewFood";
    /**
     * Intent extra (boolean) to hold the fact that a portion should be saved but no changes in database required.
     */
    public static final String EXTRA_ADD_FOOD_MODE = "extraAddFoodMode";
    /**
     * Intent extra (int) to hold the index of this portion.
     */

    public static final String EXTRA_INDEX = "extraIndex";

    /**
     * Callback key for delete portion dialog.
     */
    private static final long DIALOG_CALLBACK_KEY_DELETE_PORTION = 1044L;
    /**
     * Callback key for custom portion unit editing.
     */
    private static final long DIALOG_CALLBACK_KEY_EDIT_CUSTOM_PORTION_UNIT = 1045L;

    /** Android state bundle (savedInstanceState) key for this.portion. */
    private static final String BUNDLE_KEY_PORTION = "portion";
    /** Android state bundle (savedInstanceState) key for this.foodId. */
    private static final String BUNDLE_KEY_FOOD_ID = "foodId";
    /** Android state bundle (savedInstanceState) key for this.customUnits. */
    private static final String BUNDLE_KEY_CUSTOM_UNIT_LIST = "customUnitList";
    /** Android state bundle (savedInstanceState) key for this.addFoodMode. */
    private static final String BUNDLE_KEY_ADD_FOOD_MODE = "addFoodMode";
    /** Android state bundle (savedInstanceState) key for this.index. */
    private static final String BUNDLE_KEY_INDEX = "index";
    /** Android state bundle (savedInstanceState) key for this.food. */
    private static final String BUNDLE_KEY_FOOD = "food";

    /** ID of the food that this portion belongs to, or less than 0 for unset. */
    private long foodId = -1L;
    /** Holds the list of custom units of this user. */
    private final List customUnits = new ArrayList<>();
    /** Set when in add-food mode. */
    private boolean addFoodMode;
    /** Index of the portion, or -1 if unset. */
    private int index = -1;

    /** The food that this portion belongs to. */
    private Food food;

    /** The portion being edited. */
    private Portion portion;

    /** LoadingListener of this activity. */
    private final AbstractListenerManager loadingListeners = new LoadingListenerManager();

    /** Custom unit listeners of this activity. */
    private final AbstractListenerManager customUnitListeners = new CustomUnitListenerManager();
    /** Portion Listener of this activity. */
    private final AbstractListenerManager portionListeners = new PortionListenerManager();

    /**
     * @return the list of custom units of this user.
     */
    public List getCustomUnits() {
        // Returns the live list, not a copy, so callers see units that the custom unit dialog adds
        // later.
        return this.customUnits;
    }

    /**
     * @return the food that this portion belongs to.
     */
    public Food getFood() {
        return this.food;
    }

    /**
     * @return the portion that is being edited.
     */
    public Portion getPortion() {
        return this.portion;
    }

    /**
     * Adds a loading listener to the portion edit activity.
     * @param listener the listener.
     */
    public final void addLoadingListener(final LoadingListener listener) {
        // Registered loading listeners are called with false by notifyLoadingStopped: once after
        // the intent extras pass their checks, and again each time onResume has the food ready.
        this.loadingListeners.addListener(listener);
    }

    /**
     * Adds a custom unit listener to the portion edit activity.
     * @param listener the listener.
     */
    public final void addCustomUnitListener(final CancelListener listener) {
        // Custom unit listeners get onCancel after the text dialog accepts a new unit; this is
        // their only signal that customUnits and the portion's unit changed.
        this.customUnitListeners.addListener(listener);
    }

    /**
     * Adds a portion listener to the portion edit activity.
     * @param listener the listener.
     */
    public void addPortionListener(final EditFoodListener listener) {
        // Only listeners that are also PortionListener are ever called, because
        // PortionListenerManager skips other EditFoodListener types. transferGuiValues relies on
        // them to copy GUI values into the portion.
        this.portionListeners.addListener(listener);
    }

    /**
     * Removes a portion listener to the portion edit activity.
     * @param listener the listener.
     */
    public void removePortionListener(final EditFoodListener listener) {
        this.portionListeners.removeListener(listener);
    }

    /**
     * Removes a loading listener from the portion edit activity.
     * @param listener the listener.
     */
    public final void removeLoadingListener(final LoadingListener listener) {
        this.loadingListeners.removeListener(listener);
    }

    /**
     * Removes a custom unit listener from the portion edit activity.
     * @param listener the listener.
     */
    public final void removeCustomUnitListener(final CancelListener listener) {
        this.customUnitListeners.removeListener(listener);
    }

    /**
     * Shows a pop-up dialog asking for a custom unit and adds it if the user selects OK.
     */
    public void showCustomUnitDialog() {
        // The world edition offers no custom units, so no dialog is shown there.
        if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            return;
        }

        // The dialog answers through onClick(long, DialogInterface, int, Object) with this caller
        // key and the entered text as the context object.
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", DIALOG_CALLBACK_KEY_EDIT_CUSTOM_PORTION_UNIT);
        bundle.putString("titleString", this.getString(R.string.edit_portion_customunit_title));
        bundle.putString("messageString", this.getString(R.string.edit_portion_customunit_message));
        final EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(bundle);

        try {
            // show can throw, for example once the state has been saved. The failure is only
            // logged and the activity stays usable.
            fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLBACK_KEY_EDIT_CUSTOM_PORTION_UNIT));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    /**
     * Handles the delete dialog. Only a positive answer for the delete key acts; any other key or
     * button goes to the superclass. In add-food mode nothing is stored yet, so the delete result
     * is returned at once; otherwise the portion is first deleted through data access and the
     * result follows on success.
     */
    @Override
    public void onClick(final long callerKey, final DialogInterface dialogInterface, final int which) {
        if ((callerKey == DIALOG_CALLBACK_KEY_DELETE_PORTION) && (DialogInterface.BUTTON_POSITIVE == which)) {
            if (this.addFoodMode) {
                // The result is set only after the keyboard is hidden. hideKeyboardThen does
                // nothing if the activity is already finishing.
                hideKeyboardThen(this::returnDeleteResult);
            } else {
                final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
                    // Sets the same result as returnDeleteResult and adds a toast. The delete is
                    // asynchronous, so if the activity has finished in the meantime the result is
                    // still set, but there is no toast and no second finish.
                    private Unit deleteFinished() {
                        // return delete result
                        final Intent resultIntent = new Intent();
                        resultIntent.putExtra(EXTRA_DELETE, true);
                        resultIntent.putExtra(EXTRA_INDEX, EditPortionActivity.this.index);
                        setResult(RESULT_OK, resultIntent);

                        if (!isFinishing()) {
                            Toast.makeText(EditPortionActivity.this, R.string.edit_portion_toast_delete, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }

                    @Override
                    public void onSuccess(@Nullable final Void result) {
                        // callOnSuccessFromUiThread returns true, so this runs on the UI thread,
                        // where the keyboard and the result are handled.
                        hideKeyboardThen(this::deleteFinished);
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }
                };
                // Outside add-food mode the portion is treated as stored, so it is deleted by its
                // ID.
                getAppContext().getDataAccess().deletePortion(this, callback, this.portion.getId());
            }
            // Returns so the handled click is not passed on to the superclass as well.
            return;
        }
        super.onClick(callerKey, dialogInterface, which);
    }

    /**
     * Handles the custom unit dialog. The text is made one line and trimmed: with a newline
     * separator, "  half\ncup " becomes "half cup". An empty unit or one already listed is
     * ignored. A new unit switches the portion to UNDEFINED plus that custom unit, is added to
     * customUnits and is announced to custom unit listeners.
     */
    @Override
    public void onClick(final long callerKey, final DialogInterface dialogInterface, final int which, final Object contextObject) {
        if ((callerKey == DIALOG_CALLBACK_KEY_EDIT_CUSTOM_PORTION_UNIT) && (DialogInterface.BUTTON_POSITIVE == which) && (contextObject instanceof String)) {
            final String customUnit = ((String) contextObject).replace(LINE_SEPARATOR, " ").trim();
            if (!this.customUnits.contains(customUnit) && !customUnit.isEmpty()) {
                this.portion.setPredefinedPortionUnit(PredefinedPortionUnit.UNDEFINED);
                this.portion.setCustomUnit(customUnit);
                this.customUnits.add(customUnit);
                notifyCustomUnitAdded();
            }
        } else {
            // This includes a positive answer whose context object is not a String.
            super.onClick(callerKey, dialogInterface, which, contextObject);
        }
    }

    @Override
    protected void onDestroy() {
        // All three managers are cleared before the superclass teardown, so no registered view is
        // called or held after the activity is gone.
        this.loadingListeners.clear();
        this.customUnitListeners.clear();
        this.portionListeners.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. If the food is already held, success is reported at once;
        // otherwise the food is loaded by foodId, and only then are loading listeners told that
        // loading stopped.
        loadFoodThen(new IDataAccessCallback<Void>() {
            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            @Override
            public void onSuccess(@Nullable final Void result) {
                notifyLoadingStopped();
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
        });

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");

        // set GUI components
        setContentView(R.layout.edit_portion_activity);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
            setSupportActionBar(toolbar);
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // Fills the fields from the intent. On a missing portion or food it calls finish, but
        // onCreate still runs to the end.
        loadIntentExtras();

        final Intent result = new Intent();

        // This is the default result before any save. In add-food mode, leaving counts as
        // cancelled; otherwise the caller gets RESULT_OK with an empty intent that has no portion
        // and no delete flag.
        if (this.addFoodMode) {
            this.setResult(RESULT_CANCELED, result);
        } else {
            this.setResult(RESULT_OK, result);
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Without a portion there is nothing to save, and a fixed marker entry is stored in its
        // place.
        if (this.portion == null) {
            Log.e(TAG, "Portion was null");
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                // Pulls the current GUI values into the portion so they survive recreation.
                // Invalid input is only logged, and the portion keeps the values it already had.
                transferGuiValues();
            } catch (final IllegalArgumentException e) {
                Log.w(TAG, "Exception while transferring GUI values", e);
            }
            outState.putSerializable(BUNDLE_KEY_PORTION, this.portion);
        }
        outState.putLong(BUNDLE_KEY_FOOD_ID, this.foodId);
        // The cast holds because customUnits is always created as an ArrayList.
        outState.putSerializable(BUNDLE_KEY_CUSTOM_UNIT_LIST, (ArrayList) this.customUnits);
        outState.putBoolean(BUNDLE_KEY_ADD_FOOD_MODE, this.addFoodMode);
        outState.putInt(BUNDLE_KEY_INDEX, this.index);

        // The food is saved only in add-food mode. In other modes onRestoreInstanceState leaves it
        // null, and onResume reloads it by foodId.
        if (this.addFoodMode) {
            outState.putSerializable(BUNDLE_KEY_FOOD, this.food);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        try {
            // Failures while the superclass restores view state are logged and ignored, so this
            // activity's own fields are still restored below.
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        } catch (final IllegalStateException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        } catch (final IllegalArgumentException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        // food and the units are reset first so nothing from before recreation survives. food
        // comes back only in add-food mode.
        this.food = null;
        this.customUnits.clear();

        this.portion = (Portion) savedInstanceState.getSerializable(BUNDLE_KEY_PORTION);
        this.foodId = savedInstanceState.getLong(BUNDLE_KEY_FOOD_ID, -1L);
        this.addFoodMode = savedInstanceState.getBoolean(BUNDLE_KEY_ADD_FOOD_MODE, false);
        this.index = savedInstanceState.getInt(BUNDLE_KEY_INDEX, -1);
        if (this.addFoodMode) {
            this.food = (Food) savedInstanceState.getSerializable(BUNDLE_KEY_FOOD);
        }

        @SuppressWarnings("unchecked")
        final List<String> list = (List<String>) savedInstanceState.getSerializable(BUNDLE_KEY_CUSTOM_UNIT_LIST);
        if (list != null) {
            this.customUnits.addAll(list);
        }

        // These are the same checks as in loadIntentExtras: a portion is required, plus either a
        // food ID of 0 or more or a food object; otherwise the activity finishes.
        if (this.portion == null) {
            Log.e(TAG, "Portion is null");
            finish();
        } else if ((this.foodId < 0) && (this.food == null)) {
            Log.e(TAG, "Food ID is unset");
            finish();
        }
    }

    /**
     * No banner ads here, which is why the ad unit ID below is null.
     */
    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Adds or updates the current portion.
     * @param v View which was clicked, not evaluated.
     */
    public void pressedSaveButton(final View v) {
        // A tap on save with no portion loaded is ignored.
        if (this.portion == null) {
            Log.e(TAG, "Portion was null");
            return;
        }
        // Lets the views write into the portion first. Their IllegalArgumentException message is
        // shown to the user as a snackbar, and the save stops.
        try {
            transferGuiValues();
        } catch (final IllegalArgumentException e) {
            // post an error notification
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(this)
                                .type(SnackbarType.MULTI_LINE)
                                .text(e.getMessage())
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .animation(true), this);
            }
            return;
        }
        final CcnfEdition edition = getAppContext().getEdition();
        // The world edition needs a predefined unit; a portion with only a custom unit is rejected
        // with a message.
        if (PredefinedPortionUnit.UNDEFINED.equals(this.portion.getPredefinedPortionUnit()) && CcnfEdition.WORLD.equals(edition)) {
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(this)
                                .type(SnackbarType.MULTI_LINE)
                                .text(getString(R.string.edit_portion_error_portionunit))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .animation(true), this);
            }
            return;
        }

        // Add-food mode returns the portion without storing it. An ID of 0 or less means a new
        // portion, which is inserted. An existing one is updated, except in the world edition,
        // where nothing more happens and the activity stays open.
        if (this.addFoodMode) {
            finishWithPortion();
        } else if (this.portion.getId() <= 0L) {
            final IDataAccessCallback<Long> callback = new IDataAccessCallback<Long>() {
                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                    // ignore
                }

                @Override
                public void onSuccess(@Nullable final Long id) {
                    // After a successful insert the portion may also be uploaded if
                    // canTransferOfflineData allows it; finishWithPortion follows right after the
                    // upload is started.
                    if (canTransferOfflineData(EditPortionActivity.this.portion)) {
                        startPortionTransfer(EditPortionActivity.this.portion);
                    }

                    finishWithPortion();
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }
            };
            getAppContext().getDataAccess().insertPortion(this, callback, this.portion);
        } else if (!CcnfEdition.WORLD.equals(edition)) {
            final IDataAccessCallback<Void> callback = new IDataAccessCallback<Void>() {
                @Override
                public void onFailure(final IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                    // ignore
                }

                @Override
                public void onSuccess(@Nullable final Void v) {
                    finishWithPortion();
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }
            };
            getAppContext().getDataAccess().updatePortion(this, callback, this.portion);
        }
    }

    /**
     * Asks the user whether the current portion should be deleted.
     */
    private void pressedDeleteButton() {
        if (this.portion == null) {
            Log.e(TAG, "Portion was null");
            return;
        }

        final StringBuilder msg = new StringBuilder();
        msg.append(getString(R.string.edit_portion_text_delete));
        msg.append(LINE_SEPARATOR);
        // The custom unit is named only when the unit is UNDEFINED and a custom unit is set;
        // otherwise the predefined unit's toString is used. The question is the delete text, a
        // line break, then the unit.
        if (PredefinedPortionUnit.UNDEFINED.equals(this.portion.getPredefinedPortionUnit())
                && (this.portion.getCustomUnit() != null)) {
            msg.append(this.portion.getCustomUnit());
        } else {
            msg.append(this.portion.getPredefinedPortionUnit().toString());
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("callerKey", DIALOG_CALLBACK_KEY_DELETE_PORTION);
        bundle.putString("titleString", getString(R.string.display_button_delete));
        bundle.putString("messageString", msg.toString());
        final AlertYesNoDialogFragment fragment = new AlertYesNoDialogFragment();
        fragment.setArguments(bundle);

        try {
            // Shown with the delete key as tag; the answer arrives in onClick(long,
            // DialogInterface, int).
            fragment.show(getSupportFragmentManager(), Long.toString(DIALOG_CALLBACK_KEY_DELETE_PORTION));
        } catch (final RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_portion, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Delete is hidden while the drawer is open, and in the world edition it shows only in
        // add-food mode. For example, world edition, not in add-food mode, drawer closed: true &&
        // (false || false) gives false, so it is hidden.
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
        final boolean navDrawerOpen = isNavDrawerOpen();

        final MenuItem deleteButton = menu.findItem(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setVisible(!navDrawerOpen && (this.addFoodMode || !isWorldEdition));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance at the item, so the home icon opens the drawer
        // instead of reaching the handlers below.
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            // Pass the event to ActionBarDrawerToggle, if it returns
            // true, then it has handled the app icon touch event
            return true;
        }
        // Handle other action bar items...
        final int id = item.getItemId();
        if (id == R.id.deleteButton) {
            pressedDeleteButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    /**
     * Reads the intent extras from activity start.
     */
    private void loadIntentExtras() {
        // The fields are reset first, so when there are no extras the defaults fail the checks
        // below.
        this.portion = null;
        this.foodId = -1L;
        this.food = null;
        this.addFoodMode = false;
        this.index = -1;

        // parse intent extras to find out action and input parameter
        final Bundle extras = getIntent().getExtras();
        // fetch extras
        if (extras != null) {
            this.portion = (Portion) extras.getSerializable(EXTRA_PORTION);
            this.foodId = extras.getLong(EXTRA_FOOD_ID, -1L);
            // A preview food from the caller lets the activity work without a food ID, and
            // loadFoodThen then skips data access.
            this.food = (Food) extras.getSerializable(EXTRA_TEMP_PREVIEW_FOOD);
            this.addFoodMode = extras.getBoolean(EXTRA_ADD_FOOD_MODE, false);
            this.index = extras.getInt(EXTRA_INDEX, -1);
        }

        // sanity checks for input parameter
        if (this.portion == null) {
            // finish only schedules closing. onCreate still runs to its end, so the result code
            // set there still applies.
            Log.e(TAG, "Portion was null");
            finish();
        } else if ((this.foodId < 0) && (this.food == null)) {
            Log.e(TAG, "Food ID was unset");
            finish();
        } else {
            // Only valid input gets here to fire loading stopped.
            notifyLoadingStopped();
        }
    }

    /**
     * Loads the food that this portion belongs to, if needed.
     * @param callback a callback to return to.
     */
    private void loadFoodThen(final IDataAccessCallback<Void> callback) {
        // A held food (a preview food, one restored in add-food mode, or one loaded on an earlier
        // resume) means no data access is needed.
        if (this.food == null) {
            final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<Food>() {
                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onSuccess(final Food food) {
                    // A missing food makes the activity finish, and the caller's callback is then
                    // never called, so loading listeners are not told that loading stopped.
                    if (food == null) {
                        Log.e(TAG, "Food for ID not found: " + EditPortionActivity.this.foodId);
                        finish();
                    } else {
                        EditPortionActivity.this.food = food;
                        callback.onSuccess(null);
                    }
                }
                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Passes the caller's thread choice through, so data access delivers onSuccess
                    // on the thread the caller wants.
                    return callback.callOnSuccessFromUiThread();
                }
            };
            getAppContext().getDataAccess().getFood(this, foodCallback, this.foodId, true);
        } else {
            // With the food already present, the callback runs directly, unless it wants the UI
            // thread and this is another thread; in that case it is posted to the main looper.
            // From onResume this is the main thread, so the call is direct.
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread()))  {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> callback.onSuccess(null));
            } else {
                callback.onSuccess(null);
            }
        }
    }

    private Unit returnPortionResult() {
        // The save toast appears only outside add-food mode and outside the world edition, so an
        // insert in the world edition returns without one.
        if (!this.addFoodMode
                && !CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            if (!isFinishing()) {
                Toast.makeText(this, R.string.edit_portion_toast_save, Toast.LENGTH_SHORT).show();
            }
        }

        final Intent resultIntent = new Intent();
        // The caller gets the edited portion, a false delete flag and the index it passed in. null
        // serves as the Unit result the keyboard callback expects.
        resultIntent.putExtra(EXTRA_PORTION, this.portion);
        resultIntent.putExtra(EXTRA_DELETE, false);
        resultIntent.putExtra(EXTRA_INDEX, this.index);
        setResult(RESULT_OK, resultIntent);
        finish();
        return null;
    }

    private Unit returnDeleteResult() {
        // return delete result
        final Intent resultIntent = new Intent();
        // The delete result carries the flag and the index but no portion.
        resultIntent.putExtra(EXTRA_DELETE, true);
        resultIntent.putExtra(EXTRA_INDEX, this.index);
        setResult(RESULT_OK, resultIntent);
        finish();
        return null;
    }

    /**
     * Finishes the portion edit activity and returns the saved portion.
     */
    private void finishWithPortion() {
        // The result is set and the activity finished only when the keyboard callback runs; if the
        // activity is already finishing, nothing happens.
        hideKeyboardThen(this::returnPortionResult);
    }

    /**
     * @return resource ID of the title.
     */
    private int getTitleResourceId() {
        return R.string.edit_portion_title;
    }

    /**
     * @param currentPortion portion to transfer.
     * @return whether the portion may be transferred.
     */
    private boolean canTransferOfflineData(final Portion currentPortion) {
        final CcnfEdition edition = getAppContext().getEdition();

        if (CcnfEdition.WORLD.equals(edition)) {
            // no transfers with the world edition
            return false;
        }
        if (!getAppContext().getPreferences().isTransferOfOfflineDataEnabled(this)) {
            // check preferences
            return false;
        }
        // A portion with no unit or only a custom unit is never uploaded.
        if (currentPortion.getPredefinedPortionUnit() == null || PredefinedPortionUnit.UNDEFINED.equals(currentPortion.getPredefinedPortionUnit())) {
            // predefined portion unit must be defined
            return false;
        }
        final long fdId = currentPortion.getFoodId();
        // Food IDs of 0 or less, and IDs strictly between the two Food limits, are rejected. IDs
        // up to the predefined limit, or at or above the private range bound, pass.
        if (fdId <= 0 || (fdId > Food.UPPER_PREDEFINED_FOOD_ID_LIMIT && fdId < Food.UPPER_PRIVATE_FOOD_ID_RANGE)) {
            // only foods with IDs up to 100000 or from 300001 on
            return false;
        }
        return true;
    }

    /**
     * Starts the upload of the custom portion.
     * @param portion to upload.
     */
    private void startPortionTransfer(final Portion portion) {
        // Passes the portion's own food ID, not this.foodId.
        new FoodUploader().uploadServing(getApplicationContext(), getAppContext(), portion, portion.getFoodId());
    }

    /**
     * This method must be called to load all values from the GUI back to the portion, used for inserting or updating to DB.
     */
    private void transferGuiValues() {
        // this line calls the listener methods for shouting local GUI actions out
        this.portionListeners.fireEvent(new Object[]{this.portion});
    }

    private void notifyCustomUnitAdded() {
        // Fires with no context objects; CustomUnitListenerManager ignores them and calls
        // onCancel.
        this.customUnitListeners.fireEvent();
    }

    private void notifyLoadingStopped() {
        // Boolean.FALSE is the loading state handed to every loading listener.
        this.loadingListeners.fireEvent(new Object[]{Boolean.FALSE});
    }

    /**
     * Hides the soft keyboard for the amount field and then runs the callback through
     * KeyboardUtil. When the activity is already finishing, neither happens, so a second save or
     * delete after finish sets no new result.
     */
    private void hideKeyboardThen(final @NonNull Function0<Unit> callback) {
        if (!isFinishing()) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, findViewById(R.id.amountEditText), callback);
        }
    }

    /**
     * Uses the superclass's no-argument constructor, while the other two managers pass three false
     * flags.
     */
    private static final class LoadingListenerManager extends AbstractListenerManager {
        @Override
        public void fireEvent(Object l, Object[] contextObjects) {
            dispatch((LoadingListener) l, contextObjects);
        }

        public void dispatch(final LoadingListener listener, final Object... contextObjects) {
            boolean isLoading = true;
            // Without a Boolean as the first context object, the listener is told that loading is
            // true.
            if ((contextObjects != null) && (contextObjects.length >= 1) && (contextObjects[0] instanceof Boolean)) {
                isLoading = (Boolean) contextObjects[0];
            }
            listener.onLoadingChanged(isLoading);
        }
    }
    private static class CustomUnitListenerManager extends AbstractListenerManager {
        CustomUnitListenerManager() {
            super(false, false, false);
        }

        @Override
        public void fireEvent(Object l, Object[] contextObjects) {
            dispatch((CancelListener) l, contextObjects);
        }

        /**
         * The context objects are ignored; onCancel is the signal that a custom unit was added.
         */
        public void dispatch(final CancelListener listener, final Object... contextObjects) {
            listener.onCancel();
        }
    }
    private static class PortionListenerManager extends AbstractListenerManager {
        PortionListenerManager() {
            super(false, false, false);
        }

        @Override
        public void fireEvent(Object l, Object[] contextObjects) {
            dispatch((EditFoodListener) l, contextObjects);
        }

        public void dispatch(final EditFoodListener listener, final Object... contextObjects) {
            // Listeners that are not PortionListener, and events without a Portion as the first
            // context object, are skipped silently.
            if ((listener instanceof PortionListener) && (contextObjects != null) && (contextObjects.length > 0) && (contextObjects[0] instanceof Portion)) {
                final Portion portion = (Portion) contextObjects[0];
                ((PortionListener) listener).onPortionChosen(portion);
            }
        }
    }
}
