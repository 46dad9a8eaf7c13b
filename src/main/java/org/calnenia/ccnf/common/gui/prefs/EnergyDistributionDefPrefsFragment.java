/*
 * Lets the user split daily energy between fat, carbohydrate and protein with three 0–100 sliders
 * and a spinner of predefined diets, keeping the two in step. Moving a slider looks for a
 * predefined entry that matches all three values and moves the spinner to it, or to index 0 when
 * none matches. Choosing a spinner entry pushes its percentages into the sliders.
 * updateEnableState shows the total in green only at exactly 100 and writes the preference only
 * then, so partial totals are never stored. The slider values and the last custom split survive
 * recreation through the saved-instance Bundle.
 */
package org.calnenia.ccnf.common.gui.prefs;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.florent37.androidslidr.Slidr;

import java.util.Locale;

import org.calnenia.android.common.app.AbstractCalneNiaFragment;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinitionEnum;

public class EnergyDistributionDefPrefsFragment extends AbstractCalneNiaFragment implements
                AdapterView.OnItemSelectedListener, Slidr.Listener {
    
    // ================================================================================
    // Constants
    // ================================================================================
    
    private static final String KEY_STATE_ENERGY_DISTRIBUTION_DEFINITION = "energyDistributionDef";
    private static final String KEY_STATE_LAST_USER_DEFINED_ENERGY_DISTRIBUTION_DEFINITION = "lastUserDefinedEnergyDistributionDef";
    
    // ================================================================================
    // Fields
    // ================================================================================
    
    private TextView totalTextView;
    private TextView totalPercentTextView;
    private Spinner dietSpinner;
    private Slidr fatSeekbar;
    private Slidr carbSeekbar;
    private Slidr proteinSeekbar;
    /**
     * Slider values restored from saved state. When set, onCreateView uses them instead of the
     * stored preference, so edits that were never persisted (even ones not summing to 100) survive
     * recreation.
     */
    private EnergyDistributionDefinition oldEnergyDistributionDef;
    private int redColor;
    private int greenColor;
    /**
     * True while this class sets sliders or the spinner itself, so valueChanged skips those
     * updates instead of deriving a spinner selection from half-applied values.
     */
    private boolean ignoreSeekbarUpdate;
    /**
     * Most recent split that matched no predefined diet, or matched USER_DEFINED. It is put back
     * into the sliders when the user picks the entry whose definition is null.
     */
    private EnergyDistributionDefinition lastUserDefinedEnergyDistributionDef;
    
    // ================================================================================
    // Methods
    // ================================================================================
    
    private void updateEnableState() {
        // Views exist only after onCreateView, and listeners may fire before then or while the
        // activity is finishing; both early returns cover those cases.
        if (dietSpinner == null) {
            return;
        }
        EnergyDistributionDefPrefsActivity ctx = (EnergyDistributionDefPrefsActivity) getActivity();
        if ((ctx == null) || ctx.isFinishing()) {
            return;
        }
        final int fat = roundSlidrValue(fatSeekbar.getCurrentValue());
        final int carb = roundSlidrValue(carbSeekbar.getCurrentValue());
        final int protein = roundSlidrValue(proteinSeekbar.getCurrentValue());
        final int sum = fat + carb + protein;
        // Left-pads the total to three characters so the label width stays fixed; for example 7
        // becomes "  7", 85 becomes " 85" and 100 is unchanged.
        final StringBuilder sb = new StringBuilder();
        if (sum < 10) {
            sb.append(' ');
        }
        if (sum < 100) {
            sb.append(' ');
        }
        sb.append(sum);
        totalTextView.setText(sb.toString());
        totalTextView.setTextColor(sum == 100 ? greenColor : redColor);
        totalPercentTextView.setTextColor(sum == 100 ? greenColor : redColor);
        // Persists only a complete split. Note that the constructor takes carb, protein and fat in
        // that order, which differs from the slider order above.
        if (sum == 100) {
            ctx.getAppContext().getPreferences().setEnergyDistributionDefinition(ctx,
                            new EnergyDistributionDefinition(carb, protein, fat));
        }
    }

    // the small offset compensates for float imprecision before truncating
    private int roundSlidrValue(final float val) {
        // For example, 29.97f becomes 30.07f and truncates to 30, while 30.5f becomes 30.6f and
        // still truncates to 30, so this is not round-to-nearest.
        return (int) (val + 0.1f);
    }
    
    @Override
    protected String getAdMobUnitId() {
        return null;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final EnergyDistributionDefPrefsActivity act = (EnergyDistributionDefPrefsActivity) getActivity();
        if ((act == null) || act.isFinishing()) {
            return null;
        }
        devLog("EnergyDistributionDefPrefsFragment", "onCreateView");
        
        // Saved state is read before the sliders are initialised, so it takes priority over the
        // stored preference.
        if (savedInstanceState != null) {
            oldEnergyDistributionDef = (EnergyDistributionDefinition) savedInstanceState.getSerializable(KEY_STATE_ENERGY_DISTRIBUTION_DEFINITION);
            lastUserDefinedEnergyDistributionDef = (EnergyDistributionDefinition) savedInstanceState.getSerializable(KEY_STATE_LAST_USER_DEFINED_ENERGY_DISTRIBUTION_DEFINITION);
        }
        
        final View view = inflater.inflate(R.layout.energydistribution_prefs_fragment, container, false);
        setFragmentView(view);
    
        final Resources res = act.getResources();
        // Falls back to the platform red and green when no Resources object is available.
        redColor = (res == null) ? Color.RED : res.getColor(R.color.energy_distribution_definition_red, null);
        greenColor = (res == null) ? Color.GREEN : res.getColor(R.color.energy_distribution_definition_green, null);
        
        dietSpinner = view.findViewById(R.id.dietSpinner);
        fatSeekbar = view.findViewById(R.id.fatSeekbar);
        carbSeekbar = view.findViewById(R.id.carbSeekbar);
        proteinSeekbar = view.findViewById(R.id.proteinSeekbar);
        totalTextView = view.findViewById(R.id.sumTextView);
        totalPercentTextView = view.findViewById(R.id.sumPercentTextView);

        fatSeekbar.setMax(100);
        carbSeekbar.setMax(100);
        proteinSeekbar.setMax(100);
        
        // The sliders are filled before their listeners are registered further down, so this
        // initial load does not pass through valueChanged.
        EnergyDistributionDefinition prefsEnergyDistDef = oldEnergyDistributionDef;
        if (prefsEnergyDistDef == null) {
            prefsEnergyDistDef = act.getAppContext().getPreferences().getEnergyDistributionDefinition(act);
        }
        fatSeekbar.setCurrentValue(prefsEnergyDistDef.getFatPercentage());
        carbSeekbar.setCurrentValue(prefsEnergyDistDef.getCarbPercentage());
        proteinSeekbar.setCurrentValue(prefsEnergyDistDef.getProteinPercentage());
        
        EnergyDistributionDefinitionEnum.initStrings(act);
        final EnergyDistributionDefinitionEnum[] defs = EnergyDistributionDefinitionEnum.values();
        final ArrayAdapter<EnergyDistributionDefinitionEnum> diAdapt = new ArrayAdapter<>(act, android.R.layout.simple_spinner_item, defs);
        diAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dietSpinner.setAdapter(diAdapt);
        int spinnerSelIndex = 0;
        final EnergyDistributionDefinitionEnum sel = EnergyDistributionDefinitionEnum.getMatchingElement(prefsEnergyDistDef);
        // A split with no predefined match keeps spinner index 0 and becomes the remembered custom
        // split. Otherwise the matching enum's position in values() is selected.
        if ((sel == null) || EnergyDistributionDefinitionEnum.USER_DEFINED.equals(sel)) {
            lastUserDefinedEnergyDistributionDef = prefsEnergyDistDef;
        } else {
            for (int i = 0; i < defs.length; i++) {
                if (sel.equals(defs[i])) {
                    spinnerSelIndex = i;
                    break;
                }
            }
        }
        dietSpinner.setSelection(spinnerSelIndex);
    
        final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.FORMAT);
        // Both formatters print the truncated integer percentage, so 42.05f shows as "42 %"; the
        // %% in the pattern produces a literal percent sign.
        final Slidr.RegionTextFormatter regionTextFormatter = (regionIndex, percentage) ->
                {
                    return String.format(locale, "%d %%", roundSlidrValue(percentage));
                };
                
        final Slidr.TextFormatter textFormatter = (percentage) ->
                {
                    return String.format(locale, "%d %%", roundSlidrValue(percentage));
                };
        
        fatSeekbar.setListener(this);
        carbSeekbar.setListener(this);
        proteinSeekbar.setListener(this);
        fatSeekbar.setRegionTextFormatter(regionTextFormatter);
        carbSeekbar.setRegionTextFormatter(regionTextFormatter);
        proteinSeekbar.setRegionTextFormatter(regionTextFormatter);
        fatSeekbar.setTextFormatter(textFormatter);
        carbSeekbar.setTextFormatter(textFormatter);
        proteinSeekbar.setTextFormatter(textFormatter);
        
        dietSpinner.setOnItemSelectedListener(this);
        // The initial refresh paints the total and, if it is 100, writes the same split back to
        // preferences.
        updateEnableState();
        if (totalPercentTextView != null) {
            totalPercentTextView.requestFocus();
        }
        return view;
    }

    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
        final EnergyDistributionDefinitionEnum defEnum = (EnergyDistributionDefinitionEnum) dietSpinner.getSelectedItem();
        if (defEnum != null) {
            // A null definition marks the custom entry. The remembered split is restored if there
            // is one; otherwise the sliders are left as they are.
            if (defEnum.getDefinition() == null) {
                if (lastUserDefinedEnergyDistributionDef != null) {
                    // Suppression covers fat and carb only. The protein update runs with the flag
                    // cleared, so if the slider reports it, valueChanged runs once with all three
                    // new values already in place.
                    ignoreSeekbarUpdate = true;
                    try {
                        fatSeekbar.setCurrentValue(lastUserDefinedEnergyDistributionDef.getFatPercentage());
                        carbSeekbar.setCurrentValue(lastUserDefinedEnergyDistributionDef.getCarbPercentage());
                    } finally {
                        ignoreSeekbarUpdate = false;
                    }
                    proteinSeekbar.setCurrentValue(lastUserDefinedEnergyDistributionDef.getProteinPercentage());
                }
            } else {
                ignoreSeekbarUpdate = true;
                try {
                    fatSeekbar.setCurrentValue(defEnum.getDefinition().getFatPercentage());
                    carbSeekbar.setCurrentValue(defEnum.getDefinition().getCarbPercentage());
                } finally {
                    ignoreSeekbarUpdate = false;
                }
                proteinSeekbar.setCurrentValue(defEnum.getDefinition().getProteinPercentage());
            }
        }
        // Runs in both branches, so the total and its colour follow the new selection.
        updateEnableState();
    }

    public void onNothingSelected(final AdapterView<?> parent) {
        updateEnableState();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle icicle) {
        // The sliders are null before onCreateView. The current values are saved even when they do
        // not sum to 100.
        if (fatSeekbar != null) {
            final int fat = roundSlidrValue(fatSeekbar.getCurrentValue());
            final int carb = roundSlidrValue(carbSeekbar.getCurrentValue());
            final int protein = roundSlidrValue(proteinSeekbar.getCurrentValue());
            oldEnergyDistributionDef = new EnergyDistributionDefinition(carb, protein, fat);
            icicle.putSerializable(KEY_STATE_ENERGY_DISTRIBUTION_DEFINITION, oldEnergyDistributionDef);
        }
        if (lastUserDefinedEnergyDistributionDef != null) {
            icicle.putSerializable(KEY_STATE_LAST_USER_DEFINED_ENERGY_DISTRIBUTION_DEFINITION, lastUserDefinedEnergyDistributionDef);
        }
        super.onSaveInstanceState(icicle);
    }
    
    @Override
    protected boolean supportsAds() {
        return false;
    }
    
    @Override
    public void valueChanged(Slidr slidr, float value) {
        if ((fatSeekbar == null) || ignoreSeekbarUpdate) {
            return;
        }
        final int fat = roundSlidrValue(fatSeekbar.getCurrentValue());
        final int carb = roundSlidrValue(carbSeekbar.getCurrentValue());
        final int protein = roundSlidrValue(proteinSeekbar.getCurrentValue());
        final EnergyDistributionDefinition definition = new EnergyDistributionDefinition(carb, protein, fat);
        final EnergyDistributionDefinitionEnum sel = EnergyDistributionDefinitionEnum.getMatchingElement(definition);
        // select the matching predefined diet, otherwise the first (user defined) entry
        int spinnerSelIndex = 0;
        // Example: moving a slider away from a predefined diet's values leaves no match, so the
        // current values become the custom split and index 0 is targeted. The resulting
        // onItemSelected then restores exactly these values, so the sliders do not jump.
        if ((sel == null) || EnergyDistributionDefinitionEnum.USER_DEFINED.equals(sel)) {
            lastUserDefinedEnergyDistributionDef = definition;
        } else {
            EnergyDistributionDefinitionEnum[] defs = EnergyDistributionDefinitionEnum.values();
            for (int i = 0; i < defs.length; i++) {
                if (sel.equals(defs[i])) {
                    spinnerSelIndex = i;
                    break;
                }
            }
        }
        // An unchanged selection produces no onItemSelected, so the refresh happens here. A
        // changed selection leads to onItemSelected, which does the refresh itself.
        if (spinnerSelIndex == dietSpinner.getSelectedItemPosition()) {
            updateEnableState();
        } else {
            ignoreSeekbarUpdate = true;
            try {
                dietSpinner.setSelection(spinnerSelIndex);
            } finally {
                ignoreSeekbarUpdate = false;
            }
        }
    }
    
    @Override
    public void bubbleClicked(Slidr slidr) {
    }
    
}
