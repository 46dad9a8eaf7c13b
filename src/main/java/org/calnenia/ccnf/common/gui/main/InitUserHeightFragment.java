/*
 * Lets the user set their body height during setup, either on one centimetre wheel or on a feet
 * wheel plus a quarter-inch wheel. updateEnableState does the core work: it finds a height in
 * centimetres, from preferences or a default or from the wheels' current values, then sets up the
 * wheels for the stored unit system and writes the height back rounded. onCreateView looks up the
 * views and calls it once to load the stored height. A change in the unit-system spinner saves the
 * new code and calls it again with the wheels as the source, so the shown height is converted
 * rather than reset.
 */
package org.calnenia.ccnf.common.gui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.LengthUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import tasks.ViewRefreshTask;
import app.dataload.DecimalUtils;
import app.dataload.UnitConverter;

public class InitUserHeightFragment extends AbstractCalneNiaFragment implements IInitFragmentWithUpdate {
    /**
     * Holds whole centimetres in metric mode and whole feet otherwise; its maximum is set in
     * updateEnableState.
     */
    private NumberPicker leftPicker;

    /**
     * Each index is a quarter-inch step, used only in the feet/inch mode.
     */
    private NumberPicker rightPicker;

    private TextView leftTextView;

    private TextView rightTextView;

    private Spinner unitSystemSpinner;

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
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        // With no activity, or one that is finishing, no view is built and null is returned.
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            devLog("InitUserHeightFragment", "onCreateView");
            final View fragmentView = inflater.inflate(R.layout.init_user_height_fragment, container, false);
            this.setFragmentView(fragmentView);

            // assign UI elements
            this.leftPicker = (NumberPicker) fragmentView.findViewById(R.id.userHeightPicker1);
            this.rightPicker = (NumberPicker) fragmentView.findViewById(R.id.userHeightPicker2);
            this.leftTextView = (TextView) fragmentView.findViewById(R.id.userHeightTextView1);
            this.rightTextView = (TextView) fragmentView.findViewById(R.id.userHeightTextView2);
            this.unitSystemSpinner = (Spinner) fragmentView.findViewById(R.id.unitSystemSpinner);

            this.leftPicker.setMinValue(0);
            this.leftPicker.setWrapSelectorWheel(false);

            this.rightPicker.setMinValue(0);
            // 48 steps of a quarter inch cover 0 to 11.75 inches; index 47 is 11.75.
            this.rightPicker.setMaxValue(47);
            this.rightPicker.setDisplayedValues(createInchValueArray());
            this.rightPicker.setWrapSelectorWheel(true);
            // Carries across the feet wheel: wrapping from 0 to 47 takes one foot off, and
            // wrapping from 47 to 0 adds one, unless feet is already at its limit. Scrolling down
            // from 6 ft 0 in therefore gives 5 ft 11.75 in.
            this.rightPicker.setOnValueChangedListener(
                    (picker, oldVal, newVal) -> {
                        if (oldVal == rightPicker.getMinValue() && newVal == rightPicker.getMaxValue()) {
                            final int leftVal = leftPicker.getValue();
                            if (leftVal > leftPicker.getMinValue()) {
                                leftPicker.setValue(leftVal - 1);
                            }
                        }
                        if (oldVal == rightPicker.getMaxValue() && newVal == rightPicker.getMinValue()) {
                            final int leftVal = leftPicker.getValue();
                            if (leftVal < leftPicker.getMaxValue()) {
                                leftPicker.setValue(leftVal + 1);
                            }
                        }
                    });

            // Must run after the view lookups above; true loads the stored height or the default.
            this.updateEnableState(true);

