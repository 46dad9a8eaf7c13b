package org.calnenia.android.common.prefs;

import org.calnenia.android.common.context.InterstitialProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import velnovio.CharacterInfo;
import org.calnenia.android.common.dataaccess.SnackbarDisplayPriority;
import org.calnenia.googleplaybilling.prefs.LicensePreferences;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.android.common.billing.PurchaseTypes;

/**
 * Extended {@link LicensePreferences} that store common values like software
 * rating by user. Also a migration method for converting legacy character
 * entries into stored licenses.
 */
public class CommonPreferences extends LicensePreferences {

	/**
	 * Deprecated; only migrateCharacter reads it, adding it to the stored "_bday" value to get
	 * epoch milliseconds. Changing it would shift every migrated consumable date by the same
	 * amount.
	 */
	@Deprecated
	private static final long CHARACTER_BIRTHDAY_OFFSET = 1499439892957L;
	private static final String TAG = "CommonPreferences";
	/**
	 * Every key string below is persisted on the device. Renaming one makes existing values
	 * unreadable, and the getters then fall back to their defaults.
	 */
	private static final String PREFS_KEY_LAST_USED_APP_VERSION = "lastUsedAppVersion";
	private static final String PREFS_KEY_FIRST_APP_LAUNCH_DATE = "firstAppLaunchDate";
	private static final String PREFS_KEY_LAST_APP_LAUNCH_DATE = "lastAppLaunchDate";
	private static final String PREFS_KEY_HELP_CARD_MANAGER_COUNTER = "helpCardManagerCounter";
	private static final String PREFS_KEY_HELP_CARD_MANAGER_LAST_COUNTER_INC_DATE = "helpCardManagerLastCounterIncDate";
	/**
	 * Per-card keys are this prefix followed by the decimal card ID. For example, card 7 is stored
	 * under "helpCardDisplayerLastDismissDate7".
	 */
	private static final String PREFS_KEY_HELP_CARD_DISPLAYER_LAST_DISMISS_DATE_PREFIX = "helpCardDisplayerLastDismissDate";
	/**
	 * Every feature flag key gets this prefix, so a flag "x" lives under "ff_x". The String,
	 * Integer and Boolean overloads share one key per flag. Reading a flag with a getter of a
	 * different type than it was written with makes SharedPreferences throw ClassCastException.
	 */
	private static final String PREFS_KEY_PREFIX_FEATURE_FLAG = "ff_";
	private static final String PREFS_KEY_LAST_FEATURE_FLAG_CONFIG_CHECK_DATE = "lastFeatureFlagConfigCheckDate";
	private static final String PREFS_KEY_TERMS_OF_SERVICE_REVISION_GENERAL = "generalTermsOfServiceRev";
	private static final String PREFS_KEY_NBR_DAYS_LAST_APP_VERSION_USED = "numberOfDaysLastAppVersionWasUsed";
	private static final String PREFS_KEY_ASK_FOR_VOTE_VERSION = "askForVoteVersion";
	private static final String PREFS_KEY_ASK_FOR_VOTE_DATE = "askForVoteDate";
	private static final String PREFS_KEY_USER_VOTED = "userVoted";
	private static final String PREFS_KEY_LAST_BILLING_ATTENTION_VERSION_CODE = "lastBillingAttentionVersionCode";
	private static final String PREFS_KEY_LAST_UPDATE_CHECK_DATE = "lastUpdateCheckDate";
	private static final String PREFS_KEY_ALWAYS_DISPLAY_ADS = "alwaysDisplayAds";
	private static final String PREFS_KEY_AD_NETWORKS_DEBUG_MODE = "adNetworksDebugMode";
	private static final String PREFS_KEY_LAST_SUCCESSFUL_BILLING_SERVICE_CONNECTION = "lastSuccessfulBillingServiceConnection";
	private static final String PREFS_KEY_REMOTE_NOTIFICATION_LAST_ID = "remoteNotificationLastId";
	private static final String PREFS_KEY_REMOTE_NOTIFICATION_CHECK_DATE = "remoteNotificationCheckDate";
	private static final String PREFS_KEY_NAVDRAWER_OPENED_BY_USER = "navDrawerOpenedByUser";
	private static final String PREFS_KEY_LAST_MANIFEST_VERSION_CODE = "manifestVersionCode";
	private static final String PREFS_KEY_LAST_INTERSTITIAL_DISPLAY = "lastIntersitialDisplay";

	/**
	 * Key for the data access snackbar display priority entry in preferences.
	 */
	public static final String PREFS_KEY_DATA_ACCESS_SNACKBAR_DISPLAY_PRIO = "snackbarDisplayPriority";
	/**
	 * Key for the terms of service revision accepted by user entry in
	 * preferences.
	 */
	public static final String PREFS_KEY_TERMS_OF_SERVICE_REVISION_USER = "termsOfServiceRev";
	/**
	 * Key for the help card manager active entry in preferences.
	 */
	public static final String PREFS_KEY_HELP_CARD_MANAGER_ACTIVE = "helpCardManagerActive";
	/**
	 * Prefix key for the permission request date entries.
	 */
	public static final String PREFS_KEY_PERMISSION_REQUEST_PREFIX = "asked4Permission";
	/**
	 * Key for the developer log active entry in preferences.
	 */
	public static final String PREFS_KEY_DEV_LOG_ACTIVE = "devLogActive";
	/**
	 * Synchronization object.
	 */
	protected final static Object SYNC = new Object();

