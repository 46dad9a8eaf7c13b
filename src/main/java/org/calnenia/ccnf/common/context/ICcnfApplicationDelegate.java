package org.calnenia.ccnf.common.context;

import android.content.SharedPreferences;

import androidx.lifecycle.ViewModelStore;

import org.calnenia.android.common.context.IApplicationDelegate;

/**
 * Interface for the application delegate for CCNF.
 */
public interface ICcnfApplicationDelegate extends IApplicationDelegate,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * AbstractCcnfApplicationDelegate returns one store per delegate and passes itself as owner to
	 * billing.
	 */
	@Override
	ViewModelStore getViewModelStore();

	/**
	 * Updates all currently installed widgets to reflect the current
	 * user data.
	 */
	void updateWidgets();
}
