/*
 * Checks that the app, started from its manifest, builds the full edition's delegate and app
 * context, and that the delegate holds that same context. It also checks that the pro features are
 * off without a purchase.
 */
package org.calnenia.ccnf.app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.calnenia.android.common.context.CalneNiaApplication;
import org.calnenia.android.common.context.CalneNiaStaticApplication;
import org.calnenia.android.common.context.IApplicationDelegate;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.common.context.StartedApp;
import org.calnenia.ccnf.app.gui.main.InitActivity;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start: the Application, the delegate chosen by the package name and the full edition's app context. */
@RunWith(RobolectricTestRunner.class)
public class FullEditionStartTest {
	@Test
	public void packageNameSelectsTheFullEditionDelegateAndContext() throws Exception {
		// StartedApp clears the static application's initialized flag and binds the database
		// service, so the delegate is built anew for this test's Application.
		final ICcnfAppContext appContext = new StartedApp().appContext;
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof CalneNiaApplication);
		final IApplicationDelegate delegate = CalneNiaStaticApplication.getInstance(app, app).getApplicationDelegate();
		assertTrue(delegate instanceof FullEditionApplicationDelegate);
		assertTrue(appContext instanceof FullEditionAppContext);
		// assertSame: the context the delegate holds is the very object the test got, not an equal
		// one.
		assertSame(appContext, ((FullEditionApplicationDelegate)delegate).getAppContext());
		assertEquals(CcnfEdition.FULL, appContext.getEdition());
		assertEquals(InitActivity.class, appContext.getInitActivityClass());
	}

	@Test
	public void withoutPurchaseThereIsNoProVersion() throws Exception {
		final ICcnfAppContext appContext = new StartedApp().appContext;
		final Application app = RuntimeEnvironment.getApplication();
		// In a freshly started app neither pro feature is on, and the platinum licence validity
		// comes back as -1 days.
		assertFalse(appContext.isProVersion(app, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM));
		assertEquals(-1, ((FullEditionAppContext)appContext).getProPlatinumLicenseValidityDays(app));
		// With false, the name is the plain app_name string; this R is the app module's own, not
		// the common one.
		assertEquals(app.getString(R.string.app_name), appContext.getAppName(app, false));
	}
}