	/**
	 * Sets a new value for a feature flag.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to set
	 * @param value
	 *            value of the feature flag to set or <code>null</code> to
	 *            remove the feature flag value from preferences
	 */
	public void setFeatureFlagValue(final Context context, final String key, final String value) {
		// A null value removes the entry, so the getters report the flag as unset (null) again.
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (value == null) {
			editor.remove(PREFS_KEY_PREFIX_FEATURE_FLAG + key);
		} else {
			editor.putString(PREFS_KEY_PREFIX_FEATURE_FLAG + key, value);
		}
		editor.apply();
	}

	/**
	 * Sets a new value for a feature flag.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to set
	 * @param value
	 *            value of the feature flag to set or <code>null</code> to
	 *            remove the feature flag value from preferences
	 */
	public void setFeatureFlagValue(final Context context, final String key, final Integer value) {
		// Same key scheme and null handling as the String overload; a non-null value is unboxed
		// into putInt.
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (value == null) {
			editor.remove(PREFS_KEY_PREFIX_FEATURE_FLAG + key);
		} else {
			editor.putInt(PREFS_KEY_PREFIX_FEATURE_FLAG + key, value);
		}
		editor.apply();
	}

	/**
	 * Sets a new value for a feature flag.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to set
	 * @param value
	 *            value of the feature flag to set or <code>null</code> to
	 *            remove the feature flag value from preferences
	 */
	public void setFeatureFlagValue(final Context context, final String key, final Boolean value) {
		// Same key scheme and null handling as the String overload; a non-null value is unboxed
		// into putBoolean.
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (value == null) {
			editor.remove(PREFS_KEY_PREFIX_FEATURE_FLAG + key);
		} else {
			editor.putBoolean(PREFS_KEY_PREFIX_FEATURE_FLAG + key, value);
		}
		editor.apply();
	}

	/**
	 * Creates the common preferences for the given application context.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 */
	public CommonPreferences(final Context context) {
		// Fails here, before checkCommonDefaults needs the context to open the preferences.
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		// Each construction writes defaults only for keys that are still missing; existing values
		// are left alone.
		checkCommonDefaults(context);
	}

	/**
	 * Converts one legacy character entry into a stored license. Returns true only when the legacy
	 * entry under the description key was found and consumed. A missing entry, or a consumable
	 * without a positive birthday, returns false and leaves the preferences untouched, so a later
	 * run can try again.
	 */
	private boolean migrateCharacter(final Context context, final CharacterInfo info) {
		final SharedPreferences sharedPrefs = getSharedPrefs(context);
		// The legacy value serves only as a presence marker. 0 is the default for a missing key
		// and means there is nothing to migrate.
		long dateAsLong = sharedPrefs.getLong(info.getDescription(), 0);
		if (dateAsLong == 0) {
			return false;
		}
		final Date creationDate;
		if (info.isConsumable()) {
			// consumable characters stored their birthday relative to a fixed offset
			dateAsLong = sharedPrefs.getLong(info.getDescription() + "_bday", 0);
			// A missing or non-positive birthday aborts before anything is written or removed.
			if (dateAsLong <= 0) {
				return false;
			}
			// Stored value plus offset gives the absolute epoch time in milliseconds.
			dateAsLong += CHARACTER_BIRTHDAY_OFFSET;
			creationDate = new Date(dateAsLong);
		} else {
			// Non-consumable characters have no stored date, so the migration time becomes the
			// license date.
			creationDate = StoredLicense.Companion.now();
		}
		// The license is looked up under the same description that serves as the legacy key.
		final StoredLicense existingLicense = getStoredLicense(context, info.getDescription());
		if (existingLicense == null) {
			// The legacy date is treated as the end of validity. The start lies the validity
			// months earlier at midnight and is used as both creation and start date. The purchase
			// detail marks the license as legacy, with MISC purchase type and empty location and
			// token.
			final Date startDate = calculateStartDate(info, creationDate);
			setStoredLicense(context, new StoredLicense(info.getDescription(), "<legacy license>", startDate, startDate,
					creationDate, PurchaseTypes.MISC.getId(), "", "", true, false));
		} else if (creationDate.after(existingLicense.getEndDate())) {
			setStoredLicense(context, new StoredLicense(info.getDescription(), existingLicense.getPurchaseDetail(),
					existingLicense.getCreationDate(), existingLicense.getStartDate(), creationDate,
					existingLicense.getPurchaseTypeId(), existingLicense.getPurchaseLocation(),
					existingLicense.getPurchaseToken(), true, false));
		}
		// The legacy keys are removed even when an existing license was kept. A repeated call
		// therefore returns false for this character, as migrateCharacters documents.
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(info.getDescription());
		editor.remove(info.getDescription() + "_bday");
		editor.apply();
		return true;
	}

