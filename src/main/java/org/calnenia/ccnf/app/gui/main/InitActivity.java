package org.calnenia.ccnf.app.gui.main;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.calnenia.android.common.util.CrashlyticsUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.diet.IDietVariantsProvider;
import org.calnenia.ccnf.common.gui.main.AbstractInitActivity;
import org.calnenia.ccnf.common.gui.main.IInitStepsConfiguration;
import org.calnenia.ccnf.common.io.database.ICcnfDatabaseProperties;
import org.calnenia.ccnf.common.io.prefs.AppLocale;
import org.calnenia.ccnf.common.logic.main.UpdateChecker;

/**
 * Initialization activity that will be started after splash activity ended.
 * 
 */
public class InitActivity extends AbstractInitActivity implements IDietVariantsProvider {

    /** Tag used for logging. */
    private static final String TAG = "InitActivity";

    /** Change log resource XML file id. */
    private static final int UNUSED_FILE1 = org.calnenia.ccnf.app.R.xml.changelog;

    /** Resource file that maps internal change log entries to user-friendly app store descriptions. */
    private static final int UNUSED_FILE2 = org.calnenia.ccnf.app.R.xml.appstore;

    /** Resource id for string to print in change log for main change id. */
    private static final int UNUSED_STRING1 = org.calnenia.ccnf.common.R.string.changelog_release;

    /** Resource id for string that contains URL to front-page of application. */
    private static final int UNUSED_STRING2 =
            org.calnenia.ccnf.common.R.string.main_navdrawer_homepage_url;

    /** Resource id for string that contains the server client id. */
    private static final int UNUSED_STRING3 = org.calnenia.ccnf.common.R.string.server_client_id;

    /** Resource id for option caption for adding consumption item with all basic values. */
    private static final int UNUSED_STRING4 =
    		org.calnenia.ccnf.common.R.string.add_new_food_basic_values_option_more_basic_values;

    /** Caption presented for displaying current billing date. */
    private static final int UNUSED_STRING5 = org.calnenia.ccnf.common.R.string.billing_current_prefix;

    /** Caption presented below billing date when user currently posesses lifetime license. */
    private static final int UNUSED_STRING6 = org.calnenia.ccnf.common.R.string.billing_current_lifetime;

    /** Text telling user his/her license is about to come to an end. */
    private static final int UNUSED_STRING7 =
            org.calnenia.ccnf.common.R.string.billing_license_ending_regular_text;

    /** Ticker text telling user his/her license is about to come to an end. */
    private static final int UNUSED_STRING8 =
            org.calnenia.ccnf.common.R.string.billing_license_ending_regular_ticker;

    /** Text on line 1 of big dialog, telling the user about an about-to-end license. */
    private static final int UNUSED_STRING9 =
            org.calnenia.ccnf.common.R.string.billing_license_ending_big_line1;

    /** Text on line 2 of big dialog, telling the user about an about-to-end license. */
    private static final int UNUSED_STRING10 =
            org.calnenia.ccnf.common.R.string.billing_license_ending_big_line2;

    /** Summary text to show in big dialog about-to-end license window. */
    private static final int UNUSED_STRING11 =
            org.calnenia.ccnf.common.R.string.billing_license_ending_big_summary;

    /** Translated meal text for "snacks". */
    private static final int UNUSED_STRING12 =
            org.calnenia.ccnf.common.R.string.meal_defaultconfig_snacks;

    /** Invitation message to send to friends. */
    private static final int UNUSED_STRING13 = org.calnenia.ccnf.app.R.string.invitation_message;

    /** Launch screen resource drawable. */
    private static final int UNUSED_DRAWABLE1 = org.calnenia.ccnf.app.R.drawable.launch_screen;

    /** Primary theme color resource. */
    private static final int UNUSED_COLOR1 = org.calnenia.ccnf.app.R.color.primary;

    /** Dark primary theme color resource. */
    private static final int UNUSED_COLOR2 = org.calnenia.ccnf.app.R.color.primary_dark;

    /** Accent theme color resource. */
    private static final int UNUSED_COLOR3 = org.calnenia.ccnf.app.R.color.accent;

    /** Theme color resource for the custom time picker. */
    private static final int UNUSED_COLOR4 = org.calnenia.ccnf.app.R.color.customtimepicker_theme;

