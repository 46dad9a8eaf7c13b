/*
 * Runs the edit-recipe screen in create-new-recipe mode. It obtains a food id, a fixed 0 in the
 * WORLD edition and otherwise the next free id from data access, and checks through
 * RecipeCheckerUtil that one more recipe may be added, creating a blank one-portion gram recipe if
 * none exists yet. After a save it shows a toast and, for a positive new id, asks in a
 * non-cancelable dialog whether to log a consumption of the recipe; otherwise it finishes.
 * resetRecipeState clears foodId and recipe so the next load starts from nothing. It also stores
 * new recipes as favorites and opens a help link in a browser.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.gui.util.RecipeCheckerUtil;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Favorite;

public class AddRecipeActivity2 extends EditRecipeActivity {

    @Override
    protected void loadNextFreeFoodId(final IDataAccessCallback callback) {
        // The wrapper stores the id on the activity and on the current recipe before the caller
        // hears of it, and passes the thread choice, failure and cancel through to the caller
        // unchanged.
        final IDataAccessCallback wrapper = new IDataAccessCallback() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return callback.callOnSuccessFromUiThread();
            }

            @Override
            public void onSuccess(final Object result) {
                handleFreeFoodId((Long) result);
            }

            public void handleFreeFoodId(final Long freeFoodId) {
                // A null result keeps the previous foodId, for example -1 after resetRecipeState,
                // and the caller then receives that old value.
                if (freeFoodId != null) {
                    AddRecipeActivity2.this.foodId = freeFoodId;
                }
                final Recipe r = getRecipe();
                // Without a recipe the id is kept only in foodId.
                if (r != null) {
                    r.setFoodId(AddRecipeActivity2.this.foodId);
                }
                callback.onSuccess(Long.valueOf(AddRecipeActivity2.this.foodId));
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
        // WORLD edition skips the data access lookup: wrapper.onSuccess(0) sets foodId to 0,
        // stamps 0 on the recipe and passes 0 on to the caller.
        if (CcnfEdition.WORLD.equals(getAppContext().getEdition())) {
            // Honors the caller's request for UI-thread delivery: off the main thread the result
            // is posted to the main looper, otherwise it is delivered at once on the current
            // thread.
            if (callback.callOnSuccessFromUiThread() && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
                new Handler(Looper.getMainLooper()).post(() -> wrapper.onSuccess(Long.valueOf(0)));
            } else {
                wrapper.onSuccess(Long.valueOf(0));
            }
        } else {
            // Other editions ask data access for the next free id, and the wrapper receives the
            // result.
            getAppContext().getDataAccess().getNextFreeFoodId(this, wrapper);
        }
    }

    @Override
    protected void onRecipeSaved(final long theNewRecipeId) {
        // The toast is skipped once the activity is finishing, but the follow-up below still runs.
        if (!isFinishing()) {
            Toast.makeText(this, R.string.edit_list_toast_save, Toast.LENGTH_SHORT).show();
        }
        // A zero or negative id gives nothing to offer, so the activity just finishes.
        if (theNewRecipeId > 0) {
            // offer to add recipe to consumption list
            final long callerKey = 1031L;
            // activate dialog to ask if a consumption item is to be added
            final Bundle bundle = new Bundle();
            // The same callerKey is also used as the fragment tag when the dialog is shown.
            bundle.putLong("callerKey", callerKey);
            bundle.putString("titleString",
                    getString(R.string.add_list_addconsumption_title));
            bundle.putString("messageString",
                    getString(R.string.add_list_addconsumption_text));
            bundle.putLong("itemIdLong", theNewRecipeId);
            final AskAddConsumptionDialogFragment addConsumptionDialog = new AskAddConsumptionDialogFragment();
            addConsumptionDialog.setArguments(bundle);
            // Not cancelable, so the user has to answer the dialog.
            addConsumptionDialog.setCancelable(false);
            // show can throw, for example an IllegalStateException after the instance state has
            // been saved; the failure is only logged and the activity stays open.
            try {
                addConsumptionDialog.show(getSupportFragmentManager(), Long.toString(callerKey));
            } catch (final RuntimeException e) {
                Log.e("AddRecipeActivity2", "Display of consumption dialog failed.", e);
            }
        } else {
            finish();
        }
    }

    @Override
    protected String getDiscardMessage() {
        return getString(R.string.add_list_text_discard);
    }

    @Override
    protected String getDiscardTitle() {
        return getString(R.string.add_list_title_discard);
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.recipe;
    }

    @Override
    protected void resetRecipeState() {
        // -1 is the value that handleFreeFoodId keeps when a later lookup returns null.
        this.foodId = -1L;
        this.recipe = null;
    }

    @Override
    protected void checkRecipeLimit(final IDataAccessCallback callback) {
        // Creates the blank recipe only on first use, with an empty name, grams and one portion;
        // an existing recipe is kept as it is.
        if (recipe == null) {
            recipe = new Recipe(); // NOPMD
            recipe.setName("");
            recipe.setAmountType(AmountType.GRAMS);
            recipe.setNumberOfPortions(1);
        }
        // This callback asks for UI-thread delivery, which is where the snackbar below is shown.
        RecipeCheckerUtil.mayAddNewRecipe(this, new IDataAccessCallback() {
            @Override
            public boolean callOnSuccessFromUiThread() {
                return true;
            }

            @Override
            public void onSuccess(final Object result) {
                handleRecipeAllowed((Boolean) result);
            }

            public void handleRecipeAllowed(final Boolean theRecipeAllowed) {
                // A null answer is treated as an unknown data access error and reported through
                // onFailure.
                if (theRecipeAllowed == null) {
                    onFailure(new UnknownDataAccessError());
                } else {
                    if (theRecipeAllowed.booleanValue()) {
                        callback.onSuccess(Boolean.TRUE);
                    } else {
                        // When adding is not allowed, only the snackbar is shown; the caller's
                        // callback gets neither success, failure nor cancel.
                        RecipeCheckerUtil.displaySnackbarNoAddingOfRecipe(AddRecipeActivity2.this, true);
                    }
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
        });
    }

    @Override
    public boolean closeActivityAfterAddConsumption() {
        return true;
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.add_recipe_activity;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.add_list_title;
    }

    @Override
    protected void addRecipeFavorite() {
        // Only a recipe with an id above 0 and a categoryId of -2 becomes a favorite; errors are
        // handled by the default error-check callback.
        if ((this.foodId > 0) && (this.categoryId == -2L)) { // NOPMD
            final Favorite newFavorite = new Favorite();
            newFavorite.setId(this.foodId);
            getAppContext().getDataAccess().insertListFavorite(this,
                    new DefaultDataAccessCallbackWithErrorCheck<>(AddRecipeActivity2.this, getAppContext().getSupportConfig()), newFavorite, false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AddRecipeActivity2.this.devLog("AddRecipeActivity2", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void pressedPurineRecipeProcedureHelpCardButton(final View view) {
        // The help URL comes from a string resource, and NEW_TASK starts the viewer in its own
        // task.
        final String url = getString(R.string.add_list_purine_procedure_url);
        try {
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_nobrowser).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true), this);
        } catch (final SecurityException e) {
            SnackbarManager.show(Snackbar.with(this).type(SnackbarType.MULTI_LINE)
                    .text(org.calnenia.android.common.R.string.error_browser_security)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), this);
        }
    }

}
