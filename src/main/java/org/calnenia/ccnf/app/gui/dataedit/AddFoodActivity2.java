/*
 * Lets the user enter a new food on top of the edit-food base class. No existing food is loaded: a
 * blank Food is created lazily by initFoodForId, and foodEntries holds at most one portion, built
 * by createPortion. Saving runs notifyListeners, checks energy, stores the food under a freshly
 * generated ID and stores the portion if it is complete. It then asks whether more portions should
 * be added, and the answer either opens EditFoodActivity2 on the new food or finishes. Dialog
 * answers come back through onConfirmDialog and onValueEntered, told apart by the caller keys
 * 13233 (discard), 18695 (more portions) and 4721 (custom unit).
 */
package org.calnenia.ccnf.app.gui.dataedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.android.common.app.AlertYesNoDialogFragment;
import org.calnenia.android.common.app.EditTextDialogFragment;
import org.calnenia.android.common.dialog.ValueDialogCallback;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.io.data.Food;
import org.calnenia.ccnf.app.io.data.FoodPortion;
import org.calnenia.ccnf.app.io.data.NutrientIndex;
import org.calnenia.ccnf.app.io.data.PortionUnit;
import org.calnenia.ccnf.app.io.database.CcnfDatabase;
import org.holoeverywhere.widget.Toast;

/**
 * This activity allows the user to enter new foods.
 */
public class AddFoodActivity2 extends EditFoodActivity2 implements ValueDialogCallback {

    /**
     * Custom unit names added while this screen is open. They are kept across recreation under
     * "customUnitList" and are used by onValueEntered to reject a name that was already added.
     */
    private final List<String> customUnits = new ArrayList<String>();

    /**
     * Listeners whose onChanged is called after a custom unit is applied to the portion;
     * addListener keeps null and duplicates out.
     */
    private final List<FoodEditListener> listeners2 = new ArrayList<FoodEditListener>();

    @Override
    protected final int getLayoutResId() {
        return R.layout.add_food_activity;
    }

    @Override
    protected final void configureActionBar(final ActionBar actionBar) {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.add_new_food_title);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The cast holds because the field is always an ArrayList, which is Serializable as a
        // Bundle requires.
        outState.putSerializable("customUnitList", (ArrayList<String>)customUnits); //$NON-NLS-1$
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Cleared first so that a repeated restore does not append the saved names twice.
        customUnits.clear();
        if (savedInstanceState != null) {
            final List<String> newCustomUnits = (List<String>)savedInstanceState.getSerializable("customUnitList"); //$NON-NLS-1$
            if (newCustomUnits != null) {
                customUnits.addAll(newCustomUnits);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);

        // Rescales restored nutrient values by the portion's gram amount relative to 100, e.g. a
        // gram amount of 250 gives factor 2.5, so an energy of 80 becomes 200. Negative (unset)
        // values are normalised to -1. Nothing changes when the amount is zero, negative or
        // exactly 100.
        if ((food != null) && !foodEntries.isEmpty()) {
            final double amount = ((FoodPortion)foodEntries.get(0)).getGramAmount();
            if ((amount > 0) && (amount != 100)) {
                final double factor = amount / 100;
                for (final NutrientIndex index : NutrientIndex.values()) {
                    final double value = food.getValue(index);
                    if (value < 0) {
                        food.setValue(index, -1.0);
                    } else {
                        food.setValue(index, value * factor);
                    }
                }
            }
        }
    }

    @Override
    protected final void updateMenuItems(final Menu menu) {
        final MenuItem addButton = menu.findItem(R.id.addButton);
        if (addButton != null) {
            addButton.setVisible(false);
        }
        final MenuItem saveButton = menu.findItem(R.id.saveButton);
        if (saveButton != null) {
            saveButton.setVisible(true);
        }
        final MenuItem editButton = menu.findItem(R.id.editButton);
        if (editButton != null) {
            editButton.setVisible(false);
        }
        final MenuItem deleteButton = menu.findItem(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setVisible(false);
        }
    }

    @Override
    protected final void initFoodIdFromExtras() {
        this.food = null;
        this.foodEntries.clear();
    }

    @Override
    protected final void onFoodLoaded() {
        if (foodId == 0) {
            food = null;
            final CcnfDatabase database = getDatabase();
            if (database == null) {
                foodId = -1;
            } else {
                foodId = database.generateFoodId();
            }
        }
    }

