/*
 * Edits an existing ingredient entry by reusing the add-ingredient screen. onCreate reads the
 * index, food ID, recipe flag, comment and original amount from intent extras, and finishes at
 * once if the index, food ID or amount is invalid. The index is put into each result intent so the
 * caller can tell which entry was changed or removed. Deletion runs through a yes/no dialog whose
 * answer comes back to onClick, or through resetCandidate; both set a delete result and finish
 * after hiding the keyboard. The original amount is kept until the fragment reads it with
 * getIngredientAmount and clears it with resetIngredientAmount.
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
import android.widget.Toast;

import kotlin.Unit;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import app.dataload.UnitConverter;
import dialog.DialogClickListener;

/**
 * Activity for editing an existing ingredient.
 */
public class EditIngredientActivity2 extends AddIngredientActivity2 implements DialogClickListener {

    /**
     * Puts the delete prompt and the food name on separate lines in the dialog message.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    /**
     * Position of the edited entry in the caller's list; the default of -1 makes onCreate finish
     * the activity.
     */
    private int index = -1;

    /**
     * Original amount from the extras; -1.0 means it was not supplied or the fragment has already
     * applied it to the candidate.
     */
    private double ingredientAmount = -1.0;

    /**
     * Finish callback passed to hideKeyboardThen; it returns null only to satisfy the Kotlin Unit
     * return type.
     */
    private Unit finishAfterReset() {
        finish();
        return null;
    }

    private Unit finishAfterDeleteDialog() {
        finish();
        return null;
    }

    /**
     * Called by the fragment after it copied the amount into the candidate, so later value changes
     * don't apply it again.
     */
    protected void resetIngredientAmount() {
        ingredientAmount = -1.0;
    }

    protected double getIngredientAmount() {
        return ingredientAmount;
    }

    @Override
    protected Intent buildResultIntent(DataToBeSaved dataToBeSaved) {
        // Adds the index so the caller can update the matching entry.
        final Intent result = super.buildResultIntent(dataToBeSaved);
        result.putExtra("extraIndex", index);
        return result;
    }

    @Override
    protected void loadPortionSpinnerItem(final Food food, final IDataAccessCallback cb) {
        if (food == null) {
            throw new IllegalArgumentException("food was null");
        } else if (cb == null) {
            throw new IllegalArgumentException("callback was null");
        }
        // Derive units and portion item from amount, if already set, otherwise use default
        final double amount = getConsumptionCandidate().getAmount();
        final PortionSpinnerItem portionSpinnerItem;
        // An amount of 0.0 or less, as on a freshly reset candidate, gives the base unit: grams
        // for gram-based food, otherwise milliliters.
        if (amount <= 0.0) {
            if (AmountType.GRAMS.equals(food.getAmountType())) {
                portionSpinnerItem = new PortionSpinnerItem(WeightUnit.GRAM);
            } else {
                portionSpinnerItem = new PortionSpinnerItem(VolumeUnit.MILLILITER);
            }
        } else {
            // A positive amount is read as grams or milliliters, and the shown unit is picked from
            // the consumption units of the user's unit system.
            final UnitSystem unitSystem = getAppContext().getPreferences().getUnitSystem(this);
            if (AmountType.GRAMS.equals(food.getAmountType())) {
                final WeightUnit[] unitOptions = WeightUnit.getWeightUnitsForConsumption(unitSystem);
                final WeightUnit unit = UnitConverter.pickWeightUnit(amount, WeightUnit.GRAM, unitOptions);
                portionSpinnerItem = new PortionSpinnerItem(unit);
            } else {
                final VolumeUnit[] unitOptions = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
                final VolumeUnit unit = UnitConverter.pickVolumeUnit(amount, VolumeUnit.MILLILITER, unitOptions);
                portionSpinnerItem = new PortionSpinnerItem(unit);
            }
        }
        // Posts to the main thread only when the callback asks for the UI thread and this call
        // runs elsewhere; otherwise onSuccess runs synchronously on the current thread.
        if (cb.callOnSuccessFromUiThread() && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(portionSpinnerItem));
        } else {
            cb.onSuccess(portionSpinnerItem);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.edit_ingredient_activity;
    }

    @Override
    protected int getTitleResourceId() {
        return R.string.edit_item_title;
    }

