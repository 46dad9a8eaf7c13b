/*
 * Express training form. It shows the name, note, energy, meal and date of the activity's Training
 * and writes the entered energy back when confirmed. onLoadingChanged renders the fields; when no
 * individual energy is stored, it calculates one from the sport. onTrainingChosen converts the
 * entered energy into kcal and stores it both as the individual kcal and as a rounded duration in
 * minutes. It also moves the date to the selected meal when meals apply to trainings, and it
 * throws any collected error only after those updates.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

import app.dataload.TrainingEnergyCalculator;
import app.dataload.UnitConverter;

public class AddExpressTrainingFragment extends AddTrainingFragment {

    private AddExpressTrainingActivity getExpressActivity() {
        return (AddExpressTrainingActivity) getActivity();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.add_express_training_fragment;
    }

    @Override
    public void onLoadingChanged(final boolean loading) {
        // Rendering is skipped until the view exists and once the activity is gone or finishing.
        if (getFragmentView() == null) {
            return;
        }
        final AddExpressTrainingActivity addActivity = getExpressActivity();
        if (addActivity == null || addActivity.isFinishing()) {
            return;
        }

        // The meal adapter is created lazily on the first render.
        if (mealAdapter == null) {
            initMealAdapter(true);
        }

        final Training training = addActivity.getTraining2();
        final Sport sport = training.getSport();

        // Name
        final String sportName;
        if (sport == null) {
            sportName = getString(R.string.display_unknown_food_name);
        } else {
            sportName = sport.getName();
        }

        // individual calories
        double individualKcal = training.getIndividualKcal();
        final long sportId = training.getSportId();
        // A negative individual value means none is stored, and it is calculated only when there
        // is a positive sport id. It is first set to -1, so a failed calculation passes -1 on to
        // bindEnergy.
        if (individualKcal < 0 && sportId > 0) {
            individualKcal = -1;
            try {
                // getCurrentWeightKg holds whatever the activity derived, which may be an
                // energy-per-hour value rather than a weight.
                individualKcal =
                        TrainingEnergyCalculator.calculateSportKcal(sport, training.getDuration(), addActivity.getCurrentWeightKg(),
                                addActivity.getAppContext().getPreferences().isConsiderBasicEnergyNeeds4Trainings(addActivity));
            } catch (final IllegalArgumentException e) {
                // could not calculate, keep -1
            }
        }

        bindName(R.id.nameTextView, sportName);
        bindNote(R.id.noteTextView, training.getComment());
        bindEnergy(R.id.energyEditText, R.id.energyUnitTextView, individualKcal);
        bindMeal(R.id.mealRow, R.id.mealSpinner, training);
        bindDateButton(R.id.dateButton, training.getDate());
    }

    @Override
    protected void setupPickers() {
        // no details, empty
    }

    @Override
    protected void bindEnergy(final int energyEditTextViewId, final int energyUnitTextViewId, final double energyKcal) {
        super.bindEnergy(energyEditTextViewId, energyUnitTextViewId, energyKcal);

        // select the text after setting it
        final TextView energyTextView = findViewById(energyEditTextViewId);
        if (energyTextView instanceof EditText) {
            final EditText editText = (EditText) energyTextView;
            // The prefilled value is selected so that typing replaces it rather than appending to
            // it.
            editText.selectAll();
        }
    }

    @Override
    public void onTrainingChosen(final Training training) {
        final AddExpressTrainingActivity addActivity = getExpressActivity();
        if (addActivity == null || addActivity.isFinishing()) {
            return;
        }
        if (training == null) {
            throw new IllegalArgumentException("training was null");
        }

        if (getFragmentView() == null) {
            return;
        }

        // Energie setzen
        IllegalArgumentException error = null;
        double kcal = 0;
        try {
            // If reading or converting fails, the error is stored and kcal stays 0, so the steps
            // below still run.
            kcal = UnitConverter.convertEnergy(
                    readPositiveDouble(R.id.energyEditText, R.string.display_text_energy),
                    addActivity.getAppContext().getPreferences().getEnergyUnit(addActivity),
                    EnergyUnit.KCAL);
        } catch (final IllegalArgumentException e) {
            error = e;
        }
        // Rounds half up by truncation. For example, 123.6 kcal gives 124 and 123.4 gives 123;
        // after an input error the duration is 0.
        final int durationInMinutes = (int) (0.5 + kcal);
        try {
            // If either setter rejects the value, the parse error is replaced by the generic
            // express energy message.
            training.setDuration(durationInMinutes);
            training.setIndividualKcal(kcal);
        } catch (final IllegalArgumentException ile) {
            // overwrite any previous error
            error = new IllegalArgumentException(getString(R.string.express_input_error_energy));
        }

        final Spinner mealSpinner = findViewById(R.id.mealSpinner);

        if (mealSpinner != null) {
            final Meal meal = (Meal) mealSpinner.getSelectedItem();
            final MealConfig config = addActivity.getAppContext().getPreferences().getMealConfig(addActivity);
            // The date is shifted only when a meal is selected, meal presets are not OFF, and the
            // meal config applies to trainings.
            if (meal != null && !MealPresets.OFF.equals(config.getPreset())
                    && config.isApplyToTrainings()) {
                training.setDate(meal.adjustDateForMeal(training.getDate()));
            }
        }

        // Runs even when there is an error, so the training's change date is updated before any
        // exception is thrown.
        touchChangeDate(training);

        if (error != null) {
            // The error is thrown last, so the meal date adjustment has already been applied.
            throw error;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        devLog("AddExpressTrainingFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
