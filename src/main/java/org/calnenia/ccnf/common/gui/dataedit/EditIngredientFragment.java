/*
 * Fragment for the edit screen. It applies the original ingredient amount to the shared candidate
 * on the first value change, and adjusts the options menu for editing. onValueChanged converts the
 * activity's gram or milliliter amount into a unit picked from the user's unit system, stores the
 * amount and unit on the candidate, and clears the activity's copy so this happens only once. The
 * delete menu item calls the activity's pressedDeleteButton, which opens the confirmation dialog.
 * onPrepareOptionsMenu2 sets which items are visible from the edition, pro status, food state and
 * navigation drawer state.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.nutrition.FoodPolicy;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

import app.dataload.UnitConverter;

/**
 * Content fragment for - the edit version of - "add ingredient" screen.
 */
public class EditIngredientFragment extends AddIngredientFragment {

    private EditIngredientActivity2 getEditActivity() {
        // Assumes the host is EditIngredientActivity2; any other host makes the cast throw
        // ClassCastException.
        return (EditIngredientActivity2) getActivity();
    }

    @Override
    public void onValueChanged(final boolean amountMayHaveChanged, final boolean unitMayHaveChanged, final boolean updateMealRow) {
        final EditIngredientActivity2 activity = getEditActivity();
        // With no activity, or one that is finishing, nothing runs, not even the parent's
        // handling.
        if (null != activity && !activity.isFinishing()) {
            final Food food = activity.getFood2();
            final ConsumptionCandidate consumptionCandidate = activity.getConsumptionCandidate();
            // Applies the original amount only while the candidate has no amount yet and the food
            // is loaded.
            if (null != food && consumptionCandidate.getAmount() <= 0.0) {
                final double ingredientAmount = activity.getIngredientAmount();
                // After resetIngredientAmount the value is -1.0, so this block runs at most once
                // per stored amount.
                if (ingredientAmount >= 0.0) {
                    final AmountType amountType = food.getAmountType();
                    if (AmountType.GRAMS.equals(amountType)) {
                        final WeightUnit[] unitOptions = WeightUnit.getWeightUnitsForConsumption(unitSystem);
                        final WeightUnit amountUnit = WeightUnit.GRAM;
                        final WeightUnit pickedUnit = UnitConverter.pickWeightUnit(ingredientAmount, amountUnit, unitOptions);
                        // Converts the gram amount into the picked unit so the stored amount
                        // matches the unit shown in the spinner.
                        final double pickedAmount = UnitConverter.convertWeight(ingredientAmount, amountUnit, pickedUnit);
                        consumptionCandidate.setAmount(pickedAmount);
                        consumptionCandidate.setPortionSpinnerItem(new PortionSpinnerItem(pickedUnit));
                    } else {
                        final VolumeUnit[] unitOptions = VolumeUnit.getVolumeUnitsForConsumption(unitSystem);
                        final VolumeUnit amountUnit = VolumeUnit.MILLILITER;
                        final VolumeUnit pickedUnit = UnitConverter.pickVolumeUnit(ingredientAmount, amountUnit, unitOptions);
                        final double pickedAmount = UnitConverter.convertVolume(ingredientAmount, amountUnit, pickedUnit);
                        consumptionCandidate.setAmount(pickedAmount);
                        consumptionCandidate.setPortionSpinnerItem(new PortionSpinnerItem(pickedUnit));
                    }
                    // Clearing the stored amount keeps later user edits from being overwritten.
                    activity.resetIngredientAmount();
                }
            }
            // The parent runs after the candidate update, so it sees the new amount and unit.
            super.onValueChanged(amountMayHaveChanged, unitMayHaveChanged, updateMealRow);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("EditIngredientFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected2(final MenuItem item) {
        final EditIngredientActivity2 activity = getEditActivity();
        // Reports the item as unhandled when there is no usable activity.
        if (null == activity || activity.isFinishing()) {
            return false;
        } else if (item.getItemId() == R.id.deleteButton) {
            // An IllegalArgumentException from the delete flow is logged, and the item still
            // counts as handled.
            try {
                activity.pressedDeleteButton();
            } catch (final IllegalArgumentException e) {
                Log.e("EditIngredientFragment", "Exception while deleting ingredient", e);
            }
            return true;
        } else {
            return super.onOptionsItemSelected2(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu2(final Menu menu) {
        final EditIngredientActivity2 activity = getEditActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        super.onPrepareOptionsMenu2(menu);
        final CcnfEdition edition = activity.getAppContext().getEdition();
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(edition);
        // Full pro requires the FULL edition and the platinum feature together.
        final boolean isFullPro = CcnfEdition.FULL.equals(edition) && activity.getAppContext().isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
        final Food food = activity.getFood2();
        // A positive food ID counts as editing existing food; the delete, details and sync items
        // depend on it.
        final boolean isActuallyEditingExistingFood = activity.getConsumptionCandidate().getFoodId() > 0L;
        final boolean isFoodDeleted = null != food && food.isDeleted();
        // The food may be null here and is passed to the policy as it is.
        final boolean isFoodReadOnly = FoodPolicy.INSTANCE.isReadOnly(food, edition);
        final boolean isNavDrawerOpen = activity.isNavDrawerOpen();
        final MenuItem syncItem = menu.findItem(R.id.syncButton);
        // findItem returns null for items the menu doesn't contain, so each item is null-checked.
        if (syncItem != null) {
            // Sync is offered only in the world edition.
            syncItem.setVisible(!isNavDrawerOpen && isWorldEdition && isActuallyEditingExistingFood);
        }
        final MenuItem deleteItem = menu.findItem(R.id.deleteButton);
        if (deleteItem != null) {
            deleteItem.setVisible(isActuallyEditingExistingFood && !isNavDrawerOpen);
        }
        final MenuItem addToMyListItem = menu.findItem(R.id.addToListButton);
        if (addToMyListItem != null) {
            // Add-to-list, prefs and list mode are always hidden on this screen.
            addToMyListItem.setVisible(false);
        }
        final MenuItem detailsItem = menu.findItem(R.id.detailsButton);
        if (detailsItem != null) {
            // Details are hidden for food marked deleted.
            detailsItem.setVisible(isActuallyEditingExistingFood && !isNavDrawerOpen && !isFoodDeleted);
        }
        final MenuItem prefsItem = menu.findItem(R.id.prefsButton);
        if (prefsItem != null) {
            prefsItem.setVisible(false);
        }
        final MenuItem listModeItem = menu.findItem(R.id.listModeButton);
        if (listModeItem != null) {
            listModeItem.setVisible(false);
        }
        final MenuItem feedbackItem = menu.findItem(R.id.feedbackButton);
        if (feedbackItem != null) {
            // Feedback is offered only for read-only food.
            feedbackItem.setVisible(!isNavDrawerOpen && isFoodReadOnly);
        }
        final MenuItem barcodeItem = menu.findItem(R.id.barcodeButton);
        if (barcodeItem != null) {
            // The barcode item needs predefined food and either the world edition or full pro.
            barcodeItem.setVisible(!isNavDrawerOpen && FoodPolicy.INSTANCE.isPredefined(food, edition) && (isWorldEdition || isFullPro));
        }
    }
}
