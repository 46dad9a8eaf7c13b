/*
 * Lets the user choose an amount and a unit or portion for one food, then either hands it back to
 * the caller as a recipe ingredient or adds it straight into a recipe picked through the browse
 * screen. The same screen also assigns a scanned barcode to the food, toggles it as a favorite,
 * and opens its detail or edit screens. The food id is read from intent extras into a shared
 * ConsumptionCandidate. Each onResume loads the Food asynchronously, stores it, runs queued work
 * packages, and then fires value-changed and enable-state events. Listeners added through the
 * add...Listener methods copy GUI values into the candidate (transferGuiValues) before any save,
 * browse or note edit, and receive value, enable-state and refresh notifications in return.
 * Screens started from here report back through five launchers registered in onCreate.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.nutrition.FoodPolicy;

import activity.MealResolver;

import activity.UploadChecker;

import app.bravovan.FoodUploader;

import app.ui.callbacks.ConsumptionListener;

import app.ui.callbacks.MacroListener;

import localtransfer.LocalTransferReceiver;

import app.dataload.DecimalUtils;

import app.dataload.UnitConverter;

import barcode.BarcodeConverter2;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import contract.StartActivityForResultContract;

import dialog.DialogCallbackListener;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.common.gui.myday.AddExpressConsumptionActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncManager;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * DialogCallbackListener lets the dialog fragments below report button presses back here by caller
 * key. The editor-action and TextWatcher callbacks push every typed change into the candidate
 * listeners.
 */