    /** Divider color resource for the custom time picker. */
    private static final int UNUSED_COLOR5 = org.calnenia.ccnf.app.R.color.customtimepicker_divider;

    /** Background color resource for meal depictions in "my day". */
    private static final int UNUSED_COLOR6 = org.calnenia.ccnf.app.R.color.myday_meal_background;

    /** Main URL string for fetching current version code description file. */
    private static final String URL_STRING_VERSIONS_V14 =
            System.getProperty("offline.server.root.url", "https://config.example/") + "calories_app_versions.txt";

    /** Main URL string for fetching remote notification message file. */
    private static final String URL_STRING_REMOTE_NOTIFICATIONS =
            System.getProperty("offline.server.root.url", "https://config.example/") + "calories_app_remote_notification.txt";

    /** Main URL string for fetching raw feature flag file. */
    private static final String URL_STRING_FEATURE_FLAGS =
            System.getProperty("offline.server.root.url", "https://config.example/") + "calories_app_feature_flags.txt";

    /* (non-Javadoc)
     * @see org.calnenia.ccnf.common.gui.main.AbstractInitActivity#createInitStepsConfig(
     *      boolean, boolean)
     */
    @Override
    protected IInitStepsConfiguration createInitStepsConfig(final boolean weightSet,
            final boolean dietVariantsSelected) {
        // The weightSet flag is passed on as isBodyDataNeededScheduled. When it is true, the
        // weight, desired weight, diet variants and diet tips steps are all left out.
        return new AppInitStepsConfiguration(this, getAppContext(), weightSet, dietVariantsSelected);
    }

    /* (non-Javadoc)
     * @see org.calnenia.ccnf.common.gui.main.AbstractInitActivity#configureCrashReporting()
     */
    @Override
    protected void configureCrashReporting() {
        // This default is reported when the package lookup fails or the package has no
        // versionName.
        String appVersion = "N/A";
        // The base crash reporting setup runs first, and the properties below are added after it.
        super.configureCrashReporting();
        try {
            // extract app version
            final String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v != null) {
                appVersion = v;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // keep default version
        }
        // store app version in case of crash
        final ICcnfAppContext appContext = getAppContext();
        // These keys are attached to crash reports so a crash can be tied to the app build,
        // edition, languages and store.
        final Map<String, String> properties = new HashMap<>();
        properties.put("appVersion", appVersion);
        properties.put("edition", appContext.getEdition().name());
        // The OS display language and the app's own locale are reported separately because they
        // can differ.
        properties.put("osLanguage", LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY).toString());
        properties.put("appLocale", AppLocale.getCurrentLocale(appContext).toString());
        properties.put("appStore", appContext.getCurrentAppStore(this).getName(this));
        // The database structure and data versions are fixed numbers in code, not values read at
        // runtime.
        properties.put("dbVersionStructure", String.valueOf(ICcnfDatabaseProperties.DB_VERSION));
        properties.put("dbVersionData", String.valueOf(UpdateChecker.OFFLINE_DB_GENERATION_DATE_FULL));
        properties.put("worldApiVersion", "v1");
        final Resources resources = getResources();
        // A null Resources object and a missing Play Services version resource are reported with
        // different values, so the two cases can be told apart in a report.
        if (resources == null) {
            properties.put("gpsVersion", "error");
        } else {
            try {
                properties.put("gpsVersion",
                        String.valueOf(resources
                                .getInteger(com.google.android.gms.common.R.integer.google_play_services_version)));
            } catch (final Resources.NotFoundException nfe) {
                properties.put("gpsVersion", "not found");
            }
        }
        // All properties are handed over in one call, after every value has been resolved.
        CrashlyticsUtil.INSTANCE.setProperties(properties);
    }

    /**
     * Each of these getters returns a fixed constant and does no work of its own.
     */
    @Override
    protected String getUpdateFileUrlString() {
        return URL_STRING_VERSIONS_V14;
    }

    @Override
    protected String getRemoteNotificationFileUrlString() {
        return URL_STRING_REMOTE_NOTIFICATIONS;
    }

    @Override
    protected String getFeatureFlagConfigFileUrlString() {
        return URL_STRING_FEATURE_FLAGS;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The log entry is written before the base activity's onCreate runs.
        devLog(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }
}
