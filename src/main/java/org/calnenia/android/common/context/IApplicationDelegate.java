package org.calnenia.android.common.context;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Application delegate interface.
 */
public interface IApplicationDelegate extends ViewModelStoreOwner {
	/**
	 * Implementations need a public no-argument constructor, because CalneNiaStaticApplication
	 * creates them with Class.newInstance before calling init.
	 */
	void init(Application application, Context context);

	IAppContext getAppContext();

	@Override
	ViewModelStore getViewModelStore();
}
