/*
 * Checks settings screens of the started app under Robolectric by clicking preferences and reading
 * the stored values back through the app context's preferences. Sub-screens are reached by
 * clicking a row in the main settings, taking the intent the activity started from its shadow and
 * building the target activity from it. Their fragments are found with the helper from
 * IndividualDailyTargetsPrefsActivityTest. The energy-unit test also seeds and opens the analysis
 * through AnalysisActivity2Test's helpers, so it depends on the diary they create.
 */
package org.calnenia.ccnf.common.gui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2;
import org.calnenia.ccnf.common.gui.analysis.AnalysisActivity2Test;
import org.calnenia.ccnf.common.io.prefs.BasalMetabolicRateAlgorithm;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings of the started app: a changed setting is stored and the screens show it, and the
 * settings open their sub-screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivity2Test {

    /**
     * JUnit makes a new instance for each test, so each test gets its own started app from this
     * field before any activity is built.
     */
    private final StartedApp started = new StartedApp();

    @Test
    public void energyInKilojoulesIsStoredAndShownInTheAnalysis() {
        final PrefsActivity2 settings = Robolectric.buildActivity(PrefsActivity2.class).setup().get();
        final PreferenceFragmentCompat fragment = IndividualDailyTargetsPrefsActivityTest.prefsFragment(settings);
        // Clicking the checkbox keyed energyunit unchecks it, and the unchecked state is expected
        // to be stored as EnergyUnit.KJ.
        final CheckBoxPreference kcal = fragment.findPreference("energyunit");
        kcal.performClick();
        assertFalse(kcal.isChecked());
        assertEquals(EnergyUnit.KJ, started.appContext.getPreferences().getEnergyUnit(started.app));

        // 500 kcal a day in the analysis are now shown as kJ
        AnalysisActivity2Test.diary(started);
        // A one-element array, because the open helper hands the opened analysis back through its
        // argument.
        final AnalysisActivity2[] opened = new AnalysisActivity2[1];
        AnalysisActivity2Test.open(started, opened);
        // 500 kcal × 4.1868 kJ per kcal = 2093.4, shown with one decimal place.
        assertEquals("2093.4", ((TextView) opened[0].findViewById(R.id.consumptionEnergyTableTextView)).getText().toString());
        assertEquals("kJ", ((TextView) opened[0].findViewById(R.id.consumptionEnergyTextView)).getText().toString());
    }

    @Test
    public void trainingsFoodSearchAndNutritionSettingsOpenFromTheSettings() {
        final PrefsActivity2 settings = Robolectric.buildActivity(PrefsActivity2.class).setup().get();
        final PreferenceFragmentCompat fragment = IndividualDailyTargetsPrefsActivityTest.prefsFragment(settings);

        // Each sub-screen check follows the same path: click the row, take the started intent from
        // the settings' shadow, assert its class and build that activity from it.
        fragment.findPreference("trainingsPreference").performClick();
        final Intent trainings = shadowOf(settings).getNextStartedActivity();
        assertEquals(TrainingsPrefsActivity.class.getName(), trainings.getComponent().getClassName());
        final TrainingsPrefsActivity trainingsScreen = Robolectric.buildActivity(TrainingsPrefsActivity.class, trainings).setup().get();
        final CheckBoxPreference weight = IndividualDailyTargetsPrefsActivityTest.prefsFragment(trainingsScreen).findPreference("weightForTrainingEnergy");
        // One click is expected to store false, so the setting must have been true before it.
        weight.performClick();
        assertFalse(started.appContext.getPreferences().isWeightForTrainingEnergy(started.app));

        fragment.findPreference("browseDbPreference").performClick();
        final Intent browse = shadowOf(settings).getNextStartedActivity();
        assertEquals(BrowseDatabasePrefsActivity.class.getName(), browse.getComponent().getClassName());
        final BrowseDatabasePrefsActivity browseScreen = Robolectric.buildActivity(BrowseDatabasePrefsActivity.class, browse).setup().get();
        final CheckBoxPreference fuzzy = IndividualDailyTargetsPrefsActivityTest.prefsFragment(browseScreen).findPreference("fuzzysearch");
        // The fuzzy search row must exist on the browse screen before it is clicked.
        assertNotNull(fuzzy);
        fuzzy.performClick();
        // As with the weight setting, one click is expected to turn fuzzy search off.
        assertFalse(started.appContext.getPreferences().isFuzzySearchEnabled(started.app));

        // without Pro a BMR formula other than the default is refused, and its row names the formula in use
        fragment.findPreference("nutritionsPreference").performClick();
        // The intent is taken straight from the shadow here, without checking its class as the
        // other two rows do.
        final NutritionsPrefsActivity nutritionScreen = Robolectric.buildActivity(NutritionsPrefsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        final ListPreference bmr = IndividualDailyTargetsPrefsActivityTest.prefsFragment(nutritionScreen).findPreference("basalMetabolicRateAlgorithm");
        // setValue sets the Mifflin-St Jeor code from code, not through a click in the list
        // dialog.
        bmr.setValue(BasalMetabolicRateAlgorithm.MIFFLIN_STJEOR.getCode());
        // The summary is read right after the set, and the test expects it still to name
        // Harris-Benedict (1984).
        assertEquals("Harris-Benedict (1984)", bmr.getSummary().toString());
    }
}
