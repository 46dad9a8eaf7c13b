/*
 * Lets the user set their body weight to one decimal: a wheel for whole units (0–350 kg or 0–750
 * lb), a wheel for tenths, the locale's decimal separator between them and a unit label.
 * updateEnableState finds a weight in kilograms, from getDefaultWeightKg or from the wheels, sets
 * range and label for the stored unit system, and writes the value back rounded. onCreateView
 * calls the overridable assignUiElements and getLayoutId so subclasses can use other views.
 * updateUiBeforeDisplay loads the latest stored weight asynchronously and caches it for the
 * default. setMenuVisibility re-syncs the spinner with the unit-system preference.
 */
package org.calnenia.ccnf.common.gui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.DecimalFormatSymbols;

import net.simonvt.numberpicker.NumberPicker;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;

import tasks.ViewRefreshTask;
import app.dataload.UnitConverter;

public class InitUserWeightFragment extends AbstractCalneNiaFragment implements IInitFragmentWithUpdate {

    /**
     * Computed once when the class loads, so a later change of locale is not reflected. If
     * DecimalFormatSymbols.getInstance() is missing, the format locale from LocaleUtil is used
     * instead.
     */
    private static final String CURRENT_DECIMAL_SEPARATOR;
    static {
        String decimalSeparatorStr;
        try {
            final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            decimalSeparatorStr = String.valueOf(decimalSeparator);
        } catch (NoSuchMethodError e) {
            // fallback for platforms without DecimalFormatSymbols.getInstance()
            final char decimalSeparator = new DecimalFormatSymbols(LocaleUtil.getDefault(LocaleUtil.Category.FORMAT)).getDecimalSeparator();
            decimalSeparatorStr = String.valueOf(decimalSeparator);
        }
        CURRENT_DECIMAL_SEPARATOR = decimalSeparatorStr;
    }

    /**
     * Protected so that a subclass's assignUiElements can point these at its own views.
     */
    protected NumberPicker leftPicker;
    protected NumberPicker rightPicker;
    protected TextView rightTextView;
    protected Spinner unitSystemSpinner;

    /**
     * -1 means no stored weight has been loaded; getDefaultWeightKg uses only positive values.
     */
    private double latestWeightKg = -1d;

    @Override
    protected boolean supportsAds() {
        return false;
    }

    @Override
    protected String getAdMobUnitId() {
        return null;
    }

