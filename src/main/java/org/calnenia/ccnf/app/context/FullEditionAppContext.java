/*
 * Supplies the full edition's services and settings to the shared app context base: data access,
 * billing, help cards, server sync, ads, store links, permissions and licence checks. The
 * constructor builds one preferences-backed data layer, a local database wrapped in
 * GarmeRaDataAccess, plus the offline food access, and keeps both for the context's lifetime.
 * Factory methods create the managers the base class asks for. Most getters return fixed values or
 * this module's string and drawable resources. Pro status and licence length are derived from the
 * character manager and the licences stored in the preferences.
 */
package org.calnenia.ccnf.app.context;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ads.AdMobUtil;

import ads.interstitial.DefaultAdMobUtil;

import velnovio.CharacterInfo;

import offline.OfflineFoodAccess;

import org.calnenia.android.common.billing.IBillingManager;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.appstore.IAppStoreUris;
import org.calnenia.android.common.context.AppPermission;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.ccnf.app.R;
import org.calnenia.ccnf.app.gui.helpcard.CcnfFullHelpCardManager;
import org.calnenia.ccnf.app.gui.main.InitActivity;
import org.calnenia.ccnf.app.logic.billing.BillingManager;
import org.calnenia.ccnf.common.context.AbstractCcnfAppContext;
import org.calnenia.ccnf.common.context.AdMobBannerCategories;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.IFullAppContext;
import org.calnenia.ccnf.common.gui.util.serversync.GarmeRaServerSyncManager;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncManager;
import org.calnenia.ccnf.common.io.dataaccess.CcnfLocalDatabaseAccess;
import org.calnenia.ccnf.common.io.dataaccess.GarmeRaDataAccess;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

class FullEditionAppContext extends AbstractCcnfAppContext implements IFullAppContext {
	
	/**
	 * Built once in the constructor; getDataAccess hands out this same instance every time.
	 */
	private final ICcnfDataAccess dataAccess;
	/**
	 * Null until the first getAdMobUtil call, then reused for every later call.
	 */
	private AdMobUtil adMobUtil;
    /**
     * Built once in the constructor and returned as is by getOfflineServerAccess.
     */
    private final OfflineServerAccess offlineServerAccess;
	