    @Override
    public void onBackPressed() {
        final CcnfDatabase database = getDatabase();
        if (database == null) {
            super.onBackPressed();
        } else {
            if (!hasAnyValues()) {
                super.onBackPressed();
            } else {
                final Bundle dialogExtras = new Bundle();
                dialogExtras.putLong("callerKey", 13233L); //$NON-NLS-1$
                dialogExtras.putString("titleString", getString(R.string.add_question_discard_title)); //$NON-NLS-1$
                dialogExtras.putString("messageString", getString(R.string.add_question_discard_text)); //$NON-NLS-1$
                final AlertYesNoDialogFragment dialogFragment = new AlertYesNoDialogFragment();
                dialogFragment.setArguments(dialogExtras);
                try {
                    dialogFragment.show(getSupportFragmentManager());
                } catch (final IllegalStateException e) {
                    // If the dialog cannot be shown, the failure is only logged and the activity
                    // stays open.
                    Log.e("AddFoodActivity2", "onBackPressed()", e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Ensures a food exists, pushes the current form values into it and reports whether any listed
     * nutrient is above zero. Zero and negative (unset) values both count as empty.
     */
    private boolean hasAnyValues() {
        boolean result;
        initFoodForId();
        if (food == null) {
            Log.e("AddFoodActivity2.guiContainsValues()", "Food for ID was null: " + foodId); //$NON-NLS-1$ //$NON-NLS-2$
            result = false;
        } else {
            try {
                notifyListeners();
            } catch (final IllegalStateException e) {
                // the values are checked even if the form is invalid
            }
            /*
             * return true if any of the nutrient values is positive
             */
            //@formatter:off
            result = (food.getValue(NutrientIndex.INDEX_ENERGY) > 0
                    || food.getValue(NutrientIndex.INDEX_WATER) > 0
                    || food.getValue(NutrientIndex.INDEX_CARB) > 0
                    || food.getValue(NutrientIndex.INDEX_FIBER) > 0
                    || food.getValue(NutrientIndex.INDEX_SUGAR) > 0
                    || food.getValue(NutrientIndex.INDEX_PROTEIN) > 0
                    || food.getValue(NutrientIndex.INDEX_CHOLESTEROL) > 0
                    || food.getValue(NutrientIndex.INDEX_FAT) > 0
                    || food.getValue(NutrientIndex.INDEX_SFA) > 0
                    || food.getValue(NutrientIndex.INDEX_MUFA) > 0
                    || food.getValue(NutrientIndex.INDEX_PUFA) > 0
                    || food.getValue(NutrientIndex.INDEX_NATRIUM) > 0
                    || food.getValue(NutrientIndex.INDEX_POTASSIUM) > 0
                    || food.getValue(NutrientIndex.INDEX_MAGNESIUM) > 0
                    || food.getValue(NutrientIndex.INDEX_CALCIUM) > 0
                    || food.getValue(NutrientIndex.INDEX_IRON) > 0
                    || food.getValue(NutrientIndex.INDEX_IODINE) > 0
                    || food.getValue(NutrientIndex.INDEX_ZINC) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_A) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_E) > 0
                    || food.getValue(NutrientIndex.INDEX_FOLIC_ACID) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_B1) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_B2) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_B6) > 0
                    || food.getValue(NutrientIndex.INDEX_VITAMIN_C) > 0);
            //@formatter:on
        }
        return result;
    }

    @Override
    public final int getTitleResId() {
        return R.string.add_new_food_title;
    }

