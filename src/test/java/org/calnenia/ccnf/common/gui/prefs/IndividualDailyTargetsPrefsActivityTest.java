/*
 * Uses the StartedApp fixture and its preferences to drive the nutrition settings screens, then
 * reads the stored results back through IndividualDailyTargets, ReferenceCriteriaTable and the
 * preferences. prefsFragment finds the settings fragment that clicks are sent to, and
 * MealPrefsActivityTest uses it too. The energy test sets a profile and a weight, clicks the
 * targets entry once without and once with the legacy-rules flag, and opens the screen from the
 * intent that was started. It then changes the target and leaves with back. The diet test picks a
 * split other than the stored one and checks what was stored.
 */
package org.calnenia.ccnf.common.gui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Calendar;

import app.dataload.UnitConverter;
import energy2.ReferenceCriteriaTable;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinition;
import org.calnenia.ccnf.common.io.prefs.EnergyDistributionDefinitionEnum;
import org.calnenia.ccnf.common.logic.prefs.IndividualDailyTargets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The nutrition settings of the started app: the personal daily targets start from the reference
 * values of the profile and an own target replaces the reference value; the macro split is chosen from
 * the diets offered.
 */
@RunWith(RobolectricTestRunner.class)
public class IndividualDailyTargetsPrefsActivityTest {

    /**
     * One fixture per test instance, whose preferences are shared by all the tests' checks.
     */
    private final StartedApp started = new StartedApp();
    private final CcnfPreferences prefs = started.appContext.getPreferences();

