/*
 * Runs a multi-step wizard for entering a new food: a ViewPager2 holds one fragment per
 * AddFoodSteps value, and only the button handlers here move it, by setting config.count and then
 * the pager position. One AddFoodConfig holds everything entered. Listeners registered through
 * addConfigListener receive it, with the current step, each time notifyConfigListeners runs; state
 * listeners receive a single Boolean. Saving runs in this order: servings save button, nutrition
 * check dialog, validateFood, an optional category proposal, checkExistingFoods, the upload-id
 * decision, then saveFood, which fetches a free id, inserts the food and its portions and asks
 * about adding a consumption. Camera permission, barcode scanning, category pickers and portion
 * editing run as separate activities, and their results come back through launchers registered in
 * onCreate.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.app.ObjectUtils;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.BrowseCategoriesActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.dataedit.NutritionValueCheckResult;
import org.calnenia.ccnf.common.logic.dataedit.NutritionValueChecker;

import dialog.DialogCallbackListener;
import dialog.DialogClickListener;
import app.ui.callbacks.FoodStepsListener;
import activity.UploadChecker;
import activity.WaterCalculator;
import app.bravovan.FoodUploader;
import localtransfer.LocalTransferReceiver;
import barcode.BarcodeConverter2;
import text.TextNormalizer;
import sections.SectionVisibility;

/**
 * Implements both dialog listener interfaces so every dialog opened here reports back through the
 * onClick overloads, identified by the CALLERKEY_ value put into the dialog's arguments; keys not
 * handled here are passed to super.onClick.
 */
public class AddFoodActivity3 extends AbstractNavDrawerActivity implements DialogClickListener, DialogCallbackListener {
    
    private static final String TAG = "AddFoodActivity3";
    
    /**
     * Bundle key under which the whole AddFoodConfig is serialized in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private static final String KEY_ADD_FOOD_CONFIG = "addFoodConfig";
    
    /**
     * Argument keys shared by every dialog fragment built here: the caller key routes the click
     * back to onClick, and title and message fill the dialog.
     */
    private static final String KEY_CALLER_KEY = "callerKey";
    private static final String KEY_TITLE_STRING = "titleString";
    private static final String KEY_MESSAGE_STRING = "messageString";
    
    /**
     * Caller keys identify which dialog a click came from and, through Long.toString, also serve
     * as fragment manager tags; each must stay distinct from the others and from keys that
     * super.onClick handles.
     */
    private static final long CALLERKEY_CONFIRMATION_DIALOG = 1020L;
    private static final long CALLERKEY_NUTRITION_ERROROR_DIALOG = 1021L;
    private static final long CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP1 = 1022L;
    private static final long CALLERKEY_INFO_DIALOG_PERMISSION_DENIED = 1023L;
    private static final long CALLERKEY_EDIT_NOTE_DIALOG = 1024L;
    private static final long CALLERKEY_ASK_ADD_CONSUMPTION = 1025L;
    private static final long CALLERKEY_ASK_CATEGORY = 1026L;
    private static final long CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP2 = 1131L;
    
    /**
     * Request codes separate a scan started from the scan button from the automatic scan offered
     * after the basic-data step; onRequestPermissionsResult uses the code to pick the launcher and
     * the path taken on denial.
     */
    private static final int REQUEST_PERMISSION_CODE_CAMERA_BARCODE = 114;
    private static final int REQUEST_PERMISSION_CODE_CAMERA_BARCODE_FROM_STEP_MATCHES = 119;
    
    /**
     * Two of these put a blank line between paragraphs of the permission explanation and category
     * proposal messages.
     */
    private static final String lineSeparator = System.lineSeparator();
    
    /**
     * Delivers state events to OnChangeListener instances; an event whose first argument is not a
     * Boolean is dropped silently, so only the boolean wrapped by notifyStateListeners reaches
     * listeners.
     */
    private static final class StateListenerManager extends AbstractListenerManager {
        
        @Override
        public void fireEvent(final Object notifiable, final Object[] args) {
            this.dispatchState((OnChangeListener)notifiable, args);
        }
        
        public void dispatchState(final OnChangeListener notifiable, final Object... args) {
            if (args != null && args.length > 0 && args[0] instanceof Boolean) {
                notifiable.onChanged((Boolean)args[0]);
            }
        }
    }
    
    /**
     * Delivers the shared AddFoodConfig to FoodStepsListener instances together with the step
     * whose index equals config.count; a missing or wrongly typed payload is ignored and no
     * listener is called.
     */
    private static class ConfigListenerManager extends AbstractListenerManager {
        
        ConfigListenerManager() {
            super(false, false, true);
        }

        @Override
        public void fireEvent(final Object notifiable, final Object[] args) {
            this.dispatchConfig((FoodStepsListener)notifiable, args);
        }
        
        public void dispatchConfig(FoodStepsListener notifiable, Object... args) {
            AddFoodConfig cfg = (args != null && args.length > 0 && args[0] instanceof AddFoodConfig) ? (AddFoodConfig)args[0] : null;
            if (cfg != null) {
                notifiable.onFoodStepsChosen(cfg, AddFoodSteps.getStepForIndex(cfg.count));
            }
        }
    }
    
    /**
     * Creates one fragment per AddFoodSteps value, in index order, so a pager position equals a
     * step's index, which is the value config.count stores.
     */
    private static class StepPagerAdapter extends FragmentStateAdapter {

        StepPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public final int getItemCount() {
            return AddFoodSteps.values().length;
        }

        /**
         * The position is mapped back to a step with getStepForIndex; a position without a step is
         * rejected with IllegalArgumentException.
         */
        @Override
        public Fragment createFragment(int position) {
            AddFoodSteps step = AddFoodSteps.getStepForIndex(position);
            if (step == null) {
                throw new IllegalArgumentException("position is invalid: " + position);
            }
            switch (step) {
                case BASIC_DATA:
                    return new AddFoodBasicDataFragment();
                case MATCHES:
                    return new AddFoodMatchesFragment();
                case BASIC_VALUES:
                    return new AddFoodBasicValuesFragment();
                case MORE_BASIC_VALUES:
                    return new AddFoodMoreBasicValuesFragment();
                case MINERALS:
                    return new AddFoodMineralsFragment();
                case VITAMINS:
                    return new AddFoodVitaminsFragment();
                case SERVINGS:
                    return new AddFoodServingsFragment();
            }
            // Reached only if getStepForIndex returns a step that has no case in the switch above.
            throw new IncompatibleClassChangeError();
        }
        
    }

    /**
     * The single shared state of the wizard: food values, the portion list (items), the current
     * step (count), display flags, note, flavour and EAN. onRestoreInstanceState replaces the
     * whole object, so code reads this.config each time instead of keeping its own reference.
     */
    private AddFoodConfig config = new AddFoodConfig();
    /**
     * Asked by determineUploadIdAndSave for the upload id of a new food and by
     * pressedBasicDataNextButton whether the automatic barcode scan is offered.
     */
    private final UploadChecker foodService = new UploadChecker();
    private final AbstractListenerManager stateListeners = new StateListenerManager();
    private final AbstractListenerManager configListeners = new ConfigListenerManager();
    /**
     * Set when a camera permission request ends without a grant; onResume then shows an info
     * dialog, and while the flag is true pressedBasicDataNextButton skips the automatic scan. It
     * is cleared by a click on that dialog or by the scan button.
     */
    private boolean permissionDenied;
    private ViewPager2 pager;
    /**
     * Kept as a field so the confirmation dialog's positive button can disable it before
     * re-dispatching the back press.
     */
    private OnBackPressedCallback backPressedCallback;
    
    /**
     * The Activity Result API requires launchers to be registered before the activity is started,
     * which is why all of them are created in onCreate; each one maps a child activity's result
     * back into config.
     */
    private ActivityResultLauncher<Intent> addPortionLauncher;
    private ActivityResultLauncher<Intent> editPortionLauncher;
    private ActivityResultLauncher<Intent> scanBarcodeLauncher;
    private ActivityResultLauncher<Intent> scanBarcodeNextLauncher;
    private ActivityResultLauncher<Intent> categoryLauncher;
    private ActivityResultLauncher<Intent> category2Launcher;

    void addStateListener(OnChangeListener l) {
        this.stateListeners.addListener(l);
    }
    
    void removeStateListener(OnChangeListener l) {
        this.stateListeners.removeListener(l);
    }
    
    void addConfigListener(FoodStepsListener l) {
        this.configListeners.addListener(l);
    }
    
    void removeConfigListener(FoodStepsListener l) {
        this.configListeners.removeListener(l);
    }
    
    /**
     * The flag is wrapped in an array because fireEvent takes the event arguments as Object[];
     * StateListenerManager reads element 0.
     */
    void notifyStateListeners(final boolean currentFragment) {
        this.stateListeners.fireEvent(new Object[]{currentFragment});
    }
    
    /**
     * Runs before every step change, save and dialog that reads config, so listeners receive the
     * current config and step first. Many callers catch RuntimeException from it and show or log
     * the message, since an exception thrown during dispatch passes through here.
     */
    void notifyConfigListeners() {
        this.configListeners.fireEvent(new Object[]{this.config});
    }
    
