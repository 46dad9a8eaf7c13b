/*
 * Shows and saves a food's extra nutrient values (MUFA, the unsatFat row stored as PUFA,
 * cholesterol, starch, fructose, alcohol and oxalic acid) plus a WW points exception checkbox, as
 * one step of the add-food flow. onCreateView reads the unit system, inflates the layout and
 * builds the three spinner adapters. onChanged then copies values from the activity's
 * AddFoodConfig food into the rows, converting each into a display unit. onFoodStepsChosen reads
 * every row back, converts it to the nutrient's default unit and writes it into config.food,
 * collecting errors per field. A change to the unit-system preference re-renders the rows.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import energy2.FoodEnergy;

import datetime.NutritionLabelArranger;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

/**
 * The row update methods read the adapters and the unitSystem field set during onCreateView, so
 * onChanged returns early while getFragmentView is still null.
 */
public class AddFoodMoreBasicValuesFragment extends AbstractAddFoodFragment {

    /**
     * Built from getWeightUnitsForNutrient and shared by the MUFA, unsaturated fat, fructose,
     * starch and oxalic acid spinners; updateNutrientRow looks up spinner positions in it.
     */
    private ArrayAdapter nutrientUnitAdapter;

    /**
     * Built from getWeightUnitsForNutrientWithDv so the cholesterol spinner can also offer
     * DV_PERCENT, which readNutrientValue handles separately from weights.
     */
    private ArrayAdapter cholesterolUnitAdapter;

    /**
     * Built from getWeightUnitsForAlcohol; updateAlcoholRow finds the spinner position for
     * VOLUME_PERCENT or the converted unit here.
     */
    private ArrayAdapter alcoholUnitAdapter;


    /**
     * Fills the alcohol row from a stored value expressed in weightUnit. A negative value is shown
     * as an empty field with the spinner on VOLUME_PERCENT; any other value is converted and
     * formatted with one decimal.
     */
    private void updateAlcoholRow(final int editTextViewId, final int spinnerViewId, final double doubleValue, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            // don't update if finishing...
            return;
        }

        WeightUnit targetWeightUnit;
        final String displayString;

        if (doubleValue < 0) {
            // if we get no value -> use default unit...
            targetWeightUnit = WeightUnit.VOLUME_PERCENT;
            displayString = "";
        } else {
            // do we have to adjust the units?
            if (addFoodActivity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
                // With unit adjustment on, pickWeightUnit chooses a target unit for this value
                // from the nutrient unit list; otherwise the stored unit is kept.
                targetWeightUnit = UnitConverter.pickWeightUnit(doubleValue, weightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
            } else {
                targetWeightUnit = weightUnit;
            }

            // Converting from weightUnit into the chosen target makes the shown number match the
            // unit the spinner is set to below.
            final double converted = UnitConverter.convertWeight(doubleValue, weightUnit, targetWeightUnit);

            displayString = DecimalUtils.format(converted, 1, true);
        }

        // set display value with target unit
        ((TextView) findViewById(editTextViewId)).setText("");
        ((TextView) findViewById(editTextViewId)).append(displayString);

        // set display unit
        final int position = this.alcoholUnitAdapter.getPosition(targetWeightUnit);
        ((Spinner) findViewById(spinnerViewId)).setSelection(position);

        // Started only after both the text and the spinner selection are set, with the fragment's
        // root view.
        new ViewRefreshTask().execute(getFragmentView());

    }


    /**
     * Works like updateAlcoholRow but has no empty-value case: every value, negative ones
     * included, is converted, formatted and shown, and the spinner position comes from
     * nutrientUnitAdapter.
     */
    private void updateNutrientRow(final int editTextViewId, final int spinnerViewId, final double doubleValue, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            // don't update if finishing...
            return;
        }

