/*
 * Holds one process-wide instance that, on the first call to getInstance, runs the app initializer
 * and picks an edition delegate class by matching the app's package name against four known names.
 * It then loads that class by reflection, creates it and calls its init with the same application
 * and context. If the package is unknown, or the class cannot be loaded or created, the
 * initialized flag is reset, so the next getInstance call runs the whole sequence again, including
 * the initializer. getApplicationDelegate returns null until a delegate has been created.
 */
package org.calnenia.android.common.context;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import appinit.AppInitializer;

/**
 * Manages the singleton instance holding the edition-specific application delegate.
 */
public final class CalneNiaStaticApplication {
	/**
	 * Log tag for the error messages written while the delegate is being chosen and created.
	 */
	private static final String TAG = "CalneNiaStaticApplication";

	/**
	 * Known package names; each is paired with the delegate class name in the same position of the
	 * list below.
	 */
	private static final String PACKAGE_NAME_CALORIES_FULL = "org.calnenia.ccnf.app";
	private static final String PACKAGE_NAME_CALORIES_WORLD = "org.calnenia.ccnf.world";
	private static final String PACKAGE_NAME_CALORIES_GOUT2 = "org.calnenia.ccnf.gout2";
	private static final String PACKAGE_NAME_WORLD_ADMIN = "org.calnenia.ccnf.worldserveradmin";

	private static final String CLASS_NAME_APPLICATION_DELEGATE_CALORIES_FULL = "org.calnenia.ccnf.app.context.FullEditionApplicationDelegate";
	private static final String CLASS_NAME_APPLICATION_DELEGATE_CALORIES_WORLD = "org.calnenia.ccnf.world.context.WorldEditionApplicationDelegate";
	private static final String CLASS_NAME_APPLICATION_DELEGATE_CALORIES_GOUT2 = "org.calnenia.ccnf.gout2.context.PurineEditionApplicationDelegate";
	private static final String CLASS_NAME_APPLICATION_DELEGATE_WORLD_ADMIN = "org.calnenia.ccnf.worldserveradmin.WorldServerAdminApplicationDelegate";

	/**
	 * The lint warning about a static field leaking a context is suppressed; the instance keeps
	 * the delegate, which is handed the application and context in init.
	 */
	@SuppressLint("StaticFieldLeak")
	private static final CalneNiaStaticApplication INSTANCE = new CalneNiaStaticApplication();

	/**
	 * Set to true before the work starts, so a nested getInstance call made during the delegate's
	 * init returns at once instead of starting over.
	 */
	private boolean isInitialized;
	private IApplicationDelegate applicationDelegate;

	private CalneNiaStaticApplication() {
		super();
	}

	public static CalneNiaStaticApplication getInstance(final Application application, final Context context) {
		if(!INSTANCE.isInitialized) {
			INSTANCE.isInitialized = true;
			// Runs before the delegate lookup, and runs again on every later call for as long as
			// initialization has not succeeded.
			AppInitializer.Companion.initialize(application, null, null);
			/*
			 * Load the application delegate matching the app's package name
			 */
			final String packageName = context.getApplicationContext().getPackageName();
			// Stays null when the package name matches none of the four constants.
			String fullClassName = null;
			if(PACKAGE_NAME_CALORIES_FULL.equals(packageName)) {
				fullClassName = CLASS_NAME_APPLICATION_DELEGATE_CALORIES_FULL;
			} else if(PACKAGE_NAME_CALORIES_WORLD.equals(packageName)) {
				fullClassName = CLASS_NAME_APPLICATION_DELEGATE_CALORIES_WORLD;
			} else if(PACKAGE_NAME_CALORIES_GOUT2.equals(packageName)) {
				fullClassName = CLASS_NAME_APPLICATION_DELEGATE_CALORIES_GOUT2;
			} else if(PACKAGE_NAME_WORLD_ADMIN.equals(packageName)) {
				fullClassName = CLASS_NAME_APPLICATION_DELEGATE_WORLD_ADMIN;
			} else {
				// An unknown package is logged and recorded in Crashlytics as a non-fatal
				// exception rather than thrown, so the method still returns the uninitialized
				// instance.
				final String msg = "Invalid package name of the app: " + packageName;
				Log.e(TAG, msg);
				FirebaseCrashlytics.getInstance().recordException(new RuntimeException(msg));
			}
			Class<?> appDelegateClass = null;
			if(fullClassName != null) {
				try {
					appDelegateClass = Class.forName(fullClassName);
				} catch(final ClassNotFoundException e) {
					Log.e(TAG, "Unable to get application delegate class: " + fullClassName);
					Log.e(TAG, "Unable to get application delegate class: " + e.getMessage());
				}
			}
			// Resetting the flag makes the next getInstance call retry from the start.
			if(appDelegateClass == null) {
				INSTANCE.isInitialized = false;
			} else {
				try {
					// Class.newInstance needs a public no-argument constructor on the delegate
					// class.
					INSTANCE.applicationDelegate = (IApplicationDelegate)appDelegateClass.newInstance();
				} catch(final InstantiationException e) {
					INSTANCE.applicationDelegate = null;
					Log.e(TAG, "Unable to instantiate application delegate class: " + fullClassName);
					Log.e(TAG, "Unable to instantiate application delegate class: " + e.getMessage());
				} catch(final IllegalAccessException e) {
					INSTANCE.applicationDelegate = null;
					Log.e(TAG, "Unable to instantiate application delegate class: " + fullClassName);
					Log.e(TAG, "Unable to instantiate application delegate class: " + e.getMessage());
				}
				// Null here only when one of the two caught exceptions occurred.
				if(INSTANCE.applicationDelegate == null) {
					INSTANCE.isInitialized = false;
				} else {
					// init runs only after the delegate was created, so each successful
					// initialization calls it exactly once.
					INSTANCE.applicationDelegate.init(application, context);
				}
			}
		}
		// Returned even when initialization failed, so callers must check getApplicationDelegate
		// for null.
		return INSTANCE;
	}

	public IApplicationDelegate getApplicationDelegate() {
		return this.applicationDelegate;
	}
}
