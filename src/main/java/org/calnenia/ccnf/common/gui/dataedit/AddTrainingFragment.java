/*
 * Edits a training in a form: sport name, duration in minutes, distance, burned energy, meal, date
 * and note. The host AddTrainingActivity supplies the training and its events; the fragment joins
 * its load, training and date listeners in onResume and leaves them in onPause. Each load runs
 * onLoadingChanged, which fills the fields from the training. onTrainingChosen later reads the
 * fields back into the same training, keeping the first invalid value and throwing it after all
 * fields were read. Energy is kept in kcal and shown in the unit of the preferences.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import activity.MealResolver;
import app.dataload.DecimalUtils;
import app.dataload.TrainingEnergyCalculator;
import app.dataload.UnitConverter;
import app.ui.callbacks.TrainingListener;
import datetime.LoadingListener;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.NumberParserUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.data.Training;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

/**
 * The form of a training in AddTrainingActivity and its subclasses: the sport, the duration in
 * minutes, the distance, the burned energy, the meal, the date and the note. It shows the training
 * whenever the activity reports a load, and writes the entered values into the training when the
 * activity asks for them (TrainingListener).
 */
public class AddTrainingFragment extends AbstractCalneNiaFragment
        implements LoadingListener, TrainingListener, AddTrainingActivity.DateListener {

    /**
     * Built once, on the first load, from the meals of the preferences at that time; while it is
     * null, bindMeal hides the meal row.
     */
    protected ArrayAdapter<Meal> mealAdapter;

    /**
     * Null while the fragment is not attached, so every caller checks it.
     */
    private AddTrainingActivity getTrainingActivity() {
        return (AddTrainingActivity) getActivity();
    }

    /**
     * The layout must hold the ids looked up below. A view it lacks is skipped, since each lookup
     * is checked for null.
     */
    protected int getLayoutResId() {
        return R.layout.add_training_fragment;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);
        // The view is stored first, as setupPickers already looks up views by id.
        setFragmentView(view);
        setupPickers();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final AddTrainingActivity activity = getTrainingActivity();
        // A finishing activity is not joined, so no callbacks arrive while it closes.
        if (activity != null && !activity.isFinishing()) {
            activity.setDateListener(this);
            activity.addTrainingListener(this);
            // the last load event is replayed, so the training shows at once when it is loaded
            activity.addBooleanListener(this);
        }
    }

    @Override
    public void onPause() {
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity != null) {
            // Removal mirrors onResume, so a paused fragment gets no load, training or date calls.
            activity.removeBooleanListener(this);
            activity.removeTrainingListener(this);
            activity.setDateListener(null);
        }
        super.onPause();
    }

    /**
     * The duration field takes whole minutes.
     */
    protected void setupPickers() {
        final TextView durationView = findViewById(R.id.durationEditText);
        if (durationView != null) {
            durationView.setHint("0");
        }
    }

    @Override
    public void onLoadingChanged(final boolean loading) {
        // A load reported before onCreateView has no fields to fill.
        if (getFragmentView() == null) {
            return;
        }
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Later loads reuse this adapter, so here the meal list is read from the preferences only
        // once.
        if (mealAdapter == null) {
            initMealAdapter(true);
        }
        final Training training = activity.getTraining2();
        final Sport sport = training.getSport();
        // A training without a sport shows the unknown-name text.
        bindName(R.id.nameTextView, sport == null ? getString(R.string.display_unknown_food_name) : sport.getName());
        bindNote(R.id.noteTextView, training.getComment());

        final TextView durationView = findViewById(R.id.durationEditText);
        if (durationView != null) {
            // A duration of zero or less leaves the field empty, so its hint 0 shows.
            durationView.setText(training.getDuration() > 0 ? String.valueOf(training.getDuration()) : "");
        }
        final View distanceRow = findViewById(R.id.distanceRow);
        if (distanceRow != null) {
            // The distance row shows only for sports that display a training distance;
            // onTrainingChosen reads the distance only from a visible row.
            final boolean showDistance = sport != null && sport.isDisplayTrainingDistance();
            distanceRow.setVisibility(showDistance ? View.VISIBLE : View.GONE);
            final TextView distanceView = findViewById(R.id.distanceEditText);
            if (distanceView != null) {
                distanceView.setText(training.getDistance() > 0.0 ? DecimalUtils.format(training.getDistance(), 2, true) : "");
            }
        }

        // The field shows the energy from calculateKcal, which onTrainingChosen recomputes later
        // to tell an edited value from a shown one.
        bindEnergy(R.id.energyEditText, R.id.energyUnitTextView, calculateKcal(activity, training));
        bindMeal(R.id.mealRow, R.id.mealSpinner, training);
        bindDateButton(R.id.dateButton, training.getDate());
    }

    /**
     * The energy entered for the training, else the energy of its sport for its duration and the
     * body weight of the day; -1 when neither is known.
     */
    private double calculateKcal(final AddTrainingActivity activity, final Training training) {
        // Any value of zero or more entered for the training wins, so 0 shows as a real 0; -1
        // marks that none was entered.
        if (training.getIndividualKcal() >= 0) {
            return training.getIndividualKcal();
        }
        final Sport sport = training.getSport();
        // Without a sport or a positive duration there is nothing to calculate, and -1 leaves the
        // energy field empty.
        if (sport == null || training.getDuration() <= 0) {
            return -1;
        }
        try {
            // Uses the activity's current body weight and the preference on basic energy needs. An
            // IllegalArgumentException from the calculation also gives -1.
            return TrainingEnergyCalculator.calculateSportKcal(sport, training.getDuration(), activity.getCurrentWeightKg(),
                    activity.getAppContext().getPreferences().isConsiderBasicEnergyNeeds4Trainings(activity));
        } catch (final IllegalArgumentException e) {
            return -1;
        }
    }

    @Override
    public void onTrainingChosen(final Training training) {
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A null training is rejected only while the activity is alive, since the activity check
        // comes first.
        if (training == null) {
            throw new IllegalArgumentException("training was null");
        }
        // Without views, the training is left unchanged.
        if (getFragmentView() == null) {
            return;
        }
        // Holds the first error only. The remaining fields are still written, and the error is
        // thrown at the end.
        IllegalArgumentException error = null;
        final EnergyUnit energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
        // Computed before the duration is read back, so it equals the text bindEnergy showed at
        // the last load of this training. Only a differing text counts as an edit. With 250 kcal
        // calculated and 250 still in the field, the individual energy is not touched.
        final double calculatedKcal = calculateKcal(activity, training);
        final String calculatedText = calculatedKcal < 0 ? ""
                : DecimalUtils.format(UnitConverter.convertEnergy(calculatedKcal, EnergyUnit.KCAL, energyUnit), 0, true);
        final TextView durationView = findViewById(R.id.durationEditText);
        if (durationView != null) {
            try {
                final String text = durationView.getText().toString().trim();
                // An empty field means 0. Text that fails to parse leaves the old duration and
                // records an error.
                training.setDuration(text.isEmpty() ? 0 : NumberParserUtil.parseIntString(text));
            } catch (final IllegalArgumentException e) {
                error = new IllegalArgumentException(getString(R.string.add_training_invalid_duration));
            }
        }
        final View distanceRow = findViewById(R.id.distanceRow);
        // A hidden distance row leaves the training's distance as it was.
        if (distanceRow != null && distanceRow.getVisibility() == View.VISIBLE) {
            try {
                final TextView distanceView = findViewById(R.id.distanceEditText);
                // An empty field means no distance, 0.0, which readPositiveDouble would reject.
                final boolean noDistance = distanceView == null || distanceView.getText().toString().trim().isEmpty();
                training.setDistance(noDistance ? 0.0 : readPositiveDouble(R.id.distanceEditText, R.string.add_training_distance));
            } catch (final IllegalArgumentException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        final TextView energyView = findViewById(R.id.energyEditText);
        if (energyView != null) {
            final String text = energyView.getText().toString().trim();
            if (!text.equals(calculatedText)) {
                try {
                    // An empty field clears the individual energy to -1, so the sport's
                    // calculation applies again. Negative, NaN or infinite numbers are rejected.
                    final double value = text.isEmpty() ? -1 : NumberParserUtil.parseDoubleString(text);
                    if (!text.isEmpty() && (value < 0.0 || Double.isNaN(value) || Double.isInfinite(value))) {
                        throw new IllegalArgumentException();
                    }
                    // Converted from the unit shown back to kcal, the unit calculateKcal reads it
                    // in.
                    training.setIndividualKcal(value < 0 ? -1 : UnitConverter.convertEnergy(value, energyUnit, EnergyUnit.KCAL));
                } catch (final IllegalArgumentException e) {
                    if (error == null) {
                        // The message names the energy unit of the preferences.
                        error = new IllegalArgumentException(getString(R.string.add_training_error_invalid_value, energyUnit.toString()));
                    }
                }
            }
        }
        final Spinner mealSpinner = findViewById(R.id.mealSpinner);
        if (mealSpinner != null && mealSpinner.getVisibility() == View.VISIBLE) {
            final Meal meal = (Meal) mealSpinner.getSelectedItem();
            final MealConfig config = activity.getAppContext().getPreferences().getMealConfig(activity);
            // The preset and the trainings flag are checked again here. The training date goes
            // through the chosen meal's adjustDateForMeal only when meals apply to trainings.
            if (meal != null && !MealPresets.OFF.equals(config.getPreset()) && config.isApplyToTrainings()) {
                training.setDate(meal.adjustDateForMeal(training.getDate()));
            }
        }
        // Runs before the error is thrown, so even a form with an invalid field marks the training
        // as changed.
        touchChangeDate(training);
        if (error != null) {
            throw error;
        }
    }

    /**
     * Marks the training as changed now.
     */
    protected void touchChangeDate(final Training training) {
        training.setChangeDate(new DateNoMilliseconds());
    }

    @Override
    public Date getSelectedDate() {
        // Without an activity, the current date and time is returned.
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity == null) {
            return new Date();
        }
        return activity.getTraining2().getDate().toDate();
    }

    /**
     * Moves the training to the chosen day and keeps its time of day.
     */
    @Override
    public void onDateSelected(final Date selectedDate) {
        final AddTrainingActivity activity = getTrainingActivity();
        // A null selection is ignored.
        if (activity == null || activity.isFinishing() || selectedDate == null) {
            return;
        }
        final Training training = activity.getTraining2();
        training.setDate(DateUtil.adjustDateForTime(new DateNoMilliseconds(selectedDate), training.getDate()));
        // Only the date button is refreshed; the meal spinner keeps its selection until the next
        // load.
        bindDateButton(R.id.dateButton, training.getDate());
    }

    protected void initMealAdapter(final boolean forTrainings) {
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The adapter takes the meals as an array in preference order. bindMeal finds an entry
        // again with getPosition, which compares by equals.
        final List<Meal> meals = activity.getAppContext().getPreferences().getMealConfig(activity).getMeals();
        mealAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, meals.toArray(new Meal[0]));
        mealAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner mealSpinner = findViewById(R.id.mealSpinner);
        if (mealSpinner != null) {
            // The adapter stays stored even without a spinner, so bindMeal can still show the meal
            // row.
            mealSpinner.setAdapter(mealAdapter);
        }
    }

    protected void bindName(final int nameTextViewId, final String name) {
        final TextView textView = findViewById(nameTextViewId);
        if (textView != null) {
            textView.setText(name);
        }
    }

    protected void bindNote(final int noteTextViewId, final String note) {
        final TextView textView = findViewById(noteTextViewId);
        if (textView != null) {
            // Each line separator becomes a space and the ends are trimmed. A two-line note of
            // 'run' and '5 km ' shows as 'run 5 km'.
            textView.setText(note == null ? "" : note.replace(System.lineSeparator(), " ").trim());
        }
    }

    /**
     * Shows the energy in the unit of the preferences; a negative energy leaves the field empty.
     */
    protected void bindEnergy(final int energyEditTextViewId, final int energyUnitTextViewId, final double energyKcal) {
        final AddTrainingActivity activity = getTrainingActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EnergyUnit energyUnit = activity.getAppContext().getPreferences().getEnergyUnit(activity);
        final TextView energyView = findViewById(energyEditTextViewId);
        if (energyView != null) {
            // The text is formatted exactly as calculatedText in onTrainingChosen, which compares
            // the two to spot an edit.
            energyView.setText(energyKcal < 0 ? ""
                    : DecimalUtils.format(UnitConverter.convertEnergy(energyKcal, EnergyUnit.KCAL, energyUnit), 0, true));
        }
        final TextView unitView = findViewById(energyUnitTextViewId);
        if (unitView != null) {
            // The unit label follows the preference as well, so it matches the unit
            // onTrainingChosen parses in.
            unitView.setText(energyUnit.toString());
        }
    }

    /**
     * Shows the meal row unless meal presets are off or don't apply to trainings, with the meal of
     * the training's time selected.
     */
    protected void bindMeal(final int mealRowId, final int mealSpinnerId, final Training training) {
        final AddTrainingActivity activity = getTrainingActivity();
        final View mealRow = findViewById(mealRowId);
        if (activity == null || activity.isFinishing() || mealRow == null) {
            return;
        }
        final CcnfPreferences prefs = activity.getAppContext().getPreferences();
        final MealConfig config = prefs.getMealConfig(activity);
        // The row is also hidden while no meal adapter exists.
        if (MealPresets.OFF.equals(config.getPreset()) || !config.isApplyToTrainings() || mealAdapter == null) {
            mealRow.setVisibility(View.GONE);
            return;
        }
        mealRow.setVisibility(View.VISIBLE);
        // The meal is worked out from the training's date, not from an earlier selection. A meal
        // the adapter lacks gives index -1 and leaves the spinner as it was.
        final Meal meal = MealResolver.resolveMeal(activity, prefs, training.getDate());
        if (meal != null) {
            final int mealIndex = mealAdapter.getPosition(meal);
            final Spinner mealSpinner = findViewById(mealSpinnerId);
            if (mealIndex >= 0 && mealSpinner != null) {
                mealSpinner.setSelection(mealIndex);
            }
        }
    }

    protected void bindDateButton(final int dateButtonId, final DateNoMilliseconds date) {
        final AddTrainingActivity activity = getTrainingActivity();
        final TextView dateButton = findViewById(dateButtonId);
        // Without a date, the button keeps its previous text.
        if (activity == null || dateButton == null || date == null) {
            return;
        }
        dateButton.setText(DateFormatUtil.formatDateVerbose(activity, new ShortDateWithDayOfWeekFormat(activity), date));
    }

    /**
     * Reads a number of at least zero from the field. An empty field or anything else throws an
     * IllegalArgumentException whose message names the field.
     */
    protected double readPositiveDouble(final int textViewId, final int fieldNameResId) {
        final TextView textView = findViewById(textViewId);
        // A missing view reads as an empty text.
        final String text = textView == null ? "" : textView.getText().toString().trim();
        final double value;
        try {
            value = NumberParserUtil.parseDoubleString(text);
        } catch (final IllegalArgumentException e) {
            // The parse error is kept as the cause, under a message that names the field.
            throw new IllegalArgumentException(getString(R.string.add_training_error_invalid_value, getString(fieldNameResId)), e);
        }
        // Zero passes; negative, NaN and infinite values fail with the same message.
        if (value < 0.0 || Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(getString(R.string.add_training_error_invalid_value, getString(fieldNameResId)));
        }
        return value;
    }
}
