/*
 * Lets the user edit a food's nutrition values, portions, barcode, categories and note on a
 * two-page pager, then checks the input and saves it in the way the current edition requires.
 * Loading is a chain of data-access callbacks that fills currentFood, originalName, originalBrand
 * and portions before the caller's callback is told of success. transferGuiValues fires the
 * registered EditFoodListeners so the entered values reach currentFood before any check, save,
 * note edit, state save or page switch. Saving runs pressedSaveButton, then
 * checkFoodValuesAndSave, then trySave and saveFood. Dialogs carry a caller key, and the two
 * onClick overloads use that key to route the user's answer to the next step.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import activity.UploadChecker;

import barcode.BarcodeConverter2;

import dialog.DialogCallbackListener;

import app.bravovan.FoodOnlineChecker;
import app.bravovan.FoodUploader;
import app.bravovan.OfflineFoodDownloader;

import host.EditFoodListenerHost;

import app.ui.callbacks.EditFoodListener;
import app.ui.callbacks.FoodListener;
import app.ui.callbacks.ItemsListener;
import app.ui.callbacks.ResultRequestListener;

import localtransfer.LocalTransferReceiver;

import app.nutrition.FoodPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

import org.calnenia.android.barcode.BarcodeFormat;
import org.calnenia.android.barcode.LiveBarcodeScanningActivity;
import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.CheckBoxDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.app.InfoDialogFragment;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.context.AppPermissionUtil;
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.barcode.BarcodeChecker;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.browse.BrowseCategoriesActivity;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.io.data.BarcodeAssignment;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.dataaccess.IWorldPublicDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.dataedit.NutritionValueChecker;
import org.calnenia.ccnf.common.logic.dataedit.NutritionValueCheckResult;

/**
 * Activity to display food values, edit them and save them.
 */
public class EditFoodActivity2 extends DisplayFoodActivity2 implements EditFoodListenerHost, DialogCallbackListener {

    /**
     * Static helper class as ListenerManager for the EditFoodListeners.
     */
    private static class EditListenerManager extends AbstractListenerManager {

        /**
         * Creates a new instance of the EditListenerManager.
         */
        EditListenerManager() {
            super(false, false, false);
        }

        /**
         * Reads up to four positional params: slot 0 a Food, slot 1 a portion list, slot 2 a
         * TextResult, slot 3 a Boolean scrolledToFood flag. A slot that is absent or holds another
         * type is skipped, so each interface call below only happens when its value and the
         * listener's type both fit.
         */
        public void fireListeners(final EditFoodListener listener, final Object... params)
            throws RuntimeException {
            Food food = null;
            if (params != null && params.length > 0 && params[0] instanceof Food) {
                food = (Food) params[0];
            }
            List<Portion> portions = null;
            // Generic types are erased at runtime, so any List in slot 1 is accepted as the
            // portion list; its elements are not checked here.
            if (params != null && params.length > 1 && params[1] instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<Portion> p = (List<Portion>) params[1];
                portions = p;
            }
            ResultRequestListener.TextResult textResult = null;
            if (params != null && params.length > 2 && params[2] instanceof ResultRequestListener.TextResult) {
                textResult = (ResultRequestListener.TextResult) params[2];
            }
            // The flag defaults to true and only becomes false for an explicit Boolean.FALSE in
            // slot 3, as sent by transferGuiValues(false) from onSaveInstanceState.
            boolean scrolledToFood = true;
            if (params != null && params.length > 3 && params[3] instanceof Boolean
                && !((Boolean) params[3]).booleanValue()) {
                scrolledToFood = false;
            }
            // Each listener call has its own try block, so a failing FoodListener still lets the
            // ItemsListener and ResultRequestListener calls run. Only the first RuntimeException
            // is kept and rethrown after all three; later ones are dropped.
            RuntimeException firstException = null;
            try {
                if (food != null && listener instanceof FoodListener) {
                    ((FoodListener) listener).onFoodChosen(food, scrolledToFood);
                }
            } catch (final RuntimeException e1) {
                firstException = e1;
            }
            try {
                if (portions != null && listener instanceof ItemsListener) {
                    ((ItemsListener) listener).onItemsSelected(portions);
                }
            } catch (final RuntimeException e2) {
                if (null == firstException) {
                    firstException = e2;
                }
            }
            try {
                if (textResult != null && listener instanceof ResultRequestListener) {
                    ((ResultRequestListener) listener).provideResult(textResult);
                }
            } catch (final RuntimeException e3) {
                if (null == firstException) {
                    firstException = e3;
                }
            }
            if (firstException != null) {
                throw firstException;
            }
        }

        @Override
        public void fireEvent(final Object listener, final Object[] params) {
            // Casts every registered listener to EditFoodListener, so an object of another type
            // added to the manager would fail here with a ClassCastException.
            fireListeners((EditFoodListener) listener, params);
        }
    }

    /**
     * Adapter managing the pages.
     */
    private static class EditPagerAdapter extends FragmentStateAdapter {

        /**
         * Creates a new instance of the EditPagerAdapter.
         * @param activity The activity using the adapter.
         */
        EditPagerAdapter(@androidx.annotation.NonNull final FragmentActivity activity) {
            super(activity);
        }

        @androidx.annotation.NonNull
        @Override
        public Fragment createFragment(final int position) {
            // Position 0 is the values page and position 1 the portions page; because getItemCount
            // returns 2, the default branch is reached only through a bad position from a caller.
            switch (position) {
            case 0:
                return new EditValuesFragment();
            case 1:
                return new EditPortionsFragment();
            default:
                throw new IllegalArgumentException("position is invalid: " + position);
            }
        }

        @Override
        public final int getItemCount() {
            return 2;
        }
    }

    /**
     * Holds the EditFoodListeners added through addEditFoodListener; transferGuiValues fires them
     * and onDestroy clears them.
     */
    private final AbstractListenerManager listenerManager;

    /**
     * The original name.
     */
    private String originalName;

    /**
     * The original brand.
     */
    private String originalBrand;

    /**
     * This and the two launchers below are registered in onCreate, as the Activity Result API
     * requires registration before the activity is started; launching one before onCreate would
     * hit a null field.
     */
    private ActivityResultLauncher<Intent> barcodeScanLauncher2;

    private ActivityResultLauncher<Intent> browseCategoriesLauncher;

    /**
     * Result of this launcher is written with setCategoryId2, while browseCategoriesLauncher
     * writes setCategoryId.
     */
    private ActivityResultLauncher<Intent> browseCategories2Launcher;

    /**
     * Whether permission was denied.
     */
    private boolean permissionDenied;

    /**
     * Initializes a new instance of the EditFoodActivity2.
     */
    public EditFoodActivity2() {
        // Created once per instance and never replaced, so listeners added at any point before
        // onDestroy reach the same manager.
        this.listenerManager = new EditListenerManager();
    }

    @Override
    public void addEditFoodListener(final EditFoodListener listener) {
        // Adding the same listener twice depends on how AbstractListenerManager treats duplicates;
        // this method passes the call on unchanged.
        this.listenerManager.addListener(listener);
    }

    @Override
    public void removeEditFoodListener(final EditFoodListener listener) {
        this.listenerManager.removeListener(listener);
    }