public class AddIngredientActivity2 extends AbstractNavDrawerActivity implements DialogCallbackListener, TextView.OnEditorActionListener,
        TextWatcher {

    /**
     * Reads up to three Boolean args by position: amountMayHaveChanged, unitMayHaveChanged,
     * updateMealRow. A missing or non-Boolean arg defaults to true, so firing with no args
     * enables everything.
     */
    private static final class ValueChangedManager extends AbstractListenerManager {
        public void notifyValueChanged(ValueChangedListener listener, Object... args) {
            boolean amountMayHaveChanged = true;
            boolean unitMayHaveChanged = true;
            boolean updateMealRow = true;
            if ((args.length >= 1) && (args[0] instanceof Boolean)) {
                amountMayHaveChanged = (Boolean) args[0];
            }
            if ((args.length >= 2) && (args[1] instanceof Boolean)) {
                unitMayHaveChanged = (Boolean) args[1];
            }
            if ((args.length >= 3) && (args[2] instanceof Boolean)) {
                updateMealRow = (Boolean) args[2];
            }
            listener.onValueChanged(amountMayHaveChanged, unitMayHaveChanged, updateMealRow);
        }

        @Override
        public void fireEvent(Object listener, Object[] args) {
            notifyValueChanged((ValueChangedListener) listener, args);
        }
    }

    /**
     * Ignores any arguments: every fired event just asks each listener to recompute its enabled
     * state.
     */
    private static final class EnableStateManager extends AbstractListenerManager {
        public void notifyEnableState(EnableStateListener listener, Object... args) {
            listener.updateEnableState();
        }

        @Override
        public void fireEvent(Object listener, Object[] args) {
            notifyEnableState((EnableStateListener) listener, args);
        }
    }

    /**
     * Like EnableStateManager, this ignores arguments and only calls refresh(). resetCandidate
     * fires it after clearing the candidate.
     */
    private static final class RefreshManager extends AbstractListenerManager {
        public void notifyRefresh(RefreshListener listener, Object... args) {
            listener.refresh();
        }

        @Override
        public void fireEvent(Object listener, Object[] args) {
            notifyRefresh((RefreshListener) listener, args);
        }
    }

    /**
     * Immutable snapshot of one entry that is ready to save. It travels as the amount confirmation
     * dialog's payload, so it must be Serializable to survive in the fragment's argument Bundle.
     * The amount is in grams for weight units and in millilitres for volume units, as
     * pressedSaveButton computes it. The meal is carried along, but buildResultIntent does not
     * write it into the result.
     */
    public static class DataToBeSaved implements Serializable {
        /**
         * Changing the fields without changing this id can break deserialising a payload that is
         * still held in a saved dialog Bundle.
         */
        private static final long serialVersionUID = 3657841218928573520L;
        private final long foodId;
        private final boolean virtualFromRecipe;
        private final double amount;
        private final Meal meal;
        private final String comment;

        public DataToBeSaved(long foodId, boolean virtualFromRecipe, double amount, Meal meal, String comment) {
            super();
            this.foodId = foodId;
            this.virtualFromRecipe = virtualFromRecipe;
            this.amount = amount;
            this.meal = meal;
            this.comment = comment;
        }

        public long getFoodId() {
            return this.foodId;
        }

        public boolean isVirtualFoodFromRecipe() {
            return this.virtualFromRecipe;
        }

        public double getAmount() {
            return this.amount;
        }

        public Meal getMeal() {
            return this.meal;
        }

        public String getComment() {
            return this.comment;
        }

    }

    /**
     * Yes/No confirmation dialog. It reads titleString, messageString, an optional iconId,
     * callerKey and a Serializable payload from its arguments. Both buttons forward to the host
     * activity's four-argument onClick with that key and payload.
     */
    public static class AmountConfirmationDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Activity activity = getActivity();
            // A click that arrives while the host is gone or finishing is dropped, because the
            // cast below needs a live activity.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            final Bundle arguments = getArguments();
            // Without arguments the key becomes 0 and the payload null, so the activity's key
            // checks do not match and the click falls through to its superclass.
            final long key = (arguments == null) ? 0 : arguments.getLong("callerKey");
            final Serializable payload = (arguments == null) ? null : arguments.getSerializable("payload");
            ((DialogCallbackListener) activity).onClick(key, dialog, which, payload);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            final Activity activity = getActivity();
            // While detached or finishing, the superclass's plain dialog is returned instead of
            // throwing on missing arguments.
            if ((activity == null) || activity.isFinishing()) {
                return dialog;
            }
            devLog((FragmentActivity) activity, "AmountConfirmationDialogFragment", "onCreateDialog");
            // Checked here, early, because onClick casts the host to DialogCallbackListener on
            // every button press.
            if (!(activity instanceof DialogCallbackListener)) {
                throw new IllegalStateException("Surrounding activity has to be a OnClickListenerWithKeyAndObject!");
            }
            final Bundle arguments = getArguments();
            if (arguments == null) {
                throw new IllegalStateException("title was not set");
            }
            final String title = arguments.getString("titleString");
            if (title == null) {
                throw new IllegalStateException("title was not set");
            }
            final String message = arguments.getString("messageString");
            if (message == null) {
                throw new IllegalStateException("message was not set");
            }
            // getInt yields 0 when the key is absent, which selects the platform alert icon.
            // confirmAndSave never sets iconId, so its dialog always shows that icon.
            int iconId = arguments.getInt("iconId");
            if (iconId == 0) {
                iconId = android.R.drawable.ic_dialog_alert;
            }
            // This fragment is the listener for both buttons, so onClick receives BUTTON_POSITIVE
            // or BUTTON_NEGATIVE and the activity decides which to act on.
            return new androidx.appcompat.app.AlertDialog.Builder(activity).setIcon(iconId).setTitle(title).setMessage(message)
                    .setPositiveButton(org.calnenia.android.common.R.string.common_yes, this)
                    .setNegativeButton(org.calnenia.android.common.R.string.common_no, this).create();
        }
    }

    /**
     * The three flags tell listeners which parts may be stale. For example, a note edit fires all
     * false, while a finished food load fires all true.
     */
    public interface ValueChangedListener {
        void onValueChanged(boolean amountMayHaveChanged, boolean unitMayHaveChanged, boolean updateMealRow);
    }

    public interface EnableStateListener {
        void updateEnableState();
    }

    public interface RefreshListener {
        void refresh();
    }

    /**
     * Used to put blank lines between the paragraphs of the permission rationale message.
     */
    protected static final String lineSeparator = System.lineSeparator();

    private static final String TAG = "AddIngredientActivity2";

    /**
     * Each dialog's caller key is stored in its arguments and also used as its fragment tag.
     * onClick dispatches on these values, so they must stay distinct.
     */
    private static final long EDIT_NOTE_DIALOG_KEY = 1029L;
    private static final long AMOUNT_CONFIRMATION_DIALOG_KEY = 1030L;
    private static final long PERMISSION_REQUEST_DIALOG_KEY = 1027L;
    private static final long PERMISSION_DENIED_DIALOG_KEY = 1028L;

    /**
     * Set when a display or edit screen changed the food, or when the browse screen reports it. It
     * is sent back in every result intent and kept across recreation, so the caller knows to
     * reload its list.
     */
    protected boolean listRefreshRequired;

    /**
     * Null until onResume's load delivers the food, and cleared again by initValuesFromExtras, by
     * display or edit results and by resetCandidate. Most button handlers return early while it is
     * null.
     */
    private Food food;

    /**
     * Created lazily and shared with every candidate listener. It holds the food id, the
     * recipe-virtual flag, the amount, the selected unit or portion, the meal and the comment. It
     * is saved to and restored from instance state.
     */
    private ConsumptionCandidate consumptionCandidate;
    /**
     * Its result is a Portion extra, applied as a work package so it waits until the food is
     * available.
     */
    ActivityResultLauncher<Intent> portionLauncher;
    private ActivityResultLauncher<Intent> displayLauncher;
    private ActivityResultLauncher<Intent> editLauncher;
    private ActivityResultLauncher<Intent> browseLauncher;
    private ActivityResultLauncher<Intent> barcodeLauncher;

    /**
     * The four managers below fan events out to listeners registered through the public add/remove
     * methods. Only the value-changed and candidate managers are cleared in onDestroy.
     */
    private final AbstractListenerManager valueChangedManager = new ValueChangedManager();

    private final AbstractListenerManager enableStateManager = new EnableStateManager();

    private final AbstractListenerManager refreshManager = new RefreshManager();

    private final AbstractListenerManager candidateManager = new CandidateManager();

    /**
     * Set when the camera permission request comes back refused. The next onResume shows the
     * denied dialog while it is true. It is cleared by that dialog's button or by the next barcode
     * press.
     */
    private boolean permissionDenied;

    protected int getLayoutId() {
        return org.calnenia.ccnf.common.R.layout.add_ingredient_activity;
    }

    /**
     * Returns null until onResume has loaded the food, so callers check for it.
     */
    public final Food getFood2() {
        return this.food;
    }

    /**
     * Lazy creation means listeners and handlers always get a candidate, even before extras or
     * saved state are applied. onRestoreInstanceState may replace the instance later.
     */
    public ConsumptionCandidate getConsumptionCandidate() {
        if (this.consumptionCandidate == null) {
            this.consumptionCandidate = new ConsumptionCandidate();
        }
        return this.consumptionCandidate;
    }

    @Override
    public void afterTextChanged(Editable s) {
        final ConsumptionCandidate candidate = getConsumptionCandidate();
        if ((candidate.getPortionSpinnerItem() == null)) {
            return;
        }
        try {
            notifyCandidateChanged(candidate);
            fireValueChanged(false, false, false);
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "Exception while transferring GUI values", iae);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Only a positive extraFoodId is taken. It also clears the selected unit and the food, so the
     * next onResume reloads both, and resolves the meal from preferences plus the liquid flag. An
     * extra of 0 or less leaves the candidate's id untouched, and the activity finishes only if
     * that id is then negative.
     */
    protected void initValuesFromExtras() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final long foodId = extras.getLong("extraFoodId", -1);
            if (foodId > 0) {
                getConsumptionCandidate().setFoodId(foodId);
                getConsumptionCandidate().setIsVirtualFoodFromRecipe(extras.getBoolean("extraIsVirtualFoodFromRecipe", false));
                getConsumptionCandidate().setPortionSpinnerItem(null);
                setFood(null);
                // meal determination:
                final boolean isLiquid = extras.getBoolean("extraIsLiquid", false);
                final Meal meal = MealResolver.resolve(this, getAppContext().getPreferences(), isLiquid);
                getConsumptionCandidate().setMeal(meal);
            }
        }
        // A negative id would make onResume's food lookup meaningless, so the screen closes
        // immediately.
        if (getConsumptionCandidate().getFoodId() < 0) {
            Log.e(TAG, "Invalid food ID from extras: " + getConsumptionCandidate().getFoodId());
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    /**
     * The six express-input pseudo-food ids have no detail page, so they only get a short
     * snackbar. Any other food opens its detail screen only when the id is positive and the food
     * is loaded and not deleted. The detail screen's result comes back through displayLauncher.
     */
    protected void openFoodDetails() {
        if (isFinishing()) {
            return;
        }
        final long candidateFoodId = getConsumptionCandidate().getFoodId();
        if (candidateFoodId == getAppContext().getFakeExpressEnergyFoodId()
                || candidateFoodId == getAppContext().getFakeExpressLegacyEnergyFoodId()
                || candidateFoodId == getAppContext().getFakeExpressFatFoodId()
                || candidateFoodId == getAppContext().getFakeExpressCarbsFoodId()
                || candidateFoodId == getAppContext().getFakeExpressProteinFoodId()
                || candidateFoodId == getAppContext().getFakeExpressPurineFoodId()) {
            SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(org.calnenia.ccnf.common.R.string.express_input_error_no_details)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    this);
        } else {
            if ((candidateFoodId > 0) && (getFood2() != null) && (!getFood2().isDeleted())) {
                final Intent intent = new Intent(this, DisplayFoodActivity2.class);
                intent.putExtra("extraFoodId", candidateFoodId);
                intent.putExtra("extraIsVirtualFoodFromRecipe",
                        getConsumptionCandidate().isVirtualFoodFromRecipe());
                this.displayLauncher.launch(intent);
                // Clears any snackbar still visible so it does not linger when the user returns.
                cancelSnackbar();
            }
        }
    }

    protected void openPrefs() {
        final Intent intent = new Intent(this, AddIngredientPrefsActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the keyboard anchored on the amount field and runs the task only afterwards. If the
     * activity is already finishing, the task is not run.
     */
    protected void hideKeyboardThen(final Function0<Unit> task) {
        if (isFinishing()) {
            return;
        }
        final View v = findViewById(org.calnenia.ccnf.common.R.id.amountEditText);
        KeyboardUtil.INSTANCE.hideKeyboard(this, v, task);
    }

    /**
     * Shaped as a Function0<Unit> so it can be passed as a method reference to hideKeyboardThen.
     */
    private Unit finishAfterSave() {
        this.finish();
        return null;
    }

    private Unit finishAfterClear() {
        this.finish();
        return null;
    }

    @Override
    public void onClick(final long key, final DialogInterface dialog, final int which) {
        if (key == PERMISSION_REQUEST_DIALOG_KEY) {

            final List<AppPermission> permissionList = new ArrayList<AppPermission>(1);
            permissionList.add(
                    new AppPermission(Manifest.permission.CAMERA, true, org.calnenia.ccnf.common.R.string.permission_camera_barcode));

            // Filter by SDK and currently granted permissions
            List<AppPermission> neededForSdkList = new ArrayList<>();
            for (AppPermission permission : permissionList) {

                // A permission counts only if this device's SDK level reaches the permission's
                // required level and it is not yet granted.
                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)) {
                    if (ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                        neededForSdkList.add(permission);
                    }
                }
            }

            // Filter by duplicate
            final List<String> permissionListNeeded = new ArrayList<String>(neededForSdkList.size());
            // Removes duplicate permission names before passing them to requestPermissions.
            for (final AppPermission pr : neededForSdkList) {
                final String p = pr.getPermission();
                if (!permissionListNeeded.contains(p)) {
                    permissionListNeeded.add(p);
                }
            }
            if (!isFinishing()) {
                if (permissionListNeeded.isEmpty()) {
                    final Intent intent = new Intent(AddIngredientActivity2.this, LiveBarcodeScanningActivity.class);
                    this.barcodeLauncher.launch(intent);
                    cancelSnackbar();
                } else {
                    // The request code must match the one onRequestPermissionsResult checks, or
                    // the answer goes to the superclass.
                    ActivityCompat.requestPermissions(AddIngredientActivity2.this,
                            permissionListNeeded.toArray(new String[permissionListNeeded.size()]),
                            115);
                }
            }

        } else if (key == PERMISSION_DENIED_DIALOG_KEY) {
            this.permissionDenied = false;
        } else {
            super.onClick(key, dialog, which);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation drawer toggle gets the first chance to consume a menu item, such as the
        // home button.
        return (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final long key, final DialogInterface dialog, final int which, final Object payload) {
        if ((key == EDIT_NOTE_DIALOG_KEY) && (DialogInterface.BUTTON_POSITIVE == which) && (payload instanceof String)) {
            final String newNote = ((String) payload).trim();
            final String maxLengthNote = (newNote.length() > 200) ? newNote.substring(0, 200) : newNote;
            // The second trim drops whitespace that the 200-character cut may have left at the
            // end.
            getConsumptionCandidate().setComment(maxLengthNote.trim());
            fireValueChanged(false, false, false);
        } else if ((key == AMOUNT_CONFIRMATION_DIALOG_KEY) && (DialogInterface.BUTTON_POSITIVE == which)
                && (payload instanceof DataToBeSaved)) {
            saveAndFinish((DataToBeSaved) payload);
        } else {
            super.onClick(key, dialog, which, payload);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean denied;
        if (requestCode == 115) {
            // If request is cancelled, the result arrays are empty.
            denied = (grantResults.length == 0);
            for (int i = 0; !denied && (i < grantResults.length); i++) {
                denied = (grantResults[i] != PackageManager.PERMISSION_GRANTED);
            }
            if (denied) {
                this.permissionDenied = true;
            } else if (!isFinishing()) {
                final Intent intent = new Intent(AddIngredientActivity2.this, LiveBarcodeScanningActivity.class);
                this.barcodeLauncher.launch(intent);
                cancelSnackbar();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All launchers are registered here, because the Activity Result API only allows
        // registration before the activity is started.
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        setContentView(getLayoutId());

        // A deleted food resets the candidate and closes the screen with RESULT_CANCELED. Any
        // other OK result drops the cached food so the next onResume reloads changed data, and
        // marks the caller's list for refresh.
        this.displayLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> {
            final Intent data = result.getData();
            final int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("extraDelete", false)) {
                    resetCandidate();
                } else {
                    setFood(null);
                    this.listRefreshRequired = true;
                }
            }
        });

        // Same handling as displayLauncher, for results from the recipe and food editors opened by
        // pressedEditNutritionValuesButton.
        this.editLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                if (result.getData().getBooleanExtra("extraDelete", false)) {
                    resetCandidate();
                } else {
                    setFood(null);
                    this.listRefreshRequired = true;
                }
            }
        });

        this.portionLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> {
            final Intent data = result.getData();
            final int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK && data != null) {
                final Portion portion = (Portion) data.getSerializableExtra("extraPortion");
                if (portion != null) {
                    // Queued as a work package so the portion is applied only once the food is
                    // available. onResume runs queued packages through
                    // executeWorkPackagesWaitingForData right after setFood.
                    addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }

                        @Override
                        public void dataAvailable(final IDataAccessCallback callback) {
                            // The spinner item needs the food's amount type plus the preferred
                            // unit system. If the food is still null the portion is dropped, but
                            // the callback still succeeds.
                            if (getFood2() != null) {
                                final UnitSystem prefUnitSystem = getAppContext().getPreferences().getUnitSystem(AddIngredientActivity2.this);
                                final PortionSpinnerItem spinnerItem = new PortionSpinnerItem(portion, getFood2().getAmountType(),
                                        prefUnitSystem);
                                getConsumptionCandidate().setPortionSpinnerItem(spinnerItem);
                            }
                            // Same thread rule as dispatchCallback: success is posted to the main
                            // looper only if the callback asks for the UI thread and this runs
                            // elsewhere.
                            if (callback.callOnSuccessFromUiThread() &&
                                    (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                            } else {
                                callback.onSuccess(null);
                            }
                        }
                    });
                }
            }
        });

        // The browse screen returns the recipe the user picked as extraListId. The current GUI
        // values are re-read and validated as in pressedSaveButton and converted to a base amount.
        // The chosen recipe is then loaded to decide how the candidate is added to it.
        this.browseLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // The OR keeps a true that was already set; a browse result can raise the flag but
                // never lower it.
                this.listRefreshRequired = this.listRefreshRequired
                        || result.getData().getBooleanExtra("extraListRefreshRequired", false);
                final long recipeId = result.getData().getLongExtra("extraListId", -1L);
                // A missing extraListId yields -1, so nothing is added. The recipe id 0 passes
                // this check.
                if (recipeId >= 0 && getFood2() != null) {
                    final ConsumptionCandidate candidate = getConsumptionCandidate();
                    try {
                        transferGuiValues(candidate);
                    } catch (final IllegalArgumentException iae) {
                        if (!isFinishing()) {
                            SnackbarManager.show(Snackbar.with(this) // context
                                    .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                                    .text(iae.getMessage()) // text to display
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                                    .animation(true) // animation
                                    , this); // activity
                        }
                        return;
                    }
                    final PortionSpinnerItem spinnerItem = candidate.getPortionSpinnerItem();
                    if (spinnerItem != null) {
                        final double amount = candidate.getAmount();
                        if (amount <= 0) {
                            if (!isFinishing()) {
                                SnackbarManager.show(Snackbar.with(this) // context
                                        .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                                        .text(org.calnenia.ccnf.common.R.string.add_ingredient_error_amount) // text to display
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                                        .animation(true) // animation
                                        , this); // activity
                            }
                            return;
                        }
                        final WeightUnit weightUnit = spinnerItem.getWeightUnit();
                        final VolumeUnit volumeUnit = spinnerItem.getVolumeUnit();
                        // Holds grams for weight units and millilitres for volume units. For a
                        // portion it is the portion's weight or volume times the count; for
                        // example, 2 of a 150 g portion gives 300.
                        final double amountInGrams;
                        if (weightUnit != null) {
                            amountInGrams = UnitConverter.convertWeight(amount, weightUnit, WeightUnit.GRAM);
                        } else if (volumeUnit != null) {
                            amountInGrams = UnitConverter.convertVolume(amount, volumeUnit, VolumeUnit.MILLILITER);
                        } else {
                            amountInGrams = spinnerItem.getPortion().getWeightOrVolume() * amount;
                        }
                        final IDataAccessCallback recipeCallback = new IDataAccessCallback() {

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onSuccess(final Object result) {
                                onRecipeLoaded((RecipeData) result);
                            }

                            @Override
                            public void onFailure(IDataAccessError dae) {
                                handleDataAccessError(dae);
                            }

                            @Override
                            public void onCancelled() {
                                // ignore
                            }

                            // The recipe loaded here is the chosen target. If the candidate is a
                            // recipe's virtual food and the target declares more than zero
                            // portions, the candidate recipe's own ingredients are copied into the
                            // target, scaled to the amount. Otherwise the candidate becomes one
                            // ingredient with its amount and comment.
                            private void onRecipeLoaded(final RecipeData recipeData) {
                                if (recipeData == null) {
                                    return;
                                }
                                // a recipe with portions is added by its scaled ingredients
                                if (candidate.isVirtualFoodFromRecipe() && recipeData.getNumberOfPortions() > 0) {
                                    scaleRecipeIngredientsFor(AddIngredientActivity2.this, recipeId, candidate.getFoodId(),
                                            amountInGrams);
                                    return;
                                }
                                final IngredientData ingredient = new IngredientData();
                                ingredient.setRecipeId(recipeId);
                                ingredient.setFoodId(candidate.getFoodId());
                                ingredient.setVirtualFood(candidate.isVirtualFoodFromRecipe());
                                ingredient.setAmount(amountInGrams);
                                ingredient.setComment(candidate.getComment());
                                final List<IngredientData> ingredients = new ArrayList<>(1);
                                ingredients.add(ingredient);
                                addIngredientsFor(AddIngredientActivity2.this, recipeId, ingredients);
                            }
                        };
                        // Loads the target recipe. Each path ends in addIngredientsToRecipe, which
                        // saves and closes the screen.
                        getAppContext().getDataAccess().getRecipeData(this, recipeCallback, recipeId);
                    }
                }
            }
        });

        // Scanner results that are not OK, or have no data, are ignored.
        this.barcodeLauncher = registerForActivityResult(new StartActivityForResultContract(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                onScanBarcodeResult(result.getData());
            }
        });

        final androidx.appcompat.widget.Toolbar toolbar = findViewById(org.calnenia.ccnf.common.R.id.toolbar);

        // The layout may lack a toolbar, in which case no action bar is set.
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
            setSupportActionBar(toolbar);
        }

        initNavDrawer(org.calnenia.ccnf.common.R.id.drawerLayout, org.calnenia.ccnf.common.R.id.navDrawerMainLayout);

        // Runs after the layouts are set up. It may call finish() for an invalid id, but onCreate
        // still completes.
        initValuesFromExtras();
        // Back always returns RESULT_OK with the refresh flag and extraDoNotCloseBrowse set. The
        // callback disables itself before dispatching back again; otherwise the dispatcher would
        // call it in a loop instead of finishing. If that dispatch throws IllegalStateException,
        // the screen is finished directly.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final Intent resultIntent = new Intent();
                resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
                resultIntent.putExtra("extraDoNotCloseBrowse", true);
                setResult(Activity.RESULT_OK, resultIntent);
                try {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);


    }

    @Override
    protected void onDestroy() {
        // Drops the listeners held by these two managers so none remain registered after the
        // activity is destroyed.
        this.valueChangedManager.clear();
        this.candidateManager.clear();
        super.onDestroy();
    }

    /**
     * QR codes are rejected with a not-supported message, and a missing scan result is only
     * logged. BarcodeConverter2 may rewrite the code, and a null from it keeps the raw scan. Only
     * valid EAN-8, valid EAN-13 or an unknown barcode type are accepted; anything else shows a
     * toast and reopens the scanner. An accepted code is linked to the candidate's food after the
     * upload check, and may then be uploaded.
     */
    private void onScanBarcodeResult(final Intent data) {
        final String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
        final BarcodeFormat format = BarcodeFormat.Companion.fromName(formatName);
        if (BarcodeFormat.QR_CODE.equals(format)) {
            new LocalTransferReceiver().showNotSupportedError(this);
            return;
        }
        String scanResult = data.getStringExtra("SCAN_RESULT");
        if (scanResult == null) {
            Log.e(TAG, "Received no barcode, nor a QR code. Format: " + formatName);
            return;
        }
        Log.d(TAG, "Barcode " + scanResult + " (" + format + ")");
        final Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(scanResult, format);
        if (converted != null) {
            scanResult = converted.getFirst();
            Log.d(TAG, "Converted to " + scanResult + " (" + converted.getSecond() + ")");
        }
        final BarcodeChecker.Result validity = BarcodeChecker.Companion.isBarcodeValid(scanResult);
        if (BarcodeChecker.Result.VALID_EAN8 != validity && BarcodeChecker.Result.VALID_EAN13 != validity
                && BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE != validity) {
            if (!isFinishing()) {
                Toast.makeText(this, org.calnenia.ccnf.common.R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
                final Intent intent = new Intent(AddIngredientActivity2.this, LiveBarcodeScanningActivity.class);
                this.barcodeLauncher.launch(intent);
                cancelSnackbar();
            }
            return;
        }
        // The assignment starts with the NO_UPLOAD marker, so the upload test in onInserted fails
        // unless the upload check replaces the id.
        final BarcodeAssignment assignment = new BarcodeAssignment(scanResult, getConsumptionCandidate().getFoodId());
        assignment.setUploadFoodId(UploadIds.NO_UPLOAD.getValue());
        final ICcnfAppContext appContext = getAppContext();
        final IDataAccessCallback insertCallback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                onInserted((Void) result);
            }

            @Override
            public void onFailure(IDataAccessError dae) {
                handleDataAccessError(dae);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            private void onInserted(final Void v) {
                final long uploadFoodId = assignment.getUploadFoodId();
                // Uploads only in the FULL edition with offline transfer enabled, and only when
                // the upload id is below 1 and not NO_UPLOAD.
                if (CcnfEdition.FULL.equals(appContext.getEdition()) && uploadFoodId < 1L
                        && uploadFoodId != UploadIds.NO_UPLOAD.getValue()
                        && appContext.getPreferences().isTransferOfOfflineDataEnabled(AddIngredientActivity2.this)) {
                    new FoodUploader().uploadBarcodeIfRequired(AddIngredientActivity2.this.getApplicationContext(), appContext, assignment);
                }
            }
        };
        final IDataAccessCallback uploadIdCallback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                onUploadIdsDetermined((UploadIds) result);
            }

            // A failed upload-id check is ignored silently, so in that case the barcode is not
            // inserted at all.
            @Override
            public void onFailure(IDataAccessError dae) {
                // ignore
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            private void onUploadIdsDetermined(final UploadIds ids) {
                // A null result keeps NO_UPLOAD, and the insert still happens without an upload
                // afterwards.
                if (ids != null) {
                    assignment.setUploadFoodId(ids.getValue());
                }
                // The insert runs only after the upload id is settled, so onInserted decides on
                // the final value.
                appContext.getDataAccess().insertBarcode(AddIngredientActivity2.this, insertCallback, assignment, false);
            }
        };
        new UploadChecker().checkBarcodeAssignment(uploadIdCallback, appContext, assignment);
    }

    /**
     * Loads the portion or unit item a new entry starts with, as determinePortionSpinnerItem picks
     * it. EditIngredientActivity2 derives it from the amount already set.
     */
    protected void loadPortionSpinnerItem(final Food food, final IDataAccessCallback cb) {
        determinePortionSpinnerItem(food, cb);
    }

    /**
     * Notes require one of the platinum, world or purine2 pro features. Without them, a
     * full-edition classic pro user gets the platinum warning and everyone else the general pro
     * warning. With them, the current GUI values are first copied into the candidate so an unsaved
     * amount is kept, and then a text dialog opens, limited to 200 characters and prefilled with
     * the trimmed existing note. Its answer arrives in the four-argument onClick under
     * EDIT_NOTE_DIALOG_KEY.
     */
    public void pressedEditNoteButton(final View view) {
        if (!getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE2_PRO)) {
            if (CcnfEdition.FULL.equals(getAppContext().getEdition())
                    && getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_CLASSIC)) {
                displayProPlatinumVersionWarningSnackbar();
            } else {
                displayProVersionWarningSnackbar();
            }
        } else {
            try {
                transferGuiValues(getConsumptionCandidate());
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Exception while transferring GUI values", iae);
            }
            final Food food = getFood2();
            // If the food has not loaded yet, the placeholder "???" is used in the dialog message.
            final String foodName = (food == null) ? "???" : food.getName();

            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", EDIT_NOTE_DIALOG_KEY);
            bundle.putString("titleString",
                    getString(org.calnenia.ccnf.common.R.string.list_consumptions_edit_note_title));
            bundle.putString("messageString",
                    String.format(getString(org.calnenia.ccnf.common.R.string.list_consumptions_edit_note_text2), foodName));
            bundle.putBoolean("multilineFlag", true);
            // Matches the 200-character cut applied again when the note comes back.
            bundle.putInt("maxCharsInt", 200);
            final String originalNote = getConsumptionCandidate().getComment();
            if (originalNote != null) {
                bundle.putString("textString", originalNote.trim());
            }
            final EditTextDialogFragment dialogFragment = new EditTextDialogFragment();
            dialogFragment.setArguments(bundle);
            try {
                dialogFragment.show(getSupportFragmentManager(), Long.toString(EDIT_NOTE_DIALOG_KEY));
            } catch (final RuntimeException e) {
                Log.e(TAG, "Display of dialog failed", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // A hardware key event only acts on key-up, so one press is not handled twice. IME actions
        // arrive with a null event and pass straight through.
        if ((event != null) && (event.getAction() != KeyEvent.ACTION_UP)) {
            return false;
        }
        final ConsumptionCandidate candidate = getConsumptionCandidate();
        if ((candidate.getPortionSpinnerItem() == null)) {
            return false;
        }
        try {
            // Pushes the typed value to listeners as afterTextChanged does. An actionId equal to
            // KeyEvent.KEYCODE_ENTER then saves and consumes the action, while other actions
            // return false so the platform handles them.
            notifyCandidateChanged(candidate);
            fireValueChanged(false, false, false);
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "Exception while transferring GUI values", iae);
        }
        if (actionId == KeyEvent.KEYCODE_ENTER) {
            pressedSaveButton(null);
            return true;
        }
        return false;
    }

    /**
     * Save path: the food must be loaded, GUI values are copied into the candidate (a listener's
     * IllegalArgumentException message is shown as a snackbar), a unit or portion must be chosen,
     * and the amount must be above 0. The amount is converted as in the browse path, packed into a
     * DataToBeSaved and passed to confirmAndSave. For example, 2 of a 150 g portion produces a
     * payload amount of 300.
     */
    public void pressedSaveButton(final View view) {
        if (getFood2() == null) {
            return;
        }
        final ConsumptionCandidate candidate = getConsumptionCandidate();
        try {
            transferGuiValues(candidate);
        } catch (final IllegalArgumentException iae) {
            if (!isFinishing()) {
                SnackbarManager.show(Snackbar.with(this) // context
                        .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                        .text(iae.getMessage()) // text to display
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                        .animation(true) // animation
                        , this); // activity
            }
            return;
        }
        final PortionSpinnerItem spinnerItem = candidate.getPortionSpinnerItem();
        if (spinnerItem == null) {
            return;
        }
        final double amount = candidate.getAmount();
        if (amount <= 0) {
            if (!isFinishing()) {
                SnackbarManager.show(Snackbar.with(this) // context
                        .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                        .text(org.calnenia.ccnf.common.R.string.add_ingredient_error_amount) // text to display
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                        .animation(true) // animation
                        , this); // activity
            }
            return;
        }
        final WeightUnit weightUnit = spinnerItem.getWeightUnit();
        final VolumeUnit volumeUnit = spinnerItem.getVolumeUnit();
        final double amountInGrams;
        if (weightUnit != null) {
            amountInGrams = UnitConverter.convertWeight(amount, weightUnit, WeightUnit.GRAM);
        } else if (volumeUnit != null) {
            amountInGrams = UnitConverter.convertVolume(amount, volumeUnit, VolumeUnit.MILLILITER);
        } else {
            amountInGrams = spinnerItem.getPortion().getWeightOrVolume() * amount;
        }
        // The meal travels in the payload, although buildResultIntent does not put it in the
        // result.
        final Meal meal = candidate.getMeal();
        final DataToBeSaved dataToBeSaved = new DataToBeSaved(candidate.getFoodId(), candidate.isVirtualFoodFromRecipe(), amountInGrams, meal,
                candidate.getComment());
        confirmAndSave(dataToBeSaved);
    }

    /**
     * The static helpers below are package-level bridges. They let anonymous callbacks and the
     * scaling callbacks in this package reach private members.
     */
    static boolean isPermissionDenied(AddIngredientActivity2 activity) {
        return activity.permissionDenied;
    }

    static void addIngredientsFor(AddIngredientActivity2 activity, long recipeId, List ingredients) {
        activity.addIngredientsToRecipe(recipeId, ingredients);
    }

    static void scaleRecipeIngredientsFor(AddIngredientActivity2 activity, long recipeId, long originalRecipeId, double amount) {
        activity.scaleRecipeIngredients(recipeId, originalRecipeId, amount);
    }

    static Portion pickDefaultPortionFor(AddIngredientActivity2 activity, List portions) {
        return activity.pickDefaultPortion(portions);
    }

    static void provideDefaultUnitItemFor(AddIngredientActivity2 activity, AmountType amountType, IDataAccessCallback delegate) {
        activity.provideDefaultUnitItem(amountType, delegate);
    }

    /**
     * Does nothing without a positive food id. If the camera permission is already granted, the
     * scanner starts. If no rationale is needed, the system request is made directly. Otherwise an
     * info dialog explains the permissions, and its button repeats the check in onClick. A
     * RuntimeException from the rationale check ends the press silently.
     */
    public void pressedBarcodeButton() {
        if (getConsumptionCandidate().getFoodId() > 0) {
            // reset a previously saved flag:
            this.permissionDenied = false;
            final List<AppPermission> permissionList = new ArrayList<AppPermission>(1);
            permissionList.add(
                    new AppPermission(Manifest.permission.CAMERA, true, org.calnenia.ccnf.common.R.string.permission_camera_barcode));

            // Filter by SDK and currently granted permissions
            List<AppPermission> neededForSdkList = new ArrayList<>();
            for (AppPermission permission : permissionList) {

                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)) {
                    if (ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                        neededForSdkList.add(permission);
                    }
                }
            }

            if (!isFinishing()) {
                if (neededForSdkList.isEmpty()) {
                    final Intent intent = new Intent(AddIngredientActivity2.this, LiveBarcodeScanningActivity.class);
                    this.barcodeLauncher.launch(intent);
                    cancelSnackbar();
                } else {
                    // Filter by rationale needed
                    List<AppPermission> rationaleNeededList = new ArrayList<>();
                    for (AppPermission permission : neededForSdkList) {
                        try {
                            if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, permission)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                rationaleNeededList.add(permission);
                            }
                        } catch (RuntimeException e) {
                            return;
                        }
                    }
                    if (rationaleNeededList.isEmpty()) {

                        // Filter by duplicate
                        final List<String> permissionListNeeded = new ArrayList<String>(neededForSdkList.size());
                        for (final AppPermission pr : neededForSdkList) {
                            final String p = pr.getPermission();
                            if (!permissionListNeeded.contains(p)) {
                                permissionListNeeded.add(p);
                            }
                        }
                        if (permissionListNeeded.isEmpty()) {
                            final Intent intent = new Intent(
                                    AddIngredientActivity2.this,
                                    LiveBarcodeScanningActivity.class);
                            this.barcodeLauncher.launch(intent);
                            cancelSnackbar();
                        } else {
                            ActivityCompat.requestPermissions(AddIngredientActivity2.this,
                                    permissionListNeeded.toArray(new String[permissionListNeeded.size()]),
                                    115);
                        }
                    } else {
                        // Show dialog
                        final Set<String> permissionSet = new HashSet<String>();
                        final Set<String> permissionDescriptionSet = new HashSet<String>();
                        final StringBuilder message = new StringBuilder();
                        message.append(getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
                        for (final AppPermission p : neededForSdkList) {
                            // Some informations about asked permissions
                            AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), p);
                            final String permissionName = p.getPermission();
                            // Skips repeats, first by permission name and then by description
                            // text, so each explanation appears once.
                            if (permissionSet.contains(permissionName)) {
                                continue;
                            } else {
                                permissionSet.add(permissionName);
                            }
                            final String permissionDescription = p.getDescription(this);
                            if (permissionDescriptionSet.contains(permissionDescription)) {
                                continue;
                            } else {
                                permissionDescriptionSet.add(permissionDescription);
                            }
                            // Each description gets its own paragraph between the top and bottom
                            // texts.
                            message.append(lineSeparator).append(lineSeparator).append(permissionDescription);
                        }
                        message.append(lineSeparator).append(lineSeparator)
                                .append(getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
                        final Bundle bundle = new Bundle();
                        bundle.putLong("callerKey", PERMISSION_REQUEST_DIALOG_KEY);
                        bundle.putString("titleString",
                                getAppContext().getAppName(this, false));
                        bundle.putString("messageString", message.toString());
                        final InfoDialogFragment dialogFragment = new InfoDialogFragment();
                        dialogFragment.setArguments(bundle);
                        try {
                            dialogFragment.show(getSupportFragmentManager(), Long.toString(PERMISSION_REQUEST_DIALOG_KEY));
                        } catch (final RuntimeException e) {
                            Log.e(TAG, "Display of permission explanation dialog failed.", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    /**
     * Toggles the favorite state. It first asks whether a favorite exists: a list favorite for a
     * recipe-based virtual food, or a food favorite otherwise. Then it deletes or inserts
     * accordingly and switches the star to grey or yellow. The star changes as soon as the
     * existence check returns, before the write finishes; write failures are reported by
     * DefaultDataAccessCallbackWithErrorCheck.
     */
    public void pressedStarButton(final View view) {
        if (this.food == null) {
            return;
        }
        // The recipe flag comes from the loaded food, while the id comes from the candidate.
        final boolean virtualFromRecipe = this.food.isVirtualFromRecipe();
        final long foodId = this.getConsumptionCandidate().getFoodId();

        final IDataAccessCallback callback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Asks for the UI thread because onFavoriteChecked changes the star's background.
                return true;
            }

            @Override
            public void onSuccess(final Object result) {
                onFavoriteChecked((Boolean) result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore this event type
            }

            private void onFavoriteChecked(final Boolean favorite) {
                final View starButton = findViewById(org.calnenia.ccnf.common.R.id.starIconButton);
                if (Boolean.TRUE.equals(favorite)) {
                    if (starButton != null) {
                        starButton.setBackgroundResource(org.calnenia.ccnf.common.R.drawable.star_grey);
                    }
                    if (virtualFromRecipe) {
                        getAppContext().getDataAccess().deleteListFavorite(AddIngredientActivity2.this,
                                new DefaultDataAccessCallbackWithErrorCheck<>(AddIngredientActivity2.this,
                                        getAppContext().getSupportConfig()), foodId);
                    } else {
                        getAppContext().getDataAccess().deleteFoodFavorite(AddIngredientActivity2.this,
                                new DefaultDataAccessCallbackWithErrorCheck<>(AddIngredientActivity2.this,
                                        getAppContext().getSupportConfig()), foodId);
                    }
                } else {
                    if (starButton != null) {
                        starButton.setBackgroundResource(org.calnenia.ccnf.common.R.drawable.star_yellow);
                    }
                    final Favorite newFavorite = new Favorite();
                    newFavorite.setId(foodId);
                    if (virtualFromRecipe) {
                        getAppContext().getDataAccess().insertListFavorite(AddIngredientActivity2.this,
                                new DefaultDataAccessCallbackWithErrorCheck<>(AddIngredientActivity2.this,
                                        getAppContext().getSupportConfig()), newFavorite, false);
                    } else {
                        getAppContext().getDataAccess().insertFoodFavorite(AddIngredientActivity2.this,
                                new DefaultDataAccessCallbackWithErrorCheck<>(AddIngredientActivity2.this,
                                        getAppContext().getSupportConfig()), newFavorite, false);
                    }
                }
            }
        };

        if (virtualFromRecipe) {
            getAppContext().getDataAccess().existsListFavorite(AddIngredientActivity2.this, callback, foodId);
        } else {
            getAppContext().getDataAccess().existsFoodFavorite(AddIngredientActivity2.this, callback, foodId);
        }
    }

    /**
     * A recipe-based food opens the recipe editor. A plain food opens the food editor only when
     * FoodPolicy allows modifying it, and otherwise the press does nothing. Either editor reports
     * back through editLauncher.
     */
    public void pressedEditNutritionValuesButton(final View view) {
        final Food food = getFood2();
        if ((food != null) && (!isFinishing())) {
            if (food.isVirtualFromRecipe()) {
                final Intent intent = new Intent(this, EditRecipeActivity.class);
                intent.putExtra("extraFoodId", food.getId());
                this.editLauncher.launch(intent);
                cancelSnackbar();
            } else if (FoodPolicy.instance.isModifiable(food, this, getAppContext())) {
                final Intent intent = new Intent(this, EditFoodActivity2.class);
                intent.putExtra("extraFoodId", food.getId());
                this.editLauncher.launch(intent);
                cancelSnackbar();
            }
        }
    }

    /**
     * Calls onSuccess(null) at once, unless the callback wants the UI thread and the caller is on
     * another thread, in which case the call is posted to the main looper.
     */
    protected void dispatchCallback(final IDataAccessCallback callback) {
        if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
        } else {
            callback.onSuccess(null);
        }
    }

    protected void saveAndFinish(final DataToBeSaved dataToBeSaved) {
        // The result is set before the keyboard is hidden, so the later finish delivers it to the
        // caller.
        setResult(Activity.RESULT_OK, buildResultIntent(dataToBeSaved));
        hideKeyboardThen(this::finishAfterSave);
    }

    /**
     * Carries the food id, the recipe flag, the amount in grams (or millilitres), the comment and
     * the refresh flag. Subclasses may override this to add extras.
     */
    protected Intent buildResultIntent(final DataToBeSaved dataToBeSaved) {
        final Intent result = new Intent();
        result.putExtra("extraFoodId", dataToBeSaved.getFoodId());
        result.putExtra("extraIsVirtualFoodFromRecipe", dataToBeSaved.isVirtualFoodFromRecipe());
        result.putExtra("extraIngredientAmount", dataToBeSaved.getAmount());
        result.putExtra("extraComment", dataToBeSaved.getComment());
        result.putExtra("extraListRefreshRequired", this.listRefreshRequired);
        return result;
    }

    public void removeValueChangedListener(final ValueChangedListener listener) {
        this.valueChangedManager.removeListener(listener);
    }

    public void removeEnableStateListener(final EnableStateListener listener) {
        this.enableStateManager.removeListener(listener);
    }

    public void removeRefreshListener(final RefreshListener listener) {
        this.refreshManager.removeListener(listener);
    }

    public void removeCandidateListener(final ConsumptionListener listener) {
        this.candidateManager.removeListener(listener);
    }

    /**
     * Listeners stay registered until removed here, or until onDestroy clears the value-changed
     * and candidate managers.
     */
    public void addValueChangedListener(final ValueChangedListener listener) {
        this.valueChangedManager.addListener(listener);
    }

    public void addEnableStateListener(final EnableStateListener listener) {
        this.enableStateManager.addListener(listener);
    }

    public void addRefreshListener(final RefreshListener listener) {
        this.refreshManager.addListener(listener);
    }

    public void addCandidateListener(final ConsumptionListener listener) {
        this.candidateManager.addListener(listener);
    }

    protected void fireValueChanged(final boolean amountMayHaveChanged, final boolean unitMayHaveChanged,
            final boolean updateMealRow) {
        // The array order must match the positions ValueChangedManager reads: amount, unit, meal
        // row.
        this.valueChangedManager.fireEvent(new Object[]{amountMayHaveChanged, unitMayHaveChanged, updateMealRow});
    }

    protected void fireEnableStateChanged() {
        this.enableStateManager.fireEvent();
    }

    protected void fireRefresh() {
        this.refreshManager.fireEvent();
    }

    protected void transferGuiValues(final ConsumptionCandidate candidate) {
        // A false second element makes CandidateManager call onCandidateSelected, which listeners
        // use to copy GUI values into the candidate. Callers catch IllegalArgumentException from
        // this call and show or log its message.
        this.candidateManager.fireEvent(new Object[]{candidate, false});
    }

    protected void notifyCandidateChanged(final ConsumptionCandidate candidate) {
        // A true second element routes to onCandidateToggled(candidate, true), the path used while
        // the user is typing.
        this.candidateManager.fireEvent(new Object[]{candidate, true});
    }

    protected void notifyMacroChanged(final AddExpressConsumptionActivity.MacroContainer events) {
        // Only MacroListener listeners receive the container. Any other listener falls through to
        // onCandidateToggled(null, true), because the first element is not a candidate.
        this.candidateManager.fireEvent(new Object[]{events});
    }

    public void setFood(final Food food) {
        this.food = food;
    }

    /**
     * The threshold depends on the food's amount type, not on the unit chosen: 2000 for
     * millilitre-based foods and 1000 otherwise. For example, 1200 g asks for confirmation, 1500
     * ml of a millilitre food saves directly, and exactly 1000 g saves without asking.
     */
    protected void confirmAndSave(final DataToBeSaved dataToBeSaved) {
        final Food food = getFood2();
        if (food == null) {
            return;
        }
        final boolean volumeConversionBased = AmountType.MILLILITERS.equals(food.getAmountType());
        final double thresholdInGram = volumeConversionBased ? 2000
                : 1000;
        if (dataToBeSaved.getAmount() <= thresholdInGram) {
            saveAndFinish(dataToBeSaved);
        } else {
            final Bundle bundle = new Bundle();
            bundle.putLong("callerKey", AMOUNT_CONFIRMATION_DIALOG_KEY);
            bundle.putString("titleString", amountConfirmationTitle());
            bundle.putString("messageString",
                    buildAmountConfirmationMessage(dataToBeSaved, volumeConversionBased));
            bundle.putSerializable("payload", dataToBeSaved);
            final AmountConfirmationDialogFragment dialog = new AmountConfirmationDialogFragment();
            dialog.setArguments(bundle);
            // Showing can throw, for example IllegalStateException once state has been saved. Then
            // the error is only logged and nothing is saved.
            try {
                dialog.show(getSupportFragmentManager(), Long.toString(AMOUNT_CONFIRMATION_DIALOG_KEY));
            } catch (final RuntimeException e) {
                Log.e(TAG, "Display of amount confirmation dialog failed", e);
            }
        }
    }

    protected String amountConfirmationTitle() {
        return getString(org.calnenia.ccnf.common.R.string.add_ingredient_amount_confirmation_title);
    }

    /**
     * A millilitre amount is shown in litres for metric, imperial fluid ounces for imperial, and
     * US fluid ounces otherwise. For example, 2500 ml in metric becomes 2.5 before formatting. A
     * gram amount is shown in the weight unit that pickWeightUnit selects from the system's
     * nutrient units.
     */
    protected String buildAmountConfirmationMessage(final DataToBeSaved dataToBeSaved, final boolean volumeConversionBased) {
        final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(this);
        final double amountInGram = dataToBeSaved.getAmount();
        final String amountString;
        final String unitString;
        if (volumeConversionBased) {
            // amount is in ml
            final VolumeUnit toUnit;
            // The default branch covers every unit system other than METRIC and IMPERIAL.
            switch (unitSystem) {
                case METRIC:
                    toUnit = VolumeUnit.LITER;
                    break;
                case IMPERIAL:
                    toUnit = VolumeUnit.IM_FLUID_OUNCE;
                    break;
                default:
                    toUnit = VolumeUnit.US_FLUID_OUNCE;
                    break;
            }
            final double amount = UnitConverter.convertVolume(amountInGram, VolumeUnit.MILLILITER, toUnit);
            amountString = DecimalUtils.format(amount, 1, true);
            unitString = toUnit.toString();
        } else {
            // amount is in g
            final WeightUnit[] units = WeightUnit.getWeightUnitsForNutrient(unitSystem);
            final WeightUnit unit = UnitConverter.pickWeightUnit(amountInGram, WeightUnit.GRAM, units);
            final double amount = UnitConverter.convertWeight(amountInGram, WeightUnit.GRAM, unit);
            amountString = DecimalUtils.format(amount, 1, true);
            unitString = unit.toString();
        }
        return getString(org.calnenia.ccnf.common.R.string.add_ingredient_amount_confirmation_text) + "\n\n" + amountString + " "
                + unitString;
    }

    /**
     * Validates exactly like pressedSaveButton, including the snackbars. It then opens the
     * database browser in list mode with only user-defined items enabled and no express input,
     * favorites, scanner, recent items, parent navigation or keyboard. The chosen list comes back
     * to browseLauncher, which re-reads the GUI values before adding.
     */
    protected void openBrowseForIngredient() {
        if ((this.food != null) && !isFinishing()) {
            final ConsumptionCandidate candidate = getConsumptionCandidate();
            try {
                transferGuiValues(candidate);
            } catch (final IllegalArgumentException iae) {
                if (!isFinishing()) {
                    SnackbarManager.show(
                            Snackbar.with(this) // context
                                    .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                                    .text(iae.getMessage()) // text to display
                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                                    .animation(true) // animation
                            , this); // activity
                }
                return;
            }
            final PortionSpinnerItem spinnerItem = candidate.getPortionSpinnerItem();
            if (spinnerItem != null) {
                final double amount = candidate.getAmount();
                if (amount <= 0) {
                    if (!isFinishing()) {
                        SnackbarManager.show(
                                Snackbar.with(this) // context
                                        .type(SnackbarType.MULTI_LINE) // set whether snakebar should have multiple lines
                                        .text(org.calnenia.ccnf.common.R.string.add_ingredient_error_amount) // text to display
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT) // make it shorter
                                        .animation(true) // animation
                                , this); // activity
                    }
                    return;
                }
                final Intent browseIntent = new Intent(this, BrowseDatabaseActivity.class);
                browseIntent.putExtra("extraBrowseMode", BrowseMode.LIST);
                browseIntent.putExtra("extraSearchPublicLists", false);
                browseIntent.putExtra("extraSupportsExpressInput", false);
                browseIntent.putExtra("extraSupportsFavoriteItems", false);
                browseIntent.putExtra("extraSupportsBarcodeScanner", false);
                browseIntent.putExtra("extraSupportsRecentlyUsedItems", false);
                browseIntent.putExtra("extraSupportsUserDefinedItems", true);
                browseIntent.putExtra("extraSupportsGotoParent", false);
                browseIntent.putExtra("extraCategoryId", -1L);
                browseIntent.putExtra("extraSuppressDummyCategoryPurine", true);
                browseIntent.putExtra("extraDisplayKeyboard", false);
                this.browseLauncher.launch(browseIntent);
                cancelSnackbar();
            }
        }
    }

    /**
     * Used when the food was deleted elsewhere. It empties every candidate field, tells refresh
     * listeners, drops the food, returns RESULT_CANCELED with a list refresh requested, and
     * finishes after the keyboard is hidden.
     */
    protected void resetCandidate() {
        getConsumptionCandidate().setFoodId(-1);
        getConsumptionCandidate().setIsVirtualFoodFromRecipe(false);
        getConsumptionCandidate().setAmount(0);
        getConsumptionCandidate().setPortionSpinnerItem(null);
        getConsumptionCandidate().setMeal(null);
        getConsumptionCandidate().setComment("");
        fireRefresh();
        setFood(null);
        final Intent result = new Intent();
        result.putExtra("extraListRefreshRequired", true);
        setResult(Activity.RESULT_CANCELED, result);
        hideKeyboardThen(this::finishAfterClear);
    }

    @Override
    protected int getMainLayoutId() {
        return org.calnenia.ccnf.common.R.id.mainLayout;
    }

    protected int getTitleResourceId() {
        return org.calnenia.ccnf.common.R.string.add_item_title;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A failing superclass restore is only logged, so the candidate and refresh flag below are
        // still restored.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        // The keys must match onSaveInstanceState. A value that is not a ConsumptionCandidate
        // leaves the current candidate in place.
        final Serializable candidate = savedInstanceState.getSerializable("consumptionCandidate");
        if (candidate instanceof ConsumptionCandidate) {
            this.consumptionCandidate = (ConsumptionCandidate) candidate;
        }
        this.listRefreshRequired = savedInstanceState.getBoolean("transferListRefreshFlag", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the latest GUI values into the candidate first. If a listener rejects them, the
        // candidate is saved with its previous values.
        final ConsumptionCandidate candidate = getConsumptionCandidate();
        try {
            transferGuiValues(candidate);
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "Exception while transferring GUI values", iae);
        }
        outState.putSerializable("consumptionCandidate", candidate);
        outState.putBoolean("transferListRefreshFlag", this.listRefreshRequired);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatchCallback(new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                onReady((Void) result);
            }

            @Override
            public void onFailure(IDataAccessError dae) {
                handleDataAccessError(dae);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            private void onReady(final Void v) {
                final IDataAccessCallback foodCallback = new IDataAccessCallback() {

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onSuccess(final Object result) {
                        onFoodLoaded((Food) result);
                    }

                    @Override
                    public void onFailure(IDataAccessError dae) {
                        handleDataAccessError(dae);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }

                    private void onFoodLoaded(final Food foodFromDb) {
                        if (foodFromDb == null) {
                            Log.e(TAG, "Food for ID not found: " + getConsumptionCandidate().getFoodId());
                            finish();
                        } else {

                            // The food must be stored before queued work runs, because the portion
                            // work package reads getFood2().
                            setFood(foodFromDb);
                            executeWorkPackagesWaitingForData(new IDataAccessCallback() {

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                @Override
                                public void onSuccess(final Object result) {
                                    onWorkDone((Void) result);
                                }

                                @Override
                                public void onFailure(IDataAccessError dae) {
                                    handleDataAccessError(dae);
                                }

                                @Override
                                public void onCancelled() {
                                    // ignore
                                }

                                private void onWorkDone(final Void v) {
                                    if (isPermissionDenied(AddIngredientActivity2.this)) {
                                        final Bundle bundle = new Bundle();
                                        bundle.putLong("callerKey",
                                                PERMISSION_DENIED_DIALOG_KEY);
                                        bundle.putString("titleString",
                                                getAppContext().getAppName(AddIngredientActivity2.this, false));
                                        bundle.putString("messageString",
                                                getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
                                        final InfoDialogFragment dialogFragment = new InfoDialogFragment();
                                        dialogFragment.setArguments(bundle);
                                        try {
                                            dialogFragment.show(getSupportFragmentManager(), Long.toString(PERMISSION_DENIED_DIALOG_KEY));
                                        } catch (final RuntimeException e) {
                                            Log.e(TAG, "Display of permission denied dialog failed.", e);
                                        }
                                    }
                                    // All flags are true because the freshly loaded food may
                                    // change the amount, the unit and the meal row.
                                    fireValueChanged(true, true, true);
                                    fireEnableStateChanged();
                                }
                            });
                        }
                    }
                };
                final ConsumptionCandidate candidate = getConsumptionCandidate();
                if (candidate.isVirtualFoodFromRecipe()) {
                    getAppContext().getDataAccess().getVirtualFoodFromRecipe(AddIngredientActivity2.this, getAppContext(), foodCallback,
                            candidate.getFoodId(), false);
                } else {
                    getAppContext().getDataAccess().getFood(AddIngredientActivity2.this, foodCallback, candidate.getFoodId(),
                            true);
                }
            }
        });
    }

    /**
     * Loads the target recipe, appends the given ingredients and updates the recipe. In the WORLD
     * edition it waits 500 ms and then runs a list-only server sync on the main thread, finishing
     * when the sync reports back. Other editions show a save toast and finish on the main thread.
     * A missing recipe is reported as UnknownDataAccessError.
     */
    private void addIngredientsToRecipe(final long recipeId, final List<IngredientData> ingredients) {
        final IDataAccessCallback callback = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                onRecipeLoaded((RecipeData) result);
            }

            @Override
            public void onFailure(IDataAccessError dae) {
                handleDataAccessError(dae);
            }

            @Override
            public void onCancelled() {
                // ignore
            }

            private void onRecipeLoaded(final RecipeData recipeData) {
                if (recipeData == null) {
                    onFailure(new UnknownDataAccessError());
                } else {
                    // Ingredients are appended as new entries; an existing entry for the same food
                    // is not merged.
                    recipeData.getIngredients().addAll(ingredients);
                    final IDataAccessCallback callback = new IDataAccessCallback() {

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }

                        @Override
                        public void onSuccess(final Object result) {
                            onUpdated((Void) result);
                        }

                        @Override
                        public void onFailure(IDataAccessError dae) {
                            handleDataAccessError(dae);
                        }

                        @Override
                        public void onCancelled() {
                            // ignore
                        }

                        private void finishOnUiThread() {
                            // Posted to the main looper because onUpdated may arrive on another
                            // thread, and the toast and finish belong on the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> showSaveToastAndFinish());
                        }

                        private void showSaveToastAndFinish() {
                            if (!isFinishing()) {
                                Toast.makeText(AddIngredientActivity2.this, org.calnenia.ccnf.common.R.string.edit_list_toast_save,
                                        Toast.LENGTH_SHORT).show();
                            }
                            AddIngredientActivity2.this.finish();
                        }

                        private void onUpdated(final Void v) {
                            final boolean syncRequired = CcnfEdition.WORLD.equals(getAppContext().getEdition());
                            if (syncRequired) {
                                try {
                                    // The sleep blocks whichever thread delivers onUpdated; this
                                    // callback does not ask for the UI thread.
                                    Thread.sleep(500);
                                } catch (final InterruptedException ie) {
                                    // ignore
                                }
                                final ServerSyncConfig config = new ServerSyncConfig();
                                config.syncLists = true;
                                final IServerSyncCallback delegate = result -> onSyncResult(result);

                                new Handler(Looper.getMainLooper()).post(() -> performSync(delegate, config));
                            } else {
                                finishOnUiThread();
                            }
                        }

                        private void performSync(final IServerSyncCallback delegate, final ServerSyncConfig config) {
                            final IServerSyncManager serverSyncManager = AddIngredientActivity2.this.getAppContext().getServerSyncManager();
                            final IApplicationDelegate applicationDelegate = CalneNiaStaticApplication.getInstance(getApplication(), AddIngredientActivity2.this).getApplicationDelegate();
                            serverSyncManager.performServerSync(
                                    applicationDelegate,
                                    AddIngredientActivity2.this,
                                    AddIngredientActivity2.this.getAppContext(),
                                    delegate,
                                    config);
                        }

                        private void onSyncResult(final ServerSyncResult result) {
                            // The screen finishes whatever the sync result is.
                            finishOnUiThread();
                        }
                    };

                    getAppContext().getDataAccess().updateRecipeData(AddIngredientActivity2.this, callback, recipeData, true);
                }
            }
        };
        getAppContext().getDataAccess().getRecipeData(this, callback, recipeId);
    }


    /**
     * Loads the source recipe. RecipeIngredientScaler then copies its ingredients, scaled to the
     * given amount, into recipeId.
     */
    private void scaleRecipeIngredients(final long recipeId, final long originalRecipeId, final double amount) {
        final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
        final IDataAccessCallback callback = new RecipeIngredientScaler(this, amount, recipeId, dataAccess);
        dataAccess.getRecipeData(this, callback, originalRecipeId);
    }

    /**
     * Both arguments must be non-null. If the preferences favour portions, the food's portions
     * (recipe-based or plain) are loaded and pickDefaultPortion chooses one; no portions falls
     * back to the default unit. Without that preference the default unit is delivered directly,
     * posted to the main looper if the callback needs the UI thread.
     */
    protected void determinePortionSpinnerItem(final Food food, final IDataAccessCallback callback) {
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback was null");
        }
        final CcnfPreferences preferences = getAppContext().getPreferences();
        final UnitSystem unitSystem = preferences.getUnitSystem(this);
        final AmountType amountType = food.getAmountType();
        if (preferences.isPortionPreferred(this)) {
            final IDataAccessCallback portionsCallback = new IDataAccessCallback() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Mirrors the caller's thread requirement, and onPortionsLoaded then calls the
                    // caller's callback directly.
                    return callback.callOnSuccessFromUiThread();
                }

                @Override
                public void onSuccess(final Object result) {
                    onPortionsLoaded((List) result);
                }

                @Override
                public void onFailure(IDataAccessError dae) {
                    handleDataAccessError(dae);
                }

                @Override
                public void onCancelled() {
                    // ignore
                }

                private void onPortionsLoaded(final List portions) {
                    if ((portions != null) && !portions.isEmpty()) {
                        final Portion portion = pickDefaultPortionFor(AddIngredientActivity2.this, portions);
                        callback.onSuccess(new PortionSpinnerItem(portion, amountType, unitSystem));
                    } else {
                        provideDefaultUnitItemFor(AddIngredientActivity2.this, amountType, callback);
                    }
                }
            };
            if (food.isVirtualFromRecipe()) {
                getAppContext().getDataAccess().getVirtualPortionsFromRecipe(this, portionsCallback, food.getId(), false);
            } else {
                getAppContext().getDataAccess().getPortionsForFood(this, portionsCallback, food.getId());
            }
        } else if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> provideDefaultUnitItem(amountType, callback));
        } else {
            provideDefaultUnitItem(amountType, callback);
        }
    }

    /**
     * Needs a non-empty list, and each portion must have a predefined unit for the id comparisons.
     * An UNDEFINED portion wins outright. Otherwise the smallest unit id is taken, with ties kept
     * at the earliest. If that id is below TABLESPOON's and divisible by 3, the portion with the
     * next id wins when present; for example, 3 is replaced by 4. If it lies in the SHORT to VENTI
     * range, VENTI is preferred and then GRANDE.
     */
    private Portion pickDefaultPortion(final List<Portion> portions) {
        if (portions == null) {
            throw new IllegalArgumentException("portions was null");
        }
        if (portions.isEmpty()) {
            throw new IllegalArgumentException("portions was empty");
        }
        // look for portion "undefined":
        for (final Portion portion : portions) {
            if (PredefinedPortionUnit.UNDEFINED.equals(portion.getPredefinedPortionUnit())) {
                return portion;
            }
        }
        // find portion with least scale:
        Portion minScalePortion = portions.get(0);
        for (final Portion portion : portions) {
            if (portion.getPredefinedPortionUnit().getId() < minScalePortion.getPredefinedPortionUnit().getId()) {
                minScalePortion = portion;
            }
        }
        // below TABLESPOON, a scale divisible by 3 is replaced by the next scale, if available:
        final int minScale = minScalePortion.getPredefinedPortionUnit().getId();
        if ((minScale < PredefinedPortionUnit.TABLESPOON.getId()) && ((minScale % 3) == 0)) {
            final int nextScale = minScale + 1;
            for (final Portion portion : portions) {
                if (portion.getPredefinedPortionUnit().getId() == nextScale) {
                    return portion;
                }
            }
        }
        // if min scale is between SHORT and VENTI, prefer VENTI, then GRANDE:
        if ((minScale >= PredefinedPortionUnit.SHORT.getId()) && (minScale <= PredefinedPortionUnit.VENTI.getId())) {
            final int ventiScale = PredefinedPortionUnit.VENTI.getId();
            for (final Portion portion : portions) {
                if (portion.getPredefinedPortionUnit().getId() == ventiScale) {
                    return portion;
                }
            }
            final int grandeScale = PredefinedPortionUnit.GRANDE.getId();
            for (final Portion portion : portions) {
                if (portion.getPredefinedPortionUnit().getId() == grandeScale) {
                    return portion;
                }
            }
        }
        return minScalePortion;
    }

    /**
     * For GRAMS foods, metric yields gram and any other system yields ounce. Every other amount
     * type gets millilitre, imperial fluid ounce or US fluid ounce. The delegate is called on the
     * current thread.
     */
    private void provideDefaultUnitItem(final AmountType amountType, final IDataAccessCallback delegate) {
        final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(AddIngredientActivity2.this);
        if (AmountType.GRAMS.equals(amountType)) {
            if (UnitSystem.METRIC.equals(unitSystem)) {
                delegate.onSuccess(new PortionSpinnerItem(WeightUnit.GRAM));
            } else {
                delegate.onSuccess(new PortionSpinnerItem(WeightUnit.OUNCE));
            }
        } else {
            switch (unitSystem) {
                case METRIC:
                    delegate.onSuccess(new PortionSpinnerItem(VolumeUnit.MILLILITER));
                    break;
                case IMPERIAL:
                    delegate.onSuccess(new PortionSpinnerItem(VolumeUnit.IM_FLUID_OUNCE));
                    break;
                default:
                    delegate.onSuccess(new PortionSpinnerItem(VolumeUnit.US_FLUID_OUNCE));
                    break;
            }
        }
    }

    /**
     * A MacroContainer first argument goes to MacroListener listeners. Everything else goes down
     * the candidate path: the first argument if it is a ConsumptionCandidate (else null), and the
     * second argument as the immediate flag, which defaults to true.
     */
    private static class CandidateManager extends AbstractListenerManager {
        CandidateManager() {
            super(false, false, false);
        }

        public void notifyCandidate(final ConsumptionListener listener, final Object... args) {
            if ((args != null) && (args.length > 0) && args[0] instanceof AddExpressConsumptionActivity.MacroContainer && listener instanceof MacroListener) {
                ((MacroListener) listener).onMacrosChanged((AddExpressConsumptionActivity.MacroContainer) args[0]);
            } else {
                ConsumptionCandidate candidate = null;
                boolean immediateConsumption = true;
                if ((args != null) && (args.length >= 1) && (args[0] instanceof ConsumptionCandidate)) {
                    candidate = (ConsumptionCandidate) args[0];
                }
                if ((args != null) && (args.length >= 2) && (args[1] instanceof Boolean)) {
                    immediateConsumption = (Boolean) args[1];
                }
                // true is sent by notifyCandidateChanged and means the user is typing; false is
                // sent by transferGuiValues and asks listeners to fill the candidate.
                if (immediateConsumption) {
                    listener.onCandidateToggled(candidate, true);
                } else {
                    listener.onCandidateSelected(candidate);
                }
            }
        }

        @Override
        public void fireEvent(final Object listener, final Object[] args) {
            notifyCandidate((ConsumptionListener) listener, args);
        }
    }
}