	/**
	 * Calculates the start date of a purchase by its end date and character
	 * validity period. The resulting date only contains a date with hour,
	 * minute, second and millisecond part set to zero - no time information.
	 * 
	 * @param info
	 *            character information about validity, must not be
	 *            <code>null</code>
	 * @param endDate
	 *            end date of validity, must not be <code>null</code>
	 * @return calculated start date
	 */
	protected Date calculateStartDate(final CharacterInfo info, final Date endDate) {
		// Uses the device's default time zone, so the result is local midnight. Example: 12
		// validity months and an end at 14:30 on the 15th give 00:00 on the 15th of the same month
		// one year earlier. Calendar.add clamps the day when the target month is shorter: one
		// month back from the 31st into a 30-day month lands on the 30th.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		calendar.add(Calendar.MONTH, -info.getValidityMonths());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Checks the common default settings.
	 * 
	 * @param context
	 *            application context
	 */
	protected final void checkCommonDefaults(final Context context) {
		// Only absent keys get a value, so values already stored survive. Called from the
		// constructor and again from setAll, which may have cleared every entry.
		final SharedPreferences prefs = getSharedPrefs(context);
		if (!prefs.contains(PREFS_KEY_DATA_ACCESS_SNACKBAR_DISPLAY_PRIO)) {
			SharedPreferences.Editor editor = prefs.edit();
			// Stored as the decimal string of the level because
			// getDataAccessSnackbarDisplayPriority reads it with getString and parses it. Storing
			// an int under this key would make getString throw ClassCastException.
			editor.putString(PREFS_KEY_DATA_ACCESS_SNACKBAR_DISPLAY_PRIO,
					String.valueOf(SnackbarDisplayPriority.READ_AND_WRITE_DB.getLevel()));
			editor.apply();
		}
		if (!prefs.contains(PREFS_KEY_HELP_CARD_MANAGER_ACTIVE)) {
			SharedPreferences.Editor editor = prefs.edit();
			// Same value isHelpCardManagerActive returns when the key is absent.
			editor.putBoolean(PREFS_KEY_HELP_CARD_MANAGER_ACTIVE, true);
			editor.apply();
		}
		if (!prefs.contains(PREFS_KEY_DEV_LOG_ACTIVE)) {
			SharedPreferences.Editor editor = prefs.edit();
			// Same value isDevLogActive returns when the key is absent.
			editor.putBoolean(PREFS_KEY_DEV_LOG_ACTIVE, false);
			editor.apply();
		}
	}

	/**
	 * Flushes all cached feature flag values known by derived classes.
	 */
	public void flushCachedFeatureFlagValues() {
	}

	/**
	 * Retrieves the latest accepted general terms of service revision.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return last accepted revision of the general Terms of Service,
	 *         <code>-1</code> if not saved
	 */
	public int getAcceptedTermsOfServiceRevisionGeneral(Context context) {
		// -1 means never saved. Any stored revision, including 0, is returned as is.
		return getSharedPrefs(context).getInt(PREFS_KEY_TERMS_OF_SERVICE_REVISION_GENERAL, -1);
	}

	/**
	 * Retrieves the latest accepted terms of service revision by user.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return last user accepted revision of Terms of Service, <code>-1</code>
	 *         if not saved
	 */
	public int getAcceptedTermsOfServiceRevisionUser(final Context context) {
		return getSharedPrefs(context).getInt(PREFS_KEY_TERMS_OF_SERVICE_REVISION_USER, -1);
	}

	/**
	 * Reads the saved date after which software should display the ask for vote
	 * dialog again.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return saved date on which ask for vote should be displayed the next
	 *         time; <code>null</code> if not set
	 */
	public Date getAskForVoteDate(final Context context) {
		// Only negative values mean unset; a stored 0 yields a Date at the epoch, not null.
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_ASK_FOR_VOTE_DATE, -1);
		if (t < 0) {
			return null;
		} else {
			return new Date(t);
		}
	}

	/**
	 * Reads the software version for which ask for vote was displayed the last
	 * time.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return saved version at last display; <code>null</code> if not set
	 */
	public String getAskForVoteVersion(final Context context) {
		return getSharedPrefs(context).getString(PREFS_KEY_ASK_FOR_VOTE_VERSION, null);
	}

	/**
	 * Retrieves the current data access snackbar display priority of this user.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return current snackbar display priority
	 */
	public SnackbarDisplayPriority getDataAccessSnackbarDisplayPriority(final Context context) {
		// A missing entry, or one that is not a decimal integer, leaves prio at -1, which is
		// passed on to getPriorityForLevel. A parse failure is logged, not rethrown.
		final SharedPreferences sharedPrefs = getSharedPrefs(context);
		int prio = -1;
		String prioStr = sharedPrefs.getString(PREFS_KEY_DATA_ACCESS_SNACKBAR_DISPLAY_PRIO, null);
		if (prioStr != null) {
			try {
				prio = Integer.parseInt(prioStr);
			} catch (final NumberFormatException e) {
				Log.w(TAG, "Unable to parse snackbar display priority", e);
			}
		}
		return SnackbarDisplayPriority.getPriorityForLevel(prio);
	}

	/**
	 * Retrieves a feature flag as boolean.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to get
	 * @return feature flag as boolean object, <code>null</code> if not set
	 */
	public Boolean getFeatureFlagBoolValue(final Context context, final String key) {
		final SharedPreferences prefs = getSharedPrefs(context);
		// contains() is checked first because getBoolean needs a default and could not otherwise
		// tell an unset flag from false.
		if (prefs.contains(PREFS_KEY_PREFIX_FEATURE_FLAG + key)) {
			return prefs.getBoolean(PREFS_KEY_PREFIX_FEATURE_FLAG + key, false);
		}
		return null;
	}