        // Same unit choice as the alcohol row: either the unit picked for this value or the stored
        // default unit.
        WeightUnit targetWeightUnit;
        if (addFoodActivity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
            targetWeightUnit = UnitConverter.pickWeightUnit(doubleValue, weightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
        } else {
            targetWeightUnit = weightUnit;
        }

        final double converted = UnitConverter.convertWeight(doubleValue, weightUnit, targetWeightUnit);

        final String displayString = DecimalUtils.format(converted, 1, true);
        // set display value with target unit
        ((TextView) findViewById(editTextViewId)).setText("");
        ((TextView) findViewById(editTextViewId)).append(displayString);

        // set display unit
        final int position = this.nutrientUnitAdapter.getPosition(targetWeightUnit);
        ((Spinner) findViewById(spinnerViewId)).setSelection(position);

        new ViewRefreshTask().execute(getFragmentView());

    }


    /**
     * A negative value becomes an empty field on DV_PERCENT only when the user prefers percent of
     * daily value. With that preference off, a negative value goes through the normal conversion
     * and is shown as a number.
     */
    private void updateCholesterolRow(final int editTextViewId, final int spinnerViewId, final double doubleValue, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            // don't update if finishing...
            return;
        }

        WeightUnit targetWeightUnit;
        final String displayString;

        // Both conditions are needed; a non-negative value is always shown in a weight unit, even
        // when percent of daily value is preferred.
        if ((doubleValue < 0) && addFoodActivity.getAppContext().getPreferences().isPercentDvPreferred(getActivity())) {
            // if we get no value -> use default unit...
            targetWeightUnit = WeightUnit.DV_PERCENT;
            displayString = "";
        } else {
            if (addFoodActivity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
                targetWeightUnit = UnitConverter.pickWeightUnit(doubleValue, weightUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
            } else {
                targetWeightUnit = weightUnit;
            }

            final double converted = UnitConverter.convertWeight(doubleValue, weightUnit, targetWeightUnit);

            displayString = DecimalUtils.format(converted, 1, true);
        }

        // set display value with target unit
        ((TextView) findViewById(editTextViewId)).setText("");
        ((TextView) findViewById(editTextViewId)).append(displayString);

        // set display unit
        final int position = this.cholesterolUnitAdapter.getPosition(targetWeightUnit);
        ((Spinner) findViewById(spinnerViewId)).setSelection(position);

        new ViewRefreshTask().execute(getFragmentView());

    }


    /**
     * Used only for the WW points checkbox, which onChanged fills.
     */
    private void setCheckBoxChecked(final int checkboxViewId, final boolean checked) {
        ((CheckBox) findViewById(checkboxViewId)).setChecked(checked);
    }


