/*
 * Collects the settings for copying entries: destination date, meal (or the shared "retain"
 * entry), whether to jump to that date, and optionally an amount and a training duration.
 * onCreateDialog takes values from the fragment arguments, lets saved instance state override
 * them, fills in defaults, then inflates and configures the widgets and calls updateViews to push
 * the fields into them. Listeners copy the meal and checkbox changes straight back into the
 * fields. Amount and duration are read from their widgets only by readAmountText and readDuration,
 * which run on button clicks, on a tap of the date text and before state is saved. The getters
 * expose the results, and the hosting activity must be a MyDayActivity because every lookup casts
 * to it.
 */
package org.calnenia.ccnf.common.gui.myday;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.app.AbstractDialogFragmentWithOnClickListenerWithKey;
import org.calnenia.android.common.util.DateFormatUtil;
import org.calnenia.android.common.util.KeyboardUtil;
import org.calnenia.android.common.util.ShortDateWithDayOfWeekFormat;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.Meal;
import org.calnenia.ccnf.common.io.prefs.MealConfig;
import org.calnenia.ccnf.common.io.prefs.MealPresets;

import app.dataload.DecimalUtils;

import sections.SectionVisibility;

public class CopyEntriesDialogFragment extends AbstractDialogFragmentWithOnClickListenerWithKey
        implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CopyEntriesDialogFragment";

    /**
     * Saved-state keys; the amount and duration are saved under the same literal keys that the
     * arguments use.
     */
    private static final String KEY_STATE_DATE = "keyStateDate";
    private static final String KEY_STATE_MEAL = "keyStateMeal";
    private static final String KEY_STATE_JUMP_2_DESTINATION_DATE = "keyStateJump";

    /**
     * Labels for the minute wheel when minute precision is off: picker index i shows i times five
     * minutes, so index 11 shows "55". readDuration multiplies the index by 5 and updateViews
     * divides by 5.
     */
    private static final String[] minuteValues = { "0", "5", "10", "15",
            "20", "25", "30", "35", "40", "45", "50", "55"};

    /**
     * Static entry shared by every instance and offered first in the meal spinner. It is the
     * default when no meal is passed. onCreateDialog gives it its label and zero start and end
     * times while its name is still empty.
     */
    public static final Meal retainMeal = new Meal();

    /**
     * Carries the hour along when the wrapping minute wheel passes between its last and first
     * value. It holds the fragment only through a weak reference, so the listener does not keep it
     * reachable.
     */
    private static class MinuteWrapListener implements NumberPicker.OnValueChangeListener {

        final WeakReference fragmentRef;

        MinuteWrapListener(final CopyEntriesDialogFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
            final CopyEntriesDialogFragment fragment = (CopyEntriesDialogFragment) fragmentRef.get();
            if ((fragment != null) && !fragment.isDetached()) {
                // Backward wrap from the first to the last minute, for example 2:00 to 1:55,
                // lowers the hour by one. At hour 0 the hour stays, giving 0:55.
                if ((oldVal == fragment.minutePicker.getMinValue()) &&
                        (newVal == fragment.minutePicker.getMaxValue())) {
                    final int h = fragment.hourPicker.getValue();
                    if (h > fragment.hourPicker.getMinValue()) {
                        fragment.hourPicker.setValue(h - 1);
                    }
                }
                // Forward wrap from the last to the first minute, for example 1:55 to 2:00, raises
                // the hour, but never past the hour picker's maximum of 23.
                if ((oldVal == fragment.minutePicker.getMaxValue()) &&
                        (newVal == fragment.minutePicker.getMinValue())) {
                    final int h = fragment.hourPicker.getValue();
                    if (h < fragment.hourPicker.getMaxValue()) {
                        fragment.hourPicker.setValue(h + 1);
                    }
                }
            }
        }
    }

    private Meal meal;
    private Date date;
    private WeightUnit weightUnit;
    private VolumeUnit volumeUnit;
    /**
     * Amount in the unit shown; -1 whenever the amount row is hidden.
     */
    private double amount;
    /**
     * Duration in minutes; -1 means there is no duration to edit and the row is hidden.
     */
    private int duration;
    private boolean jumpToDestinationDate = true;

    private View mealRow;
    private TextView dateTextView;
    private Spinner mealSpinner;
    private CheckBox jumpCheckBox;
    private View amountRow;
    private LocalizedNumberDecimalEditText amountEditText;
    private TextView amountUnitTextView;
    private View durationRow;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    private ShortDateWithDayOfWeekFormat dateFormat;

    /**
     * Dialog button handler for both buttons. It stores the current amount text and picker values
     * into the fields before the base class handles the click, so the getters return what the user
     * last entered.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final MyDayActivity activity = (MyDayActivity) this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            this.readAmountText();
            this.readDuration();
        }
        super.onClick(dialog, which);
    }

    /**
     * Tapping the date text opens the activity's date picker. The amount and duration are captured
     * first so the typed values are kept in the fields.
     */
    @Override
    public void onClick(final View v) {
        final MyDayActivity activity = (MyDayActivity) this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            this.readAmountText();
            this.readDuration();
            activity.showDatePicker();
        }
    }

    /**
     * Spinner position 0 is always retainMeal and the configured meals follow from index 1. The
     * list is filled even when meals are off; only the row is hidden, and getMeal then returns
     * null.
     */
    private void loadMealSpinner() {
        if ((this.mealSpinner != null) && (this.mealRow != null)) {
            final MyDayActivity activity = (MyDayActivity) this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                final MealConfig mealConfig =
                        activity.getAppContext().getPreferences().getMealConfig(activity);
                // Fill spinner with the retain option followed by the configured meals
                final List meals = new ArrayList();
                meals.add(CopyEntriesDialogFragment.retainMeal);
                meals.addAll(mealConfig.getMeals());
                final Meal[] mealList = new Meal[meals.size()];
                meals.toArray(mealList);
                final ArrayAdapter adapter =
                        new ArrayAdapter(activity, android.R.layout.simple_spinner_item, mealList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.mealSpinner.setAdapter(adapter);
                // Hide row if meals are switched off
                final MealPresets preset = mealConfig.getPreset();
                this.mealRow.setVisibility(MealPresets.OFF.equals(preset) ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void showKeyboard(final Activity activity) {
        KeyboardUtil.INSTANCE.showKeyboard(activity, this.amountEditText);
    }

    /**
     * If the text does not parse, the previous amount stays, for example the value from the
     * arguments or -1.
     */
    private void readAmountText() {
        if (this.amountEditText == null) {
            return;
        }
        try {
            this.amount = this.amountEditText.getTextAsDouble();
        } catch (final NumberFormatException e) {
            Log.w(CopyEntriesDialogFragment.TAG, "Unable to parse amount text", e);
        }
    }

    /**
     * Converts the pickers to minutes, and only while the duration row is shown. With minute
     * precision, hour 1 and minute 30 give 90. Without it, hour 1 and index 6 give 60 + 5 * 6 =
     * 90.
     */
    private void readDuration() {
        if (this.durationRow.getVisibility() == View.VISIBLE) {
            final MyDayActivity activity = (MyDayActivity) this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                if ((this.hourPicker == null) || (this.minutePicker == null)) {
                    return;
                }
                try {
                    this.duration = (60 * this.hourPicker.getValue()) +
                            (activity.getAppContext().getPreferences().isMinutePrecisionOfTrainings(activity) ?
                                    this.minutePicker.getValue() : (5 * this.minutePicker.getValue()));
                } catch (final IllegalArgumentException e) {
                    Log.w(CopyEntriesDialogFragment.TAG, "Unable to parse duration", e);
                }
            }
        }
    }

    /**
     * Pushes the fields into the widgets. It is called once from onCreateDialog, after the widgets
     * and the meal adapter exist.
     */
    private void updateViews() {
        final MyDayActivity activity = (MyDayActivity) this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            // First update the date field
            if (this.dateTextView != null) {
                if (this.date != null) {
                    this.dateTextView.setText(
                            DateFormatUtil.formatDateVerbose(activity, this.dateFormat, this.date));
                }
            }
            // Now select the correct meal if it was changed
            if ((this.mealSpinner != null) && (this.meal != null)) {
                // Searches the adapter with equals for the stored meal. If nothing matches, the
                // spinner keeps its current selection.
                final Object selected = this.mealSpinner.getSelectedItem();
                if (!this.meal.equals(selected)) {
                    final Adapter adapter = this.mealSpinner.getAdapter();
                    final int count = adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (this.meal.equals(adapter.getItem(i))) {
                            this.mealSpinner.setSelection(i);
                            break;
                        }
                    }
                }
            }
            // Now set the jump to destination date checkbox
            if (this.jumpCheckBox != null) {
                this.jumpCheckBox.setChecked(this.jumpToDestinationDate);
            }
            // Now update the amount section
            if (((this.weightUnit == null) && (this.volumeUnit == null)) ||
                    ((this.weightUnit != null) && (this.volumeUnit != null))) {
                this.amountRow.setVisibility(View.GONE);
                this.amount = -1.0;
            } else {
                this.amountRow.setVisibility(View.VISIBLE);
                this.amountUnitTextView.setText(this.weightUnit == null ?
                        this.volumeUnit.toString()
                        : this.weightUnit.toString());
                // The field is cleared and then the amount is appended, formatted with one as the
                // second argument.
                this.amountEditText.setText("");
                this.amountEditText.append(DecimalUtils.format(this.amount, 1, false));
            }
            // Now update the duration section
            if (this.duration < 0) {
                this.durationRow.setVisibility(View.GONE);
                this.duration = -1;
            } else {
                this.durationRow.setVisibility(View.VISIBLE);
                // Splits minutes into hours and the remainder: 135 gives 2 and 15, and 45 gives 0
                // and 45.
                final int hours = this.duration == 0 ? 0 : this.duration >= 60 ?
                        this.duration / 60 : 0;
                        int extraMinutes = this.duration == 0 ? 0 : this.duration >= 60 ?
                                this.duration % 60 : this.duration;
                                this.hourPicker.setValue(hours);
                                if (activity.getAppContext().getPreferences().isMinutePrecisionOfTrainings(activity)) {
                                    this.minutePicker.setValue(extraMinutes);
                                } else {
                                    // Without minute precision the remainder becomes a picker
                                    // index. 15 becomes index 3, and 47 becomes index 9, so it
                                    // shows 45 and the two extra minutes are dropped.
                                    extraMinutes = extraMinutes / 5;
                                    this.minutePicker.setValue(extraMinutes);
                                }
            }
        }
    }

    /**
     * -1 when the dialog has no amount section.
     */
    public double getAmount() {
        return this.amount;
    }

    public VolumeUnit getVolumeUnit() {
        return this.volumeUnit;
    }

    public WeightUnit getWeightUnit() {
        return this.weightUnit;
    }

    /**
     * Minutes, or -1 when there is no duration. The value is refreshed from the pickers only when
     * readDuration runs.
     */
    public int getDuration() {
        return this.duration;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * Returns null when meals are switched off in the preferences or the activity is gone.
     * Otherwise it may return retainMeal, meaning each entry keeps its meal.
     */
    public Meal getMeal() {
        final MyDayActivity activity = (MyDayActivity) this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            final MealConfig mealConfig =
                    activity.getAppContext().getPreferences().getMealConfig(activity);
            final MealPresets preset = mealConfig.getPreset();
            return MealPresets.OFF.equals(preset) ? null : this.meal;
        }
        return null;
    }

    public boolean isJumpToDestinationDate() {
        return this.jumpToDestinationDate;
    }

    /**
     * Keeps the jump flag in step with the checkbox so it can be saved and read back.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        this.jumpToDestinationDate = isChecked;
    }

    /**
     * Builds the dialog. Values are taken from the arguments first, saved state replaces them, and
     * the current date and retainMeal fill any gaps. When the activity is missing or finishing,
     * the base class's dialog is returned unchanged.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog defaultDialog = super.onCreateDialog(savedInstanceState);
        final MyDayActivity activity = (MyDayActivity) this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            this.devLog(activity, CopyEntriesDialogFragment.TAG, "onCreateDialog");
            // Check retain meal
            if (CopyEntriesDialogFragment.retainMeal.getName().isEmpty()) {
                CopyEntriesDialogFragment.retainMeal
                .setName(this.getString(R.string.list_consumptions_copy_retain));
                CopyEntriesDialogFragment.retainMeal.setStartTime(0);
                CopyEntriesDialogFragment.retainMeal.setEndTime(0);
            }
            // Initiate formats
            this.dateFormat = new ShortDateWithDayOfWeekFormat(activity);
            // Check received title and date
            final Bundle arguments = this.getArguments();
            // The arguments must carry a "titleString"; without it the dialog cannot be built and
            // an exception is thrown.
            if (arguments == null) {
                throw new IllegalStateException("title was not set");
            }
            final String title = arguments.getString("titleString");
            if (title == null) {
                throw new IllegalStateException("title was not set");
            }
            final long dateLong = arguments.getLong("dateLong", 0L);
            // A date of 0 or less counts as absent and leaves the date null, so it falls back to
            // now below.
            if (dateLong > 0) {
                this.date = new Date(dateLong);
            }
            final Serializable serializableMeal = arguments.getSerializable("mealSerialized");
            if (serializableMeal != null) {
                this.meal = (Meal) serializableMeal;
            }
            this.jumpToDestinationDate =
                    arguments.getBoolean("jump2DestiDay", true);
            this.amount = arguments.getDouble("keyAmountValue", -1);
            this.weightUnit = (WeightUnit) arguments.getSerializable("keyAmountWeightUnit");
            this.volumeUnit = (VolumeUnit) arguments.getSerializable("keyAmountVolumeUnit");
            this.duration = arguments.getInt("keyDurationValue", -1);
            // Values might have changed in the saved state
            if (savedInstanceState != null) {
                final long savedDate =
                        savedInstanceState.getLong(CopyEntriesDialogFragment.KEY_STATE_DATE, 0);
                if (savedDate > 0) {
                    this.date = new Date(savedDate);
                }
                final Serializable replacementMeal =
                        savedInstanceState.getSerializable(CopyEntriesDialogFragment.KEY_STATE_MEAL);
                if (replacementMeal != null) {
                    this.meal = (Meal) replacementMeal;
                }
                this.jumpToDestinationDate =
                        savedInstanceState.getBoolean(CopyEntriesDialogFragment.KEY_STATE_JUMP_2_DESTINATION_DATE, true);
                double savedInstanceAmount =
                        savedInstanceState.getDouble("keyAmountValue", -1);
                if (savedInstanceAmount >= 0.0) {
                    this.amount = savedInstanceAmount;
                }
                int savedInstanceDuration =
                        savedInstanceState.getInt("keyDurationValue", -1);
                if (savedInstanceDuration >= 0) {
                    this.duration = savedInstanceDuration;
                }
            }
            // Fall back to defaults
            if (this.date == null) {
                this.date = new Date();
            }
            if (this.meal == null) {
                this.meal = CopyEntriesDialogFragment.retainMeal;
            }
            // Now build main dialog view
            final LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(
                    R.layout.copy_entries_dialog_fragment,
                    SectionVisibility.getParentViewGroup(activity), false);
            this.dateTextView = layout.findViewById(R.id.dateTextView);
            this.dateTextView.setOnClickListener(this);
            this.jumpCheckBox = layout.findViewById(R.id.jumpToDestinationDateCheckbox);
            this.jumpCheckBox.setOnCheckedChangeListener(this);
            this.mealRow = layout.findViewById(R.id.mealRow);
            this.mealSpinner = layout.findViewById(R.id.mealSpinner);
            // The spinner must be filled before updateViews runs, because updateViews looks for
            // the stored meal among the adapter's items.
            this.loadMealSpinner();
            this.amountRow = layout.findViewById(R.id.amountRow);
            this.amountEditText = layout.findViewById(R.id.amountEditText);
            this.amountUnitTextView = layout.findViewById(R.id.amountUnitTextView);
            this.durationRow = layout.findViewById(R.id.durationRow);
            this.hourPicker = layout.findViewById(R.id.durationHourPicker);
            this.minutePicker = layout.findViewById(R.id.durationMinutePicker);
            // Hours run from 0 to 23 without wrapping. Only the minute wheel wraps, and
            // MinuteWrapListener adjusts the hour within this range.
            this.hourPicker.setMinValue(0);
            this.hourPicker.setMaxValue(23);
            this.hourPicker.setWrapSelectorWheel(false);
            this.minutePicker.setMinValue(0);
            // The minute picker holds either real minutes 0 to 59 or indices 0 to 11 shown with
            // minuteValues. readDuration and updateViews convert using the same preference.
            if (activity.getAppContext().getPreferences().isMinutePrecisionOfTrainings(activity)) {
                this.minutePicker.setMaxValue(59);
            } else {
                this.minutePicker.setMaxValue(minuteValues.length - 1);
                this.minutePicker.setDisplayedValues(minuteValues);
            }
            // Wrapping lets the minute wheel move directly between its last and first value, which
            // MinuteWrapListener turns into an hour change.
            this.minutePicker.setWrapSelectorWheel(true);
            this.minutePicker.setOnValueChangedListener(new MinuteWrapListener(this));
            this.updateViews();
            // Attached after updateViews has chosen the initial meal. From then on, onItemSelected
            // copies the user's choice into the meal field.
            this.mealSpinner.setOnItemSelectedListener(this);
            // Construct dialog
            final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setPositiveButton(R.string.list_consumptions_copy_button, this)
            .setNegativeButton(org.calnenia.android.common.R.string.common_cancel, this)
            .setView(layout)
            .create();
            // If no dialog was built, the fragment stops acting as a dialog.
            if (dialog == null) {
                super.setShowsDialog(false);
            }
            return dialog;
        }
        return defaultDialog;
    }

    @Override
    public void onItemSelected(final AdapterView parent, final View view, final int position,
            final long id) {
        // Check the meal selection changes
        if (this.mealSpinner != null) {
            // Only positions inside the adapter are accepted. Position 0 selects retainMeal.
            if ((position >= 0) && (position < this.mealSpinner.getAdapter().getCount())) {
                this.meal = (Meal) this.mealSpinner.getAdapter().getItem(position);
            }
        }
    }

    @Override
    public void onNothingSelected(final AdapterView parent) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the amount row is visible, the amount field gets focus and the keyboard is shown
        // after the activity's default delay.
        if ((this.amountEditText != null) && (this.amountRow != null) &&
                (this.amountRow.getVisibility() == View.VISIBLE)) {
            this.amountEditText.requestFocus();
            final Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                this.amountEditText.postDelayed(() -> this.showKeyboard(activity),
                        AbstractCalneNiaActivity.DEFAULT_POST_DELAYED_DELAY);
            }
        }
    }

    /**
     * Reads the widgets first so that typed but unconfirmed values are saved. A null date is saved
     * as 0, which onCreateDialog treats as absent.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        this.readAmountText();
        this.readDuration();
        outState.putLong(CopyEntriesDialogFragment.KEY_STATE_DATE,
                this.date == null ? 0 : this.date.getTime());
        outState.putSerializable(CopyEntriesDialogFragment.KEY_STATE_MEAL, this.meal);
        outState.putBoolean(CopyEntriesDialogFragment.KEY_STATE_JUMP_2_DESTINATION_DATE,
                this.jumpToDestinationDate);
        outState.putDouble("keyAmountValue", this.amount);
        outState.putInt("keyDurationValue", this.duration);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the keyboard using the focused view, or the amount field when nothing has focus,
     * before the fragment stops.
     */
    @Override
    public void onStop() {
        final Activity activity = this.getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            View focusedView = activity.getCurrentFocus();
            if (focusedView == null) {
                focusedView = this.amountEditText;
            }
            KeyboardUtil.INSTANCE.hideKeyboard(activity, focusedView);
        }
        super.onStop();
    }
}
