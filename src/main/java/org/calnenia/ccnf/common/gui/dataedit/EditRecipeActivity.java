/*
 * Runs the screen for editing one stored recipe or list, identified by the food ID passed in the
 * launching intent. onCreate registers three result launchers, reads seed data from the extras and
 * gets the food ID through resetRecipeState. onResume then loads the Recipe through
 * checkRecipeLimit, merges in any seeded ingredients and metadata, runs queued work packages from
 * ingredient add or edit results, and refreshes the menu and listeners. Menu and button actions
 * first push GUI values into the recipe through the registered listeners via saveRecipeValues.
 * They then validate amounts and build RecipeData to save, convert, transfer by QR code, preview,
 * copy or delete. Confirmation and note dialogs report back through the two onClick callbacks,
 * keyed by caller number.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.Snackbar.SnackbarDuration;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.callbacks.EditFoodListener;
import app.ui.callbacks.RecipeListener;
import datetime.LoadingListener;
import datetime.StateListener;
import dialog.DialogCallbackListener;
import dialog.DialogClickListener;
import app.dataload.RecipePurineCalculator;
import app.dataload.RecipeUtil;
import textutil.AccentRemover;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.android.common.util.ZipUtil;
import org.calnenia.android.common.util.listener.AbstractListenerManager;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity;
import org.calnenia.ccnf.common.gui.browse.BrowseMode;
import org.calnenia.ccnf.common.gui.datadisplay.DisplayFoodActivity2;
import org.calnenia.ccnf.common.gui.feedback.FeedbackActivity;
import org.calnenia.ccnf.common.gui.localtransfer.LocalTransferQrCodeActivity;
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity;
import org.calnenia.ccnf.common.gui.util.IWorkPackageWaitingForData;
import org.calnenia.ccnf.common.gui.util.RecipeCheckerUtil;
import org.calnenia.ccnf.common.io.data.Favorite;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.localtransfer.LocalTransferContainer;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Implements both dialog listener interfaces so this one activity answers the discard and delete
 * yes/no dialogs (caller keys 1046 and 1047) and the note text dialog (caller key 1048). Every
 * other key is passed to the superclass.
 */
public class EditRecipeActivity extends AbstractNavDrawerActivity implements DialogClickListener, DialogCallbackListener {
    /**
     * Used by pressedDeleteButton to put the recipe name on its own line below the delete
     * question.
     */
    protected static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Null until checkRecipeLimit loads it or onRestoreInstanceState restores it; most actions
     * check for null and do nothing while it is absent.
     */
    protected Recipe recipe;
    /**
     * Holds -1 when no recipe is set. It is read from the intent in resetRecipeState, restored in
     * onRestoreInstanceState, and reset to -1 after a successful delete or convert save.
     */
    protected long foodId = -1;
    protected long categoryId;
    /**
     * Seed ingredients from the extraIngredientList extra; onResume adds them only when the loaded
     * recipe has no items yet.
     */
    private List<? extends Ingredient> ingredientList;
    /**
     * Seed metadata from the extraRecipeData extra; onResume copies it into the recipe only when
     * the recipe name is still empty.
     */
    private RecipeData recipeData;
    /**
     * Read from extraDisplayCopyPublicListNote, exposed by isDisplayCopyPublicListNote, and
     * forwarded unchanged when copying with ingredients.
     */
    private boolean copyPublicListNote;
    /**
     * Launchers are registered in onCreate, because AndroidX requires registerForActivityResult to
     * run before the activity is started.
     */
    private ActivityResultLauncher<Intent> addIngredientLauncher;
    ActivityResultLauncher<Intent> editIngredientLauncher;
    private ActivityResultLauncher<Intent> copyRecipeLauncher;
    /**
     * Receives the changed flag from fireListeners; ChangedListenerManager passes it to
     * LoadingListener.onLoadingChanged.
     */
    private final AbstractListenerManager changedListeners = new ChangedListenerManager();
    /**
     * Receives (FALSE, canSave) pairs from fireListeners.
     */
    private final AbstractListenerManager stateListeners = new StateListenerManager();
    /**
     * Listeners here are asked, through saveRecipeValues, to write their GUI values into the
     * recipe.
     */
    private final AbstractListenerManager recipeListeners = new RecipeListenerManager();

