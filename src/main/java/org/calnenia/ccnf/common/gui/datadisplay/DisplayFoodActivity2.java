/*
 * Shows one food, or a virtual food built from a recipe, in a two-tab pager with a values page and
 * a portions page, and offers menu actions for editing, copying, deleting, assigning barcodes,
 * feedback, local transfer, server sync and offline download. The food is chosen by foodId from
 * the intent extras or from saved state. loadFood fills currentFood and portions lazily through
 * chained asynchronous data-access callbacks. Most actions clear currentFood, portions and
 * sourceInfo so that the next loadFood call reads fresh data from the database. The fragments pull
 * their data through the FoodListener methods and are told about changes through two listener
 * managers, one for load state and one for whether editing is enabled. Child activities report
 * back through launchers registered in onCreate; a successful result usually sets
 * listRefreshRequired, which is handed back to the caller as a result extra.
 */
package org.calnenia.ccnf.common.gui.datadisplay;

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
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import datetime.LoadingListener;
import datetime.StateListener;

import app.food.listener.FoodListener;
import app.ui.callbacks.EditFoodListener;
import app.ui.callbacks.ResultRequestListener.TextResult;
import app.nutrition.FoodPolicy;
import dialog.DialogClickListener;
import textutil.AccentRemover;
import barcode.BarcodeConverter2;
import app.dataload.RecipeUtil;
import app.bravovan.FoodOnlineChecker;
import app.bravovan.FoodUploader;
import app.bravovan.OfflineFoodDownloader;
import activity.UploadChecker;
import localtransfer.LocalTransferReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.ZipUtil;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.dataedit.AddRecipeActivity2;
import org.calnenia.ccnf.common.gui.dataedit.EditFoodActivity2;
import org.calnenia.ccnf.common.gui.dataedit.EditPortionActivity;
import org.calnenia.ccnf.common.gui.dataedit.EditPortionsFragment;
import org.calnenia.ccnf.common.gui.dataedit.EditRecipeActivity;
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity;
import org.calnenia.ccnf.common.gui.localtransfer.LocalTransferQrCodeActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.RecipeCheckerUtil;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncCallback;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncConfig;
import org.calnenia.ccnf.common.gui.util.serversync.ServerSyncResult;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.data.localtransfer.LocalTransferContainer;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * The main activity for displaying and often even editing food data.
 */