	/**
	 * Retrieves a feature flag as integer.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to get
	 * @return feature flag as integer object, <code>null</code> if not set
	 */
	public Integer getFeatureFlagIntValue(final Context context, final String key) {
		final SharedPreferences prefs = getSharedPrefs(context);
		// Same contains() check, so an unset flag returns null instead of 0.
		if (prefs.contains(PREFS_KEY_PREFIX_FEATURE_FLAG + key)) {
			return prefs.getInt(PREFS_KEY_PREFIX_FEATURE_FLAG + key, 0);
		}
		return null;
	}

	/**
	 * Retrieves a feature flag as string.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param key
	 *            key of the feature flag to get
	 * @return feature flag as String object, <code>null</code> if not set
	 */
	public String getFeatureFlagStringValue(final Context context, final String key) {
		// getString already returns the null default for a missing key, so no contains() check is
		// needed.
		return getSharedPrefs(context).getString(PREFS_KEY_PREFIX_FEATURE_FLAG + key, null);
	}

	/**
	 * Gets the date the application was first launched.
	 * @param context application context, not <code>null</code>
	 * @return date when application was first launched, <code>null</code> if
	 * not set
	 */
	public Date getFirstAppLaunchDate(final Context context) {
		// Negative means unset; a stored 0 gives a date at the epoch. Going through Calendar
		// yields the same instant as new Date(t).
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_FIRST_APP_LAUNCH_DATE, -1);
		if (t < 0) {
			return null;
		} else {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			return c.getTime();
		}
	}

	/**
	 * Retrieves the date the card with the given ID was dismissed the last
	 * time.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param cardId
	 *            ID of the card to get the dismiss date of
	 * @return date the card with the given ID was dismissed the last time,
	 *         <code>null</code> if this happened never
	 */
	public Date getHelpCardDisplayerLastDismissDate(final Context context, final int cardId) {
		final long ts;
		// Only positive timestamps count, so a stored 0 or negative value reads as never
		// dismissed.
		ts = getSharedPrefs(context).getLong(PREFS_KEY_HELP_CARD_DISPLAYER_LAST_DISMISS_DATE_PREFIX + cardId, -1);
		if (ts > 0) {
			return new Date(ts);
		}
		return null;
	}

	/**
	 * Retrieve the counter value for the help card manager.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return help card manager counter
	 */
	public int getHelpCardManagerCounter(final Context context) {
		// 0 when the counter was never saved.
		return getSharedPrefs(context).getInt(PREFS_KEY_HELP_CARD_MANAGER_COUNTER, 0);
	}

	/**
	 * Retrieves the date when the help card manger incremented its counter for
	 * the last time.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return last counter increment date, <code>null</code> if not set
	 */
	public Date getHelpCardManagerLastIncDate(final Context context) {
		final long ts;
		// Only positive timestamps count; a stored 0 is treated like a missing entry.
		ts = getSharedPrefs(context).getLong(PREFS_KEY_HELP_CARD_MANAGER_LAST_COUNTER_INC_DATE, -1);
		if (ts > 0) {
			return new Date(ts);
		}
		return null;
	}

	/**
	 * Gets the date the application was launched the last time.
	 * @param context application context, not <code>null</code>
	 * @return last date when application was launched, <code>null</code> if
	 * not set
	 */
	public Date getLastAppLaunchDate(final Context context) {
		// Same rule as getFirstAppLaunchDate: negative means unset, and a stored 0 gives a date at
		// the epoch.
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_LAST_APP_LAUNCH_DATE, -1);
		if (t < 0) {
			return null;
		} else {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			return c.getTime();
		}
	}

	/**
	 * Reads the version code of the latest app version on which all billing
	 * relevant notifications have been shown to the user.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return version code of last displayed billing relevant notification,
	 *         <code>-1</code> if not set
	 */
	public int getLastBillingAttentionVersionCode(final Context context) {
		// -1 when never saved. The setter accepts only values of 1 and above, so -1 never comes
		// from a stored value.
		return getSharedPrefs(context).getInt(PREFS_KEY_LAST_BILLING_ATTENTION_VERSION_CODE, -1);
	}

	/**
	 * Retrieves the date of the last display of an interstitial ad, if any.
	 * 
	 * @param context
	 *            current application context
	 * @return date of last display, <code>null</code> if not saved
	 */
	public Date getLastDisplayOfInterstitialAdDate(final Context context) {
		// Negative means unset; a stored 0 gives a date at the epoch.
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_LAST_INTERSTITIAL_DISPLAY, -1);
		if (t < 0) {
			return null;
		} else {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(t);
			return calendar.getTime();
		}
	}

	/**
	 * Retrieves the date of the last feature flag config check from
	 * preferences.
	 * 
	 * @param context
	 *            application context
	 * @return last feature flag config check date, <code>null</code> if not set
	 */
	public Date getLastFeatureFlagConfigCheckDate(final Context context) {
		final long ts;
		ts = getSharedPrefs(context).getLong(PREFS_KEY_LAST_FEATURE_FLAG_CONFIG_CHECK_DATE, -1);
		// Unlike the help card dates, a stored 0 is returned as a date at the epoch; only negative
		// values mean unset.
		if (ts >= 0) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ts);
			return c.getTime();
		}
		return null;
	}

	/**
	 * Retuns the manifest version code of the last application start.
	 * 
	 * @param context
	 *            current application content
	 * @return manifest version code of the last application start or
	 *         <code>0</code>, if not set
	 */
	public int getLastManifestVersionCode(final Context context) {
		// Unset reads as 0 here, not -1 as for the billing attention version code.
		return getSharedPrefs(context).getInt(PREFS_KEY_LAST_MANIFEST_VERSION_CODE, 0);
	}

	/**
	 * Reads the date of the last remote notification check from preferences.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @return date of last remote notification check; <code>null</code> if not
	 *         set
	 */
	public Date getLastRemoteNotificationCheckDate(final Context context) {
		final long ts = getSharedPrefs(context).getLong(PREFS_KEY_REMOTE_NOTIFICATION_CHECK_DATE, -1);
		// Same >= 0 rule as the feature flag config check date.
		if (ts >= 0) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ts);
			return c.getTime();
		}
		return null;
	}

	/**
	 * Reads the last remote notification ID from preferences.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @return last remote notification ID read from preferences
	 */
	public int getLastRemoteNotificationId(final Context context) {
		// -1 when no ID was saved yet. A stored -1 cannot be told apart from that.
		return getSharedPrefs(context).getInt(PREFS_KEY_REMOTE_NOTIFICATION_LAST_ID, -1);
	}

	/**
	 * Reads the date when the billing service was successfully connected the
	 * last time.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return date of last successful connection to billing service,
	 *         <code>null</code> if this has not happened yet
	 */
	public Date getLastSuccessfulBillingServiceConnection(final Context context) {
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_LAST_SUCCESSFUL_BILLING_SERVICE_CONNECTION, -1);
		// Negative means unset. The setter rejects null, so only a stored date can produce a
		// non-null result.
		if (t < 0) {
			return null;
		} else {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			return c.getTime();
		}
	}

	/**
	 * Reads the date of the last version update check.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return date of last version update check, <code>null</code> if not set
	 */
	public Date getLastUpdateCheckDate(final Context context) {
		final long t = getSharedPrefs(context).getLong(PREFS_KEY_LAST_UPDATE_CHECK_DATE, -1);
		// Negative means unset; a stored 0 gives a date at the epoch.
		if (t < 0) {
			return null;
		} else {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			return c.getTime();
		}
	}

	/**
	 * Reads the version of the app that was used the last time.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return version name of the app that was used last time
	 */
	public String getLastUsedAppVersion(final Context context) {
		// null until setLastUsedAppVersion has run; that setter never stores null.
		return getSharedPrefs(context).getString(PREFS_KEY_LAST_USED_APP_VERSION, null);
	}

	/**
	 * Gets the number of days the latest version of this software is used in
	 * the utmost row.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return number of days the latest version of this software is used in the
	 *         utmost row
	 */
	public int getNumberOfDaysLastAppVersionIsUsed(final Context context) {
		// 0 when never saved; the setter rejects negatives, so results are never below 0.
		return getSharedPrefs(context).getInt(PREFS_KEY_NBR_DAYS_LAST_APP_VERSION_USED, 0);
	}

	/**
	 * Retrieves the last date the user was asked for a permission.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param permission
	 *            permission to check, not <code>null</code>
	 * @return date of last request, <code>null</code> if this has not happened
	 *         yet
	 */
	public Date getPermissionRequestDate(final Context context, final String permission) {
		final long ts;
		// Key is the prefix plus the permission string, for example "asked4Permission" followed by
		// "android.permission.CAMERA". Only positive timestamps count.
		ts = getSharedPrefs(context).getLong(PREFS_KEY_PERMISSION_REQUEST_PREFIX + permission, -1);
		if (ts > 0) {
			return new Date(ts);
		}
		return null;
	}

	/**
	 * Detects if the user has already voted for this app.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return <code>true</code> if user has already voted for this app
	 */
	public boolean hasAlreadyVoted(final Context context) {
		return getSharedPrefs(context).getBoolean(PREFS_KEY_USER_VOTED, false);
	}

	/**
	 * Detects if this application should always display ads. This can be set to
	 * <code>true</code> by calling {@link #setAlwaysDisplayAds(Context)}.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @return <code>true</code> if ads shall always be displayed
	 */
	public boolean hasToAlwaysDisplayAds(final Context context) {
		// Within this class only setAlwaysDisplayAds writes this key, and it always writes true.
		return getSharedPrefs(context).getBoolean(PREFS_KEY_ALWAYS_DISPLAY_ADS, false);
	}

	/**
	 * Reads the flag which determines if the ad display of ad networks shall be
	 * displayed in at least some debug mode.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @return <code>true</code> if in debug mode
	 */
	public boolean isAdNetworksDebugModeEnabled(final Context context) {
		final SharedPreferences preferences = getSharedPrefs(context);
		return preferences.getBoolean(PREFS_KEY_AD_NETWORKS_DEBUG_MODE, false);
	}

	/**
	 * Detects if the developer log has been activated.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @return <code>true</code> if developer log has been activated,
	 *         <code>false</code> otherwise
	 */
	public boolean isDevLogActive(final Context context) {
		return getSharedPrefs(context).getBoolean(PREFS_KEY_DEV_LOG_ACTIVE, false);
	}

	/**
	 * Detects if the help card manager is active.
	 * 
	 * @param context
	 *            application context not <code>null</code>
	 * @return <code>true</code> if help card manager is active, e. g. it shall
	 *         increment counters
	 */
	public boolean isHelpCardManagerActive(final Context context) {
		// Default true is the same value checkCommonDefaults writes, so an absent key and the
		// default agree.
		return getSharedPrefs(context).getBoolean(PREFS_KEY_HELP_CARD_MANAGER_ACTIVE, true);
	}

	/**
	 * Checks if the left navigation drawer has been opened by user once.
	 * 
	 * @param context current application context
	 * @return <code>true</code> if the user has opened it once, otherwise
	 *         <code>false</code> which means that this app shall open the menu
	 *         after each start until the user opens it once
	 */
	public boolean isNavDrawerOpenedByUser(final Context context) {
		// Within this class only setNavDrawerOpenedByUser writes this key, and it always writes
		// true.
		return getSharedPrefs(context).getBoolean(PREFS_KEY_NAVDRAWER_OPENED_BY_USER, false);
	}

	/**
	 * Tries to migrate the characters from the given information. It is okay
	 * to migrate a character twice, already migrated characters are skipped in
	 * this step.
	 *
	 * @param context application context, not <code>null</code>
	 * @param characterInfos array of character information of the characters to
	 *                       be migrated
	 * @return how many characters were migrated
	 */
	public int migrateCharacters(final Context context, final CharacterInfo[] characterInfos) {
		// Each character is tried independently. Those not migrated are left out of the count
		// rather than causing an error. Characters migrated by an earlier call count 0 because
		// their legacy keys are gone. A null array throws NullPointerException.
		int migrated = 0;
		for (final CharacterInfo info : characterInfos) {
			if (migrateCharacter(context, info)) {
				migrated += 1;
			}
		}
		return migrated;
	}

	/**
	 * Saves the revision number of the general terms of service that has been
	 * accepted by user.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param revision
	 *            revision number of the terms of service
	 */
	public void setAcceptedTermsOfServiceRevisionGeneral(Context context, int revision) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt(PREFS_KEY_TERMS_OF_SERVICE_REVISION_GENERAL, revision);
		editor.apply();
	}

	/**
	 * Saves the revision number of the software terms of service that has been
	 * accepted by user.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param revision
	 *            revision number of the terms of service
	 */
	public void setAcceptedTermsOfServiceRevisionUser(final Context context, final int revision) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt(PREFS_KEY_TERMS_OF_SERVICE_REVISION_USER, revision);
		editor.apply();
	}

	/**
	 * Saves the flag which determines if the ad display of ad networks shall be
	 * displayed in at least some debug mode.
	 *
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param enabled
	 *            <code>true</code> if the ad networks shall be in their debug
	 *            mode
	 */
	public void setAdNetworksDebugModeEnabled(final Context context, final boolean enabled) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_AD_NETWORKS_DEBUG_MODE, enabled);
		editor.apply();
	}

	/**
	 * Sets key-value pairs at once and restores the common default settings
	 * afterwards.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param keyValuePairs
	 *            key-value pairs of library-specific preferences entries
	 * @param removePreviousEntry
	 *            <code>true</code>: all old entries are to be removed first,
	 *            <code>false</code>: only the entries from keyValuePairs are to
	 *            be added and the already stored ones are overwritten
	 */
	@Override
	public void setAll(final Context context, final Map<String, ?> keyValuePairs, final boolean removePreviousEntry) {
		// Order matters. super.setAll may remove every entry when removePreviousEntry is true, so
		// the common defaults are written afterwards. The reverse order would lose them.
		super.setAll(context, keyValuePairs, removePreviousEntry);
		checkCommonDefaults(context);
	}

	/**
	 * Saves the flag which determines if the user has already voted for this
	 * app.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param alreadyVoted
	 *            <code>true</code> if the user has already voted
	 */
	public void setAlreadyVoted(Context context, boolean alreadyVoted) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_USER_VOTED, alreadyVoted);
		editor.apply();
	}

	/**
	 * Sets that this application shall always display ads.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 */
	public void setAlwaysDisplayAds(Context context) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_ALWAYS_DISPLAY_ADS, true);
		editor.apply();
	}

	/**
	 * Sets the date after which the software should display the ask for vote
	 * dialog again.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param date
	 *            date on which ask for vote should be displayed the next time,
	 *            not <code>null</code>
	 */
	public void setAskForVoteDate(Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		// No explicit null check here. A null date throws NullPointerException from getTime(), not
		// the IllegalArgumentException the other date setters use.
		editor.putLong(PREFS_KEY_ASK_FOR_VOTE_DATE, date.getTime());
		editor.apply();
	}

	/**
	 * Saves the software version for which ask for vote was displayed the last
	 * time.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param version
	 *            saved version at last display; <code>null</code> to delete
	 *            version information from shared preferences
	 */
	public void setAskForVoteVersion(Context context, String version) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		// Passing null to putString removes the entry, so getAskForVoteVersion returns null again.
		editor.putString(PREFS_KEY_ASK_FOR_VOTE_VERSION, version);
		editor.apply();
	}

	/**
	 * Stores a new data access snackbar display priority of this user to
	 * preferences.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param priority
	 *            new priority of the user, not <code>null</code>
	 */
	public void setDataAccessSnackbarDisplayPriority(final Context context, final SnackbarDisplayPriority priority) {
		// Checked before an editor is opened, so a null priority writes nothing.
		if (priority == null) {
			throw new IllegalArgumentException("priority was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		// Written as a decimal string to match what checkCommonDefaults stores and the getter
		// parses.
		editor.putString(PREFS_KEY_DATA_ACCESS_SNACKBAR_DISPLAY_PRIO, String.valueOf(priority.getLevel()));
		editor.apply();
	}

	/**
	 * Activates or deactivates the developer log.
	 * 
	 * @param context
	 *            application context not <code>null</code>
	 * @param activated
	 *            flag that determines if developer log shall be set to active
	 *            (<code>true</code>) or inactive (<code>false</code>)
	 */
	public void setDevLogActive(final Context context, final boolean activated) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_DEV_LOG_ACTIVE, activated);
		editor.apply();
	}

	/**
	 * Saves the date the application was first launched.
	 * @param context application context, not <code>null</code>
	 * @param date when application was first launched, not <code>null</code>
	 */
	public void setFirstAppLaunchDate(final Context context, final Date date) {
		// Rejected before an editor is opened, so a null date writes nothing.
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong(PREFS_KEY_FIRST_APP_LAUNCH_DATE, date.getTime());
		editor.apply();
	}

	/**
	 * Saves the date the card with the given ID was dismissed the last
	 * time.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param cardId
	 *            ID of the card to set the dismiss date of
	 * @param date
	 *            new date the card with the given ID was dismissed, can be
	 *            <code>null</code> to remove
	 */
	public void setHelpCardDisplayerLastDismissDate(final Context context, final int cardId, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (date == null) {
			// A null date removes the entry, which the getter then reports as never dismissed.
			editor.remove(PREFS_KEY_HELP_CARD_DISPLAYER_LAST_DISMISS_DATE_PREFIX + cardId);
		} else {
			editor.putLong(PREFS_KEY_HELP_CARD_DISPLAYER_LAST_DISMISS_DATE_PREFIX + cardId, date.getTime());
		}
		editor.apply();
	}

	/**
	 * Sets the activation status of the help card manager.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param activated
	 *            <code>true</code> if help card manager shall be active,
	 *            <code>false</code> if it has to be deactivated
	 */
	public void setHelpCardManagerActive(final Context context, final boolean activated) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_HELP_CARD_MANAGER_ACTIVE, activated);
		editor.apply();
	}

	/**
	 * Set the counter value for the help card manager directly.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param counter
	 *            new counter value
	 */
	public void setHelpCardManagerCounter(final Context context, final int counter) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		// Any int is accepted, including negatives.
		editor.putInt(PREFS_KEY_HELP_CARD_MANAGER_COUNTER, counter);
		editor.apply();
	}

	/**
	 * Sets the date when the help card manger incremented its counter for the
	 * last time.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param date
	 *            date to be set, can be <code>null</code>
	 */
	public void setHelpCardManagerLastIncDate(final Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (date == null) {
			// A null date removes the entry, so the getter returns null again.
			editor.remove(PREFS_KEY_HELP_CARD_MANAGER_LAST_COUNTER_INC_DATE);
		} else {
			editor.putLong(PREFS_KEY_HELP_CARD_MANAGER_LAST_COUNTER_INC_DATE, date.getTime());
		}
		editor.apply();
	}

	/**
	 * Saves the date the application was launched the last time.
	 * @param context application context, not <code>null</code>
	 * @param date when application was launched, not <code>null</code>
	 */
	public void setLastAppLaunchDate(final Context context, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong(PREFS_KEY_LAST_APP_LAUNCH_DATE, date.getTime());
		editor.apply();
	}

	/**
	 * Saves the version code of the latest app version on which all billing
	 * relevant notifications have been shown to the user.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param versionCode
	 *            version code of version on which last billing relevant
	 *            notification has been displayed to user, must be greater than
	 *            0
	 */
	public void setLastBillingAttentionVersionCode(Context context, int versionCode) {
		// Values below 1 are rejected, which keeps -1 free as the getter's "not set" result.
		if (versionCode < 1) {
			throw new IllegalArgumentException("version code was not positive");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt(PREFS_KEY_LAST_BILLING_ATTENTION_VERSION_CODE, versionCode);
		editor.apply();
	}

	/**
	 * Saves a date as the date of the last display of an interstitial ad.
	 * 
	 * @param context
	 *            current application context
	 * @param date
	 *            current date, not <code>null</code>
	 */
	public void setLastDisplayOfInterstitialAdDate(Context context, Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong(PREFS_KEY_LAST_INTERSTITIAL_DISPLAY, date.getTime());
		editor.apply();
	}

	/**
	 * Saves the date of the last interstitial ad config check into preferences.
	 */
	public void setLastInterstitialAdConfigCheckDate(final Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("lastInterstitialAdConfigCheck", date.getTime());
		editor.apply();
	}

	/**
	 * Saves the interstitial ad provider of the last config check into preferences.
	 */
	public void setLastInterstitialProvider(final Context context, final InterstitialProviders provider) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("lastInterstitialProvider", provider.toString());
		editor.apply();
	}

	/**
	 * Saves the date of the last feature flag config check into preferences.
	 * 
	 * @param context
	 *            application context
	 * @param when
	 *            last check date or <code>null</code> to remove date from
	 *            preferences
	 */
	public void setLastFeatureFlagConfigCheckDate(final Context context, final Date when) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (when == null) {
			// A null date removes the entry, so the getter returns null again.
			editor.remove(PREFS_KEY_LAST_FEATURE_FLAG_CONFIG_CHECK_DATE);
		} else {
			editor.putLong(PREFS_KEY_LAST_FEATURE_FLAG_CONFIG_CHECK_DATE, when.getTime());
		}
		editor.apply();
	}

	/**
	 * Saves the currently used manifest version code.
	 * 
	 * @param context
	 *            application context
	 * @param versionCode
	 *            version code to set
	 */
	public void setLastManifestVersionCode(final Context context, final int versionCode) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		// No range check. A stored 0 cannot be told apart from unset by
		// getLastManifestVersionCode.
		editor.putInt(PREFS_KEY_LAST_MANIFEST_VERSION_CODE, versionCode);
		editor.apply();
	}

	/**
	 * Saves the date of the last remote notification check into preferences.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param when
	 *            date of last remote notification check or <code>null</code> to
	 *            remove the date entry from preferences
	 */
	public void setLastRemoteNotificationCheckDate(final Context context, final Date when) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (when == null) {
			// A null date removes the entry, so the getter returns null again.
			editor.remove(PREFS_KEY_REMOTE_NOTIFICATION_CHECK_DATE);
		} else {
			editor.putLong(PREFS_KEY_REMOTE_NOTIFICATION_CHECK_DATE, when.getTime());
		}
		editor.apply();
	}

	/**
	 * Saves the last remote notification ID to preferences.
	 * 
	 * @param context
	 *            application context, must not be <code>null</code>
	 * @param id
	 *            the last remote notification ID to write into preferences
	 */
	public void setLastRemoteNotificationId(final Context context, final int id) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt(PREFS_KEY_REMOTE_NOTIFICATION_LAST_ID, id);
		editor.apply();
	}

	/**
	 * Saves the date when a successful connection to the billing service has
	 * been made.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param date
	 *            current date, not <code>null</code>
	 */
	public void setLastSuccessfulBillingServiceConnection(final Context context, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong(PREFS_KEY_LAST_SUCCESSFUL_BILLING_SERVICE_CONNECTION, date.getTime());
		editor.apply();
	}

	/**
	 * Sets a date as the date of the last version update check.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param date
	 *            date to set as last update check date, not <code>null</code>
	 */
	public void setLastUpdateCheckDate(Context context, Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong(PREFS_KEY_LAST_UPDATE_CHECK_DATE, date.getTime());
		editor.apply();
	}

	/**
	 * Saves the version of the app so that the app can detect that this app has
	 * been updated.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param version
	 *            version name of the app that was used last time, not
	 *            <code>null</code>
	 */
	public void setLastUsedAppVersion(final Context context, final String version) {
		if (version == null) {
			throw new IllegalArgumentException("version was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString(PREFS_KEY_LAST_USED_APP_VERSION, version);
		editor.apply();
	}

	/**
	 * Saves that this app shall never again slide in the left navigation drawer
	 * after starting the app.
	 * 
	 * @param context current application context
	 */
	public void setNavDrawerOpenedByUser(final Context context) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean(PREFS_KEY_NAVDRAWER_OPENED_BY_USER, true);
		editor.apply();
	}

	/**
	 * Stored the number of days the latest version of this software is used in
	 * the utmost row.
	 * 
	 * @param context
	 *            current application context, not <code>null</code>
	 * @param nbrDays
	 *            number of days the latest version of this software is used in
	 *            the utmost row, must not be negative
	 */
	public void setNumberOfDaysLastAppVersionIsUsed(Context context, int nbrDays) {
		// 0 is allowed and only negatives are rejected, matching the getter's default of 0.
		if (nbrDays < 0) {
			throw new IllegalArgumentException("number was invalid");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt(PREFS_KEY_NBR_DAYS_LAST_APP_VERSION_USED, nbrDays);
		editor.apply();
	}

	/**
	 * Sets or removes the last date the user was asked for a permission.
	 * 
	 * @param context
	 *            application context, not <code>null</code>
	 * @param permission
	 *            permission to set, not <code>null</code>
	 * @param when
	 *            date of last request or <code>null</code> to remove the entry
	 */
	public void setPermissionRequestDate(final Context context, final String permission, final Date when) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (when == null) {
			// A null date removes the entry; the key uses the same prefix-plus-permission scheme
			// as the getter.
			editor.remove(PREFS_KEY_PERMISSION_REQUEST_PREFIX + permission);
		} else {
			editor.putLong(PREFS_KEY_PERMISSION_REQUEST_PREFIX + permission, when.getTime());
		}
		editor.apply();
	}

}