    /**
     * Returns early if the fragment view is not set yet, leaving the fields unchanged;
     * onCreateView calls this only after setFragmentView.
     */
    protected void assignUiElements() {
        final View fragmentView = this.getFragmentView();
        if (fragmentView == null) {
            return;
        }
        this.leftPicker = (NumberPicker) fragmentView.findViewById(R.id.userWeightPicker1);
        this.rightPicker = (NumberPicker) fragmentView.findViewById(R.id.userWeightPicker2);
        this.rightTextView = (TextView) fragmentView.findViewById(R.id.userWeightTextView2);
        this.unitSystemSpinner = (Spinner) fragmentView.findViewById(R.id.unitSystemSpinner);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            devLog("InitUserWeightFragment", "onCreateView");
            final View fragmentView = inflater.inflate(this.getLayoutId(), container, false);
            this.setFragmentView(fragmentView);

            // assign UI elements
            this.assignUiElements();
            // This label sits between the two wheels and shows the decimal separator, not a unit.
            final TextView leftTextView = (TextView) fragmentView.findViewById(R.id.userWeightTextView1);

            this.leftPicker.setMinValue(0);
            this.leftPicker.setWrapSelectorWheel(false);

            this.rightPicker.setMinValue(0);
            // Tenths of a unit, 0 to 9.
            this.rightPicker.setMaxValue(9);
            this.rightPicker.setWrapSelectorWheel(true);
            // Carries across the whole-unit wheel: wrapping from 0 to 9 takes one unit off and
            // wrapping from 9 to 0 adds one, within the wheel's limits. Scrolling down from 70.0
            // therefore gives 69.9.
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

            final CcnfPreferences preferences = initActivityParent.getAppContext().getPreferences();

            leftTextView.setText(CURRENT_DECIMAL_SEPARATOR);
            // The unit label set here is what updateEnableState(false) later reads to tell which
            // unit the wheels hold.
            this.rightTextView.setText(UnitSystem.METRIC.equals(preferences.getUnitSystem(initActivityParent)) ? WeightUnit.KILOGRAM.toString() :
                WeightUnit.POUND.toString());

            // Must run after assignUiElements; true takes the value from getDefaultWeightKg.
            this.updateEnableState(true);

            // add unit system dropdown handling
            final String unitSystemCode = preferences.getUnitSystem(initActivityParent).getCode();
            final String[] unitSystemCodes = this.getResources().getStringArray(R.array.unitsystemcodes);
            int initialSelectedIndex = 0;
            for (int i = 0; i < unitSystemCodes.length; i++) {
                if (unitSystemCode.equals(unitSystemCodes[i])) {
                    initialSelectedIndex = i;
                    break;
                }
            }
            // Subclasses can leave the spinner null, and then there is no unit switching on their
            // page.
            if (this.unitSystemSpinner != null) {
                this.unitSystemSpinner.setSelection(initialSelectedIndex);
                this.unitSystemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final int selectedSpinnerIndex = unitSystemSpinner.getSelectedItemPosition();
                        final String[] unitSystemCodes = InitUserWeightFragment.this.getResources().getStringArray(R.array.unitsystemcodes);
                        if (selectedSpinnerIndex >= 0 && selectedSpinnerIndex < unitSystemCodes.length) {
                            final String selectedUnitSystemCode = unitSystemCodes[selectedSpinnerIndex];
                            if (UnitSystem.getUnitSystemForCode(selectedUnitSystemCode) != null) {
                                preferences.setUnitSystemCode(initActivityParent, selectedUnitSystemCode);
                                // false reads the wheels in their current unit, so the chosen
                                // weight is converted, not reset.
                                InitUserWeightFragment.this.updateEnableState(false);
                            }
                        }
                    }
                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                });
            }

            final View[] viewsToRefresh = new View[]{ fragmentView.findViewById(R.id.innerLayout) };
            new ViewRefreshTask().execute(viewsToRefresh);
            return fragmentView;
        }
        return null;
    }

    protected int getLayoutId() {
        return R.layout.init_user_weight_fragment;
    }

    @Override
    public void updateUiBeforeDisplay() {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            // Cancellation, failure and a null result are ignored, leaving the wheels as they are.
            // callOnSuccessFromUiThread returns true because onSuccess changes views.
            final IDataAccessCallback<BodyWeight> latestWeightCallback = new IDataAccessCallback<BodyWeight>() {
                @Override
                public void onCancelled() {
                    // ignore
                }
                @Override
                public void onFailure(final IDataAccessError error) {
                    // ignore
                }
                @Override
                public void onSuccess(final BodyWeight result) {
                    if (result != null) {
                        // Cached so that later refreshes through getDefaultWeightKg return this
                        // weight instead of the unit default.
                        InitUserWeightFragment.this.latestWeightKg = result.getWeightKg();
                        InitUserWeightFragment.this.updateEnableState(true);
                    }
                }
                @Override
                public boolean callOnSuccessFromUiThread() {
                    return true;
                }
            };
            initActivityParent.getAppContext().getDataAccess().getLatestWeight(initActivityParent, latestWeightCallback);
        }
    }

    protected void updateEnableState(final boolean getWeightFromData) {
        final AbstractInitActivity initActivityParent = (AbstractInitActivity) this.getActivity();
        if ((initActivityParent != null) && !initActivityParent.isFinishing()) {
            final CcnfPreferences preferences = initActivityParent.getAppContext().getPreferences();
            final UnitSystem unitSystem = preferences.getUnitSystem(initActivityParent);
            final double weightKg;
            if (getWeightFromData) {
                weightKg = this.getDefaultWeightKg(unitSystem);
            } else {
                // The label still names the unit the wheels were showing, because it is updated
                // only below; this check has to come first.
                if (WeightUnit.KILOGRAM.toString().equals(this.rightTextView.getText().toString())) {
                    // Whole part plus tenths: 72 and 5 give 72.5 kg.
                    weightKg = this.leftPicker.getValue() + (this.rightPicker.getValue() / 10d);
                } else {
                    final double weightLb = this.leftPicker.getValue() + (this.rightPicker.getValue() / 10d);
                    weightKg = UnitConverter.convertWeight(weightLb, WeightUnit.POUND, WeightUnit.KILOGRAM);
                }
            }

            // The range and label change only after the old value has been read.
            if (UnitSystem.METRIC.equals(unitSystem)) {
                this.leftPicker.setMaxValue(350);
                this.rightTextView.setText(WeightUnit.KILOGRAM.toString());
            } else {
                this.leftPicker.setMaxValue(750);
                this.rightTextView.setText(WeightUnit.POUND.toString());
            }
            this.leftPicker.setWrapSelectorWheel(false);

            final double preRounderValue;
            if (UnitSystem.METRIC.equals(unitSystem)) {
                preRounderValue = weightKg;
            } else {
                preRounderValue = UnitConverter.convertWeight(weightKg, WeightUnit.KILOGRAM, WeightUnit.POUND);
            }
            // Rounds to one decimal. At about 2.2046 lb per kg, 75 kg is 165.35 lb; times 10 plus
            // 0.5, truncated, gives 1653, so 165.3.
            final double roundedVal = ((int) (preRounderValue * 10d + 0.5)) / 10d;
            final int leftVal = (int) roundedVal;
            // The 0.5 offsets binary fraction error. 165.3 - 165 comes out as 0.2999…, and times
            // 10 plus 0.5 still truncates to 3.
            final int rightVal = (int) (((roundedVal - leftVal)) * 10 + 0.5);
            this.leftPicker.setValue(leftVal);
            this.rightPicker.setValue(rightVal);
        }
    }

    /**
     * Order of preference: the cached latest weight if positive, then 75 kg for metric, otherwise
     * 165 lb in kilograms.
     */
    protected double getDefaultWeightKg(final UnitSystem unitSystem) {
        if (this.latestWeightKg > 0) {
            return this.latestWeightKg;
        }
        if (UnitSystem.METRIC.equals(unitSystem)) {
            return 75d;
        }
        return UnitConverter.convertWeight(165d, WeightUnit.POUND, WeightUnit.KILOGRAM); // USA
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && this.unitSystemSpinner != null) {
            // sync unit system dropdown with app preferences
            Context context = this.getActivity();
            if (context == null && this.leftPicker != null) {
                context = this.leftPicker.getContext();
                if (context == null && this.getView() != null) {
                    context = this.getView().getContext();
                }
            }

            if (context != null) {
                final String unitSystemCode = this.getUnitSystem(context).getCode();
                final String[] unitSystemCodes = context.getResources().getStringArray(R.array.unitsystemcodes);
                int newSelectedIndex = 0;
                for (int i = 0; i < unitSystemCodes.length; i++) {
                    if (unitSystemCode.equals(unitSystemCodes[i])) {
                        newSelectedIndex = i;
                        break;
                    }
                }
                this.unitSystemSpinner.setSelection(newSelectedIndex);
            }
        }
    }

    /**
     * Reads the code straight from default shared preferences under "unitsystem2"; METRIC is
     * returned when the key is missing or the code is unknown.
     */
    public UnitSystem getUnitSystem(final Context context) {
        final UnitSystem result = UnitSystem.getUnitSystemForCode(this.getSharedPrefs(context).getString("unitsystem2", null));
        return result == null ? UnitSystem.METRIC : result;
    }

    /**
     * Throws IllegalArgumentException for a null context; setMenuVisibility checks for null before
     * calling.
     */
    private SharedPreferences getSharedPrefs(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