    /**
     * Handles the yes/no dialogs this activity opens, matched by caller key. 1046 is the discard
     * dialog from the back handler and 1047 is the delete dialog from pressedDeleteButton.
     */
    @Override
    public void onClick(long callerKey, DialogInterface dialogInterface, int which) {
        if (callerKey == 1046L) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                if (this.recipe != null) {
                    // Emptying the items matters: redispatching back re-enters the back callback,
                    // which now sees an empty recipe and lets the default back behaviour run
                    // instead of asking again.
                    this.recipe.getItems().clear();
                }
                try {
                    // If the dispatcher cannot handle back in the current state, the
                    // IllegalStateException falls back to finishing directly.
                    getOnBackPressedDispatcher().onBackPressed();
                } catch (IllegalStateException ise) {
                    finish();
                }
            }
        } else if (callerKey == 1047L && DialogInterface.BUTTON_POSITIVE == which && this.foodId > 0) {
            Recipe recipe = getRecipe();
            if (recipe != null) {
                recipe.setFoodId(this.foodId);
                // Saves through RecipeUtil with the flag set to true on this path; only a TRUE
                // result counts as completed and leads to the result intent and finish.
                RecipeUtil.INSTANCE.saveRecipe(this, recipe, true, new IDataAccessCallback<Boolean>() {
                    public void onSuccess(Boolean result) {
                        if (Boolean.TRUE.equals(result)) {
                            // Clearing the ID keeps the deleted recipe's ID out of later state
                            // saving and out of a second delete attempt.
                            EditRecipeActivity.this.foodId = -1;
                            Intent intent = new Intent();
                            // extraDelete tells the caller that the recipe is gone rather than
                            // edited.
                            intent.putExtra("extraDelete", true);
                            EditRecipeActivity.this.setResult(Activity.RESULT_OK, intent);
                            if (!EditRecipeActivity.this.isFinishing()) {
                                // Show toast after (virtual food) list was successfully deleted:
                                Toast.makeText(EditRecipeActivity.this, R.string.display_toast_list_delete,
                                        Toast.LENGTH_SHORT).show();
                            }
                            EditRecipeActivity.this.finish();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Nothing to do here...
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        EditRecipeActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return true;
                    }
                });
            }
        } else {
            super.onClick(callerKey, dialogInterface, which);
        }
    }

    /**
     * Handles the note dialog (caller key 1048) opened by pressedEditNoteButton; other keys go to
     * the superclass.
     */
    @Override
    public void onClick(long callerKey, DialogInterface dialogInterface, int which, Object value) {
        if (callerKey == 1048L && DialogInterface.BUTTON_POSITIVE == which && value instanceof String) {
            final Recipe recipe = getRecipe();
            if (recipe != null) {
                // The note is trimmed, cut to 200 characters and trimmed again, because the cut
                // can leave trailing spaces. For example, a 205-character entry keeps its first
                // 200 characters.
                String note = ((String)value).trim();
                if(note.length() > 200) {
                    note = note.substring(0, 200);
                }
                note = note.trim();
                recipe.setComment(note);
                // Passing true marks the recipe as changed; it reaches loading listeners and
                // updates the canSave state.
                fireListeners(true);
            }
        } else {
            super.onClick(callerKey, dialogInterface, which, value);
        }
    }

    /**
     * Loading listeners share the changedListeners manager, so they receive the changed flag that
     * fireListeners sends.
     */
    public final void addLoadingListener(LoadingListener listener) {
        this.changedListeners.addListener(listener);
    }

    /**
     * Only listeners that are also RecipeListener are called when saveRecipeValues fires; others
     * are ignored by RecipeListenerManager.
     */
    public final void addEditFoodListener(EditFoodListener listener) {
        this.recipeListeners.addListener(listener);
    }

    /**
     * Does nothing in this class.
     */
    protected void addRecipeFavorite() {
    }

    /**
     * Drops any held recipe and reads the ID again from the launching intent. Because onCreate
     * calls setResult before this, a missing or non-positive ID still finishes with RESULT_OK.
     */
    protected void resetRecipeState() {
        this.foodId = -1;
        this.recipe = null;
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            this.foodId = extras.getLong("extraFoodId", -1);
        }
        // An ID of 0 or below, including the -1 default when the extra is absent, cannot name a
        // stored recipe.
        if (this.foodId <= 0) {
            Log.e("EditRecipeActivity", "Invalid food ID from extras: " + this.foodId);
            // finish() does not stop the rest of onCreate; the back callback is still registered
            // afterwards.
            finish();
        }
    }

    public final void removeEditFoodListener(EditFoodListener listener) {
        this.recipeListeners.removeListener(listener);
    }

    /**
     * Reports TRUE once a recipe is held. If one is already present, it reports at once; otherwise
     * it reports after RecipeUtil loads the recipe by foodId.
     */
    protected void checkRecipeLimit(IDataAccessCallback<Boolean> callback) {
        if(this.recipe != null) {
            // Honors the callback's thread preference: if it wants the UI thread and this is
            // another thread, the call is posted to the main looper; otherwise it runs directly.
            if(callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
            } else {
                callback.onSuccess(Boolean.TRUE);
            }
        } else {
            // This inner callback declines the UI thread, so it runs on whatever thread the loader
            // uses and does its own main-thread hop for the outer callback.
            IDataAccessCallback<Recipe> recipeLoadedCallback = new IDataAccessCallback<Recipe>() {
                @Override
                public void onSuccess(Recipe result) {
                    // When no recipe is found the activity finishes and the outer callback is
                    // never called, so onResume's follow-up work is skipped.
                    if (result == null) {
                        Log.e("EditRecipeActivity", "List for (food) ID not found: " + EditRecipeActivity.this.foodId);
                        EditRecipeActivity.this.finish();
                    } else {
                        EditRecipeActivity.this.recipe = result;
                        if (callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(Boolean.TRUE));
                        } else {
                            callback.onSuccess(Boolean.TRUE);
                        }
                    }
                }

                @Override
                public void onCancelled() {
                    callback.onCancelled();
                }

                @Override
                public void onFailure(IDataAccessError error) {
                    callback.onFailure(error);
                }

                @Override
                public boolean callOnSuccessFromUiThread() {
                    return false;
                }
            };
            RecipeUtil.INSTANCE.loadRecipe(this, this.foodId, recipeLoadedCallback);
        }
    }

    public final void removeLoadingListener(LoadingListener listener) {
        this.changedListeners.removeListener(listener);
    }

    /**
     * Makes no database call: it stamps the current foodId onto the recipe and delivers that same
     * ID, so the save paths write back under this recipe's own ID.
     */
    protected void loadNextFreeFoodId(final IDataAccessCallback<Long> callback) {
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            recipe.setFoodId(this.foodId);
        }
        // Same thread rule as checkRecipeLimit; the posted path goes through deliverFoodId, which
        // reads foodId when the post runs.
        if(callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            new Handler(Looper.getMainLooper()).post(() -> deliverFoodId(callback));
        } else {
            callback.onSuccess(EditRecipeActivity.this.foodId);
        }
    }

    /**
     * Opens the database browser in ingredient mode; the chosen food comes back through
     * addIngredientLauncher into onAddIngredientResult.
     */
    public void addIngredient() {
        if(isFinishing()) {
            return;
        }
        final CcnfEdition edition = getAppContext().getEdition();
        final boolean isPurine = CcnfEdition.PURINE.equals(edition);
        final Intent intent = new Intent(this, BrowseDatabaseActivity.class);
        intent.putExtra("extraBrowseMode", BrowseMode.INGREDIENT);
        intent.putExtra("extraSearchPublicLists", false);
        intent.putExtra("extraSupportsExpressInput", false);
        intent.putExtra("extraSupportsFavoriteItems", true);
        // The barcode scanner option is offered in every edition except PURINE.
        intent.putExtra("extraSupportsBarcodeScanner", !isPurine);
        intent.putExtra("extraSupportsRecentlyUsedItems", true);
        intent.putExtra("extraSupportsUserDefinedItems", true);
        intent.putExtra("extraSupportsGotoParent", true);
        intent.putExtra("extraSuppressDummyCategoryPurine", false);
        intent.putExtra("extraDisplayKeyboard", true);
        this.addIngredientLauncher.launch(intent);

        cancelSnackbar();

        // The radio button may be missing from the layout; null, like an unchecked button, gives
        // the ingredient wording of the toast.
        final RadioButton listRadioButton = findViewById(R.id.listRadioButton);
        if (listRadioButton != null && listRadioButton.isChecked()) {
            Toast.makeText(this, R.string.edit_recipe_toast_add_item, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.edit_recipe_toast_add_ingredient, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Layout, menu, title and discard texts come from overridable hooks, so a subclass can reuse
     * this flow with other resources.
     */
    protected int getActivityLayoutId() {
        return R.layout.edit_recipe_activity;
    }

    /**
     * No ad unit is returned here, in line with supportsBannerAds returning false.
     */
    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    public long getDateForNextActivity() {
        return 0;
    }

    protected boolean isDisplayCopyPublicListNote() {
        return copyPublicListNote;
    }

    @Override
    protected int getMainLayoutId() {
        return R.id.mainLayout;
    }

    /**
     * Shows the saved toast unless the activity is already finishing, then always finishes.
     */
    protected void onRecipeSaved(long savedRecipeFoodId) {
        if (!isFinishing()) {
            // Show toast after recipe was successfully saved:
            Toast.makeText(this, R.string.edit_list_toast_save,
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Hands the current recipe to the recipe listeners so they write their edit-field values into
     * it. RecipeListenerManager rethrows any RuntimeException, which is why callers catch
     * IllegalArgumentException and report its message. With a null recipe no listener is called.
     */
    protected void saveRecipeValues() {
        final Object[] args = {getRecipe()};
        this.recipeListeners.fireEvent(args);
    }

    /**
     * Loading listeners get the changed flag first. State listeners then get (FALSE, canSave),
     * where canSave is true only when a recipe is held and has at least one item. For example, an
     * empty recipe yields (false, false).
     */
    protected final void fireListeners(final boolean changed) {
        this.changedListeners.fireEvent(new Object[]{changed});
        final Recipe recipe = getRecipe();
        final boolean canSave = (recipe != null && !recipe.getItems().isEmpty());
        this.stateListeners.fireEvent(new Object[]{Boolean.FALSE, canSave});
    }

    protected String getDiscardMessage() {
        return getString(R.string.edit_list_text_discard);
    }

    protected String getDiscardTitle() {
        return getString(R.string.edit_recipe_title_discard);
    }

    protected int getMenuResourceId() {
        return R.menu.edit_recipe;
    }

    protected int getTitleResourceId() {
        return R.string.edit_list_title;
    }

    public Recipe getRecipe() {
        return this.recipe;
    }

    /**
     * Loads the stored RecipeData of a recipe-derived food and passes it, with the requested
     * amount and the data access object, to LoadIngredientsCallback. onAddIngredientResult uses
     * this when a virtual food is added to a recipe with portions above zero.
     */
    private void loadIngredientsForRecipe(IDataAccessCallback<Void> callback, long foodId, double recipeAmount) {
        ICcnfDataAccess dataAccess = this.getAppContext().getDataAccess();
        dataAccess.getRecipeData(this, new LoadIngredientsCallback(this, callback, recipeAmount, dataAccess), foodId);
    }

    private void deliverFoodId(final IDataAccessCallback<Long> callback) {
        callback.onSuccess(EditRecipeActivity.this.foodId);
    }


    /**
     * Joins ingredients that share a food ID into one entry at the position of the first one. For
     * example, [A 100 "x", B, A 50 "y"] becomes [A 150 "x | y", B]. Groups are built in list
     * order, so the first item of each group is the earliest in the list.
     */
    private void mergeDuplicateIngredients() {
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            final Map<Long, List<Ingredient>> ingredientRecipeItemsByFoodId = new HashMap<>();
            final List<Ingredient> recipeItems = recipe.getItems();
            // fill map:
            for (final Ingredient item: recipeItems) {
                // The map key is the food ID only, so the same food with different comments still
                // counts as a duplicate.
                final long foodId = item.getFood().getId();
                ingredientRecipeItemsByFoodId.computeIfAbsent(foodId, ingredientFoodId -> new ArrayList<>()).add(item);
            }

            // merge duplicates:
            for (final List<Ingredient> duplicateList: ingredientRecipeItemsByFoodId.values()) {
                if (duplicateList.size() > 1) {
                    int index = -1;

                    // remove existing duplicates from recipe items:
                    for (final Ingredient item: duplicateList) {
                        if (index < 0) {
                            // The index is read from the group's first item before any removal in
                            // this group, so the later removals, all behind it, cannot shift it.
                            index = recipeItems.indexOf(item);
                        }
                        recipeItems.remove(item);
                    }

                    // merge duplicates into new "merged" item:
                    Ingredient itemMerged = null;
                    for (final Ingredient item: duplicateList) {
                        if (itemMerged == null) {
                            // The first item object is reused and changed in place, not copied.
                            itemMerged = item;
                        } else {
                            itemMerged.setAmount(itemMerged.getAmount() + item.getAmount());
                            // Comments are trimmed and joined with " | ", and empty ones are
                            // skipped, so "x" plus an empty comment stays "x".
                            final StringBuilder commentMerged = new StringBuilder();
                            if (itemMerged.getComment() != null && !itemMerged.getComment().isEmpty()) {
                                commentMerged.append(itemMerged.getComment().trim());
                            }
                            if (item.getComment() != null && !item.getComment().isEmpty()) {
                                if (commentMerged.length() > 0) {
                                    commentMerged.append(" | ");
                                }
                                commentMerged.append(item.getComment().trim());
                            }
                            itemMerged.setComment(commentMerged.toString());
                        }
                    }

                    // put the new "merged" ingredient into the right position:
                    recipeItems.add(index, itemMerged);
                }
            }
        }
    }

    /**
     * Converts the recipe by saving it with the flag set to false, in every edition except WORLD,
     * where the menu also hides this action. It validates first: a negative result amount is
     * rejected. A positive one needs wasserEntzug from 0 up to but below that amount, so amount
     * 500 with 500 fails and with 499 passes. An amount of exactly 0 skips the wasserEntzug check.
     */
    private void convertRecipe() {
        if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            final Recipe recipe = getRecipe();
            if (recipe != null) {
                try {
                    // A listener that rejects an edit field throws IllegalArgumentException; its
                    // message is shown and nothing is saved.
                    saveRecipeValues();
                } catch (IllegalArgumentException iae) {
                    if (!isFinishing()) {
                        SnackbarManager.show(
                                Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(iae.getMessage())
                                        .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                    }
                    return;
                }

                final double mengePortion = recipe.getResultAmount();
                if (mengePortion < 0) {
                    if (!isFinishing()) {
                        // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                        final String error = getString(R.string.add_list_amount) + " "
                                + getString(R.string.edit_error_double);
                        SnackbarManager.show(
                                Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(error)
                                        .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                    }
                    return;
                }
                if (mengePortion > 0) {
                    double wasserEntzug = recipe.getWaterReduction();
                    if (wasserEntzug < 0 || wasserEntzug >= mengePortion) {
                        // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                        final String errorMessage = buildWaterReductionMessage();
                        if (!isFinishing()) {
                            SnackbarManager.show(
                                    Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(errorMessage)
                                            .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                        }
                        return;
                    }
                }

                // The ID delivered here is this recipe's own foodId, since loadNextFreeFoodId
                // makes no lookup.
                loadNextFreeFoodId(new IDataAccessCallback<>() {

                    @Override
                    public void onCancelled() {
                        // Nothing to do here...
                    }

                    @Override
                    public void onFailure(final IDataAccessError error) {
                        EditRecipeActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public void onSuccess(final Long newEntryId) {
                        IDataAccessCallback<Boolean> recipeSaverCallback = new IDataAccessCallback<Boolean>() {

                            @Override
                            public void onCancelled() {
                                // Nothing to do here...
                            }

                            @Override
                            public void onFailure(final IDataAccessError error) {
                                EditRecipeActivity.this.handleDataAccessError(error);
                            }

                            private void finishAfterSave() {
                                // Show toast after (recipe) foodItem was successfully saved:
                                if (!isFinishing()) {
                                    Toast.makeText(EditRecipeActivity.this, R.string.edit_toast_save, Toast.LENGTH_SHORT).show();
                                }
                                EditRecipeActivity.this.finish();
                            }

                            @Override
                            public void onSuccess(final Boolean result) {
                                if (Boolean.TRUE.equals(result)) {
                                    // After a TRUE save the old ID is dropped and RESULT_OK is set
                                    // before finishing.
                                    EditRecipeActivity.this.foodId = -1;
                                    final Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);

                                    // Both callbacks on this path decline the UI thread, so the
                                    // Toast and finish are posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(() -> finishAfterSave());
                                }
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }
                        };
                        RecipeUtil.INSTANCE.saveRecipe(EditRecipeActivity.this, recipe, false, recipeSaverCallback);
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Copies this recipe in the database and opens the copy for editing.
     */
    private void copyRecipe() {
        // Runs after the permission check: it gets a fresh food ID, copies the favorite mark, then
        // loads, renames and inserts the recipe data under that ID, and finally opens the copy in
        // a new editor.
        IDataAccessCallback<Long> nextFoodIdCallback = new IDataAccessCallback<>() {
            @Override
            public void onSuccess(Long result) {
                // A null ID from the database is treated as -1 and stops the copy with only a log
                // entry.
                long newFoodId = result == null ? -1 : result;
                if (newFoodId < 0) {
                    Log.e("EditRecipeActivity", "No new food ID available from database!");
                    return;
                }
                IDataAccessCallback<Boolean> favoriteIsCheckedCallback = new IDataAccessCallback<>() {
                    @Override
                    public void onSuccess(Boolean isAvailableAsFavoriteResult) {
                        IDataAccessCallback<Boolean> favoriteInsertedCallback = new IDataAccessCallback<>() {
                            @Override
                            public void onSuccess(Boolean insertResult) {
                                IDataAccessCallback<RecipeData> recipeLoadedCallback = new IDataAccessCallback<>() {
                                    @Override
                                    public void onSuccess(RecipeData pRecipeData) {
                                        IDataAccessCallback<Boolean> recipeInsertedCallback = new IDataAccessCallback<>() {

                                            @Override
                                            public void onSuccess(Boolean result) {
                                                // This new editor gets the fresh ID, so its
                                                // resetRecipeState and checkRecipeLimit load the
                                                // inserted copy.
                                                final Intent i = new Intent(EditRecipeActivity.this, EditRecipeActivity.class);
                                                i.putExtra("extraFoodId", newFoodId);
                                                EditRecipeActivity.this.startActivity(i);
                                            }

                                            @Override
                                            public void onCancelled() {
                                                // Nothing to do here...
                                            }

                                            @Override
                                            public void onFailure(IDataAccessError error) {
                                                EditRecipeActivity.this.handleDataAccessError(error);
                                            }

                                            @Override
                                            public boolean callOnSuccessFromUiThread() {
                                                // Starting an activity needs the UI thread, so this
                                                // callback asks for it.
                                                return true;
                                            }
                                        };

                                        if (pRecipeData == null) {
                                            if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                                                recipeInsertedCallback.onSuccess(null);
                                            } else {
                                                new Handler(Looper.getMainLooper()).post(() -> recipeInsertedCallback.onSuccess(null));
                                            }
                                        } else {
                                            // The recipe ID and every ingredient's recipe ID are
                                            // replaced so the inserted copy owns its own
                                            // ingredient rows.
                                            pRecipeData.setId(newFoodId);
                                            for (IngredientData ing : pRecipeData.getIngredients()) {
                                                ing.setRecipeId(newFoodId);
                                            }
                                            // The name gets the copy prefix, and the accent-free
                                            // lowercase search name is rebuilt from the new name
                                            // with the display locale so the two stay in step.
                                            pRecipeData.setName(getString(R.string.copy_name_prefix) + " " + pRecipeData.getName());
                                            Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                                            pRecipeData.setNameNoAccent(AccentRemover.removeAccents(pRecipeData.getName().toLowerCase(locale)));
                                            ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
                                            dataAccess.insertRecipeData(EditRecipeActivity.this, recipeInsertedCallback, pRecipeData, true);
                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // Nothing to do here...
                                    }

                                    @Override
                                    public void onFailure(IDataAccessError error) {
                                        EditRecipeActivity.this.handleDataAccessError(error);
                                    }

                                    @Override
                                    public boolean callOnSuccessFromUiThread() {
                                        return false;
                                    }
                                };

                                ICcnfDataAccess dataAccess = EditRecipeActivity.this.getAppContext().getDataAccess();
                                dataAccess.getRecipeData(EditRecipeActivity.this, recipeLoadedCallback, EditRecipeActivity.this.foodId);
                            }

                            @Override
                            public void onCancelled() {
                                // Nothing to do here...
                            }

                            @Override
                            public void onFailure(IDataAccessError error) {
                                EditRecipeActivity.this.handleDataAccessError(error);
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }
                        };

                        // The copy becomes a favorite only if the source recipe is one; otherwise
                        // the insert is skipped by calling the next step directly with null.
                        if (Boolean.TRUE.equals(isAvailableAsFavoriteResult)) {
                            Favorite fav = new Favorite();
                            fav.setId(newFoodId);
                            getAppContext().getDataAccess().insertListFavorite(EditRecipeActivity.this, favoriteInsertedCallback, fav, false);
                        } else {
                            favoriteInsertedCallback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Nothing to do here...
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        EditRecipeActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }
                };
                ICcnfDataAccess dataAccess = EditRecipeActivity.this.getAppContext().getDataAccess();
                // Favorite status is checked on the source ID, the current foodId, not on the new
                // one.
                dataAccess.existsListFavorite(EditRecipeActivity.this, favoriteIsCheckedCallback, EditRecipeActivity.this.foodId);
            }

            @Override
            public void onCancelled() {
                // Nothing to do here...
            }

            @Override
            public void onFailure(IDataAccessError error) {
                handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
        };
        // A null answer is turned into an UnknownDataAccessError, FALSE shows the "no more
        // recipes" snackbar, and only TRUE starts the copy chain.
        RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback<>() {
            @Override
            public void onSuccess(Boolean mayAddNewRecipe) {
                if (mayAddNewRecipe == null) {
                    onFailure(new UnknownDataAccessError());
                } else if (Boolean.TRUE.equals(mayAddNewRecipe)) {
                    getAppContext().getDataAccess().getNextFreeFoodId(EditRecipeActivity.this, nextFoodIdCallback);
                } else {
                    RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(EditRecipeActivity.this, false);
                }
            }

            @Override
            public void onCancelled() {
                // Nothing to do here...
            }

            @Override
            public void onFailure(IDataAccessError error) {
                EditRecipeActivity.this.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                // Both the snackbar and the error handling touch views, so the UI thread is
                // requested.
                return true;
            }
        });
    }

    /**
     * Copies in two stages, used in the WORLD edition. It loads the source RecipeData, then the
     * foods it uses, and hands the rebuilt ingredient list with the renamed data to
     * AddRecipeActivity2. Nothing is written to the database here, and when AddRecipeActivity2
     * returns, onCopyRecipeResult closes this screen.
     */
    private void copyRecipeWithIngredients() {
        final IDataAccessCallback<RecipeData> callback = new IDataAccessCallback<>() {
            @Override
            public void onSuccess(RecipeData pRecipeData) {
                if (pRecipeData == null) {
                    Log.e("EditRecipeActivity", "List/recipe for ID was not found: " + EditRecipeActivity.this.foodId);
                    return;
                }
                final List<Long> foodIds = new ArrayList<>();
                final List<Long> virtualFoodIds = new ArrayList<>();
                // Food IDs are split into regular and recipe-derived (virtual) lists without
                // duplicates, because each kind is loaded through its own query.
                for (final IngredientData dataIngredient: pRecipeData.getIngredients()) {
                    final Long foodId = dataIngredient.getFoodId();
                    if (dataIngredient.isVirtualFood() && !virtualFoodIds.contains(foodId)) {
                        virtualFoodIds.add(foodId);
                    } else if (!dataIngredient.isVirtualFood() && !foodIds.contains(foodId)) {
                        foodIds.add(foodId);
                    }
                }
                final IDataAccessCallback<Map<Long, Food>> foodsCallback = new IDataAccessCallback<>() {
                    @Override
                    public void onSuccess(Map<Long, Food> foods) {
                        // With no regular foods and no virtual IDs there is nothing to copy. A
                        // null map with virtual IDs still goes on, using only the virtual foods.
                        if (foods == null && virtualFoodIds.isEmpty()) {
                            Log.e("EditRecipeActivity", "No foods for ingredients found!");
                            return;
                        }
                        final IDataAccessCallback<Map<Long, Food>> virtualFoodsCallback = new IDataAccessCallback<>() {

                            @Override
                            public void onSuccess(Map<Long, Food> virtualFoods) {
                                // Regular ingredients are added first and virtual ones after, so
                                // order can change: [V1, F1] becomes [F1, V1]. An ingredient whose
                                // food was not found is dropped.
                                final ArrayList<Ingredient> ingredientsCopy = new ArrayList<>();
                                if (foods != null) {
                                    for (final IngredientData dataIngredient: pRecipeData.getIngredients()) {
                                        if (!dataIngredient.isVirtualFood()) {
                                            final Food food = foods.get(dataIngredient.getFoodId());
                                            if (food != null) {
                                                final Ingredient ingredient = new Ingredient(food, dataIngredient.getAmount());
                                                ingredient.setComment(dataIngredient.getComment());
                                                ingredientsCopy.add(ingredient);
                                            }
                                        }
                                    }
                                }
                                if (virtualFoods != null) {
                                    for (final IngredientData dataIngredient: pRecipeData.getIngredients()) {
                                        if (dataIngredient.isVirtualFood()) {
                                            final Food food = virtualFoods.get(dataIngredient.getFoodId());
                                            if (food != null) {
                                                final Ingredient ingredient = new Ingredient(food, dataIngredient.getAmount());
                                                ingredient.setComment(dataIngredient.getComment());
                                                ingredientsCopy.add(ingredient);
                                            }
                                        }
                                    }
                                }
                                final String copyPrefix = getString(R.string.copy_name_prefix);
                                final String sourceRecipeName = pRecipeData.getName();
                                pRecipeData.setName(copyPrefix + " " + sourceRecipeName);
                                final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                                final String copyNameNoAccent = AccentRemover.removeAccents(pRecipeData.getName().toLowerCase(locale));
                                pRecipeData.setNameNoAccent(copyNameNoAccent);
                                // clear the ingredients of the recipe data:
                                pRecipeData.getIngredients().clear();
                                // Callbacks on this path decline the UI thread, so the launch is
                                // posted to the main looper and skipped if the activity is closing
                                // meanwhile.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    final Intent i = new Intent(EditRecipeActivity.this, AddRecipeActivity2.class);
                                    i.putExtra("extraIngredientList", (Serializable)ingredientsCopy);
                                    i.putExtra("extraRecipeData", pRecipeData);
                                    i.putExtra("extraDisplayCopyPublicListNote", copyPublicListNote);
                                    copyRecipeLauncher.launch(i);
                                    cancelSnackbar();
                                });
                            }

                            @Override
                            public void onCancelled() {
                                // Nothing to do here...
                            }

                            @Override
                            public void onFailure(IDataAccessError error) {
                                EditRecipeActivity.this.handleDataAccessError(error);
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return false;
                            }
                        };
                        // An empty ID list skips the query and calls the callback directly with an
                        // empty map; the same is done for regular foods further down.
                        if (virtualFoodIds.isEmpty()) {
                            virtualFoodsCallback.onSuccess(new HashMap<>());
                        } else {
                            getAppContext().getDataAccess().getVirtualFoodsFromRecipe(EditRecipeActivity.this,
                                    getAppContext(), virtualFoodsCallback, virtualFoodIds, false);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Nothing to do here...
                    }

                    @Override
                    public void onFailure(IDataAccessError error) {
                        EditRecipeActivity.this.handleDataAccessError(error);
                    }

                    @Override
                    public boolean callOnSuccessFromUiThread() {
                        return false;
                    }
                };
                if (foodIds.isEmpty()) {
                    foodsCallback.onSuccess(new HashMap<>());
                } else {
                    getAppContext().getDataAccess().getFoods(EditRecipeActivity.this,
                            getAppContext(), foodsCallback, foodIds, true);
                }
            }

            @Override
            public void onCancelled() {
                // Nothing to do here...
            }

            @Override
            public void onFailure(IDataAccessError error) {
                EditRecipeActivity.this.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
        };

        RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback<>() {
            @Override
            public void onSuccess(Boolean mayAddNewRecipe) {
                if (mayAddNewRecipe == null) {
                    onFailure(new UnknownDataAccessError());
                } else if (Boolean.TRUE.equals(mayAddNewRecipe)) {
                    // The source recipe is loaded by this activity's foodId at the time the
                    // permission answer arrives.
                    getAppContext().getDataAccess().getRecipeData(EditRecipeActivity.this, callback, foodId);
                } else {
                    RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(EditRecipeActivity.this, false);
                }
            }

            @Override
            public void onCancelled() {
                // Nothing to do here...
            }

            @Override
            public void onFailure(IDataAccessError error) {
                EditRecipeActivity.this.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }
        });
    }

    /**
     * Opens feedback, available in the WORLD edition only. The item type is LIST when the recipe
     * radio button is shown but unchecked, otherwise RECIPE. Nothing happens if the layout lacks
     * that button.
     */
    private void sendFeedback() {
        if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            return;
        }
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            final RadioButton recipeRadioButton = findViewById(R.id.recipeRadioButton);
            if (recipeRadioButton != null) {
                final FeedbackActivity.ItemType type =
                        (recipeRadioButton.getVisibility() == View.VISIBLE && !recipeRadioButton.isChecked())
                                ? FeedbackActivity.ItemType.LIST : FeedbackActivity.ItemType.RECIPE;
                final Intent intent = new Intent(EditRecipeActivity.this, FeedbackActivity.class);
                intent.putExtra("extraItemId", recipe.getFoodId());
                intent.putExtra("extraItemName", recipe.getName());
                intent.putExtra("extraItemType", type);
                startActivity(intent);
            }
        }
    }

    /**
     * Packs the recipe and its editable foods into a zipped JSON container and shows it as a QR
     * code. It runs only in recipe mode, meaning the radio button is absent, hidden or checked,
     * and only in the FULL or PURINE edition. FULL also needs the platinum feature.
     */
    private void startLocalTransfer() {
        final RadioButton recipeRadioButton = findViewById(R.id.recipeRadioButton);
        if (recipeRadioButton == null || recipeRadioButton.getVisibility() != View.VISIBLE || recipeRadioButton.isChecked()) {
            final CcnfEdition edition = getAppContext().getEdition();
            boolean isAppFullEdition = CcnfEdition.FULL.equals(edition);
            boolean isAppPurineEdition = CcnfEdition.PURINE.equals(edition);

            if (isAppFullEdition || isAppPurineEdition) {
                if (isAppFullEdition && !getAppContext().isProVersion(EditRecipeActivity.this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
                    displayProPlatinumVersionWarningSnackbar();
                    return;
                }
                final Recipe recipe = getRecipe();
                if (recipe != null) {
                    try {
                        saveRecipeValues();
                    } catch (IllegalArgumentException iae) {
                        if (!isFinishing()) {
                            SnackbarManager.show(
                                    Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(iae.getMessage())
                                            .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                        }
                        return;
                    }
                    final double mengePortion = recipe.getResultAmount();
                    // Unlike convertRecipe, an amount of 0 is rejected here, so the amount must be
                    // strictly positive.
                    if (mengePortion <= 0) {
                        if (!isFinishing()) {
                            // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                            final String error = getString(R.string.add_list_amount) + " "
                                    + getString(R.string.edit_error_double);
                            SnackbarManager.show(
                                    Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(error)
                                            .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                        }
                        return;
                    }
                    double wasserEntzug = recipe.getWaterReduction();
                    final int numberOfPortions = recipe.getNumberOfPortions();
                    // The wasserEntzug range check and the duplicate merge run only when
                    // numberOfPortions is 0 or more.
                    if (numberOfPortions >= 0 && (wasserEntzug < 0 || wasserEntzug >= mengePortion)) {
                        // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                        if (!isFinishing()) {
                            final String errorMessage = buildWaterReductionMessage();
                            SnackbarManager.show(
                                    Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(errorMessage)
                                            .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                        }
                        return;
                    }

                    if (numberOfPortions >= 0) {
                        mergeDuplicateIngredients();
                    }

                    final List<Ingredient> recipeItems = recipe.getItems();
                    // An empty recipe stops here without a message.
                    if (recipeItems.isEmpty()) {
                        return;
                    }
                    final RecipeData recipeData = new RecipeData();
                    recipeData.setId(foodId);
                    recipeData.setWaterReduction(wasserEntzug);
                    recipeData.setName(recipe.getName());
                    recipeData.setNumberOfPortions(numberOfPortions);
                    recipeData.setAmountType(recipe.getAmountType());
                    recipeData.setComment(recipe.getComment());
                    recipeData.setPrivate(recipe.isPrivate());
                    recipeData.setCopiedFromPublicRecipeId(recipe.getCopiedFromPublicRecipeId());
                    final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
                    // A null name gives an empty search name instead of failing on toLowerCase.
                    recipeData.setNameNoAccent(recipe.getName() == null ? "" : AccentRemover.removeAccents(recipe.getName().toLowerCase(locale)));

                    final List<Food> foods = new ArrayList<>();
                    for (Ingredient ri : recipeItems) {
                        // Header rows in the item list are skipped; they are not ingredients.
                        if (ri instanceof EditRecipeFragment.HeaderItem) {
                            continue;
                        }
                        IngredientData idata = new IngredientData();
                        double iAmount = ri.getAmount();
                        // Ingredients with amount 0 or below are left out of the transfer.
                        if (iAmount > 0.0) {
                            final Food ingredient = ri.getFood();
                            idata.setId(0);
                            idata.setRecipeId(foodId);
                            idata.setFoodId(ingredient.getId());
                            idata.setVirtualFood(ingredient.isVirtualFromRecipe());
                            idata.setAmount(iAmount);
                            idata.setExternalId(ri.getExternalId());
                            idata.setComment(ri.getComment());
                            recipeData.getIngredients().add(idata);
                            // Only editable foods are shipped along with the recipe data.
                            if (ingredient.isEditable()) {
                                foods.add(ingredient);
                            }
                        }
                    }
                    final LocalTransferContainer localTransferContainer = LocalTransferContainer.Companion.of(recipeData, foods);
                    final Gson gson = new Gson();
                    final String gsonString = gson.toJson(localTransferContainer);
                    // The JSON is compressed with ZipUtil, and the bytes reach
                    // LocalTransferQrCodeActivity through the extraRawData extra.
                    if (gsonString != null) {
                        final byte[] rawData = new ZipUtil().zipString(gsonString);

                        final Intent i = new Intent(this, LocalTransferQrCodeActivity.class);
                        i.putExtra("extraRawData", rawData);
                        startActivity(i);
                    }
                }
            }
        }
    }

    /**
     * Builds an unsaved Food from the current recipe and opens it in DisplayFoodActivity2 as a
     * temporary preview. Nothing is written to the database.
     */
    private void showPreview() {
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            final RadioButton recipeRadioButton = findViewById(R.id.recipeRadioButton);
            // List mode, with the recipe radio shown and unchecked, has no preview.
            if (recipeRadioButton != null && recipeRadioButton.getVisibility() == View.VISIBLE && !recipeRadioButton.isChecked()) {
                return;
            }
            boolean warnung = false;
            double wasserEntzug = 0.0;
            try {
                // Transfer errors are only logged here, so the preview uses whatever values the
                // recipe already holds.
                saveRecipeValues();
            } catch (IllegalArgumentException iae) {
                Log.w("EditRecipeActivity", "Exception while transferring GUI values", iae);
            }
            final double mengePortion = recipe.getResultAmount();
            if (mengePortion < 0) {
                warnung = true;
            }
            // With a positive amount, wasserEntzug must be 0 or more and below the amount. With an
            // amount of 0 the check is skipped and wasserEntzug stays 0.0.
            if (!warnung && mengePortion > 0) {
                wasserEntzug = recipe.getWaterReduction();
                if (wasserEntzug < 0 || wasserEntzug >= mengePortion) {
                    // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                    if (!isFinishing()) {
                        final String errorMessage = buildWaterReductionMessage();
                        SnackbarManager.show(
                                Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(errorMessage)
                                        .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                    }
                    return;
                }
            }
            // A negative amount reaches this branch, because the wasserEntzug check above is
            // skipped when the warning is set.
            if (warnung) {
                if (!isFinishing()) {
                    // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                    final String error = getString(R.string.add_list_amount) + " " + getString(R.string.edit_error_double);
                    SnackbarManager.show(
                            Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(error)
                                    .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                }
                return;
            }

            final List<Ingredient> recipeItems = recipe.getItems();
            // The weight estimate takes wasserEntzug into account, and the recipe food is then
            // built from the items, the amount and that weight.
            final double recipeWeight = RecipePurineCalculator
                    .estimateWaterAmount(recipeItems, wasserEntzug);
            final Food recipeFood =
                    RecipePurineCalculator.createRecipeFood(this, getAppContext(), recipeItems, mengePortion, recipeWeight, recipe.getAmountType());
            recipeFood.setName(recipe.getName());
            // Both category IDs are set to -1 and the recipe flags are cleared, since this preview
            // food belongs to no stored category or recipe.
            recipeFood.setCategoryId(-1L);
            recipeFood.setCategoryId2(-1L);
            recipeFood.setAmountType(recipe.getAmountType());
            recipeFood.setComment(recipe.getComment());
            recipeFood.setBrand("");
            recipeFood.setDeleted(false);
            recipeFood.setIsVirtualFromRecipe(false);
            recipeFood.setWasFromPublicRecipe(false);
            if (Util.isNullOrTrimEmpty(recipeFood.getName())) {
                recipeFood.setName(getString(R.string.display_unknown_food_name));
            }
            // A negative energy value is clamped to 0 before display.
            if (recipeFood.getValue(FoodValueIndices.INDEX_ENERGY) < 0) {
                recipeFood.setValue(FoodValueIndices.INDEX_ENERGY, 0);
            }
            // The preview uses ID 0; the food object itself travels in extraTempPreviewFood for
            // the display screen.
            recipeFood.setId(0, true);

            final Intent i = new Intent(this, DisplayFoodActivity2.class);
            i.putExtra("extraFoodId", recipeFood.getId());
            i.putExtra("extraIsVirtualFoodFromRecipe", false);
            i.putExtra("extraTempPreviewFood", recipeFood);
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("EditRecipeActivity", "onCreate");

        // The layout must be set before any findViewById below.
        setContentView(getActivityLayoutId());

        this.addIngredientLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        this::onAddIngredientResult);

        this.editIngredientLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        EditRecipeActivity.this::onEditIngredientResult);

        this.copyRecipeLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        EditRecipeActivity.this::onCopyRecipeResult);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getTitleResourceId());
            setSupportActionBar(toolbar);
        }

        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            this.categoryId = extras.getLong("extraCategoryId", 0);
            this.ingredientList = (List<Ingredient>)extras.getSerializable("extraIngredientList");
            this.recipeData = (RecipeData)extras.getSerializable("extraRecipeData");
            this.copyPublicListNote = extras.getBoolean("extraDisplayCopyPublicListNote", false);
        }
        // Setting RESULT_OK here means the caller sees OK even when the user simply leaves; delete
        // and save paths later replace this result.
        setResult(Activity.RESULT_OK, new Intent());
        // Runs after the extras are read; onRestoreInstanceState, which runs later, can replace
        // the ID and recipe read here.
        resetRecipeState();

        // back button support:
        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final Recipe recipe = getRecipe();
                if (recipe != null && !recipe.getItems().isEmpty()) {
                    final Bundle paramsDiscard = new Bundle();
                    paramsDiscard.putLong("callerKey", 1046L);
                    paramsDiscard.putString("titleString", getDiscardTitle());
                    paramsDiscard.putString("messageString", getDiscardMessage());
                    final AlertYesNoDialogFragment discardDialog = new AlertYesNoDialogFragment();
                    discardDialog.setArguments(paramsDiscard);
                    try {
                        discardDialog.show(getSupportFragmentManager(), Long.toString(1046L));
                    } catch (RuntimeException e) {
                        Log.e("EditRecipeActivity", "Display of dialog failed", e);
                    }
                } else {
                    try {
                        // Disabling this callback before redispatching keeps the dispatcher from
                        // calling it again, so the default back handling finishes the activity.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    } catch(IllegalStateException ise) {
                        finish();
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Menu visibility is computed both here and in onPrepareOptionsMenu, so it is refreshed on
     * each invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(getMenuResourceId(), menu);
        updateMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides every action while the navigation drawer is open. Preview, convert and local transfer
     * need recipe mode (radio absent, hidden or checked). Convert and local transfer are hidden in
     * the WORLD edition. Feedback shows only in WORLD and only for recipes copied from a public
     * recipe, meaning an ID above 0.
     */
    private void updateMenuItems(final Menu menu) {
        final boolean navDrawerOpen = isNavDrawerOpen();

        final CcnfEdition edition = getAppContext().getEdition();
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);

        final RadioButton recipeRadioButton = findViewById(R.id.recipeRadioButton);
        boolean flagRecipeFeaturesNecessaryAndAvailable =
                (recipeRadioButton == null || recipeRadioButton.getVisibility() != View.VISIBLE || recipeRadioButton.isChecked());

        MenuItem itemActionAdd = menu.findItem(R.id.addButton);
        if (itemActionAdd != null) {
            itemActionAdd.setVisible(!navDrawerOpen);
        }

        MenuItem itemActionCopy = menu.findItem(R.id.copyButton);
        if (itemActionCopy != null) {
            itemActionCopy.setVisible(!navDrawerOpen);
        }

        MenuItem itemActionDelete = menu.findItem(R.id.deleteButton);
        if (itemActionDelete != null) {
            itemActionDelete.setVisible(!navDrawerOpen);
        }

        MenuItem menuItemPreview = menu.findItem(R.id.previewButton);
        if (menuItemPreview != null) {
            menuItemPreview.setVisible(!navDrawerOpen && flagRecipeFeaturesNecessaryAndAvailable);
        }

        MenuItem itemActionConvert = menu.findItem(R.id.convertButton);
        if (itemActionConvert != null) {
            itemActionConvert.setVisible(!navDrawerOpen && flagRecipeFeaturesNecessaryAndAvailable && !isWorldEdition);
        }

        MenuItem itemActionFeedback = menu.findItem(R.id.feedbackButton);
        if (itemActionFeedback != null) {
            final Recipe recipe = getRecipe();
            final boolean copiedFromPublicRecipe = recipe != null && recipe.getCopiedFromPublicRecipeId() > 0;
            itemActionFeedback.setVisible(!navDrawerOpen && isWorldEdition && copiedFromPublicRecipe);
        }

        MenuItem itemLocalTransfer = menu.findItem(R.id.localTransferButton);
        if (itemLocalTransfer != null) {
            itemLocalTransfer.setVisible(!navDrawerOpen && flagRecipeFeaturesNecessaryAndAvailable && !isWorldEdition);
        }
    }

    /**
     * Edit-field errors are shown but do not stop the delete question. The dialog uses caller key
     * 1047, and onClick performs the delete on a positive answer.
     */
    private void pressedDeleteButton() {
        try {
            saveRecipeValues();
        } catch (IllegalArgumentException iae) {
            if (!isFinishing()) {
                SnackbarManager.show(
                        Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(iae.getMessage())
                                .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
            }
        }
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            final String question = getString(R.string.display_text_list_delete);
            final String name = recipe.getName();
            final Bundle params = new Bundle();
            params.putLong("callerKey", 1047L);
            params.putString("titleString", getString(R.string.display_button_delete));
            params.putString("messageString", question + LINE_SEPARATOR + name);
            final AlertYesNoDialogFragment dialog = new AlertYesNoDialogFragment();
            dialog.setArguments(params);
            try {
                dialog.show(getSupportFragmentManager(), Long.toString(1047L));
            } catch (RuntimeException e) {
                Log.e("EditRecipeActivity", "Display of dialog failed", e);
            }
        }
    }

    /**
     * The listener managers are cleared before the superclass teardown so no registered listener
     * stays referenced by this activity.
     */
    @Override
    protected void onDestroy() {
        this.changedListeners.clear();
        this.stateListeners.clear();
        this.recipeListeners.clear();
        super.onDestroy();
    }

    /**
     * Applies the edit screen's result to the item at extraIndex, either deleting it or replacing
     * its food, amount and comment. An index outside the list is ignored.
     */
    private void onEditIngredientResult(final ActivityResult result) {
        final Intent intent = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && intent != null) {
            final Recipe recipe = getRecipe();
            if (recipe != null) {
                final long ingredientFoodId =
                        intent.getLongExtra("extraFoodId", -1);
                final boolean isVirtual =
                        intent.getBooleanExtra("extraIsVirtualFoodFromRecipe", false);
                final double amount =
                        intent.getDoubleExtra("extraIngredientAmount", -1);
                final String comment =
                        intent.getStringExtra("extraComment");
                final int index =
                        intent.getIntExtra("extraIndex", -1);
                final boolean delete =
                        intent.getBooleanExtra("extraDelete", false);
                final List<Ingredient> recipeItems = recipe.getItems();
                if (index < 0 || index >= recipeItems.size()) {
                    return;
                }
                if (delete) {
                    // Changes are queued as work packages; onResume runs them through
                    // executeWorkPackagesWaitingForData after the recipe is loaded.
                    addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }

                        @Override
                        public void dataAvailable(final IDataAccessCallback<Void> callback) {
                            final Recipe recipe = getRecipe();
                            if (recipe != null) {
                                final List<Ingredient> recipeItems = recipe.getItems();
                                // The index is checked again when the package runs, since the list
                                // can shrink between queueing and running.
                                if (index < recipeItems.size()) {
                                    recipeItems.remove(index);
                                }
                            }
                            if (callback.callOnSuccessFromUiThread() && !Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
                                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
                            } else {
                                callback.onSuccess(null);
                            }
                        }
                    });
                } else if (ingredientFoodId > 0 && amount > 0) {
                    addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {

                        @Override
                        public boolean callDataAvailableFromUiThread() {
                            return false;
                        }

                        @Override
                        public void dataAvailable(final IDataAccessCallback<Void> callback) {
                            final IDataAccessCallback<Food> foodCallback = new IDataAccessCallback<>() {
                                @Override
                                public void onSuccess(Food food) {
                                    final Recipe recipe = getRecipe();
                                    if (food != null && recipe != null) {
                                        final List<Ingredient> recipeItems = recipe.getItems();
                                        if (index < recipeItems.size()) {
                                            final Ingredient itemIngredient = recipeItems.get(index);
                                            itemIngredient.setFood(food);
                                            itemIngredient.setAmount(amount);
                                            // A missing comment is stored as an empty string.
                                            itemIngredient.setComment(comment == null ? "" : comment);
                                        }
                                    }
                                    callback.onSuccess(null);
                                }

                                @Override
                                public void onCancelled() {
                                    callback.onCancelled();
                                }

                                @Override
                                public void onFailure(IDataAccessError error) {
                                    callback.onFailure(error);
                                }

                                @Override
                                public boolean callOnSuccessFromUiThread() {
                                    // forward this info of the given callback:
                                    return callback.callOnSuccessFromUiThread();
                                }
                            };

                            // finally, load the Food object from the database:
                            if (isVirtual) {
                                getAppContext().getDataAccess().getVirtualFoodFromRecipe(EditRecipeActivity.this,
                                        getAppContext(), foodCallback, ingredientFoodId, false);
                            } else {
                                getAppContext().getDataAccess().getFood(EditRecipeActivity.this,
                                        foodCallback, ingredientFoodId, true);
                            }
                        }

                    });
                }

            }
        }
    }

    /**
     * The copy has been handed to AddRecipeActivity2, so this editor closes whatever the result
     * code is.
     */
    private void onCopyRecipeResult(final ActivityResult result) {
        // close the current edit activity
        finish();
    }

    /**
     * Adds the food chosen in the browser as a new ingredient, queued as a work package like edit
     * results.
     */
    private void onAddIngredientResult(final ActivityResult result) {
        final Intent intent = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && intent != null) {
            final long ingredientFoodId = intent.getLongExtra("extraFoodId", -1);
            final double amount = intent.getDoubleExtra("extraIngredientAmount", -1);
            final String comment = intent.getStringExtra("extraComment");

            // Written as !(amount > 0) so that a NaN amount is rejected too, along with 0,
            // negative amounts and the -1 default.
            if (ingredientFoodId <= 0 || !(amount > 0)) {
                return;
            }

            final boolean isVirtual = intent.getBooleanExtra("extraIsVirtualFoodFromRecipe", false);
            addWorkPackageWaitingForData(new IWorkPackageWaitingForData() {
                @Override
                public boolean callDataAvailableFromUiThread() {
                    return false;
                }

                @Override
                public void dataAvailable(final IDataAccessCallback<Void> callback) {
                    final Recipe recipe = getRecipe();
                    if (recipe == null) {
                        return;
                    }

                    // A recipe-derived food added to a recipe with portions above zero is expanded
                    // into its own ingredients through loadIngredientsForRecipe. Otherwise a
                    // single Ingredient is appended.
                    if (isVirtual && recipe.getNumberOfPortions() > 0) {
                        loadIngredientsForRecipe(callback, ingredientFoodId, amount);
                    } else {
                        final IDataAccessCallback<Food> foodAccessCallback = new IDataAccessCallback<>() {
                            @Override
                            public void onSuccess(Food food) {
                                if (food != null) {
                                    final Ingredient recipeItem = new Ingredient(food, amount);
                                    recipeItem.setComment(comment);
                                    final Recipe recipe = getRecipe();
                                    if (recipe != null) {
                                        recipe.getItems().add(recipeItem);
                                        if (isVirtual) {
                                            // Adding a recipe-derived food as a single item marks
                                            // the recipe private.
                                            recipe.setPrivate(true);
                                        }
                                    }
                                }
                                callback.onSuccess(null);
                            }

                            @Override
                            public void onCancelled() {
                                callback.onCancelled();
                            }

                            @Override
                            public void onFailure(IDataAccessError error) {
                                callback.onFailure(error);
                            }

                            @Override
                            public boolean callOnSuccessFromUiThread() {
                                return callback.callOnSuccessFromUiThread();
                            }
                        };

                        // finally, load the Food object from the database:
                        if (isVirtual) {
                            getAppContext().getDataAccess().getVirtualFoodFromRecipe(EditRecipeActivity.this,
                                    getAppContext(), foodAccessCallback, ingredientFoodId, false);
                        } else {
                            getAppContext().getDataAccess().getFood(EditRecipeActivity.this,
                                    foodAccessCallback, ingredientFoodId, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The drawer toggle gets the first chance to consume the item.
        if (this.navDrawerToggle != null && this.navDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        final int itemId = item.getItemId();
        if (itemId == R.id.deleteButton) {
            pressedDeleteButton();
            return true;
        } else if (itemId == R.id.copyButton) {
            // Outside WORLD the copy is made directly in the database. In WORLD it needs the pro
            // feature and goes through AddRecipeActivity2; without it a warning snackbar appears.
            if (!CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
                copyRecipe();
            } else {
                if (getAppContext().isProVersion(EditRecipeActivity.this, FeatureEnum.FEATURE_WORLD_PRO)) {
                    copyRecipeWithIngredients();
                } else {
                    displayProVersionWarningSnackbar();
                }
            }
            return true;
        } else if (itemId == R.id.addButton) {
            addIngredient();
            return true;
        } else if (itemId == R.id.previewButton) {
            showPreview();
            return true;
        } else if (itemId == R.id.convertButton) {
            convertRecipe();
            return true;
        } else if (itemId == R.id.feedbackButton) {
            sendFeedback();
            return true;
        } else if (itemId == R.id.localTransferButton) {
            startLocalTransfer();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Super failures from bad parcel data are logged so the activity's own state can still be
     * restored. This runs after onCreate and before onResume, so the ID and recipe set here
     * override those from resetRecipeState.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException bpe) {
            Log.e("EditRecipeActivity", "super.onRestoreInstanceState(...) failed", bpe);
        }
        this.foodId = savedInstanceState.getLong("foodId", -1);
        this.recipe = null;
        // A missing or foreign object leaves the recipe null, so onResume reloads it from the
        // database by foodId.
        final Serializable savedRecipe = savedInstanceState.getSerializable("recipe");
        if (savedRecipe instanceof Recipe) {
            this.recipe = (Recipe)savedRecipe;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once a recipe is held, it merges seed data, runs queued work packages, and then
        // refreshes the menu and listeners on the UI thread.
        checkRecipeLimit(new IDataAccessCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean limitCheckedAndLoadingOfRecipeHasStarted) {
                Recipe recipe = EditRecipeActivity.this.getRecipe();
                if (Boolean.TRUE.equals(limitCheckedAndLoadingOfRecipeHasStarted) && !isFinishing() && recipe != null) {
                    // Seed ingredients are added only to an empty item list, so a second onResume
                    // does not add them twice.
                    if (recipe.getItems().isEmpty() && EditRecipeActivity.this.ingredientList != null && !EditRecipeActivity.this.ingredientList.isEmpty()) {
                        recipe.getItems().addAll(EditRecipeActivity.this.ingredientList);
                    }
                    // Do not overwrite existing (by user already typed) attributes:
                    if (Util.isNullOrEmpty(recipe.getName()) && EditRecipeActivity.this.recipeData != null && !Util.isNullOrEmpty(EditRecipeActivity.this.recipeData.getName())) {
                        recipe.setName(EditRecipeActivity.this.recipeData.getName());
                        recipe.setAmountType(EditRecipeActivity.this.recipeData.getAmountType());
                        recipe.setComment(EditRecipeActivity.this.recipeData.getComment());
                        recipe.setNumberOfPortions(EditRecipeActivity.this.recipeData.getNumberOfPortions());
                        recipe.setWaterReduction(EditRecipeActivity.this.recipeData.getWaterReduction());
                        recipe.setPrivate(EditRecipeActivity.this.recipeData.isPrivate());
                        recipe.setCopiedFromPublicRecipeId(EditRecipeActivity.this.recipeData.getCopiedFromPublicRecipeId());
                    }
                    executeWorkPackagesWaitingForData(new IDataAccessCallback<>() {
                        @Override
                        public void onSuccess(Void result) {
                            EditRecipeActivity.this.invalidateOptionsMenu();
                            // Passing false marks this as a load rather than a user change.
                            EditRecipeActivity.this.fireListeners(false);
                        }

                        @Override
                        public void onCancelled() {
                            // Nothing to do here...
                        }

                        @Override
                        public void onFailure(IDataAccessError error) {
                            // Invalidate options menu and handle the error:
                            EditRecipeActivity.this.invalidateOptionsMenu();
                            EditRecipeActivity.this.handleDataAccessError(error);
                        }

                        @Override
                        public boolean callOnSuccessFromUiThread() {
                            return true;
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
                // Nothing to do here...
            }

            @Override
            public void onFailure(IDataAccessError error) {
                // Also invalidate options menu and handle the error:
                EditRecipeActivity.this.invalidateOptionsMenu();

                EditRecipeActivity.this.handleDataAccessError(error);
            }

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }
        });
    }


    /**
     * Pushes GUI values into the recipe, then stores the ID and the serialized recipe for
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        try {
            saveRecipeValues();
        } catch (IllegalArgumentException iae) {
            // Only in case of exception: Log this info
            Log.w("EditRecipeActivity", "Exception while transferring GUI values", iae);
        }
        outState.putLong("foodId", this.foodId);
        final Recipe recipe = getRecipe();
        if (recipe == null) {
            Log.e("EditRecipeActivity", "Recipe for food ID was null: " + this.foodId);
            // Workaround for Android bug #19917
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        } else {
            try {
                saveRecipeValues();
            } catch (IllegalArgumentException iae) {
                // Only in case of exception: Log this info
                Log.w("EditRecipeActivity", "Exception while transferring GUI values", iae);
            }
            // The recipe is stored as a Serializable under "recipe", the key
            // onRestoreInstanceState reads.
            outState.putSerializable("recipe", recipe);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean supportsBannerAds() {
        return false;
    }

    /**
     * State listeners receive (FALSE, canSave) each time fireListeners runs.
     */
    public final void addStateListener(final StateListener listener) {
        this.stateListeners.addListener(listener);
    }

    public final void removeStateListener(StateListener listener) {
        this.stateListeners.removeListener(listener);
    }

    /**
     * Opens the note dialog with caller key 1048, a 200-character limit and the trimmed current
     * note; onClick with a value stores the result.
     */
    public void pressedEditNoteButton(final View v) {
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            try {
                saveRecipeValues();
            } catch (IllegalArgumentException iae) {
                Log.w("EditRecipeActivity", "Exception while transferring GUI values", iae);
            }
            final Bundle params = new Bundle();
            params.putLong("callerKey", 1048L);
            params.putString("titleString", getString(R.string.list_consumptions_edit_note_title));
            params.putString("messageString", recipe.getName() + ":");
            params.putBoolean("multilineFlag", true);
            params.putInt("maxCharsInt", 200);
            final String note = recipe.getComment();
            if (note != null) {
                params.putString("textString", note.trim());
            }
            final EditTextDialogFragment dialog = new EditTextDialogFragment();
            dialog.setArguments(params);
            try {
                dialog.show(getSupportFragmentManager(), Long.toString(1048L));
            } catch (RuntimeException e) {
                Log.e("EditRecipeActivity", "Display of dialog failed", e);
            }
        }
    }

    public void pressedPurineRecipeProcedureHelpCardButton(View view) {
    }

    /**
     * Validates the recipe, then saves it through SaveRecipeCallback. Checks run in order:
     * edit-field transfer, amount above 0, a name of at least 3 characters in WORLD ("Ab" fails),
     * and wasserEntzug at 0 or more and below the amount when portions are 0 or more. Duplicates
     * are then merged, and an empty item list stops silently.
     */
    public void pressedSaveButton(final View v) {
        final Recipe recipe = getRecipe();
        if (recipe != null) {
            try {
                saveRecipeValues();
            } catch (IllegalArgumentException iae) {
                // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                if (!isFinishing()) {
                    SnackbarManager.show(
                            Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(iae.getMessage())
                                    .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                }
                return;
            }
            final double mengePortion = recipe.getResultAmount();
            if (mengePortion <= 0) {
                if (!isFinishing()) {
                    // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                    final String error =
                            getString(R.string.add_list_amount) + " " + getString(R.string.edit_error_double);
                    SnackbarManager.show(
                            Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(error)
                                    .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                }
                return;
            }
            boolean isWorld = CcnfEdition.WORLD.equals(getAppContext().getEdition());
            if (isWorld && (recipe.getName() == null || recipe.getName().length() < 3)) {
                if (!isFinishing()) {
                    // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                    SnackbarManager.show(
                            Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(R.string.add_list_error_short_name)
                                    .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                }
                return;
            }
            double wasserEntzug = recipe.getWaterReduction();
            final int numberOfPortions = recipe.getNumberOfPortions();
            if (numberOfPortions >= 0 && (wasserEntzug < 0 || wasserEntzug >= mengePortion)) {
                // Show info about what's wrong with some edit field (also: which field) via snackbar above!
                if (!isFinishing()) {
                    final String errorMessage = buildWaterReductionMessage();
                    SnackbarManager.show(
                            Snackbar.with(EditRecipeActivity.this).type(SnackbarType.MULTI_LINE).text(errorMessage)
                                    .duration(SnackbarDuration.LENGTH_SHORT).animation(true), EditRecipeActivity.this);
                }
                return;
            }

            if (numberOfPortions >= 0) {
                mergeDuplicateIngredients();
            }

            final List<Ingredient> recipeItems = recipe.getItems();
            if (recipeItems.isEmpty()) {
                return;
            }
            // No ID is set on the data here; SaveRecipeCallback receives it with the ID that
            // loadNextFreeFoodId delivers.
            final RecipeData recipeData = new RecipeData();
            recipeData.setWaterReduction(wasserEntzug);
            recipeData.setName(recipe.getName());
            recipeData.setNumberOfPortions(numberOfPortions);
            recipeData.setAmountType(recipe.getAmountType());
            recipeData.setComment(recipe.getComment());
            recipeData.setPrivate(recipe.isPrivate());
            recipeData.setCopiedFromPublicRecipeId(recipe.getCopiedFromPublicRecipeId());
            final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
            recipeData.setNameNoAccent(recipe.getName() == null ? "" : AccentRemover.removeAccents(recipe.getName().toLowerCase(locale)));
            for (Ingredient ri : recipeItems) {
                IngredientData idata = new IngredientData();
                double iAmount = ri.getAmount();
                // Ingredients with amount 0 or below are left out; header rows are not skipped on
                // this path.
                if (iAmount > 0.0) {
                    idata.setId(0);
                    idata.setFoodId(ri.getFood().getId());
                    idata.setVirtualFood(ri.getFood().isVirtualFromRecipe());
                    idata.setAmount(iAmount);
                    idata.setExternalId(ri.getExternalId());
                    idata.setComment(ri.getComment());
                    recipeData.getIngredients().add(idata);
                }
            }

            boolean isFullEdition = CcnfEdition.FULL.equals(getAppContext().getEdition());
            final ICcnfDataAccess dataAccess = getAppContext().getDataAccess();
            // The edition flags and portion count are passed on so SaveRecipeCallback can act on
            // them after the ID arrives.
            loadNextFreeFoodId(new SaveRecipeCallback(this, recipeData, isFullEdition, dataAccess, isWorld, numberOfPortions));
        }
    }

    /**
     * Joins two field labels into one error text: a trailing colon is removed from the first and
     * added to the second if missing. For example, labels "A:" and "B" give "A / B: " followed by
     * the error text.
     */
    private String buildWaterReductionMessage() {
        String wasserEntzugString = getString(R.string.add_recipe_waterreduction);
        if (wasserEntzugString.endsWith(":")) {
            wasserEntzugString = wasserEntzugString.substring(0, wasserEntzugString.length() - 1).trim();
        }
        String finalString = getString(R.string.add_recipe_final_weight);
        if (!finalString.endsWith(":")) {
            finalString = finalString + ":";
        }
        return wasserEntzugString + " / " + finalString + " " + getString(R.string.edit_error_double);
    }


    /**
     * Reads the first argument as the loading flag; a missing or non-Boolean first argument counts
     * as true.
     */
    private static final class ChangedListenerManager extends AbstractListenerManager {
        public void notifyLoadingListener(final LoadingListener listener, final Object... args) {
            boolean loading = true;
            if (args != null && args.length >= 1 && args[0] instanceof Boolean) {
                loading = (Boolean)args[0];
            }
            listener.onLoadingChanged(loading);
        }

        @Override
        public void fireEvent(final Object listener, final Object[] args) {
            notifyLoadingListener((LoadingListener) listener, args);
        }
    }

    /**
     * Calls onStateChanged only when the first two arguments are both Boolean; any other arguments
     * are skipped without a call.
     */
    private static final class StateListenerManager extends AbstractListenerManager {
        public void notifyStateListener(final StateListener listener, final Object... args) {
            if (args != null && args.length >= 2 && args[0] instanceof Boolean && args[1] instanceof Boolean) {
                listener.onStateChanged((Boolean)args[0], (Boolean)args[1]);
            }
        }

        @Override
        public void fireEvent(final Object listener, final Object[] args) {
            notifyStateListener((StateListener) listener, args);
        }
    }

    private static class RecipeListenerManager extends AbstractListenerManager {

        RecipeListenerManager() {
            super(false, false, false);
        }

        /**
         * Calls only listeners that are RecipeListener, and only with a non-null recipe. An
         * exception from onRecipeChosen is caught and thrown again, so it reaches the caller of
         * saveRecipeValues.
         */
        public void notifyRecipeListener(final EditFoodListener listener, final Object... args) {
            Recipe recipe = null;
            if (args != null && args.length >= 1 && args[0] instanceof Recipe) {
                recipe = ((Recipe)args[0]);
            }

            RuntimeException firstCaughtException = null;
            try {
                if (listener instanceof RecipeListener) {
                    if (recipe != null) {
                        ((RecipeListener)listener).onRecipeChosen(recipe);
                    }
                }
            } catch (final RuntimeException re) {
                firstCaughtException = re;
            }
            if (firstCaughtException != null) {
                throw firstCaughtException;
            }
        }

        @Override
        public void fireEvent(final Object listener, final Object[] args) {
            notifyRecipeListener((EditFoodListener) listener, args);
        }
    }

}
