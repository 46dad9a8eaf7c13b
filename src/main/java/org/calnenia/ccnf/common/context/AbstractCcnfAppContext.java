/*
 * Base app context that holds the preferences, dev log, billing manager and server sync manager,
 * each created through a subclass hook in the constructor. billingState follows billing
 * initialization: initBillingManager sets it, and the IInitBillingManagerListener callbacks
 * overwrite it as the billing manager reports back. Character, help-card and support objects are
 * created lazily on first access. The ad decisions combine the cached user age, a feature flag and
 * the edition.
 */
package org.calnenia.ccnf.common.context;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelStoreOwner;

import app.billing2.BillingCharacterManager;

import java.util.Calendar;
import java.util.Set;

import org.calnenia.android.common.billing.BillingState;
import org.calnenia.android.common.billing.IBillingManager;
import org.calnenia.android.common.billing.IInitBillingManagerListener;
import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.billing.appstore.AppStoreManager;
import org.calnenia.android.common.billing.characters.ICharacterManager;
import org.calnenia.android.common.context.InterstitialProviders;
import org.calnenia.android.common.context.SupportConfiguration;
import org.calnenia.android.common.helpcard.IHelpCardManager;
import org.calnenia.android.common.net.NetworkUtil;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.devlog.DevLog;
import org.calnenia.android.common.util.devlog.IDevLog;
import org.calnenia.ccnf.common.gui.util.serversync.IServerSyncManager;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;
import org.calnenia.ccnf.common.logic.prefs.FeatureFlags;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

/**
 * Abstract superclass for {@link ICcnfAppContext} implementations.
 */
public abstract class AbstractCcnfAppContext implements ICcnfAppContext, IInitBillingManagerListener {
	/**
	 * Also serves as the lock object in getCharacterManager.
	 */
	protected final AppStoreManager appStoreManager = new AppStoreManager();
	private final CcnfPreferences prefs;
	private final IDevLog devLog;
	private final IServerSyncManager serverSyncManager;
	protected ICharacterManager charManager;
	protected SupportConfiguration supportConfig;
    /**
     * Stays -1 while no birthday is set; getInterstitialProvider refreshes it.
     */
    private int userAge;
	/**
	 * Ensures the enum descriptions in initLocalizedStrings are loaded only once per instance.
	 */
	private boolean uninitEnumStrings = true;
    protected BillingState billingState = BillingState.UNKNOWN;
    private final IBillingManager billingManager;
    private IHelpCardManager helpCardManager;

	/**
	 * The constructor.
	 * @param ctx the context.
	 */
	public AbstractCcnfAppContext(final Context ctx) {
		// Preferences must come first because DevLog and the userAge lookup read them. The create
		// hooks run before any subclass field initializers, so implementations must not rely on
		// their own instance fields.
		this.prefs = createPreferences(ctx);
		this.devLog = new DevLog(ctx, this.prefs);
        billingManager = createBillingManager();
		this.serverSyncManager = createServerSyncManager();
        userAge = (this.prefs.isUserBirthdaySet(ctx)) ? this.prefs.getUserAge(ctx) : -1;
	}

    @Override
    public boolean areInterstitialAdsEnabled(Context ctx) {
        return true;
    }

    @Override
    public void completeInitIfRequired(Context ctx) {
        // Acts only in HAS_TO_BE_CONTINUED and switches to IN_PROGRESS before the call, so a
        // second call during continuation does nothing.
        if (BillingState.HAS_TO_BE_CONTINUED.equals(billingState)) {
            billingState = BillingState.IN_PROGRESS;
            billingManager.completeInitIfRequired(ctx, this);
        }
    }

    /**
	 * Called from the constructor to create the {@link CcnfPreferences} object that will
	 * be used.
	 * @param ctx the context.
	 * @return the newly created preferences instance.
	 */
	protected abstract CcnfPreferences createPreferences(final Context ctx);

    protected abstract IBillingManager createBillingManager();

	/**
	 * Called from the constructor to create the server sync manager.
	 * @return the server sync manager.
	 */
	protected abstract IServerSyncManager createServerSyncManager();

	/** {@inheritDoc} */
	@Override
	@NonNull
	public IBillingManager getBillingManager() {
		return this.billingManager;
	}

	@Override
	@NonNull
	public BillingState getBillingState() {
		return billingState;
	}

