/*
 * Dialog preference that edits the user's height, stored as the string form of a centimeter
 * double. The dialog shows one centimeter field under the metric unit system and feet plus inch
 * fields otherwise; updateFields converts centimeters into those fields and getHeightFromInputs
 * converts them back. heightValue is the shared current value: set on initial load, on field
 * refresh and on a confirmed dialog, and read by updateSummary. dialogView, set in
 * onCreateDialogView, must exist before updateFields or getHeightFromInputs run.
 */
package org.calnenia.ccnf.app.gui.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.text.ParseException;

import org.calnenia.android.common.prefs.SavedDoubleState;
import org.calnenia.android.common.prefs.UpdatablePreference;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.datadisplay.DisplayFormatter;
import org.calnenia.ccnf.app.gui.dataedit.NumberParser;
import org.calnenia.ccnf.app.io.prefs.Preferences;
import org.calnenia.ccnf.app.io.prefs.UnitSystem;
import org.calnenia.ccnf.app.model.units.LengthUnit;
import org.calnenia.ccnf.app.model.units.UnitConverter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.DialogPreference;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

/**
 * A preference item for the height of the user.
 * 
 */
public class UserHeightEditTextPreference extends DialogPreference implements UpdatablePreference {

    /* members -------------------------------------------------------------- */

    /**
     * Attached dialog view.
     */
    private View dialogView;

    /**
     * Currently edited value
     */
    private double heightValue;

    /* life cycle methods --------------------------------------------------- */

    /**
     * Constructor.
     * 
     * @param context
     *        see super class
     * @param attrs
     *        see super class
     */
    public UserHeightEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * 
     * @param context
     *        see super class
     * @param attrs
     *        see super class
     * @param defStyle
     *        see super class
     */
    public UserHeightEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /* view handling methods ------------------------------------------------ */

    /**
     * {@inheritDoc}
     */
    @Override
    protected View onCreateDialogView() {
        // Inflated with no parent; the view is kept so the later helpers can look up the input
        // fields.
        dialogView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.userheightedittextpreference, null);
        return dialogView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        final EditText editText1 = (EditText)view.findViewById(R.id.editText1);
        final EditText editText2 = (EditText)view.findViewById(R.id.editText2);
        final TextView label1 = (TextView)view.findViewById(R.id.textView1);
        final TextView label2 = (TextView)view.findViewById(R.id.textView2);

        final UnitSystem unitSystem = Preferences.getUnitSystem(getContext());
        // Any unit system other than METRIC, including null, takes the feet and inch branch.
        if (UnitSystem.METRIC.equals(unitSystem)) {
            editText1.setHint(LengthUnit.CENTIMETER.toString());
            label1.setText(R.string.prefs_height_unit_cm);
            // Metric needs only the first field, so the inch field and its label are hidden.
            editText2.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        } else {
            editText1.setHint(LengthUnit.FEET.toString());
            editText2.setHint(LengthUnit.INCH.toString());
            label1.setText(R.string.prefs_height_unit_feet);
            label2.setText(R.string.prefs_height_unit_inch);
            editText2.setVisibility(View.VISIBLE);
            label2.setVisibility(View.VISIBLE);
        }