    AddFoodConfig getConfig() {
        return this.config;
    }
    
    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    /**
     * Registers the result launchers, sets up the toolbar, drawer and pager, seeds a blank food
     * and reads an optional category and EAN from the intent. Restored state, if any, is applied
     * afterwards by onRestoreInstanceState, and onResume then moves the pager to config.count.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog(TAG, "onCreate");
        this.setContentView(R.layout.add_food_activity3);
        
        // A returned portion is appended unless the child set extraDelete, in which case it is
        // dropped; state listeners are then told with false.
        addPortionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                final Portion newPortion = (Portion)result.getData().getSerializableExtra("extraPortion");
                final boolean deletedFlag = result.getData().getBooleanExtra("extraDelete", false);
                if (!deletedFlag) {
                    this.config.items.add(newPortion);
                    this.notifyStateListeners(false);
                }
            }            
        });
        // extraIndex defaults to -1 when missing, and updatePortion ignores indexes outside the
        // list, so a result without an index changes nothing.
        editPortionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                final int index = result.getData().getIntExtra("extraIndex", -1);
                final Portion editedPortion = (Portion)result.getData().getSerializableExtra("extraPortion");
                final boolean deletedFlag = result.getData().getBooleanExtra("extraDelete", false);
                this.updatePortion(index, editedPortion, deletedFlag);
            }
        });
        // Only an OK result with data is handled; a cancelled scan from the scan button leaves the
        // wizard on its current step.
        scanBarcodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                handleBarcodeResult(result.getData(), false);
            }
        });
        // Unlike the plain scan launcher, a cancelled or empty result here still calls
        // goToInitialStep, so the wizard moves past the basic-data step without a barcode.
        scanBarcodeNextLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                handleBarcodeResult(result.getData(), true);
            } else {
                this.goToInitialStep();
            }
        });
        // A missing category id arrives as -1, which applyCategory ignores because it accepts only
        // positive ids.
        categoryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                this.applyCategory(result.getData().getLongExtra("extraCategoryId", -1L));
            }
        });
        category2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                this.applyCategory2(result.getData().getLongExtra("extraCategoryId", -1L));
            }
        });
        
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.main_menu_button_add_food);
            setSupportActionBar(toolbar);
        }
        
        this.initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);
        
        // onCreate runs before onRestoreInstanceState, so after a restart this blank food is
        // created first and then replaced by the restored config. Unknown ids and dates are set to
        // -1, and the food starts unreviewed, neutral and marked for no upload.
        if (this.config.food == null) {
            this.config.food = new Food();
            this.config.food.setName("");
            this.config.food.setIsReviewed(false);
            this.config.food.setAlkaliAcid(AlkaliAcid.NEUTRAL);
            this.config.food.setCopiedId(-1L);
            this.config.food.setDeleted(false);
            this.config.food.setStorageTimeoutDate(-1L);
            this.config.food.setUploadId(UploadIds.NO_UPLOAD.getValue());
            this.config.food.setIsVirtualFromRecipe(false);
            this.config.food.setWasFromPublicRecipe(false);
            this.config.flavour = "";
        }
        
        pager = findViewById(R.id.pager);
        if (pager != null) {
            // A limit larger than the number of steps keeps every step fragment alive while the
            // pager jumps between pages that are not next to each other.
            pager.setOffscreenPageLimit(AddFoodSteps.values().length + 2);
            final StepPagerAdapter adapter = new StepPagerAdapter(this);
            try {
                pager.setAdapter(adapter);
            } catch (IndexOutOfBoundsException e) {
                // replace the pager view by a fresh one and try again
                final ViewPager2 repl = new ViewPager2(this);
                repl.setId(R.id.pager);
                SectionVisibility.replaceView(pager, repl, -1, 0, 1.0F);
                pager = repl;
                pager.setAdapter(adapter);
            }
            // Swiping is turned off, so pages change only through the setCurrentItem calls in the
            // button handlers, which keep config.count and the pager in sync.
            pager.setUserInputEnabled(false);
            pager.setSaveEnabled(false); // state is saved in onSaveInstanceState(Bundle)
            // The pager opens on the first step; onResume then moves it to config.count, which
            // makes a difference after a restore.
            pager.setCurrentItem(0, false);
        }
        
        final Bundle intentData = this.getIntent().getExtras();
        if (intentData != null) {
            // The world edition ignores a category passed in the intent and uses 0. A value of -2
            // marks a caller that wants the new food added to favorites, unless config has already
            // decided that.
            this.config.categoryIdFromIntent = CcnfEdition.WORLD.equals(this.getAppContext().getEdition()) ? 0L : intentData.getLong("extraCategoryId", 0L);
            if (-2L == this.config.categoryIdFromIntent && this.config.addToFavorites == null) {
                this.config.addToFavorites = Boolean.TRUE;
            }
            this.config.ean = intentData.getString("extraEan");
        }
        
        // The caller receives RESULT_OK even when the user leaves with back, because the result is
        // set here up front and not changed later in this class.
        this.setResult(RESULT_OK, new Intent());
        
        // When any value has been entered, back asks for confirmation instead of leaving.
        // Otherwise the callback disables itself and re-dispatches the press so the default
        // handling finishes the activity; without setEnabled(false) the dispatcher would call this
        // same callback again. If re-dispatching throws IllegalStateException, finish is called
        // directly.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (AddFoodActivity3.this.hasNutritionValues()) {
                    final Bundle args = new Bundle();
                    args.putLong(KEY_CALLER_KEY, CALLERKEY_CONFIRMATION_DIALOG);
                    args.putString(KEY_TITLE_STRING, AddFoodActivity3.this.getString(R.string.add_question_discard_title));
                    args.putString(KEY_MESSAGE_STRING, AddFoodActivity3.this.getString(R.string.add_question_discard_text));
                    final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
                    dialog.setArguments(args);
                    try {
                        dialog.show(AddFoodActivity3.this.getSupportFragmentManager(), Long.toString(CALLERKEY_CONFIRMATION_DIALOG));
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Display of dialog failed", e);
                    }
                } else {
                    try {
                        setEnabled(false);
                        AddFoodActivity3.this.getOnBackPressedDispatcher().onBackPressed();
                    } catch (IllegalStateException e) {
                        AddFoodActivity3.this.finish();
                    }
                }
            }
        };
        
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }
    
    /**
     * Finds the portion by equals in config.items and opens EditPortionActivity with its index and
     * a preview food from buildFood. A portion that is not in the list, or a finishing activity,
     * does nothing. The index comes back as extraIndex, so updatePortion replaces the same slot.
     */
    void editPortion(final Portion portion) {
        final int index = this.config.items.indexOf(portion);
        if (index >= 0 && !this.isFinishing()) {
            final Food previewFood = this.buildFood();
            final Intent edit = new Intent(this, EditPortionActivity.class);
            edit.putExtra("extraPortion", portion);
            edit.putExtra("extraFoodId", 0L);
            edit.putExtra("extraTempPreviewFood", previewFood);
            edit.putExtra("extraAddFoodMode", true);
            edit.putExtra("extraIndex", index);
            this.editPortionLauncher.launch(edit);
            this.cancelSnackbar();
        }
    }

    @Override
    public boolean closeActivityAfterAddConsumption() {
        return true;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public long getDateForNextActivity() {
        return -1L;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.add_food, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The listener lists are emptied before the base teardown so the managers no longer reference
     * any listener.
     */
    @Override
    protected void onDestroy() {
        this.stateListeners.clear();
        this.configListeners.clear();
        super.onDestroy();
    }

    /**
     * The drawer toggle handles the item first. The sync button sends true to the state listeners;
     * the prefs button opens EditFoodPrefsActivity without expecting a result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.prefsButton) {
            this.startActivity(new Intent(this, EditFoodPrefsActivity.class));
            return true;
        } else if (itemId == R.id.syncButton) {
            this.notifyStateListeners(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sync is shown only in the world edition, on the matches step and with the drawer closed.
     * onResume calls invalidateOptionsMenu, which runs this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean drawerOpen = this.isNavDrawerOpen();
        final boolean world = CcnfEdition.WORLD.equals(this.getAppContext().getEdition());
        final boolean matchesStep = this.config != null && this.config.count == AddFoodSteps.MATCHES.getIndex();

        final MenuItem prefsMenuItem = menu.findItem(R.id.prefsButton);
        if (prefsMenuItem != null) {
            prefsMenuItem.setVisible(!drawerOpen);
        }
        final MenuItem syncMenuItem = menu.findItem(R.id.syncButton);
        if (syncMenuItem != null) {
            syncMenuItem.setVisible(!drawerOpen && world && matchesStep);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For both request codes a result counts as granted only when the array is non-empty and every
     * entry is PERMISSION_GRANTED; an empty array, as returned for an interrupted request, counts
     * as denied. A grant starts the matching scanner launcher. A denial sets permissionDenied, and
     * on the matches path it also advances the wizard with goToInitialStep.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (this.isFinishing()) {
            return;
        }
        if (requestCode == REQUEST_PERMISSION_CODE_CAMERA_BARCODE) {
            boolean granted = grantResults.length != 0;
            for (int idx = 0; granted && idx < grantResults.length; ++idx) {
                granted = grantResults[idx] == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                this.permissionDenied = true;
            } else {
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                this.scanBarcodeLauncher.launch(intent);
                this.cancelSnackbar();
            }
        } else if (requestCode == REQUEST_PERMISSION_CODE_CAMERA_BARCODE_FROM_STEP_MATCHES) {
            boolean granted = grantResults.length != 0;
            for (int idx = 0; granted && idx < grantResults.length; ++idx) {
                granted = grantResults[idx] == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                this.permissionDenied = true;
                this.goToInitialStep();
            } else {
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                this.scanBarcodeNextLauncher.launch(intent);
                this.cancelSnackbar();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Failures in the base restore caused by bad parcels or fragment state are only logged, so the
     * wizard can still recover its own config below. When no config was saved, getSerializable
     * returns null and the blank config from onCreate stays.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(TAG, "super.onRestoreInstanceState(...) failed", e);
        }
        final AddFoodConfig newConfig = (AddFoodConfig)savedInstanceState.getSerializable(KEY_ADD_FOOD_CONFIG);
        if (newConfig != null) {
            config = newConfig;
        }
    }

    /**
     * Runs the work packages waiting for data through the base class. On success, which is
     * delivered on the UI thread, it syncs the pager, the state listeners and the menu; on failure
     * it still refreshes the menu and reports the error.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.executeWorkPackagesWaitingForData(new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
            
            @Override
            public void onSuccess(final Object result) {
                handleResumed((Void)result);
            }
            
            @Override
            public void onFailure(final IDataAccessError error) {
                AddFoodActivity3.this.invalidateOptionsMenu();
                AddFoodActivity3.this.handleDataAccessError(error);
            }
            
            @Override
            public void onCancelled() {
            }
            
            public void handleResumed(final Void result) {
                // config.count decides the step and the pager follows it, for example after
                // onRestoreInstanceState has replaced config.
                if (pager != null && pager.getCurrentItem() != config.count) {
                    pager.setCurrentItem(config.count);
                }
                // Listeners receive true only when the current step is MATCHES, the same value the
                // sync button sends.
                AddFoodActivity3.this.notifyStateListeners(config.count == AddFoodSteps.MATCHES.getIndex());
                AddFoodActivity3.this.invalidateOptionsMenu();
                
                // permissionDenied stays true until a click on this info dialog clears it, so the
                // dialog is shown again on each resume until then.
                if (AddFoodActivity3.this.permissionDenied) {
                    final Bundle args = new Bundle();
                    args.putLong(KEY_CALLER_KEY, CALLERKEY_INFO_DIALOG_PERMISSION_DENIED);
                    args.putString(KEY_TITLE_STRING, AddFoodActivity3.this.getAppContext().getAppName(AddFoodActivity3.this, false));
                    args.putString(KEY_MESSAGE_STRING, AddFoodActivity3.this.getString(
                        org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
                    final InfoDialogFragment dialog = new InfoDialogFragment();
                    dialog.setArguments(args);
                    try {
                        dialog.show(AddFoodActivity3.this.getSupportFragmentManager(), Long.toString(
                            CALLERKEY_INFO_DIALOG_PERMISSION_DENIED));
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Display of permission denied dialog failed.", e);
                    }
                }
            }
        });
    }

    /**
     * Listeners are notified first so their values reach config before it is serialized; if a
     * listener fails, the failure is logged and config is saved as it is.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        try {
            this.notifyConfigListeners();
        } catch (RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        outState.putSerializable(KEY_ADD_FOOD_CONFIG, this.config);
        super.onSaveInstanceState(outState);
    }

    /**
     * Focus moves to the amount field before the picker opens; the chosen id comes back through
     * categoryLauncher into applyCategory.
     */
    public void pressedCategoryButton(final View v) {
        if (this.isFinishing()) {
            return;
        }
        final View focusHack = this.findViewById(R.id.amountEditText);
        if (focusHack != null) {
            focusHack.requestFocus();
        }
        final Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        categoryLauncher.launch(intent);
        this.cancelSnackbar();
    }
    
    /**
     * Builds a portion with factor 1, the UNDEFINED unit and the localized undefined label as its
     * custom unit, then opens it in EditPortionActivity without an index, so addPortionLauncher
     * appends the result. Its food id stays 0 until saveFood sets the real id.
     */
    void addUndefinedPortion() {
        if (this.isFinishing()) {
            return;
        }
        final Portion newPortion = new Portion();
        newPortion.setFoodId(0L);
        newPortion.setPortionFactor(1.0);
        newPortion.setPredefinedPortionUnit(PredefinedPortionUnit.UNDEFINED);
        newPortion.setCustomUnit(this.getString(R.string.predefined_portion_undefined));
        final Food previewFood = this.buildFood();
        final Intent edit = new Intent(this, EditPortionActivity.class);
        edit.putExtra("extraPortion", newPortion);
        edit.putExtra("extraFoodId", 0L);
        edit.putExtra("extraTempPreviewFood", previewFood);
        edit.putExtra("extraAddFoodMode", true);
        this.addPortionLauncher.launch(edit);
        this.cancelSnackbar();
    }

    /**
     * Works like the category button but for the second category; applyCategory2 sets only that id
     * and no amount type.
     */
    public void pressedCategory2Button(final View v) {
        if (this.isFinishing()) {
            return;
        }
        final View focusHack = this.findViewById(R.id.amountEditText);
        if (focusHack != null) {
            focusHack.requestFocus();
        }
        final Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        category2Launcher.launch(intent);
        this.cancelSnackbar();
    }

    /**
     * Listener values are pulled in first so the message shows the current food name followed by a
     * colon, with the unknown-food text used when the name is blank. The existing note is
     * pre-filled, trimmed, and the edited text comes back through the four-argument onClick.
     */
    public void pressedEditNoteButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }

        final String foodName = this.config.food.getName();
        final String userFoodName = Util.isNullOrTrimEmpty(foodName)
            ? this.getString(R.string.display_unknown_food_name) : foodName;

        final Bundle args = new Bundle();
        args.putLong(KEY_CALLER_KEY, CALLERKEY_EDIT_NOTE_DIALOG);
        args.putString(KEY_TITLE_STRING, this.getString(R.string.list_consumptions_edit_note_title));
        args.putString(KEY_MESSAGE_STRING, userFoodName + ":");
        args.putBoolean("multilineFlag", true);
        // The limit is handed to the dialog, and onClick enforces the same 200 characters again on
        // the returned text.
        args.putInt("maxCharsInt", 200);
        final String note = this.config.food.getComment();
        if (note != null) {
            args.putString("textString", note.trim());
        }
        final EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(args);
        try {
            dialog.show(this.getSupportFragmentManager(), Long.toString(CALLERKEY_EDIT_NOTE_DIALOG));
        } catch (RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }
    
    /**
     * Resets permissionDenied and then follows one of three paths. If the camera permission is not
     * needed, the scanner starts at once. If an explanation should come first, the STEP1
     * explanation dialog opens and its click requests the permission. Otherwise the permission is
     * requested directly with REQUEST_PERMISSION_CODE_CAMERA_BARCODE.
     */
    public void pressedScanBarcodeButton(final View v) {
        final View focusHack = this.findViewById(R.id.amountEditText);
        if (focusHack != null) {
            focusHack.requestFocus();
        }
        
        this.permissionDenied = false;
        
        final List<AppPermission> permissions = new ArrayList<>(1);
        permissions.add(new AppPermission(Manifest.permission.CAMERA, true,
                R.string.permission_camera_barcode));
        // A permission is needed only when the device SDK level is at least the level
        // AppPermissionUtil gives for it and it is not granted yet; below that level it counts as
        // not needed.
        final List<AppPermission> needPermission = new ArrayList<>();
        for (AppPermission perm : permissions) {
            if (
                Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm) && 
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    AddFoodActivity3.this, perm.getPermission())) {
                needPermission.add(perm);
            }
        }
        