            // add unit system dropdown handling
            final CcnfPreferences preferences = initActivityParent.getAppContext().getPreferences();
            final String unitSystemCode = preferences.getUnitSystem(initActivityParent).getCode();
            final String[] unitSystemCodes = this.getResources().getStringArray(R.array.unitsystemcodes);
            // Index 0 is used when the stored code is not in the resource array.
            int initialSelectedIndex = 0;
            for (int i = 0; i < unitSystemCodes.length; i++) {
                if (unitSystemCode.equals(unitSystemCodes[i])) {
                    initialSelectedIndex = i;
                    break;
                }
            }
            this.unitSystemSpinner.setSelection(initialSelectedIndex);
            this.unitSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final int selectedSpinnerIndex = unitSystemSpinner.getSelectedItemPosition();
                    final String[] unitSystemCodes = InitUserHeightFragment.this.getResources().getStringArray(R.array.unitsystemcodes);
                    if (selectedSpinnerIndex >= 0 && selectedSpinnerIndex < unitSystemCodes.length) {
                        final String selectedUnitSystemCode = unitSystemCodes[selectedSpinnerIndex];
                        // Only codes that UnitSystem recognises are saved.
                        if (UnitSystem.getUnitSystemForCode(selectedUnitSystemCode) != null) {
                            preferences.setUnitSystemCode(initActivityParent, selectedUnitSystemCode);
                            // false reads the height from the wheels as they are now, so the value
                            // the user picked is carried into the new unit.
                            InitUserHeightFragment.this.updateEnableState(false);
                        }
                    }
                }
                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });

            final View[] viewsToRefresh = new View[]{ fragmentView.findViewById(R.id.innerLayout) };
            new ViewRefreshTask().execute(viewsToRefresh);
            return fragmentView;
        }
        return null;
    }

    /**
     * Label i is i / 4 inches, passed through DecimalUtils.format with 2 as its digit argument;
     * for example index 7 is 1.75.
     */
    private String[] createInchValueArray() {
        final String[] result = new String[48];
        for (int i=0; i<result.length; i++) {
            result[i] = DecimalUtils.format((double) i / 4d, 2, false);
        }
        return result;
    }

    @Override
    public void updateUiBeforeDisplay() {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            final CcnfPreferences preferences = initActivityParent.getAppContext().getPreferences();
            if (preferences.isHeightSet(this.getContext())) {
                this.updateEnableState(true);
            }
        }
    }

    /**
     * true takes the height from preferences or a unit-specific default; false reads it from the
     * wheels in the layout they show before this call.
     */
    private void updateEnableState(final boolean getHeightFromData) {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            final CcnfPreferences preferences = initActivityParent.getAppContext().getPreferences();
            final UnitSystem unitSystem = preferences.getUnitSystem(initActivityParent);
            final double heightCm;
            if (getHeightFromData) {
                if (preferences.isHeightSet(initActivityParent)) {
                    heightCm = preferences.getHeightCm(this.getContext());
                } else {
                    if (UnitSystem.METRIC.equals(unitSystem)) {
                        // Metric default of 175 cm when no height is stored.
                        heightCm = Double.parseDouble("175.0");
                    } else {
                        // default: 5 ft 9 in
                        heightCm = UnitConverter.convertLength(5d, LengthUnit.FEET, LengthUnit.CENTIMETER) +
                                   UnitConverter.convertLength(9d, LengthUnit.INCH, LengthUnit.CENTIMETER);
                    }
                }
            } else {
                // Visibility still reflects the old layout here, because it is changed only
                // further down. GONE therefore means the wheels hold centimetres, even if the
                // preference has just been switched.
                if (this.rightPicker.getVisibility() == View.GONE) {
                    heightCm = this.leftPicker.getValue();
                } else {
                    final double feet = this.leftPicker.getValue();
                    // The right index counts quarter inches, so index 36 is 9 inches.
                    final double inch = this.rightPicker.getValue() / 4d;
                    heightCm = UnitConverter.convertLength(feet, LengthUnit.FEET, LengthUnit.CENTIMETER) +
                            UnitConverter.convertLength(inch, LengthUnit.INCH, LengthUnit.CENTIMETER);
                }
            }

            // The layout is switched only after the old values have been read; doing it earlier
            // would make the wheels be read in the wrong unit.
            if (UnitSystem.METRIC.equals(unitSystem)) {
                this.leftPicker.setMaxValue(250);
                this.leftTextView.setText(R.string.prefs_height_unit_cm);
                this.rightPicker.setVisibility(View.GONE);
                this.rightTextView.setVisibility(View.GONE);
            } else {
                this.leftPicker.setMaxValue(8);
                this.leftTextView.setText(R.string.prefs_height_unit_feet);
                this.rightPicker.setVisibility(View.VISIBLE);
                this.rightTextView.setVisibility(View.VISIBLE);
            }
            this.leftPicker.setWrapSelectorWheel(false);

            if (UnitSystem.METRIC.equals(unitSystem)) {
                // Rounds to the nearest centimetre; 175.6 becomes 176.
                final int leftVal = (int) (heightCm + 0.5);
                this.leftPicker.setValue(leftVal);
            } else {
                // Rounds the total inches to the nearest quarter. At 2.54 cm per inch, 175 cm is
                // 68.90 in, times 4 is 275.6, and adding 0.5 and truncating gives 276, so 69.0 in.
                // Feet is then 69 / 12 = 5.75, truncated to 5.
                final double roundedInchesTotal = ((int) (UnitConverter.convertLength(heightCm, LengthUnit.CENTIMETER, LengthUnit.INCH) * 4 + 0.5)) / 4d;
                int feet = (int) UnitConverter.convertLength(roundedInchesTotal, LengthUnit.INCH, LengthUnit.FEET);
                // The remainder of 0.75 ft becomes 9 in, then 36 quarter steps; adding 0.5 before
                // truncating keeps a result like 35.9999 from dropping to 35.
                int inch = (int) ((UnitConverter.convertLength(UnitConverter.convertLength(roundedInchesTotal, LengthUnit.INCH, LengthUnit.FEET) - feet, LengthUnit.FEET, LengthUnit.INCH) * 4) + 0.5);
                this.leftPicker.setValue(feet);
                this.rightPicker.setValue(inch);
            }
        }
    }
}