    /**
     * Runs after the nutrition checker has passed or the user has chosen to go on. It repeats the
     * edition and modifiability guards from pressedSaveButton, rejects the first negative value,
     * and in the World edition asks about a changed name or brand before calling trySave.
     */
    private void checkFoodValuesAndSave() {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        final boolean worldEdition = CcnfEdition.WORLD.equals(edition);

        // Without a loaded food nothing can be checked or saved, so the call ends with no message.
        if (this.currentFood == null) {
            return;
        }

        // world edition and user defined food => nothing to do here
        if (worldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(this.foodId)) {
            return;
        }

        // not world edition => test whether the food is editable => if not, do nothing here
        if (!worldEdition && !FoodPolicy.INSTANCE.isModifiable(this.currentFood, this, appContext)) {
            return;
        }

        // Values are tested in a fixed order and only the first negative one is reported: with
        // energy -5 and fat -2 only the energy message appears and the method returns before any
        // save.
        if (this.currentFood.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0) {
            // Each branch checks isFinishing before showing a snackbar so no message is attached
            // to an activity that is closing; the save is stopped either way.
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_energy).duration(
                                                                                                                Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    this);
            return;
        } else if (this.currentFood.getValue(FoodValueIndices.INDEX_FAT) < 0.0) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_fat).duration(
                                                                                                                                Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                                 this);
            return;
        } else if (worldEdition && this.currentFood.getValue(FoodValueIndices.INDEX_SFA) < 0.0) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_sfa).duration(
                                                                                                                            Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                                 this);
            return;
        } else if (this.currentFood.getValue(FoodValueIndices.INDEX_CARB) < 0.0) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_carbs).duration(
                                                                                                                                Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                                 this);
            return;
        } else if (worldEdition && this.currentFood.getValue(FoodValueIndices.INDEX_SUGAR) < 0.0) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_sugar).duration(
                                                                                                                              Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                                 this);
            return;
        } else if (this.currentFood.getValue(FoodValueIndices.INDEX_PROTEIN) < 0.0) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_protein).duration(
                                                                                                                 Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    this);
            return;
        } else if (this.currentFood.getValue(FoodValueIndices.INDEX_NATRIUM) < 0.0) {
            if (isFinishing()) {
                return;
            }
            // The natrium slot is reported with the salt text or the natrium text, depending on
            // the user's salt preference.
            final boolean useSalt = appContext.getPreferences().isSalt(this);
            SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(
                                                                           useSalt ? R.string.edit_error_salt
                                                                                   : R.string.edit_error_natrium).duration(
                                                                                                                           Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    this);
            return;
        } else if (CcnfEdition.PURINE.equals(edition)) {
            if (this.currentFood.getValue(FoodValueIndices.INDEX_PURINE) < 0.0) {
                if (isFinishing()) {
                    return;
                }
                SnackbarManager.show(
                        Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_purine).duration(
                                                                                                                     Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                        this);
                return;
            }
        }

        // The name and brand prompt only runs in the World edition and only when at least one of
        // originalName or originalBrand was recorded while loading or restored from saved state.
        if (worldEdition && (this.originalName != null || this.originalBrand != null)) {
            // if name and/or brand changed, ask the user whether to change name and/or brand
            final String name = this.currentFood.getName();
            // A null originalName makes nameUnchanged false, so the dialog is shown; getName is
            // expected to return non-null, as calling equals on it would throw otherwise.
            final boolean nameUnchanged = name.equals(this.originalName);
            String brand = this.currentFood.getBrand();
            // A null brand and a null originalBrand are both compared as the empty string, so
            // changing a missing brand to "" counts as unchanged and goes straight to
            // trySave(false).
            if (brand == null) {
                brand = ""; //$NON-NLS-1$
            }
            final boolean brandUnchanged = brand.equals(this.originalBrand != null ? this.originalBrand : ""); //$NON-NLS-1$
            // When nothing changed, the existing food is updated without asking, the same as a
            // positive answer in the dialog.
            if (nameUnchanged && brandUnchanged) {
                trySave(false);
                return;
            }
            final StringBuilder msg = new StringBuilder();
            // The message text depends on what changed: both name and brand use the four-argument
            // text (old name, old brand, new name, new brand), only the name uses two name
            // arguments, and only the brand uses two brand arguments.
            if (!nameUnchanged) {
                if (!brandUnchanged) {
                    msg.append(
                            getString(R.string.edit_name_change_text_name_brand, this.originalName, this.originalBrand, name,
                                    brand));
                } else {
                    msg.append(getString(R.string.edit_name_change_text_name, this.originalName, name));
                }
            } else {
                msg.append(getString(R.string.edit_name_change_text_brand, this.originalBrand, brand));
            }
            msg.append("\n\n").append(getString(R.string.edit_name_change_question)); //$NON-NLS-1$
            final Bundle args = new Bundle();
            // Key 1042 is matched in onClick: BUTTON_POSITIVE calls trySave(false) to change the
            // existing food, BUTTON_NEGATIVE calls trySave(true) to create a new one, and any
            // other button saves nothing.
            args.putLong("callerKey", 1042L);
            args.putString("titleString", getString(R.string.edit_name_change_title));
            args.putString("messageString", msg.toString());
            final NameBrandChangeDialog dialog = new NameBrandChangeDialog();
            dialog.setArguments(args);
            try {
                // A failure to show the dialog is only logged, and the method still returns, so
                // nothing is saved until the user presses save again.
                dialog.show(getSupportFragmentManager(), Long.toString(1042L));
            } catch (final RuntimeException e) {
                Log.e("EditFoodActivity2", "Display of dialog failed", e);
            }
            return;
        }
        trySave(false);
    }

    @Override
    protected FragmentStateAdapter createPagerAdapter() {
        return new EditPagerAdapter(this);
    }

    @Override
    protected void fireDisplayUpdate(final boolean fromPaging) {
        // Food listeners get the paging flag, and menu listeners get Boolean.FALSE plus whether
        // FoodPolicy lets the current food be modified, so menus can follow the food's state after
        // each transfer.
        this.foodListeners.fireEvent(new Object[]{Boolean.valueOf(fromPaging)});
        this.menuListeners.fireEvent(new Object[]{Boolean.FALSE,
                FoodPolicy.INSTANCE.isModifiable(this.currentFood, this, getAppContext())});
    }

    @Override
    protected int getTitleResourceId() {
        // Proposal editing has its own title, and the same resource id is reused as the title of
        // the offline and queued dialogs.
        if (isProposalEdit()) {
            return R.string.edit_title_proposal;
        }
        return R.string.edit_title;
    }

    /**
     * Returns the original brand.
     * @return The original brand.
     */
    String getOriginalBrand() {
        return this.originalBrand;
    }

    private boolean isProposalEdit() {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        // A proposal edit needs the Full or Purine edition, a positive foodId, and an ID at or
        // below UPPER_PREDEFINED_FOOD_ID_LIMIT or at or above UPPER_PRIVATE_FOOD_ID_RANGE; IDs
        // strictly between the two limits are edited normally.
        return (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) && this.foodId > 0
               && (this.foodId <= Food.UPPER_PREDEFINED_FOOD_ID_LIMIT || this.foodId >= Food.UPPER_PRIVATE_FOOD_ID_RANGE);
    }

    protected boolean isInputValid() {
        // Values are pulled from the pages first; an IllegalArgumentException raised while doing
        // so carries the message shown in the snackbar, and the input counts as invalid.
        try {
            transferGuiValues(true);
        } catch (final IllegalArgumentException e) {
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(e.getMessage()).duration(
                                Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                        this);
            }
            return false;
        }
        // Only negative energy is tested here; the wider nutrition checks run in pressedSaveButton
        // and checkFoodValuesAndSave.
        if (this.currentFood.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0) {
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(R.string.edit_error_energy).duration(
                                Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                        this);
            }
            return false;
        }
        return true;
    }

    @Override
    public void loadFood(final IDataAccessCallback callback) {
        // With no food yet, FoodOnlineChecker decides the source: TRUE loads food and portions
        // together through loadFoodAndPortions, any other result loads the food by ID from local
        // data access.
        if (this.currentFood == null) {
            final IDataAccessCallback offlineCallback = new IDataAccessCallback<Boolean>() {

                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Success is taken off the UI thread here because its handler only starts the
                    // next data access step; the caller's own callback decides its thread later.
                    return false;
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public void onSuccess(final Boolean result) {
                    if (Boolean.TRUE.equals(result)) {
                        loadFoodAndPortions(callback);
                    } else {
                        loadFoodById(callback);
                    }
                }
            };
            final FoodOnlineChecker onlineChecker = new FoodOnlineChecker();
            onlineChecker.checkFoodOnline(this, this.foodId, offlineCallback);
        } else {
            // A food restored from saved state can arrive without portions, and in that case only
            // the portions are reloaded.
            if (this.portions.isEmpty()) {
                loadPortions(callback);
            } else {
                // When the caller wants its success on the UI thread and this runs on another
                // thread, the call is posted to the main looper; otherwise it runs at once on the
                // current thread.
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> callback.onSuccess(Boolean.TRUE));
                } else {
                    callback.onSuccess(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Downloads the food and its portions as one pair. A null pair or a pair with a null food
     * falls back to loadFoodById, so a failed download still tries local data.
     */
    private void loadFoodAndPortions(final IDataAccessCallback callback) {
        final IDataAccessCallback localCallback = new IDataAccessCallback<Pair<Food, List<Portion>>>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                callback.onFailure(error);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSuccess(final Pair<Food, List<Portion>> result) {
                if (result == null) {
                    loadFoodById(callback);
                    return;
                }
                EditFoodActivity2.this.currentFood = result.getFirst();
                if (EditFoodActivity2.this.currentFood == null) {
                    loadFoodById(callback);
                    return;
                }
                // The name and brand are recorded right after loading so checkFoodValuesAndSave
                // can later detect a rename.
                EditFoodActivity2.this.originalName = EditFoodActivity2.this.currentFood.getName();
                EditFoodActivity2.this.originalBrand = EditFoodActivity2.this.currentFood.getBrand();

                // The portion list is cleared before filling so a repeated load replaces entries
                // instead of adding duplicates; a null second value leaves it empty.
                EditFoodActivity2.this.portions.clear();
                final List<Portion> portions = result.getSecond();
                if (portions != null) {
                    EditFoodActivity2.this.portions.addAll(portions);
                }
                // Thread handling matches loadFood: post to the main looper only when the caller
                // asks for the UI thread and this is another thread.
                if (callback.callOnSuccessFromUiThread()) {
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> callback.onSuccess(Boolean.TRUE));
                    }
                } else {
                    callback.onSuccess(Boolean.TRUE);
                }
            }
        };
        final OfflineFoodDownloader foodDownloader = new OfflineFoodDownloader();
        foodDownloader.downloadFood(this, localCallback, this.foodId);
    }

    private void loadFoodById(final IDataAccessCallback callback) {
        // Loads the food alone, then chains to loadPortions, so the caller hears of success only
        // after both steps are done.
        final IDataAccessCallback localCallback = new IDataAccessCallback<Food>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                // The success step runs on the UI thread because it may call finish.
                return true;
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                callback.onFailure(error);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSuccess(final Food result) {
                // A missing food ends the activity and the caller's callback is never called, so
                // no waiting work is told of success or failure.
                if (result == null) {
                    Log.e("EditFoodActivity2", "Food for ID not found: " + EditFoodActivity2.this.foodId);
                    finish();
                    return;
                }
                EditFoodActivity2.this.currentFood = result;
                EditFoodActivity2.this.originalName = EditFoodActivity2.this.currentFood.getName();
                EditFoodActivity2.this.originalBrand = EditFoodActivity2.this.currentFood.getBrand();

                // Portions are loaded only after currentFood and the original values are set,
                // which keeps the order food, then portions, then success.
                loadPortions(callback);
            }
        };
        getAppContext().getDataAccess().getFood(this, localCallback, this.foodId, false);
    }

    private void loadPortions(final IDataAccessCallback callback) {
        // Replaces this.portions with the stored portions of foodId and then reports success with
        // Boolean.TRUE.
        final IDataAccessCallback localCallback = new IDataAccessCallback<List<Portion>>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                // The thread choice is passed through from the caller's callback, since this
                // step's success goes straight on to it.
                return callback.callOnSuccessFromUiThread();
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }

            @Override
            public void onFailure(final IDataAccessError error) {
                callback.onFailure(error);
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSuccess(final List<Portion> result) {
                // A null result leaves the list empty rather than keeping old entries.
                EditFoodActivity2.this.portions.clear();
                if (result != null) {
                    EditFoodActivity2.this.portions.addAll(result);
                }
                callback.onSuccess(Boolean.TRUE);
            }
        };
        getAppContext().getDataAccess().getPortionsForFood(this, localCallback, this.foodId);

    }

    @Override
    public void onClick(final long callerId, final DialogInterface dialog, final int which) {
        final ArrayList<AppPermission> permissionsToAsk;
        final ArrayList<AppPermission> unknownImportantPermissions;
        final List<String> permissionsToRequest;
        final Intent intent;
        // Key 1037 is the camera explanation dialog from scanBarcode; whatever button closed it,
        // the missing permissions are worked out again and then requested with code 116, or the
        // scanner is started when none is missing. Key 1038 only clears permissionDenied so
        // onResume shows that dialog once.
        if (callerId == 1037L) {
            permissionsToAsk = new ArrayList<>(1);
            permissionsToAsk.add(new AppPermission(Manifest.permission.CAMERA, true, R.string.permission_camera_barcode));
            unknownImportantPermissions = new ArrayList<>();
            for (final AppPermission permission : permissionsToAsk) {
                // A permission is missing only when the device's SDK level reaches the level
                // AppPermissionUtil gives for it and it is not yet granted; on older levels it is
                // never requested.
                if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)
                    && ContextCompat.checkSelfPermission(this, permission.getPermission())
                       != PackageManager.PERMISSION_GRANTED) {
                    unknownImportantPermissions.add(permission);
                }
            }
            // Permission strings are deduplicated so the system request lists each one once.
            permissionsToRequest = new ArrayList<>(unknownImportantPermissions.size());
            for (final AppPermission permission : unknownImportantPermissions) {
                final String p = permission.getPermission();
                if (!permissionsToRequest.contains(p)) {
                    permissionsToRequest.add(p);
                }
            }
            // The finishing check comes after the permission check but before any launch or
            // request, so nothing starts on a closing activity.
            if (isFinishing()) {
                return;
            }
            if (permissionsToRequest.isEmpty()) {
                intent = new Intent(this, LiveBarcodeScanningActivity.class);
                this.barcodeScanLauncher2.launch(intent);
                cancelSnackbar();
                return;
            }
            // Request code 116 is matched in onRequestPermissionsResult, which starts the scanner
            // on success.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                         116);
        } else if (callerId == 1038L) {
            // dialog about the denied permission was closed
            this.permissionDenied = false;
        } else if (callerId == 1036L) {
            finish();
        } else if (callerId == 1041L) {
            // For the nutrition check dialog only BUTTON_NEGATIVE goes on to
            // checkFoodValuesAndSave; any other button leaves the food unsaved and the activity
            // open.
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                checkFoodValuesAndSave();
            }
        } else if (callerId == 1042L) {
            // Keys 1036 (queued save) and 1134 (proposal edit while offline) close the activity
            // whatever button was pressed.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                trySave(false);
            } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                trySave(true);
            }
        } else if (callerId == 1134L) {
            // offline error dialog was confirmed => close the activity
            finish();
        } else {
            // Keys not handled here, including 1133 and 1135 used by this class, go to
            // DisplayFoodActivity2.onClick.
            super.onClick(callerId, dialog, which);
        }
    }

    @Override
    public void onClick(final long callerId, final DialogInterface dialog, final int which, final Object data) {
        // Key 1039 is the World hint dialog; a checked box (Boolean TRUE) turns the hint off for
        // later visits, while an unchecked box leaves the preference as is.
        if (callerId == 1039L && data instanceof Boolean) {
            if (((Boolean) data).booleanValue()) {
                final ICcnfAppContext appContext = getAppContext();
                final CcnfPreferences preferences = appContext.getPreferences();
                preferences.setDisplayWorldHintEditFood(this, false);
            }
            return;
        }
        // The note is only taken for the positive button and a String value; other answers leave
        // the comment unchanged.
        if (callerId == 1040L && DialogInterface.BUTTON_POSITIVE == which && data instanceof String) {
            final String note;
            {
                String result = ((String) data).trim();
                // Notes are trimmed, cut to the first 200 chars (the same limit the dialog gets)
                // and trimmed again, because the cut can leave trailing spaces: a 250-char note
                // whose 200th char is a space ends up with 199 chars.
                if (result.length() > 200) {
                    result = result.substring(0, 200);
                }
                note = result;
            }
            // fireDisplayUpdate(true) lets the pages show the new comment at once.
            this.currentFood.setComment(note.trim());
            fireDisplayUpdate(true);
            return;
        }
        super.onClick(callerId, dialog, which, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        devLog("EditFoodActivity", "onCreate"); //$NON-NLS-1$ //$NON-NLS-2$
        // The launchers are registered after super.onCreate, within onCreate, which meets the
        // Activity Result API rule that they exist before the activity starts.
        super.onCreate(savedInstanceState);
        this.browseCategoriesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

            final Intent data;
            // Only an OK result with data and a positive extraCategoryId is used; the -1 default
            // means a result without that extra is ignored.
            if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
                final long resultCategoryId = data.getLongExtra("extraCategoryId", -1);
                if (resultCategoryId > 0) {
                    final ICcnfAppContext appContext = getAppContext();
                    final CcnfEdition edition = appContext.getEdition();
                    final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
                    // The category is set inside a work package passed to
                    // addWorkPackageWaitingForData, and dataAvailable still checks currentFood,
                    // which can be null there and is then only logged.
                    addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void dataAvailable(final IDataAccessCallback callback) {
                            if (EditFoodActivity2.this.currentFood == null) {
                                Log.e("EditFoodActivity2", "Food for ID was null: " + EditFoodActivity2.this.foodId);
                            } else {
                                // While the category is set, the food's ID is switched to a fixed
                                // value (299999 in the World edition, 0 otherwise) and the finally
                                // block restores the real ID even if setCategoryId throws.
                                final long sourceId = EditFoodActivity2.this.currentFood.getId();
                                if (worldEdition) {
                                    EditFoodActivity2.this.currentFood.setId(299999L,
                                                                             true);
                                } else {
                                    EditFoodActivity2.this.currentFood.setId(0L, true);
                                }
                                try {
                                    EditFoodActivity2.this.currentFood.setCategoryId(resultCategoryId);
                                } finally {
                                    EditFoodActivity2.this.currentFood.setId(sourceId, true);
                                }
                            }
                            // The work package's callback gets null as its result; it is posted to
                            // the main looper only when it wants the UI thread and this runs
                            // elsewhere.
                            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> callback.onSuccess(null));
                            } else {
                                callback.onSuccess(null);
                            }
                        }
                    });
                }
            }
        });

        // Same flow as browseCategoriesLauncher, but the chosen category is written with
        // setCategoryId2.
        this.browseCategories2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            final Intent data;
            if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
                final long resultCategoryId = data.getLongExtra("extraCategoryId", -1);
                if (resultCategoryId > 0) {
                    final ICcnfAppContext appContext = getAppContext();
                    final CcnfEdition edition = appContext.getEdition();
                    final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
                    addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }

                        @SuppressWarnings("synthetic-access")
                        @Override
                        public void dataAvailable(final IDataAccessCallback callback) {
                            if (EditFoodActivity2.this.currentFood == null) {
                                Log.e("EditFoodActivity2", "Food for ID was null: " + EditFoodActivity2.this.foodId);
                            } else {
                                final long sourceId = EditFoodActivity2.this.currentFood.getId();
                                if (worldEdition) {
                                    EditFoodActivity2.this.currentFood.setId(299999L,
                                                                             true);
                                } else {
                                    EditFoodActivity2.this.currentFood.setId(0L, true);
                                }
                                try {
                                    EditFoodActivity2.this.currentFood.setCategoryId2(resultCategoryId);
                                } finally {
                                    EditFoodActivity2.this.currentFood.setId(sourceId, true);
                                }
                            }
                            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> callback.onSuccess(null));
                            } else {
                                callback.onSuccess(null);
                            }
                        }
                    });
                }
            }
        });

        // Cancelled scans or results without data are ignored; only a successful result reaches
        // onScanBarcodeResult.
        this.barcodeScanLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                onScanBarcodeResult(result.getData());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before the superclass tears down, so transferGuiValues cannot
        // reach them after this point.
        this.listenerManager.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle takes the item first; the add button is then handled here by calling
        // onRefresh, and everything else goes to the superclass.
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.addButton) {
            onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @androidx.annotation.NonNull final String[] permissions,
                                           @androidx.annotation.NonNull final int[] grantResults) {
        if (requestCode == 116) {
            // An empty grant array counts as denied, as the platform returns one when the request
            // is interrupted; otherwise a single non-granted entry is enough to deny.
            boolean denied = grantResults.length == 0;
            for (int i = 0; !denied && i < grantResults.length; ++i) {
                denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
            }
            // A denial only sets the flag; onResume reads it and shows the explanation dialog with
            // key 1038.
            if (denied) {
                this.permissionDenied = true;
            } else {
                if (isFinishing()) {
                    return;
                }
                final Intent intent = new Intent(this, LiveBarcodeScanningActivity.class);
                this.barcodeScanLauncher2.launch(intent);
                cancelSnackbar();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restore errors from the superclass are logged and swallowed so this class's own fields
        // are still read from the bundle.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e("EditFoodActivity2", "super.onRestoreInstanceState(...) failed", e);
        }

        // Food and portions are only replaced when their entries exist with the right type; a
        // bundle written with the null-food marker leaves currentFood unchanged.
        final Object foodSerializable = savedInstanceState.getSerializable("food");
        if (foodSerializable instanceof Food) {
            this.currentFood = (Food) foodSerializable;
        }
        final Object portionsSerializable = savedInstanceState.getSerializable("portions");
        if (portionsSerializable instanceof List<?>) {
            @SuppressWarnings("unchecked")
            final List<Portion> portions = (List<Portion>) portionsSerializable;
            this.portions.clear();
            this.portions.addAll(portions);
        }
        this.sourceInfo.setText(savedInstanceState.getString("ean"));

        // getString returns null for keys onSaveInstanceState skipped, so a null original name or
        // brand round-trips as null.
        this.originalName = savedInstanceState.getString("origName");
        this.originalBrand = savedInstanceState.getString("origBrand");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A pending denial has priority: its dialog is shown and the method returns, so the World
        // hint and proposal dialogs wait for a later resume.
        if (this.permissionDenied) {
            final Bundle args = new Bundle();
            args.putLong("callerKey", 1038L);
            args.putString("titleString", getAppContext().getAppName(this, false));
            args.putString("messageString",
                    getString(org.calnenia.android.common.R.string.permission_dialog_local_message_denied));

            final InfoDialogFragment dialog = new InfoDialogFragment();
            dialog.setArguments(args);
            try {
                dialog.show(getSupportFragmentManager(), Long.toString(1038L));
            } catch (final RuntimeException e) {
                Log.e("EditFoodActivity2", "Display of permission denied dialog failed.", e);
            }
            return;
        }
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        final CcnfPreferences preferences = appContext.getPreferences();
        // The World hint shows on each resume until the user checks its box, which onClick turns
        // into the stored preference.
        if (CcnfEdition.WORLD.equals(edition) && preferences.displayWorldHintEditFood(this)) {
            {
                // show hint about special behavior in World edition
                final Bundle args = new Bundle();
                args.putLong("callerKey", 1039L);
                args.putString("titleString", getString(R.string.edit_hint_title));
                args.putString("messageString", getString(R.string.edit_hint_message));
                args.putString("checkBoxText", getString(R.string.browse_barcode_world_hint_text));
                args.putBoolean("setCheckBox", false);
                final CheckBoxDialogFragment dialog = new CheckBoxDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), Long.toString(1039L));
                } catch (final RuntimeException e) {
                    Log.e("EditFoodActivity2", "Display of dialog failed", e);
                }
            }
        } else if ((CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition)) && isProposalEdit()) {
            // Anything other than Boolean.TRUE from isOnline, including null, counts as offline;
            // proposal editing then shows an error whose key 1134 closes the activity in onClick.
            if (NetworkUtil.getInstance().isOnline(this) != Boolean.TRUE) {
                // offline
                final Bundle args = new Bundle();
                args.putLong("callerKey", 1134L);
                args.putString("titleString", getString(getTitleResourceId()));
                args.putString("messageString", getString(R.string.edit_proposal_offline));
                final AbstractCalneNiaActivity.ErrorDialogFragment dialog = new AbstractCalneNiaActivity.ErrorDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), Long.toString(1134L));
                } catch (final RuntimeException e) {
                    Log.e("EditFoodActivity2", "Display of error dialog failed.", e);
                }
            } else {
                // show notice that user is editing a proposal
                final Bundle args = new Bundle();
                // When online, an info dialog with key 1133 explains proposal editing; its answer
                // falls through to the superclass onClick.
                args.putLong("callerKey", 1133L);
                args.putString("titleString", getString(getTitleResourceId()));
                args.putString("messageString", getString(R.string.edit_proposal_intro));

                final InfoDialogFragment dialog = new InfoDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), Long.toString(1133L));
                } catch (final RuntimeException e) {
                    Log.e("EditFoodActivity2", "Display of proposal intro dialog failed.", e);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // With no food loaded a marker entry is written instead of the food, while portions,
        // barcode and originals are still saved below.
        if (this.currentFood == null) {
            Log.e("EditFoodActivity2", "Food for ID was null: " + this.foodId);
            // marker entry for the workaround of bug 19917
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                // GUI values are pulled with scrolledToFood false before saving, and a transfer
                // failure is only logged so the state is still stored.
                transferGuiValues(false);
            } catch (final IllegalArgumentException e) {
                Log.w("EditFoodActivity2", "Exception while transferring GUI values", e);
            }
            outState.putSerializable("food", this.currentFood);
        }
        // The portion list is always stored, even when empty.
        outState.putSerializable("portions", (ArrayList<Portion>) this.portions);
        if (this.sourceInfo.getText() != null) {
            outState.putString("ean", this.sourceInfo.getText());
        }
        if (this.originalName != null) {
            outState.putString("origName", this.originalName);
        }
        if (this.originalBrand != null) {
            outState.putString("origBrand", this.originalBrand);
        }
        // The superclass runs last, after this class's entries are in outState.
        super.onSaveInstanceState(outState);
    }

    private void onScanBarcodeResult(final Intent intent) {

        // scanning succeeded
        final String barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
        // QR codes are not taken as food barcodes; LocalTransferReceiver shows its not-supported
        // error and the scan ends there.
        final BarcodeFormat format = BarcodeFormat.Companion.fromName(barcodeFormat);
        if (BarcodeFormat.QR_CODE.equals(format)) {
            new LocalTransferReceiver().showNotSupportedError(this);
            return;
        }
        final String barcodeText = intent.getStringExtra("SCAN_RESULT");
        if (barcodeText == null) {
            Log.e("EditFoodActivity2", "Received no barcode, nor a QR code. Format: " + barcodeFormat); //$NON-NLS-1$
        } else {
            Log.d("EditFoodActivity2", "Barcode " + barcodeText + " (" + format + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            String convertedText = barcodeText;
            // When BarcodeConverter2 returns a pair, its first value replaces the raw text; a null
            // result keeps the scanned text unchanged.
            final Pair<String, BarcodeFormat> converted = BarcodeConverter2.INSTANCE.convert(barcodeText, format);
            if (converted != null) {
                convertedText = converted.getFirst();
                Log.d("EditFoodActivity2", "Converted to " + convertedText + " (" + converted.getSecond() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            final BarcodeChecker.Result checkResult = BarcodeChecker.Companion.isBarcodeValid(convertedText);
            // EAN-8, EAN-13 and unknown barcode types are written to the eanEditText field, which
            // is left alone if it is not in the current layout.
            if (BarcodeChecker.Result.VALID_EAN8 == checkResult || BarcodeChecker.Result.VALID_EAN13 == checkResult
                || BarcodeChecker.Result.UNKNOWN_BARCODE_TYPE == checkResult) {

                final TextView eanTextView = findViewById(R.id.eanEditText);
                if (eanTextView != null) {
                    eanTextView.setText(convertedText);
                }
            } else {
                if (isFinishing()) {
                    return;
                }
                // Any other check result shows a toast and starts the scanner again at once, so
                // the user stays in scanning until a barcode passes or the scan is cancelled.
                Toast.makeText(this, R.string.barcode_invalid_scan_again, Toast.LENGTH_SHORT).show();
                final Intent restartScanning = new Intent(this, LiveBarcodeScanningActivity.class);
                this.barcodeScanLauncher2.launch(restartScanning);
                cancelSnackbar();
            }
        }
    }

    public void pressedEditNoteButton(final View v) {
        // Values are pulled first so the dialog shows the name as currently typed; a transfer
        // error is only logged and the dialog still opens.
        try {
            transferGuiValues(true);
        } catch (final IllegalArgumentException e) {
            Log.w("EditFoodActivity2", "Exception while transferring GUI values", e);
        }
        String name = this.currentFood.getName();
        // A null or blank name is replaced by the unknown-food text so the prompt never shows an
        // empty label.
        if (Util.isNullOrTrimEmpty(name)) {
            name = getString(R.string.display_unknown_food_name);
        }
        final Bundle args = new Bundle();
        args.putLong("callerKey", 1040L);
        args.putString("titleString", getString(R.string.list_consumptions_edit_note_title));
        args.putString("messageString", name + ":"); //$NON-NLS-1$
        args.putBoolean("multilineFlag", true);
        // The 200-char limit matches the truncation applied when onClick receives the note under
        // key 1040.
        args.putInt("maxCharsInt", 200);
        String comment = this.currentFood.getComment();
        if (comment != null) {
            comment = comment.trim();
            args.putString("textString", comment);
        }
        final EditTextDialogFragment dialog = new EditTextDialogFragment();
        dialog.setArguments(args);
        try {
            dialog.show(getSupportFragmentManager(), Long.toString(1040L));
        } catch (final RuntimeException e) {
            Log.e("EditFoodActivity2", "Display of dialog failed", e);
        }
    }

    /**
     * Overridden to save modifications in the GUI in this.currentFood.
     */
    @Override
    protected void onPageSelectedChanged(final int newPageIndex) {
        // Switching to any page but 0 pulls the values into currentFood and refreshes listeners,
        // so the portions page sees edits made on the values page; returning to page 0 does
        // neither.
        super.onPageSelectedChanged(newPageIndex);
        // transfer changes in GUI to the food value object
        if (newPageIndex != 0 && this.currentFood != null) {
            try {
                transferGuiValues(true);
            } catch (final IllegalArgumentException e) {
                Log.w("EditFoodActivity2", "Exception while transferring GUI values", e);
            }
            fireDisplayUpdate(true);
        }
    }

    @Override
    protected void updateMenuItems(final Menu menu) {
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
        final boolean fullEdition = CcnfEdition.FULL.equals(edition);
        // A user-defined food counts only in the World edition and only when its ID is inside
        // USER_DEFINED_ID_RANGE.
        final boolean userDefinedFood = worldEdition && this.currentFood != null
                && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(this.currentFood.getId());
        final FoodPolicy policy = FoodPolicy.INSTANCE;
        // The delete, feedback and modify rules come from FoodPolicy; this method only combines
        // them with edition, page and drawer state.
        final boolean deletable = policy.isRemovable(this.currentFood, edition);
        // in World edition no more portions can be added once there are 10
        final boolean maxPortionsReached = worldEdition && portions.size() >= 10;
        final boolean feedbackPossible = !fullEdition && policy.isFeedbackPossible(this.currentFood, edition);
        final boolean navDrawerOpen = isNavDrawerOpen();

        final MenuItem addItem = menu.findItem(R.id.addButton);
        if (addItem != null) {
            final ViewPager2 pager = this.pager;
            if (pager != null) {
                final int currentItem = pager.getCurrentItem();
                // Add is shown only on the portions page with the drawer closed; with no pager its
                // visibility is left as it was.
                addItem.setVisible(!navDrawerOpen && currentItem > 0 && !userDefinedFood && !maxPortionsReached);
            }
        }
        final MenuItem copyItem = menu.findItem(R.id.copyButton);
        if (copyItem != null) {
            copyItem.setVisible(!navDrawerOpen && !worldEdition);
        }
        final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
        if (deleteItem != null) {
            deleteItem.setVisible(!navDrawerOpen && deletable);
        }
        final MenuItem prefsItem = menu.findItem(R.id.prefsButton);
        if (prefsItem != null) {
            prefsItem.setVisible(!navDrawerOpen);
        }
        final MenuItem syncItem = menu.findItem(R.id.syncButton);
        if (syncItem != null) {
            // The sync item here and the offline sync item below are always hidden, whatever the
            // edition.
            syncItem.setVisible(false);
        }
        final MenuItem feedbackItem = menu.findItem(R.id.feedbackButton);
        if (feedbackItem != null) {
            // Feedback, barcode and local transfer are all hidden while a preview food is shown.
            feedbackItem.setVisible(!navDrawerOpen && feedbackPossible && this.previewFood == null);
        }
        final MenuItem barcodeItem = menu.findItem(R.id.barcodeButton);
        if (barcodeItem != null) {
            barcodeItem.setVisible(!navDrawerOpen && worldEdition && this.currentFood != null
                    && !IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(this.currentFood.getId())
                    && this.previewFood == null);
        }
        final MenuItem localTransferItem = menu.findItem(R.id.localTransferButton);
        if (localTransferItem != null) {
            localTransferItem.setVisible(!navDrawerOpen && this.previewFood == null && this.currentFood != null
                    && !worldEdition);
        }
        final MenuItem offlineSyncItem = menu.findItem(R.id.offlineSyncButton);
        if (offlineSyncItem != null) {
            offlineSyncItem.setVisible(false);
        }
    }

    /**
     * Transfers the values of the GUI to the food and its portions.
     * @param scrolledToFood Flag passed on to the food listeners.
     */
    protected void transferGuiValues(final boolean scrolledToFood) {
        // A null food skips the transfer entirely, so no listener is fired.
        final Food food = this.currentFood;
        if (food != null) {
            final long sourceId = food.getId();
            try {
                // The ID is set to 0 while listeners write their values, and the finally block
                // puts the real ID back even when a listener throws; the listener's first
                // exception then reaches the caller.
                this.currentFood.setId(0L, true);
                // sourceInfo goes into slot 2, which fireListeners passes to
                // ResultRequestListeners only when it is a TextResult.
                this.listenerManager.fireEvent(new Object[]{this.currentFood, this.portions, this.sourceInfo,
                        Boolean.valueOf(scrolledToFood)});
            } finally {
                this.currentFood.setId(sourceId, true);
            }
        }
    }

    @Override
    protected void pressedPrefsButton() {
        // The edit preferences screen is started without waiting for a result.
        final Intent intent = new Intent(this, EditFoodPrefsActivity.class);
        startActivity(intent);
    }

    @Override
    public void pressedSaveButton(final View v) {
        // Save entry point: runs the same guards as checkFoodValuesAndSave, then
        // NutritionValueChecker, and either goes straight on or shows the result dialog with key
        // 1041.
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        final boolean worldEdition = CcnfEdition.WORLD.equals(edition);
        if (this.currentFood == null) {
            // cannot save if there is no food item
            return;
        }

        // world edition and user defined food => nothing to do here
        if (worldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(this.foodId)) {
            return;
        }

        // not world edition => test whether the food is editable => if not, do nothing here
        if (!worldEdition && !FoodPolicy.INSTANCE.isModifiable(this.currentFood, this, appContext)) {
            return;
        }
        // An IllegalArgumentException from a page shows its message and stops before any check
        // runs.
        try {
            transferGuiValues(true);
        } catch (final IllegalArgumentException e) {
            if (isFinishing()) {
                return;
            }
            SnackbarManager.show(
                    Snackbar.with(this).type(SnackbarType.MULTI_LINE).text(e.getMessage()).duration(
                                                                                                    Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                    this);
            return;
        }
        final CcnfPreferences preferences = appContext.getPreferences();
        // An empty result list means no errors and no warnings, so the food goes on to the
        // negative-value checks without a dialog.
        final List<NutritionValueCheckResult> nutritionCheckResults = new NutritionValueChecker().checkNutritionValues(
                this.currentFood, this, edition, preferences);
        if (nutritionCheckResults.isEmpty()) {
            // result empty means no errors and no warnings => do nothing, go ahead to save
            checkFoodValuesAndSave();
            return;
        }

        // check results not empty => at least one warning => display dialog to user to ask whether save shall be done anyway
        // separate errors from warnings
        final boolean strictMode = preferences.getUserStrictMode(this);
        // In strict mode every result counts as an error; otherwise only ERROR types do and the
        // rest are warnings. One ERROR and two WARNINGs give 1 and 2, or 3 and 0 in strict mode.
        int numberOfErrors = 0;
        int numberOfWarnings = 0;
        for (final NutritionValueCheckResult result : nutritionCheckResults) {
            if (strictMode || NutritionValueCheckResult.Type.ERROR == result.getType()) {
                ++numberOfErrors;
            } else {
                ++numberOfWarnings;
            }
        }

        // create dialog message
        final StringBuilder errorMsg = new StringBuilder();
        // The header names errors, warnings or both; with 1 error and 2 warnings the both text is
        // used.
        if (numberOfErrors > 0) {
            if (numberOfWarnings > 0) {
                errorMsg.append(getString(R.string.edit_error_dialog_msg_both));
            } else {
                errorMsg.append(getString(R.string.edit_error_dialog_msg_errors));
            }
        } else {
            errorMsg.append(getString(R.string.edit_error_dialog_msg_warnings));
        }
        errorMsg.append("\n\n"); //$NON-NLS-1$
        for (final NutritionValueCheckResult result : nutritionCheckResults) {
            errorMsg.append("\u2022 ").append(result.getMessage()); //$NON-NLS-1$
            // The warning suffix is only added when errors are also listed and strict mode is off,
            // so warnings stand apart from errors in a mixed list.
            if (numberOfErrors > 0 && !strictMode && NutritionValueCheckResult.Type.WARNING == result.getType()) {
                errorMsg.append(' ').append(getString(R.string.edit_error_dialog_suffix_warning));
            }
            errorMsg.append('\n');
        }
        errorMsg.append('\n').append(getString(R.string.edit_error_dialog_request));

        // create dialog
        final Bundle args = new Bundle();
        args.putLong("callerKey", 1041L);
        args.putString("titleString", getString(R.string.edit_error_dialog_title));
        args.putString("messageString", errorMsg.toString());
        // The ignore button is offered only outside strict mode when every result is a warning;
        // any error or strict mode removes it.
        args.putBoolean("displayIgnoreButton", !strictMode && numberOfErrors == 0 && numberOfWarnings > 0);
        final NutritionCheckResultDialog dialog = new NutritionCheckResultDialog();
        dialog.setArguments(args);
        try {
            dialog.show(getSupportFragmentManager(), Long.toString(1041L));
        } catch (final RuntimeException e) {
            Log.e("EditFoodActivity2", "Display of dialog failed", e);
        }
    }

    /**
     * Opens category browsing for the second category; the result is applied through
     * browseCategories2Launcher's handler in onCreate.
     */
    public void selectCategory2() {
        if (isFinishing()) {
            return;
        }
        final Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        this.browseCategories2Launcher.launch(intent);
        cancelSnackbar();
    }

    /**
     * Opens category browsing for the main category; browseCategoriesLauncher's handler applies
     * the chosen ID.
     */
    public void selectCategory() {
        if (isFinishing()) {
            return;
        }
        final Intent intent = new Intent(this, BrowseCategoriesActivity.class);
        this.browseCategoriesLauncher.launch(intent);
        cancelSnackbar();
    }

    /**
     * Starts scanning when the camera is allowed; otherwise shows the explanation dialog (key
     * 1037) when a rationale is due, or requests the permission directly with code 116.
     * permissionDenied is reset first so an older denial does not show again.
     */
    public void scanBarcode() {
        this.permissionDenied = false;
        final ArrayList<AppPermission> permissionsToAsk;
        final ArrayList<AppPermission> permissionsToRequest;
        final List<String> permissionsToRequestStrings;
        final Intent intent;
        // show barcode scanning activity
        permissionsToAsk = new ArrayList<>(1);
        permissionsToAsk.add(new AppPermission(Manifest.permission.CAMERA, true,
                                               org.calnenia.ccnf.common.R.string.permission_camera_barcode));
        permissionsToRequest = new ArrayList<>();
        for (final AppPermission permission : permissionsToAsk) {
            // The same SDK level and grant test as in onClick decides which permissions are
            // missing.
            if (Util.getSdkVersion() >= AppPermissionUtil.INSTANCE.getRequiredApiLevel(permission)
                && ContextCompat.checkSelfPermission(this, permission.getPermission())
                   != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (isFinishing()) {
            return;
        }
        if (permissionsToRequest.isEmpty()) {
            intent = new Intent(this, LiveBarcodeScanningActivity.class);
            this.barcodeScanLauncher2.launch(intent);
            cancelSnackbar();
            return;
        }
        // Permissions the system says need a rationale are collected; any one of them switches to
        // the explanation dialog.
        final List<AppPermission> showRationalePermissions = new ArrayList<>(permissionsToRequest.size());
        for (final AppPermission permission : permissionsToRequest) {
            try {
                if (AppPermissionUtil.INSTANCE.shouldShowRequestPermissionRationale(this, permission)) {
                    showRationalePermissions.add(permission);
                }
            } catch (final RuntimeException e) {
                // If the rationale query throws, the method returns quietly and neither scanning
                // nor a request starts.
                return;
            }
        }
        boolean displayDialog = !showRationalePermissions.isEmpty();
        if (!displayDialog) {
            // ask without explanation dialog
            permissionsToRequestStrings = new ArrayList<>(permissionsToRequest.size());
            // Strings are deduplicated before the request; the empty check after it starts the
            // scanner when nothing is left.
            for (final AppPermission permission : permissionsToRequest) {
                final String p = permission.getPermission();
                if (!permissionsToRequestStrings.contains(p)) {
                    permissionsToRequestStrings.add(p);
                }
            }
            if (permissionsToRequestStrings.isEmpty()) {
                intent = new Intent(this, LiveBarcodeScanningActivity.class);
                this.barcodeScanLauncher2.launch(intent);
                cancelSnackbar();
                return;
            }
            ActivityCompat.requestPermissions(this, permissionsToRequestStrings.toArray(new String[permissionsToRequestStrings.size()]),
                         116);
            return;
        }
        // The sets keep each permission and each description once in the message;
        // askedForPermission still runs for every entry, including duplicates.
        final Set<String> permissions = new HashSet<>();
        final Set<String> descriptions = new HashSet<>();
        final StringBuilder message = new StringBuilder();
        message.append(getString(org.calnenia.android.common.R.string.permission_dialog_local_message_top));
        for (final AppPermission permission : permissionsToRequest) {
            AppPermissionUtil.INSTANCE.askedForPermission(this, getAppContext(), permission);
            final String permissionString = permission.getPermission();
            if (permissions.contains(permissionString)) {
                continue;
            }
            permissions.add(permissionString);
            final String description = permission.getDescription(this);
            if (descriptions.contains(description)) {
                continue;
            }
            descriptions.add(description);
            message.append(NEWLINE).append(NEWLINE).append(description);
        }
        message.append(NEWLINE).append(NEWLINE)
                .append(getString(org.calnenia.android.common.R.string.permission_dialog_global_message_bottom));
        // ask with explanation dialog
        final Bundle args = new Bundle();
        // Closing this dialog reaches onClick with key 1037, which makes the actual permission
        // request.
        args.putLong("callerKey", 1037L);
        args.putString("titleString", getAppContext().getAppName(this, false));
        args.putString("messageString", message.toString());

        final InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.setArguments(args);
        try {
            dialog.show(getSupportFragmentManager(), Long.toString(1037L));
        } catch (final RuntimeException e) {
            Log.e("EditFoodActivity2", "Display of permission explanation dialog failed.", e);
        }
    }

    /**
     * Stores a barcode for a food in two steps: UploadChecker works out an upload ID, then
     * insertBarcode writes the assignment, and in the Full edition an upload may follow.
     */
    private void saveBarcodeAssignment(final BarcodeAssignment barcodeAssignment) {
        final ICcnfAppContext appContext = getAppContext();
        final IDataAccessCallback localCallback = new IDataAccessCallback<Void>() {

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

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSuccess(final Void result) {
                final long uploadFoodId = barcodeAssignment.getUploadFoodId();
                // The upload runs only in the Full edition, when the upload ID is below 1, is not
                // NO_UPLOAD and offline data transfer is enabled; callers preset NO_UPLOAD, so a
                // null checker result skips the upload.
                if (CcnfEdition.FULL.equals(appContext.getEdition()) && uploadFoodId < 1 /* not yet uploaded */
                    && uploadFoodId != UploadIds.NO_UPLOAD.getValue() /* not acknowledged no upload */
                    && appContext.getPreferences().isTransferOfOfflineDataEnabled(EditFoodActivity2.this)) {
                    final FoodUploader foodUploader = new FoodUploader();
                    foodUploader.uploadBarcodeIfRequired(getApplicationContext(), appContext, barcodeAssignment);
                }
            }
        };
        final IDataAccessCallback callback = new IDataAccessCallback<UploadIds>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onCancelled() {
            }

            // A failed or cancelled check is ignored, and the barcode is then not inserted.
            @Override
            public void onFailure(final IDataAccessError error) {
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void onSuccess(final UploadIds result) {
                // A null result keeps the upload ID already set on the assignment.
                if (result != null) {
                    barcodeAssignment.setUploadFoodId(result.getValue());
                }
                appContext.getDataAccess().insertBarcode(EditFoodActivity2.this, localCallback, barcodeAssignment, false);
            }
        };
        final UploadChecker uploadChecker = new UploadChecker();
        // The check runs as a separate async step, so saving the food below does not wait for the
        // barcode to be stored.
        uploadChecker.checkBarcodeAssignment(callback, appContext, barcodeAssignment);
    }

    /**
     * Checks the network state in the Full edition and then saves with or without creating a new food.
     * @param createNewFood Whether to create a new food or change an existing one.
     */
    private void trySave(final boolean createNewFood) {
        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        // Only the Full edition needs a connection to save; any result other than Boolean.TRUE
        // shows an error and nothing is saved.
        if (CcnfEdition.FULL.equals(edition)) {
            final Boolean isOnline = NetworkUtil.getInstance().isOnline(this);
            if (isOnline != Boolean.TRUE) {
                final Bundle args = new Bundle();
                // Key 1135 is not matched in onClick here, so its answer goes to the superclass
                // and the activity stays open.
                args.putLong("callerKey", 1135L);
                args.putString("titleString", getString(getTitleResourceId()));
                args.putString("messageString", getString(R.string.edit_proposal_offline));
                final AbstractCalneNiaActivity.ErrorDialogFragment dialog = new AbstractCalneNiaActivity.ErrorDialogFragment();
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), Long.toString(1135L));
                } catch (final RuntimeException e) {
                    Log.e("EditFoodActivity2", "Display of error dialog failed.", e);
                }
                return;
            }
        }
        // All other editions, and Full while online, go straight to saveFood.
        saveFood(createNewFood);
    }

    /**
     * Saves in one of three ways: World new food, World update, or Full and Purine update or
     * proposal. Each success shows a toast and closes the activity unless it is already finishing.
     */
    @SuppressWarnings("synthetic-access")
    private void saveFood(final boolean createNewFood) {

        final ICcnfAppContext appContext = getAppContext();
        final CcnfEdition edition = appContext.getEdition();
        final boolean isFullEdition = CcnfEdition.FULL.equals(edition);
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(edition);

        // Any edition that is neither Full nor Purine takes the World path, where createNewFood
        // decides between inserting and updating.
        if (!isFullEdition && !isPurineEdition) {
            // world edition => here one can also create a new food
            if (createNewFood) {
                // The source tag is passed to insertFood with the new food; no barcode assignment
                // is saved on this path.
                final String eanString = getSourceTag();
                final IDataAccessCallback localCallback = new IDataAccessCallback<List<Portion>>() {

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
                    public void onSuccess(final List<Portion> result) {
                        // prepare food to be added
                        final FoodPolicy policy = FoodPolicy.INSTANCE;
                        // Runs of spaces in name and brand are collapsed before the food is
                        // written.
                        EditFoodActivity2.this.currentFood.setName(policy.collapseSpaces(EditFoodActivity2.this.currentFood.getName()));
                        EditFoodActivity2.this.currentFood.setBrand(policy.collapseSpaces(EditFoodActivity2.this.currentFood.getBrand()));
                        // The food's ID is set to 0 like the portion IDs below, so every stored
                        // part of the copy is written as new.
                        EditFoodActivity2.this.currentFood.setId(0L, false);

                        // reset the IDs of the portions so that they are inserted as new ones
                        for (final Portion p : result) {
                            p.setId(0L);
                            p.setFoodId(0L);
                        }

                        // insert food
                        final IDataAccessCallback callback = new IDataAccessCallback<Boolean>() {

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

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onSuccess(final Boolean result) {
                                if (isFinishing()) {
                                    return;
                                }
                                Toast.makeText(EditFoodActivity2.this, R.string.edit_toast_save, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        };
                        final IWorldPublicDataAccess dAccess = (IWorldPublicDataAccess) appContext.getDataAccess();
                        // The new food is stored with the portions fetched from storage in result,
                        // not with the in-memory this.portions.
                        dAccess.insertFood(EditFoodActivity2.this, callback, EditFoodActivity2.this.currentFood, eanString, result,
                                false);
                    }
                };
                // Portions are fetched by the current food's ID, so the copy gets its stored
                // portions rather than those on the edit page.
                appContext.getDataAccess().getPortionsForFood(this, localCallback, this.currentFood.getId());
            } else {
                // modify existing item
                final String eanString = getSourceTag();
                // A barcode assignment is saved only for a non-empty source tag, with NO_UPLOAD
                // preset, and alongside the food update rather than before it.
                if (!Util.isNullOrEmpty(eanString)) {
                    final BarcodeAssignment barcodeAssignment = new BarcodeAssignment(eanString, this.currentFood.getId());
                    barcodeAssignment.setUploadFoodId(UploadIds.NO_UPLOAD.getValue());
                    saveBarcodeAssignment(barcodeAssignment);
                }
                final IDataAccessCallback localCallback = new IDataAccessCallback<List<Portion>>() {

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
                    public void onSuccess(final List<Portion> result) {
                        final IDataAccessCallback subCallback = new IDataAccessCallback<Boolean>() {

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

                            @SuppressWarnings("synthetic-access")
                            @Override
                            public void onSuccess(final Boolean result) {
                                if (isFinishing()) {
                                    return;
                                }
                                // TRUE means the update was applied; any other value means it was
                                // queued, and dialog 1036 explains this before onClick closes the
                                // activity.
                                if (Boolean.TRUE.equals(result)) {
                                    Toast.makeText(EditFoodActivity2.this, R.string.edit_toast_save, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // changes were queued => display dialog that explains that changes will be done later when there is
                                    // an online connection
                                    final Bundle args = new Bundle();
                                    args.putLong("callerKey", 1036L);
                                    args.putString("titleString", getString(getTitleResourceId()));
                                    args.putString("messageString", getString(R.string.edit_message_save_queued));

                                    final InfoDialogFragment dialog = new InfoDialogFragment();
                                    dialog.setArguments(args);
                                    // If the queued dialog cannot be shown, the activity is closed
                                    // at once so the user is not left on a saved screen.
                                    try {
                                        dialog.show(getSupportFragmentManager(), Long.toString(1036L));
                                    } catch (final RuntimeException e) {
                                        Log.e("EditFoodActivity2", "Display of queued changes dialog failed.", e);
                                        finish();
                                    }
                                }
                            }
                        };

                        // Names and brands are normalized here too, just before updateFood, so
                        // updates and inserts store the same form.
                        final FoodPolicy policy = FoodPolicy.INSTANCE;
                        EditFoodActivity2.this.currentFood.setName(policy.collapseSpaces(EditFoodActivity2.this.currentFood.getName()));
                        EditFoodActivity2.this.currentFood.setBrand(policy.collapseSpaces(EditFoodActivity2.this.currentFood.getBrand()));
                        final IWorldPublicDataAccess dAccess = (IWorldPublicDataAccess) appContext.getDataAccess();
                        dAccess.updateFood(EditFoodActivity2.this, subCallback, EditFoodActivity2.this.currentFood, result, false);
                    }
                };
                // The update uses the portions fetched from storage for the current food's ID.
                appContext.getDataAccess().getPortionsForFood(this, localCallback, this.currentFood.getId());
            }
        } else {
            final String eanString = getSourceTag();
            // A barcode assignment is stored only in the Full edition; the Purine edition saves
            // the food without one even when a source tag is present.
            if (isFullEdition && !Util.isNullOrEmpty(eanString)) {
                final BarcodeAssignment barcodeAssignment = new BarcodeAssignment(eanString, this.currentFood.getId());
                barcodeAssignment.setUploadFoodId(UploadIds.NO_UPLOAD.getValue());
                saveBarcodeAssignment(barcodeAssignment);
            }
            final IDataAccessCallback callback = new IDataAccessCallback<Void>() {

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

                @SuppressWarnings("synthetic-access")
                @Override
                public void onSuccess(final Void result) {
                    // The server is updated only for Full or proposal edits, when offline server
                    // access exists and the device is online; the result is ignored through a
                    // no-op callback.
                    if ((isFullEdition || isProposalEdit()) && appContext.getOfflineServerAccess() != null
                        && NetworkUtil.getInstance().isOnline(EditFoodActivity2.this) == Boolean.TRUE) {
                        final long foodId;
                        // Proposal edits send the food's own ID, others its upload ID; an ID of 0
                        // or less skips the server call.
                        if (isProposalEdit()) {
                            foodId = EditFoodActivity2.this.currentFood.getId();
                        } else {
                            foodId = EditFoodActivity2.this.currentFood.getUploadId();
                        }
                        if (foodId > 0) {
                            final IDataAccessCallback noopCallback = new DefaultDataAccessCallbackWithoutErrorCheck<>();
                            appContext.getOfflineServerAccess().updateFood(getApplicationContext(), noopCallback, foodId,
                                    EditFoodActivity2.this.currentFood, EditFoodActivity2.this.portions);
                        }
                    }

                    // The toast and finish are skipped if the activity is already finishing, but
                    // the server update above has already started.
                    if (isFinishing()) {
                        return;
                    }
                    @StringRes
                    final int toastTextId = isProposalEdit() ? R.string.edit_proposal_toast_save : R.string.edit_toast_save;
                    Toast.makeText(EditFoodActivity2.this, toastTextId, Toast.LENGTH_SHORT).show();
                    finish();
                }
            };
            // A proposal edit skips the local updateFood and runs the success step at once, so
            // only the server update and the proposal toast happen.
            if (isProposalEdit()) {
                callback.onSuccess(null);
            } else {
                appContext.getDataAccess().updateFood(this, callback, this.currentFood);
            }
        }
    }

}
