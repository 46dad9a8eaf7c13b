/*
 * Implements the basic-values step of adding a food: energy, purine, carbohydrate, fiber, sugar,
 * protein, fat, saturated fat and sodium or salt, plus three checkboxes that choose later steps.
 * onCreateView reads the energy unit and unit system, inflates the layout and builds the spinner
 * adapters. onChanged then fills every field from config.food, converting each stored value from
 * its default unit (kcal for energy) into the shown unit. onFoodStepsChosen reads the fields back,
 * converts them to default units, stores them in config.food, marks every invalid field and throws
 * the first error at the end. A preference change re-reads the units and redraws through
 * onChanged; onDestroyView drops the adapters that the setters depend on.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;
import energy2.FoodEnergy;
import app.nutrition.SaltConverter;
import app.nutrition.PurineConverter;
import tasks.ViewRefreshTask;

import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

/**
 * Fragment whose setters and getters are inverse pairs: what a setter converts for display, the
 * matching getter undoes. A negative stored value means "no value" and is shown as an empty field
 * or as a percent daily value.
 */
public class AddFoodBasicValuesFragment extends AbstractAddFoodFragment {

    /**
     * Preferred energy unit, read in onCreateView and onSharedPreferenceChanged. Energy is shown
     * in this unit, and getEnergyValue falls back on it when the spinner has no selection.
     */
    private EnergyUnit energyUnit;
    /**
     * Holds KCAL then KJ. It is built in initEnergyUnitSpinner and set to null in onDestroyView,
     * so setEnergyValue can only run between those two calls.
     */
    private ArrayAdapter<EnergyUnit> energyUnitAdapter;
    /**
     * Units of the current unit system with no daily-value entry. The purine and sugar spinners
     * share it, so their setters look up spinner positions here.
     */
    private ArrayAdapter<WeightUnit> weightUnitAdapter;
    /**
     * Same units plus DV_PERCENT. The carb, fiber, protein, fat, saturated fat and sodium spinners
     * share it, so setNutrientValue and setNatriumValue look up positions here.
     */
    private ArrayAdapter<WeightUnit> weightUnitWithDvAdapter;

    /**
     * @param editTextId ID of editText
     * @param spinnerId  ID of the energy unit spinner
     * @param value      value in kcal
     */
    private void setEnergyValue(final int editTextId, final int spinnerId, final double value) {
        // A negative kcal value means no value and gives an empty field. Any other value is
        // converted from kcal into the preferred unit before formatting.
        final String text = (value < 0.0d ? "" : DecimalUtils.format(UnitConverter.convertEnergy(value, EnergyUnit.KCAL, this.energyUnit), 1, true));
        ((TextView) this.findViewById(editTextId)).setText("");
        ((TextView) this.findViewById(editTextId)).append(text);
        // The spinner always shows the preferred unit, the same unit the text was converted into.
        // getEnergyValue therefore converts the unedited text back to the same kcal value.
        final int pos = this.energyUnitAdapter.getPosition(this.energyUnit);
        ((Spinner) this.findViewById(spinnerId)).setSelection(pos);
        new ViewRefreshTask().execute(this.getFragmentView());
    }

