/*
 * Application-level delegate whose init installs MultiDex, keeps the application and its context,
 * configures the app, registers notification channels, and lets the subclass create appContext. It
 * then starts billing and subscribes to preference changes. It owns a ViewModelStore and is passed
 * as the view model store owner for billing. Changes to a fixed set of preference keys refresh the
 * widgets through the data access.
 */
package org.calnenia.ccnf.common.context;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelStore;
import androidx.multidex.MultiDex;

import app.nutrition.FoodPolicy;

import org.calnenia.ccnf.common.R;

import appconfig.AppConfigBuilder;

/**
 * Abstract superclass for {@link ICcnfApplicationDelegate} implementations.
 */
public abstract class AbstractCcnfApplicationDelegate implements ICcnfApplicationDelegate {

    @SuppressLint("StaticFieldLeak")
    protected Context context;
    /**
     * Lives as long as the delegate, so view models stored here, such as billing's, outlive
     * individual screens.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    protected ICcnfAppContext appContext;
	private Application application;

	/**
	 * {@inheritDoc}
	 * <p>
	 * The result is cached instance variable, thus {@link #init(Application, Context)} must have been called before.
	 */
	@Override
	@Nullable
	public final ICcnfAppContext getAppContext() {
		// Stays null until initAppContext has assigned appContext.
		return this.appContext;
	}

	private void createNotificationChannel(final Context ctx, final String id, final int nameId, final int descId,
			final int importance) {
		final String name = ctx.getString(nameId);
		final String desc = ctx.getString(descId);
		final NotificationChannel ch = new NotificationChannel(id, name, importance);
		ch.setDescription(desc);
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// If the notification service is unavailable, the channel is skipped silently.
		if (null != nm) {
			nm.createNotificationChannel(ch);
		}
	}

	private void initNotificationChannels(final Context ctx) {
		// These calls are repeated on every init; creating a channel whose ID already exists does
		// not add a duplicate.
		createNotificationChannel(ctx, "CompatIssues", R.string.noti_channel_compatissues_name,
			R.string.noti_channel_compatissues_desc, NotificationManager.IMPORTANCE_HIGH);
		createNotificationChannel(ctx, "AppUpdate", R.string.noti_channel_appupdate_name,
			R.string.noti_channel_appupdate_desc, NotificationManager.IMPORTANCE_DEFAULT);
		createNotificationChannel(ctx, "DevMsg", R.string.noti_channel_devmsg_name,
			R.string.noti_channel_devmsg_desc, NotificationManager.IMPORTANCE_DEFAULT);
		createNotificationChannel(ctx, "LicenseReminder", R.string.noti_channel_license_name,
			R.string.noti_channel_license_desc, NotificationManager.IMPORTANCE_DEFAULT);
		createNotificationChannel(ctx, "UpdateProgress", R.string.noti_channel_updateprogress_name,
			R.string.noti_channel_updateprogress_desc, NotificationManager.IMPORTANCE_LOW);
	}

	/**
	 * Called from {@link #init(Application, Context)} to initialize the application context.
	 * @param ctx the context.
	 */
	protected abstract void initAppContext(final Context ctx);

	@Override
	public ViewModelStore getViewModelStore() {
		return viewModelStore;
	}

	/** {@inheritDoc} */
	@Override
	public void init(Application application, Context context) {
		// Runs before the other initialization so that classes in secondary dex files can be
		// loaded.
		MultiDex.install(context);
		this.application = application;
		// Only the application context is kept in the field; the raw context is still used for the
		// channel, billing and listener calls below.
		this.context = context.getApplicationContext();
		AppConfigBuilder.create()
				.setCrashReporting(true)
				.setAnalytics(true)
				.setAdsEnabled(false)
				.setLogging(true)
				.build();
		initNotificationChannels(context);
		// Subclasses must assign appContext here, because the next lines dereference it.
		initAppContext(this.context);

		FoodPolicy.INSTANCE.registerFakeFoodIds(appContext);

		// firstRun is false, so with AbstractCcnfAppContext a Samsung store does not start billing
		// from this call.
		appContext.initBillingManager(context, this, application,false);
		// Registers this delegate, so onSharedPreferenceChanged receives every later preference
		// change.
		getAppContext().getPreferences().registerOnSharedPreferenceChangeListener(context, this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// A null key, which Android sends when preferences are cleared, also refreshes the
		// widgets; other keys do so only when listed here.
		if (key == null || ("unitsystem2".equals(key)
				|| "carbsIncludeFiber".equals(key)
				|| "energyunit".equals(key)
				|| "basalMetabolicRateAlgorithm".equals(key)
				|| "gender".equals(key)
				|| "birthday".equals(key)
				|| "height".equals(key)
				|| "garmeRaActive".equals(key)
				|| "garmeRaMinSyncDate".equals(key)
				|| "garmeRaReadWeightsActive".equals(key)
				|| "garmeRaReadTrainingsActive".equals(key)
				|| "garmeRaTrainingsIgnoreWithoutEnergy".equals(key)
				|| "garmeRaDbCacheTimeSpan".equals(key)
				|| "garmeRaLastWeightsSyncDate".equals(key)
				|| "considerBasicEnergyNeedsForTrainings".equals(key)
				|| "weightForTrainingEnergy".equals(key)
				|| "energyDistributionCarbs".equals(key)
				|| "energyDistributionProtein".equals(key)
				|| "energyDistributionFat".equals(key)
				|| "displayPurineValues".equals(key))) {
			updateWidgets();
		}
	}

	@Override
	public final void updateWidgets() {
		// Depends on init having set application, context and appContext; calling it earlier fails
		// on the null appContext.
		this.appContext.getDataAccess().updateWidgets(this.application, this.context, this.appContext);
	}

}
