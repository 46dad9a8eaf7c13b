/*
 * Edits the vitamin values of a food during the add-food steps. onCreateView reads the unit-system
 * preference, inflates the layout and binds one shared unit adapter to every vitamin spinner.
 * onChanged copies the food's stored values into the text fields and spinners through
 * populateNutrientRow. onFoodStepsChosen reads them back through readNutrientValue, turning each
 * into its nutrient's default weight unit or working it out from a %DV percentage. unitSystem and
 * unitAdapter must be set in onCreateView before any row is populated, and a change to the
 * unit-system preference reloads unitSystem and repopulates the rows.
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

import datetime.NutritionLabelArranger;

import energy2.FoodEnergy;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

import tasks.ViewRefreshTask;

public class AddFoodVitaminsFragment extends AbstractAddFoodFragment {

    /**
     * Log tag used by devLog in onCreateView and by Log.e in onChanged.
     */
    private final static String TAG = "AddFoodVitaminsFragment";

    /**
     * A single adapter holding the nutrient weight units plus DV_PERCENT, shared by all twelve
     * spinners, so a unit's position taken from it is valid for any of them; built in
     * setupUnitSpinners and cleared in onDestroyView.
     */
    private ArrayAdapter unitAdapter;

    /**
     * Shows one stored nutrient value, which is always in defaultUnit, as text plus a selected
     * unit. It requires unitAdapter to be built already, because the spinner selection is looked
     * up through it, and it does nothing once the activity is gone or finishing.
     */
    private void populateNutrientRow(final int editTextId, final int spinnerId, final double value, final WeightUnit defaultUnit) {
        if (defaultUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final AddFoodActivity3 addFoodActivity3 = getAddFoodActivity();
        if ((addFoodActivity3 != null) && !addFoodActivity3.isFinishing()) {
            double displayValue;
            final WeightUnit displayUnit;
            String displayText;
            // A negative stored value is shown as an empty field with %DV selected only when the
            // %DV preference is on; with that preference off, a negative value goes through the
            // conversion branch like any other.
            if ((value < 0.0) && addFoodActivity3.getAppContext().getPreferences().isPercentDvPreferred(getActivity())) {
                // either unavailable or to be based on %DV.
                displayText = "";
                displayUnit = WeightUnit.DV_PERCENT;
            } else {
                if (addFoodActivity3.getAppContext().getPreferences().isAdjustWeightUnits(getActivity())) {
                    // With unit adjusting on, pickWeightUnit chooses among the nutrient units of
                    // the current unitSystem for this value; otherwise the value is shown in its
                    // own default unit and the conversion below leaves it in that unit.
                    displayUnit = UnitConverter.pickWeightUnit(value, defaultUnit, WeightUnit.getWeightUnitsForNutrient(unitSystem));
                } else {
                    displayUnit = defaultUnit;
                }
                displayValue = UnitConverter.convertWeight(value, defaultUnit, displayUnit);
                // Formats the converted value to one decimal place for the text field.
                displayText = DecimalUtils.format(displayValue, 1, true);
            }
            ((TextView)this.findViewById(editTextId)).setText("");
            ((TextView)this.findViewById(editTextId)).append(displayText);
            // ArrayAdapter.getPosition returns -1 when the unit is not among the adapter's items,
            // that is, when the chosen unit is not in the list built for the current unitSystem.
            final int position = unitAdapter.getPosition(displayUnit);
            ((Spinner)this.findViewById(spinnerId)).setSelection(position);
            // Refreshes the fragment view after each row is filled, so onChanged starts one
            // refresh task per populated row.
            new ViewRefreshTask().execute(getFragmentView());
        }
    }

    /**
     * Builds unitAdapter from the units of the current unitSystem and attaches it to all twelve
     * vitamin spinners. It must run after unitSystem is read and after setFragmentView, since it
     * looks the spinners up in the stored fragment view.
     */
    private void setupUnitSpinners() {
        final Activity activity = getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            final View fragmentView = getFragmentView();
            if (fragmentView != null) {
                // The list includes DV_PERCENT so the user can enter any vitamin as a percentage
                // of daily value instead of a weight.
                final WeightUnit[] units = WeightUnit.getWeightUnitsForNutrientWithDv(unitSystem);
                unitAdapter = new ArrayAdapter<WeightUnit>(activity, android.R.layout.simple_spinner_item, units);
                unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner)fragmentView.findViewById(R.id.vitaminAUnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminEUnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.folicAcidUnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB1UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB2UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB3UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB5UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB6UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminB12UnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminCUnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminDUnitSpinner)).setAdapter(unitAdapter);
                ((Spinner)fragmentView.findViewById(R.id.vitaminKUnitSpinner)).setAdapter(unitAdapter);
            }
        }
    }

    /**
     * Reads one text field and its unit spinner and returns the amount in the nutrient's default
     * weight unit. Bad input ends in an IllegalArgumentException whose message is meant for the
     * field's error display, and the caller catches it per field.
     */
    private double readNutrientValue(final int editTextId, final int spinnerId, final FoodValueIndices index, final int displayTextId) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final double displayValue = getDoubleAndConvert(editTextId, displayTextId, R.string.edit_error_weight);
        // A negative result is returned unchanged without looking at the spinner, so the caller
        // stores it in the food as it is.
        if (displayValue < 0.0) {
            return displayValue;
        }

        // chosen weight unit
        final WeightUnit displayUnit = (WeightUnit) ((Spinner) findViewById(spinnerId)).getSelectedItem();
        // The message joins the nutrient's display label with the unit error text, so the error
        // shown on the field names which vitamin lacks a unit.
        if (displayUnit == null) {
            throw new IllegalArgumentException(getString(displayTextId) + " " + getString(R.string.edit_error_weight_unit));
        }

        final double value;
        // A percent value is not a weight, so it goes through FoodEnergy.computeAmountFromDvPercent for this
        // index instead of a unit conversion.
        if (WeightUnit.DV_PERCENT.equals(displayUnit)) {
            value = FoodEnergy.computeAmountFromDvPercent(index, displayValue);
        } else {
            // Converting into the index's default unit keeps every stored value in one unit per
            // nutrient, which is what populateNutrientRow assumes when it converts back from
            // defaultUnit.
            value = UnitConverter.convertWeight(displayValue, displayUnit, index.getDefaultWeightUnit());
        }
        return value;
    }

    /**
     * Writes all twelve vitamin fields into config.food when the VITAMINS step is chosen and
     * ignores any other step. A field that fails keeps its earlier food value and shows its own
     * error, and the first failure is thrown once every field has been tried.
     */
    @Override
    public void onFoodStepsChosen(final AddFoodConfig config, final AddFoodSteps step) {
        if (AddFoodSteps.VITAMINS.equals(step)) {
            if (config == null) {
                throw new IllegalArgumentException("config was null");
            }
            // Before onCreateView has produced a view there are no fields to read, so config is
            // left untouched.
            if (this.getFragmentView() == null) {
                return;
            }
            final Activity activity = getAddFoodActivity();
            if ((activity != null) && !activity.isFinishing()) {
                // Holds only the first failure; later failures still show their messages on their
                // own fields but are not thrown.
                IllegalArgumentException iae = null;

                // Each block clears the field's old error first, so a field corrected since the
                // last attempt no longer shows one; setValue runs only when reading succeeded.
                try {
                    clearError(R.id.vitaminAEditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_A, readNutrientValue(R.id.vitaminAEditText, R.id.vitaminAUnitSpinner, FoodValueIndices.INDEX_VITAMIN_A, R.string.display_text_vitamin_a));
                } catch (IllegalArgumentException e) {
                    iae = e;
                    showError(R.id.vitaminAEditText, iae.getMessage());
                }
                try {
                    clearError(R.id.vitaminEEditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_E, readNutrientValue(R.id.vitaminEEditText, R.id.vitaminEUnitSpinner, FoodValueIndices.INDEX_VITAMIN_E, R.string.display_text_vitamin_e));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminEEditText, e.getMessage());
                }
                try {
                    clearError(R.id.folicAcidEditText);
                    config.food.setValue(FoodValueIndices.INDEX_FOLIC_ACID, readNutrientValue(R.id.folicAcidEditText, R.id.folicAcidUnitSpinner, FoodValueIndices.INDEX_FOLIC_ACID, R.string.display_text_folic_acid));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.folicAcidEditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB1EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B1, readNutrientValue(R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B1, R.string.display_text_vitamin_b1));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB1EditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB2EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B2, readNutrientValue(R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B2, R.string.display_text_vitamin_b2));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB2EditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB3EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B3, readNutrientValue(R.id.vitaminB3EditText, R.id.vitaminB3UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B3, R.string.display_text_vitamin_b3));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB3EditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB6EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B6, readNutrientValue(R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B6, R.string.display_text_vitamin_b6));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB6EditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB12EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B12, readNutrientValue(R.id.vitaminB12EditText, R.id.vitaminB12UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B12, R.string.display_text_vitamin_b12));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB12EditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminCEditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_C, readNutrientValue(R.id.vitaminCEditText, R.id.vitaminCUnitSpinner, FoodValueIndices.INDEX_VITAMIN_C, R.string.display_text_vitamin_c));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminCEditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminDEditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_D, readNutrientValue(R.id.vitaminDEditText, R.id.vitaminDUnitSpinner, FoodValueIndices.INDEX_VITAMIN_D, R.string.display_text_vitamin_d));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminDEditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminKEditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_K, readNutrientValue(R.id.vitaminKEditText, R.id.vitaminKUnitSpinner, FoodValueIndices.INDEX_VITAMIN_K, R.string.display_text_vitamin_k));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminKEditText, e.getMessage());
                }
                try {
                    clearError(R.id.vitaminB5EditText);
                    config.food.setValue(FoodValueIndices.INDEX_VITAMIN_B5, readNutrientValue(R.id.vitaminB5EditText, R.id.vitaminB5UnitSpinner, FoodValueIndices.INDEX_VITAMIN_B5, R.string.display_text_vitamin_b5));
                } catch (IllegalArgumentException e) {
                    if (iae == null) {
                        iae = e;
                    }
                    showError(R.id.vitaminB5EditText, e.getMessage());
                }

                // Thrown only after all fields are processed, so the user sees every error in one
                // pass. For example, if vitamin E and vitamin K both fail, both fields show errors
                // and the vitamin E exception is the one thrown.
                if (iae != null) {
                    throw iae;
                }
            }
        }
    }

    /**
     * Fills the rows from the food held in the activity's config, or returns early, logging when
     * config or its food is null. currentFragment is not used here.
     */
    @Override
    public void onChanged(final boolean currentFragment) {
        if (this.getFragmentView() == null) {
            return;
        }
        final AddFoodActivity3 addFoodActivity3 = getAddFoodActivity();
        if ((addFoodActivity3 != null) && !addFoodActivity3.isFinishing()) {
            final AddFoodConfig config = addFoodActivity3.getConfig();
            if (config == null) {
                Log.e(TAG, "config was null");
                return;
            }
            if (config.food == null) {
                Log.e(TAG, "food was null");
                return;
            }
            final ICcnfAppContext ctx = addFoodActivity3.getAppContext();
            // In the PURINE edition only folic acid and vitamin C are filled, and the other rows
            // keep whatever they showed before; every other edition fills all twelve rows.
            final boolean isPurine = CcnfEdition.PURINE.equals(ctx.getEdition());
            if (!isPurine) {
                populateNutrientRow(R.id.vitaminAEditText, R.id.vitaminAUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_A), FoodValueIndices.INDEX_VITAMIN_A.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminEEditText, R.id.vitaminEUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_E), FoodValueIndices.INDEX_VITAMIN_E.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminB1EditText, R.id.vitaminB1UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B1), FoodValueIndices.INDEX_VITAMIN_B1.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminB2EditText, R.id.vitaminB2UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B2), FoodValueIndices.INDEX_VITAMIN_B2.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminB6EditText, R.id.vitaminB6UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B6), FoodValueIndices.INDEX_VITAMIN_B6.getDefaultWeightUnit());
            }
            populateNutrientRow(R.id.folicAcidEditText, R.id.folicAcidUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_FOLIC_ACID), FoodValueIndices.INDEX_FOLIC_ACID.getDefaultWeightUnit());
            populateNutrientRow(R.id.vitaminCEditText, R.id.vitaminCUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_C), FoodValueIndices.INDEX_VITAMIN_C.getDefaultWeightUnit());
            if (!isPurine) {
                populateNutrientRow(R.id.vitaminB12EditText, R.id.vitaminB12UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B12), FoodValueIndices.INDEX_VITAMIN_B12.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminDEditText, R.id.vitaminDUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_D), FoodValueIndices.INDEX_VITAMIN_D.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminB3EditText, R.id.vitaminB3UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B3), FoodValueIndices.INDEX_VITAMIN_B3.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminKEditText, R.id.vitaminKUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_K), FoodValueIndices.INDEX_VITAMIN_K.getDefaultWeightUnit());
                populateNutrientRow(R.id.vitaminB5EditText, R.id.vitaminB5UnitSpinner, config.food.getValue(FoodValueIndices.INDEX_VITAMIN_B5), FoodValueIndices.INDEX_VITAMIN_B5.getDefaultWeightUnit());
            }
        }
    }

    /**
     * Inflates the vitamin layout, or returns null with no view when the activity is missing or
     * finishing.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AddFoodActivity3 addFoodActivity3 = getAddFoodActivity();
        if ((addFoodActivity3 != null) && !addFoodActivity3.isFinishing()) {
            devLog(TAG, "onCreateView");
            // Read before setupUnitSpinners, because the spinner unit list depends on unitSystem.
            unitSystem = addFoodActivity3.getAppContext().getPreferences().getUnitSystem(addFoodActivity3);
            final View view = inflater.inflate(R.layout.add_food_vitamins_fragment, container, false);
            setFragmentView(view);
            setupUnitSpinners();
            final TableLayout nutritionTable = view.findViewById(R.id.nutritionTable);
            // NutritionLabelArranger adjusts the nutrition table for the current edition.
            NutritionLabelArranger.getInstance().applyEdition(addFoodActivity3.getAppContext().getEdition(), nutritionTable);
            return view;
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Cleared together with the view, so the adapter, which was built with the activity, is
        // not kept after the views are gone.
        unitAdapter = null;
        super.onDestroyView();
    }

    /**
     * Reacts only to the unit-system key, or to a null key, which covers every key at once. It
     * rereads unitSystem and refills the rows so their displayed units follow the new system.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final AddFoodActivity3 addFoodActivity3 = getAddFoodActivity();
        if ((addFoodActivity3 != null) && !addFoodActivity3.isFinishing()) {
            if ((key == null) || "unitsystem2".equals(key)) {
                // unit system has changed
                unitSystem = addFoodActivity3.getAppContext().getPreferences().getUnitSystem(addFoodActivity3);
                // Passing false for currentFragment has no effect, since onChanged does not read
                // it.
                onChanged(false);
            }
        }
    }

}