    /**
     * Returns the first PreferenceFragmentCompat in the activity's fragment manager. If there is
     * none, the AssertionError names the activity.
     */
    static PreferenceFragmentCompat prefsFragment(final FragmentActivity activity) {
        for (final Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                return (PreferenceFragmentCompat) fragment;
            }
        }
        throw new AssertionError("no settings on " + activity);
    }

    @Test
    public void ownEnergyTargetReplacesTheReferenceValue() {
        // Gender, height and age are stored before the screen is built, because the reference
        // values depend on the profile.
        prefs.setGenderCode(started.app, "M");
        prefs.setHeightCm(started.app, 180.0);
        final Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        prefs.setUserBirthday(started.app, birthday);
        final NutritionsPrefsActivity nutritions = Robolectric.buildActivity(NutritionsPrefsActivity.class).setup().get();
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(80.0);
        weight.setDate(new DateNoTime());
        // The weight of 80 kg for today matches the 80.0 given to ReferenceCriteriaTable below.
        StartedApp.<Long>call(cb -> started.appContext.getDataAccess().insertWeight(nutritions, cb, weight));

        // without Pro, and not a user of the old rules, the targets stay closed
        prefsFragment(nutritions).findPreference("individualDailyTargetsPreference").performClick();
        StartedApp.waitFor("click", () -> true);
        // No started activity means the first click opened nothing.
        assertNull(shadowOf(nutritions).getNextStartedActivity());

        // a user of the old rules opens them
        prefs.setFullIndDailyTargetsLegacyRulesFlag(started.app, true);
        // The same click is repeated now that the legacy-rules flag is set.
        prefsFragment(nutritions).findPreference("individualDailyTargetsPreference").performClick();
        final Intent[] next = new Intent[1];
        StartedApp.waitFor("targets screen", () -> (next[0] = shadowOf(nutritions).getNextStartedActivity()) != null);
        assertEquals(IndividualDailyTargetsPrefsActivity.class.getName(), next[0].getComponent().getClassName());

        // The activity is built from the intent that was actually started, so that intent's extras
        // reach it.
        final IndividualDailyTargetsPrefsActivity targets = Robolectric.buildActivity(IndividualDailyTargetsPrefsActivity.class, next[0]).setup().get();
        final EditText energy = targets.findViewById(R.id.energyEditText);
        // The fields are filled after the activity is set up, so the test waits for text to
        // appear.
        StartedApp.waitFor("targets", () -> energy.getText().length() > 0);
        final CheckBox useReference = targets.findViewById(R.id.energyCheckbox);
        // A checked box means the reference value is in use.
        assertTrue(useReference.isChecked());
        final double reference = new ReferenceCriteriaTable(started.app, 80.0, 0.0, false, prefs).getEnergy();
        // The field shows the reference energy rounded to a whole number. For example, 2345.6
        // would show as 2346.
        assertEquals(String.valueOf(Math.round(reference)), energy.getText().toString());

        // The checkbox is cleared before typing, so the typed value counts as an own target.
        useReference.setChecked(false);
        energy.setText("1800");
        targets.getOnBackPressedDispatcher().onBackPressed();

        // Leaving with back stored the typed 1800.
        assertEquals(1800.0, new IndividualDailyTargets(started.app, prefs).getIndividualTarget(FoodValueIndices.INDEX_ENERGY), 1e-9);
        // With true as the fourth argument, the table returns the own energy target instead of the
        // reference value.
        assertEquals(1800.0, new ReferenceCriteriaTable(started.app, 80.0, 0.0, true, prefs).getEnergy(), 1e-9);
        // the other targets still follow the reference values
        assertTrue(new IndividualDailyTargets(started.app, prefs).usesDefault(FoodValueIndices.INDEX_PROTEIN));
    }

    @Test
    public void ownPhosphorTargetTypedBeforeLeavingIsKept() {
        final BodyWeight weight = new BodyWeight();
        weight.setWeightKg(80.0);
        weight.setDate(new DateNoTime());
        // The weight goes straight into the database, and no profile is set for this test.
        started.db.insertWeight(weight);
        final IndividualDailyTargetsPrefsActivity targets = Robolectric.buildActivity(IndividualDailyTargetsPrefsActivity.class).setup().get();
        final EditText phosphor = targets.findViewById(R.id.phosphorEditText);
        StartedApp.waitFor("targets", () -> phosphor.getText().length() > 0);

        ((CheckBox) targets.findViewById(R.id.phosphorCheckbox)).setChecked(false);
        // The value is typed in the unit the screen shows next to the field.
        phosphor.setText("900");
        // the field still has the focus when the screen is left
        targets.getOnBackPressedDispatcher().onBackPressed();

        final WeightUnit shown = WeightUnit.getWeightUnitForCode(((TextView) targets.findViewById(R.id.phosphorUnitTextView)).getText().toString());
        // The stored target is 900 converted from the shown unit to phosphor's default unit, so it
        // stays 900 if both units are the same.
        assertEquals(UnitConverter.convertWeight(900.0, shown, FoodValueIndices.INDEX_PHOSPHOR.getDefaultWeightUnit()),
                new IndividualDailyTargets(started.app, prefs).getIndividualTarget(FoodValueIndices.INDEX_PHOSPHOR), 1e-9);
    }

    @Test
    public void macroSplitIsChosenFromTheDiets() {
        final EnergyDistributionDefPrefsActivity activity = Robolectric.buildActivity(EnergyDistributionDefPrefsActivity.class).setup().get();
        final Spinner diets = activity.findViewById(R.id.dietSpinner);
        // The search skips diets without a definition and the one already stored, so selecting the
        // result must change the preference.
        int chosen = -1;
        for (int i = 0; i < diets.getCount(); i++) {
            final EnergyDistributionDefinitionEnum diet = (EnergyDistributionDefinitionEnum) diets.getItemAtPosition(i);
            if (diet.getDefinition() != null && !diet.getDefinition().equals(prefs.getEnergyDistributionDefinition(started.app))) {
                chosen = i;
                break;
            }
        }
        diets.setSelection(chosen);
        // The condition holds at once and only gives StartedApp.waitFor a turn for the selection
        // to be handled.
        StartedApp.waitFor("selection", () -> true);

        final EnergyDistributionDefinition split = ((EnergyDistributionDefinitionEnum) diets.getItemAtPosition(chosen)).getDefinition();
        final EnergyDistributionDefinition stored = prefs.getEnergyDistributionDefinition(started.app);
        assertEquals(split.getCarbPercentage(), stored.getCarbPercentage());
        assertEquals(split.getProteinPercentage(), stored.getProteinPercentage());
        assertEquals(split.getFatPercentage(), stored.getFatPercentage());
        // The three percentages of the stored split add up to 100.
        assertEquals(100, stored.getCarbPercentage() + stored.getProteinPercentage() + stored.getFatPercentage());
    }
}
