/*
 * Edits the eight mineral amounts of a food being added: potassium, magnesium, calcium, iron,
 * iodine, zinc, chlorine and phosphor. onCreateView inflates the layout, reads the unit system,
 * builds one unit adapter shared by all eight unit spinners and applies the edition arrangement to
 * two tables. onChanged copies the stored amounts from the activity's config into the fields,
 * converting each from its nutrient's default unit into a display unit. onFoodStepsChosen does the
 * reverse when the minerals step is chosen, writing the parsed amounts back into config.food in
 * each default unit. The unitSystem field and unitAdapter are shared state that onCreateView must
 * set before the display and read methods run, and a change of the unit-system preference re-reads
 * it and redisplays.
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import energy2.FoodEnergy;

import datetime.NutritionLabelArranger;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

/**
 * The "minerals" screen.
 */
public class AddFoodMineralsFragment extends AbstractAddFoodFragment {
    
    /**
     * A single adapter shared by all eight unit spinners. It is created in initUnitSpinners and
     * used by displayNutrientValue to find a unit's spinner position. onDestroyView sets it to
     * null, so display calls need a live view.
     */
    private ArrayAdapter unitAdapter;
    
    /**
     * Shows one stored amount, given in baseWeightUnit, in a text field and selects its unit in
     * the paired spinner. A null base unit is rejected, and a missing or finishing activity makes
     * the call do nothing. The spinner position comes from unitAdapter, so initUnitSpinners must
     * have run first.
     */
    private void displayNutrientValue(int editTextViewId, int spinnerId, double val,
            WeightUnit baseWeightUnit) {
        if (baseWeightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final String txt;
        WeightUnit displayWeightUnit;
        // When the stored amount is negative and the percent-DV preference is on, the field is
        // left empty and the DV percent unit is selected. A negative amount without that
        // preference falls through to the conversion branch below.
        if ((val < 0) && activity.getAppContext().getPreferences().isPercentDvPreferred(getActivity())) {
            txt = "";
            displayWeightUnit = WeightUnit.DV_PERCENT;
        } else {
            // With unit adjustment on, UnitConverter picks a display unit for this amount from the
            // nutrient units of the current unitSystem. Otherwise the amount is shown in its base
            // unit.
            if (activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
                displayWeightUnit = UnitConverter.pickWeightUnit(val, baseWeightUnit,
                    WeightUnit.getWeightUnitsForNutrient(unitSystem));
            } else {
                displayWeightUnit = baseWeightUnit;
            }
            double displayAmount = UnitConverter.convertWeight(val, baseWeightUnit,
                displayWeightUnit);
            txt = DecimalUtils.format(displayAmount, 1, true);
        }
        ((TextView) findViewById(editTextViewId)).setText("");
        ((TextView) findViewById(editTextViewId)).append(txt);
        // Looks the unit up among the adapter's entries, which include DV percent, so the spinner
        // matches the text just written.
        int selectIndex = unitAdapter.getPosition(displayWeightUnit);
        ((Spinner) findViewById(spinnerId)).setSelection(selectIndex);
        // Refreshes the whole fragment view after the field and spinner change.
        new ViewRefreshTask().execute(getFragmentView());
    }

    
    /**
     * Builds the unit list for the current unitSystem, including the DV percent entry, and
     * attaches it to every mineral spinner. It depends on unitSystem and the fragment view already
     * being set, which onCreateView does before calling it. If the activity or the view is
     * missing, unitAdapter keeps its previous value.
     */
    private void initUnitSpinners() {
        final Activity activity = getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }
        final WeightUnit[] weightUnits = WeightUnit.getWeightUnitsForNutrientWithDv(unitSystem);
        unitAdapter = new ArrayAdapter<WeightUnit>(activity, android.R.layout.simple_spinner_item,
            weightUnits);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) fragmentView.findViewById(R.id.potassiumUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.magnesiumUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.calciumUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.ironUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.iodineUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.zincUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.chlorineUnitSpinner)).setAdapter(unitAdapter);
        ((Spinner) fragmentView.findViewById(R.id.phosphorUnitSpinner)).setAdapter(unitAdapter);
    }

    /**
     * Parses one field and returns its amount in the nutrient's default unit, ready for
     * Food.setValue. Failures from getDoubleAndConvert and a spinner with no selection come out as
     * IllegalArgumentException, whose message names the nutrient through labelResId.
     * onFoodStepsChosen shows that message beside the field.
     */
    private double readNutrientValue(int editTextViewId, int spinnerId, FoodValueIndices index,
            int labelResId) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        double unconvertedVal = getDoubleAndConvert(editTextViewId, labelResId,
            R.string.edit_error_weight);
        // A negative result is returned as it is, without reading the spinner, so it is stored
        // unconverted.
        if (unconvertedVal < 0) {
            return unconvertedVal;
        }
        WeightUnit weightUnit = (WeightUnit) ((Spinner) findViewById(spinnerId)).getSelectedItem();
        if (weightUnit == null) {
            throw new IllegalArgumentException(getString(labelResId) + " "
                + getString(R.string.edit_error_weight_unit));
        }
        // a percentage of the daily value is converted separately
        if (WeightUnit.DV_PERCENT.equals(weightUnit)) {
            return FoodEnergy.computeAmountFromDvPercent(index, unconvertedVal);
        }
        // The text is read in whatever unit the spinner shows and converted to
        // index.getDefaultWeightUnit(). displayNutrientValue treats that same unit as the base
        // when showing the value back.
        return UnitConverter.convertWeight(unconvertedVal, weightUnit, index.getDefaultWeightUnit());
    }
    
    
    /**
     * Writes the edited minerals into config.food when the minerals step is chosen. Any other step
     * returns at once, before config is checked for null.
     */
    @Override
    public void onFoodStepsChosen(AddFoodConfig config, AddFoodSteps selectedStep) {
        if (!AddFoodSteps.MINERALS.equals(selectedStep)) {
            return;
        }
            
        if (config == null) {
            throw new IllegalArgumentException("config was null");
        }

        // Without a view or a live activity there are no fields to read, so config.food is left
        // untouched.
        if (getFragmentView() == null) {
            return;
        }
        
        final Activity activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        
        // Each mineral is read in its own try block so that every invalid field shows its own
        // error in one pass. Only the first exception is kept for rethrowing.
        IllegalArgumentException firstExceptionCaught = null;
        
        try {
            // Clearing first removes an error left from an earlier attempt once the field is
            // valid.
            clearError(R.id.potassiumEditText);
            // If readNutrientValue throws, setValue is never called, so the previously stored
            // potassium value remains. The same holds for each mineral below.
            config.food.setValue(FoodValueIndices.INDEX_POTASSIUM, 
                readNutrientValue(R.id.potassiumEditText, R.id.potassiumUnitSpinner,
                    FoodValueIndices.INDEX_POTASSIUM, R.string.display_text_potassium));
        } catch (IllegalArgumentException e) {
            firstExceptionCaught = e;
            showError(R.id.potassiumEditText, e.getMessage());
        }
        
        try {
            clearError(R.id.magnesiumEditText);
            config.food.setValue(FoodValueIndices.INDEX_MAGNESIUM,
                readNutrientValue(R.id.magnesiumEditText, R.id.magnesiumUnitSpinner,
                    FoodValueIndices.INDEX_MAGNESIUM, R.string.display_text_magnesium));
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.magnesiumEditText, e.getMessage());
        }
        
        try {
            clearError(R.id.calciumEditText);
            config.food.setValue(FoodValueIndices.INDEX_CALCIUM,
                readNutrientValue(R.id.calciumEditText, R.id.calciumUnitSpinner,
                    FoodValueIndices.INDEX_CALCIUM, R.string.display_text_calcium));
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.calciumEditText, e.getMessage());
        }
        
        try {
            clearError(R.id.ironEditText);
            config.food.setValue(FoodValueIndices.INDEX_IRON,
                readNutrientValue(R.id.ironEditText, R.id.ironUnitSpinner,
                FoodValueIndices.INDEX_IRON, R.string.display_text_iron));
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.ironEditText, e.getMessage());
        }
        
        try {
            clearError(R.id.iodineEditText);
            config.food.setValue(FoodValueIndices.INDEX_IODINE,
                readNutrientValue(R.id.iodineEditText, R.id.iodineUnitSpinner,
                FoodValueIndices.INDEX_IODINE, R.string.display_text_iodine));            
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.iodineEditText, e.getMessage());
        }
        
        try {
            clearError(R.id.zincEditText);
            config.food.setValue(FoodValueIndices.INDEX_ZINC,
                readNutrientValue(R.id.zincEditText, R.id.zincUnitSpinner,
                FoodValueIndices.INDEX_ZINC, R.string.display_text_zinc));
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.zincEditText, e.getMessage());
        }

        try {
            clearError(R.id.chlorineEditText);
            config.food.setValue(FoodValueIndices.INDEX_CHLORINE,
                readNutrientValue(R.id.chlorineEditText, R.id.chlorineUnitSpinner,
                FoodValueIndices.INDEX_CHLORINE, R.string.display_text_chlorine));            
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.chlorineEditText, e.getMessage());
        }

        try {
            clearError(R.id.phosphorEditText);
            config.food.setValue(FoodValueIndices.INDEX_PHOSPHOR,
                readNutrientValue(R.id.phosphorEditText, R.id.phosphorUnitSpinner,
                FoodValueIndices.INDEX_PHOSPHOR, R.string.display_text_phosphor));
        } catch (IllegalArgumentException e) {
            if (firstExceptionCaught == null) {
                firstExceptionCaught = e;
            }
            showError(R.id.phosphorEditText, e.getMessage());
        }
        
        // Rethrowing tells the caller that at least one field failed, even though the valid fields
        // are already written into config.food.
        if (firstExceptionCaught != null) {
            throw firstExceptionCaught;
        }
    }

    /**
     * Reloads all eight fields from the activity's config, including after a unit-system change. A
     * missing view or activity returns silently. A missing config or food is logged, and the
     * fields are left as they are.
     */
    @Override
    public void onChanged(boolean currentFragment) {

        if (getFragmentView() == null) {
            return;
        }
        
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        
        AddFoodConfig config = activity.getConfig();
        if (config == null) {
            Log.e("AddFoodMineralsFragment", "config was null");
            return;
        }
        
        if (config.food == null) {
            Log.e("AddFoodMineralsFragment", "food was null");
            return;
        }
        
        // Each stored value is taken to be in the nutrient's default unit, which matches what
        // readNutrientValue stores.
        displayNutrientValue(R.id.potassiumEditText, R.id.potassiumUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_POTASSIUM), 
            FoodValueIndices.INDEX_POTASSIUM.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.magnesiumEditText, R.id.magnesiumUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_MAGNESIUM),
            FoodValueIndices.INDEX_MAGNESIUM.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.calciumEditText, R.id.calciumUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_CALCIUM),
            FoodValueIndices.INDEX_CALCIUM.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.ironEditText, R.id.ironUnitSpinner, 
            config.food.getValue(FoodValueIndices.INDEX_IRON),
            FoodValueIndices.INDEX_IRON.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.iodineEditText, R.id.iodineUnitSpinner, 
            config.food.getValue(FoodValueIndices.INDEX_IODINE),
            FoodValueIndices.INDEX_IODINE.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.zincEditText, R.id.zincUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_ZINC),
            FoodValueIndices.INDEX_ZINC.getDefaultWeightUnit());
        
        displayNutrientValue(R.id.phosphorEditText, R.id.phosphorUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_PHOSPHOR),
            FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit());

        displayNutrientValue(R.id.chlorineEditText, R.id.chlorineUnitSpinner,
            config.food.getValue(FoodValueIndices.INDEX_CHLORINE),
            FoodValueIndices.INDEX_CHLORINE.getDefaultWeightUnit());

    }    
    
    /**
     * Returns null instead of a view when the activity is absent or finishing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }
        devLog("AddFoodMineralsFragment", "onCreateView");
        // unitSystem must be set before initUnitSpinners, because that method builds the unit list
        // from it.
        unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
        View rootView = inflater.inflate(R.layout.add_food_minerals_fragment,
            container, false);
        // Registered before initUnitSpinners because that method returns early when
        // getFragmentView() is null.
        setFragmentView(rootView);
        initUnitSpinners();
        // Both nutrition tables get the edition-specific arrangement from the shared
        // NutritionLabelArranger instance.
        TableLayout nutritionTable = rootView
            .findViewById(R.id.nutritionTable);
        NutritionLabelArranger.getInstance().applyEdition(
            activity.getAppContext().getEdition(), nutritionTable);
        TableLayout nutritionTable2 = rootView
            .findViewById(R.id.nutritionTable2);
        NutritionLabelArranger.getInstance().applyEdition(
            activity.getAppContext().getEdition(), nutritionTable2);
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        // Drops the adapter, which was built with the activity as its context. onCreateView builds
        // a new one.
        unitAdapter = null;
        super.onDestroyView();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final AddFoodActivity3 activity = getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // Reacts only to the unit-system key or to a null key, which Android sends when
        // preferences are cleared. The new unit system is read and all fields are redisplayed in
        // it.
        if ((key == null) || "unitsystem2".equals(key)) {
            unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
            onChanged(false);
        }        
    }
}
