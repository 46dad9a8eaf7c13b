/*
 * Shows one table row per nutrient target, each with a checkbox for "use the default", an edit
 * field and a unit label, and writes changes back into the IndividualDailyTargetsWithDefaults held
 * by the hosting activity. dataChanged fills every row with listeners detached, then
 * addAllListeners attaches one row listener per row for the current edition. Each listener
 * converts typed text from the shown unit to the stored base unit, saves that index and refreshes
 * widgets; the display methods convert the other way. Preference fields cached in onCreateView and
 * the shared updateCheckboxes flag steer both directions, and the carb, fiber and BE rows redraw
 * each other.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import datetime.NutritionLabelArranger;

import app.nutrition.SaltConverter;
import app.nutrition.PurineConverter;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.util.IDataChangeListener;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargetsWithDefaults;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

/**
 * Individual daily targets subscreen fragment.
 */
public class IndividualDailyTargetsPrefsFragment extends AbstractCalneNiaFragment implements IDataChangeListener,
    IndividualDailyTargetsPrefsActivity.ITransferValuesListener {

    /**
     * When true, the display methods also set each row's checkbox to the row's usesDefault state;
     * when false they leave the checkbox alone. It is raised only around programmatic redraws
     * (dataChanged and the linked-row refreshes) and lowered right after, so a redraw started by
     * the user's own click does not set the checkbox that was just clicked.
     */
    private boolean updateCheckboxes;
    /**
     * Cached from preferences in onCreateView. When true, the carb row shows stored carbs plus the
     * fiber target, and CarbRowListener subtracts fiber again on input, so the stored carb target
     * never includes fiber.
     */
    private boolean isCarbsIncludeFiber;
    /**
     * Unit in which energy is shown and typed; energy is stored in kcal and converted both ways
     * against this unit. Read once in onCreateView, so a preference change shows only after the
     * view is created again.
     */
    private EnergyUnit prefsEnergyUnit;
    /**
     * Unit system read once in onCreateView; it picks the volume unit for water and the list of
     * weight units offered to pickWeightUnit.
     */
    private UnitSystem prefsUnitSystem;
    /**
     * True shows the purine row as purine, false as uric acid. Both displayPurineValue and
     * PurineRowListener read it, and they must agree or input and display would use different
     * quantities.
     */
    private boolean displayPurineValue;

    /**
     * Adds all listeners to the view.
     * 
     * @param values
     *            the underlying object where the changed values will be persisted
     * @param edition
     *            the current edition
     * @param prefs
     *            the current preferences instance
     */
    private void addAllListeners(final IndividualDailyTargetsWithDefaults values, final CcnfEdition edition, final CcnfPreferences prefs) {
        // Without a created view there are no widgets to attach to, so the method does nothing.
        final View fragmentView = getFragmentView();
        if (fragmentView != null) {

            // The edition decides which rows get listeners: the full edition adds the points row,
            // the purine edition adds the purine row and skips most minerals and vitamins. Rows
            // without a listener still show their values through dataChanged but do not save
            // edits.
            final boolean isFull = CcnfEdition.FULL.equals(edition);
            final boolean isPurine = CcnfEdition.PURINE.equals(edition);

            ((CompoundButton)fragmentView.findViewById(R.id.trainingCheckbox))
                .setOnCheckedChangeListener(new TrainingFlagChangeListener(values, prefs));

            // One listener instance serves both the checkbox and the edit text of a row, so
            // checkbox changes and focus loss share the same view ids, index and conversion.
            EnergyRowListener energyRowListener = new EnergyRowListener(R.id.energyCheckbox, R.id.energyEditText,
                R.id.energyUnitTextView, R.string.prefs_inddailytargets_energy, values, FoodValueIndices.INDEX_ENERGY, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.energyCheckbox)).setOnCheckedChangeListener(energyRowListener);
            fragmentView.findViewById(R.id.energyEditText).setOnFocusChangeListener(energyRowListener);

            // The row label depends on displayPurineValue, and that text id is also used as the
            // field name in error toasts.
            if (isPurine) {
                PurineRowListener purineRowListener = new PurineRowListener(R.id.purineLabel, R.id.purineCheckbox, R.id.purineEditText,
                    R.id.purineUnitTextView, (displayPurineValue) ? R.string.display_text_purine : R.string.display_text_uricacid, values,
                    FoodValueIndices.INDEX_PURINE, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.purineCheckbox)).setOnCheckedChangeListener(purineRowListener);
                fragmentView.findViewById(R.id.purineEditText).setOnFocusChangeListener(purineRowListener);
            }

            // The variable is reused for each plain weight row; each assignment creates a new
            // listener bound to its own row ids and index.
            WeightRowListener weightRowListener = new WeightRowListener(R.id.proteinCheckbox, R.id.proteinEditText,
                R.id.proteinUnitTextView, R.string.display_text_protein, values, FoodValueIndices.INDEX_PROTEIN, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.proteinCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.proteinEditText).setOnFocusChangeListener(weightRowListener);

            // The carb listener also gets the BE checkbox and edit text ids, so saving or toggling
            // carbs redraws the BE value derived from the same carb target.
            CarbRowListener carbRowListener = new CarbRowListener(R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView,
                R.string.display_text_carb, values, FoodValueIndices.INDEX_CARB, R.id.beCheckbox, R.id.beEditText, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.carbCheckbox)).setOnCheckedChangeListener(carbRowListener);
            fragmentView.findViewById(R.id.carbEditText).setOnFocusChangeListener(carbRowListener);

            weightRowListener = new WeightRowListener(R.id.sugarCheckbox, R.id.sugarEditText,
                R.id.sugarUnitTextView, R.string.display_text_sugar, values, FoodValueIndices.INDEX_SUGAR, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.sugarCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.sugarEditText).setOnFocusChangeListener(weightRowListener);

            weightRowListener = new WeightRowListener(R.id.totalFatCheckbox, R.id.totalFatEditText,
                R.id.totalFatUnitTextView, R.string.display_text_fat, values, FoodValueIndices.INDEX_FAT, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.totalFatCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.totalFatEditText).setOnFocusChangeListener(weightRowListener);

            weightRowListener = new WeightRowListener(R.id.sfaCheckbox, R.id.sfaEditText,
                R.id.sfaUnitTextView, R.string.display_text_sfa, values, FoodValueIndices.INDEX_SFA, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.sfaCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.sfaEditText).setOnFocusChangeListener(weightRowListener);

            weightRowListener = new WeightRowListener(R.id.mufaCheckbox, R.id.mufaEditText,
                R.id.mufaUnitTextView, R.string.display_text_mufa, values, FoodValueIndices.INDEX_MUFA, prefs);
            ((CompoundButton)findViewById(R.id.mufaCheckbox)).setOnCheckedChangeListener(weightRowListener);
            findViewById(R.id.mufaEditText).setOnFocusChangeListener(weightRowListener);

            weightRowListener = new WeightRowListener(R.id.pufaCheckbox, R.id.pufaEditText,
                R.id.pufaUnitTextView, R.string.display_text_unsatfat, values, FoodValueIndices.INDEX_PUFA, prefs);
            ((CompoundButton)findViewById(R.id.pufaCheckbox)).setOnCheckedChangeListener(weightRowListener);
            findViewById(R.id.pufaEditText).setOnFocusChangeListener(weightRowListener);

            weightRowListener = new WeightRowListener(R.id.cholesterolCheckbox, R.id.cholesterolEditText,
                R.id.cholesterolUnitTextView, R.string.display_text_cholesterol, values, FoodValueIndices.INDEX_CHOLESTEROL, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.cholesterolCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.cholesterolEditText).setOnFocusChangeListener(weightRowListener);

            // Fiber gets the carb row ids because, when carbs include fiber, the shown carb value
            // depends on the fiber target and must be redrawn after fiber changes.
            FiberRowListener fiberRowListener = new FiberRowListener(R.id.fiberCheckbox, R.id.fiberEditText,
                R.id.fiberUnitTextView, R.string.display_text_fiber, values, FoodValueIndices.INDEX_FIBER, R.id.carbCheckbox,
                R.id.carbEditText, R.id.carbUnitTextView, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.fiberCheckbox)).setOnCheckedChangeListener(fiberRowListener);
            fragmentView.findViewById(R.id.fiberEditText).setOnFocusChangeListener(fiberRowListener);

            // Sodium takes the label id as well, because its display switches the label between
            // salt and sodium.
            SodiumRowListener sodiumRowListener = new SodiumRowListener(R.id.natriumLabel, R.id.natriumCheckbox, R.id.natriumEditText,
                R.id.natriumUnitTextView, R.string.display_text_natrium, values, FoodValueIndices.INDEX_NATRIUM, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.natriumCheckbox)).setOnCheckedChangeListener(sodiumRowListener);
            fragmentView.findViewById(R.id.natriumEditText).setOnFocusChangeListener(sodiumRowListener);

            // Water is the single volume row; its listener converts from the shown volume unit to
            // milliliters.
            VolumeRowListener volumeRowListener = new VolumeRowListener(R.id.waterCheckbox, R.id.waterEditText,
                R.id.waterUnitTextView, R.string.display_text_water, values, FoodValueIndices.INDEX_WATER, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.waterCheckbox)).setOnCheckedChangeListener(volumeRowListener);
            fragmentView.findViewById(R.id.waterEditText).setOnFocusChangeListener(volumeRowListener);

            // The points row gets a listener only in the full edition; in other editions its focus
            // replay in transferEditedValuesValues finds no listener and does nothing.
            if (isFull) {
                WwPointsRowListener wwRowListener = new WwPointsRowListener(R.id.wwPointsCheckbox, R.id.wwPointsEditText,
                    R.string.display_text_wwpoints, values, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.wwPointsCheckbox)).setOnCheckedChangeListener(wwRowListener);
                fragmentView.findViewById(R.id.wwPointsEditText).setOnFocusChangeListener(wwRowListener);
            }

            // The BE listener writes to the carb target and redraws the carb row, so it is given
            // the carb row ids; its field name follows the carb unit base preference, like the
            // label set in dataChanged.
            BeRowListener beRowListener = new BeRowListener(R.id.beCheckbox, R.id.beEditText,
                (prefs.isCarbUnitBase10(getActivity())) ? R.string.display_text_ke : R.string.display_text_be,
                values, R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.beCheckbox)).setOnCheckedChangeListener(beRowListener);
            fragmentView.findViewById(R.id.beEditText).setOnFocusChangeListener(beRowListener);

            weightRowListener = new WeightRowListener(R.id.alcoholCheckbox, R.id.alcoholEditText,
                R.id.alcoholUnitTextView, R.string.display_text_alcohol, values, FoodValueIndices.INDEX_ALCOHOL, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.alcoholCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.alcoholEditText).setOnFocusChangeListener(weightRowListener);

            // Potassium through vitamin E get listeners in every edition except purine.
            if (!isPurine) {
                weightRowListener = new WeightRowListener(R.id.potassiumCheckbox, R.id.potassiumEditText,
                    R.id.potassiumUnitTextView, R.string.display_text_potassium, values, FoodValueIndices.INDEX_POTASSIUM, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.potassiumCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.potassiumEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.calciumCheckbox, R.id.calciumEditText,
                    R.id.calciumUnitTextView, R.string.display_text_calcium, values, FoodValueIndices.INDEX_CALCIUM, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.calciumCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.calciumEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.magnesiumCheckbox, R.id.magnesiumEditText,
                    R.id.magnesiumUnitTextView, R.string.display_text_magnesium, values, FoodValueIndices.INDEX_MAGNESIUM, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.magnesiumCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.magnesiumEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.phosphorCheckbox, R.id.phosphorEditText,
                    R.id.phosphorUnitTextView, R.string.display_text_phosphor, values, FoodValueIndices.INDEX_PHOSPHOR, prefs);
                ((CompoundButton)findViewById(R.id.phosphorCheckbox)).setOnCheckedChangeListener(weightRowListener);
                findViewById(R.id.phosphorEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.chlorineCheckbox, R.id.chlorineEditText,
                    R.id.chlorineUnitTextView, R.string.display_text_chlorine, values, FoodValueIndices.INDEX_CHLORINE, prefs);
                ((CompoundButton)findViewById(R.id.chlorineCheckbox)).setOnCheckedChangeListener(weightRowListener);
                findViewById(R.id.chlorineEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.ironCheckbox, R.id.ironEditText,
                    R.id.ironUnitTextView, R.string.display_text_iron, values, FoodValueIndices.INDEX_IRON, prefs);
                ((CompoundButton)findViewById(R.id.ironCheckbox)).setOnCheckedChangeListener(weightRowListener);
                findViewById(R.id.ironEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.zincCheckbox, R.id.zincEditText,
                    R.id.zincUnitTextView, R.string.display_text_zinc, values, FoodValueIndices.INDEX_ZINC, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.zincCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.zincEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.iodineCheckbox, R.id.iodineEditText,
                    R.id.iodineUnitTextView, R.string.display_text_iodine, values, FoodValueIndices.INDEX_IODINE, prefs);
                ((CompoundButton)findViewById(R.id.iodineCheckbox)).setOnCheckedChangeListener(weightRowListener);
                findViewById(R.id.iodineEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminACheckbox, R.id.vitaminAEditText,
                    R.id.vitaminAUnitTextView, R.string.display_text_vitamin_a, values, FoodValueIndices.INDEX_VITAMIN_A, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminACheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminAEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminDCheckbox, R.id.vitaminDEditText,
                    R.id.vitaminDUnitTextView, R.string.display_text_vitamin_d, values, FoodValueIndices.INDEX_VITAMIN_D, prefs);
                ((CompoundButton)findViewById(R.id.vitaminDCheckbox)).setOnCheckedChangeListener(weightRowListener);
                findViewById(R.id.vitaminDEditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminECheckbox, R.id.vitaminEEditText,
                    R.id.vitaminEUnitTextView, R.string.display_text_vitamin_e, values, FoodValueIndices.INDEX_VITAMIN_E, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminECheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminEEditText).setOnFocusChangeListener(weightRowListener);
            }

            // Folic acid sits between the two edition-dependent blocks and gets a listener in
            // every edition.
            weightRowListener = new WeightRowListener(R.id.folicAcidCheckbox, R.id.folicAcidEditText,
                R.id.folicAcidUnitTextView, R.string.display_text_folic_acid, values, FoodValueIndices.INDEX_FOLIC_ACID, prefs);
            ((CompoundButton)findViewById(R.id.folicAcidCheckbox)).setOnCheckedChangeListener(weightRowListener);
            findViewById(R.id.folicAcidEditText).setOnFocusChangeListener(weightRowListener);

            // The B vitamins and oxalic acid are again skipped in the purine edition.
            if (!isPurine) {
                weightRowListener = new WeightRowListener(R.id.vitaminB1Checkbox, R.id.vitaminB1EditText,
                    R.id.vitaminB1UnitTextView, R.string.display_text_vitamin_b1, values, FoodValueIndices.INDEX_VITAMIN_B1, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB1Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB1EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminB2Checkbox, R.id.vitaminB2EditText,
                    R.id.vitaminB2UnitTextView, R.string.display_text_vitamin_b2, values, FoodValueIndices.INDEX_VITAMIN_B2, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB2Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB2EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminB3Checkbox, R.id.vitaminB3EditText,
                    R.id.vitaminB3UnitTextView, R.string.display_text_vitamin_b3, values, FoodValueIndices.INDEX_VITAMIN_B3, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB3Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB3EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminB5Checkbox, R.id.vitaminB5EditText,
                    R.id.vitaminB5UnitTextView, R.string.display_text_vitamin_b5, values, FoodValueIndices.INDEX_VITAMIN_B5, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB5Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB5EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminB6Checkbox, R.id.vitaminB6EditText,
                    R.id.vitaminB6UnitTextView, R.string.display_text_vitamin_b6, values, FoodValueIndices.INDEX_VITAMIN_B6, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB6Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB6EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.vitaminB12Checkbox, R.id.vitaminB12EditText,
                    R.id.vitaminB12UnitTextView, R.string.display_text_vitamin_b12, values, FoodValueIndices.INDEX_VITAMIN_B12, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminB12Checkbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminB12EditText).setOnFocusChangeListener(weightRowListener);

                weightRowListener = new WeightRowListener(R.id.oxalicAcidCheckbox, R.id.oxalicAcidEditText,
                    R.id.oxalicAcidUnitTextView, R.string.display_text_oxalic_acid, values, FoodValueIndices.INDEX_OXALIC_ACID, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.oxalicAcidCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.oxalicAcidEditText).setOnFocusChangeListener(weightRowListener);
            }

            // Vitamin C gets a listener in every edition.
            weightRowListener = new WeightRowListener(R.id.vitaminCCheckbox, R.id.vitaminCEditText,
                R.id.vitaminCUnitTextView, R.string.display_text_vitamin_c, values, FoodValueIndices.INDEX_VITAMIN_C, prefs);
            ((CompoundButton)fragmentView.findViewById(R.id.vitaminCCheckbox)).setOnCheckedChangeListener(weightRowListener);
            fragmentView.findViewById(R.id.vitaminCEditText).setOnFocusChangeListener(weightRowListener);

            // Vitamin K is skipped in the purine edition.
            if (!isPurine) {
                weightRowListener = new WeightRowListener(R.id.vitaminKCheckbox, R.id.vitaminKEditText,
                    R.id.vitaminKUnitTextView, R.string.display_text_vitamin_k, values, FoodValueIndices.INDEX_VITAMIN_K, prefs);
                ((CompoundButton)fragmentView.findViewById(R.id.vitaminKCheckbox)).setOnCheckedChangeListener(weightRowListener);
                fragmentView.findViewById(R.id.vitaminKEditText).setOnFocusChangeListener(weightRowListener);
            }
        }
    }

    /**
     * Internal listener for the training flag.
     */
    private class TrainingFlagChangeListener implements OnCheckedChangeListener {

        private final IndividualDailyTargetsWithDefaults values;
        private final CcnfPreferences prefs;

        /**
         * Creates the change listener.
         * 
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param prefs
         *            the current preferences instance
         */
        TrainingFlagChangeListener(final IndividualDailyTargetsWithDefaults values, final CcnfPreferences prefs) {
            this.values = values;
            this.prefs = prefs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // The flag is set on the shared targets object first and then persisted by
            // saveTrainingFlag; no widget update or row redraw follows.
            values.setIndividualTrainingFlag(isChecked);
            values.saveTrainingFlag(getActivity(), prefs);
        }

    }

    /**
     * Abstract internal listener.
     */
    private abstract class AbstractChangeListener implements OnCheckedChangeListener, OnFocusChangeListener {
        /**
         * The three view ids address one table row; subclasses use viewIdUnitTextView both to read
         * the unit shown when parsing input and to write it when redrawing.
         */
        final int viewIdCheckbox;
        final int viewIdEditText;
        final int viewIdUnitTextView;
        /**
         * String resource id of the row's name, put in front of every error message this row
         * raises, giving messages like "<name> <error text>".
         */
        final int fieldNameTextId;
        final IndividualDailyTargetsWithDefaults values;
        /**
         * Selects which target inside the shared values object this row reads and writes, and
         * supplies the base weight unit for weight rows.
         */
        final FoodValueIndices index;
        final CcnfPreferences prefs;

        /**
         * Creates the change listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        AbstractChangeListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView,
            final int fieldNameTextId, final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            this.viewIdCheckbox = viewIdCheckbox;
            this.viewIdEditText = viewIdEditText;
            this.viewIdUnitTextView = viewIdUnitTextView;
            this.fieldNameTextId = fieldNameTextId;
            this.values = values;
            this.index = index;
            this.prefs = prefs;
        }

        /**
         * Gets the field value from the edit text view and converts it into the unit stored internally.
         * 
         * @return the field value
         */
        protected abstract double getAndConvertValue();

        /**
         * Updates the row.
         */
        protected abstract void updateRow();

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Without an activity the change cannot be saved or widgets updated, so the click is
            // ignored.
            final Activity activity = getActivity();
            if (activity != null) {
                // A checked box means "use the default"; -1 is stored as the individual target,
                // the same value getDoubleAndConvert returns for empty input.
                if (isChecked) {
                    values.setIndividualTarget(index, -1);
                } else {
                    // Unchecking copies the current default into the individual target, so the
                    // user starts editing from the default value rather than from an empty field.
                    this.values.setIndividualTarget(index, values.getDefaultTarget(index));
                }
                // Only this index is saved, not the whole target set.
                this.values.save(activity, prefs, index);
                // The cast requires the fragment to be hosted by
                // IndividualDailyTargetsPrefsActivity; another host would throw ClassCastException
                // here.
                final ICcnfAppContext appContext = ((IndividualDailyTargetsPrefsActivity)activity).getAppContext();
                appContext.getDataAccess().updateWidgets(activity.getApplication(), activity, appContext);

                // updateCheckboxes is false here, so the redraw changes text, unit and enabled
                // state but not the checkbox that was just clicked.
                updateRow();
                // After unchecking, focus moves to the now enabled field; when it later loses
                // focus, onFocusChange saves what was typed.
                if (!isChecked) {
                    final View fragmentView = getFragmentView();
                    if (fragmentView != null) {
                        fragmentView.findViewById(viewIdEditText).requestFocus();
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Saves the typed value when the edit field loses focus, which is also how
            // transferEditedValuesValues forces a save by calling this with hasFocus false.
            final Activity activity = getActivity();
            if (activity != null) {
                // Gaining focus needs no action; values are taken only when the field is left.
                if (!hasFocus) {
                    final View fragmentView = getFragmentView();
                    if (fragmentView != null) {
                        // A checked box means the default is in use and the field is disabled, so
                        // its text is not saved.
                        if (!((CompoundButton)fragmentView.findViewById(viewIdCheckbox)).isChecked()) {
                            try {
                                // Parses and converts to the stored unit; invalid, negative or
                                // unit-less input raises IllegalArgumentException, which ends up
                                // in the toast below.
                                final double newValue = getAndConvertValue();
                                // An empty field yields -1, which is skipped, so clearing the
                                // field keeps the previously stored target.
                                if (newValue >= 0) {
                                    values.setIndividualTarget(index, newValue);
                                    values.save(activity, prefs, index);

                                    final ICcnfAppContext appContext = ((IndividualDailyTargetsPrefsActivity)activity).getAppContext();
                                    appContext.getDataAccess().updateWidgets(activity.getApplication(), activity, appContext);
                                }
                            } catch (final IllegalArgumentException e) {
                                // No toast is shown while the activity is finishing, for example
                                // when the replay from onStop finds a bad entry during shutdown.
                                if (!activity.isFinishing()) {
                                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Internal listener.
     */
    private class WwPointsRowListener implements OnCheckedChangeListener, OnFocusChangeListener {

        /**
         * Same row pattern as AbstractChangeListener, but the value lives in the separate Ww
         * accessors of the targets object, has no unit view and is stored without conversion.
         */
        private final int viewIdCheckbox;
        private final int viewIdEditText;
        private final int fieldNameTextId;
        private final IndividualDailyTargetsWithDefaults values;
        private final CcnfPreferences prefs;

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param prefs
         *            the current preferences instance
         */
        WwPointsRowListener(final int viewIdCheckbox, final int viewIdEditText, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final CcnfPreferences prefs) {
            this.viewIdCheckbox = viewIdCheckbox;
            this.viewIdEditText = viewIdEditText;
            this.fieldNameTextId = fieldNameTextId;
            this.values = values;
            this.prefs = prefs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Checked stores -1 as in the other rows; unchecked copies getDefaultTargetWw as the
            // starting value.
            if (isChecked) {
                values.setIndividualTargetWw(-1);
            } else {
                this.values.setIndividualTargetWw(values.getDefaultTargetWw());
            }
            // Unlike the index-based rows, this path persists with saveWw and makes no
            // updateWidgets call.
            this.values.saveWw(getActivity(), prefs);

            // Redraws the row with updateCheckboxes false, so the clicked checkbox is left as the
            // user set it.
            displayWwPointsValue(viewIdCheckbox, viewIdEditText, values);
            if (!isChecked) {
                final View fragmentView = getFragmentView();
                if (fragmentView != null) {
                    fragmentView.findViewById(viewIdEditText).requestFocus();
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // Same flow as AbstractChangeListener.onFocusChange: only on focus loss and only while
            // the checkbox is unchecked.
            if (!hasFocus) {
                final View fragmentView = getFragmentView();
                if (fragmentView != null) {
                    if (!((CompoundButton)fragmentView.findViewById(viewIdCheckbox)).isChecked()) {
                        try {
                            // The parsed number is stored as typed; empty input gives -1 and is
                            // skipped.
                            final double newValue = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_double);
                            if (newValue >= 0) {
                                values.setIndividualTargetWw(newValue);
                                values.saveWw(getActivity(), prefs);
                            }
                        } catch (final IllegalArgumentException e) {
                            // getActivity is checked here because this listener does not fetch the
                            // activity up front like the others.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Internal listener.
     */
    private class BeRowListener implements OnCheckedChangeListener, OnFocusChangeListener {

        /**
         * The BE row edits the carb target in carb units instead of grams: the shown value is the
         * carb target divided by 10 or 12, and typed values are multiplied back before saving to
         * INDEX_CARB.
         */
        private final int viewIdCheckbox;
        private final int viewIdEditText;
        private final int fieldNameTextId;
        private final IndividualDailyTargetsWithDefaults values;
        private final int viewIdCheckboxCarb;
        private final int viewIdEditTextCarb;
        private final int viewIdUnitTextViewCarb;
        private final CcnfPreferences prefs;

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id for carb units
         * @param viewIdEditText
         *            the edit text widget id for carb units
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param viewIdCheckboxCarb
         *            the checkbox widget id of the carbs row
         * @param viewIdEditTextCarb
         *            the edit text widget id of the carbs row
         * @param viewIdUnitTextViewCarb
         *            the unit text view widget id of the carbs row
         * @param prefs
         *            the current preferences instance
         */
        BeRowListener(final int viewIdCheckbox, final int viewIdEditText, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final int viewIdCheckboxCarb, final int viewIdEditTextCarb,
            final int viewIdUnitTextViewCarb, final CcnfPreferences prefs) {
            this.viewIdCheckbox = viewIdCheckbox;
            this.viewIdEditText = viewIdEditText;
            this.fieldNameTextId = fieldNameTextId;
            this.values = values;
            this.viewIdCheckboxCarb = viewIdCheckboxCarb;
            this.viewIdEditTextCarb = viewIdEditTextCarb;
            this.viewIdUnitTextViewCarb = viewIdUnitTextViewCarb;
            this.prefs = prefs;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Toggling the BE checkbox changes the carb target itself, so the BE and carb
            // checkboxes always describe the same default state.
            final Activity activity = getActivity();
            if (activity != null) {
                if (isChecked) {
                    // Both branches act on INDEX_CARB, the same target the carb row edits.
                    values.setIndividualTarget(FoodValueIndices.INDEX_CARB, -1);
                } else {
                    this.values.setIndividualTarget(FoodValueIndices.INDEX_CARB, values.getDefaultTarget(FoodValueIndices.INDEX_CARB));
                }
                this.values.save(activity, prefs, FoodValueIndices.INDEX_CARB);
                final ICcnfAppContext appContext = ((IndividualDailyTargetsPrefsActivity)activity).getAppContext();
                appContext.getDataAccess().updateWidgets(activity.getApplication(), activity, appContext);

                // Redraws the BE row from the new carb target, leaving its own checkbox untouched.
                displayBeValue(viewIdCheckbox, viewIdEditText, values);

                // The carb checkbox is synced to the new state through updateCheckboxes; that
                // checkbox keeps its listener, so a change of state there also runs the carb row's
                // onCheckedChanged.
                updateCheckboxes = true;
                displayWeightValue(viewIdCheckboxCarb, viewIdEditTextCarb, viewIdUnitTextViewCarb, values, FoodValueIndices.INDEX_CARB);
                updateCheckboxes = false;

                // Unchecking moves focus to the BE field so the next focus loss saves the typed
                // carb units.
                if (!isChecked) {
                    final View fragmentView = getFragmentView();
                    if (fragmentView != null) {
                        fragmentView.findViewById(viewIdEditText).requestFocus();
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (!hasFocus) {
                    final View fragmentView = getFragmentView();
                    if (fragmentView != null) {
                        // The BE checkbox mirrors the carb default state; while it is checked the
                        // field is disabled and nothing is saved.
                        if (!((CompoundButton)fragmentView.findViewById(viewIdCheckbox)).isChecked()) {
                            try {
                                final double newValue = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_double);
                                if (newValue >= 0) {
                                    // The factor follows the carb unit base preference: 10 when
                                    // base 10 is set, otherwise 12.
                                    final double carbUnitFactor = (prefs.isCarbUnitBase10(activity)) ? 10.0 : 12.0;
                                    // Example: 20 typed with base 12 stores 240 as the carb
                                    // target, with base 10 it stores 200. No fiber is subtracted
                                    // on this path.
                                    final double newCarbValue = newValue * carbUnitFactor;
                                    values.setIndividualTarget(FoodValueIndices.INDEX_CARB, newCarbValue);
                                    values.save(activity, prefs, FoodValueIndices.INDEX_CARB);
                                    final ICcnfAppContext appContext = ((IndividualDailyTargetsPrefsActivity)activity).getAppContext();
                                    appContext.getDataAccess().updateWidgets(activity.getApplication(), activity, appContext);

                                    // The carb row is redrawn so it shows the new target;
                                    // updateCheckboxes stays false, so the carb checkbox is not
                                    // touched here.
                                    displayWeightValue(viewIdCheckboxCarb, viewIdEditTextCarb, viewIdUnitTextViewCarb, values,
                                        FoodValueIndices.INDEX_CARB);
                                }
                            } catch (final IllegalArgumentException e) {
                                if (!activity.isFinishing()) {
                                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Internal listener for carbs.
     */
    private class CarbRowListener extends WeightRowListener {

        /**
         * Ids of the BE row, which is redrawn whenever the carb value is saved or its checkbox
         * toggled.
         */
        private final int viewIdCheckboxBe;
        private final int viewIdEditTextBe;

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param viewIdCheckboxBe
         *            the checkbox widget id for carb units
         * @param viewIdEditTextBe
         *            the edit text widget id for carb units
         * @param prefs
         *            the current preferences instance
         */
        CarbRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final int viewIdCheckboxBe, final int viewIdEditTextBe,
            final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
            this.viewIdCheckboxBe = viewIdCheckboxBe;
            this.viewIdEditTextBe = viewIdEditTextBe;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // The parent parses the text and converts it from the shown weight unit to the carb
            // base unit; -1 for empty input passes through unchanged.
            double value = super.getAndConvertValue();
            // Only when carbs are shown including fiber is the fiber target taken back out; the
            // fiber default is used when fiber has no individual target.
            if (!(value < 0) && isCarbsIncludeFiber) {
                // Convert carb with fiber to carb without fiber
                final double fiber = (values.usesDefault(FoodValueIndices.INDEX_FIBER)) ? values.getDefaultTarget(FoodValueIndices.INDEX_FIBER) : values
                    .getIndividualTarget(FoodValueIndices.INDEX_FIBER);
                // Example: fiber target 30 and typed 250 store 220; typed 20 would go below zero
                // and is clamped to 0. displayWeightValue adds the fiber again when showing carbs.
                value = (value < fiber) ? 0d : value - fiber;
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // The BE row is redrawn on every focus loss, even when nothing was saved, so it always
            // reflects the stored carb target.
            super.onFocusChange(v, hasFocus);
            if (!hasFocus) {
                displayBeValue(viewIdCheckboxBe, viewIdEditTextBe, values);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws the carb row, then the BE row with its checkbox synced, because a carb
            // checkbox toggle also changes the BE row's default state.
            super.updateRow();
            updateCheckboxes = true;
            displayBeValue(viewIdCheckboxBe, viewIdEditTextBe, values);
            updateCheckboxes = false;
        }

    }

    /**
     * Internal listener for fiber.
     */
    private class FiberRowListener extends WeightRowListener {

        /**
         * Ids of the carb row, redrawn after fiber changes while carbs are shown including fiber.
         */
        private final int viewIdCheckboxCarb;
        private final int viewIdEditTextCarb;
        private final int viewIdUnitTextViewCarb;

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param viewIdCheckboxCarb
         *            the checkbox widget id of the carbs row
         * @param viewIdEditTextCarb
         *            the edit text widget id of the carbs row
         * @param viewIdUnitTextViewCarb
         *            the unit text view widget id of the carbs row
         * @param prefs
         *            the current preferences instance
         */
        FiberRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final int viewIdCheckboxCarb, final int viewIdEditTextCarb,
            final int viewIdUnitTextViewCarb, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
            this.viewIdCheckboxCarb = viewIdCheckboxCarb;
            this.viewIdEditTextCarb = viewIdEditTextCarb;
            this.viewIdUnitTextViewCarb = viewIdUnitTextViewCarb;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // The parent saves the fiber value first, so the carb redraw below already adds the
            // new fiber target.
            super.onFocusChange(v, hasFocus);
            // When carbs exclude fiber the carb display does not depend on fiber, so no redraw is
            // needed.
            if (isCarbsIncludeFiber && !hasFocus) {
                displayWeightValue(viewIdCheckboxCarb, viewIdEditTextCarb, viewIdUnitTextViewCarb, values, FoodValueIndices.INDEX_CARB);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // After a fiber checkbox toggle the fiber target can switch between default and
            // individual, which changes the carb value shown; the carb checkbox is resynced along
            // with it.
            super.updateRow();
            if (isCarbsIncludeFiber) {
                updateCheckboxes = true;
                displayWeightValue(viewIdCheckboxCarb, viewIdEditTextCarb, viewIdUnitTextViewCarb, values, FoodValueIndices.INDEX_CARB);
                updateCheckboxes = false;
            }
        }

    }

    /**
     * Internal listener for volume units.
     */
    private class VolumeRowListener extends AbstractChangeListener {

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        VolumeRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // Uses the generic number error text; -1 for empty input skips the unit conversion.
            double value = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_double);
            if (value >= 0) {
                // Convert from editable volume unit to milliliter (as this is stored internally)
                final VolumeUnit volUnit = VolumeUnit.getVolumeUnitForCode(((TextView)findViewById(viewIdUnitTextView)).getText().toString());
                // A label that matches no known volume unit code makes the input invalid and is
                // reported as a toast by the caller.
                if (volUnit == null) {
                    throw new IllegalArgumentException(getString(fieldNameTextId) + " " + getString(R.string.edit_error_volume_unit));
                }
                // Volumes are stored in milliliters; for example 2 typed while liters are shown
                // become 2000.
                value = UnitConverter.convertVolume(value, volUnit, VolumeUnit.MILLILITER);
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws with the volume unit chosen from prefsUnitSystem.
            displayVolumeValue(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, values, index);
        }

    }

    /**
     * Internal listener for energy units.
     */
    private class EnergyRowListener extends AbstractChangeListener {

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        EnergyRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // The energy unit is not read from the label but taken from the cached
            // prefsEnergyUnit, which displayEnergyValue also used to write that label.
            double value = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_double);
            if (value >= 0) {
                // Convert into Kcal (as the value is stored internally)
                value = UnitConverter.convertEnergy(value, prefsEnergyUnit, EnergyUnit.KCAL);
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws energy converted from kcal to prefsEnergyUnit.
            displayEnergyValue(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, values, index);
        }

    }

    /**
     * Internal listener for purine.
     */
    private class PurineRowListener extends AbstractChangeListener {

        /**
         * Id of the label whose text switches between purine and uric acid.
         */
        final int viewIdLabel;

        /**
         * Creates the listener.
         *
         * @param viewIdLabel
         *            the label widget id
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        PurineRowListener(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
            this.viewIdLabel = viewIdLabel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // Empty input gives -1, which the condition below lets through unchanged.
            double value = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_double);
            if (!(value < 0)) {
                final WeightUnit baseUnit = index.getDefaultWeightUnit();
                // The typed value is taken to be in the unit displayPurineValue chose and
                // converted to the base unit. In uric acid mode it is then scaled down. The unit is
                // recomputed here, not read from the unit text. It must be picked exactly as in
                // displayPurineValue, from the default target (scaled up in uric acid mode), or
                // input and display would use different units.
                final double purineTargetValue = (displayPurineValue) ? values.getDefaultTarget(index)
                    : PurineConverter.purineToUricAcid(values.getDefaultTarget(index));
                // The typed value is converted from the picked unit to the base unit; when weight
                // unit adjustment is off the picked unit is the base unit and no scaling happens.
                final double preferredWeight = UnitConverter.convertWeight(value, prefs.isAdjustWeightUnits(getActivity()) ?
                    UnitConverter.pickWeightUnit(purineTargetValue, baseUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem))
                    : baseUnit, baseUnit);
                // In uric acid mode the base-unit value is converted back to purine, because
                // purine is what is stored.
                return (displayPurineValue) ? preferredWeight : PurineConverter.uricAcidToPurine(preferredWeight);
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws label, value and unit using the same unit choice as the conversion above.
            displayPurineValue(viewIdLabel, viewIdCheckbox, viewIdEditText, viewIdUnitTextView, values, index);
        }

    }

    /**
     * Internal listener for weights.
     */
    private class WeightRowListener extends AbstractChangeListener {

        /**
         * Creates the listener.
         * 
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        WeightRowListener(final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // Weight rows report invalid numbers with the weight-specific error text.
            double value = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_weight);
            if (value >= 0) {
                // Convert from editable weight unit to unit used internally
                final WeightUnit weightUnit = WeightUnit.getWeightUnitForCode(((TextView)findViewById(viewIdUnitTextView)).getText().toString());
                // An unknown unit code becomes an IllegalArgumentException with the field name in
                // front, shown as a toast by onFocusChange.
                if (weightUnit == null) {
                    throw new IllegalArgumentException(getString(fieldNameTextId) + " " + getString(R.string.edit_error_weight_unit));
                }
                // Converts to the index's default weight unit, which is the unit the targets
                // object stores.
                value = UnitConverter.convertWeight(value, weightUnit, index.getDefaultWeightUnit());
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws value and unit; for carbs this includes the fiber addition when enabled.
            displayWeightValue(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, values, index);
        }

    }

    /**
     * Internal listener for sodium/salt units.
     */
    private class SodiumRowListener extends AbstractChangeListener {

        /**
         * Label switched between salt and sodium by displaySodiumValue.
         */
        private final int viewIdLabel;

        /**
         * Creates the listener.
         * 
         * @param viewIdLabel
         *            the text view used as label
         * @param viewIdCheckbox
         *            the checkbox widget id
         * @param viewIdEditText
         *            the edit text widget id
         * @param viewIdUnitTextView
         *            the unit text view widget id
         * @param fieldNameTextId
         *            the text id for the field name (to be used in error messages)
         * @param values
         *            the underlying object where the changed value will be persisted
         * @param index
         *            the index in the targets array
         * @param prefs
         *            the current preferences instance
         */
        SodiumRowListener(final int viewIdLabel, final int viewIdCheckbox, final int viewIdEditText, final int viewIdUnitTextView, final int fieldNameTextId,
            final IndividualDailyTargetsWithDefaults values, final FoodValueIndices index, final CcnfPreferences prefs) {
            super(viewIdCheckbox, viewIdEditText, viewIdUnitTextView, fieldNameTextId, values, index, prefs);
            this.viewIdLabel = viewIdLabel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected double getAndConvertValue() {
            // Same parsing and unit lookup as WeightRowListener, with a salt step added in
            // between.
            double value = getDoubleAndConvert(viewIdEditText, fieldNameTextId, R.string.edit_error_weight);
            if (value >= 0) {
                // Convert from editable weight unit to unit used internally
                final WeightUnit weightUnit = WeightUnit.getWeightUnitForCode(((TextView)findViewById(viewIdUnitTextView)).getText().toString());
                // An unknown unit code is reported exactly as for plain weight rows.
                if (weightUnit == null) {
                    throw new IllegalArgumentException(getString(fieldNameTextId) + " " + getString(R.string.edit_error_weight_unit));
                }
                // When salt is shown, the typed value first goes through saltToSodium and
                // then the weight conversion. This mirrors displaySodiumValue, which applies
                // sodiumToSalt to the stored value before display.
                if (prefs.isSalt(getActivity())) {
                    // The salt preference is read again on each input rather than cached, matching
                    // displaySodiumValue, which also reads it on each redraw.
                    value = SaltConverter.saltToSodium(value);
                }
                // The value, now as sodium but still in the shown unit, is converted to the stored
                // base unit.
                value = UnitConverter.convertWeight(value, weightUnit, index.getDefaultWeightUnit());
            }
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void updateRow() {
            // Redraws the label as well, since the salt preference may change what the row is
            // called.
            displaySodiumValue(viewIdLabel, viewIdCheckbox, viewIdEditText, viewIdUnitTextView, values, index);
        }

    }

    /**
     * Displays the carb unit (BE/KE) value.
     * 
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param indTargets
     *            the target values
     */
    private void displayBeValue(final int checkboxId, final int editTextId, final IndividualDailyTargetsWithDefaults indTargets) {
        // The value is computed from the carb target at each call; nothing about carb units is
        // stored separately.
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {
            final boolean usesDefault = indTargets.usesDefault(FoodValueIndices.INDEX_CARB);
            // The preference is taken from the activity's app context here, not from the
            // listener's prefs reference.
            final boolean carbUnitBase10 = activity.getAppContext().getPreferences().isCarbUnitBase10(getActivity());
            // Same factor as in BeRowListener, so input and display use one base.
            final double carbUnitFactor = (carbUnitBase10) ? 10.0 : 12.0;
            final double carbValue = (usesDefault) ? indTargets.getDefaultTarget(FoodValueIndices.INDEX_CARB) : indTargets
                .getIndividualTarget(FoodValueIndices.INDEX_CARB);
            // Example: carb target 240 shows 20 with base 12 and 24 with base 10. Fiber is not
            // added here, unlike the carb row.
            final double value = carbValue / carbUnitFactor;

            // The checkbox reflects whether the carb target uses its default, the same state as
            // the carb row's checkbox.
            if (updateCheckboxes) {
                final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
                checkbox.setChecked(usesDefault);
            }

            // The third argument is true here as in the weight rows; energy is the only row
            // formatted with false.
            final String text = DecimalUtils.format(value, 1, true);
            final TextView editText = (TextView)findViewById(editTextId);
            // The text is cleared and then appended instead of set directly; every display method
            // writes its edit text this way.
            editText.setText("");
            editText.append(text);
            // The field is editable only while an individual target is in use.
            editText.setEnabled(!usesDefault);
        }
    }

    /**
     * Displays an energy value.
     * 
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param unitTextViewId
     *            the id of the text view to display the unit for the row
     * @param indTargets
     *            the target values
     * @param index
     *            the index for the energy value
     */
    private void displayEnergyValue(final int checkboxId, final int editTextId, final int unitTextViewId, final IndividualDailyTargetsWithDefaults indTargets,
        final FoodValueIndices index) {
        // A null index fails here, before any target lookup.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // Defaults are shown when no individual target is set, so the field always shows the value
        // in effect.
        final boolean usesDefault = indTargets.usesDefault(index);
        final double value = (usesDefault) ? indTargets.getDefaultTarget(index) : indTargets.getIndividualTarget(index);

        if (updateCheckboxes) {
            final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
            checkbox.setChecked(usesDefault);
        }

        // Stored kcal are converted to the preferred unit before formatting.
        final double finalValue = UnitConverter.convertEnergy(value, EnergyUnit.KCAL, prefsEnergyUnit);
        // Energy is formatted with 0 as second argument and false as third, unlike the weight
        // rows.
        final String text = DecimalUtils.format(finalValue, 0, false);
        final TextView editText = (TextView)findViewById(editTextId);
        editText.setText("");
        editText.append(text);
        editText.setEnabled(!usesDefault);

        final TextView unitTextView = (TextView)findViewById(unitTextViewId);
        // The label shows prefsEnergyUnit, the same unit EnergyRowListener converts from.
        unitTextView.setText(prefsEnergyUnit.toString());
    }

    /**
     * Displays a purine value.
     *
     * @param labelId
     *            the id of the purine label
     * @param checkboxId
     *            the id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param unitTextViewId
     *            the id of the text view to display the unit for the row
     * @param indTargets
     *            the target values
     * @param index
     *            the index for the weight value
     */
    private void displayPurineValue(final int labelId, final int checkboxId, final int editTextId, final int unitTextViewId,
        final IndividualDailyTargetsWithDefaults indTargets, final FoodValueIndices index) {

        // The index check comes before the activity check, so a null index throws even while the
        // activity is finishing.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {

            final boolean usesDefault = indTargets.usesDefault(index);
            // The value in effect is the default when no individual target is set.
            double value = (usesDefault) ? indTargets.getDefaultTarget(index) : indTargets.getIndividualTarget(index);
            if (!displayPurineValue) {
                // scale up in case that a uric acid value needs to be displayed
                value = PurineConverter.purineToUricAcid(value);
            }
            // The unit is chosen from the default target, not from the value shown, so switching
            // between default and individual keeps the same unit; PurineRowListener repeats this
            // choice.
            final double purineTargetValue = (displayPurineValue ? indTargets.getDefaultTarget(index) : PurineConverter.purineToUricAcid(indTargets
                .getDefaultTarget(index)));

            if (updateCheckboxes) {
                final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
                checkbox.setChecked(usesDefault);
            }

            final TextView labelText = (TextView)findViewById(labelId);
            // The label is rewritten on every redraw to follow displayPurineValue.
            labelText.setText((displayPurineValue) ? R.string.display_text_purine : R.string.display_text_uricacid);

            final WeightUnit baseUnit = index.getDefaultWeightUnit();
            final boolean adjust = activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity());
            // Passed as the third argument of DecimalUtils.format below.
            final boolean optimizeWeightLangGroup = true; //always true for purine pref
            // With adjustment off, the base unit of the index is used.
            final WeightUnit weightUnit = (adjust) ? UnitConverter.pickWeightUnit(purineTargetValue, baseUnit, WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem))
                : baseUnit;

            // The converted value is formatted with 1 as the second argument.
            final double finalValue = UnitConverter.convertWeight(value, baseUnit, weightUnit);
            final String text = DecimalUtils.format(finalValue, 1, optimizeWeightLangGroup);
            final TextView editText = (TextView)findViewById(editTextId);
            editText.setText("");
            editText.append(text);
            editText.setEnabled(!usesDefault);

            final TextView unitTextView = (TextView)findViewById(unitTextViewId);
            // The unit label is written for display only; PurineRowListener recomputes the unit
            // instead of reading this text.
            unitTextView.setText(weightUnit.toString());
        }
    }

    /**
     * Displays a sodium/salt value.
     *
     * @param labelId
     *            the id of the label for the row
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param unitTextViewId
     *            the id of the text view to display the unit for the row
     * @param indTargets
     *            the target values
     * @param index
     *            the index for the sodium value
     */
    private void displaySodiumValue(final int labelId, final int checkboxId, final int editTextId, final int unitTextViewId,
        final IndividualDailyTargetsWithDefaults indTargets, final FoodValueIndices index) {

        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Preferences are read from the app context on each redraw, so a changed salt setting
            // shows on the next redraw.
            final CcnfPreferences prefs = activity.getAppContext().getPreferences();
            final boolean displaySalt = prefs.isSalt(getActivity());
            // Use sodium or salt
            final int sodiumLabelTextId = (displaySalt) ? R.string.display_text_salt : R.string.display_text_natrium;
            // The label is updated only if it exists in the layout.
            final TextView labelTextView = (TextView)findViewById(labelId);
            if (labelTextView != null) {
                labelTextView.setText(sodiumLabelTextId);
            }

            final boolean usesDefault = indTargets.usesDefault(index);
            // The value in effect is the stored sodium target, or its default.
            double value = (usesDefault) ? indTargets.getDefaultTarget(index) : indTargets.getIndividualTarget(index);
            // Salt mode converts the stored sodium to salt before unit conversion;
            // SodiumRowListener applies the inverse on input.
            if (displaySalt) {
                value = SaltConverter.sodiumToSalt(value);
            }
            if (updateCheckboxes) {
                final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
                checkbox.setChecked(usesDefault);
            }

            final WeightUnit baseUnit = index.getDefaultWeightUnit();
            final boolean adjust = prefs.isAdjustWeightUnits(getActivity());
            final boolean optimizeWeightLangGroup = true; //always true for natrium pref
            // With adjustment on, the unit is picked from the sodium default target, not the salt
            // value; with adjustment off, salt is shown in grams and sodium in the base unit.
            final WeightUnit weightUnit = (adjust) ? UnitConverter.pickWeightUnit(indTargets.getDefaultTarget(index), baseUnit,
                WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem)) : ((displaySalt) ? WeightUnit.GRAM : baseUnit);

            // The value, already salt in salt mode, is converted from the base unit to the chosen
            // unit.
            final double finalValue = UnitConverter.convertWeight(value, baseUnit, weightUnit);
            final String text = DecimalUtils.format(finalValue, 1, optimizeWeightLangGroup);
            final TextView editText = (TextView)findViewById(editTextId);
            editText.setText("");
            editText.append(text);
            editText.setEnabled(!usesDefault);

            final TextView unitTextView = (TextView)findViewById(unitTextViewId);
            // This label is what SodiumRowListener reads back to learn the input unit.
            unitTextView.setText(weightUnit.toString());
        }
    }

    /**
     * Displays a volume value.
     * 
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param unitTextViewId
     *            the id of the text view to display the unit for the row
     * @param indTargets
     *            the target values
     * @param index
     *            the index for the volume value
     */
    private void displayVolumeValue(final int checkboxId, final int editTextId, final int unitTextViewId, final IndividualDailyTargetsWithDefaults indTargets,
        final FoodValueIndices index) {
        // A null index fails before any lookup.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final boolean usesDefault = indTargets.usesDefault(index);
        // The value in effect is in milliliters, the unit stored.
        final double value = (usesDefault) ? indTargets.getDefaultTarget(index) : indTargets.getIndividualTarget(index);

        if (updateCheckboxes) {
            final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
            checkbox.setChecked(usesDefault);
        }

        final VolumeUnit baseUnit = VolumeUnit.MILLILITER;
        final VolumeUnit volumeUnit;
        // Each unit system shows one fixed volume unit; there is no adjustment by size as for
        // weights.
        switch (prefsUnitSystem) {
            case METRIC:
                volumeUnit = VolumeUnit.LITER;
                break;
            case IMPERIAL:
                volumeUnit = VolumeUnit.IM_FLUID_OUNCE;
                break;
            case US:
                volumeUnit = VolumeUnit.US_FLUID_OUNCE;
                break;
            default:
                // A unit system outside the three handled cases throws an error instead of showing
                // a value.
                throw new IncompatibleClassChangeError();
        }

        // Example: 2000 ml become 2 liters in the metric system.
        final double finalValue = UnitConverter.convertVolume(value, baseUnit, volumeUnit);
        final String text = DecimalUtils.format(finalValue, 1, true);
        final TextView editText = (TextView)findViewById(editTextId);
        editText.setText("");
        editText.append(text);
        editText.setEnabled(!usesDefault);

        final TextView unitTextView = (TextView)findViewById(unitTextViewId);
        // VolumeRowListener reads this label back to find the input unit.
        unitTextView.setText(volumeUnit.toString());
    }

    /**
     * Displays a weight value.
     * 
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param unitTextViewId
     *            the id of the text view to display the unit for the row
     * @param indTargets
     *            the target values
     * @param index
     *            the index for the weight value
     */
    private void displayWeightValue(final int checkboxId, final int editTextId, final int unitTextViewId, final IndividualDailyTargetsWithDefaults indTargets,
        final FoodValueIndices index) {

        // A null index fails before the activity check.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {

            final boolean usesDefault = indTargets.usesDefault(index);
            // The value in effect is the default when no individual target is set.
            double value = (usesDefault) ? indTargets.getDefaultTarget(index) : indTargets.getIndividualTarget(index);
            // Only the carb row adds fiber, and only when the preference says carbs include fiber.
            if (isCarbsIncludeFiber && FoodValueIndices.INDEX_CARB.equals(index)) {
                final double fiber = (indTargets.usesDefault(FoodValueIndices.INDEX_FIBER)) ? indTargets.getDefaultTarget(FoodValueIndices.INDEX_FIBER)
                    : indTargets.getIndividualTarget(FoodValueIndices.INDEX_FIBER);
                // Example: stored carbs 220 and fiber target 30 show as 250; CarbRowListener
                // subtracts the fiber again on input.
                value += fiber;
            }

            if (updateCheckboxes) {
                final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
                checkbox.setChecked(usesDefault);
            }

            // The index's default weight unit is the unit its targets are stored in.
            final WeightUnit baseUnit = index.getDefaultWeightUnit();
            final boolean adjust = activity.getAppContext().getPreferences().isAdjustWeightUnits(getActivity());
            final boolean optimizeWeightLangGroup = true; //always true
            // The unit is picked from the default target, not the shown value, so the unit stays
            // the same whether the default or an individual value is in effect.
            final WeightUnit weightUnit = (adjust) ? UnitConverter.pickWeightUnit(indTargets.getDefaultTarget(index), baseUnit,
                WeightUnit.getWeightUnitsForNutrient(prefsUnitSystem)) : baseUnit;

            // The value is converted from the base unit to the chosen unit before formatting.
            final double finalValue = UnitConverter.convertWeight(value, baseUnit, weightUnit);
            final String text = DecimalUtils.format(finalValue, 1, optimizeWeightLangGroup);
            final TextView editText = (TextView)findViewById(editTextId);
            editText.setText("");
            editText.append(text);
            editText.setEnabled(!usesDefault);

            final TextView unitTextView = (TextView)findViewById(unitTextViewId);
            // WeightRowListener parses this text back with getWeightUnitForCode to learn the input
            // unit.
            unitTextView.setText(weightUnit.toString());
        }
    }

    /**
     * Displays a WW points value.
     * 
     * @param checkboxId
     *            to id if the checkbox for the row
     * @param editTextId
     *            the id of the edit text for the row
     * @param indTargets
     *            the target values
     */
    private void displayWwPointsValue(final int checkboxId, final int editTextId, final IndividualDailyTargetsWithDefaults indTargets) {
        // The value in effect comes from the separate Ww accessors rather than an index.
        final boolean usesDefault = indTargets.usesDefaultWw();
        final double value = (usesDefault) ? indTargets.getDefaultTargetWw() : indTargets.getIndividualTargetWw();

        if (updateCheckboxes) {
            final CompoundButton checkbox = (CompoundButton)findViewById(checkboxId);
            checkbox.setChecked(usesDefault);
        }

        // The value is shown without unit conversion and has no unit label.
        final String text = DecimalUtils.format(value, 1, true);
        final TextView editText = (TextView)findViewById(editTextId);
        editText.setText("");
        editText.append(text);
        editText.setEnabled(!usesDefault);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAdMobUnitId() {
        // No ad unit id is supplied; supportsAds also returns false for this fragment.
        return null;
    }

    /**
     * Gets a double from the view and checks it.
     * 
     * @param viewId
     *            the edit text view id of the row
     * @param fieldNameTextId
     *            the text id for the field name (to be used in error messages)
     * @param errorTextId
     *            the text id for the error message
     * @return the double value, or -1 if the view is empty
     * @throws IllegalArgumentException
     *             if given value from the view is invalid
     */
    protected double getDoubleAndConvert(final int viewId, final int fieldNameTextId, final int errorTextId) {
        // The cast requires the row's edit field to be a LocalizedNumberDecimalEditText, which
        // provides the locale-aware parse below.
        final LocalizedNumberDecimalEditText editText = (LocalizedNumberDecimalEditText)findViewById(viewId);
        final Editable text = editText.getText();
        // Missing or blank text yields -1, the same value the code stores for "use default", and
        // callers skip any value below zero.
        if (text == null) {
            return -1;
        }
        // Whitespace-only input counts as empty.
        if (text.toString().trim().isEmpty()) {
            return -1;
        }
        double newValue;
        try {
            // A parse failure is rethrown as IllegalArgumentException with the field name and
            // error text, so callers catch a single type and show its message.
            newValue = editText.getTextAsDouble();
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException(getString(fieldNameTextId) + " " + getString(errorTextId), e);
        }
        // Negative numbers are rejected with the same message, so -1 from this method always means
        // empty input.
        if (newValue < 0) {
            throw new IllegalArgumentException(getString(fieldNameTextId) + " " + getString(errorTextId));
        }
        return newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataChanged() {
        // Called from onCreateView and, as an IDataChangeListener, whenever the activity reports
        // new data; it redraws every row from the activity's current targets.
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {
            final View fragmentView = getFragmentView();
            if (fragmentView != null) {
                final IndividualDailyTargetsWithDefaults values = activity.getTargets();
                if (values != null) {
                    // Listeners are removed first so the setChecked calls below do not run row
                    // listeners, which would save and overwrite targets during the redraw.
                    removeAllListeners();

                    // Raised so each display method also sets its checkbox to the row's default
                    // state.
                    updateCheckboxes = true;

                    // The training checkbox has no display method and is set directly.
                    final CompoundButton trainingCheckbox = (CompoundButton)fragmentView.findViewById(R.id.trainingCheckbox);
                    trainingCheckbox.setChecked(values.isIndividualTrainingFlag());

                    // The BE label and unit follow the carb unit base preference; the BE value
                    // itself is computed in displayBeValue.
                    if (activity.getAppContext().getPreferences().isCarbUnitBase10(activity)) {
                        ((TextView)fragmentView.findViewById(R.id.beLabel)).setText(R.string.display_text_ke);
                        ((TextView)fragmentView.findViewById(R.id.beUnitTextView)).setText(R.string.display_text_ke_unit);
                    } else {
                        ((TextView)fragmentView.findViewById(R.id.beLabel)).setText(R.string.display_text_be);
                        ((TextView)fragmentView.findViewById(R.id.beUnitTextView)).setText(R.string.display_text_be_unit);
                    }

                    // Every row is drawn here regardless of edition, including rows that
                    // addAllListeners leaves without listeners.
                    displayEnergyValue(R.id.energyCheckbox, R.id.energyEditText, R.id.energyUnitTextView, values, FoodValueIndices.INDEX_ENERGY);
                    displayPurineValue(R.id.purineLabel, R.id.purineCheckbox, R.id.purineEditText, R.id.purineUnitTextView, values, FoodValueIndices.INDEX_PURINE);
                    displayWeightValue(R.id.proteinCheckbox, R.id.proteinEditText, R.id.proteinUnitTextView, values, FoodValueIndices.INDEX_PROTEIN);
                    // Each display method reads the targets object directly, so the carb row gets
                    // the correct fiber addition even though fiber is drawn later.
                    displayWeightValue(R.id.carbCheckbox, R.id.carbEditText, R.id.carbUnitTextView, values, FoodValueIndices.INDEX_CARB);
                    displayWeightValue(R.id.sugarCheckbox, R.id.sugarEditText, R.id.sugarUnitTextView, values, FoodValueIndices.INDEX_SUGAR);
                    displayWeightValue(R.id.totalFatCheckbox, R.id.totalFatEditText, R.id.totalFatUnitTextView, values, FoodValueIndices.INDEX_FAT);
                    displayWeightValue(R.id.sfaCheckbox, R.id.sfaEditText, R.id.sfaUnitTextView, values, FoodValueIndices.INDEX_SFA);
                    displayWeightValue(R.id.mufaCheckbox, R.id.mufaEditText, R.id.mufaUnitTextView, values, FoodValueIndices.INDEX_MUFA);
                    displayWeightValue(R.id.pufaCheckbox, R.id.pufaEditText, R.id.pufaUnitTextView, values, FoodValueIndices.INDEX_PUFA);
                    displayWeightValue(R.id.cholesterolCheckbox, R.id.cholesterolEditText, R.id.cholesterolUnitTextView, values, FoodValueIndices.INDEX_CHOLESTEROL);
                    displayWeightValue(R.id.fiberCheckbox, R.id.fiberEditText, R.id.fiberUnitTextView, values, FoodValueIndices.INDEX_FIBER);
                    displaySodiumValue(R.id.natriumLabel, R.id.natriumCheckbox, R.id.natriumEditText, R.id.natriumUnitTextView, values, FoodValueIndices.INDEX_NATRIUM);
                    displayVolumeValue(R.id.waterCheckbox, R.id.waterEditText, R.id.waterUnitTextView, values, FoodValueIndices.INDEX_WATER);
                    // The points row is drawn in every edition, though it gets listeners only in
                    // the full edition.
                    displayWwPointsValue(R.id.wwPointsCheckbox, R.id.wwPointsEditText, values);
                    displayBeValue(R.id.beCheckbox, R.id.beEditText, values);
                    displayWeightValue(R.id.alcoholCheckbox, R.id.alcoholEditText, R.id.alcoholUnitTextView, values, FoodValueIndices.INDEX_ALCOHOL);
                    displayWeightValue(R.id.potassiumCheckbox, R.id.potassiumEditText, R.id.potassiumUnitTextView, values, FoodValueIndices.INDEX_POTASSIUM);
                    displayWeightValue(R.id.calciumCheckbox, R.id.calciumEditText, R.id.calciumUnitTextView, values, FoodValueIndices.INDEX_CALCIUM);
                    displayWeightValue(R.id.magnesiumCheckbox, R.id.magnesiumEditText, R.id.magnesiumUnitTextView, values, FoodValueIndices.INDEX_MAGNESIUM);
                    displayWeightValue(R.id.phosphorCheckbox, R.id.phosphorEditText, R.id.phosphorUnitTextView, values, FoodValueIndices.INDEX_PHOSPHOR);
                    displayWeightValue(R.id.chlorineCheckbox, R.id.chlorineEditText, R.id.chlorineUnitTextView, values, FoodValueIndices.INDEX_CHLORINE);
                    displayWeightValue(R.id.ironCheckbox, R.id.ironEditText, R.id.ironUnitTextView, values, FoodValueIndices.INDEX_IRON);
                    displayWeightValue(R.id.zincCheckbox, R.id.zincEditText, R.id.zincUnitTextView, values, FoodValueIndices.INDEX_ZINC);
                    displayWeightValue(R.id.iodineCheckbox, R.id.iodineEditText, R.id.iodineUnitTextView, values, FoodValueIndices.INDEX_IODINE);
                    displayWeightValue(R.id.vitaminACheckbox, R.id.vitaminAEditText, R.id.vitaminAUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_A);
                    displayWeightValue(R.id.vitaminDCheckbox, R.id.vitaminDEditText, R.id.vitaminDUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_D);
                    displayWeightValue(R.id.vitaminECheckbox, R.id.vitaminEEditText, R.id.vitaminEUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_E);
                    displayWeightValue(R.id.folicAcidCheckbox, R.id.folicAcidEditText, R.id.folicAcidUnitTextView, values, FoodValueIndices.INDEX_FOLIC_ACID);
                    displayWeightValue(R.id.vitaminB1Checkbox, R.id.vitaminB1EditText, R.id.vitaminB1UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B1);
                    displayWeightValue(R.id.vitaminB2Checkbox, R.id.vitaminB2EditText, R.id.vitaminB2UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B2);
                    displayWeightValue(R.id.vitaminB3Checkbox, R.id.vitaminB3EditText, R.id.vitaminB3UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B3);
                    displayWeightValue(R.id.vitaminB5Checkbox, R.id.vitaminB5EditText, R.id.vitaminB5UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B5);
                    displayWeightValue(R.id.vitaminB6Checkbox, R.id.vitaminB6EditText, R.id.vitaminB6UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B6);
                    displayWeightValue(R.id.vitaminB12Checkbox, R.id.vitaminB12EditText, R.id.vitaminB12UnitTextView, values, FoodValueIndices.INDEX_VITAMIN_B12);
                    displayWeightValue(R.id.vitaminCCheckbox, R.id.vitaminCEditText, R.id.vitaminCUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_C);
                    displayWeightValue(R.id.vitaminKCheckbox, R.id.vitaminKEditText, R.id.vitaminKUnitTextView, values, FoodValueIndices.INDEX_VITAMIN_K);
                    displayWeightValue(R.id.oxalicAcidCheckbox, R.id.oxalicAcidEditText, R.id.oxalicAcidUnitTextView, values, FoodValueIndices.INDEX_OXALIC_ACID);

                    // Trailing rows are hidden again after the redraw.
                    final TableLayout table = (TableLayout)fragmentView.findViewById(R.id.nutritionTable);
                    NutritionLabelArranger.getInstance().hideTrailingRows(table);

                    // Listeners are attached only after all values and checkboxes are set, so the
                    // redraw triggers no saves.
                    addAllListeners(values, activity.getAppContext().getEdition(), activity.getAppContext().getPreferences());
                    // Lowered so later redraws started by user clicks leave checkboxes alone
                    // unless a listener raises the flag itself.
                    updateCheckboxes = false;
                }
            }
        }
    }

    /**
     * Removes all event listeners to avoid side effects.
     */
    private void removeAllListeners() {
        // Without a view there is nothing to detach.
        final View fragmentView = getFragmentView();
        if (fragmentView == null) {
            return;
        }

        ((CompoundButton)fragmentView.findViewById(R.id.trainingCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.energyCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.purineCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.proteinCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.carbCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.sugarCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.totalFatCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.sfaCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.mufaCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.pufaCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.cholesterolCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.fiberCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.natriumCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.waterCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.wwPointsCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.beCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.alcoholCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.potassiumCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.phosphorCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.chlorineCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.calciumCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.ironCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.iodineCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.magnesiumCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.zincCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminACheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminDCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminECheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.folicAcidCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB1Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB2Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB3Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB5Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB6Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminB12Checkbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminCCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.vitaminKCheckbox)).setOnCheckedChangeListener(null);
        ((CompoundButton)fragmentView.findViewById(R.id.oxalicAcidCheckbox)).setOnCheckedChangeListener(null);

        // Focus listeners are cleared for every edit field, including rows whose listener was
        // never attached in the current edition.
        fragmentView.findViewById(R.id.energyEditText).setOnFocusChangeListener(null);

        fragmentView.findViewById(R.id.purineEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.proteinEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.carbEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.sugarEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.totalFatEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.sfaEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.mufaEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.pufaEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.cholesterolEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.fiberEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.natriumEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.waterEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.wwPointsEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.beEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.alcoholEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.potassiumEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.phosphorEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.chlorineEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.calciumEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.ironEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.iodineEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.magnesiumEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.zincEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminAEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminDEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminEEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.folicAcidEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB1EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB2EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB3EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB5EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB6EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminB12EditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminCEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.vitaminKEditText).setOnFocusChangeListener(null);
        fragmentView.findViewById(R.id.oxalicAcidEditText).setOnFocusChangeListener(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean supportsAds() {
        // Together with getAdMobUnitId returning null, this fragment shows no ads.
        return false;
    }

    /**
     * Calls the focus change listener of the given view so that edited values are saved.
     */
    private void callFocusListener(final int viewIdEditText) {
        // Used by transferEditedValuesValues to save text still in an edit field that never lost
        // focus.
        final View fragmentView = getFragmentView();
        if (fragmentView != null) {
            final View view = fragmentView.findViewById(viewIdEditText);
            if (view != null) {
                final OnFocusChangeListener focusListener = view.getOnFocusChangeListener();
                if (focusListener != null) {
                    // The listener is called with hasFocus false, which runs the same save path as
                    // a real focus loss; rows without a listener are skipped.
                    focusListener.onFocusChange(view, false);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without a live activity no view is created and null is returned.
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null && !activity.isFinishing()) {
            devLog("IndividualDailyTargetsPrefsFragment", "onCreateView");
            // The fragment registers for data changes and for the transfer event that onStop
            // fires.
            activity.addDataChangeListener(this);
            activity.addTransferValuesListener(this);

            // The preferences are cached before any drawing because the display methods and
            // listeners read these fields.
            final CcnfPreferences prefs = activity.getAppContext().getPreferences();
            prefsEnergyUnit = prefs.getEnergyUnit(activity);
            prefsUnitSystem = prefs.getUnitSystem(activity);
            isCarbsIncludeFiber = prefs.isCarbsIncludeFiber(activity);
            displayPurineValue = prefs.isPurine(activity);

            // The view is stored with setFragmentView before dataChanged, which reads it through
            // getFragmentView.
            final View fragmentView = inflater.inflate(R.layout.inddailytargets_prefs_fragment, container, false);
            setFragmentView(fragmentView);

            final TableLayout table = (TableLayout)fragmentView.findViewById(R.id.nutritionTable);
            // Rows are arranged, then adjusted for the edition, then trailing rows are hidden;
            // dataChanged hides trailing rows again after each redraw.
            NutritionLabelArranger.getInstance().arrangeRows(table);

            final ICcnfAppContext appContext = activity.getAppContext();
            NutritionLabelArranger.getInstance().applyEdition(appContext.getEdition(), table);
            NutritionLabelArranger.getInstance().hideTrailingRows(table);

            // The oxalic acid row is shown or hidden by its own preference; its values and
            // listener are handled like other rows.
            final View oxalicAcidRow = findViewById(R.id.oxalicAcidRow);
            if (oxalicAcidRow != null) {
                oxalicAcidRow.setVisibility((!prefs.isOxalicAcidFeatureEnabled(activity)) ? View.GONE : View.VISIBLE);
            }
            // Fills every row and attaches the listeners; it must run after the preference fields
            // above are set.
            dataChanged();
            return fragmentView;
        }
        // Returned when the activity is missing or finishing.
        return null;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        // Before stopping, the activity is asked to fire its transfer event; this fragment
        // registered with addTransferValuesListener in onCreateView, and its
        // transferEditedValuesValues saves fields still being edited.
        final IndividualDailyTargetsPrefsActivity activity = (IndividualDailyTargetsPrefsActivity)getActivity();
        if (activity != null) {
            // This runs before super.onStop, while the view and its listeners are still in place.
            activity.fireTransferValuesEvent();
        }
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void transferEditedValuesValues() {
        // Each edit field replays a focus loss so its listener saves the text. Fields whose
        // checkbox is checked, or that have no listener in this edition, save nothing.
        callFocusListener(R.id.energyEditText);

        callFocusListener(R.id.purineEditText);
        callFocusListener(R.id.proteinEditText);
        // Carbs are replayed before fiber, so a pending carb entry has the fiber target subtracted
        // that was stored before any pending fiber entry is saved.
        callFocusListener(R.id.carbEditText);
        callFocusListener(R.id.sugarEditText);
        callFocusListener(R.id.totalFatEditText);
        callFocusListener(R.id.sfaEditText);
        callFocusListener(R.id.mufaEditText);
        callFocusListener(R.id.pufaEditText);
        callFocusListener(R.id.cholesterolEditText);
        callFocusListener(R.id.fiberEditText);
        callFocusListener(R.id.natriumEditText);
        callFocusListener(R.id.waterEditText);
        callFocusListener(R.id.wwPointsEditText);
        // BE is replayed after carbs; the carb replay has already rewritten the BE text from the
        // new carb target, so when the BE row is editable the carb target is saved again from that
        // BE text times the factor.
        callFocusListener(R.id.beEditText);
        callFocusListener(R.id.alcoholEditText);
        callFocusListener(R.id.potassiumEditText);
        callFocusListener(R.id.phosphorEditText);
        callFocusListener(R.id.chlorineEditText);
        callFocusListener(R.id.calciumEditText);
        callFocusListener(R.id.ironEditText);
        callFocusListener(R.id.iodineEditText);
        callFocusListener(R.id.magnesiumEditText);
        callFocusListener(R.id.zincEditText);
        callFocusListener(R.id.vitaminAEditText);
        callFocusListener(R.id.vitaminDEditText);
        callFocusListener(R.id.vitaminEEditText);
        callFocusListener(R.id.folicAcidEditText);
        callFocusListener(R.id.vitaminB1EditText);
        callFocusListener(R.id.vitaminB2EditText);
        callFocusListener(R.id.vitaminB3EditText);
        callFocusListener(R.id.vitaminB5EditText);
        callFocusListener(R.id.vitaminB6EditText);
        callFocusListener(R.id.vitaminB12EditText);
        callFocusListener(R.id.vitaminCEditText);
        callFocusListener(R.id.vitaminKEditText);
        callFocusListener(R.id.oxalicAcidEditText);
    }

}