    /**
     * @param labelId     ID of the label
     * @param editTextId  ID of editText
     * @param unitspinner ID of the unit spinner
     * @param value       value
     */
    private void setPurineValue(final int labelId, final int editTextId, final int unitspinner, double value) {
        // Returns quietly when the activity is gone or finishing, because the preferences are
        // reached through it.
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // The purine-or-uric-acid preference chooses the label and, just below, the scaling.
        // getPurineValue reads the same preference to undo it.
        final boolean isPurine = activity.getAppContext().getPreferences().isPurine(activity);
        ((TextView) this.findViewById(labelId)).setText(isPurine ? R.string.display_text_purine : R.string.display_text_uricacid);
        // Only positive values are scaled for the uric acid view; getPurineValue applies uricAcidToPurine
        // in the same case, so the stored value stays in purine terms.
        if (!(value <= 0.0d) && !isPurine) {
            value = PurineConverter.purineToUricAcid(value);
        }
        // Stored purine values are in the purine index's default unit, so every conversion here
        // starts from that unit.
        final WeightUnit defaultUnit = FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit();
        final WeightUnit unit;
        // With adjusted units, pickWeightUnit chooses from the unit system's list using the value,
        // which is already scaled to uric acid where needed. Without them the default unit is
        // kept.
        if (activity.getAppContext().getPreferences().isAdjustWeightUnits(activity)) {
            unit = UnitConverter.pickWeightUnit(value, defaultUnit, WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
        } else {
            unit = defaultUnit;
        }
        final String text = DecimalUtils.format(UnitConverter.convertWeight(value, defaultUnit, unit), 1, true);
        ((TextView) this.findViewById(editTextId)).setText("");
        ((TextView) this.findViewById(editTextId)).append(text);
        // The position comes from weightUnitAdapter because the purine spinner uses that adapter.
        // Looking it up in the DV adapter would select the wrong entry.
        final int pos = this.weightUnitAdapter.getPosition(unit);
        ((Spinner) this.findViewById(unitspinner)).setSelection(pos);
        new ViewRefreshTask().execute(this.getFragmentView());
    }

    /**
     * @param editTextId  ID of editText
     * @param unitspinner ID of the unit spinner
     * @param value       value
     * @param weightUnit  unit
     */
    private void setNatriumValue(final int editTextId, final int unitspinner, final double value, final WeightUnit weightUnit) {
        // The null check runs before the activity check, so a null unit throws even while the
        // activity is finishing.
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        WeightUnit unit = weightUnit;
        final CcnfPreferences preferences = activity.getAppContext().getPreferences();
        // The salt preference decides two things: the label position, and whether the stored
        // sodium value is shown as salt.
        final boolean isSalt = preferences.isSalt(this.getActivity());
        // Position 0 is sodium and position 1 is salt, the same layout the listener in
        // initNatriumSpinner and onFoodStepsChosen rely on.
        final Spinner labelSpinner = (Spinner) this.findViewById(R.id.natriumLabel);
        if (labelSpinner != null) {
            labelSpinner.setSelection(isSalt ? 1 : 0);
        }
        double newValue = value;
        // Salt is shown after sodiumToSalt; onFoodStepsChosen applies saltToSodium
        // when the label says salt, so the two calls must stay inverse to each other.
        if (isSalt) {
            newValue = SaltConverter.sodiumToSalt(newValue);
        }
        final String text;
        // With no stored value and a preference for percent daily values, the spinner shows
        // DV_PERCENT and the field stays empty.
        if (newValue < 0.0d && preferences.isPercentDvPreferred(this.getActivity())) {
            // percent dv
            unit = WeightUnit.DV_PERCENT;
            text = "";
        } else {
            // Branch order matters. When there is no value and salt is shown, grams win if the
            // unit system offers them, ahead of adjusted units. Otherwise adjusted units apply,
            // then grams for salt, then the sodium default unit.
            if (
                    (newValue < 0.0d)
                            && isSalt
                            && Arrays.asList(WeightUnit.getWeightUnitsForNutrient(this.unitSystem)).contains(WeightUnit.GRAM)
            ) {
                // no value yet: salt is shown in grams
                unit = WeightUnit.GRAM;
            } else if (preferences.isAdjustWeightUnits(this.getActivity())) {
                // weightUnit, the sodium default unit, stays the source unit even for salt.
                // sodiumToSalt changes only the amount, not its unit.
                unit = UnitConverter.pickWeightUnit(newValue, weightUnit, WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
            } else if (isSalt) {
                unit = WeightUnit.GRAM;
            } else {
                unit = weightUnit;
            }
            // Converts from the sodium default unit into the chosen unit. For example, with the
            // gram branch taken, a salt amount in that default unit is re-expressed in grams.
            text = DecimalUtils.format(UnitConverter.convertWeight(newValue, weightUnit, unit), 1, true);
        }
        ((TextView) this.findViewById(editTextId)).setText("");
        ((TextView) this.findViewById(editTextId)).append(text);
        // The sodium spinner uses weightUnitWithDvAdapter, so the position comes from there,
        // including the DV_PERCENT entry.
        final int pos = this.weightUnitWithDvAdapter.getPosition(unit);
        ((Spinner) this.findViewById(unitspinner)).setSelection(pos);
        new ViewRefreshTask().execute(this.getFragmentView());
    }

    /**
     * @param editTextId  ID of editText
     * @param unitspinner ID of the unit spinner
     * @param value       value
     * @param weightUnit  unit
     */
    private void setSugarValue(final int editTextId, final int unitspinner, final double value, final WeightUnit weightUnit) {
        // Follows setNutrientValue, except that there is no daily-value branch. The sugar
        // spinner's adapter has no DV_PERCENT entry.
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final WeightUnit unit;
        if (activity.getAppContext().getPreferences().isAdjustWeightUnits(this.getActivity())) {
            // With adjusted units, pickWeightUnit chooses a display unit from the unit system's
            // list for this value. Otherwise the default unit given by the caller is used.
            unit = UnitConverter.pickWeightUnit(value, weightUnit, WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
        } else {
            unit = weightUnit;
        }
        final String text = DecimalUtils.format(UnitConverter.convertWeight(value, weightUnit, unit), 1, true);
        ((TextView) this.findViewById(editTextId)).setText("");
        ((TextView) this.findViewById(editTextId)).append(text);
        // The position comes from weightUnitAdapter because the sugar spinner is bound to it in
        // initWeightUnitSpinners.
        final int pos = this.weightUnitAdapter.getPosition(unit);
        ((Spinner) this.findViewById(unitspinner)).setSelection(pos);
        new ViewRefreshTask().execute(this.getFragmentView());
    }

    /**
     * @param editTextId  ID of editText
     * @param unitspinner ID of the unit spinner
     * @param value       value
     * @param weightUnit  unit
     */
    private void setNutrientValue(final int editTextId, final int unitspinner, final double value, final WeightUnit weightUnit) {
        if (weightUnit == null) {
            throw new IllegalArgumentException("weightUnit was null");
        }
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final WeightUnit unit;
        final String text;
        // A negative value means no value. With percent daily values preferred, the field is left
        // empty and DV_PERCENT is preselected, so a typed number is later read as a percentage by
        // getNutrientValue.
        if (value < 0.0d && activity.getAppContext().getPreferences().isPercentDvPreferred(this.getActivity())) {
            unit = WeightUnit.DV_PERCENT; // percent dv
            text = "";
        } else {
            if (activity.getAppContext().getPreferences().isAdjustWeightUnits(this.getActivity())) {
                // The same unit list feeds both adapters, apart from DV_PERCENT, so the picked
                // unit always has a position in weightUnitWithDvAdapter.
                unit = UnitConverter.pickWeightUnit(value, weightUnit, WeightUnit.getWeightUnitsForNutrient(this.unitSystem));
            } else {
                unit = weightUnit;
            }
            text = DecimalUtils.format(UnitConverter.convertWeight(value, weightUnit, unit), 1, true);
        }
        ((TextView) this.findViewById(editTextId)).setText("");
        ((TextView) this.findViewById(editTextId)).append(text);
        // Shared by the carb, fiber, protein, fat and saturated fat spinners, all of which use
        // weightUnitWithDvAdapter.
        final int pos = this.weightUnitWithDvAdapter.getPosition(unit);
        ((Spinner) this.findViewById(unitspinner)).setSelection(pos);
        new ViewRefreshTask().execute(this.getFragmentView());
    }

    private void initEnergyUnitSpinner() {
        // The guards make the method a no-op when there is no activity or view yet. In that case
        // energyUnitAdapter stays null.
        final Activity activity = this.getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        // The array order fixes the spinner positions that setEnergyValue finds through
        // getPosition.
        final EnergyUnit[] units = {EnergyUnit.KCAL, EnergyUnit.KJ};
        this.energyUnitAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, units);
        this.energyUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The energy unit spinner has the id energyTextView. The setter and getter receive that
        // same id as their spinner id.
        final Spinner spinner = (Spinner) fragmentView.findViewById(R.id.energyTextView);
        spinner.setAdapter(this.energyUnitAdapter);
    }

    private void initNatriumSpinner() {
        final Activity activity = this.getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        // Layouts without the label spinner skip the salt handling. setNatriumValue and
        // onFoodStepsChosen also check this view for null.
        final Spinner natriumSpinner = (Spinner) fragmentView.findViewById(R.id.natriumLabel);
        if (natriumSpinner == null) {
            return;
        }
        // Entry 0 must be sodium and entry 1 salt. The listener below, setNatriumValue and
        // onFoodStepsChosen all read or write these positions.
        final String[] values = this.getResources().getStringArray(R.array.sodiumOrSalt);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        natriumSpinner.setAdapter(adapter);
        natriumSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        /*
                        0 -> sodium
                        1 -> salt
                        */
                        final TextView amount = (TextView) AddFoodBasicValuesFragment.this.findViewById(R.id.natriumEditText);
                        // Acts only while the amount field is blank, so switching the label only
                        // moves the unit spinner to a suitable default. A typed number is never
                        // reinterpreted.
                        if ((amount != null) && Util.isTrimEmpty(amount.getText().toString())) {
                            final Spinner weight = (Spinner) AddFoodBasicValuesFragment.this.findViewById(R.id.natriumUnitSpinner);
                            if (weight == null) {
                                return;
                            }
                            // A chosen percent daily value is kept. Switching between sodium and
                            // salt does not change a percentage.
                            final WeightUnit currentWeightUnit = (WeightUnit) weight.getSelectedItem();
                            if (WeightUnit.DV_PERCENT.equals(currentWeightUnit)) {
                                return;
                            }
                            final WeightUnit newWeightUnit;
                            // Sodium gets the sodium default unit and salt gets grams. If the unit
                            // system has no grams, the unit is left as it is.
                            if (position == 0) {
                                newWeightUnit = FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit();
                            } else if (position == 1) {
                                if (Arrays.asList(WeightUnit.getWeightUnitsForNutrient(
                                        AddFoodBasicValuesFragment.this.unitSystem)).contains(
                                        WeightUnit.GRAM)) {
                                    newWeightUnit = WeightUnit.GRAM;
                                } else {
                                    // salt can't be displayed in this weight unit with this unit system
                                    return;
                                }
                            } else {
                                return;
                            }
                            // No reselection is needed when the spinner already shows the target
                            // unit.
                            if (newWeightUnit.equals(currentWeightUnit)) {
                                return;
                            }
                            // The adapter is null before initWeightUnitSpinners has run, which
                            // comes after this method in onCreateView, and after onDestroyView.
                            if (AddFoodBasicValuesFragment.this.weightUnitWithDvAdapter != null) {
                                weight.setSelection(AddFoodBasicValuesFragment.this.weightUnitWithDvAdapter.getPosition(newWeightUnit));
                                new ViewRefreshTask().execute(AddFoodBasicValuesFragment.this.getFragmentView());
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {}
                }
        );
    }

    private void initWeightUnitSpinners() {
        final Activity activity = this.getActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        // Both adapters are built from the current unit system. A later change to unitSystem does
        // not rebuild them.
        final WeightUnit[] units = WeightUnit.getWeightUnitsForNutrient(this.unitSystem);
        this.weightUnitAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, units);
        this.weightUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Purine and sugar get the adapter without DV_PERCENT. Their setters and getters never use
        // daily values.
        final Spinner purine = (Spinner) fragmentView.findViewById(R.id.purineUnitSpinner);
        purine.setAdapter(this.weightUnitAdapter);

        final Spinner sugar = (Spinner) fragmentView.findViewById(R.id.sugarUnitSpinner);
        sugar.setAdapter(this.weightUnitAdapter);

        // The remaining six spinners share the adapter with DV_PERCENT. A position from
        // weightUnitWithDvAdapter is valid for any of them.
        final WeightUnit[] unitsWithDv = WeightUnit.getWeightUnitsForNutrientWithDv(this.unitSystem);
        this.weightUnitWithDvAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, unitsWithDv);
        this.weightUnitWithDvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner carb = (Spinner) fragmentView.findViewById(R.id.carbUnitSpinner);
        carb.setAdapter(this.weightUnitWithDvAdapter);

        final Spinner fiber = (Spinner) fragmentView.findViewById(R.id.fiberUnitSpinner);
        fiber.setAdapter(this.weightUnitWithDvAdapter);

        final Spinner protein = (Spinner) fragmentView.findViewById(R.id.proteinUnitSpinner);
        protein.setAdapter(this.weightUnitWithDvAdapter);

        final Spinner fat = (Spinner) fragmentView.findViewById(R.id.fatUnitSpinner);
        fat.setAdapter(this.weightUnitWithDvAdapter);

        final Spinner sfa = (Spinner) fragmentView.findViewById(R.id.sfaUnitSpinner);
        sfa.setAdapter(this.weightUnitWithDvAdapter);

        final Spinner natrium = (Spinner) fragmentView.findViewById(R.id.natriumUnitSpinner);
        natrium.setAdapter(this.weightUnitWithDvAdapter);
    }

