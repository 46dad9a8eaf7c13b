/*
 * Runs the first-launch wizard in Robolectric. Without accepted terms, it opens the legal screen
 * first. With the terms accepted, the filled-in wizard stores height, birthday and gender in the
 * preferences and the weight in the database, creates the database file and opens the dashboard.
 */
package org.calnenia.ccnf.app.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.app.StartSupport;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.main.LegalActivity;
import org.calnenia.ccnf.common.gui.main.MainActivity;
import org.calnenia.ccnf.common.io.data.BodyWeight;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.Gender;
import org.calnenia.ccnf.common.io.prefs.UnitSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-launch wizard: terms first, then the steps; the values land in the preferences and the database. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {
	@Test
	public void firstLaunchAsksForTheTermsFirst() throws Exception {
		// Built only for its effects: a fresh delegate and a bound database service. No terms
		// revision is accepted, so the legal screen comes first.
		new StartedApp();
		final InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		final Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LegalActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wizardStoresTheValuesAndOpensTheDashboard() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final ICcnfAppContext appContext = new StartedApp().appContext;
		final CcnfPreferences prefs = appContext.getPreferences();
		// Accepting the current terms revision up front keeps the legal screen from opening, so
		// fillWizard meets only wizard pages.
		prefs.setAcceptedTermsOfServiceRevisionUser(app, Integer.parseInt(app.getString(R.string.init_terms_of_service_revision)));
		prefs.setUnitSystemCode(app, UnitSystem.METRIC.getCode());
		final InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		StartSupport.fillWizard(activity);

		// The wait step: the database is set up in the background, then the dashboard opens.
		final AtomicReference<Intent> next = new AtomicReference<>();
		// getNextStartedActivity takes the intent off the queue, so the first one seen is kept in
		// the reference; it appears only once the background database setup is done.
		StartSupport.waitFor(() -> {
			next.set(shadowOf(activity).getNextStartedActivity());
			return next.get() != null;
		});
		assertEquals(MainActivity.class.getName(), next.get().getComponent().getClassName());
		assertEquals(178d, prefs.getHeightCm(app), 0.01d);
		assertEquals(1988, prefs.getUserBirthday(app).get(Calendar.YEAR));
		// fillWizard picks position 1 of the gender spinner, which is stored as FEMALE.
		assertEquals(Gender.FEMALE, prefs.getGender(app));
		final AtomicReference<BodyWeight> weight = new AtomicReference<>();
		// The two weight pickers were set to 72 and 5, stored together as 72.5 kg. Returning false
		// lets onSuccess run off the UI thread, so the AtomicReference carries the result across.
		appContext.getDataAccess().getLatestWeight(activity, new IDataAccessCallback<BodyWeight>() {
			@Override
			public boolean callOnSuccessFromUiThread() {
				return false;
			}

			@Override
			public void onSuccess(final BodyWeight result) {
				weight.set(result);
			}

			@Override
			public void onFailure(final IDataAccessError error) {
			}

			@Override
			public void onCancelled() {
			}
		});
		StartSupport.waitFor(() -> weight.get() != null);
		assertEquals(72.5d, weight.get().getWeightKg(), 0.01d);
		assertTrue(app.getDatabasePath("garmera.db").exists());
	}
}