public class DisplayFoodActivity2 extends AbstractNavDrawerActivity
        implements DialogClickListener,
        FoodListener,
        IServerSyncCallback {

    /**
     * Platform line separator, used only to split paragraphs in the delete-confirmation and
     * permission-explanation dialog messages that this activity builds.
     */
    protected static final String NEWLINE = System.lineSeparator();

    /**
     * All five launchers are assigned in onCreate, because registerForActivityResult must be
     * called before the activity reaches the started state. Each launcher handles the result of
     * one kind of child activity: copy editor, normal editor, recipe creator, portion editor and
     * barcode scanner.
     */
    private ActivityResultLauncher<Intent> editCopyLauncher;
    private ActivityResultLauncher<Intent> editLauncher;
    private ActivityResultLauncher<Intent> addRecipeLauncher;
    private ActivityResultLauncher<Intent> editPortionLauncher;
    private ActivityResultLauncher<Intent> barcodeScanLauncher;

    /**
     * Can stay null if the inflated layout has no pager view; onCreate and onDestroy both check
     * for this before using it.
     */
    protected ViewPager2 pager;
    /**
     * Kept in a field so that onDestroy can unregister the same instance it registered.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    /** Flag, whether the current food is a virtual one from a recipe. */
    protected boolean isVirtualFromRecipe;
    /**
     * A null value means the food must be loaded; loadFood checks this first. Resetting it to
     * null, together with clearing portions, is how the other methods force a reload from the
     * database.
     */
    protected Food currentFood;
    /**
     * Temporary food passed in the extras or restored from saved state. While it is set, loadFood
     * adopts it instead of querying the database, isLoading reports true, and edit, delete, copy,
     * barcode, feedback and transfer actions are disabled or hidden.
     */
    protected Food previewFood;
    /**
     * Category to apply to a loaded food whose own category ID is below 1. In the WORLD edition
     * onCreate forces it to 0, so the "> 0" check in the load callbacks never passes there.
     */
    protected long categoryIdFromExtras;
    /**
     * Barcode passed in the extras; after each successful load it is copied into sourceInfo if
     * sourceInfo is still empty.
     */
    private String ean;
    /**
     * Set when the camera permission request comes back denied. The next onResume shows an info
     * dialog with key 1018; clicking that dialog, or pressing the barcode button again, clears the
     * flag.
     */
    private boolean barcodePermissionDenied;
    /**
     * Becomes true once a child editor returns RESULT_OK. It is written into the result intent on
     * back press and on deletion, and it is kept across state saving under its own key.
     */
    private boolean listRefreshRequired;
    /**
     * -1 marks "no valid food". loadExtras finishes the activity for any negative ID, and it
     * accepts 0 only together with a preview food.
     */
    protected long foodId = -1;
    /**
     * Raw portion rows of the current food. An empty list makes loadFood fetch the portions again,
     * so a food that truly has no portions is queried on every load. The portion editor result
     * clears the list to force exactly that refetch.
     */
    protected final List portions = new ArrayList<>();

    /**
     * Holds the barcode that is reported as the source tag. Each load reset sets it to null, it is
     * refilled from the ean extra, and local transfer adds it to the set of barcodes it sends.
     */
    protected final TextResult sourceInfo = new TextResult();

    /**
     * Notifies LoadingListener instances with a single loaded flag; see FoodListenerManager for
     * how that flag defaults.
     */
    protected final AbstractListenerManager foodListeners = new FoodListenerManager();
    /**
     * Notifies StateListener instances with two boolean flags; fireDisplayUpdate always sends the
     * second flag as false.
     */
    protected final AbstractListenerManager menuListeners = new MenuStateListenerManager();
    /**
     * Asynchronous check, run on every menu preparation, that decides whether the offline-sync
     * menu item becomes visible.
     */
    protected final FoodOnlineChecker offlineSyncChecker = new FoodOnlineChecker();

    /**
     * The back handler first places the refresh flag into a RESULT_OK result. It then disables
     * itself and dispatches back again, so the next handler in the chain, normally the default
     * finish, runs instead of this one. Without disabling it first, the dispatch would loop back
     * into this handler. If that dispatch throws IllegalStateException, the activity is finished
     * directly.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
            setResult(RESULT_OK, resultIntent);

            try {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            } catch (IllegalStateException e) {
                finish();
            }
        }
    };

    /**
     * Create the adapter for the view pager.
     *
     * @return the pager adapter
     */
    @NonNull
    protected FragmentStateAdapter createPagerAdapter() {
        // Subclasses can override this to supply other pages; the tab titles in onCreate handle
        // only positions 0 and 1.
        return new DisplayPagerAdapter(this);
    }

    protected int getTitleResourceId() {
        return R.string.display_title;
    }

    /**
     * Both listener groups are fired on every update. Load listeners get the loaded flag. State
     * listeners get "enabled" and a constant false. For example, when a preview food is shown,
     * enabled is false no matter what the policy says, so the fragments keep their edit controls
     * off.
     */
    protected void fireDisplayUpdate(final boolean loaded) {
        foodListeners.fireEvent(new Object[]{loaded});

        // Enable the edit menu buttons if no preview food is shown and the food is modifiable
        final boolean enabled = (previewFood == null)
                && FoodPolicy.INSTANCE.isModifiable(currentFood, this, getAppContext());
        menuListeners.fireEvent(new Object[]{enabled, false});
    }

    public String getSourceTag() {
        return sourceInfo.getText();
    }

    /**
     * Loads currently displayed food or recipe and the corresponding {@link Portion} list.
     *
     * @param callback DataAccess callback
     */
    public void loadFood(@NonNull final IDataAccessCallback callback) {
        // There are three cases: no food yet (use the preview food or load food and then
        // portions), food present but no portions (load portions only), or both present (report
        // success at once). Every path that succeeds reports true, and the caller reads the result
        // from currentFood and portions, not from the callback value.
        if (currentFood == null) {

            // use the individual preview food if defined this way
            if (previewFood != null) {
                // A preview food is adopted as is. The portion list is not fetched for it and
                // keeps whatever it already holds.
                currentFood = previewFood;
                // The success call is posted to the main looper only when the callback asks for
                // the UI thread and the current thread is not that thread; otherwise it is made
                // directly on the calling thread.
                if (callback.callOnSuccessFromUiThread()
                        && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(true));
                } else {
                    callback.onSuccess(true);
                }
                return;
            }
            // or load it from the database
            final IDataAccessCallback foodCallback = new IDataAccessCallback<Food>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }

                @Override
                public void onSuccess(final Food food) {
                    // When no food exists for the ID, the activity finishes and the caller's
                    // callback is not invoked at all, so no success, failure or cancel arrives.
                    if (food == null) {
                        Log.e(DisplayFoodActivity2.class.getSimpleName(), "Food for ID not found: " + foodId);
                        DisplayFoodActivity2.this.finish();
                        return;
                    }

                    currentFood = food;

                    // The thread preference is taken from the caller's callback, because this
                    // callback is the one that passes the final success on to it.
                    final IDataAccessCallback portionsCallback = new IDataAccessCallback<List>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return callback.callOnSuccessFromUiThread();
                        }

                        @Override
                        public void onSuccess(final List portionList) {
                            // The list is cleared before the copy so that a reload replaces the
                            // rows instead of appending duplicates. A null result leaves the list
                            // empty.
                            portions.clear();
                            if (portionList != null) {
                                portions.addAll(portionList);
                            }
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            callback.onFailure(error);
                        }

                        @Override
                        public void onCancelled() {
                            callback.onCancelled();
                        }
                    };
                    // A virtual recipe food gets portions computed from the recipe; a stored food
                    // gets its saved portion rows. The same flag also chose the food query above,
                    // so both queries always refer to the same kind of item.
                    if (isVirtualFromRecipe) {
                        getAppContext().getDataAccess().getVirtualPortionsFromRecipe(DisplayFoodActivity2.this, portionsCallback, foodId, false);
                    } else {
                        getAppContext().getDataAccess().getPortionsForFood(DisplayFoodActivity2.this, portionsCallback, foodId);
                    }
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
            };
            if (isVirtualFromRecipe) {
                getAppContext().getDataAccess().getVirtualFoodFromRecipe(this, getAppContext(), foodCallback, foodId, false);
            } else {
                getAppContext().getDataAccess().getFood(this, foodCallback, foodId, true);
            }
        } else if (portions.isEmpty()) {
            final IDataAccessCallback portionsCallback = new IDataAccessCallback<List>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return callback.callOnSuccessFromUiThread();
                }

                @Override
                public void onSuccess(final List portionList) {
                    portions.clear();
                    if (portionList != null) {
                        portions.addAll(portionList);
                    }
                    callback.onSuccess(true);
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }
            };
            if (isVirtualFromRecipe) {
                getAppContext().getDataAccess().getVirtualPortionsFromRecipe(this, portionsCallback, foodId, false);
            } else {
                getAppContext().getDataAccess().getPortionsForFood(this, portionsCallback, foodId);
            }
        } else {
            // Nothing is missing, so success is reported at once, using the same thread hop rule
            // as the preview-food branch.
            if (callback.callOnSuccessFromUiThread()
                    && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(true));
            } else {
                callback.onSuccess(true);
            }
        }
    }

    /**
     * Adds the given listener.
     * <p>
     * The following parameters will be passed:
     * <dl>
     * <dt>param 1 (optional)</dt>
     * <dd><code>true</code> if the food/recipe information was loaded successfully</dd>
     * </dl>
     *
     * @param listener the listener to add, not <code>null</code>
     */
    @Override
    public final void addLoadingListener(@NonNull final LoadingListener listener) {
        foodListeners.addListener(listener);
    }

    /**
     * Removes the given listener.
     *
     * @param listener the listener to remove, not <code>null</code>
     */
    @Override
    public final void removeLoadingListener(@NonNull final LoadingListener listener) {
        foodListeners.removeListener(listener);
    }

    /**
     * @return <code>true</code> if a temporary preview food is displayed
     */
    @Override
    public boolean isLoading() {
        return previewFood != null;
    }

    /**
     * Adds the given listener.
     * <p>
     * The following parameters will be passed:
     * <dl>
     * <dt>param 1 (optional)</dt>
     * <dd><code>true</code> if the food can be edited, or <code>false</code> if no editing
     * is possible.</dd>
     * <dt>param 2 (optional)</dt>
     * <dd>a second flag, always <code>false</code> here</dd>
     * </dl>
     *
     * @param listener the listener to add, not <code>null</code>
     */
    @Override
    public final void addStateListener(@NonNull final StateListener listener) {
        menuListeners.addListener(listener);
    }

    /**
     * Removes the given listener.
     *
     * @param listener the listener to remove, not <code>null</code>
     */
    @Override
    public final void removeStateListener(@NonNull final StateListener listener) {
        menuListeners.removeListener(listener);
    }

    /**
     * Delivers the portions of the food.
     *
     * @return a copy of the portion list
     */
    @NonNull
    @Override
    public List getNutritionRows() {
        // Returns a new list, so callers cannot add or remove rows in the activity's own list. The
        // Portion objects themselves are shared. onRefresh also uses its size to enforce the WORLD
        // row limit.
        return new ArrayList<>(portions);
    }

    /**
     * Delivers the current food instance to the callback, on the UI thread if the callback
     * requests this.
     *
     * @param callback data access callback
     */
    @Override
    public void loadData(@NonNull final IDataAccessCallback callback) {
        // When the call is posted, deliverCurrentFood reads currentFood when the runnable runs,
        // not when loadData is called. A reload that finishes in between is therefore seen by the
        // callback.
        if (callback.callOnSuccessFromUiThread()
                && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> deliverCurrentFood(callback));
        } else {
            callback.onSuccess(currentFood);
        }
    }

    @Override
    public void onFoodSelected(@NonNull final EditFoodListener fragment) {
        // stub
    }

    @Override
    public void onFoodChanged(@Nullable final EditFoodListener fragment) {
        // stub
    }

    /**
     * Kept separate so that the posted lambda reads the field at execution time.
     */
    private void deliverCurrentFood(final IDataAccessCallback callback) {
        callback.onSuccess(currentFood);
    }

    /**
     * Sub-classes might want to display some specific banner ad.
     *
     * @return Banner ad ID, or <code>null</code>, if no banner ad have to be displayed
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.pager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here. The launchers are registered first, then the toolbar, pager and tabs
        // are built, then the extras are read, a default result is set, and loadExtras runs.
        // Actual data loading starts later in onResume.
        super.onCreate(savedInstanceState);
        devLog("DisplayFoodActivity2", "onCrate");
        setContentView(R.layout.viewpager);

        // A copy is edited as a separate food, so success only marks the caller's list as stale;
        // the displayed food stays loaded.
        editCopyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                listRefreshRequired = true;
            }
        });
        // After the editor returns, either the food was deleted, in which case all state is reset
        // and the activity finishes with extraDelete so the caller can drop the entry, or it was
        // changed. In the second case only the cached data is cleared, and onResume, which runs
        // after this result is delivered, reloads it.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = result.getData();
            if (result.getResultCode() == RESULT_OK && intent != null) {
                listRefreshRequired = true;
                if (intent.getBooleanExtra("extraDelete", false)) {
                    foodId = -1;
                    isVirtualFromRecipe = false;
                    currentFood = null;
                    portions.clear();
                    sourceInfo.setText(null);
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("extraDelete", true);
                    resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    currentFood = null;
                    portions.clear();
                    sourceInfo.setText(null);
                }
            }
        });
        // The new recipe is a separate list entry, so only the refresh flag is set.
        addRecipeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                listRefreshRequired = true;
            }
        });
        // Clearing only the portions makes the next loadFood keep the food and refetch just the
        // portion rows.
        editPortionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                portions.clear();
            }
        });
        // Only RESULT_OK with data is processed; a cancelled scan is ignored silently.
        barcodeScanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent intent = result.getData();
            if (result.getResultCode() == RESULT_OK && intent != null) {
                handleBarcodeScan(intent);
            }
        });

        // adjust action bar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a toolbar the activity runs with no support action bar, so the options menu
        // depends on what the base class provides.
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
            setSupportActionBar(toolbar);
        }

        // create the tab control
        final TabLayout tabLayout = findViewById(R.id.pager_header);
        pager = findViewById(R.id.pager);
        if (tabLayout != null && pager != null) {
            final FragmentStateAdapter adapter = createPagerAdapter();
            // Save is disabled so the pager does not restore its own page state; fragments are
            // recreated fresh and read the data from this activity. The offscreen limit is larger
            // than the two pages, so both pages stay alive while switching tabs.
            pager.setSaveEnabled(false);
            pager.setOffscreenPageLimit(5);
            pager.setAdapter(adapter);
            // Titles exist only for positions 0 and 1, which matches the item count of the default
            // adapter. Any other position throws.
            new TabLayoutMediator(tabLayout, pager,
                    (tab, position) -> {
                        switch (position) {
                            case 0:
                                tab.setText(R.string.display_tab1_title);
                                break;
                            case 1:
                                tab.setText(R.string.display_tab2_title);
                            break;
                            default:
                                throw new IllegalArgumentException("position is invalid: " + position);
                    }
            }).attach();
            // Every page switch rebuilds the options menu through onPageSelectedChanged, so
            // subclasses can show different items per tab.
            pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(final int position) {
                    onPageSelectedChanged(position);
                }
            };
            pager.registerOnPageChangeCallback(pageChangeCallback);

            // check the intent for a preferred item
            final Bundle extras = getIntent().getExtras();
            // The start tab comes from extraIndex. A missing bundle, a missing key (read as -1) or
            // 0 all give tab 0; for example, extraIndex 1 opens the portions tab directly.
            int index = 0;
            if (extras != null) {
                index = extras.getInt("extraIndex", -1);
                if (index <= 0) {
                    index = 0;
                }
            }
            // select the tab
            pager.setCurrentItem(index, false);
        }

        // The drawer has to be set up before the menu is prepared, since updateMenuItems asks
        // whether it is open.
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        // retrieve transfer extras
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // WORLD ignores the category extra by forcing 0. Other editions default to 0 when the
            // key is absent.
            categoryIdFromExtras = CcnfEdition.WORLD.equals(getAppContext().getEdition()) ? 0
                    : extras.getLong("extraCategoryId", 0);
            ean = extras.getString("extraEan");
        }

        // set result parameters
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
        setResult(RESULT_OK, resultIntent);

        // loadExtras may call finish(); the rest of onCreate still runs, and the activity ends
        // after the current lifecycle step.
        loadExtras();

        // adjust title
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
        }

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * All cached state is reset before the extras are read. Examples: foodId 17 with no preview
     * loads food 17; foodId 0 with a preview food shows that preview; foodId 0 without one, or a
     * missing or negative ID, logs an error and finishes.
     */
    private void loadExtras() {
        foodId = -1;
        isVirtualFromRecipe = false;
        currentFood = null;
        portions.clear();
        sourceInfo.setText(null);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            foodId = extras.getLong("extraFoodId", -1);
            isVirtualFromRecipe = extras.getBoolean("extraIsVirtualFoodFromRecipe", false);
            // A missing key gives null, which means the food is loaded from the database.
            previewFood = (Food) extras.getSerializable("extraTempPreviewFood");
        }
        if (foodId < 0) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(), "Invalid food ID from extras: " + foodId);
            finish();
            return;
        }
        if ((foodId == 0) && (previewFood == null)) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(), "Food ID from extras indicated a recipe preview, but missing tempPreviewFood");
            finish();
            return;
        }
    }

    /**
     * Subclasses can override this to react to tab changes; the base version only rebuilds the
     * menu.
     */
    protected void onPageSelectedChanged(final int position) {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The visibility of each item is set right after inflation, and again on each
        // onPrepareOptionsMenu call.
        getMenuInflater().inflate(R.menu.display, menu);
        updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Listener references held by the fragments are dropped here so the managers do not keep
        // them after the activity is gone.
        foodListeners.clear();
        menuListeners.clear();
        if (pager != null && pageChangeCallback != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // The drawer toggle gets the first chance to consume the item, so the home button opens
        // the drawer instead of running an action.
        if (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }
        final int itemId = menuItem.getItemId();
        // Copy depends on the edition. Non-WORLD editions copy the food, or the recipe for a
        // virtual food. WORLD with the pro feature copies the recipe together with its ingredients
        // into a new recipe editor. WORLD without it only shows the pro-version snackbar.
        if (itemId == R.id.copyButton) {
            if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                copyFood();
            } else if (getAppContext().isProVersion(this, FeatureEnum.FEATURE_WORLD_PRO)) {
                copyRecipeWithIngredients();
            } else {
                displayProVersionWarningSnackbar();
            }
            return true;
        } else if (itemId == R.id.deleteButton) {
            pressedDeleteButton();
            return true;
        } else if (itemId == R.id.prefsButton) {
            pressedPrefsButton();
            return true;
        } else if (itemId == R.id.syncButton) {
            pressedSyncButton();
            return true;
        } else if (itemId == R.id.feedbackButton) {
            sendFeedback();
            return true;
        } else if (itemId == R.id.barcodeButton) {
            pressedBarcodeButton();
            return true;
        } else if (itemId == R.id.localTransferButton) {
            startLocalTransfer();
            return true;
        } else if (itemId == R.id.offlineSyncButton) {
            // Downloads the food for offline use. On success the cached state is cleared and
            // loadFood reloads both food and portions. The post-load steps repeat those of
            // onResume (category, EAN) but skip the pending work packages and the permission
            // dialog.
            final IDataAccessCallback offlineSyncCallback = new IDataAccessCallback<Pair>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(Pair result) {
                    // A missing download result shows an error snackbar.
                    if (result == null || result.getFirst() == null) {
                        retrySync();
                        return;
                    }

                    currentFood = null;
                    portions.clear();
                    sourceInfo.setText(null);
                    loadFood(new IDataAccessCallback<Boolean>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onSuccess(Boolean loaded) {
                            // Same fix-ups as after the first load: an uncategorised food gets the
                            // category from the extras, and an empty source tag gets the EAN
                            // extra.
                            if (currentFood != null && currentFood.getCategoryId() < 1 && categoryIdFromExtras > 0) {
                                currentFood.setCategoryId(categoryIdFromExtras);
                            }
                            if (sourceInfo.getText() == null && (ean != null)) {
                                sourceInfo.setText(ean);
                            }
                            invalidateOptionsMenu();
                            fireDisplayUpdate(true);
                        }

                        @Override
                        public void onFailure(IDataAccessError error) {
                            invalidateOptionsMenu();
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onCancelled() {
                            // ignore
                        }
                    });
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                    // ignore
                }

                // The error snackbar is queued on the main looper instead of being shown inside
                // the callback.
                private void retrySync() {
                    new Handler(Looper.getMainLooper()).post(this::showSyncError);
                }

                private void showSyncError() {
                    final Snackbar sb = Snackbar.with(DisplayFoodActivity2.this)
                            .type(SnackbarType.MULTI_LINE)
                            .text(R.string.offline_server_sync_error)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true);
                    SnackbarManager.show(sb, DisplayFoodActivity2.this);
                }
            };
            // The downloaded data is stored for the current foodId; the callback then decides
            // whether to reload or to show the error.
            new OfflineFoodDownloader().downloadFood(this, offlineSyncCallback, foodId);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Called again after each invalidateOptionsMenu, so item visibility follows the current
        // food, drawer state and preview state.
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // 113 is the request code used by pressedBarcodeButton and by the 1017 dialog click. An
        // empty result array, which occurs when the request is interrupted, counts as denied, and
        // so does any entry that is not granted. Example: [GRANTED] starts the scanner, [GRANTED,
        // DENIED] or [] only sets the denied flag.
        if (requestCode == 113) {
            boolean denied = grantResults.length == 0;
            for (int i = 0; !denied && i < grantResults.length; i++) {
                denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            }
            if (denied) {
                // Only the flag is set here; the explanation dialog is shown on the next onResume,
                // once the fragment manager can show dialogs.
                barcodePermissionDenied = true;
                return;
            }
            // The scanner is not started when the activity is already finishing.
            if (!isFinishing()) {
                final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeScanLauncher.launch(scanIntent);
                cancelSnackbar();
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        // Failures while restoring the view and fragment state are logged and swallowed, so the
        // activity's own fields below are still restored and the screen can load normally.
        try {
            super.onRestoreInstanceState(inState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(), "super.onRestoreInstanceState(...) failed", e);
        }

        // The keys match those written in onSaveInstanceState. This runs after onCreate's
        // loadExtras, so saved values override the intent extras for foodId, the recipe flag, the
        // refresh flag and the preview food.
        foodId = inState.getLong("foodId", -1);
        isVirtualFromRecipe = inState.getBoolean("isVirtualFoodFromRecipe", false);
        listRefreshRequired = inState.getBoolean("transferListRefreshFlag", false);
        // always refresh from database
        previewFood = (Food) inState.getSerializable("temporaryPreviewFood");
        currentFood = null;
        portions.clear();
        sourceInfo.setText(null);
    }


    @Override
    protected void onResume() {
        // Each resume reloads whatever is missing. The load callback may run off the UI thread;
        // the follow-up step then requests the UI thread because it changes the menu, fires
        // listeners and may show a dialog.
        super.onResume();

        // refresh events
        loadFood(new IDataAccessCallback<Boolean>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Boolean loaded) {
                // check for a possible provided category id
                if (currentFood != null && currentFood.getCategoryId() < 1 && categoryIdFromExtras > 0) {
                    currentFood.setCategoryId(categoryIdFromExtras);
                }

                // check for possibly provided EAN
                if (sourceInfo.getText() == null && (ean != null)) {
                    sourceInfo.setText(ean);
                }

                // The base class's pending work runs only after the food is available. Listeners
                // are notified only after that work succeeds, so the fragments see a food that is
                // fully loaded.
                executeWorkPackagesWaitingForData(new IDataAccessCallback<Void>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final Void result) {
                        invalidateOptionsMenu();
                        fireDisplayUpdate(true);

                        // Key 1018 comes back through onClick, which clears the flag, so the
                        // dialog is not shown again on later resumes.
                        if (barcodePermissionDenied) {
                            final Bundle b = new Bundle();
                            b.putLong("callerKey", 1018L);
                            b.putString("titleString", getAppContext().getAppName(DisplayFoodActivity2.this, false));
                            b.putString("messageString", getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));
                            final InfoDialogFragment infoDialog = new InfoDialogFragment();
                            infoDialog.setArguments(b);
                            try {
                                infoDialog.show(getSupportFragmentManager(), Long.toString(1018L));
                            } catch (final RuntimeException e) {
                                Log.e(DisplayFoodActivity2.class.getSimpleName(), "Display of permission denied dialog failed.", e);
                            }
                        }

                        // The server sync is relaunched for this activity on every successful
                        // resume; its outcome arrives in serverSyncFinished.
                        getAppContext().getServerSyncManager().relaunchServerSyncFor(DisplayFoodActivity2.this);
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        invalidateOptionsMenu();
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                });
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                invalidateOptionsMenu();
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        });
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only identifiers and flags are saved; the food and portions are always loaded again. The
        // preview food is the exception, since it may not exist in the database.
        outState.putLong("foodId", foodId);
        outState.putBoolean("isVirtualFoodFromRecipe", isVirtualFromRecipe);
        outState.putBoolean("transferListRefreshFlag", listRefreshRequired);
        if (previewFood != null) {
            // for a temporary food entry add it to the saved state
            outState.putSerializable("temporaryPreviewFood", previewFood);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void performAfterDataAccessError() {
        // The data-access error handling of the base class ends in a server sync for the current
        // food.
        pressedSyncButton();
    }

    /**
     * A preview, a food not loaded yet, or a finishing activity blocks editing. Outside WORLD, the
     * policy must report the food as modifiable. In WORLD, a non-virtual food with a user-defined
     * or fake ID is refused, and anything else is allowed. Example: WORLD, food 5 outside those
     * ranges, not virtual, opens EditFoodActivity2.
     */
    public void pressedEditButton(final View view) {
        if (previewFood == null && currentFood != null && !isFinishing()) {
            final CcnfEdition edition = getAppContext().getEdition();
            final boolean world = CcnfEdition.WORLD.equals(edition);
            final boolean normalEditOk = FoodPolicy.INSTANCE.isModifiable(currentFood, this, getAppContext());
            if (!world && !normalEditOk) {
                return;
            } else if (world && (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(foodId) || FoodPolicy.INSTANCE.isFakeFoodId(foodId)) && !isVirtualFromRecipe) {
                return;
            }
            final Intent intent;
            // Virtual foods are edited as recipes and stored foods in the food editor; both get
            // the same foodId extra.
            if (isVirtualFromRecipe) {
                intent = new Intent(this, EditRecipeActivity.class);
            } else {
                intent = new Intent(this, EditFoodActivity2.class);
            }
            intent.putExtra("extraFoodId", foodId);
            editLauncher.launch(intent);
            // The snackbar is dismissed whenever a child activity is launched from this screen.
            cancelSnackbar();
        }
    }

    public void pressedSaveButton(final View view) {
        // empty stub, overwrite in subclasses, if necessary
    }

    protected void pressedPrefsButton() {
        // empty stub, overwrite in subclasses, if necessary
    }

    public void pressedSyncButton() {
        // The sync is limited to the current foodId; the result comes back through
        // serverSyncFinished.
        final ServerSyncConfig config = new ServerSyncConfig();
        config.foodId = foodId;
        getAppContext().getServerSyncManager().performServerSync(
                CalneNiaStaticApplication.getInstance(getApplication(), this).getApplicationDelegate(),
                this, getAppContext(), this, config
        );
    }

    @Override
    public void serverSyncFinished(@NonNull final ServerSyncResult result) {
        // Both SUCCESS and FAILURE trigger a full reload, because the sync may have changed data
        // in either case. Any other result leaves the display as it is.
        if (ServerSyncResult.SUCCESS.equals(result) || ServerSyncResult.FAILURE.equals(result)) {
            currentFood = null;
            portions.clear();
            sourceInfo.setText(null);
            loadFood(new IDataAccessCallback<Boolean>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }

                @Override
                public void onSuccess(final Boolean loaded) {
                    if (currentFood != null && currentFood.getCategoryId() < 1 && categoryIdFromExtras > 0) {
                        currentFood.setCategoryId(categoryIdFromExtras);
                    }
                    if (sourceInfo.getText() == null && (ean != null)) {
                        sourceInfo.setText(ean);
                    }
                    invalidateOptionsMenu();
                    fireDisplayUpdate(true);
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    invalidateOptionsMenu();
                    handleDataAccessError(error);
                }

                @Override
                public void onCancelled() {
                    // ignore
                }
            });
        }
    }

    @Override
    public void onPortionChanged(@NonNull final Portion portion) {
        // Changing a portion is offered only outside WORLD. Recipe-derived portions and read-only
        // preinstalled portions each get an info dialog under key 1016 and are not edited.
        // Clicking that dialog makes onClick refire the display update, so the portion list shows
        // its stored state again.
        if (currentFood != null && !CcnfEdition.WORLD.equals(getAppContext().getEdition()) && !isFinishing()) {
            if (isVirtualFromRecipe) {
                final Bundle b = new Bundle();
                b.putLong("callerKey", 1016L);
                b.putString("titleString", getString(R.string.edit_portion_title));
                b.putString("messageString", getString(R.string.edit_portion_readonly_recipe));
                final InfoDialogFragment infoDialog = new InfoDialogFragment();
                infoDialog.setArguments(b);
                try {
                    infoDialog.show(getSupportFragmentManager(), Long.toString(1016L));
                } catch (final RuntimeException e) {
                    Log.e(DisplayFoodActivity2.class.getSimpleName(), "Display of info dialog failed.", e);
                }
                return;
            } else if (portion.isReadOnly()) {
                final Bundle b = new Bundle();
                b.putLong("callerKey", 1016L);
                b.putString("titleString", getString(R.string.edit_portion_title));
                b.putString("messageString", getString(R.string.edit_portion_readonly_preinstalled));
                final InfoDialogFragment infoDialog = new InfoDialogFragment();
                infoDialog.setArguments(b);
                try {
                    infoDialog.show(getSupportFragmentManager(), Long.toString(1016L));
                } catch (final RuntimeException e) {
                    Log.e(DisplayFoodActivity2.class.getSimpleName(), "Display of info dialog failed.", e);
                }
                return;
            }

            // Portion and food ID go to the editor. A RESULT_OK then clears the portions, so the
            // list is fetched again on resume.
            final Intent intent = new Intent(this, EditPortionActivity.class);
            intent.putExtra("extraPortion", portion);
            intent.putExtra("extraFoodId", foodId);
            editPortionLauncher.launch(intent);
            cancelSnackbar();
        }
    }

    @Override
    public void onRefresh() {
        // Adds a new portion; virtual recipe foods never get one. In WORLD, foods with
        // user-defined or fake IDs are refused, and so is a food that already has ten or more
        // rows. For example, 9 rows still lets the editor open and 10 rows does not.
        if (currentFood != null && !isVirtualFromRecipe && !isFinishing()) {
            if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                if (currentFood != null && (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(currentFood.getId())
                        || FoodPolicy.INSTANCE.isFakeFoodId(currentFood.getId()))) {
                    // not allowed
                    return;
                }

                if (getNutritionRows().size() >= 10) {
                    // not allowed
                    return;
                }
            }
            // The new portion starts with factor 1.0 and an undefined predefined unit, with the
            // localised "undefined" label as its custom unit, for the editor to fill in.
            final Portion portion = new Portion();
            portion.setFoodId(foodId);
            portion.setPortionFactor(1.0);
            portion.setPredefinedPortionUnit(PredefinedPortionUnit.UNDEFINED);
            portion.setCustomUnit(getString(R.string.predefined_portion_undefined));

            final Intent intent = new Intent(this, EditPortionActivity.class);
            intent.putExtra("extraPortion", portion);
            intent.putExtra("extraFoodId", foodId);
            editPortionLauncher.launch(intent);
            cancelSnackbar();
        }
    }

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // Dialog clicks that arrive after finish() has started are ignored.
        if (isFinishing()) {
            return;
        }
        // The info dialog for read-only portions: refiring the update lets the portions fragment
        // reset its display.
        if (callerKey == 1016L) {
            fireDisplayUpdate(true);
        } else if (callerKey == 1015L && DialogInterface.BUTTON_POSITIVE == which && foodId > 0) {
            // perform delete
            if (currentFood != null) {
                // Recipes are deleted through the recipe utility. Only a TRUE result clears the
                // state and finishes with extraDelete and a toast; FALSE or null leaves the screen
                // open with no message.
                if (isVirtualFromRecipe) {
                    final IDataAccessCallback recipeDeleteCallback = new IDataAccessCallback<Boolean>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }

                        @Override
                        public void onSuccess(final Boolean deleted) {
                            if (Boolean.TRUE.equals(deleted)) {
                                foodId = -1;
                                isVirtualFromRecipe = false;
                                currentFood = null;
                                portions.clear();
                                sourceInfo.setText(null);

                                final Intent resultIntent = new Intent();
                                resultIntent.putExtra("extraDelete", true);
                                resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
                                setResult(RESULT_OK, resultIntent);
                                if (!isFinishing()) {
                                    Toast.makeText(DisplayFoodActivity2.this, R.string.display_toast_list_delete, Toast.LENGTH_SHORT).show();
                                }
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onCancelled() {
                            // ignore
                        }
                    };
                    RecipeUtil.INSTANCE.deleteRecipe(this, currentFood.getId(), true, recipeDeleteCallback);
                    return;
                } else if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                    final IDataAccessCallback foodDeleteCallback = new IDataAccessCallback<Void>() {
                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            // The inner steps run off the UI thread. Only the final favorite step
                            // asks for the UI thread, because it shows a toast and finishes.
                            return false;
                        }

                        @Override
                        public void onSuccess(final Void nothing) {
                            final IDataAccessCallback portionDeleteCallback = new IDataAccessCallback<Void>() {
                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    return false;
                                }

                                @Override
                                public void onSuccess(final Void nothing) {
                                    final IDataAccessCallback favoriteExistsCallback = new IDataAccessCallback<Boolean>() {
                                        @Override
                                        public boolean callOnSuccessFromUiThread() {
                                            return false;
                                        }

                                        @Override
                                        public void onSuccess(final Boolean exists) {
                                            final IDataAccessCallback favoriteDeleteCallback = new IDataAccessCallback<Void>() {
                                                @Override
                                                public boolean callOnSuccessFromUiThread() {
                                                    return true;
                                                }

                                                @Override
                                                public void onSuccess(final Void nothing) {
                                                    foodId = -1;
                                                    isVirtualFromRecipe = false;
                                                    currentFood = null;
                                                    portions.clear();
                                                    sourceInfo.setText(null);

                                                    final Intent resultIntent = new Intent();
                                                    resultIntent.putExtra("extraDelete", true);
                                                    resultIntent.putExtra("extraListRefreshRequired", listRefreshRequired);
                                                    setResult(RESULT_OK, resultIntent);
                                                    if (!isFinishing()) {
                                                        Toast.makeText(DisplayFoodActivity2.this, R.string.display_toast_delete, Toast.LENGTH_SHORT).show();
                                                    }
                                                    finish();
                                                }

                                                @Override
                                                public void onFailure(final IDataAccessError error) {
                                                    // The failure handler here is called with an extra
                                                    // true argument, unlike the other steps of this
                                                    // chain.
                                                    handleDataAccessError(error, true);
                                                }

                                                @Override
                                                public void onCancelled() {
                                                    // ignore
                                                }
                                            };
                                            if (Boolean.TRUE.equals(exists)) {
                                                getAppContext().getDataAccess().deleteFoodFavorite(DisplayFoodActivity2.this, favoriteDeleteCallback, foodId);
                                            } else {
                                                // When no favorite exists the final step is still
                                                // needed. It is posted to the main looper because
                                                // this code runs off the UI thread and the final
                                                // step shows a toast and finishes.
                                                new Handler(Looper.getMainLooper()).post(() -> favoriteDeleteCallback.onSuccess(null));
                                            }
                                        }

                                        @Override
                                        public void onFailure(final IDataAccessError error) {
                                            handleDataAccessError(error);
                                        }

                                        @Override
                                        public void onCancelled() {
                                            // ignore
                                        }
                                    };
                                    getAppContext().getDataAccess().existsFoodFavorite(DisplayFoodActivity2.this, favoriteExistsCallback, foodId);
                                }

                                @Override
                                public void onFailure(final IDataAccessError error) {
                                    handleDataAccessError(error);
                                }

                                @Override
                                public void onCancelled() {
                                    // ignore
                                }
                            };
                            getAppContext().getDataAccess().deletePortionsForFood(DisplayFoodActivity2.this, portionDeleteCallback, foodId);
                        }

                        @Override
                        public void onFailure(final IDataAccessError error) {
                            handleDataAccessError(error);
                        }

                        @Override
                        public void onCancelled() {
                            // ignore
                        }
                    };
                    // currentFood is changed in memory before the update is sent. If the update
                    // fails, the in-memory food keeps the deleted flag until the next reload.
                    currentFood.setDeleted(true);
                    currentFood.setUploadId(UploadIds.NO_UPLOAD.getValue());
                    getAppContext().getDataAccess().updateFood(DisplayFoodActivity2.this, foodDeleteCallback, currentFood);
                    return;
                }
            }
        } else if (callerKey == 1017L) {
            // the permission explanation was confirmed, so request the missing permissions now
            final List<AppPermission> requiredPermissions = new ArrayList<>(1);
            requiredPermissions.add(new AppPermission("android.permission.CAMERA", true, R.string.permission_camera_barcode));

            final List<AppPermission> missingPermissions = new ArrayList<>();
            for (final AppPermission permission : requiredPermissions) {
                // A permission counts as missing only when the device SDK level reaches the level
                // the permission needs and it is not granted. On a device below that level, the
                // list stays empty and the scanner starts.
                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)
                        && ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }

            // Permission names are de-duplicated, so each name is requested once even if several
            // entries share it.
            final List<String> permissionNames = new ArrayList<>(missingPermissions.size());
            for (final AppPermission permission : missingPermissions) {
                final String permissionName = permission.getPermission();
                if (!permissionNames.contains(permissionName)) {
                    permissionNames.add(permissionName);
                }
            }
            if (permissionNames.isEmpty()) {
                final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeScanLauncher.launch(scanIntent);
                cancelSnackbar();
                return;
            }
            ActivityCompat.requestPermissions(this, permissionNames.toArray(new String[permissionNames.size()]), 113);
        } else if (callerKey == 1018L) {
            // Clicking the "permission denied" info dialog clears the flag, so onResume stops
            // showing it.
            barcodePermissionDenied = false;
        } else {
            // Unknown dialog keys go to the base class.
            super.onClick(callerKey, dialog, which);
        }
    }

    private void pressedDeleteButton() {
        final CcnfEdition edition = getAppContext().getEdition();
        // No delete for previews or for foods the policy does not allow to be edited in this
        // edition.
        if (previewFood != null || !FoodPolicy.INSTANCE.canEditFood(currentFood, edition)) {
            return;
        }

        final StringBuilder message = new StringBuilder();
        // Only a stored food outside WORLD uses the food-delete text; recipes and all WORLD items
        // use the list-delete text. The food's name follows on a new line.
        if (!CcnfEdition.WORLD.equals(edition) && !isVirtualFromRecipe) {
            message.append(getString(R.string.display_text_delete));
        } else {
            message.append(getString(R.string.display_text_list_delete));
        }
        message.append(NEWLINE).append(currentFood.getName());

        final Bundle b = new Bundle();
        // Key 1015 routes the positive click to the delete branch of onClick.
        b.putLong("callerKey", 1015L);
        b.putString("titleString", getString(R.string.display_button_delete));
        b.putString("messageString", message.toString());
        final AlertYesNoDialogFragment confirmDialog = new AlertYesNoDialogFragment();
        confirmDialog.setArguments(b);
        try {
            // Showing the dialog can throw, for example after the state has been saved; the
            // failure is logged and no dialog is shown.
            confirmDialog.show(getSupportFragmentManager(), Long.toString(1015L));
        } catch (final RuntimeException e) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(), "Display of dialog failed", e);
        }
    }

    /**
     * The flow has three outcomes. With the camera permission present, the scanner starts at once.
     * Without it and with no rationale needed, the permission is requested directly with code 113.
     * Otherwise an explanation dialog with key 1017 is shown first, and its click requests the
     * permission.
     */
    private void pressedBarcodeButton() {
        if (currentFood == null || previewFood != null || isFinishing()) {
            return;
        }
        // A new attempt clears any earlier denial, so the denial dialog is not shown on the next
        // resume.
        barcodePermissionDenied = false;

        final List<AppPermission> requiredPermissions = new ArrayList<>(1);
        requiredPermissions.add(new AppPermission("android.permission.CAMERA", true, R.string.permission_camera_barcode));

        // collect the permissions which are not granted yet
        final List<AppPermission> missingPermissions = new ArrayList<>();
        for (final AppPermission permission : requiredPermissions) {
            if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)
                    && ContextCompat.checkSelfPermission(this, permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.isEmpty()) {
            final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
            barcodeScanLauncher.launch(scanIntent);
            cancelSnackbar();
            return;
        }

        // A RuntimeException while asking about the rationale ends the whole action silently.
        final List<AppPermission> rationalePermissions = new ArrayList<>(missingPermissions.size());
        for (final AppPermission permission : missingPermissions) {
            try {
                if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, permission)) {
                    rationalePermissions.add(permission);
                }
            } catch (final RuntimeException e) {
                return;
            }
        }

        // No rationale is needed, so permission names are de-duplicated and requested right away
        // under code 113.
        if (rationalePermissions.isEmpty()) {
            // no explanation needed, request the permissions directly
            final List<String> permissionNames = new ArrayList<>(missingPermissions.size());
            for (final AppPermission permission : missingPermissions) {
                final String permissionName = permission.getPermission();
                if (!permissionNames.contains(permissionName)) {
                    permissionNames.add(permissionName);
                }
            }
            if (permissionNames.isEmpty()) {
                final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeScanLauncher.launch(scanIntent);
                cancelSnackbar();
                return;
            }
            ActivityCompat.requestPermissions(this, permissionNames.toArray(new String[permissionNames.size()]), 113);
            return;
        }

        // explain the missing permissions first
        final Set<String> listedPermissions = new HashSet<>();
        final Set<String> listedDescriptions = new HashSet<>();
        final StringBuilder message = new StringBuilder();
        message.append(getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
        for (final AppPermission permission : missingPermissions) {
            AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), permission);
            final String permissionName = permission.getPermission();
            if (listedPermissions.contains(permissionName)) {
                continue;
            }
            listedPermissions.add(permissionName);
            final String description = permission.getDescription(this);
            if (listedDescriptions.contains(description)) {
                continue;
            }
            listedDescriptions.add(description);
            message.append(NEWLINE).append(NEWLINE).append(description);
        }
        message.append(NEWLINE).append(NEWLINE)
                .append(getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));

        final Bundle b = new Bundle();
        // Key 1017 makes onClick perform the actual permission request after the user reads the
        // explanation.
        b.putLong("callerKey", 1017L);
        b.putString("titleString", getAppContext().getAppName(this, false));
        b.putString("messageString", message.toString());
        final InfoDialogFragment infoDialog = new InfoDialogFragment();
        infoDialog.setArguments(b);
        try {
            infoDialog.show(getSupportFragmentManager(), Long.toString(1017L));
        } catch (final RuntimeException e) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(), "Display of permission explanation dialog failed.", e);
        }
    }

    /**
     * Clones a recipe in a chain of steps. The recipe limit is checked first, then a new food ID
     * is fetched. After that, favorite status is copied, and the recipe data is loaded, renamed
     * and re-pointed to the new ID, then inserted. The last step opens EditRecipeActivity for the
     * copy through editCopyLauncher. Each step's failure goes to handleDataAccessError.
     */
    private void copyRecipe() {
        final IDataAccessCallback newIdCallback = new IDataAccessCallback<Long>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Long newId) {
                // Without a usable new ID the chain stops after logging, and the user sees no
                // message.
                if (newId == null || newId < 0) {
                    Log.e(DisplayFoodActivity2.class.getSimpleName(), "No new food ID available from database!");
                    return;
                }

                final IDataAccessCallback isFavoriteCallback = new IDataAccessCallback<Boolean>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onSuccess(final Boolean isFavorite) {
                        final IDataAccessCallback favoriteInsertCallback = new IDataAccessCallback<Boolean>() {
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onSuccess(final Boolean nothing) {
                                final IDataAccessCallback recipeDataCallback = new IDataAccessCallback<RecipeData>() {
                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return false;
                                    }

                                    @Override
                                    public void onSuccess(final RecipeData recipeData) {
                                        final IDataAccessCallback editRecipeCallback = new IDataAccessCallback<Boolean>() {
                                            @Override
                                            public boolean callOnSuccessFromUiThread() {
                                                return true;
                                            }

                                            @Override
                                            public void onSuccess(final Boolean inserted) {
                                                if (isFinishing()) {
                                                    return;
                                                }

                                                final Intent intent = new Intent(DisplayFoodActivity2.this, EditRecipeActivity.class);
                                                intent.putExtra("extraFoodId", newId);
                                                editCopyLauncher.launch(intent);
                                                cancelSnackbar();
                                            }

                                            @Override
                                            public void onFailure(final IDataAccessError error) {
                                                handleDataAccessError(error);
                                            }

                                            @Override
                                            public void onCancelled() {
                                                // ignore
                                            }
                                        };
                                        // With no recipe data, nothing is inserted, but the final
                                        // step still runs on the main thread and opens the editor
                                        // for the new ID.
                                        if (recipeData == null) {
                                            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                                                editRecipeCallback.onSuccess(null);
                                            } else {
                                                new Handler(Looper.getMainLooper()).post(() -> editRecipeCallback.onSuccess(null));
                                            }
                                            return;
                                        }

                                        // The recipe and each ingredient row are given the new ID,
                                        // so the inserted copy does not share ingredient rows with
                                        // the original.
                                        recipeData.setId(newId);
                                        for (final IngredientData ingredientData : recipeData.getIngredients()) {
                                            ingredientData.setRecipeId(newId);
                                        }
                                        // The copy prefix is put before the name, and the search
                                        // name is rebuilt from the result. For example, prefix
                                        // "Copy" and name "Café Soup" give "Copy Café Soup", with
                                        // the lowercased accent-free form "copy cafe soup" in the
                                        // display locale.
                                        recipeData.setName(getString(R.string.copy_name_prefix) + " " + recipeData.getName());
                                        final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                                        recipeData.setNameNoAccent(AccentRemover.removeAccents(recipeData.getName().toLowerCase(locale)));
                                        getAppContext().getDataAccess().insertRecipeData(DisplayFoodActivity2.this, editRecipeCallback, recipeData, true);
                                    }

                                    @Override
                                    public void onFailure(final IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // ignore
                                    }
                                };
                                getAppContext().getDataAccess().getRecipeData(DisplayFoodActivity2.this, recipeDataCallback, foodId);
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error, true);
                            }

                            @Override
                            public void onCancelled() {
                                // ignore
                            }
                        };
                        // A favorite original makes the copy a favorite too; otherwise the next
                        // step is called directly on the current thread.
                        if (Boolean.TRUE.equals(isFavorite)) {
                            final Favorite favorite = new Favorite();
                            favorite.setId(newId);
                            getAppContext().getDataAccess().insertListFavorite(DisplayFoodActivity2.this, favoriteInsertCallback, favorite, false);
                        } else {
                            favoriteInsertCallback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                };
                getAppContext().getDataAccess().existsListFavorite(DisplayFoodActivity2.this, isFavoriteCallback, foodId);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };
        // The limit check reports on the UI thread. A null answer is treated as an unknown error,
        // FALSE shows the "cannot add" snackbar, and only TRUE starts the chain.
        RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback<Boolean>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Boolean mayCreateRecipe) {
                if (mayCreateRecipe == null) {
                    onFailure(new UnknownDataAccessError());
                } else if (mayCreateRecipe) {
                    getAppContext().getDataAccess().getNextFreeFoodId(DisplayFoodActivity2.this, newIdCallback);
                } else {
                    RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(DisplayFoodActivity2.this, false);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        });
    }

    /**
     * Clones a stored food; a virtual recipe food goes to copyRecipe instead. The steps are: clone
     * check, fresh food load, new ID, field changes, insert, favorite copy, then portions reloaded
     * and inserted under the new ID. The last step opens EditFoodActivity2 for the copy.
     */
    private void copyFood() {
        if (currentFood == null) {
            return;
        }
        if (isVirtualFromRecipe) {
            copyRecipe();
            return;
        }
        final IDataAccessCallback foodDataCallback = new IDataAccessCallback<Food>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Food food) {
                if (food == null) {
                    Log.e(DisplayFoodActivity2.class.getSimpleName(), "Food for ID was not found: " + foodId);
                    return;
                }
                final IDataAccessCallback newIdCallback = new IDataAccessCallback<Long>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onSuccess(final Long newId) {
                        if (newId == null || newId < 0) {
                            Log.e(DisplayFoodActivity2.class.getSimpleName(), "No new food ID available from database!");
                            return;
                        }

                        // The copy gets the new ID, no storage timeout, the no-upload marker and
                        // the not-deleted state, so it behaves as a fresh local food.
                        food.setId(newId, true);
                        food.setStorageTimeoutDate(-1);
                        food.setUploadId(UploadIds.NO_UPLOAD.getValue());
                        food.setDeleted(false);

                        // The copy always points back to the first original. Copying food 42 whose
                        // copied ID is 7 keeps 7; copying 42 with copied ID -1 stores 42.
                        if (food.getCopiedId() < 0) {
                            food.setCopiedId(foodId);
                        }

                        final String copyPrefix = getString(R.string.copy_name_prefix);
                        final String oldName = food.getName();
                        final String newName = copyPrefix + " " + oldName;
                        food.setName(newName);

                        final IDataAccessCallback foodInsertCallback = new IDataAccessCallback<Boolean>() {
                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }

                            @Override
                            public void onSuccess(final Boolean inserted) {
                                final IDataAccessCallback isFavoriteCallback = new IDataAccessCallback<Boolean>() {
                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return false;
                                    }

                                    @Override
                                    public void onSuccess(final Boolean isFavorite) {
                                        final IDataAccessCallback favoriteInsertCallback = new IDataAccessCallback<Boolean>() {
                                            @Override
                                            public boolean callOnSuccessFromUiThread() {
                                                return false;
                                            }

                                            @Override
                                            public void onSuccess(final Boolean nothing) {
                                                final IDataAccessCallback getPortionsCallback = new IDataAccessCallback<List>() {
                                                    @Override
                                                    public boolean callOnSuccessFromUiThread() {
                                                        return false;
                                                    }

                                                    @Override
                                                    public void onSuccess(final List portions) {
                                                        final IDataAccessCallback insertPortionsCallback = new IDataAccessCallback<List>() {
                                                            @Override
                                                            public boolean callOnSuccessFromUiThread() {
                                                                return true;
                                                            }

                                                            @Override
                                                            public void onSuccess(final List nothing) {
                                                                if (isFinishing()) {
                                                                    return;
                                                                }

                                                                final Intent intent = new Intent(DisplayFoodActivity2.this, EditFoodActivity2.class);
                                                                intent.putExtra("extraFoodId", newId);
                                                                editCopyLauncher.launch(intent);
                                                                cancelSnackbar();
                                                            }

                                                            @Override
                                                            public void onFailure(final IDataAccessError error) {
                                                                handleDataAccessError(error);
                                                            }

                                                            @Override
                                                            public void onCancelled() {
                                                                // ignore
                                                            }
                                                        };
                                                        // A food without portions skips the insert. It still
                                                        // calls the insert callback on the main thread so the
                                                        // editor for the copy opens.
                                                        if (portions == null || portions.isEmpty()) {
                                                            new Handler(Looper.getMainLooper()).post(() -> insertPortionsCallback.onSuccess(null));
                                                        } else {
                                                            // Each fetched row is moved to the new food and made
                                                            // writable before the rows are inserted as a batch.
                                                            for (final Object obj : portions) {
                                                                final Portion portion = (Portion) obj;
                                                                portion.setFoodId(newId);
                                                                portion.setReadOnly(false);
                                                            }
                                                            getAppContext().getDataAccess().insertPortions(DisplayFoodActivity2.this, insertPortionsCallback, portions);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(final IDataAccessError error) {
                                                        handleDataAccessError(error);
                                                    }

                                                    @Override
                                                    public void onCancelled() {
                                                        // ignore
                                                    }
                                                };
                                                // Portions are read again by the original foodId, so
                                                // the copy gets the stored rows and not the cached
                                                // display list.
                                                getAppContext().getDataAccess().getPortionsForFood(DisplayFoodActivity2.this, getPortionsCallback, foodId);
                                            }

                                            @Override
                                            public void onFailure(final IDataAccessError error) {
                                                handleDataAccessError(error, true);
                                            }

                                            @Override
                                            public void onCancelled() {
                                                // ignore
                                            }
                                        };
                                        if (Boolean.TRUE.equals(isFavorite)) {
                                            final Favorite favorite = new Favorite();
                                            favorite.setId(newId);
                                            getAppContext().getDataAccess().insertFoodFavorite(DisplayFoodActivity2.this, favoriteInsertCallback, favorite, false);
                                        } else {
                                            favoriteInsertCallback.onSuccess(null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(final IDataAccessError error) {
                                        handleDataAccessError(error);
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // ignore
                                    }
                                };
                                getAppContext().getDataAccess().existsFoodFavorite(DisplayFoodActivity2.this, isFavoriteCallback, foodId);
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                handleDataAccessError(error);
                            }

                            @Override
                            public void onCancelled() {
                                // ignore
                            }
                        };
                        getAppContext().getDataAccess().insertFood(DisplayFoodActivity2.this, foodInsertCallback, food, null, false);
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                };
                getAppContext().getDataAccess().getNextFreeFoodId(DisplayFoodActivity2.this, newIdCallback);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };
        // The clone check receives the food ID and reports on the UI thread. null maps to an
        // unknown error, FALSE shows the snackbar, and TRUE loads the food with a false flag
        // before copying.
        RecipeCheckerUtil.mayCloneFood(this, new IDataAccessCallback<Boolean>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Boolean mayCreateFood) {
                if (mayCreateFood == null) {
                    onFailure(new UnknownDataAccessError());
                } else if (mayCreateFood) {
                    getAppContext().getDataAccess().getFood(DisplayFoodActivity2.this, foodDataCallback, foodId, false);
                } else {
                    RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(DisplayFoodActivity2.this, false);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        }, foodId);
    }

    /**
     * The WORLD pro copy does not write to the database. It loads the recipe and its ingredient
     * foods, renames the recipe, and opens AddRecipeActivity2 with the ingredients and the recipe
     * data. The result only sets the refresh flag.
     */
    private void copyRecipeWithIngredients() {
        final IDataAccessCallback recipeDataCallback = new IDataAccessCallback<RecipeData>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final RecipeData recipeData) {
                if (recipeData == null) {
                    Log.e(DisplayFoodActivity2.class.getSimpleName(), "List/recipe for ID was not found: " + foodId);
                    return;
                }
                // Ingredient food IDs are collected once each, in first-seen order. For example,
                // ingredients with foods 5, 9 and 5 give [5, 9].
                final List<Long> foodIdList = new ArrayList<>();
                for (final IngredientData ingredientData : recipeData.getIngredients()) {
                    // This local variable hides the activity's foodId field inside the loop.
                    final Long foodId = ingredientData.getFoodId();
                    if (!foodIdList.contains(foodId)) {
                        foodIdList.add(foodId);
                    }
                }

                final IDataAccessCallback foodsCallback = new IDataAccessCallback<Map>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }

                    @Override
                    public void onSuccess(final Map foods) {
                        if (foods == null) {
                            Log.e(DisplayFoodActivity2.class.getSimpleName(), "No foods for ingredients found!");
                            return;
                        }

                        if (isFinishing()) {
                            return;
                        }

                        final ArrayList<Ingredient> ingredients = new ArrayList<>();
                        for (final IngredientData ingredientData : recipeData.getIngredients()) {
                            // Ingredients whose food is not in the returned map are left out of
                            // the copy without any message.
                            final Food food = (Food) foods.get(ingredientData.getFoodId());
                            if (food != null) {
                                final Ingredient ingredient = new Ingredient(food, ingredientData.getAmount());
                                ingredient.setComment(ingredientData.getComment());
                                ingredients.add(ingredient);
                            }
                        }

                        final String copyPrefix = getString(R.string.copy_name_prefix);
                        final String oldName = recipeData.getName();
                        final String newName = copyPrefix + " " + oldName;

                        recipeData.setName(newName);
                        final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                        final String newNameNoAccent = AccentRemover.removeAccents(recipeData.getName().toLowerCase(locale));
                        recipeData.setNameNoAccent(newNameNoAccent);
                        // The ingredient rows are removed from the recipe data because the
                        // ingredients travel separately as Ingredient objects with their full
                        // foods.
                        recipeData.getIngredients().clear();

                        final Intent intent = new Intent(DisplayFoodActivity2.this, AddRecipeActivity2.class);
                        intent.putExtra("extraIngredientList", ingredients);
                        intent.putExtra("extraRecipeData", recipeData);
                        intent.putExtra("extraDisplayCopyPublicListNote", false);
                        addRecipeLauncher.launch(intent);
                        cancelSnackbar();
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        handleDataAccessError(error);
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                };
                getAppContext().getDataAccess().getFoods(DisplayFoodActivity2.this, getAppContext(), foodsCallback, foodIdList, true);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };
        RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback<Boolean>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Boolean mayCreateRecipe) {
                if (mayCreateRecipe == null) {
                    onFailure(new UnknownDataAccessError());
                } else if (mayCreateRecipe) {
                    getAppContext().getDataAccess().getRecipeData(DisplayFoodActivity2.this, recipeDataCallback, foodId);
                } else {
                    RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(DisplayFoodActivity2.this, false);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        });
    }

    private void handleBarcodeScan(@NonNull final Intent intent) {
        final String barcodeFormatStr = intent.getStringExtra("SCAN_RESULT_FORMAT");
        final BarcodeFormat format = BarcodeFormat.Companion.fromString(barcodeFormatStr);
        // A QR code here is reported as not supported instead of being treated as a product
        // barcode.
        if (BarcodeFormat.QR_CODE.equals(format)) {
            new LocalTransferReceiver().showNotSupportedError(this);
            return;
        }
        String barcode = intent.getStringExtra("SCAN_RESULT");
        if (barcode == null) {
            Log.e(DisplayFoodActivity2.class.getSimpleName(),
                    "Received no barcode, nor a QR code. Format: " + barcodeFormatStr);
            return;
        }
        Log.d(DisplayFoodActivity2.class.getSimpleName(),
                "Barcode " + barcode + " (" + format + ")");
        // The converter may normalise the scanned code for its format; when it returns a pair, the
        // first element becomes the barcode that is checked and stored.
        final Pair converted = BarcodeConverter2.INSTANCE.convert(
                barcode,
                format);
        if (converted != null) {
            barcode = (String) converted.getFirst();
            Log.d(DisplayFoodActivity2.class.getSimpleName(),
                    "Converted to " + barcode + " (" + converted.getSecond() + ")");
        }
        // Valid EAN-8, valid EAN-13 and unknown barcode types are accepted. Any other checker
        // result shows a toast and opens the scanner again.
        final BarcodeChecker.Result barcodeResult = BarcodeChecker.Companion.isBarcodeValid(barcode);
        if (BarcodeChecker.Result.VALID_EAN8 != barcodeResult
                && BarcodeChecker.Result.VALID_EAN13 != barcodeResult
                && BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE != barcodeResult) {
            // no valid barcode -> show info and another scan try
            if (!isFinishing()) {
                Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
                final Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
                barcodeScanLauncher.launch(scanIntent);
                cancelSnackbar();
            }
            return;
        }
        // The food ID field is used, because currentFood may not be reloaded yet when the scan
        // result arrives.
        final BarcodeAssignment ba = new BarcodeAssignment(barcode, foodId);
        ba.setUploadFoodId(UploadIds.NO_UPLOAD.getValue());
        final ICcnfAppContext appContext = getAppContext();
        final IDataAccessCallback barcodeCallback = new IDataAccessCallback<Void>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final Void nothing) {
                // An upload is tried only in the FULL edition, only when the transfer of offline
                // data is enabled, and only when the check replaced the no-upload marker with a
                // value below 1. If the check returned nothing, the marker stays and no upload
                // happens.
                final long confirmedFoodId = ba.getUploadFoodId();
                if (CcnfEdition.FULL.equals(appContext.getEdition())
                        && confirmedFoodId < 1 && confirmedFoodId != UploadIds.NO_UPLOAD.getValue()
                        && appContext.getPreferences().isTransferOfOfflineDataEnabled(DisplayFoodActivity2.this)) {
                    new FoodUploader().uploadBarcodeIfRequired(getApplicationContext(), appContext, ba);
                }
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };
        // The assignment is first checked for upload status, then stored. If the check fails, the
        // barcode is not stored at all and no message is shown.
        final IDataAccessCallback checkBarcodeCallback = new IDataAccessCallback<UploadIds>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(final UploadIds result) {
                // A null check result leaves the no-upload marker in place before the insert.
                if (result != null) {
                    ba.setUploadFoodId(result.getValue());
                }
                appContext.getDataAccess().insertBarcode(DisplayFoodActivity2.this, barcodeCallback, ba, false);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                // ignore
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };

        new UploadChecker().checkBarcodeAssignment(checkBarcodeCallback, appContext, ba);
    }

    private void sendFeedback() {
        // Feedback is offered only for a loaded, stored item. The name and brand are joined with
        // "; " when a brand exists, for example "Yogurt; BrandName".
        if (currentFood == null || previewFood != null) {
            return;
        }

        final StringBuilder nameBrandBuilder = new StringBuilder(currentFood.getName());
        if (!Util.isNullOrEmpty(currentFood.getBrand())) {
            nameBrandBuilder.append("; ").append(currentFood.getBrand());
        }

        final FeedbackActivity.ItemType type = isVirtualFromRecipe ? FeedbackActivity.ItemType.RECIPE : FeedbackActivity.ItemType.FOOD;
        final Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("extraItemId", currentFood.getId());
        intent.putExtra("extraItemName", nameBrandBuilder.toString());
        intent.putExtra("extraItemType", type);
        startActivity(intent);
    }

    /**
     * Local transfer needs the FULL or PURINE edition and an existing, not deleted, editable,
     * non-virtual food. In FULL it also needs the platinum feature, and a subclass can veto it
     * through isLocalTransferAllowed.
     */
    private void startLocalTransfer() {
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean full = CcnfEdition.FULL.equals(edition);
        final boolean purine = CcnfEdition.PURINE.equals(edition);
        if ((!full && !purine) || previewFood != null || currentFood == null || currentFood.isDeleted() || !currentFood.isEditable()) {
            return;
        }
        if (isVirtualFromRecipe) {
            return;
        }
        if (full && !getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            displayProPlatinumVersionWarningSnackbar();
            return;
        }

        if (!isLocalTransferAllowed()) {
            return;
        }

        final List<Portion> portionList = new ArrayList<>();
        // Placeholder string rows from the portion list adapter are skipped, so only real portions
        // are sent.
        for (final Object portionObj : portions) {
            final Portion portion = (Portion) portionObj;
            if (portion instanceof PortionListAdapter.FakeStringPortion) {
                continue;
            }
            portionList.add(portion);
        }

        final IDataAccessCallback barcodeCallback = new IDataAccessCallback<Set<String>>() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Set<String> barcodes) {
                // Stored barcodes and the current source tag are merged into one set, so a source
                // tag that is already stored appears once.
                final Set<String> barcodesFinal = new HashSet<>();
                if (barcodes != null) {
                    barcodesFinal.addAll(barcodes);
                }
                if (sourceInfo.getText() != null) {
                    barcodesFinal.add(sourceInfo.getText());
                }
                // The food, its real portions and the barcodes are packed into a container, turned
                // into JSON with Gson and zipped. The bytes are then handed to the QR code
                // activity.
                final LocalTransferContainer container = LocalTransferContainer.Companion.of(currentFood, portionList, barcodesFinal);
                final String json = new Gson().toJson(container);
                if (json == null) {
                    return;
                }
                final byte[] zipped = new ZipUtil().zipString(json);

                final Intent intent = new Intent(DisplayFoodActivity2.this, LocalTransferQrCodeActivity.class);
                intent.putExtra("extraRawData", zipped);
                startActivity(intent);
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public void onCancelled() {
                // ignore
            }
        };
        getAppContext().getDataAccess().getBarcodesForFood(this, barcodeCallback, foodId);
    }

    /** Allows to overwrite in subclasses. */
    protected boolean isLocalTransferAllowed() {
        return true;
    }

    /**
     * Sets the visibility of each menu item from the edition, the pro status, the food policy, the
     * drawer state and whether a preview or a virtual recipe is shown. An open drawer hides every
     * action, and a preview hides all food actions.
     */
    protected void updateMenuItems(final Menu menu) {
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean world = CcnfEdition.WORLD.equals(edition);
        final boolean full = CcnfEdition.FULL.equals(edition);
        final boolean proPlatinum = full && getAppContext().isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
        final FoodPolicy policy = FoodPolicy.INSTANCE;
        final boolean removable = policy.isRemovable(currentFood, edition);
        final boolean editable = policy.canEditFood(currentFood, edition);
        final boolean readOnly = policy.isReadOnly(currentFood, edition);

        final boolean navDrawerOpen = isNavDrawerOpen();

        MenuItem item = menu.findItem(R.id.addButton);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.copyButton);
        if (item != null) {
            // Copy is shown outside WORLD for any food, and in WORLD only for recipe-derived
            // foods.
            item.setVisible(!navDrawerOpen && (!world || isVirtualFromRecipe) && (previewFood == null));
        }

        item = menu.findItem(R.id.deleteButton);
        if (item != null) {
            item.setVisible(!navDrawerOpen && editable && previewFood == null);
        }

        item = menu.findItem(R.id.prefsButton);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.syncButton);
        if (item != null) {
            // Manual server sync is offered only in the WORLD edition.
            item.setVisible(!navDrawerOpen && world && previewFood == null);
        }

        item = menu.findItem(R.id.feedbackButton);
        if (item != null) {
            // Feedback is offered only for foods the policy reports as read-only.
            item.setVisible(!navDrawerOpen && readOnly && previewFood == null);
        }

        item = menu.findItem(R.id.barcodeButton);
        if (item != null) {
            // Barcode assignment also needs WORLD, or FULL with the platinum feature, on top of
            // the policy check.
            item.setVisible(
                    !navDrawerOpen
                            && previewFood == null
                            && policy.canAssignBarcode(currentFood, edition)
                            && (world || proPlatinum));
        }

        item = menu.findItem(R.id.localTransferButton);
        if (item != null) {
            item.setVisible(
                    !navDrawerOpen
                            && previewFood == null
                            && !world
                            && removable
                            && !isVirtualFromRecipe);
        }

        final MenuItem offlineSyncItem = menu.findItem(R.id.offlineSyncButton);
        if (offlineSyncItem != null) {
            // The offline-sync item is hidden at first, and the asynchronous check reveals it only
            // on a TRUE answer. Every menu preparation starts a new check, and failures keep the
            // item hidden.
            offlineSyncItem.setVisible(false);
            if (!navDrawerOpen && !world && previewFood == null && !isVirtualFromRecipe) {
                final IDataAccessCallback offlineSyncCheckCallback = new IDataAccessCallback<Boolean>() {
                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }

                    @Override
                    public void onSuccess(final Boolean result) {
                        offlineSyncItem.setVisible(Boolean.TRUE.equals(result));
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        // ignore
                    }

                    @Override
                    public void onCancelled() {
                        // ignore
                    }
                };
                offlineSyncChecker.checkFoodOnline(this, foodId, offlineSyncCheckCallback);
            }
        }
    }

    /**
     * A missing or non-boolean first parameter counts as a successful load, so a fire without
     * arguments reports true.
     */
    private static final class FoodListenerManager extends AbstractListenerManager<LoadingListener> {

        @Override
        public void fireEvent(@NonNull final LoadingListener listener, @Nullable final Object... params) {
            boolean loadingOk = true;
            if (params != null && params.length >= 1
                    && params[0] instanceof Boolean) {
                loadingOk = (Boolean) params[0];
            }
            listener.onLoadingChanged(loadingOk);
        }
    }

    /**
     * Listeners are called only when both parameters are booleans; any other call is dropped
     * silently.
     */
    private static final class MenuStateListenerManager extends AbstractListenerManager<StateListener> {

        @Override
        public void fireEvent(@NonNull final StateListener listener, @Nullable final Object... params) {
            if (params != null && params.length >= 2
                    && params[0] instanceof Boolean
                    && params[1] instanceof Boolean) {
                listener.onStateChanged((Boolean) params[0], (Boolean) params[1]);
            }
        }
    }

    /**
     * Pager adapter for the values tab and the portions tab.
     */
    private static class DisplayPagerAdapter extends FragmentStateAdapter {
        DisplayPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @Override
        public int getItemCount() {
            // Two pages, matching the two titles set up by the tab mediator in onCreate.
            return 2;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Position 0 is the values page and position 1 the portion list; any other position
            // throws, as in the title callback.
            switch (position) {
                case 0: {
                    return new DisplayValuesFragment();
                }
                case 1: {
                    return new EditPortionsFragment();
                }
                default: throw new IllegalArgumentException("position is invalid: " + position);
            }
        }
    }

}