        // Fields are filled from the stored height rather than heightValue, and updateFields then
        // overwrites heightValue with it.
        updateFields(Preferences.getUserHeight(getContext()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Centimeters from the inputs; a field that fails to parse contributes zero.
            final double height = getHeightFromInputs();
            final String stringValue = String.valueOf(height);
            // A change listener can veto the value; then nothing is persisted and heightValue
            // keeps its old value.
            if (callChangeListener(stringValue)) {
                heightValue = height;
                // Stored as text, matching what onSetInitialValue parses back.
                persistString(stringValue);
                updateSummary();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object onGetDefaultValue(final TypedArray array, final int index) {
        // The XML default is read as a string, matching the string form that is persisted.
        return array.getString(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        String value;
        if (restoreValue) {
            // The fallback is the current heightValue as text, which is "0.0" before any value is
            // set.
            value = getPersistedString(String.valueOf(heightValue));
        } else {
            value = (String)defaultValue;
        }
        try {
            // Unparseable text leaves heightValue unchanged.
            heightValue = Double.parseDouble(value);
        } catch (final NumberFormatException e) {
            // Nothing to do here
        }
        updateSummary();
    }

    /**
     * Updates the two input fields of this preference with the given double
     * value.
     * 
     * @param value
     *            The double value to display.
     */
    private void updateFields(final double value) {
        // heightValue is replaced before the fields are filled, so the summary built at the end
        // shows this value.
        heightValue = value;
        final EditText editText1 = (EditText)dialogView.findViewById(R.id.editText1);
        final EditText editText2 = (EditText)dialogView.findViewById(R.id.editText2);
        final UnitSystem unitSystem = Preferences.getUnitSystem(getContext());

        if (UnitSystem.METRIC.equals(unitSystem)) {
            editText1.setText(DisplayFormatter.format(heightValue, 1, true));
        } else {
            final double cm = heightValue;
            // Worked example with 30.48 cm per foot: 180 cm is about 5.906 ft, giving 5 in the
            // feet field and the 0.906 ft remainder as about 10.87 inches.
            final double feet = UnitConverter.convert(cm, LengthUnit.CENTIMETER, LengthUnit.FEET);
            // The int cast truncates, keeping only whole feet.
            final double feetWhole = (int)feet;
            final double feetFraction = feet - feetWhole;
            final double inchMm = UnitConverter.convert(feetFraction, LengthUnit.FEET, LengthUnit.INCH);

            editText1.setText(String.valueOf((int)feetWhole));
            editText2.setText(DisplayFormatter.format(inchMm, 2, true));
        }
        // Keeps the summary in step with the refreshed heightValue.
        updateSummary();
    }

    /**
     * Updates the summary of this preference with the current value.
     */
    @Override
    public final void updateSummary() {
        final StringBuilder sb = new StringBuilder();
        final UnitSystem unitSystem = Preferences.getUnitSystem(getContext());

        if (UnitSystem.METRIC.equals(unitSystem)) {
            sb.append(DisplayFormatter.format(heightValue, 1, true));
            sb.append(" ");
            sb.append(LengthUnit.CENTIMETER.toString());
        } else {
            final double cm = heightValue;
            final double feet = UnitConverter.convert(cm, LengthUnit.CENTIMETER, LengthUnit.FEET);
            // Same truncation as updateFields, so the summary and the dialog split the height
            // identically.
            final double feetWhole = (int)feet;
            final String feetAsString = String.valueOf((int)feetWhole);
            final double inch = UnitConverter.convert(feet - feetWhole, LengthUnit.FEET, LengthUnit.INCH);
            String inchAsString;
            // A near-zero remainder, for instance from rounding in the conversions, is shown as a
            // plain zero instead of a tiny fraction.
            if (inch < 0.005) {
                // Inch values below 0.005 are shown as zero
                inchAsString = "0";
            } else {
                // Otherwise the inches use the same formatter arguments as the dialog's inch
                // field.
                inchAsString = DisplayFormatter.format(inch, 2, true);
            }

            sb.append(feetAsString);
            sb.append(" ");
            sb.append(LengthUnit.FEET.toString());
            sb.append(" ");
            sb.append(inchAsString);
            sb.append(" ");
            sb.append(LengthUnit.INCH.toString());
        }

        setSummary(sb.toString());
    }

    /**
     * Returns the value (in centimeter) of the height which is currently
     * entered inside our preference view.
     * 
     * @return The current of height of the user in centimeter.
     */
    private double getHeightFromInputs() {
        double cm = 0.0;

        final EditText editText1 = (EditText)dialogView.findViewById(R.id.editText1);
        final EditText editText2 = (EditText)dialogView.findViewById(R.id.editText2);

        // Under metric the first field holds centimeters, not feet; the same variable carries
        // either.
        final String feetAsString = editText1.getText().toString();
        double feetWhole = 0.0;
        try {
            feetWhole = NumberParser.parse(feetAsString);
        } catch (final ParseException e) {
            // Blank input silently counts as zero; only non-blank unparseable text shows the error
            // toast.
            if (feetAsString.trim().length() > 0) {
                Toast.makeText(getContext(), R.string.prefs_height_error_invalid, Toast.LENGTH_SHORT).show();
            }
        }

        final UnitSystem unitSystem = Preferences.getUnitSystem(getContext());
        if (UnitSystem.METRIC.equals(unitSystem)) {
            cm = feetWhole;
        } else {
            final String inchAsString = editText2.getText().toString();
            double inchWhole = 0.0;
            try {
                inchWhole = NumberParser.parse(inchAsString);
            } catch (final ParseException e) {
                if (inchAsString.trim().length() > 0) {
                    Toast.makeText(getContext(), R.string.prefs_height_error_invalid, Toast.LENGTH_SHORT).show();
                }
            }

            // Inches become a fraction of a foot and are added to the whole feet: 5 ft 10 in gives
            // about 5.833 ft, which becomes 177.8 cm.
            final double feet = UnitConverter.convert(inchWhole, LengthUnit.INCH, LengthUnit.FEET) + feetWhole;
            cm = UnitConverter.convert(feet, LengthUnit.FEET, LengthUnit.CENTIMETER);
        }
        return cm;
    }

    /* State handling methods ----------------------------------------------- */

    /**
     * {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is always kept; when the preference is persistent it is returned
        // alone, since the value is already in storage.
        final Parcelable parcelable0 = super.onSaveInstanceState();
        // Check whether this Preference is persistent (continually saved)
        if (isPersistent()) {
            // No need to save instance state since it's persistent, use
            // superclass state
            return parcelable0;
        }

        // Create instance of custom BaseSavedState
        final SavedDoubleState myState = new SavedDoubleState(parcelable0);
        // Reads the current dialog fields, so edits not yet confirmed are carried across
        // recreation.
        final double doubleValue = getHeightFromInputs();
        myState.setValue(doubleValue);
        return myState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Exact class comparison: a null state or any other type, subclasses included, goes
        // straight to the superclass.
        if (state == null || !state.getClass().equals(SavedDoubleState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to custom BaseSavedState and pass to superclass
        final SavedDoubleState myState = (SavedDoubleState)state;
        // The wrapped superclass state is restored before the fields are refilled.
        super.onRestoreInstanceState(myState.getSuperState());

        final double doubleValue = myState.getValue();
        // Refills the fields, heightValue and summary from the saved centimeter value.
        updateFields(doubleValue);
    }

}
