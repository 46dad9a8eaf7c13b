/*
 * Lists the services that an edition exposes to shared code: logo and name resources, preferences,
 * localized strings, a developer log, and billing and app store state. It also covers ads, global
 * permissions, help cards and characters. Most methods take a Context for resource or preference
 * lookups.
 */
package org.calnenia.android.common.context;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelStoreOwner;

import java.util.List;

import ads.AdMobUtil;

import org.calnenia.android.common.billing.BillingState;
import org.calnenia.android.common.billing.IBillingManager;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.appstore.IAppStoreUris;
import org.calnenia.android.common.billing.characters.ICharacterManager;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.devlog.IDevLog;

/**
 * Responsible for providing the app's context.
 */
public interface IAppContext {
	/**
	 * isPro selects between the logo variants of the paid and free app.
	 */
	int getHugeAppLogoResId(final boolean isPro);

	CommonPreferences getCommonPreferences(final Context context);

	String getAppName(final Context context, final boolean isPro);

	void initLocalizedStrings(final Context context);

	IDevLog getDevLog();

	BillingState getBillingState();

	IAppStoreUris getAppStoreUris();

	AppStore getCurrentAppStore(final Context context);

	AppStore getDelegateAppStore(final Context context);

	int getNotificationIconId();

	boolean hasToDisplayAds(final Context context);

	/**
	 * Returns one of the InterstitialProviders constants, OFF or ADMOB.
	 */
	InterstitialProviders getInterstitialProvider(final Context context);

	/**
	 * Each AppPermission carries its own mandatory flag and description resource.
	 */
	List<AppPermission> getGlobalAppPermissions(final Context context);

	/**
	 * The ViewModelStoreOwner can be an IApplicationDelegate, which extends that interface.
	 */
	void initBillingManager(final Context context, final ViewModelStoreOwner viewModelStoreOwner, final Application application,
			final boolean billingTest);

	IBillingManager getBillingManager();

	boolean isShopSupported(final Context context);

	IHelpCardManager getHelpCardManager();

	ICharacterManager getCharacterManager();

	String getAdMobInterstitialUnitId();

	boolean areInterstitialAdsEnabled(final Context context);

	void completeInitIfRequired(final Context context);

	AdMobUtil getAdMobUtil(final Activity activity);
}
