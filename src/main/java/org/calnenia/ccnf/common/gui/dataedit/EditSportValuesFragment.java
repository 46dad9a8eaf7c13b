/*
 * Turns the sport display into an editable form. The bind overrides fill edit fields from a Sport:
 * non-positive values show as blank, and energy is converted from kcal into the user's unit.
 * onSportChosen reads the fields back into a Sport. Energy is entered either as MET or as
 * individual kcal per hour, chosen by two radio buttons, and the unused value is stored as -1. The
 * radio click handlers swap the sport's value with one stashed in EditSportActivity through
 * getOldValue/setOldValue. The fragment is registered as a SportListener with that activity from
 * onResume until onStop.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.callbacks.SportListener;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.widget.LocalizedNumberDecimalEditText;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.gui.datadisplay.DisplaySportValuesFragment;
import org.calnenia.ccnf.common.io.data.Category;
import org.calnenia.ccnf.common.io.data.Sport;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public class EditSportValuesFragment extends DisplaySportValuesFragment implements SportListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.devLog("EditSportValuesFragment", "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Only an empty string is rejected, with the localized name error as message; whitespace-only
     * text passes. Line separators become spaces, so the stored name is always a single line.
     */
    protected String readNameText(final int nameEditTextRid) {
        final EditText nameEditText = findViewById(nameEditTextRid);
        final String nameEditString = nameEditText.getText().toString();
        if (nameEditString.isEmpty()) {
            throw new IllegalArgumentException(this.getString(R.string.edit_error_name));
        }
        return nameEditString.replace(lineSeparator, " ");
    }

    /**
     * Returns -1.0 as the "not set" marker for an empty field, and otherwise the parsed
     * non-negative value. No unit conversion happens here; readIndividualKcal does that. For
     * example "" gives -1.0, "2.5" gives 2.5, and "-3" or unparsable text throws with the field
     * label followed by the error text.
     */
    protected double getDoubleAndConvert(int editId, int textId, int errorId) {
        final LocalizedNumberDecimalEditText editText = this.findViewById(editId);
        final Editable editable = editText.getText();
        // A null Editable is treated as empty, and trimming makes whitespace-only input count as
        // empty too.
        final String editableAsString = (editable == null ? "" : editable.toString()).trim();
        if (editableAsString.isEmpty()) {
            return -1.0;
        }
        double d;
        try {
            d = editText.getTextAsDouble();
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(this.getString(textId) + ' ' + this.getString(errorId), ex);
        }
        // Zero passes this check; onSportChosen later rejects the case where both MET and kcal end
        // up non-positive.
        if (d < 0) {
            throw new IllegalArgumentException(this.getString(textId) + ' ' + this.getString(errorId));
        }
        return d;
    }

    /**
     * Converts the entry from the display energyUnit into kcal, the unit stored on Sport.
     */
    protected double readIndividualKcal(int editId, final int textId) {
        final double result = this.getDoubleAndConvert(editId, textId, R.string.edit_error_double);
        // The -1 marker is returned unconverted so that it stays exactly -1 and is not turned into
        // some other negative number by the unit conversion.
        if (result < 0.0) {
            return result;
        }
        return UnitConverter.convertEnergy(result, this.energyUnit, EnergyUnit.KCAL);
    }

    /**
     * Ignores the sport and always shows the fixed category label; the null check covers layouts
     * without this view.
     */
    @Override
    protected void bindCategoryText(Sport sport, int categoryTextId) {
        TextView categoryTextView = findViewById(categoryTextId);
        if (categoryTextView != null) {
            categoryTextView.setText(R.string.display_sport_text_category);
        }
    }

    /**
     * categoryNameId names the view whose visibility is toggled, and categoryChooseButtonId names
     * the button whose text gets the category name. Returns early if the hosting activity is gone
     * or finishing.
     */
    @Override
    protected void bindCategory(int categoryVisible, int categoryNameId,
                                int categoryChooseButtonId, long categoryId) {
        final EditSportActivity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final View categoryLayout = this.findViewById(categoryNameId);
        if (categoryLayout != null) {
            categoryLayout.setVisibility(categoryVisible == 1 ? View.VISIBLE : View.GONE);
        }
        // The category is fetched asynchronously, and only when it is visible and has a positive
        // id; otherwise the button text is left as it is.
        if (categoryVisible == 1 && categoryId > 0) {
            final Button categoryChooseButton = this.findViewById(categoryChooseButtonId);
            final IDataAccessCallback<Category> callback = new IDataAccessCallback<Category>() {
                @Override
                public boolean callOnSuccessFromUiThread() {
                    // Returning true asks for onSuccess on the UI thread, which is needed here
                    // because it changes the button text.
                    return true;
                }

                @Override
                public void onSuccess(Category result) {
                    // The result may arrive after the fragment was detached or the activity
                    // started finishing, so the button is only touched while both are still alive.
                    if ((result != null) && !EditSportValuesFragment.this.isDetached() && !activity.isFinishing()) {
                        categoryChooseButton.setText(result.getName());
                    }
                }

                @Override
                public void onCancelled() {
                    // nothing
                }

                @Override
                public void onFailure(final IDataAccessError error) {
                    // Errors are passed to the activity's shared data-access error handling.
                    activity.handleDataAccessError(error);
                }
            };
            activity.getAppContext().getDataAccess().getSportsCategory(activity, callback, categoryId);
        }
    }

    @Override
    protected boolean isDecimalFormatEnabled() {
        // Passed to DecimalUtils.format by bindMet and bindKcalPerHour.
        return true;
    }

    /**
     * textVisibleId is unused. The field is cleared first so that a null description leaves it
     * empty rather than showing the previous text. Line separators become spaces, as in
     * readNameText.
     */
    @Override
    protected void bindDescription(int textVisibleId, int descriptionTextId, String description) {
        ((TextView) this.findViewById(descriptionTextId)).setText(""); // delete old text
        if (description != null) {
            ((TextView) this.findViewById(descriptionTextId)).append(description.replace(lineSeparator, " ").trim());
        }
    }

    @Override
    protected void bindMet(int metVisible, int metTextId, double met) {
        // met <= 0, which includes the -1 marker, shows as an empty field so that the user sees no
        // placeholder number.
        final String metString = (met <= 0) ? "" : DecimalUtils.format(met,
                1, this.isDecimalFormatEnabled());
        ((TextView) this.findViewById(metTextId)).setText(""); // delete old text
        ((TextView) this.findViewById(metTextId)).append(metString);
    }

    @Override
    protected void bindKcalPerHour(int kcalVisible, int kcalPerHourTextId, int kcalPerHourUnitId, double kcalPerHour) {
        // Mirrors readIndividualKcal: the stored kcal value is converted into the user's unit for
        // display. The unit label is the unit name followed by the per-hour suffix.
        final String individualKcalString = (kcalPerHour <= 0) ? ""
                : DecimalUtils.format(UnitConverter.convertEnergy(kcalPerHour, EnergyUnit.KCAL, this.energyUnit),
                1, this.isDecimalFormatEnabled());
        ((TextView) this.findViewById(kcalPerHourTextId)).setText(""); // delete old text
        ((TextView) this.findViewById(kcalPerHourTextId)).append(individualKcalString);
        ((TextView) this.findViewById(kcalPerHourUnitId)).setText(this.energyUnit.toString()
                + this.getString(R.string.display_sport_text_individual_unit_perhour));
    }

    @Override
    protected void bindEnergyOptions(int metRadio, int metText, double met, int individualRadio, int individualText, double individualKcalPerHour) {
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        // MET mode is chosen when met >= 0 or when no individual value exists. For example, met -1
        // and kcal 250 gives individual mode, met -1 and kcal -1 gives MET mode, and met 5 and
        // kcal 250 gives MET mode.
        final boolean isMetSet = (met >= 0) || (individualKcalPerHour < 0);
        ((RadioButton) fragmentView.findViewById(metRadio)).setChecked(isMetSet);
        fragmentView.findViewById(metText).setEnabled(isMetSet);
        ((RadioButton) fragmentView.findViewById(individualRadio)).setChecked(!isMetSet);
        fragmentView.findViewById(individualText).setEnabled(!isMetSet);
        // Only the field of the inactive mode is cleared, so the active field keeps whatever the
        // earlier bind calls wrote.
        if (isMetSet) {
            ((TextView) fragmentView.findViewById(individualText)).setText(""); // delete old text
        } else {
            ((TextView) fragmentView.findViewById(metText)).setText(""); // delete old text
        }
    }

    @Override
    public void onSportChosen(final Sport sport) {
        final Activity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (sport == null) {
            throw new IllegalArgumentException("sport was null");
        }
        if (this.getFragmentView() == null) {
            return;
        }
        IllegalArgumentException eParseError = null;

        // parse and set values
        try {
            sport.setName(this.readNameText(R.id.nameEditText));
        } catch (final IllegalArgumentException e) {
            eParseError = e;
        }
        sport.setDisplayTrainingDistance(((CheckBox) this.findViewById(R.id.displayDistanceCheckbox)).isChecked());
        // Saving from this form always marks the sport as not deleted.
        sport.setDeleted(false);
        // If the active field fails to parse, its setter is skipped, so the sport keeps its
        // previous value for that field. The inactive value is still forced to -1.
        if (((RadioButton) this.findViewById(R.id.metRadioButton)).isChecked()) {
            try {
                sport.setMet(this.getDoubleAndConvert(R.id.metEditText, R.string.display_sport_text_met,
                        R.string.edit_error_double));
            } catch (IllegalArgumentException e) {
                if (eParseError == null) {
                    eParseError = e;
                }
            }
            sport.setKcalPerHour(-1);
        } else {
            sport.setMet(-1);
            try {
                sport.setKcalPerHour(
                    this.readIndividualKcal(R.id.individualEditText, R.string.display_sport_text_individual));
            } catch (IllegalArgumentException e) {
                if (eParseError == null) {
                    eParseError = e;
                }
            }
        }
        // This combined check runs only when no field error was recorded, so a parse error takes
        // precedence. For example, an empty active field gives -1, which together with the other
        // value at -1 produces the "MET or kcal per hour" error.
        if ((sport.getMet() <= 0) && (sport.getKcalPerHour() <= 0) && (eParseError == null)) {
            eParseError = new IllegalArgumentException(this.getString(R.string.edit_sport_error_met_or_kcalperhour));
        }
        if (eParseError != null) {
            throw eParseError;
        }
    }

    @Override
    protected void onViewsReady() {
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        final RadioButton metRadioButton = fragmentView.findViewById(R.id.metRadioButton);
        if (metRadioButton != null) {
            metRadioButton.setOnClickListener(v -> {
                final EditSportActivity activity = this.getEditActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                final Sport sport = activity.getSport2();
                if (sport == null) {
                    Log.e("EditSportValuesFragment", "Sport for ID was null: " + activity.getSportId());
                    return;
                }
                try {
                    // The current form is transferred first. Errors are only logged, because the
                    // user may be halfway through editing.
                    EditSportValuesFragment.this.onSportChosen(sport);
                } catch (final IllegalArgumentException e) {
                    Log.w("EditSportValuesFragment", "Exception while transferring GUI values", e);
                }
                // The value stashed at the last mode switch becomes the MET value. Math.max turns
                // the -1 marker into 0.
                sport.setMet(Math.max(activity.getOldValue(), 0.0));
                double kcalPerHour = -1;
                try {
                    // The kcal field is stashed for a later switch back; an empty or unparsable
                    // entry stashes -1.
                    kcalPerHour = EditSportValuesFragment.this.readIndividualKcal(R.id.individualEditText,
                            R.string.display_sport_text_individual);
                } catch (final IllegalArgumentException e) {
                    // in case of parse error, set to unknown (-1)
                }
                activity.setOldValue(kcalPerHour);
                sport.setKcalPerHour(-1);
                activity.updateFabs(false);

                fragmentView.findViewById(R.id.metEditText).requestFocus();
            });
        }
        final RadioButton individualRadioButton = fragmentView.findViewById(R.id.individualRadioButton);
        if (individualRadioButton != null) {
            // Mirror of the MET handler with the roles of MET and individual kcal swapped.
            individualRadioButton.setOnClickListener(v -> {
                final EditSportActivity activity = this.getEditActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                final Sport sport = activity.getSport2();
                if (sport == null) {
                    Log.e("EditSportValuesFragment", "Sport for ID was null: " + activity.getSportId());
                    return;
                }
                try {
                    EditSportValuesFragment.this.onSportChosen(sport);
                } catch (final IllegalArgumentException e) {
                    Log.w("EditSportValuesFragment", "Exception while transferring GUI values", e);
                }
                // The stashed value becomes kcal per hour, with -1 clamped to 0, and the MET field
                // is stashed in its place.
                sport.setKcalPerHour(Math.max(activity.getOldValue(), 0.0));
                double met = -1;
                try {
                    met = EditSportValuesFragment.this.getDoubleAndConvert(R.id.metEditText, R.string.display_sport_text_met,
                            R.string.edit_error_double);
                } catch (final IllegalArgumentException e) {
                    // in case of parse error, set to unknown (-1)
                }
                activity.setOldValue(met);
                sport.setMet(-1);
                activity.updateFabs(false);

                fragmentView.findViewById(R.id.individualEditText).requestFocus();
            });
        }
    }

    @Override
    protected void onBindViews() {
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        ((Button) fragmentView.findViewById(R.id.categoryButton)).setOnClickListener(v -> {
            this.pressedCategory1();
        });
        ((Button) fragmentView.findViewById(R.id.category2Button)).setOnClickListener(v -> {
            this.pressedCategory2();
        });
        ((Button) fragmentView.findViewById(R.id.category3Button)).setOnClickListener(v -> {
            this.pressedCategory3();
        });
        ((Button) fragmentView.findViewById(R.id.category4Button)).setOnClickListener(v -> {
            this.pressedCategory4();
        });
    }

    /**
     * Clicks can arrive while the activity is finishing, so each pressedCategory method checks
     * this before launching its picker.
     */
    private void pressedCategory1() {
        final EditSportActivity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.launchCategoryPicker1();
    }

    private void pressedCategory2() {
        final EditSportActivity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.launchCategoryPicker2();
    }

    private void pressedCategory3() {
        final EditSportActivity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.launchCategoryPicker3();
    }

    private void pressedCategory4() {
        final EditSportActivity activity = this.getEditActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.launchCategoryPicker4();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.edit_sport_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        final EditSportActivity activity = this.getEditActivity();
        if (activity != null) {
            activity.addSportListener(this);
        }
    }

    @Override
    public void onStop() {
        // The listener is removed before super.onStop runs.
        final EditSportActivity activity = this.getEditActivity();
        if (activity != null) {
            activity.removeSportListener(this);
        }
        super.onStop();
    }

    /**
     * Returns null when the fragment is not attached, and throws ClassCastException if the host is
     * not an EditSportActivity.
     */
    public EditSportActivity getEditActivity() {
        return (EditSportActivity) this.getActivity();
    }
}