	FullEditionAppContext(Context base) {
		super(base);
		final CcnfPreferences prefs = getPreferences();
		// The same prefs instance goes to the local database and to both access objects, so they
		// all read one set of settings.
		final CcnfLocalDatabaseAccess localDatabase = new CcnfLocalDatabaseAccess(base, prefs);
		dataAccess = new GarmeRaDataAccess(base, localDatabase, prefs);
		offlineServerAccess = new OfflineFoodAccess(base, prefs);
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#createBillingManager()
	 */
	@Override
	protected IBillingManager createBillingManager() {
		return new BillingManager();
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#createHelpCardManager()
	 */
	@Override
	protected IHelpCardManager createHelpCardManager() {
		return new CcnfFullHelpCardManager();
	}

	@Override
	protected CcnfPreferences createPreferences(Context context) {
		// getEdition reads no field and returns a constant, so this gives FULL even before this
		// class's constructor body has run.
		return new CcnfPreferences(context, getEdition());
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#createServerSyncManager()
	 */
	@Override
	public IServerSyncManager createServerSyncManager() {
		return new GarmeRaServerSyncManager();
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getAdMobBannerUnitIdForCategory(android.content.Context, org.calnenia.ccnf.common.context.AdMobBannerCategories)
	 */
	@Override
	public String getAdMobBannerUnitIdForCategory(Context context, AdMobBannerCategories category) {
		// The category is ignored, so every category gets the one banner unit id from resources.
		return context.getString(R.string.admob_unit_id_banner);
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getAdMobInterstitialUnitId()
	 */
	@Override
	public String getAdMobInterstitialUnitId() {
		return "ca-app-pub-0000000000000000/0000000000";
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getAdMobUtil(android.app.Activity)
	 */
	@Override
	public AdMobUtil getAdMobUtil(Activity activity) {
		// Lazy creation: the activity passed on the first call is the only one used for
		// initialization; later calls return the same object for any activity.
		if (adMobUtil == null) {
			adMobUtil = new DefaultAdMobUtil();
			// The user age is set before initialize, so the ad helper has it when it starts.
			adMobUtil.setUserAge(getUserAge());
			adMobUtil.initialize(activity);
		}
		return adMobUtil;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getAppName(android.content.Context, boolean)
	 */
	@Override
	public String getAppName(Context context, boolean shortVersion) {
		// A short name is always the plain app name. The pro name needs the long form and a valid
		// classic or platinum feature; for example, getAppName(ctx, false) for a platinum user
		// gives app_name_pro, while getAppName(ctx, true) gives app_name.
		if (!shortVersion && isProVersion(context, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
			return context.getString(R.string.app_name_pro);
		}
		return context.getString(R.string.app_name);
	}

    @Override
    public IAppStoreUris getAppStoreUris() {
        // A new object is made on each call. Each URI is parsed from a string resource at call
        // time, using the context the caller passes.
        return new IAppStoreUris() {
            @Override
            public Uri getMarketUriHttpGoogle(Context context) {
                return Uri.parse(context.getString(R.string.main_app_store_google_url_https));
            }

            @Override
            public Uri getMarketUriMarketGoogle(Context context) {
                return Uri.parse(context.getString(R.string.main_app_store_google_url_market));
            }

            @Override
            public Uri getMarketUriSamsung(Context context) {
                return Uri.parse(context.getString(R.string.main_app_store_samsung_url_samsungapps));
            }
        };
    }

    /* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getDataAccess()
	 */
	@Override
	public ICcnfDataAccess getDataAccess() {
		return dataAccess;
	}

	@Override
	public CcnfEdition getEdition() {
		return CcnfEdition.FULL;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressCarbsFoodId()
	 */
	@Override
	public long getFakeExpressCarbsFoodId() {
		return 3075;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressEnergyFoodId()
	 */
	@Override
	public long getFakeExpressEnergyFoodId() {
		return 2902;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressFatFoodId()
	 */
	@Override
	public long getFakeExpressFatFoodId() {
		return 3074;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressLegacyEnergyFoodId()
	 */
	@Override
	public long getFakeExpressLegacyEnergyFoodId() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressProteinFoodId()
	 */
	@Override
	public long getFakeExpressProteinFoodId() {
		return 3076;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressPurineFoodId()
	 */
	@Override
	public long getFakeExpressPurineFoodId() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFakeExpressSportId()
	 */
	@Override
	public long getFakeExpressSportId() {
		return 371;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getFaqUri(android.content.Context)
	 */
	@Override
	public Uri getFaqUri(Context context) {
		return Uri.parse(context.getString(R.string.prefs_about_faq_url));
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getGlobalAppPermissions(android.content.Context)
	 */
	@Override
	public List<AppPermission> getGlobalAppPermissions(Context context) {
		final List<AppPermission> result = new ArrayList<>();
		result.add(new AppPermission(
				Manifest.permission.INTERNET, true, org.calnenia.ccnf.common.R.string.permission_internet_ads_shop_print));
		result.add(new AppPermission(
				Manifest.permission.ACCESS_NETWORK_STATE, true, org.calnenia.ccnf.common.R.string.permission_internet_ads_shop_print));
		result.add(new AppPermission(
				Manifest.permission.ACCESS_WIFI_STATE, true, org.calnenia.ccnf.common.R.string.permission_internet_ads_shop_print));
		result.add(new AppPermission(
				Manifest.permission.POST_NOTIFICATIONS, false, org.calnenia.ccnf.common.R.string.permission_post_notifications));
		return result;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getGarmeRaSportId()
	 */
	@Override
	public long getGarmeRaSportId() {
		return 499;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getHowToVersion()
	 */
	@Override
	public String getHowToVersion() {
		return "5.3";
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getHugeAppLogoResId(boolean)
	 */
	@Override
	public int getHugeAppLogoResId(boolean huge) {
		// True selects the huge logo, false the medium one.
		if (huge) {
			return R.drawable.ccnf_logo_huge;
		}
		return R.drawable.ccnf_logo_medium;
	}

	@Override
	public Class getInitActivityClass() {
		return InitActivity.class;
	}

	@Override
	public int getNotificationIconId() {
		return R.drawable.ccnf_logo_notification;
	}

    @Override
    public OfflineServerAccess getOfflineServerAccess() {
        return offlineServerAccess;
    }

    /* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getPrivacyPolicyTextResId(int)
	 */
	@Override
	public int getPrivacyPolicyTextResId(int version) {
		// The version is ignored; every version maps to the same privacy text.
		return org.calnenia.ccnf.common.R.string.legal_privacy_text;
	}

	@Override
	public int getProPlatinumLicenseValidityDays(Context context) {
	    // getPreferences returns CcnfPreferences, which this assignment shows is a
	    // LicensePreferences, so the stored licences live in the app preferences.
	    final LicensePreferences licensePreferences = getPreferences();
        Date licenseEndDate = null;
        // Each character of the platinum feature is checked. Missing licences and ones equal to
        // the empty licence are skipped, and the latest end date among the rest is kept.
        for (CharacterInfo characterInfo : FeatureEnum.FEATURE_FULL_PRO_PLATINUM.getCharacters()) {
            final StoredLicense storedLicense = licensePreferences.getStoredLicense(context, characterInfo.getDescription());
            if ((storedLicense != null) && !LicensePreferences.Companion.getEmptyLicense().equals(storedLicense)) {
                final Date currentEndDate = storedLicense.getEndDate();
                if ((null == licenseEndDate) || currentEndDate.after(licenseEndDate)) {
                    licenseEndDate = currentEndDate;
                }
            }
        }
        // An end date of now or later yields DateUtil's day difference. An expired licence, or
        // none found, yields -1. For example, with one licence already ended and another ending
        // later, the later one decides the result.
        if ((licenseEndDate != null) && !licenseEndDate.before(new Date())) {
            return DateUtil.getDateDifferenceInDays(licenseEndDate, new Date());
        }
        return -1;
    }

    /* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#getTermsOfServiceTextResId(int)
	 */
	@Override
	public int getTermsOfServiceTextResId(int version) {
		// The version is ignored, as for the privacy text.
		return org.calnenia.ccnf.common.R.string.legal_tos_text;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#isAppLocaleSupported(org.calnenia.ccnf.common.io.prefs.AppLocale)
	 */
	@Override
	public boolean isAppLocaleSupported(AppLocale appLocale) {
		// Null is rejected with an exception rather than reported as unsupported.
		if (appLocale == null) {
			throw new IllegalArgumentException("appLocale was null");
		}
		// Only these five locales are supported; any other value gives false.
		return AppLocale.EN.equals(appLocale)
				|| AppLocale.DE.equals(appLocale)
				|| AppLocale.ES.equals(appLocale)
				|| AppLocale.FR.equals(appLocale)
				|| AppLocale.IT.equals(appLocale);
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#isProVersion(android.content.Context, org.calnenia.ccnf.common.logic.characters.FeatureEnum)
	 */
	@Override
	public boolean isProVersion(Context context, FeatureEnum... proFeatures) {
		// A null or empty feature list means not pro.
		if ((null == proFeatures) || (proFeatures.length == 0)) {
			return false;
		}
		boolean result = false;
		// The loop stops at the first valid feature. Values other than the two pro features match
		// no case and leave the result false. For example, with (CLASSIC, PLATINUM) and only
		// platinum valid, the first pass gives false and the second gives true, which ends the
		// loop.
		for (int cnt = 0; (cnt < proFeatures.length) && !result; cnt++) {
			switch (proFeatures[cnt]) {
				case FEATURE_FULL_PRO_CLASSIC:
					result = getCharacterManager().isFeatureValid(context, true, FeatureEnum.FEATURE_FULL_PRO_CLASSIC);
					break;
				case FEATURE_FULL_PRO_PLATINUM:
					result = getCharacterManager().isFeatureValid(context, true, FeatureEnum.FEATURE_FULL_PRO_PLATINUM);
					break;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.context.AbstractCcnfAppContext#isShopSupported(android.content.Context)
	 */
	@Override
	public boolean isShopSupported(Context context) {
	    final AppStore appStore = getCurrentAppStore(context);
		// True only for the GOOGLE and SAMSUNG store values; any other store, or none, gives
		// false.
		return AppStore.GOOGLE.equals(appStore) || AppStore.SAMSUNG.equals(appStore);
	}

}
