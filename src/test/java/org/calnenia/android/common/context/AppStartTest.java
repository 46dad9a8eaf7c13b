package org.calnenia.android.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its manifest: the Application class runs and the compiled resources resolve. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void applicationStartsInLightMode() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CalneNiaApplication);
		assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
		assertEquals("org.calnenia.ccnf.app", RuntimeEnvironment.getApplication().getPackageName());
	}
}
