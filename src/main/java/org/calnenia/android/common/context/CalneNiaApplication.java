package org.calnenia.android.common.context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

/**
 * Base application class of the apps.
 * <p>
 * {@link #onCreate()} disables night mode.
 */
public class CalneNiaApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// Forces the light theme for every app built on this base class, whatever the system
		// setting.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
	}
}
