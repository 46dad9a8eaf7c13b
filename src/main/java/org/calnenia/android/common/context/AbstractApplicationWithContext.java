package org.calnenia.android.common.context;

import org.holoeverywhere.app.Application;

/**
 * Base class for IoC-like object container for Android.
 * 
 */
public abstract class AbstractApplicationWithContext extends Application {

	/**
	 * Null until a subclass assigns it, as CcnfApplication does in onCreate.
	 */
	protected AbstractContext context;

	/**
	 * Returns managed context stored in the application object.
	 * @return the current context
	 */
	public final AbstractContext getContext() {
		return this.context;
	}

}