        if (this.isFinishing()) {
            return;
        }
        if (needPermission.isEmpty()) {
            final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
            AddFoodActivity3.this.scanBarcodeLauncher.launch(intent);
            AddFoodActivity3.this.cancelSnackbar();
        } else {
            // AppPermissionUtil decides for each needed permission whether an explanation should
            // be shown before the request.
            final List<AppPermission> rationalePermissions = new ArrayList<>(needPermission.size());
            for (AppPermission perm : needPermission) {
                try {
                    if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, perm)) {
                        rationalePermissions.add(perm);
                    }
                } catch (final RuntimeException e) {
                    // If the explanation check throws, the whole action ends without any message
                    // and the scanner does not start.
                    return;
                }
            }
            if (!rationalePermissions.isEmpty()) {
                // Names and descriptions are de-duplicated so each text appears only once in the
                // message, while askedForPermission is still recorded for every needed permission
                // before the duplicate checks.
                final Set<String> permissionsNamesPerformed = new HashSet<>();
                final Set<String> permissionDescsPerformed = new HashSet<>();
                final StringBuilder sbMsg = new StringBuilder();
                sbMsg.append(AddFoodActivity3.this.getString(
                    org.calnenia.android.common.R.string.permission_dialog_local_message_top));
                for (AppPermission perm : needPermission) {
                    AppPermissionUtil.INSTANCE.askedForPermission(AddFoodActivity3.this, getAppContext(), perm);
                    final String permName = perm.getPermission();
                    if (permissionsNamesPerformed.contains(permName)) {
                        continue;
                    }
                    permissionsNamesPerformed.add(permName);
                    final String permDesc = perm.getDescription(AddFoodActivity3.this);
                    if (permissionDescsPerformed.contains(permDesc)) {
                        continue;
                    }
                    permissionDescsPerformed.add(permDesc);
                    sbMsg.append(lineSeparator).append(lineSeparator).append(permDesc);
                }
                sbMsg.append(lineSeparator).append(lineSeparator).append(
                    AddFoodActivity3.this.getString(
                        org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
                final Bundle args = new Bundle();
                args.putLong(KEY_CALLER_KEY, CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP1);
                args.putString(KEY_TITLE_STRING, AddFoodActivity3.this.getAppContext().getAppName(AddFoodActivity3.this, false));
                args.putString(KEY_MESSAGE_STRING, sbMsg.toString());
                final InfoDialogFragment dialog = new InfoDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(AddFoodActivity3.this.getSupportFragmentManager(),
                        Long.toString(CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP1));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Display of permission explanation dialog failed.", e);
                }
            } else {
                // Duplicate permission names are removed before the request is made.
                final List<String> stringPermissions = new ArrayList<>(needPermission.size());
                for (AppPermission perm : needPermission) {
                    final String permName = perm.getPermission();
                    if (!stringPermissions.contains(permName)) {
                        stringPermissions.add(permName);
                    }
                }
                if (stringPermissions.isEmpty()) {
                    final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
                    AddFoodActivity3.this.scanBarcodeLauncher.launch(intent);
                    AddFoodActivity3.this.cancelSnackbar();
                } else {
                    ActivityCompat.requestPermissions(AddFoodActivity3.this,
                        stringPermissions.toArray(new String[stringPermissions.size()]),
                        REQUEST_PERMISSION_CODE_CAMERA_BARCODE);
                }
            }
        }
    }
    
    /**
     * Counterpart of pressedScanBarcodeButton for the automatic scan after the basic-data step. It
     * uses scanBarcodeNextLauncher, the STEP2 dialog key and the FROM_STEP_MATCHES request code,
     * so a cancelled scan or a denial ends in goToInitialStep. It neither resets permissionDenied
     * nor moves focus.
     */
    private void pressedScanBarcodeButtonFromStepMatches() {
        final List<AppPermission> permissions = new ArrayList<>(1);
        permissions.add(new AppPermission(Manifest.permission.CAMERA, true,
                R.string.permission_camera_barcode));
        final List<AppPermission> needPermission = new ArrayList<>();
        for (AppPermission perm : permissions) {
            if (
                Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm) && 
                PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    AddFoodActivity3.this, perm.getPermission())) {
                needPermission.add(perm);
            }
        }
        
        if (this.isFinishing()) {
            return;
        }
        if (needPermission.isEmpty()) {
            final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
            AddFoodActivity3.this.scanBarcodeNextLauncher.launch(intent);
            AddFoodActivity3.this.cancelSnackbar();
        } else {
            final List<AppPermission> rationalePermissions = new ArrayList<>(needPermission.size());
            for (AppPermission perm : needPermission) {
                try {
                    if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, perm)) {
                        rationalePermissions.add(perm);
                    }
                } catch (final RuntimeException e) {
                    return;
                }
            }
            if (!rationalePermissions.isEmpty()) {
                final Set<String> permissionsNamesPerformed = new HashSet<>();
                final Set<String> permissionDescsPerformed = new HashSet<>();
                final StringBuilder sbMsg = new StringBuilder();
                sbMsg.append(AddFoodActivity3.this.getString(
                    org.calnenia.android.common.R.string.permission_dialog_local_message_top));
                for (AppPermission perm : needPermission) {
                    AppPermissionUtil.INSTANCE.askedForPermission(AddFoodActivity3.this, getAppContext(), perm);
                    final String permName = perm.getPermission();
                    if (permissionsNamesPerformed.contains(permName)) {
                        continue;
                    }
                    permissionsNamesPerformed.add(permName);
                    final String permDesc = perm.getDescription(AddFoodActivity3.this);
                    if (permissionDescsPerformed.contains(permDesc)) {
                        continue;
                    }
                    permissionDescsPerformed.add(permDesc);
                    sbMsg.append(lineSeparator).append(lineSeparator).append(permDesc);
                }
                sbMsg.append(lineSeparator).append(lineSeparator).append(
                    AddFoodActivity3.this.getString(
                        org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
                final Bundle args = new Bundle();
                args.putLong(KEY_CALLER_KEY, CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP2);
                args.putString(KEY_TITLE_STRING, AddFoodActivity3.this.getAppContext().getAppName(AddFoodActivity3.this, false));
                args.putString(KEY_MESSAGE_STRING, sbMsg.toString());
                final InfoDialogFragment dialog = new InfoDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(AddFoodActivity3.this.getSupportFragmentManager(), 
                        Long.toString(CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP2));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Display of permission explanation dialog failed.", e);
                }
            } else {
                final List<String> stringPermissions = new ArrayList<>(needPermission.size());
                for (AppPermission perm : needPermission) {
                    final String permName = perm.getPermission();
                    if (!stringPermissions.contains(permName)) {
                        stringPermissions.add(permName);
                    }
                }
                if (stringPermissions.isEmpty()) {
                    final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
                    AddFoodActivity3.this.scanBarcodeNextLauncher.launch(intent);
                    AddFoodActivity3.this.cancelSnackbar();
                } else {
                    ActivityCompat.requestPermissions(AddFoodActivity3.this,
                        stringPermissions.toArray(new String[stringPermissions.size()]),
                        REQUEST_PERMISSION_CODE_CAMERA_BARCODE_FROM_STEP_MATCHES);
                }
            }
        }
    }
    
    /**
     * Custom implementation of DialogInterface.OnClickListener intended for asynchronous dialogs.
     * 
     * @param callerKey key to identify the dialog
     * @param dialog dialog that called this method
     * @param which identifies the button that was pressed
     */
    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // Clicks that arrive while the activity is finishing are ignored, so a dialog result
        // cannot start new work on a closing activity.
        if (this.isFinishing()) {
            return;
        }
        if (CALLERKEY_CONFIRMATION_DIALOG == callerKey) {
            // discard data
            if (DialogInterface.BUTTON_POSITIVE == which) {
                try {
                    backPressedCallback.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
            }
        } else if (CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP1 == callerKey) {
            // Any button on the explanation dialog leads to the request, since which is not
            // checked. The permission need is computed again at click time rather than taken from
            // before the dialog.
            final List<AppPermission> permissions = new ArrayList<>(1);
            permissions.add(new AppPermission(Manifest.permission.CAMERA, true,
                    R.string.permission_camera_barcode));
            final List<AppPermission> needPermission = new ArrayList<>();
            for (AppPermission perm : permissions) {
                if (
                    Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm) && 
                    PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        AddFoodActivity3.this, perm.getPermission())) {
                    needPermission.add(perm);
                }
            }
            
            final List<String> stringPermissions = new ArrayList<>(needPermission.size());
            for (AppPermission perm : needPermission) {
                final String permName = perm.getPermission();
                if (!stringPermissions.contains(permName)) {
                    stringPermissions.add(permName);
                }
            }
            if (stringPermissions.isEmpty()) {
                final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
                AddFoodActivity3.this.scanBarcodeLauncher.launch(intent);
                AddFoodActivity3.this.cancelSnackbar();
            } else {
                ActivityCompat.requestPermissions(AddFoodActivity3.this, stringPermissions.toArray(new String[stringPermissions.size()]),
                    REQUEST_PERMISSION_CODE_CAMERA_BARCODE);
            }
        } else if (CALLERKEY_ADD_FOOD_PERMISSION_REQUEST_EXPLAIN_DIALOG_STEP2 == callerKey) {
            // Same as STEP1 but for the automatic scan path, with its own launcher and request
            // code, so a denial returns the wizard to its initial step.
            final List<AppPermission> permissions = new ArrayList<>(1);
            permissions.add(new AppPermission(Manifest.permission.CAMERA, true,
                    R.string.permission_camera_barcode));
            final List<AppPermission> needPermission = new ArrayList<>();
            for (AppPermission perm : permissions) {
                if (
                    Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(perm) && 
                    PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        AddFoodActivity3.this, perm.getPermission())) {
                    needPermission.add(perm);
                }
            }
            
            final List<String> stringPermissions = new ArrayList<>(needPermission.size());
            for (AppPermission perm : needPermission) {
                final String permName = perm.getPermission();
                if (!stringPermissions.contains(permName)) {
                    stringPermissions.add(permName);
                }
            }
            if (stringPermissions.isEmpty()) {
                final Intent intent = new Intent(AddFoodActivity3.this, LiveBarcodeScanningActivity.class);
                AddFoodActivity3.this.scanBarcodeNextLauncher.launch(intent);
                AddFoodActivity3.this.cancelSnackbar();
            } else {
                ActivityCompat.requestPermissions(AddFoodActivity3.this,
                    stringPermissions.toArray(new String[stringPermissions.size()]),
                    REQUEST_PERMISSION_CODE_CAMERA_BARCODE_FROM_STEP_MATCHES);
            }
        }
        else if (CALLERKEY_INFO_DIALOG_PERMISSION_DENIED == callerKey) {
            // Clearing the flag stops onResume from showing the denial dialog again.
            this.permissionDenied = false;
        }
        else if (CALLERKEY_ASK_CATEGORY == callerKey) {
            // The proposed category was already stored on the food when the question was asked;
            // any answer other than yes resets it to -1. Either way, saving continues with
            // checkExistingFoods.
            if (DialogInterface.BUTTON_POSITIVE != which) {
                this.config.food.setCategoryId(-1L);
            }
            this.checkExistingFoods();
        } else if (CALLERKEY_NUTRITION_ERROROR_DIALOG == callerKey) {
            // The positive button jumps to the step that holds the first offending value; any
            // other button goes on with validateFood, the same way an empty check result does.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                this.goToNutritionErrorStep();
            } else {
                this.validateFood();
            }
        } else {
            super.onClick(callerKey, dialog, which);
        }
    }
    
    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which, final Object result) {
        // Only a positive click with a String result changes the note. The text is trimmed, cut to
        // 200 characters and trimmed again because the cut can end on a space: for example, 205
        // characters with a space at position 200 become 200 characters and then 199.
        if (CALLERKEY_EDIT_NOTE_DIALOG == callerKey && DialogInterface.BUTTON_POSITIVE == which && result instanceof String) {
            String note = ((String)result).trim();
            if (note.length() > 200) {
                note = note.substring(0, 200);
            }
            this.config.food.setComment(note.trim());
            this.notifyStateListeners(false);
        } else {
            super.onClick(callerKey, dialog, which, result);
        }
    }
    
    /**
     * Ignores ids that are not positive, such as the -1 of a cancelled picker. The change is
     * queued as a work package instead of being applied at once. Its dataAvailable loads the
     * category, sets the id and the category's amount type on config.food, and then completes the
     * callback it was given.
     */
    private void applyCategory(final long chosenCategoryId) {
        if (chosenCategoryId > 0L) {
            this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                
                @Override
                public boolean callDataAvailableFromUiThread() {
                    return false;
                }
                
                @Override
                public void dataAvailable(final IDataAccessCallback callback) {
                    final IDataAccessCallback realCallback = new IDataAccessCallback() {
                        
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return false;
                        }

                        @Override
                        public void onSuccess(final Object result) {
                            this.handleCategory((Category)result);
                        }
                        
                        @Override
                        public void onFailure(final IDataAccessError error) {
                            AddFoodActivity3.this.handleDataAccessError(error);
                        }
                        
                        @Override
                        public void onCancelled() {
                        }
                        
                        public void handleCategory(final Category chosenCategory) {
                            if (config.food == null) {
                                Log.e(TAG, "Food was null.");
                            } else {
                                config.food.setCategoryId(chosenCategoryId);
                                // A null category still sets the id; only the amount type keeps
                                // its previous value.
                                if (chosenCategory != null) {
                                    config.food.setAmountType(chosenCategory.getAmountType());
                                }
                            }
                            // The outer callback is completed here. It is posted to the main
                            // looper when the callback asks for the UI thread and this result
                            // arrived on another thread; otherwise it is called directly.
                            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                            }
                            else {
                                callback.onSuccess(null);
                            }
                        }
                    };
                    AddFoodActivity3.this.getAppContext().getDataAccess().getFoodCategory(AddFoodActivity3.this, realCallback, chosenCategoryId);
                }
            });
        }
    }
    
    /**
     * Works like applyCategory but needs no lookup: the id is set directly on config.food inside
     * the work package, which then completes its callback the same way.
     */
    private void applyCategory2(final long chosenCategory2Id) {
        if (chosenCategory2Id > 0L) {
            this.addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                
                @Override
                public boolean callDataAvailableFromUiThread() {
                    return false;
                }
                
                @Override
                public void dataAvailable(final IDataAccessCallback callback) {
                    if (config.food == null) {
                        Log.e(TAG, "Food was null.");
                    } else {
                        config.food.setCategoryId2(chosenCategory2Id);
                    }
                    if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                    }
                    else {
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }
    
    /**
     * Indexes outside the list are ignored, so a stale or missing index such as -1 never throws.
     * With the delete flag the slot is removed; otherwise the edited portion replaces it.
     * Listeners are then told with false.
     */
    private void updatePortion(final int index, final Portion portion, final boolean deletePortionFlag) {
        if (index >= 0 && index < this.config.items.size()) {
            if (deletePortionFlag) {
                this.config.items.remove(index);
            } else {
                this.config.items.set(index, portion);
            }
            this.notifyStateListeners(false);
        }
    }
    
    /**
     * In the purine edition, or in the full edition with offline transfer enabled, a food flagged
     * as error-free is first handed to FoodUploader; only the purine edition sends config.note
     * along. Then a dialog asks whether to add a consumption for foodId, which goes into the
     * dialog arguments.
     */
    private void showAddConsumptionDialog(final long foodId, final boolean noErrors) {
        final ICcnfAppContext appContext = this.getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        // && binds tighter than ||, so the offline-transfer preference is consulted only for the
        // full edition.
        if (noErrors && (CcnfEdition.PURINE.equals(edition) || CcnfEdition.FULL.equals(edition) && appContext.getPreferences().isTransferOfOfflineDataEnabled(this))) {
            final String note = CcnfEdition.PURINE.equals(edition) ? this.config.note : null;
            new FoodUploader().uploadFoodToOfflineServerIfRequired(this.getApplicationContext(), appContext, foodId, note);
        }
        final Bundle message = new Bundle();
        message.putLong(KEY_CALLER_KEY, CALLERKEY_ASK_ADD_CONSUMPTION);
        message.putString(KEY_TITLE_STRING, this.getString(R.string.add_question_addconsumption_title));
        message.putString(KEY_MESSAGE_STRING, this.getString(R.string.add_question_addconsumption_text));
        message.putLong("itemIdLong", foodId);
        final AskAddConsumptionDialogFragment dialog = new AskAddConsumptionDialogFragment();
        dialog.setArguments(message);
        // The dialog cannot be dismissed by back or an outside tap, so the user has to answer it.
        dialog.setCancelable(false);
        try {
            dialog.show(this.getSupportFragmentManager(), Long.toString(CALLERKEY_ASK_ADD_CONSUMPTION));
        } catch (RuntimeException e) {
            Log.e(TAG, "Display of consumption dialog failed.", e);
        }
    }
    
    /**
     * Rejects QR codes with an error. A plain barcode first goes through BarcodeConverter2, which
     * may replace it, and is then checked: EAN-8, EAN-13 and unknown types are stored in
     * config.ean, while any other result shows a toast and restarts the same scanner. The flag
     * chooses the launcher for the rescan and whether to advance with goToInitialStep.
     */
    private void handleBarcodeResult(final Intent barcodeResult, final boolean scanningFromStepMatches) {
        final String format = barcodeResult.getStringExtra("SCAN_RESULT_FORMAT");
        final BarcodeFormat bcFormat = BarcodeFormat.Companion.fromString(format);
        if (BarcodeFormat.QR_CODE.equals(bcFormat)) {
            new LocalTransferReceiver().showNotSupportedError(this);
            if (scanningFromStepMatches) {
                this.goToInitialStep();
            }
            return;
        }
        String barcode = barcodeResult.getStringExtra("SCAN_RESULT");
        // When no barcode text arrives, the problem is only logged; the automatic path still
        // advances so the user is not left on the basic-data step.
        if (barcode == null) {
            Log.e(TAG, "Received no barcode, nor a QR code. Format: " + format);
            if (scanningFromStepMatches) {
                this.goToInitialStep();
            }
        } else {
            Log.d(TAG, "Barcode " + barcode + " (" + bcFormat + ")");
            // The converter may return null, and then the scanned text is kept unchanged.
            final Pair<String, BarcodeFormat> convertResult = BarcodeConverter2.INSTANCE.convert(barcode, bcFormat);
            if (convertResult != null) {
                barcode = convertResult.getFirst();
                Log.d(TAG, "Converted to " + barcode + " (" + convertResult.getSecond() + ")");
            }
            final BarcodeChecker.Result barcodeState = BarcodeChecker.Companion.isBarcodeValid(barcode);
            // A barcode of unknown type is accepted as scanned; only the other checker results
            // lead to a rescan.
            if (BarcodeChecker.Result.VALID_EAN8 == barcodeState || BarcodeChecker.Result.VALID_EAN13 == barcodeState
                || BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == barcodeState) {
                this.config.ean = barcode;
                if (scanningFromStepMatches) {
                    goToInitialStep();
                }
            } else {
                // No rescan is started while the activity is finishing, so no scanner opens over a
                // closing activity.
                if (this.isFinishing()) {
                    return;
                }
                Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                // scan again
                if (scanningFromStepMatches) {
                    this.scanBarcodeNextLauncher.launch(intent);
                } else {
                    this.scanBarcodeLauncher.launch(intent);
                }
                this.cancelSnackbar();
            }
        }
    }
    
    /**
     * The last check before saving. Outside the world edition it goes straight to
     * determineUploadIdAndSave. In the world edition without strict mode the food is saved with
     * NO_UPLOAD. With strict mode an EAN is required, and the exact and similar foods for name,
     * brand, flavour and EAN are fetched; a first hit means the food already exists, so nothing is
     * saved and the consumption dialog opens for the existing id.
     */
    private void checkExistingFoods() {
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean world = CcnfEdition.WORLD.equals(edition);
        if (!world) {
            this.determineUploadIdAndSave();
        } else {
            final String ean = this.config.ean;
            if (!this.getAppContext().getPreferences().getUserStrictMode(this)) {
                this.saveFood(UploadIds.NO_UPLOAD.getValue());
            } else if (ean == null || ean.isBlank()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.add_new_food_error_barcode_required)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            } else {
                final IDataAccessCallback callback = new IDataAccessCallback() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final Object result) {
                        handleFoods((List<Food>)result);
                    }
                    
                    @Override
                    public void onFailure(final IDataAccessError error) {
                        AddFoodActivity3.this.saveFood(UploadIds.NO_UPLOAD.getValue());
                    }
                    
                    @Override
                    public void onCancelled() {
                        AddFoodActivity3.this.saveFood(UploadIds.NO_UPLOAD.getValue());
                    }
                    
                    public void handleFoods(final List<Food> similarFoods) {
                        final Food matchingFood;
                        // A null list, an empty list and a null first entry all count as no match;
                        // a failed or cancelled lookup also falls back to saving with NO_UPLOAD.
                        if (similarFoods == null || similarFoods.isEmpty()) {
                            matchingFood = null;
                        } else {
                            matchingFood = similarFoods.get(0);
                        }
                        if (matchingFood == null) {
                            AddFoodActivity3.this.saveFood(UploadIds.NO_UPLOAD.getValue());
                        } else {
                            AddFoodActivity3.this.showAddConsumptionDialog(matchingFood.getId(), false);
                        }
                    }
                };
                // The search phrase joins the name, the brand when present and the flavour with
                // single spaces, so an empty flavour leaves a trailing space. For example, name
                // "Muesli", brand "B" and flavour "nut" give "Muesli B nut".
                String searchPhrase = this.config.food.getName();
                if (!Util.isNullOrEmpty(this.config.food.getBrand())) {
                    searchPhrase = searchPhrase + " " + this.config.food.getBrand();
                }
                searchPhrase = searchPhrase + " " + this.config.flavour;
                getAppContext().getDataAccess().getExactAndSimilarFoods(this, callback, searchPhrase, ean);
            }
        }
    }

    /**
     * The purine edition decides locally: proposeForOfflineApp gives UPLOAD_PENDING_INSERT,
     * otherwise NO_UPLOAD. Other editions ask the UploadChecker, passing name, brand, both
     * categories, fat, carbohydrate, protein and EAN; a failure or cancel saves with NO_UPLOAD, so
     * a missing answer does not block saving.
     */
    private void determineUploadIdAndSave() {
        if (CcnfEdition.PURINE.equals(this.getAppContext().getEdition())) {
            if (this.config.proposeForOfflineApp) {
                this.saveFood(UploadIds.UPLOAD_PENDING_INSERT.getValue());
            } else {
                this.saveFood(UploadIds.NO_UPLOAD.getValue());
            }
            return;
        }
        this.foodService.checkNewFoodOnServer(new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                this.handleUploadId((UploadIds)result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                AddFoodActivity3.this.saveFood(UploadIds.NO_UPLOAD.getValue());
            }

            @Override
            public void onCancelled() {
                AddFoodActivity3.this.saveFood(UploadIds.NO_UPLOAD.getValue());
            }

            public void handleUploadId(final UploadIds uploadIds) {
                // firstNonNull turns a null answer into NO_UPLOAD.
                AddFoodActivity3.this.saveFood(ObjectUtils.firstNonNull(uploadIds, UploadIds.NO_UPLOAD).getValue());
            }
        }, this.getAppContext(), this.config.food.getName(), this.config.food.getBrand(), this.config.food.getCategoryId(),
            this.config.food.getCategoryId2(), this.config.food.getValue(FoodValueIndices.INDEX_FAT),
            this.config.food.getValue(FoodValueIndices.INDEX_CARB), this.config.food.getValue(FoodValueIndices.INDEX_PROTEIN),
            this.config.ean);
    }

    /**
     * Saving takes two asynchronous steps: getNextFreeFoodId, then insertFood with the finished
     * food. The id callback may run off the UI thread (callOnSuccessFromUiThread is false), while
     * the insert callback asks for it. uploadId is captured, stored on the food before the insert,
     * and later decides whether the final dialog treats the food as error-free.
     */
    private void saveFood(final long uploadId) {
        final IDataAccessCallback idCallback = new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Object result) {
                this.handleNextFreeId((Long)result);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                AddFoodActivity3.this.handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
            }

            public void handleNextFreeId(final Long nextFreeId) {
                config.food.setId(0L, true);
                config.food.setUploadId(uploadId);
                final String name = config.food.getName().trim();
                final String flavour = config.flavour.trim();
                // The flavour is appended only if it is non-empty and not already in the name,
                // compared in lower case with the default locale. For example, "Yogurt" with
                // "Cherry" becomes "Yogurt, Cherry", while "Cherry yogurt" with "cherry" stays
                // "Cherry yogurt".
                final String fullName = !flavour.isEmpty()
                    && !name.toLowerCase(Locale.getDefault()).contains(flavour.toLowerCase(Locale.getDefault()))
                    ? name + ", " + flavour : name;
                final TextNormalizer normalizer = TextNormalizer.instance;
                config.food.setName(normalizer.normalize(fullName));
                config.food.setBrand(normalizer.normalize(config.food.getBrand()));
                // Clearing the flavour after merging keeps a second save from appending it again
                // and from adding it to later search phrases.
                config.flavour = "";
                long foodId = 0L;
                // A null or non-positive id from the lookup leaves foodId at 0.
                if (nextFreeId != null && nextFreeId > 0L) {
                    foodId = nextFreeId;
                }
                config.food.setId(foodId, false);
                final List<Portion> validPortions = new ArrayList<>(config.items.size());
                // Every portion gets the new food id before it is validated. Outside the world
                // edition isValidPortion requires a positive food id, so with foodId 0 no portion
                // is kept. Invalid portions are left out without any message.
                for (final Portion portion : config.items) {
                    portion.setFoodId(foodId);
                    if (AddFoodActivity3.this.isValidPortion(portion)) {
                        validPortions.add(portion);
                    }
                }
                // buildFood now sees the merged name and the new id; with a portion of 100 it
                // returns config.food itself, otherwise a scaled copy.
                final Food newFood = AddFoodActivity3.this.buildFood();
                final boolean world = CcnfEdition.WORLD.equals(AddFoodActivity3.this.getAppContext().getEdition());
                final IDataAccessCallback insertCallback = new IDataAccessCallback() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final Object result) {
                        this.handleInserted((Boolean)result);
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        AddFoodActivity3.this.handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                    }

                    public void handleInserted(final Boolean inserted) {
                        final boolean addFavorite = Boolean.TRUE.equals(config.addToFavorites);
                        boolean uploaded = true;
                        // The favorite is added only when requested and when the food has a
                        // positive id; its callback does not check for errors and nothing waits
                        // for it.
                        if (addFavorite && config.food.getId() > 0L) {
                            final Favorite favorite = new Favorite();
                            favorite.setId(config.food.getId());
                            AddFoodActivity3.this.getAppContext().getDataAccess().insertFoodFavorite(AddFoodActivity3.this,
                                new DefaultDataAccessCallbackWithoutErrorCheck<>(), favorite, true);
                        }
                        // NO_UPLOAD means the food was not cleared for upload, so the final dialog
                        // receives false and FoodUploader is not called.
                        if (uploadId == UploadIds.NO_UPLOAD.getValue()) {
                            uploaded = false;
                        }
                        // Outside the world edition the portions are inserted in a separate call
                        // and the dialog waits for it. The world edition already passed them to
                        // insertFood, so it goes straight to the dialog.
                        if (!world && !validPortions.isEmpty()) {
                            final boolean uploadedFlag = uploaded;
                            final IDataAccessCallback portionsCallback = new IDataAccessCallback() {
                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                @Override
                                public void onSuccess(final Object result) {
                                    AddFoodActivity3.this.showAddConsumptionDialog(config.food.getId(), uploadedFlag);
                                }

                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    AddFoodActivity3.this.handleDataAccessError(error);
                                }

                                @Override
                                public void onCancelled() {
                                }
                            };
                            AddFoodActivity3.this.getAppContext().getDataAccess()
                                .insertPortions(AddFoodActivity3.this, portionsCallback, validPortions);
                            return;
                        }
                        AddFoodActivity3.this.showAddConsumptionDialog(config.food.getId(), uploaded);
                    }
                };
                // The world insert takes the portions in the same call; it is reached by casting
                // the app context's data access, which in that edition must implement
                // IWorldPublicDataAccess.
                if (world) {
                    final IWorldPublicDataAccess dataAccess = (IWorldPublicDataAccess)AddFoodActivity3.this.getAppContext()
                        .getDataAccess();
                    dataAccess.insertFood(AddFoodActivity3.this, insertCallback, newFood, config.ean, validPortions, false);
                    return;
                }
                final ICcnfDataAccess dataAccess = AddFoodActivity3.this.getAppContext().getDataAccess();
                dataAccess.insertFood(AddFoodActivity3.this, insertCallback, newFood, config.ean, false);
            }
        };
        // The chain starts here: nothing is written until the free id arrives.
        getAppContext().getDataAccess().getNextFreeFoodId(this, idCallback);
    }

    /**
     * Target after the basic-data step and after every handled scan result: MATCHES in the world
     * edition, BASIC_VALUES otherwise. barcodeKnown is computed again because a scan may just have
     * set config.ean.
     */
    private void goToInitialStep() {
        this.config.barcodeKnown = !Util.isNullOrTrimEmpty(this.config.ean);
        this.config.count = CcnfEdition.WORLD.equals(this.getAppContext().getEdition()) ? AddFoodSteps.MATCHES.getIndex() : AddFoodSteps.BASIC_VALUES.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Returns the food as it is stored, per 100 g or ml. With a portion of exactly 100 the values
     * are already per 100, so config.food itself is returned, possibly with water recalculated
     * into it. Otherwise a new Food gets the descriptive fields and every value scaled by 100
     * divided by the portion.
     */
    private Food buildFood() {
        // The comparison is exact: only 100 itself skips scaling, while 99.9 or 100.1 take the
        // copy path.
        if (this.config.portion == 100.0) {
            final Food ret = this.config.food;
            if (this.config.autoWater) {
                this.calculateWater(ret);
            }
            return ret;
        }

        final Food newFood = new Food();
        newFood.setCategoryId(this.config.food.getCategoryId());
        newFood.setCategoryId2(this.config.food.getCategoryId2());
        newFood.setName(this.config.food.getName());
        newFood.setAmountType(this.config.food.getAmountType());
        newFood.setAlkaliAcid(this.config.food.getAlkaliAcid());
        newFood.setIsReviewed(this.config.food.isReviewed());
        newFood.setWwFlexException(this.config.food.isWwFlexException());
        newFood.setWwProPlusException(this.config.food.isWwProPlusException());
        newFood.setCopiedId(this.config.food.getCopiedId());
        newFood.setDeleted(false);
        newFood.setStorageTimeoutDate(this.config.food.getStorageTimeoutDate());
        newFood.setUploadId(this.config.food.getUploadId());
        newFood.setComment(this.config.food.getComment());
        newFood.setBrand(this.config.food.getBrand());
        newFood.setVegetarian(this.config.food.isVegetarian());
        newFood.setVegan(this.config.food.isVegan());
        newFood.setLactoseFree(this.config.food.isLactoseFree());
        newFood.setGlutenFree(this.config.food.isGlutenFree());
        newFood.setNaturalProduct(this.config.food.isNaturalProduct());
        
        // scale the entered values to 100 g/ml
        final double factor = 100.0 / this.config.portion;
        
        // Example: a portion of 250 with energy 500 gives a factor of 0.4 and energy 200. The
        // factor needs a positive portion, which the basic-data next button and the save button
        // check.
        for (final FoodValueIndices index : FoodValueIndices.values()) {
            final double value = this.config.food.getValue(index);
            // A negative value means unknown; it is pinned to -1 rather than scaled, so it stays
            // recognisable as unknown.
            if (value < 0.0) {
                newFood.setValue(index, -1.0); // unknown
            } else {
                newFood.setValue(index, value * factor);
            }
        }
        if (this.config.autoWater) {
            this.calculateWater(newFood);
        }

        newFood.setId(this.config.food.getId(), true);
        return newFood;
    }

    private void hideKeyboard() {
        if (!this.isFinishing()) {
            KeyboardUtil.INSTANCE.hideKeyboard(this, this.pager);
        }
    }
    
    /**
     * Decides whether back needs a confirmation. Listener values are pulled in first; an
     * IllegalArgumentException from that is logged and the check goes on with config as it stands.
     * The result is true as soon as any listed value is above 0, while zeros and unknown values
     * (-1) count as empty, so a food with only a name and brand can be left without a question.
     */
    private boolean hasNutritionValues() {
        try {
            this.notifyConfigListeners();
        } catch (final IllegalArgumentException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        if (this.config.food == null) {
            return false;
        }
        return this.config.food.getValue(FoodValueIndices.INDEX_ENERGY) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_WATER) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_ALCOHOL) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_CARB) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_FIBER) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_SUGAR) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_PROTEIN) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_CHOLESTEROL) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_FAT) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_SFA) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_MUFA) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_PUFA) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_NATRIUM) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_POTASSIUM) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_MAGNESIUM) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_CALCIUM) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_IRON) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_IODINE) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_ZINC) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_A) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_E) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_FOLIC_ACID) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B1) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B2) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B3) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B6) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B12) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_C) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_D) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_CHLORINE) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_PHOSPHOR) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_K) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_FRUCTOSE) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_STARCH) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B5) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_OXALIC_ACID) > 0.0 ||
            this.config.food.getValue(FoodValueIndices.INDEX_PURINE) > 0.0;
    }
    
    /**
     * Decides which portions are stored with a new food. World edition: a positive factor and
     * weight, a predefined unit other than UNDEFINED and no custom unit. Other editions: a
     * positive food id, a positive factor and weight, and either a predefined unit or a non-empty
     * custom unit. For example, the portion from addUndefinedPortion fails the world rule but
     * passes elsewhere once it has a weight and the food id.
     */
    private boolean isValidPortion(final Portion portion) {
        if (portion == null) {
            return false;
        }
        final boolean worldEdition = CcnfEdition.WORLD.equals(getAppContext().getEdition());
        if (worldEdition) {
            return portion.getPortionFactor() > 0.0 && portion.getWeightOrVolume() > 0.0 && !PredefinedPortionUnit.UNDEFINED
                .equals(portion.getPredefinedPortionUnit()) && portion.getCustomUnit() == null;
        }
        return portion.getFoodId() > 0L && portion.getPortionFactor() > 0.0 && portion.getWeightOrVolume() > 0.0 && (!PredefinedPortionUnit.UNDEFINED
                .equals(portion.getPredefinedPortionUnit()) || !Util.isNullOrEmpty(portion.getCustomUnit()));
    }

    /**
     * Required-value check before saving, in a fixed order: energy, fat, saturated fat (world
     * only), carbohydrate, sugar (world only), protein, sodium, then purine in the purine edition.
     * The first negative value shows its snackbar and stops, so only one missing value is reported
     * per attempt. Then an offline proposal's purine source is checked, and saving continues, with
     * a category proposal first when a world food has no category.
     */
    private void validateFood() {
        if (this.config.food == null) {
            return;
        }
        this.hideKeyboard();
        if (this.config.food.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0) {
            if (!this.isFinishing()) {
                SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_energy)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
            }
        } else if (this.config.food.getValue(FoodValueIndices.INDEX_FAT) < 0.0) {
            if (!this.isFinishing()) {
                SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_fat)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
            }
        } else {
            final CcnfEdition edition = this.getAppContext().getEdition();
            final boolean world = CcnfEdition.WORLD.equals(edition);
            if (world && this.config.food.getValue(FoodValueIndices.INDEX_SFA) < 0.0) {
                if (!this.isFinishing()) {
                    SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_sfa)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                }
            } else if (this.config.food.getValue(FoodValueIndices.INDEX_CARB) < 0.0) {
                if (!this.isFinishing()) {
                    SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_carbs)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                }
            } else if (world && this.config.food.getValue(FoodValueIndices.INDEX_SUGAR) < 0.0) {
                if (!this.isFinishing()) {
                    SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_sugar)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                }
            } else if (this.config.food.getValue(FoodValueIndices.INDEX_PROTEIN) < 0.0) {
                if (!this.isFinishing()) {
                    SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_protein)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                }
            } else if (this.config.food.getValue(FoodValueIndices.INDEX_NATRIUM) < 0.0) {
                if (!this.isFinishing()) {
                    // The message follows the user's salt setting, while the value checked is the
                    // sodium index in both cases.
                    final boolean salt = this.getAppContext().getPreferences().isSalt(this);
                    SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                        .text(salt ? R.string.edit_error_salt : R.string.edit_error_natrium)
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                }
            } else {
                final boolean purine = CcnfEdition.PURINE.equals(edition);
                if (purine && this.config.food.getValue(FoodValueIndices.INDEX_PURINE) < 0.0) {
                    if (!this.isFinishing()) {
                        SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_purine)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                    }
                    return;
                }
                if (purine && this.config.proposeForOfflineApp) {
                    // a proposal for the offline app needs a precise source of the purine value
                    final String source = this.config.note;
                    if (source == null || source.trim().isEmpty()) {
                        if (!this.isFinishing()) {
                            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                                .text(R.string.edit_error_purine_source)
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                        }
                        return;
                    }
                    // A source is rejected if it has fewer than 3 characters, equals one of the
                    // listed words ignoring case, or contains one of the listed substrings after
                    // lower-casing in the root locale.
                    if (source.length() < 3 || "---".equalsIgnoreCase(source) || "internet".equalsIgnoreCase(source)
                        || "web".equalsIgnoreCase(source) || "webseite".equalsIgnoreCase(source)
                        || "website".equalsIgnoreCase(source) || "netz".equalsIgnoreCase(source)
                        || "buch".equalsIgnoreCase(source)
                        || source.toLowerCase(Locale.ROOT).contains("google")
                        || source.toLowerCase(Locale.ROOT).contains("sch\u00e4tzung")
                        || source.toLowerCase(Locale.ROOT).contains("sch\u00e4tzwert")
                        || source.toLowerCase(Locale.ROOT).contains("chatgpt")
                        || source.toLowerCase(Locale.ROOT).contains("gemini")
                        || "unbekannt".equalsIgnoreCase(source) || "keine".equalsIgnoreCase(source)) {
                        // Example: "ab" fails on length and "WEB" on the case-insensitive equality
                        // test, while "web page 12" passes because that word is compared only
                        // against the whole text.
                        if (!this.isFinishing()) {
                            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                                .text(R.string.edit_error_purine_source_exact)
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
                        }
                        return;
                    }
                }
                // Non-world editions, and world foods that already have a category, go straight
                // on. A world food without a category first gets a proposal based on similar
                // foods, and only a non-blank search phrase starts that lookup.
                if (!world || this.config.food.getCategoryId() > 0L) {
                    this.checkExistingFoods();
                    return;
                }
                // no category chosen yet: propose the most frequent category of similar foods
                String searchPhrase = this.config.food.getName();
                if (!Util.isNullOrEmpty(this.config.food.getBrand())) {
                    searchPhrase = searchPhrase + " " + this.config.food.getBrand();
                }
                searchPhrase = searchPhrase + " " + this.config.flavour;
                if (!Util.isNullOrTrimEmpty(searchPhrase)) {
                    final IDataAccessCallback callback = new IDataAccessCallback() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onSuccess(final Object result) {
                            this.handleFoods((List<Food>)result);
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            AddFoodActivity3.this.checkExistingFoods();
                        }

                        @Override
                        public void onCancelled() {
                        }

                        // Counts the categories of up to ten similar foods that have a positive
                        // category id. Foods before the first null entry form the preferred group,
                        // and the rest are used only if that group has no food with a category. A
                        // category is proposed only when it is the single one counted or strictly
                        // the most frequent. For example, [5, 5, null, 7] gives {5: 2} and
                        // proposes 5.
                        public void handleFoods(final List<Food> similarFoods) {
                            if (AddFoodActivity3.this.isFinishing()) {
                                return;
                            }
                            if (similarFoods == null || similarFoods.isEmpty()) {
                                AddFoodActivity3.this.checkExistingFoods();
                                return;
                            }
                            final Map<Long, Integer> firstCounts = new HashMap<>();
                            final Map<Long, Integer> otherCounts = new HashMap<>();
                            // a null entry separates the first group of foods from the rest
                            boolean firstGroup = true;
                            int counted = 0;
                            for (final Food food : similarFoods) {
                                if (food == null) {
                                    firstGroup = false;
                                    continue;
                                }
                                if (food.getCategoryId() <= 0L) {
                                    continue;
                                }
                                (firstGroup ? firstCounts : otherCounts).merge(food.getCategoryId(), 1, Integer::sum);
                                // Counting stops after the tenth counted food; foods without a
                                // category and null separators do not count toward the ten.
                                if (++counted > 9) {
                                    break;
                                }
                            }
                            if (counted == 0) {
                                AddFoodActivity3.this.checkExistingFoods();
                                return;
                            }
                            final Map<Long, Integer> counts = firstCounts.isEmpty() ? otherCounts : firstCounts;
                            int bestCount = 0;
                            int secondCount = 0;
                            long bestCategoryId = 0L;
                            // One pass tracks the highest and the second-highest count; when two
                            // categories share the highest count, the second count equals the best
                            // one, and the tie test below rejects it.
                            for (final Long categoryId : counts.keySet()) {
                                Integer count = counts.get(categoryId);
                                if (count == null) {
                                    count = 0;
                                }
                                if (count > bestCount) {
                                    bestCategoryId = categoryId;
                                    secondCount = bestCount;
                                    bestCount = count;
                                    continue;
                                }
                                if (count > secondCount) {
                                    secondCount = count;
                                }
                            }
                            if (bestCategoryId <= 0L) {
                                AddFoodActivity3.this.checkExistingFoods();
                                return;
                            }
                            // Example: {3: 4, 8: 1} proposes 3, {3: 2, 8: 2} proposes nothing, and
                            // {3: 1} alone proposes 3.
                            if (counts.size() != 1 && bestCount <= secondCount) {
                                AddFoodActivity3.this.checkExistingFoods();
                                return;
                            }
                            final long proposedCategoryId = bestCategoryId;
                            final IDataAccessCallback categoryCallback = new IDataAccessCallback() {
                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return true;
                                }

                                @Override
                                public void onSuccess(final Object result) {
                                    this.handleCategory((Category)result);
                                }

                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    AddFoodActivity3.this.checkExistingFoods();
                                }

                                @Override
                                public void onCancelled() {
                                }

                                public void handleCategory(final Category category) {
                                    if (AddFoodActivity3.this.isFinishing()) {
                                        return;
                                    }
                                    if (category == null) {
                                        AddFoodActivity3.this.checkExistingFoods();
                                        return;
                                    }
                                    // The id is written before the question is asked; a click on
                                    // yes keeps it and any other answer resets it to -1 before
                                    // saving continues. A category the lookup cannot find skips
                                    // the question entirely.
                                    config.food.setCategoryId(proposedCategoryId);
                                    final Bundle args = new Bundle();
                                    args.putLong(KEY_CALLER_KEY, CALLERKEY_ASK_CATEGORY);
                                    args.putString(KEY_TITLE_STRING, AddFoodActivity3.this.getString(R.string.add_question_category_title));
                                    args.putString(KEY_MESSAGE_STRING, AddFoodActivity3.this.getString(R.string.add_question_category_text)
                                        + lineSeparator + lineSeparator + category.getName());
                                    final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
                                    dialog.setArguments(args);
                                    try {
                                        dialog.show(AddFoodActivity3.this.getSupportFragmentManager(), Long.toString(CALLERKEY_ASK_CATEGORY));
                                    } catch (RuntimeException e) {
                                        Log.e(TAG, "Display of dialog failed", e);
                                    }
                                }
                            };
                            AddFoodActivity3.this.getAppContext().getDataAccess()
                                .getFoodCategory(AddFoodActivity3.this, categoryCallback, bestCategoryId);
                        }
                    };
                    // The lookup uses the trimmed phrase together with the EAN; a failed lookup
                    // continues saving without a proposal.
                    this.getAppContext().getDataAccess().getExactAndSimilarFoods(this, callback, searchPhrase.trim(), this.config.ean);
                }
            }
        }
    }

    /**
     * Leaves the basic-data step. Listener errors and a non-positive amount show their message in
     * a snackbar and keep the user on this step. When an amount other than 100 was entered and no
     * portions exist, it becomes a first regular-serving portion with factor 1; for example, 30
     * entered gives a portion of weight 30. Then either a barcode scan is offered, or the wizard
     * moves to MATCHES (world) or BASIC_VALUES.
     */
    public void pressedBasicDataNextButton(final View v) {
        try {
            this.notifyConfigListeners();
            // The thrown message is the localized amount error, which the catch below shows just
            // like a listener's message.
            if (this.config.portion <= 0.0) {
                throw new IllegalArgumentException(this.getString(R.string.edit_portion_error_amount));
            }
        }
        catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }

        this.config.barcodeKnown = !Util.isNullOrTrimEmpty(this.config.ean);
        
        Portion knownPortion = null;
        // An existing portion list is left untouched, so going back and forward again does not add
        // a second serving portion.
        if (this.config.portion != 100.0 && this.config.items.isEmpty()) {
            knownPortion = new Portion();
            knownPortion.setFoodId(0L); // temporary ID, set when the food is saved
            knownPortion.setPortionFactor(1.0);
            knownPortion.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
            knownPortion.setCustomUnit(null);
            knownPortion.setWeightOrVolume(this.config.portion); // one portion of the amount as entered
            knownPortion.setReadOnly(false);
            this.config.items.add(knownPortion);
        }
        final CcnfEdition edition = this.getAppContext().getEdition();
        // State listeners receive true when that portion was just added, and in the world edition.
        if (knownPortion != null || CcnfEdition.WORLD.equals(edition)) {
            this.notifyStateListeners(true);
        }
        
        // The automatic scan is considered only outside the purine edition, with a brand but no
        // EAN, no earlier permission denial and the preference not suppressing it.
        // UploadChecker.checkCategoryEligibility then decides using both categories; failure or
        // cancel advances without scanning.
        if (!CcnfEdition.PURINE.equals(edition) && !Util.isNullOrTrimEmpty(this.config.food.getBrand()) && Util.isNullOrTrimEmpty(this.config.ean) && !this.permissionDenied &&
            !this.getAppContext().getPreferences().isSuppressAutoBarcodeScannerForNewFoods(this)) {
            
            this.foodService.checkCategoryEligibility(new IDataAccessCallback() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(final Object result) {
                    this.handleBarcodeCheck((Boolean)result);
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    AddFoodActivity3.this.goToInitialStep();
                }

                @Override
                public void onCancelled() {
                    AddFoodActivity3.this.goToInitialStep();
                }
                
                // Only Boolean.TRUE starts the scan; null or false advance directly with
                // goToInitialStep.
                public void handleBarcodeCheck(final Boolean result) {
                    if (Boolean.TRUE.equals(result)) {
                        AddFoodActivity3.this.pressedScanBarcodeButtonFromStepMatches();
                    } else {
                        AddFoodActivity3.this.goToInitialStep();
                    }
                }
                
            }, this.getAppContext(), this.config.food.getCategoryId(), this.config.food.getCategoryId2());
            
        } else {
            this.config.count = CcnfEdition.WORLD.equals(edition) ? AddFoodSteps.MATCHES.getIndex() : AddFoodSteps.BASIC_VALUES.getIndex();
            this.pager.setCurrentItem(this.config.count);
        }
    }

    /**
     * A listener error keeps the user on the matches step and shows its message; otherwise the
     * wizard moves on to BASIC_VALUES.
     */
    public void pressedMatchesNextButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }
        this.config.count = AddFoodSteps.BASIC_VALUES.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Back buttons only log listener errors, so the user can always go back even when the input is
     * invalid.
     */
    public void pressedMatchesBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        this.config.count = AddFoodSteps.BASIC_DATA.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Next from basic values skips the optional pages whose show flags are off, in the order
     * MORE_BASIC_VALUES, MINERALS, VITAMINS, then SERVINGS; the keyboard is hidden only when
     * landing on servings.
     */
    public void pressedBasicValuesNextButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }
        this.notifyStateListeners(false);
        if (this.config.showMoreBasicValues) {
            this.config.count = AddFoodSteps.MORE_BASIC_VALUES.getIndex();
        } else if (this.config.showMinerals) {
            this.config.count = AddFoodSteps.MINERALS.getIndex();
        } else if (this.config.showVitamins) {
            this.config.count = AddFoodSteps.VITAMINS.getIndex();
        } else {
            this.hideKeyboard();
            this.config.count = AddFoodSteps.SERVINGS.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }

    public void pressedBasicValuesBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        this.config.count = AddFoodSteps.BASIC_DATA.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Same skipping rule, starting after MORE_BASIC_VALUES.
     */
    public void pressedMoreBasicValuesNextButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }
        if (this.config.showMinerals) {
            this.config.count = AddFoodSteps.MINERALS.getIndex();
        } else if (this.config.showVitamins) {
            this.config.count = AddFoodSteps.VITAMINS.getIndex();
        } else {
            this.hideKeyboard();
            this.config.count = AddFoodSteps.SERVINGS.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }

    public void pressedMoreBasicValuesBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        this.config.count = AddFoodSteps.BASIC_VALUES.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Same skipping rule, starting after MINERALS.
     */
    public void pressedMineralsNextButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }
        if (this.config.showVitamins) {
            this.config.count = AddFoodSteps.VITAMINS.getIndex();
        } else {
            this.hideKeyboard();
            this.config.count = AddFoodSteps.SERVINGS.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Back from minerals mirrors the forward order and skips MORE_BASIC_VALUES when it is hidden.
     */
    public void pressedMineralsBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        if (this.config.showMoreBasicValues) {
            this.config.count = AddFoodSteps.MORE_BASIC_VALUES.getIndex();
        } else {
            this.config.count = AddFoodSteps.BASIC_VALUES.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }

    public void pressedVitaminsNextButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            if (!this.isFinishing()) {
                final Snackbar snackbar = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE)
                    .text(e.getMessage())
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true);
                SnackbarManager.show(snackbar, this);
            }
            return;
        }
        this.hideKeyboard();
        this.config.count = AddFoodSteps.SERVINGS.getIndex();
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Back from vitamins returns to the nearest shown page before it: minerals, then more basic
     * values, then basic values.
     */
    public void pressedVitaminsBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        if (this.config.showMinerals) {
            this.config.count = AddFoodSteps.MINERALS.getIndex();
        } else if (this.config.showMoreBasicValues) {
            this.config.count = AddFoodSteps.MORE_BASIC_VALUES.getIndex();
        } else {
            this.config.count = AddFoodSteps.BASIC_VALUES.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }

    /**
     * Back from servings returns to the last shown optional page, checking vitamins, minerals and
     * more basic values in reverse order.
     */
    public void pressedServingsBackButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        if (this.config.showVitamins) {
            this.config.count = AddFoodSteps.VITAMINS.getIndex();
        } else if (this.config.showMinerals) {
            this.config.count = AddFoodSteps.MINERALS.getIndex();
        } else if (this.config.showMoreBasicValues) {
            this.config.count = AddFoodSteps.MORE_BASIC_VALUES.getIndex();
        } else {
            this.config.count = AddFoodSteps.BASIC_VALUES.getIndex();
        }
        this.pager.setCurrentItem(this.config.count);
    }
    
    /**
     * Starts the save. Listener errors are only logged here, and a missing food or a non-positive
     * amount ends the method without any message. The values are checked per 100 units through
     * buildFood; without findings it goes straight to validateFood, otherwise a dialog lists the
     * findings.
     */
    public void pressedServingsSaveButton(final View v) {
        try {
            this.notifyConfigListeners();
        } catch (final RuntimeException e) {
            Log.w(TAG, "Exception while transferring GUI values", e);
        }
        if (this.config.food == null || this.config.portion <= 0.0) {
            return;
        }

        final Food finalFood = this.buildFood();

        final CcnfEdition edition = this.getAppContext().getEdition();
        final CcnfPreferences preferences = this.getAppContext().getPreferences();
        // The checker sees the per-100 values from buildFood, not the values as entered for the
        // portion.
        final List<NutritionValueCheckResult> results = new NutritionValueChecker().checkNutritionValues(finalFood, this, edition, preferences);

        if (results.isEmpty()) {
            this.validateFood();
            return;
        }
        // In strict mode every finding counts as an error. Example: one error and two warnings
        // without strict mode give the header for both kinds, and the two warnings get the warning
        // suffix; in strict mode all three count as errors and no suffix appears.
        final boolean strictMode = preferences.getUserStrictMode(this);
        int countErrors = 0;
        int countWarnings = 0;
        for (NutritionValueCheckResult result : results) {
            if (strictMode || NutritionValueCheckResult.Type.ERROR == result.getType()) {
                ++countErrors;
            } else {
                ++countWarnings;
            }
        }

        final StringBuilder sbMsg = new StringBuilder();
        // The header is chosen from three cases: errors with warnings, errors only, or warnings
        // only.
        if (countErrors > 0) {
            if (countWarnings > 0) {
                sbMsg.append(this.getString(R.string.edit_error_dialog_msg_both));
            } else {
                sbMsg.append(this.getString(R.string.edit_error_dialog_msg_errors));
            }
        } else {
            sbMsg.append(this.getString(R.string.edit_error_dialog_msg_warnings));
        }
        sbMsg.append("\n\n");
        for (NutritionValueCheckResult result : results) {
            sbMsg.append("\u2022 ").append(result.getMessage()); // Unicode BULLET
            // The warning suffix is added only when errors are listed as well and strict mode is
            // off, so the two kinds can be told apart in one list.
            if (countErrors > 0 && !strictMode && NutritionValueCheckResult.Type.WARNING == result.getType()) {
                sbMsg.append(' ').append(this.getString(R.string.edit_error_dialog_suffix_warning));
            }
            sbMsg.append('\n');
        }
        sbMsg.append('\n').append(this.getString(R.string.edit_error_dialog_request));

        final Bundle args = new Bundle();
        args.putLong(KEY_CALLER_KEY, CALLERKEY_NUTRITION_ERROROR_DIALOG);
        args.putString(KEY_TITLE_STRING, this.getString(R.string.edit_error_dialog_title));
        args.putString(KEY_MESSAGE_STRING, sbMsg.toString());
        // The ignore option is offered only when nothing counts as an error and at least one
        // warning exists.
        args.putBoolean("displayIgnoreButton", !strictMode && countErrors == 0 && countWarnings > 0);

        final NutritionCheckResultDialog dialog = new NutritionCheckResultDialog();
        dialog.setArguments(args);

        try {
            dialog.show(this.getSupportFragmentManager(), Long.toString(CALLERKEY_NUTRITION_ERROROR_DIALOG));
        } catch (RuntimeException e) {
            Log.e(TAG, "Display of dialog failed", e);
        }
    }
    
    /**
     * Runs the same check as the save button on a fresh buildFood and jumps to the step that holds
     * the value of the first error, or of the first finding when none counts as an error. Indices
     * that map to no page leave the step unchanged.
     */
    private void goToNutritionErrorStep() {
        if (this.config.food == null || this.config.portion <= 0.0) {
            return;
        }

        final Food finalFood = this.buildFood();

        final CcnfEdition edition = this.getAppContext().getEdition();
        final CcnfPreferences preferences = this.getAppContext().getPreferences();
        final List<NutritionValueCheckResult> results = new NutritionValueChecker().checkNutritionValues(finalFood, this, edition, preferences);

        if (!results.isEmpty()) {
            final boolean strictMode = preferences.getUserStrictMode(this);
            NutritionValueCheckResult previewResult = null;
            // The loop stops at the first finding counted as an error and keeps the first finding
            // seen as a fallback. Example: [iron warning, vitamin C error] without strict mode
            // picks vitamin C and goes to VITAMINS; in strict mode it picks iron and goes to
            // MINERALS.
            for (NutritionValueCheckResult result : results) {
                if (strictMode || NutritionValueCheckResult.Type.ERROR == result.getType()) {
                    previewResult = result;
                    break;
                } else if (previewResult == null) {
                    previewResult = result;
                }
            }
            if (previewResult == null) {
                return;
            }
            final AddFoodSteps nextStep;
            switch (previewResult.getIndex()) {
                case INDEX_ENERGY:
                case INDEX_PURINE:
                case INDEX_CARB:
                case INDEX_SUGAR:
                case INDEX_FAT:
                case INDEX_SFA:
                case INDEX_FIBER:
                case INDEX_PROTEIN:
                case INDEX_NATRIUM:
                case INDEX_WATER:
                    nextStep = AddFoodSteps.BASIC_VALUES;
                    break;

                case INDEX_PUFA:
                case INDEX_MUFA:
                case INDEX_CHOLESTEROL:
                case INDEX_FRUCTOSE:
                case INDEX_STARCH:
                case INDEX_ALCOHOL:
                case INDEX_OXALIC_ACID:
                    nextStep = AddFoodSteps.MORE_BASIC_VALUES;
                    break;

                case INDEX_IODINE:
                case INDEX_POTASSIUM:
                case INDEX_MAGNESIUM:
                case INDEX_CALCIUM:
                case INDEX_IRON:
                case INDEX_ZINC:
                case INDEX_CHLORINE:
                case INDEX_PHOSPHOR:
                    nextStep = AddFoodSteps.MINERALS;
                    break;

                case INDEX_VITAMIN_A:
                case INDEX_VITAMIN_E:
                case INDEX_FOLIC_ACID:
                case INDEX_VITAMIN_B1:
                case INDEX_VITAMIN_B2:
                case INDEX_VITAMIN_B6:
                case INDEX_VITAMIN_C:
                case INDEX_VITAMIN_B12:
                case INDEX_VITAMIN_B3:
                case INDEX_VITAMIN_D:
                case INDEX_VITAMIN_K:
                case INDEX_VITAMIN_B5:
                    nextStep = AddFoodSteps.VITAMINS;
                    break;

                default:
                    return;
            }
            this.config.count = nextStep.getIndex();
            this.pager.setCurrentItem(this.config.count);
        }
    }
    
    /**
     * Writes the value from WaterCalculator into the water index. The food id is set to 0 while
     * the value is written and restored afterwards, both with the flag true, so the food keeps its
     * id.
     */
    private void calculateWater(final Food food) {
        final double water = WaterCalculator.calculate(food, true);
        final long foodId = food.getId();
        food.setId(0L, true);
        food.setValue(FoodValueIndices.INDEX_WATER, water);
        food.setId(foodId, true);
    }
    
    /**
     * Copies the checkbox state into proposeForOfflineApp and enables the source field to match.
     * When the box is checked, the field takes focus and the keyboard is shown after a delay of
     * 200 ms.
     */
    public void pressedPropose4OfflineAppCheckbox(final View v) {
        final CheckBox cb = this.findViewById(R.id.propose4OfflineAppCheckbox);
        final EditText et = this.findViewById(R.id.purineValueSourceEditText);
        if (cb != null && et != null) {
            this.config.proposeForOfflineApp = cb.isChecked();
            et.setEnabled(this.config.proposeForOfflineApp);
            // The field is cleared and refilled from config.note whether or not the box is now
            // checked, so toggling keeps the stored source visible.
            et.setText("");
            if (this.config.note != null && !this.config.note.isEmpty()) {
                et.append(this.config.note);
            }
            if (this.config.proposeForOfflineApp) {
                et.requestFocus();
                // Delay keyboard display
                et.postDelayed(() -> showKeyboard(et), 200L);
            }
        }
    }
    
    private void showKeyboard(final EditText textField) {
        KeyboardUtil.INSTANCE.showKeyboard(this, textField);
    }

}