    /**
     * Builds the three adapters and attaches them to their spinners. It finds the spinners through
     * getFragmentView, so it must run after setFragmentView, and it creates nothing while the
     * activity is missing or finishing.
     */
    private void setupUnitSpinners() {
        final Activity activity = getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View view = getFragmentView();
        if (view != null) {
            // The unit lists depend on unitSystem, so that field has to be read before this runs,
            // as onCreateView does.
            final WeightUnit[] nutrientWeightUnits = WeightUnit.getWeightUnitsForNutrient(unitSystem);
            nutrientUnitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, nutrientWeightUnits);
            nutrientUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) view.findViewById(R.id.mufaUnitSpinner)).setAdapter(nutrientUnitAdapter);
            ((Spinner) view.findViewById(R.id.unsatFatUnitSpinner)).setAdapter(nutrientUnitAdapter);
            ((Spinner) view.findViewById(R.id.fructoseUnitSpinner)).setAdapter(nutrientUnitAdapter);
            ((Spinner) view.findViewById(R.id.starchUnitSpinner)).setAdapter(nutrientUnitAdapter);
            ((Spinner) view.findViewById(R.id.oxalicAcidUnitSpinner)).setAdapter(nutrientUnitAdapter);

            // Only the cholesterol spinner gets the list that includes a daily-value percent unit.
            final WeightUnit[] cholesterolWeightUnits = WeightUnit.getWeightUnitsForNutrientWithDv(unitSystem);
            cholesterolUnitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, cholesterolWeightUnits);
            cholesterolUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) view.findViewById(R.id.cholesterolUnitSpinner)).setAdapter(cholesterolUnitAdapter);

            final WeightUnit[] alcoholWeightUnits = WeightUnit.getWeightUnitsForAlcohol(unitSystem);
            alcoholUnitAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, alcoholWeightUnits);
            alcoholUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) view.findViewById(R.id.alcoholUnitSpinner)).setAdapter(alcoholUnitAdapter);

        }

    }


    /**
     * Reads one row and returns the amount in the index's default weight unit. A negative result
     * from getDoubleAndConvert is returned before the spinner is read, so it skips any conversion.
     * A spinner with no selection throws IllegalArgumentException with the field's label in the
     * message, which onFoodStepsChosen shows on that field.
     */
    private double readNutrientValue(final int editViewId, final int spinnerViewId, final FoodValueIndices index, final int displayTextId) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }

        double result = getDoubleAndConvert(editViewId, displayTextId, R.string.edit_error_weight);
        if (result < 0.0) {
            return result;
        }
        final Spinner weightUnitSpinner = findViewById(spinnerViewId);
        final WeightUnit weightUnit = (WeightUnit) weightUnitSpinner.getSelectedItem();
        if (weightUnit == null) {
            throw new IllegalArgumentException(getString(displayTextId) + " " + getString(R.string.edit_error_weight_unit));
        }
        // A percent-of-daily-value entry is not a weight, so it goes through
        // FoodEnergy.computeAmountFromDvPercent for this index instead of UnitConverter.
        if (WeightUnit.DV_PERCENT.equals(weightUnit)) {
            result = FoodEnergy.computeAmountFromDvPercent(index, result);
        } else {
            // Stored Food values are treated as being in the index's default unit, the same unit
            // onChanged passes when it reads them back for display.
            result = UnitConverter.convertWeight(result, weightUnit, index.getDefaultWeightUnit());
        }
        return result;
    }


    /**
     * Only acts when foodSteps is MORE_BASIC_VALUES. Each field sits in its own try block, so one
     * bad entry doesn't stop the others from being saved and marked. The first exception is kept
     * and rethrown after every field and the checkbox are handled, so the caller sees the failure
     * while each bad field shows its own message.
     */
    @Override
    public void onFoodStepsChosen(final AddFoodConfig config, final AddFoodSteps foodSteps) {
        if (!AddFoodSteps.MORE_BASIC_VALUES.equals(foodSteps)) {
            return;
        }

        if (config == null) {
            throw new IllegalArgumentException("config was null");
        }

        // Without a view there are no fields to read, so config stays untouched.
        if (getFragmentView() == null) {
            return;
        }

        // retrieve values
        final Activity activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            // don't retrieve values if finishing...
            return;
        }
        // Holds only the first failure; later ones are still shown on their own fields but are not
        // rethrown.
        IllegalArgumentException error = null;
        try {
            // Clearing first removes an old message from a field the user has fixed since the last
            // attempt.
            clearError(R.id.mufaEditText);
            config.food.setValue(FoodValueIndices.INDEX_MUFA,
                    readNutrientValue(R.id.mufaEditText, R.id.mufaUnitSpinner, FoodValueIndices.INDEX_MUFA, R.string.display_text_mufa));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.mufaEditText, ex.getMessage());
        }
        try {
            clearError(R.id.unsatFatEditText);
            config.food.setValue(FoodValueIndices.INDEX_PUFA, readNutrientValue(R.id.unsatFatEditText, R.id.unsatFatUnitSpinner,
                    FoodValueIndices.INDEX_PUFA, R.string.display_text_unsatfat));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.unsatFatEditText, ex.getMessage());
        }
        try {
            clearError(R.id.cholesterolEditText);
            config.food.setValue(FoodValueIndices.INDEX_CHOLESTEROL, readNutrientValue(R.id.cholesterolEditText, R.id.cholesterolUnitSpinner,
                    FoodValueIndices.INDEX_CHOLESTEROL, R.string.display_text_cholesterol));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.cholesterolEditText, ex.getMessage());
        }
        try {
            clearError(R.id.starchEditText);
            config.food.setValue(FoodValueIndices.INDEX_STARCH,
                    readNutrientValue(R.id.starchEditText, R.id.starchUnitSpinner, FoodValueIndices.INDEX_STARCH, R.string.display_text_starch));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.starchEditText, ex.getMessage());
        }
        try {
            clearError(R.id.fructoseEditText);
            config.food.setValue(
                    FoodValueIndices.INDEX_FRUCTOSE,
                    readNutrientValue(R.id.fructoseEditText, R.id.fructoseUnitSpinner, FoodValueIndices.INDEX_FRUCTOSE,
                            R.string.display_text_fructose));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.fructoseEditText, ex.getMessage());
        }
        try {
            clearError(R.id.alcoholEditText);
            // The selected unit is read separately because the portion scaling below depends on
            // which unit the user picked, not on the converted value.
            final WeightUnit alcoholWeightUnit = (WeightUnit) ((Spinner) findViewById(R.id.alcoholUnitSpinner)).getSelectedItem();
            double alcoholValue = readNutrientValue(R.id.alcoholEditText, R.id.alcoholUnitSpinner, FoodValueIndices.INDEX_ALCOHOL,
                    R.string.display_text_alcohol);
            if (WeightUnit.VOLUME_PERCENT.equals(alcoholWeightUnit)) {
                // Volume-percent entries are scaled by the portion: a read value of 5.0 with
                // config.portion 250 stores 5.0 * 250 / 100 = 12.5. A portion of exactly 100, or a
                // value of zero or less, is stored unchanged.
                if ((config.portion != 100.0) && (alcoholValue > 0.0)) {
                    alcoholValue = alcoholValue * config.portion / 100.0;
                }
            }
            config.food.setValue(FoodValueIndices.INDEX_ALCOHOL, alcoholValue);
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.alcoholEditText, ex.getMessage());
        }
        try {
            clearError(R.id.oxalicAcidEditText);
            config.food.setValue(
                    FoodValueIndices.INDEX_OXALIC_ACID,
                    readNutrientValue(R.id.oxalicAcidEditText, R.id.oxalicAcidUnitSpinner, FoodValueIndices.INDEX_OXALIC_ACID,
                            R.string.display_text_oxalic_acid));
        } catch (final IllegalArgumentException ex) {
            if (error == null) {
                error = ex;
            }
            showError(R.id.oxalicAcidEditText, ex.getMessage());
        }

        // The checkbox is saved even when a field above failed. One box sets both the Flex and
        // ProPlus exceptions to the same value, while onChanged shows whichever one matches the
        // chosen points system.
        final CheckBox wwCheckbox = findViewById(R.id.wwpointsEditText);
        if (wwCheckbox != null) {
            final boolean flexPoints = wwCheckbox.isChecked();
            config.food.setWwFlexException(flexPoints);
            config.food.setWwProPlusException(flexPoints);
        }

        // Rethrown only after all fields and the checkbox have been processed.
        if (error != null) {
            throw error;
        }

    }


    /**
     * Re-renders every visible row from the activity's config. Returns without changes when there
     * is no view or the activity is finishing, and logs before returning when config or its food
     * is null. currentFragment is not read.
     */
    @Override
    public void onChanged(final boolean currentFragment) {
        if (getFragmentView() == null) {
            return;
        }

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            return;
        }

        final AddFoodConfig config = addFoodActivity.getConfig();
        if (config == null) {
            Log.e("AddFoodMoreBasicValuesFragment", "config was null");
            return;
        }
        if (config.food == null) {
            Log.e("AddFoodMoreBasicValuesFragment", "food was null");
            return;
        }

        final ICcnfAppContext appContext = addFoodActivity.getAppContext();
        final CcnfEdition edition = appContext.getEdition();

        // The edition decides which rows are filled: alcohol, fructose, MUFA and PUFA always;
        // starch and cholesterol for FULL or WORLD; oxalic acid and the WW checkbox only for FULL.
        final boolean modeShortFull = CcnfEdition.FULL.equals(edition);
        final boolean modeWorld = CcnfEdition.WORLD.equals(edition);

        updateAlcoholRow(R.id.alcoholEditText, R.id.alcoholUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_ALCOHOL),
                FoodValueIndices.INDEX_ALCOHOL.getDefaultWeightUnit());
        if (modeShortFull || modeWorld) {
            updateNutrientRow(R.id.starchEditText, R.id.starchUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_STARCH),
                    FoodValueIndices.INDEX_STARCH.getDefaultWeightUnit());
        }
        updateNutrientRow(R.id.fructoseEditText, R.id.fructoseUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_FRUCTOSE),
                FoodValueIndices.INDEX_FRUCTOSE.getDefaultWeightUnit());
        if (modeShortFull || modeWorld) {
            updateCholesterolRow(R.id.cholesterolEditText, R.id.cholesterolUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_CHOLESTEROL),
                    FoodValueIndices.INDEX_CHOLESTEROL.getDefaultWeightUnit());
        }
        updateNutrientRow(R.id.mufaEditText, R.id.mufaUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_MUFA),
                FoodValueIndices.INDEX_MUFA.getDefaultWeightUnit());
        updateNutrientRow(R.id.unsatFatEditText, R.id.unsatFatUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_PUFA),
                FoodValueIndices.INDEX_PUFA.getDefaultWeightUnit());
        if (modeShortFull) {
            updateNutrientRow(R.id.oxalicAcidEditText, R.id.oxalicAcidUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_OXALIC_ACID),
                    FoodValueIndices.INDEX_OXALIC_ACID.getDefaultWeightUnit());
            final WwPointsSystem system = appContext.getPreferences().getWwPointsSystem(addFoodActivity);
            // With FLEXPOINTS the box shows the flex exception; any other points system shows the
            // ProPlus exception.
            final boolean checked = WwPointsSystem.FLEXPOINTS.equals(system) ? config.food.isWwFlexException() : config.food.isWwProPlusException();
            setCheckBoxChecked(R.id.wwpointsEditText, checked);
        }
    }


    /**
     * Returns null, creating no view, when the activity is missing or finishing. The order
     * matters: unitSystem is read before setupUnitSpinners builds the unit lists from it, and
     * setFragmentView runs before it because setupUnitSpinners finds spinners through
     * getFragmentView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            return null;
        }

        devLog("AddFoodMoreBasicValuesFragment", "onCreateView");

        final CcnfPreferences preferences = addFoodActivity.getAppContext().getPreferences();
        unitSystem = preferences.getUnitSystem(addFoodActivity);

        final View result = inflater.inflate(R.layout.add_food_more_basic_values_fragment, container, false);
        setFragmentView(result);

        setupUnitSpinners();

        final TableLayout nutritionTable = result.findViewById(R.id.nutritionTable);
        // The nutrition table layout is adjusted to the app's edition once, when the view is
        // created.
        NutritionLabelArranger.getInstance().applyEdition(addFoodActivity.getAppContext().getEdition(), nutritionTable);

        // Visibility of the oxalic acid row follows its own preference, separate from the
        // FULL-edition check that onChanged uses to fill it.
        final View oxalicAcidRow = result.findViewById(R.id.oxalicAcidRow);
        if (oxalicAcidRow != null) {
            oxalicAcidRow.setVisibility(preferences.isOxalicAcidFeatureEnabled(addFoodActivity) ? View.VISIBLE : View.GONE);
        }

        return result;
    }


    /**
     * The adapters hold the activity as their context, so they are dropped with the view; the next
     * onCreateView builds new ones.
     */
    @Override
    public void onDestroyView() {
        nutrientUnitAdapter = null;
        cholesterolUnitAdapter = null;
        alcoholUnitAdapter = null;
        super.onDestroyView();
    }


    /**
     * Android can pass a null key when preferences are cleared, so null is treated like a
     * unit-system change. unitSystem is reloaded and onChanged(false) reconverts the rows, while
     * the spinners keep the unit lists built in onCreateView.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        final AddFoodActivity3 addFoodActivity = getAddFoodActivity();
        if ((addFoodActivity == null) || addFoodActivity.isFinishing()) {
            // don't care about changes if root activity is finishing...
            return;
        }

        if ((key == null) || "unitsystem2".equals(key)) {
            unitSystem = addFoodActivity.getAppContext().getPreferences().getUnitSystem(addFoodActivity);
            onChanged(false);
        }
    }

}
