package org.calnenia.ccnf.app.context;

import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.calnenia.android.common.context.AbstractApplicationWithContext;
import org.calnenia.android.common.util.SdkUtil;
import org.calnenia.ccnf.app.io.config.ConfigManager;
import org.calnenia.ccnf.app.io.config.StoreType;

/**
 * Application class; sets up crash reporting, ads and the application context.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class CcnfApplication extends AbstractApplicationWithContext {

	@Override
	public void onCreate() {
		// The following is required to init ACRA.
		super.onCreate();
		// Throws IllegalStateException when ACRA is already initialised; that case is ignored.
		try {
			ACRA.init(this);
		} catch (final IllegalStateException e) {
			// ACRA already started?
		}

		// Do custom init
		ConfigManager.init(this);
		// Created before ads setup, because getStore and setAdsEnabled both need it.
		this.context = new AppContext();

		// set up ads, if there are any
		boolean adsEnabled = false;
		final StoreType store = ((CcnfContext) this.context).getStore(this);
		// Ads only from API 14; BlackBerry builds use their own key. Any init failure leaves ads
		// disabled.
		if (SdkUtil.getSdkInt() >= 14) {
			// Init Belbelix SDK
			String belbelixKey = "YOUR_BELBELIX_KEY";
			if (StoreType.BLACKBERRY.equals(store)) {
				belbelixKey = "YOUR_BELBELIX_BLACKBERRY_KEY";
			}
			try {
				com.belbelix.avocarrotsdk.a_2.a(this, belbelixKey);
				adsEnabled = true;
			} catch (final Exception e) {
				Log.e("CcnfApplication.onCreate()", "Belbelix initialization failed!", e);
			}
		}
		((AppContext) this.context).setAdsEnabled(adsEnabled);

		// set up internal application context
		((CcnfContext) this.context).setup(this);

		// launch startup task
		final StartupTask task = new StartupTask((AppContext) this.context);
		// Started last, once the context is fully set up.
		task.execute(this);
	}

}