    @Override
    public final void onConfirmDialog(final long callerKey, final DialogInterface dialog, final int which) {
        if (callerKey == 13233L) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                super.onBackPressed();
            }
        } else if (callerKey == 18695L) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                final Intent intent = new Intent(this, EditFoodActivity2.class);
                intent.putExtra("extraFoodId", foodId); //$NON-NLS-1$
                intent.putExtra("extraIndex", 1); //$NON-NLS-1$
                startActivity(intent);
            }
            finish();
        } else {
            super.onConfirmDialog(callerKey, dialog, which);
        }
    }

    @Override
    public final void onValueEntered(final long callerKey, final int which, final Object value) {
        // Handles the custom unit text dialog. A trimmed, non-empty name that is not yet in
        // customUnits is set on the single portion, which is created first if absent. The unit
        // becomes UNDEFINED so that the name is what describes the portion, and the listeners then
        // refresh.
        if ((callerKey == 4721L) && (DialogInterface.BUTTON_POSITIVE == which) && (value instanceof String)) {
            final String unitName = ((String)value).trim();
            if (!customUnits.contains(unitName) && (unitName.length() > 0)) {
                final FoodPortion portion;
                if (foodEntries.isEmpty()) {
                    portion = createPortion();
                } else {
                    portion = (FoodPortion)foodEntries.get(0);
                }
                portion.setUnit(PortionUnit.UNDEFINED);
                portion.setUnitName(unitName);
                customUnits.add(unitName);
                for (final FoodEditListener listener : listeners2) {
                    listener.onChanged();
                }
            }
        }
    }

    @Override
    public final void initFoodForId() {
        if (food == null) {
            if (foodId <= 100000L) {
                onFoodLoaded();
            }
            food = new Food();
            if (foodId >= 0) {
                food.setId(foodId);
            }
            food.setName("");
            foodEntries.clear();
        }
    }

    /**
     * Pressed new portion unit button.
     */
    public final void showNewPortionUnitDialog() {
        // The name the user enters returns through onValueEntered with caller key 4721.
        final Bundle dialogExtras = new Bundle();
        dialogExtras.putLong("callerKey", 4721L); //$NON-NLS-1$
        dialogExtras.putString("titleString", getString(R.string.edit_portion_customunit_title)); //$NON-NLS-1$
        dialogExtras.putString("messageString", getString(R.string.edit_portion_customunit_message)); //$NON-NLS-1$
        final EditTextDialogFragment dialogFragment = new EditTextDialogFragment();
        dialogFragment.setArguments(dialogExtras);
        try {
            dialogFragment.show(getSupportFragmentManager());
        } catch (final IllegalStateException e) {
            Log.e("AddFoodActivity2", "pressedNewPortionUnitButton()", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    protected final void saveFood() {
        final CcnfDatabase database = getDatabase();
        if (database != null) {
            initFoodForId();
            if (food == null) {
                Log.e("AddFoodActivity2.pressedSaveButton()", "Food for ID was null: " + foodId); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                try {
                    notifyListeners();
                } catch (final IllegalStateException e) {
                    if (!isFinishing()) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (food.getValue(NutrientIndex.INDEX_ENERGY) < 0) {
                    if (!isFinishing()) {
                        Toast.makeText(this, getString(R.string.edit_error_energy), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A new ID is generated here, replacing any ID from onFoodLoaded, and is
                    // passed to both the food and the portion.
                    foodId = database.generateFoodId();
                    food.setId(foodId);
                    database.insertOrUpdateFood(food);

                    // if portion is valid, save it
                    if (!foodEntries.isEmpty()) {
                        final FoodPortion portion = (FoodPortion)foodEntries.get(0);
                        portion.setFoodId(foodId);
                        // A portion is stored only if its food ID, amount and gram amount are all
                        // positive, and it has either a defined unit or a non-empty unit name.
                        // Otherwise it is dropped, and the follow-up question uses the wording for
                        // a food without a portion.
                        boolean savePortion = (portion != null) && (portion.getFoodId() > 0L) && (portion.getAmount() > 0f)
                                && (portion.getGramAmount() > 0f);
                        if (savePortion) {
                            final PortionUnit unit = portion.getUnit();
                            final String unitName = portion.getUnitName();
                            savePortion = !PortionUnit.UNDEFINED.equals(unit)
                                    || ((unitName != null) && (unitName.length() > 0));
                        }

                        if (savePortion) {
                            database.saveFoodPortion(portion);
                        } else {
                            foodEntries.clear();
                        }
                    }

                    // ask whether more portions should be added
                    final Bundle dialogExtras = new Bundle();
                    dialogExtras.putLong("callerKey", 18695L); //$NON-NLS-1$
                    dialogExtras.putString("titleString", //$NON-NLS-1$
                            getString(R.string.add_question_moreportions_title));
                    // text1 is used when no portion was kept and text2 when one was saved.
                    if (foodEntries.isEmpty()) {
                        dialogExtras.putString("messageString", //$NON-NLS-1$
                                getString(R.string.add_question_moreportions_text1));
                    } else {
                        dialogExtras.putString("messageString", //$NON-NLS-1$
                                getString(R.string.add_question_moreportions_text2));
                    }
                    final AlertYesNoDialogFragment dialogFragment = new AlertYesNoDialogFragment();
                    dialogFragment.setArguments(dialogExtras);
                    try {
                        dialogFragment.show(getSupportFragmentManager());
                    } catch (final IllegalStateException e) {
                        Log.e("AddFoodActivity2", "pressedSaveButton()", e); //$NON-NLS-1$ //$NON-NLS-2$
                        // The food is already stored at this point, so when the question cannot be
                        // shown the activity just closes.
                        finish();
                    }
                }
            }
        }
    }

    /**
     * @return the customUnits
     */
    public final List<String> getCustomUnits() {
        // Returns the live list, so changes made by callers affect the duplicate check and the
        // saved instance state.
        return customUnits;
    }

    /**
     * @return newly created portion.
     */
    public final FoodPortion createPortion() {
        // Replaces any existing entry, so foodEntries holds exactly the returned portion.
        foodEntries.clear();

        // default portion entry
        final FoodPortion portion = new FoodPortion();
        foodEntries.add(portion);

        // defaults
        portion.setFoodId(getFoodId());
        portion.setUnit(PortionUnit.UNDEFINED);
        // The default name is a non-empty string resource, so an UNDEFINED portion with positive
        // amounts still passes the save check.
        portion.setUnitName(getString(R.string.predefined_portion_undefined));

        // all done
        return portion;
    }

    /**
     * @param listener
     *            portion edit listener
     */
    public final void addListener(final FoodEditListener listener) {
        // A null listener is rejected and a repeated one is ignored, so each listener gets one
        // onChanged per change.
        if (listener == null) {
            throw new IllegalArgumentException("listener was null"); //$NON-NLS-1$
        }
        if (!listeners2.contains(listener)) {
            listeners2.add(listener);
        }
    }

}