    /**
     * @param editTextId   ID of editText
     * @param unitSpinner  ID of the unit spinner
     * @param nameLabelRes name
     * @return value in kcal
     * @throws IllegalArgumentException error
     */
    private double getEnergyValue(final int editTextId, final int unitSpinner, final int nameLabelRes)
            throws IllegalArgumentException {
        // A negative result is passed back unchanged. onFoodStepsChosen turns it into the energy
        // error message.
        final double value = this.getDoubleAndConvert(editTextId, nameLabelRes, R.string.edit_error_double);
        if (value < 0.0d) {
            return value;
        }
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            throw new IllegalArgumentException("No fragmentView found");
        }
        // Converts from whatever unit the user picked. For example, a value typed with KJ selected
        // is converted from kJ to kcal before it is stored.
        final EnergyUnit chosenUnit = (EnergyUnit) ((Spinner) fragmentView.findViewById(unitSpinner)).getSelectedItem();
        if (chosenUnit == null) {
            // fall back to the preferred energy unit
            return UnitConverter.convertEnergy(value, this.energyUnit, EnergyUnit.KCAL);
        }
        return UnitConverter.convertEnergy(value, chosenUnit, EnergyUnit.KCAL);
    }

    /**
     * @param editTextId   ID of editText
     * @param unitSpinner  ID of the unit spinner
     * @param nameLabelRes name
     * @return value
     * @throws IllegalArgumentException error
     */
    private double getPurineValue(final int editTextId, final int unitSpinner, final int nameLabelRes)
            throws IllegalArgumentException {
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            // -1.0 stands for "no value". onFoodStepsChosen stores it and then reports the purine
            // error.
            return -1.0;
        }
        double value = this.getDoubleAndConvert(editTextId, nameLabelRes, R.string.edit_error_double);
        if (value < 0.0d) {
            return value;
        }
        // A missing unit selection is an input error. The message starts with the field's label.
        final WeightUnit weightUnit = (WeightUnit) ((Spinner) this.findViewById(unitSpinner)).getSelectedItem();
        if (weightUnit == null) {
            throw new IllegalArgumentException(this.getString(nameLabelRes) + " " + this.getString(R.string.edit_error_weight_unit));
        }
        // Mirrors setPurineValue in reverse order. The unit is first converted back to the purine
        // default unit, then uric acid is turned back into purine when that preference is active.
        value = UnitConverter.convertWeight(value, weightUnit, FoodValueIndices.INDEX_PURINE.getDefaultWeightUnit());
        final boolean isPurine = activity.getAppContext().getPreferences().isPurine(activity);
        if (!isPurine) {
            value = PurineConverter.uricAcidToPurine(value);
        }
        return value;
    }

    /**
     * @param editTextId   ID of editText
     * @param unitSpinner  ID of the unit spinner
     * @param index        index
     * @param nameLabelRes name
     * @return value
     * @throws IllegalArgumentException error
     */
    private double getNutrientValue(final int editTextId, final int unitSpinner, final FoodValueIndices index, final int nameLabelRes)
            throws IllegalArgumentException {
        // A null index throws before the field is read, because the index supplies the default
        // unit and the daily-value basis.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // Unlike energy and purine, this getter uses edit_error_weight for text that cannot be
        // read as a number.
        final double value = this.getDoubleAndConvert(editTextId, nameLabelRes, R.string.edit_error_weight);
        if (value < 0.0d) {
            return value;
        }
        final WeightUnit weightUnit = (WeightUnit) ((Spinner) this.findViewById(unitSpinner)).getSelectedItem();
        if (weightUnit == null) {
            throw new IllegalArgumentException(this.getString(nameLabelRes) + " " + this.getString(R.string.edit_error_weight_unit));
        }
        // A percent daily value is not a weight: it is turned into an amount by
        // FoodEnergy.computeAmountFromDvPercent and returned without the conversion to the default unit below.
        if (WeightUnit.DV_PERCENT.equals(weightUnit)) {
            return FoodEnergy.computeAmountFromDvPercent(index, value);
        }
        // Any other unit is converted into the index's default unit, the unit the food stores and
        // onChanged reads back.
        return UnitConverter.convertWeight(value, weightUnit, index.getDefaultWeightUnit());
    }

    @Override
    public void onFoodStepsChosen(final AddFoodConfig config, final AddFoodSteps foodSteps) {
        // Calls for other steps are ignored. A null config throws only when this step is the one
        // chosen.
        if (!AddFoodSteps.BASIC_VALUES.equals(foodSteps)) {
            return;
        }
        if (config == null) {
            throw new IllegalArgumentException("config was null");
        }
        // Without a view or live activity, nothing is read and config.food is left unchanged.
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // Each field has its own try block, so every invalid field shows an error in one pass.
        // Only the first error is kept and rethrown at the end.
        Throwable cause = null;

        try {
            this.clearError(R.id.energyEditText);
            // Energy is required. A negative result, meaning empty, becomes the energy error
            // message.
            final double energy = this.getEnergyValue(R.id.energyEditText, R.id.energyTextView, R.string.display_text_energy);
            if (energy < 0.0d) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_energy));
            }
            config.food.setValue(FoodValueIndices.INDEX_ENERGY, energy);
        } catch (final IllegalArgumentException e) {
            cause = e;
            this.showError(R.id.energyEditText, e.getMessage());
        }

        // The purine field is read and required only in the PURINE edition. Elsewhere its row is
        // hidden in onCreateView.
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(activity.getAppContext().getEdition());

        if (isPurineEdition) {
            try {
                this.clearError(R.id.purineEditText);
                // The value is stored before the check, so a rejected negative value still ends up
                // in config.food.
                config.food
                        .setValue(
                                FoodValueIndices.INDEX_PURINE,
                                this.getPurineValue(R.id.purineEditText, R.id.purineUnitSpinner, R.string.display_text_purine)
                        );
                if (config.food.getValue(FoodValueIndices.INDEX_PURINE) < 0.0d) {
                    throw new IllegalArgumentException(this.getString(R.string.edit_error_purine));
                }
            } catch (final IllegalArgumentException e) {
                if (cause == null) {
                    cause = e;
                }
                this.showError(R.id.purineEditText, e.getMessage());
            }
        }
        try {
            this.clearError(R.id.carbEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_CARB,
                            this.getNutrientValue(R.id.carbEditText, R.id.carbUnitSpinner, FoodValueIndices.INDEX_CARB,
                                    R.string.display_text_carb)
                    );
            // Carbohydrate is required in every edition. Fiber, below, has no such check.
            if (config.food.getValue(FoodValueIndices.INDEX_CARB) < 0.0d) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_carbs));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.carbEditText, e.getMessage());
        }
        try {
            this.clearError(R.id.fiberEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_FIBER,
                            this.getNutrientValue(R.id.fiberEditText, R.id.fiberUnitSpinner, FoodValueIndices.INDEX_FIBER,
                                    R.string.display_text_fiber)
                    );
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.fiberEditText, e.getMessage());
        }
        // When carbs are entered including fiber, the stored carb value is net of fiber. For
        // example, 12 carb and 3 fiber store 9, and onChanged adds the 3 back to show 12.
        if (activity.getAppContext().getPreferences().isCarbsIncludeFiber(this.getActivity())) {
            final double carb = config.food.getValue(FoodValueIndices.INDEX_CARB);
            final double fiber = config.food.getValue(FoodValueIndices.INDEX_FIBER);
            // The subtraction needs both values present. If either is missing, carb is stored as
            // entered.
            if ((carb >= 0.0d) && (fiber >= 0.0d)) {
                final double carbs = carb - fiber;
                // Fiber larger than carb is reported on the carb field. Carb keeps the entered
                // total in that case.
                if (carbs < 0.0d) {
                    final IllegalArgumentException e = new IllegalArgumentException(this.getString(R.string.edit_error_carbs_include_fiber));
                    if (cause == null) {
                        cause = e;
                    }
                    this.showError(R.id.carbEditText, e.getMessage());
                } else {
                    // Rounds to 8 decimal places, since 10.0E7 is 1e8. For example, 8.999999999
                    // becomes 900000000.4 after scaling and adding 0.5, is truncated to 900000000,
                    // and gives 9.0. Truncation works here because carbs is not negative.
                    config.food.setValue(FoodValueIndices.INDEX_CARB, ((long) ((carbs * 10.0E7d) + 0.5d)) / 10.0E7d);
                }
            }
        }

        // Sugar and saturated fat are required only in the WORLD edition. In other editions an
        // empty value is stored as negative.
        final boolean isWorldEdition = CcnfEdition.WORLD.equals(activity.getAppContext().getEdition());

        try {
            this.clearError(R.id.sugarEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_SUGAR,
                            this.getNutrientValue(R.id.sugarEditText, R.id.sugarUnitSpinner,
                                    FoodValueIndices.INDEX_SUGAR, R.string.display_text_sugar)
                    );
            if (isWorldEdition && (config.food.getValue(FoodValueIndices.INDEX_SUGAR) < 0.0d)) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_sugar));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.sugarEditText, e.getMessage());
        }
        try {
            this.clearError(R.id.proteinEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_PROTEIN,
                            this.getNutrientValue(R.id.proteinEditText, R.id.proteinUnitSpinner,
                                    FoodValueIndices.INDEX_PROTEIN, R.string.display_text_protein)
                    );
            if (config.food.getValue(FoodValueIndices.INDEX_PROTEIN) < 0.0d) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_protein));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.proteinEditText, e.getMessage());
        }
        try {
            this.clearError(R.id.fatEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_FAT,
                            this.getNutrientValue(R.id.fatEditText, R.id.fatUnitSpinner, FoodValueIndices.INDEX_FAT,
                                    R.string.display_text_fat)
                    );
            if (config.food.getValue(FoodValueIndices.INDEX_FAT) < 0.0d) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_fat));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.fatEditText, e.getMessage());
        }
        try {
            this.clearError(R.id.sfaEditText);
            config.food
                    .setValue(FoodValueIndices.INDEX_SFA,
                            this.getNutrientValue(R.id.sfaEditText, R.id.sfaUnitSpinner, FoodValueIndices.INDEX_SFA,
                                    R.string.display_text_sfa)
                    );
            if (isWorldEdition && (config.food.getValue(FoodValueIndices.INDEX_SFA) < 0.0d)) {
                throw new IllegalArgumentException(this.getString(R.string.edit_error_sfa));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.sfaEditText, e.getMessage());
        }
        try {
            this.clearError(R.id.natriumEditText);
            // The value read here is in the sodium default unit. If the label says salt, it is
            // converted to sodium next.
            double value = this.getNutrientValue(R.id.natriumEditText, R.id.natriumUnitSpinner, FoodValueIndices.INDEX_NATRIUM,
                    R.string.display_text_natrium);
            final WeightUnit selectedUnit = (WeightUnit) ((Spinner) this.findViewById(R.id.natriumUnitSpinner)).getSelectedItem();
            final Spinner labelSpinner = (Spinner) this.findViewById(R.id.natriumLabel);
            // A percent daily value is never treated as salt. getNutrientValue has already turned
            // it into a sodium amount through computeAmountFromDvPercent.
            final boolean isSalt = (labelSpinner != null)
                    && (labelSpinner.getSelectedItemPosition() != 0)
                    && !WeightUnit.DV_PERCENT.equals(selectedUnit);
            if (isSalt) {
                value = SaltConverter.saltToSodium(value);
            }
            // Stored before the check, like the other fields, so a rejected value still reaches
            // config.food.
            config.food.setValue(FoodValueIndices.INDEX_NATRIUM, value);

            if (value < 0.0d) {
                if (isSalt) {
                    // The message follows the label, so the user sees a salt or sodium error to
                    // match what they typed.
                    throw new IllegalArgumentException(this.getString(R.string.edit_error_salt));
                }
                throw new IllegalArgumentException(this.getString(R.string.edit_error_natrium));
            }
        } catch (final IllegalArgumentException e) {
            if (cause == null) {
                cause = e;
            }
            this.showError(R.id.natriumEditText, e.getMessage());
        }
        // The checkboxes choose which later steps are shown. They are copied even when a value
        // error is about to be thrown.
        final CheckBox moreBasicValues = (CheckBox) fragmentView.findViewById(R.id.moreBasicValuesCheckbox);
        if (moreBasicValues != null) {
            config.showMoreBasicValues = moreBasicValues.isChecked();
        }
        // The PURINE edition never shows minerals, whatever the checkbox says. onChanged hides
        // that checkbox for the same edition.
        if (isPurineEdition) {
            config.showMinerals = false;
        } else {
            final CheckBox minerals = (CheckBox) fragmentView.findViewById(R.id.mineralsCheckbox);
            if (minerals != null) {
                config.showMinerals = minerals.isChecked();
            }
        }
        final CheckBox vitamins = (CheckBox) fragmentView.findViewById(R.id.vitaminsCheckbox);
        if (vitamins != null) {
            config.showVitamins = vitamins.isChecked();
        }

        // Every stored cause is an IllegalArgumentException, so the cast holds. Throwing it tells
        // the caller that this step's input is invalid.
        if (cause != null) {
            throw (IllegalArgumentException) cause;
        }
    }

    @Override
    public void onChanged(final boolean currentFragment) {
        // Nothing can be filled until onCreateView has set the fragment view.
        if (this.getFragmentView() == null) {
            return;
        }
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // A missing config or food is only logged. The fields keep whatever they showed before.
        final AddFoodConfig config = activity.getConfig();
        if (config == null) {
            Log.e("AddFoodBasicValuesFragment", "config was null");
            return;
        }
        if (config.food == null) {
            Log.e("AddFoodBasicValuesFragment", "food was null");
            return;
        }
        final boolean isPurineEdition = CcnfEdition.PURINE.equals(activity.getAppContext().getEdition());

        // Every field is rewritten from config.food in the current units. This is also what
        // onSharedPreferenceChanged relies on to redraw.
        this.setEnergyValue(R.id.energyEditText, R.id.energyTextView, config.food.getValue(FoodValueIndices.INDEX_ENERGY));
        if (isPurineEdition) {
            this.setPurineValue(R.id.purineTextView, R.id.purineEditText, R.id.purineUnitSpinner,
                    config.food.getValue(FoodValueIndices.INDEX_PURINE)
            );
        }
        this.setNutrientValue(R.id.fatEditText, R.id.fatUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_FAT),
                FoodValueIndices.INDEX_FAT.getDefaultWeightUnit()
        );
        this.setNutrientValue(R.id.sfaEditText, R.id.sfaUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_SFA),
                FoodValueIndices.INDEX_SFA.getDefaultWeightUnit()
        );

        final double carbs = config.food.getValue(FoodValueIndices.INDEX_CARB);
        final double fiber = config.food.getValue(FoodValueIndices.INDEX_FIBER);
        final double carbsActual;
        // Reverses the fiber subtraction in onFoodStepsChosen. Stored carbs of 9 and fiber of 3
        // show 12, and a missing carb value with fiber 3 shows 3.
        if (activity.getAppContext().getPreferences().isCarbsIncludeFiber(activity) && !(fiber < 0.0d)) {
            if (carbs < 0.0d) {
                carbsActual = fiber;
            } else {
                carbsActual = carbs + fiber;
            }
        } else {
            carbsActual = carbs;
        }
        this.setNutrientValue(R.id.carbEditText, R.id.carbUnitSpinner, carbsActual, FoodValueIndices.INDEX_CARB.getDefaultWeightUnit());
        this.setSugarValue(R.id.sugarEditText, R.id.sugarUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_SUGAR),
                FoodValueIndices.INDEX_SUGAR.getDefaultWeightUnit()
        );
        this.setNutrientValue(R.id.fiberEditText, R.id.fiberUnitSpinner, fiber, FoodValueIndices.INDEX_FIBER.getDefaultWeightUnit());
        this.setNutrientValue(R.id.proteinEditText, R.id.proteinUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_PROTEIN),
                FoodValueIndices.INDEX_PROTEIN.getDefaultWeightUnit()
        );

        // The sodium default unit is passed as the source unit. setNatriumValue converts to salt
        // and to a display unit itself.
        this.setNatriumValue(R.id.natriumEditText, R.id.natriumUnitSpinner, config.food.getValue(FoodValueIndices.INDEX_NATRIUM),
                FoodValueIndices.INDEX_NATRIUM.getDefaultWeightUnit()
        );
        final CheckBox moreBasicValues = (CheckBox) this.getFragmentView().findViewById(R.id.moreBasicValuesCheckbox);
        if (moreBasicValues != null) {
            moreBasicValues.setChecked(config.showMoreBasicValues);
        }
        final CheckBox minerals = (CheckBox) this.getFragmentView().findViewById(R.id.mineralsCheckbox);
        if (minerals != null) {
            // Besides hiding the checkbox, this writes false into the config, so the minerals step
            // stays off even if the value was set elsewhere.
            if (isPurineEdition) {
                config.showMinerals = false;
                minerals.setVisibility(View.GONE);
            } else {
                minerals.setChecked(config.showMinerals);
            }
        }
        final CheckBox vitamins = (CheckBox) this.getFragmentView().findViewById(R.id.vitaminsCheckbox);
        if (vitamins != null) {
            vitamins.setChecked(config.showVitamins);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return null;
        }
        devLog("AddFoodBasicValuesFragment", "onCreateView");
        final CcnfPreferences prefs = activity.getAppContext().getPreferences();
        // Both units must be read before any setter or spinner init runs, because the adapters and
        // conversions use them.
        this.energyUnit = prefs.getEnergyUnit(activity);
        this.unitSystem = prefs.getUnitSystem(activity);

        final View result = inflater.inflate(R.layout.add_food_basic_values_fragment, container, false);

        // Must precede findViewById and the init methods, which all reach the views through
        // getFragmentView.
        this.setFragmentView(result);

        // Outside the PURINE edition the purine row is hidden. onChanged and onFoodStepsChosen
        // also skip purine there.
        if (!CcnfEdition.PURINE.equals(activity.getAppContext().getEdition())) {
            final View purineRow = this.findViewById(R.id.purineRow);
            if (purineRow != null) {
                purineRow.setVisibility(View.GONE);
            }
        }

        // The order matters: initNatriumSpinner's listener uses weightUnitWithDvAdapter, which
        // initWeightUnitSpinners creates afterwards. That is why the listener checks the adapter
        // for null.
        this.initEnergyUnitSpinner();
        this.initNatriumSpinner();
        this.initWeightUnitSpinners();

        final ScrollView basicValuesScrollView = (ScrollView) this.findViewById(R.id.basicValuesScrollView);
        final View natriumEditText = this.findViewById(R.id.natriumEditText);
        if ((basicValuesScrollView != null) && (natriumEditText != null)) {
            // scroll to the bottom when the last input field gets the focus
            natriumEditText.setOnFocusChangeListener(
                    (v, hasFocus) -> {
                        if (hasFocus) {
                            // Posting defers the scroll until after the focus change has been
                            // handled. Scrolling by the view's height moves to the bottom so the
                            // sodium row is visible.
                            basicValuesScrollView.post(() -> basicValuesScrollView.smoothScrollTo(0, basicValuesScrollView.getHeight()));
                        }
                    }
            );
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // The adapters are tied to the destroyed views. After this point the setters need a new
        // onCreateView before they can run.
        this.energyUnitAdapter = null;
        this.weightUnitAdapter = null;
        this.weightUnitWithDvAdapter = null;
        super.onDestroyView();
    }

    /**
     * @param sharedPreferences the shared preferences changed
     * @param key               the changed key
     * @see SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(SharedPreferences, String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final AddFoodActivity3 activity = this.getAddFoodActivity();
        if ((activity == null) || activity.isFinishing()) {
            return;
        }
        // A null key is treated like a change to every key. Only the unit-system, energy-unit and
        // purine display keys trigger a redraw.
        if ((key == null)
                || "unitsystem2".equals(key)
                || "energyunit".equals(key)
                || "displayPurineValues".equals(key)
        ) {
            // The energy unit and unitSystem are re-read here; onChanged then redraws every value
            // from the config with the current preferences.
            this.energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
            this.unitSystem = activity.getAppContext().getPreferences().getUnitSystem(activity);
            // Passing false tells onChanged that this is not a step change. It reads the values
            // from config.food again, so nothing typed but not yet stored survives the redraw.
            this.onChanged(false);
        }
    }

}
