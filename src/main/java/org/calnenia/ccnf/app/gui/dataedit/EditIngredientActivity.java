/*
 * Edits one existing ingredient of a list at a known position, reusing the add-ingredient screen
 * of the parent class. onCreate reads the position, food id and stored amount from the launching
 * intent and finishes if any of them is missing or out of range. The first updateDisplay call that
 * finds a database turns the stored amount, in grams or millilitres, into a unit of the current
 * unit system, then drops it so later refreshes keep the user's edits. A saved result carries the
 * position back under "extraIndex". A delete returns that position with "extraDelete" set instead.
 * The delete confirmation is a managed dialog: onCreateDialog builds it and onPrepareDialog adds
 * the food's name each time it is shown.
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.data.AmountBasis;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.WeightUnit;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.calnenia.ccnf.app.logic.units.UnitConverter;
import org.calnenia.ccnf.app.logic.units.VolumeUnit;

public class EditIngredientActivity extends AddIngredientActivity {

    /**
     * Platform line separator, placed between the delete prompt and the food name in the dialog
     * message.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    
    /**
     * Position of the edited ingredient in the caller's list. It stays -1 when unset, which makes
     * onCreate finish.
     */
    int index = -1;
    /**
     * Amount from the extras, in grams or millilitres depending on the food's amount basis. It is
     * pending while non-negative and is set back to -1 once updateDisplay has converted it.
     */
    private double ingredientAmount = -1D;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            this.index = extras.getInt("extraIndex", -1);
            // Drops any food object already set so that onPrepareDialog looks the food up again
            // from the id in the extras.
            this.food = null;
            getCandidate().setFoodId(extras.getLong("extraFoodId", -1L));
            this.ingredientAmount = extras.getDouble("extraIngredientAmount", -1D);
        }

        // The checks run in order, so only the first invalid value is logged. finish() does not
        // end onCreate early; it only closes the activity afterwards.
        if (this.index < 0) {
            Log.e("EditIngredientActivity.onCreate(...)", "Invalid index from extras: " + this.index);
            finish();
        } else if (getCandidate().getFoodId() <= 0) {
            Log.e("EditIngredientActivity.onCreate(...)", "Invalid food ID from extras: " + getCandidate().getFoodId());
            finish();
        } else if (this.ingredientAmount <= 0D) {
            Log.e("EditIngredientActivity.onCreate(...)", "Invalid amount from extras: " + this.ingredientAmount);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Removes the managed delete dialog before state is saved, so the dialog is not
            // brought back on recreation; onCreateDialog rebuilds it when it is next requested.
            // Any exception from the removal is ignored.
            removeDialog(60798);
        } catch (Exception ignore) {
        }
        outState.putInt("index", this.index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (null != savedInstanceState) {
            // A missing or negative saved position leaves the value that onCreate read from the
            // extras.
            int tempI = savedInstanceState.getInt("index", -1);
            if (tempI >= 0) {
                this.index = tempI;
            }
        }
    }

    @Override
    public final int getTitleResId() {
        return R.string.edit_ingredient_title;
    }

    @Override
    protected final boolean pickFoodIfMissing() {
        // Answers false, because the ingredient's food is fixed by the extras.
        return false;
    }

    @Override
    protected final void updateDisplay(boolean amountOnly, final boolean isNewFood) {
        // calculate unit and amount from parameters, if given
        final CcnfDatabase foodDb = getFoodDatabase();
        final IngredientHolder candidate = getCandidate();
        final double amountParam = this.ingredientAmount;
        // Runs only while the amount from the extras is still pending.
        if (amountParam >= 0D) {
            if (null == foodDb) {
                // Without a database this returns before super.updateDisplay, so the amount stays
                // pending for a later call.
                return;
            } else {
                Food food = foodDb.getFood(candidate.getFoodId());
                if (null == food) {
                    // A placeholder food stands in for an unknown id, and its amount basis decides
                    // which branch runs.
                    food = createUnknownFood();
                }
                if (AmountBasis.GRAMS.equals(food.getAmountBasis())) {
                    final WeightUnit[] availableWeightUnits = WeightUnit.valuesFor(this.unitSystem);
                    // The unit is picked among the units of the current system for this gram
                    // amount, and the amount is then expressed in it; e.g. if kilogram were picked
                    // for 1500 g, the candidate amount would become 1.5.
                    final WeightUnit portionUnit = UnitConverter.convert(amountParam, 
                            WeightUnit.GRAM, availableWeightUnits);
                    candidate.setAmount(UnitConverter.convert(amountParam, WeightUnit.GRAM, portionUnit));
                    candidate.setAmountChange(new AmountChange(portionUnit));
                } else {
                    final VolumeUnit[] availableVolumeUnits = VolumeUnit.valuesFor(this.unitSystem);
                    final VolumeUnit portionUnit = UnitConverter.convert(amountParam, 
                            VolumeUnit.MILLILITER, availableVolumeUnits);
                    candidate.setAmount(UnitConverter.convert(amountParam, VolumeUnit.MILLILITER, portionUnit));
                    candidate.setAmountChange(new AmountChange(portionUnit));
                }
                // Marks the amount as consumed so that later refreshes do not overwrite the user's
                // edits with the original value.
                this.ingredientAmount = -1D;
            }
        }
        super.updateDisplay(amountOnly, isNewFood);
    }

    @SuppressLint("NewApi")
    @Override
    protected final void updateControls() {
        // invalidateOptionsMenu exists only from API level 11 on; it rebuilds the options menu so
        // its items match the new state.
        if (Build.VERSION.SDK_INT >= 11) {
            invalidateOptionsMenu();
        }
        // A food id of 0 or less, as set by deleteIngredient, disables editing, saving, deleting
        // and details.
        final boolean foodValid = getCandidate().getFoodId() > 0L;
        ((EditText) findViewById(R.id.amountEditText)).setEnabled(foodValid);
        ((Spinner) findViewById(R.id.amountUnitSpinner)).setEnabled(foodValid);
        setButtonEnabled(R.id.saveButton, foodValid);
        setButtonEnabled(R.id.deleteButton, foodValid);
        setButtonEnabled(R.id.detailsButton, foodValid);
        // Preferences stay disabled on this screen whatever the food state.
        setButtonEnabled(R.id.prefsButton, false);
    }

    @Override
    protected final Intent createResultIntent(final long foodId, final double amount) {
        final Intent result = super.createResultIntent(foodId, amount);
        // Adds the list position so the caller can tell which ingredient changed.
        result.putExtra("extraIndex", this.index);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean result;
        
        switch (item.getItemId()) 
        {
        case R.id.deleteButton:
            // Opens the managed delete dialog, which shares its id with onCreateDialog,
            // onPrepareDialog and onSaveInstanceState.
            showDialog(60798);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected final void deleteIngredient() {
        // Resets the candidate and the cached objects to an empty ingredient before the result is
        // sent.
        getCandidate().setFoodId(-1L);
        getCandidate().setAmount(0D);
        getCandidate().setAmountChange(null);
        this.amountAdapter = null;
        this.food = null;

        if (!isFinishing()) {
            Toast.makeText(this, R.string.edit_ingredient_toast_delete, Toast.LENGTH_SHORT).show();
        }

        final Intent i = new Intent();
        i.putExtra("extraIndex", this.index); // allow caller to identify changed ingredient
        i.putExtra("extraDelete", true); // mark this ingredient as deleted
        // The caller gets RESULT_OK together with the delete flag, so it can remove the entry at
        // the position instead of updating it.
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Create the delete dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case 60798:
            {
                final CcnfDatabase foodDb = getFoodDatabase();
                // Without a database no dialog is built and null is returned.
                if (null == foodDb) {
                    break;
                }
                final DeleteDialogListener l = new DeleteDialogListener(this);
                dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.display_button_delete)
                    .setMessage(R.string.edit_ingredient_text_delete)
                    .setPositiveButton(R.string.common_yes, l)
                    .setNegativeButton(R.string.common_no, l)
                    .create();
            }
            break;
        default: 
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Prepare the delete dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        final CcnfDatabase foodDb = getFoodDatabase();
        switch (id) 
        {
        case 60798:
            if (dialog instanceof AlertDialog && foodDb != null) {
                // Loads the food lazily and caches it in the field; deleteIngredient clears the
                // cache again.
                if (null == this.food) {
                    this.food = foodDb.getFood(getCandidate().getFoodId());
                    if (null == this.food) {
                        this.food = createUnknownFood();
                    }
                }
                ((AlertDialog) dialog).setMessage(getString(R.string.edit_ingredient_text_delete)
                        + lineSeparator 
                        + this.food.getName());
            }
            break;
        default: 
        }
        super.onPrepareDialog(id, dialog);
    }
}