    @Override
    protected void resetCandidate() {
        // Clears every candidate field and the food, then reports a deletion; unlike the dialog
        // path, this one always asks the caller to refresh its list.
        getConsumptionCandidate().setFoodId(-1L);
        getConsumptionCandidate().setIsVirtualFoodFromRecipe(false);
        getConsumptionCandidate().setAmount(0.0);
        getConsumptionCandidate().setPortionSpinnerItem(null);
        getConsumptionCandidate().setMeal(null);
        getConsumptionCandidate().setComment("");
        fireRefresh();
        setFood(null);
        // Skips the toast when the activity is already finishing.
        if (!isFinishing()) {
            Toast.makeText(this, R.string.edit_item_toast_delete, Toast.LENGTH_SHORT).show();
        }
        final Intent result = new Intent();
        result.putExtra("extraIndex", index);
        result.putExtra("extraDelete", true);
        result.putExtra("extraListRefreshRequired", true);
        setResult(Activity.RESULT_OK, result);
        // The result is set before finishing so the caller receives it.
        hideKeyboardThen(this::finishAfterReset);
    }

    @Override
    public void onClick(final long callerKey, final DialogInterface dialog, final int which) {
        // 1043 is the caller key of the delete confirmation dialog
        if (1043L == callerKey && DialogInterface.BUTTON_POSITIVE == which) {
            if (!isFinishing()) {
                Toast.makeText(this, R.string.edit_item_toast_delete, Toast.LENGTH_SHORT).show();
            }
            final Intent result = new Intent();
            result.putExtra("extraIndex", index);
            result.putExtra("extraDelete", true);
            // Passes the inherited refresh flag instead of forcing a refresh.
            result.putExtra("extraListRefreshRequired", listRefreshRequired);
            setResult(Activity.RESULT_OK, result);
            hideKeyboardThen(this::finishAfterDeleteDialog);
        } else {
            // Answers from other dialogs, and negative answers to this one, are handled by the
            // parent.
            super.onClick(callerKey, dialog, which);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devLog("EditIngredientActivity2", "onCreate");
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Missing extras keep the defaults (-1, -1L, -1.0), which the checks below reject.
            index = extras.getInt("extraIndex", -1);
            getConsumptionCandidate().setFoodId(extras.getLong("extraFoodId", -1L));
            getConsumptionCandidate().setIsVirtualFoodFromRecipe(extras.getBoolean("extraIsVirtualFoodFromRecipe", false));
            getConsumptionCandidate().setComment(extras.getString("extraComment", ""));
            ingredientAmount = extras.getDouble("extraIngredientAmount", -1.0);
        }
        // The checks run in order and stop at the first invalid value, so only one error is logged
        // before finishing.
        if (index < 0) {
            Log.e("EditIngredientActivity2", "Invalid index from extras: " + index);
            finish();
        } else if (getConsumptionCandidate().getFoodId() <= 0L) {
            Log.e("EditIngredientActivity2", "Invalid food ID from extras: " + getConsumptionCandidate().getFoodId());
            finish();
        } else if (ingredientAmount <= 0.0) {
            Log.e("EditIngredientActivity2", "Invalid amount from extras: " + ingredientAmount);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        // Restore errors are logged and swallowed, so the activity continues and still reads the
        // index from the bundle.
        try {
            super.onRestoreInstanceState(state);
        } catch (final BadParcelableException | IllegalStateException | IllegalArgumentException e) {
            Log.e("EditIngredientActivity2", "super.onRestoreInstanceState(...) failed", e);
        }
        final int savedIndex = state.getInt("index", -1);
        // Only a non-negative saved index replaces the one read from the extras.
        if (savedIndex >= 0) {
            index = savedIndex;
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Read back under the same key in onRestoreInstanceState.
        outState.putInt("index", index);
        super.onSaveInstanceState(outState);
    }

    public void pressedDeleteButton() {
        // With no food loaded there is nothing to name in the prompt, so no dialog is shown.
        if (null == getFood2()) {
            return;
        }
        final String message = getString(R.string.edit_item_text_delete) +
                LINE_SEPARATOR + getFood2().getName();
        final Bundle args = new Bundle();
        // The same caller key is passed to the dialog and used as the fragment tag; onClick uses
        // it to recognize the answer.
        args.putLong("callerKey", 1043L);
        args.putString("titleString", getString(R.string.display_button_delete));
        args.putString("messageString", message);
        final AlertYesNoDialogFragment dialogFragment = new AlertYesNoDialogFragment();
        dialogFragment.setArguments(args);
        try {
            dialogFragment.show(getSupportFragmentManager(), Long.toString(1043L));
        } catch (final RuntimeException e) {
            // A failure to show the dialog is logged instead of crashing the screen.
            Log.e("EditIngredientActivity2", "Display of dialog failed", e);
        }
    }
}
