package org.calnenia.ccnf.common.gui.diet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.data.DietAssistantRunStates;
import org.calnenia.ccnf.common.io.data.EventDietAssistant;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dataload.DietAssistantEvents;

/**
 * The diet assistant of the started app: a plan is set up in the wizard and stored, the assistant
 * then shows its tips and, when opened again, its status; a weight at the target is detected as success.
 */
@RunWith(RobolectricTestRunner.class)
public class DietAssiActivityTest {

    static {
        // activities get their own context with a display, as on a device (the banner ad asks for it)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    private final StartedApp started = new StartedApp();

    private DietAssiActivity open() {
        return Robolectric.buildActivity(DietAssiActivity.class).setup().get();
    }

    private EventDietAssistant storedPlan(final DietAssiActivity activity) {
        return StartedApp.<EventDietAssistant>call(cb -> DietAssistantEvents.loadAssistantEventForActivity(activity, new DateNoTime(), cb));
    }

    @Test
    public void planIsSetUpShownAndItsSuccessDetected() {
        final CcnfPreferences prefs = started.appContext.getPreferences();
        prefs.setGenderCode(started.app, "F");
        prefs.setHeightCm(started.app, 168.0);
        final Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -40);
        prefs.setUserBirthday(started.app, birthday);
        prefs.setUnitSystemCode(started.app, UnitSystem.METRIC.getCode());

        // the wizard: from 80 kg to 75 kg
        final DietAssiActivity wizard = open();
        StartedApp.waitFor("wizard", () -> wizard.findViewById(R.id.startWeightEditText) != null);
        assertEquals(DietAssiActivity.Steps.SETTINGS.getIndex(), wizard.getViewPagerIndex());
        ((EditText) wizard.findViewById(R.id.startWeightEditText)).setText("80");
        ((EditText) wizard.findViewById(R.id.targetWeightEditText)).setText("75");
        wizard.pressedSettingsNextButton();
        final List<DietVariant> variants = wizard.getVariants();
        // the plans to lose 5 kg, one of them recommended
        DietVariant recommended = null;
        for (final DietVariant variant : variants) {
            assertTrue(variant.getWeightDiff() < 0.0);
            if (recommended == null && DietVariantRecommendation.POSITIVE.equals(variant.getRecommendation())) {
                recommended = variant;
            }
        }
        recommended.setSelected(true);
        wizard.pressedVariantsNextButton();
        StartedApp.waitFor("tips", () -> wizard.getViewPagerIndex() == DietAssiActivity.Steps.TIPS.getIndex());

        final EventDietAssistant plan = storedPlan(wizard);
        assertEquals(DietAssistantRunStates.ACTIVE_REGULAR, plan.getRunState());
        assertEquals(75.0, plan.getTargetWeightKg(), 1e-9);
        assertEquals(recommended.getBasicEnergyNeeds(), plan.getBasicEnergyNeeds());
        assertEquals(recommended.getTargetDate(), plan.getTargetDate());
        // the start weight was entered in the weight diary
        final ICcnfDataAccess access = started.appContext.getDataAccess();
        final BodyWeight start = StartedApp.<BodyWeight>call(cb -> access.getWeightByDate(wizard, cb, new DateNoTime(), true));
        assertEquals(80.0, start.getWeightKg(), 1e-9);

        // opened again, the assistant shows the running plan; not at the target yet
        final DietAssiActivity status = open();
        StartedApp.waitFor("status", () -> status.findViewById(R.id.targetWeightTextView) != null
                && "75.0".equals(((TextView) status.findViewById(R.id.targetWeightTextView)).getText().toString()));
        assertNull(status.getSupportFragmentManager().findFragmentByTag("1053"));

        // the weight reaches the target: success
        start.setWeightKg(74.8);
        StartedApp.<Void>call(cb -> access.updateWeight(status, cb, start));
        final DietAssiActivity success = open();
        StartedApp.waitFor("success", () -> success.getSupportFragmentManager().findFragmentByTag("1053") != null);
        assertNotNull(success.getSupportFragmentManager().findFragmentByTag("1053"));
    }
}
