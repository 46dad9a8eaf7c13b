/*
 * Holds string constants naming the parts of analytics events, in three groups by prefix.
 * CATEGORY_ values are category names. ACTION_ values are action names for environment, ad
 * provider and license facts. VARIABLE_TIMINGS_ values are variable names for timings. All fields
 * are implicitly public static final, so they are compile-time constants.
 */
package org.calnenia.android.common.context;

/**
 * <p>
 * Definition der Konstanten für die möglichen Parameter der Analytics-Events.
 * </p>
 *
 */
public interface IAnalyticsProperties {

    static final String VARIABLE_TIMINGS_ANALYSIS_CALC = "AnalysisCalcWithChart";

    static final String VARIABLE_TIMINGS_DATABASE_UPDATE_CORE = "DbUpdateCore";

    static final String VARIABLE_TIMINGS_DATABASE_INIT = "DatabaseInit";

    static final String ACTION_ENV_AD_PROVIDER = "InterstitialAdProvider";

    static final String ACTION_LICENSE_PURCHASE_DELAY = "PurchaseDelay";

    static final String ACTION_LICENSE_PURCHASE_SOURCE = "PurchaseSource";

    static final String ACTION_LICENSE_NUMBER_PAID_LICENSES = "PaidLicenses";

    static final String ACTION_LICENSE_NUMBER_NOCHARGE_LICENSES = "NoChargeLicenses";


    static final String ACTION_ENV_APP_STORE = "AppStore";

    static final String ACTION_ENV_SCREEN_SIZE = "ScreenSize";

    static final String ACTION_ENV_SCREEN_DENSITY = "ScreenDensity";

    static final String ACTION_ENV_SQLITE_VERSION = "SQLiteVersion";

    static final String ACTION_ENV_PLAYSERVICES_VERSION = "GooglePlayServicesVersion";

    static final String ACTION_ENV_PLAYSERVICES_VERSION_NAME_DEVICE = "GooglePlayServicesVersionNameDevice";

    /**
     * The category constants come last and are the values that the ACTION_ and VARIABLE_ names
     * above are grouped under by their prefixes.
     */
    static final String CATEGORY_TIMINGS = "Timings";

    static final String CATEGORY_PROMOTIONS = "Promotions";

    static final String CATEGORY_LICENSE = "License";

    static final String CATEGORY_SETTINGS = "Settings";

    static final String CATEGORY_ENV = "Environment";


}