	/** {@inheritDoc} */
	@Override
	public ICharacterManager getCharacterManager() {
		// Locking makes concurrent first calls create a single BillingCharacterManager.
		synchronized (this.appStoreManager) {
			if (this.charManager == null) {
				this.charManager = new BillingCharacterManager(this, false);
			}
		}
		return this.charManager;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("MissingSuperCall")
	@Override
	public final CommonPreferences getCommonPreferences(final Context ctx) {
		return this.prefs;
	}

	/** {@inheritDoc} */
	@Override
	public AppStore getCurrentAppStore(final Context ctx) {
		// A null context is rejected before it reaches the store manager.
		if (ctx == null) throw new IllegalArgumentException("context was null");
		return this.appStoreManager.getCurrentAppStore(ctx);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("MissingSuperCall")
	@Override
	public AppStore getDelegateAppStore(final Context ctx) {
		if (ctx == null) throw new IllegalArgumentException("context was null");
		return this.appStoreManager.getDelegateAppStore(ctx, getCommonPreferences(ctx));
	}

	/** {@inheritDoc} */
	@Override
	public IDevLog getDevLog() {
		return this.devLog;
	}

	@Nullable
	@Override
	public IHelpCardManager getHelpCardManager() {
		// Created on first call through the subclass hook and reused afterwards.
		if (this.helpCardManager == null) {
			this.helpCardManager = createHelpCardManager();
		}
		return this.helpCardManager;
	}

	/**
	 * Called from {@link #getHelpCardManager()} when the manager is not yet available.
	 * @return the new help card manager.
	 */
	protected abstract IHelpCardManager createHelpCardManager();

	/** {@inheritDoc} */
	@Override
	public InterstitialProviders getInterstitialProvider(Context ctx) {
	    if (ctx == null) throw new IllegalArgumentException("context was null");

	    // Reloads the age when it is unknown (below 1) or on the first day of the month. Example:
	    // a cached 17 whose birthday passes mid-month stays 17 until a call on a 1st, or until a
	    // new instance is created.
	    if ((this.userAge < 1) || (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1)) {
            this.userAge = (this.prefs.isUserBirthdaySet(ctx)) ? this.prefs.getUserAge(ctx) : -1;
        }

        // Unknown age (-1) also counts as under 18, so users without a birthday always get ADMOB.
        if (this.userAge < 18) {
            return InterstitialProviders.ADMOB;
        } else {
			// A missing flag falls back to the flag's default, and a description that maps to no
			// provider falls back to ADMOB.
			String sid = this.prefs.getFeatureFlagStringValue(ctx, FeatureFlags.getINTERSTITIAL_AD_PROVIDER().getKey());
            if (null == sid) sid = FeatureFlags.getINTERSTITIAL_AD_PROVIDER().getDefaultValue();
            final InterstitialProviders interstitialProvider = InterstitialProviders.getProviderForDesc(sid);

            return (interstitialProvider == null) ? InterstitialProviders.ADMOB : interstitialProvider;
        }
	}

	/** {@inheritDoc} */
	@Override
	public CcnfPreferences getPreferences() {
		return this.prefs;
	}

	/** {@inheritDoc} */
	@Override
	public IServerSyncManager getServerSyncManager() {
		return this.serverSyncManager;
	}

	/** {@inheritDoc} */
	@Override
	public SupportConfiguration getSupportConfig() {
		if (null == this.supportConfig) {
			this.supportConfig = new SupportConfiguration();
		}
		return this.supportConfig;
	}

    protected int getUserAge() {
        return this.userAge;
    }

	@Override
	public boolean hasToDisplayAds(Context context) {
		// The default label shares the FULL rule, so any edition not listed would be treated like
		// FULL, while PURINE never shows ads.
		switch (this.getEdition()) {
		default:
		case FULL:
			return !this.getCharacterManager().isFeatureValid(context, true, FeatureEnum.FEATURE_FULL_REMOVE_ADS);
		case WORLD:
			return !this.getCharacterManager().isFeatureValid(context, true, FeatureEnum.FEATURE_WORLD_PRO);
		case PURINE:
			return false;
		}
	}

    @Override
	public void initBillingFailed() {
        billingState = BillingState.ERROR;
	}

    @Override
	public void initBillingFailedPlayServicesOutdated() {
        billingState = BillingState.PLAY_SERVICES_OUTDATED;
	}

    @Override
	public void initBillingFinished(BillingState newState, Set<StoredLicense> unknownLicensePlates) {
        // The set of unknown licenses passed in is not used here.
        billingState = newState;
	}

	/** {@inheritDoc} */
	@Override
	public void initBillingManager(Context ctx, ViewModelStoreOwner viewModelStoreOwner,
								   Application application, boolean firstRun) {
	    final AppStore currentAppStore = getCurrentAppStore(ctx);

		// On the Samsung store billing is started only on the first run; on any other store it is
		// started on every call.
		if (firstRun || !AppStore.SAMSUNG.equals(currentAppStore)) {
            this.billingState = BillingState.IN_PROGRESS;

			// Do not start initialization if we're known to be offline
			if (Boolean.FALSE.equals(NetworkUtil.getInstance().isOnline(ctx))) {
                this.billingState = BillingState.OFFLINE;
			} else {
				// This context is passed twice, once as the app context and once as the listener
				// that receives the billing result.
				this.billingManager.init(ctx, this, viewModelStoreOwner, application,
						this);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void initLocalizedStrings(final Context ctx) {
		if (this.uninitEnumStrings) {
			// The flag is cleared before loading, so later calls skip the descriptions even if one
			// of these loads throws.
			this.uninitEnumStrings = false;
			AmountType.initDescriptions(ctx);
			EnergyUnit.initDescriptions(ctx);
			PredefinedPortionUnit.initDescriptions(ctx);
		}
	}

	/**
	 * No-op in this base class.
	 */
	@Override
	public void setLoginData(@Nullable WorldLoginData loginData) {

	}
}
