package org.calnenia.ccnf.common.context;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncManager;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * CCNF-specific {@link IAppContext} extension.
 */
public interface ICcnfAppContext extends IAppContext {
	/**
	 * Checks if the app is the pro version.
	 * @param ctx the context.
	 * @param charsToCheck the features to be checked.
	 */
	boolean isProVersion(Context ctx, FeatureEnum... charsToCheck);

	/**
	 * @return the data access to be used by this context's clients.
	 */
	@NonNull
	ICcnfDataAccess getDataAccess();

    /**
     * @return fake express energy food ID
     */
    long getFakeExpressEnergyFoodId();

    /**
     * @return fake express fat food ID
     */
    long getFakeExpressFatFoodId();

    /**
     * @return fake express carbs food ID
     */
    long getFakeExpressCarbsFoodId();

    /**
     * @return fake express protein food ID
     */
    long getFakeExpressProteinFoodId();

    /**
     * @return fake express energy food ID (legacy)
     */
    long getFakeExpressLegacyEnergyFoodId();

    /**
     * @return fake express purine food ID
     */
    long getFakeExpressPurineFoodId();

    /**
     * Id of the fake express sport entry, the counterpart of the fake express food ids above.
     */
    long getFakeExpressSportId();
	
	long getGarmeRaSportId();

    /**
     * Returns true iff the given locale is supported for the
     * current app edition.
     * @param locale the locale to be checked.
     * @return true iff the given locale is supported.
     */
    boolean isAppLocaleSupported(final AppLocale locale);

    /**
     * Retrieves the manager for syncing with the server.
     * @return the sync manager
     */
    IServerSyncManager getServerSyncManager();

    /**
     * Class of the activity returned as the init activity for this app.
     */
    Class<?> getInitActivityClass();

    String getHowToVersion();

	/**
	 * Already cast {@link CcnfPreferences} instance.
	 * @return the already cast {@link CcnfPreferences} instance.
	 */
	@NonNull
	CcnfPreferences getPreferences();

	/**
	 * @return the configuration for support contact details.
	 */
	@NonNull
	SupportConfiguration getSupportConfig();
	
	/**
	 * May return null for a category without an ad unit, so callers must handle that case.
	 */
	@Nullable
    String getAdMobBannerUnitIdForCategory(Context ctx, AdMobBannerCategories category);

    /**
     * hasToDisplayAds in AbstractCcnfAppContext switches on this value, and any edition other than
     * WORLD or PURINE is treated like FULL there.
     */
    CcnfEdition getEdition();

    /**
     * May return null; callers must check before opening it.
     */
    @Nullable
    Uri getFaqUri(Context ctx);

    /**
     * Returns the terms of service text resource ID for the given version.
     * @param version the terms of service version
     * @return Terms of service text resource ID
     */
    int getTermsOfServiceTextResId(final int version);

    /**
     * Returns the privacy policy text resource ID for the given version.
     * @param version the privacy policy version
     * @return Privacy policy text resource ID
     */
    int getPrivacyPolicyTextResId(final int version);

    /** 
     * Retrieves the {@link OfflineServerAccess offline server access}.
     * 
     * @return the offline server access.
     */
    OfflineServerAccess getOfflineServerAccess();

	/**
	 * Null is allowed. AbstractCcnfAppContext implements this with an empty body.
	 */
	void setLoginData(@Nullable WorldLoginData loginData);
}
