package org.calnenia.ccnf.common.io.prefs;

/**
 * Keys for "invisible" preferences, i.e. settings that influence the application behaviour but
 * that cannot be manipulated in the preferences UI.
 */
public interface IPreferenceKeysInvisible {

    /** The PAL/JAL rate (see {@link ActivityRate}). */
    public static final String PREFS_KEY_ACTIVITY_RATE = "activityrate";

    /** The AUIMCAS preference value. */
    public static final String PREFS_KEY_AUIMCAS = "auimcas";
    /** The automatically converted timezone. */
    public static final String PREFS_KEY_AUTO_CONVERTED_TIMEZONE = "autoConvertedTimezone";
    /**
     * The string values, not the constant names, are the keys under which the values are stored.
     * Changing a value makes earlier saved settings unreachable. Two constants with the same value
     * would share one stored setting.
     */
    public static final String PREFS_KEY_AUTO_BACKUP_REMINDER_LAST_BACKUP_DATE = "autoBackupReminderLastBackupDate";
    /**
     * Kept separate from the last backup date above, so the two dates are stored and read
     * independently.
     */
    public static final String PREFS_KEY_AUTO_BACKUP_REMINDER_LAST_REMIND_DATE = "autoBackupReminderLastRemindDate";
    /** World: Automatic logins. */
    public static final String PREFS_KEY_AUTO_LOGIN = "worldAutoLogin";
    /** Flags for the collapsed/expanded states in the analysis tab. */
    public static final String PREFS_KEY_ANALYSIS_COLLAPSE_EXPAND_STATES_FLAGS = "analysisCollapseExpandStatesFlags";
    /** Associated option in the analysis overview view. */
    public static final String PREFS_KEY_ANALYSIS_DISPLAY_PROPERTY_SPINNER_INDEX = "analysisDisplayPropertySpinnerIndex";
    /** Associated option in the analysis overview view. */
    public static final String PREFS_KEY_ANALYSIS_DISPLAY_TOTALS_INSTEAD_OF_AVERAGES = "analysisDisplayTotalsInsteadOfAverages";
    /** Associated option in the daily values view. */
    public static final String PREFS_KEY_DAILY_VALUE_DISPLAY_PROPERTY_SPINNER_INDEX = "dailyValueDisplayPropertySpinnerIndex";
    /** Whether the dashboard displays sugar. */
    public static final String PREFS_KEY_DASHBOARD_DISPLAYS_SUGAR = "dashboardDisplaysSugar";
    /** Whether the full lifetime license is displayed. */
    public static final String PREFS_KEY_DISPLAY_FULL_LIFETIME_LICENSE = "displayFullLifetimeLicense";
    /** For remembering which display property spinner index was last active. */
    public static final String PREFS_KEY_DISPLAY_PROPERTY_SPINNER_INDEX = "displayPropertySpinnerIndex";
    /** Whether to enable the oxalic acid feature within the app. */
    public static final String PREFS_KEY_ENABLE_OXALIC_ACID_FEATURE = "enableOxalicAcidFeature";
    /**
     * The stored key is "fullRecipeLegacyRules". The key below for the individual daily targets is
     * "fullIndividualDailyValuesLegacyRules", which differs from its constant name, so look up by
     * value, not by name.
     */
    public static final String PREFS_KEY_FULL_RECIPE_LEGACY_RULES = "fullRecipeLegacyRules";
    /** Whether to use the legacy rules for the individual daily targets. */
    public static final String PREFS_KEY_FULL_IND_DAILY_TARGETS_LEGACY_RULES = "fullIndividualDailyValuesLegacyRules";
    /** Local copy of the version of the <i>How to</i> content. */
    public static final String PREFS_KEY_HOW_TO_VERSION = "howToVersion";
    /** Date of the last "copy my day entries" operation. */
    public static final String PREFS_KEY_LAST_COPY_MYDAY_ENTRIES_DATE = "lastCopyMyDayEntriesDate";
    /** The date of the day for which the "copy my day entries" was last operated. */
    public static final String PREFS_KEY_LAST_COPY_MYDAY_ENTRIES_DATE_DATE = "lastCopyMyDayEntriesDateDate";
    /** The meal of the day for which the "copy my day entries" was last operated. */
    public static final String PREFS_KEY_LAST_COPY_MYDAY_ENTRIES_MEAL_DATE = "lastCopyMyDayEntriesMealDate";
    /** For dashboard auto-increments: the last date. */
    public static final String PREFS_KEY_LAST_DASHBOARD_AUTO_INC_DATE = "lastDashboardAutoIncDate";
    /** World: When the daily values were last updated. */
    public static final String PREFS_KEY_LAST_DAILY_VALUES_UPDATE = "lastDailyValuesUpdate";
    /** World: Check date for the license history check. */
    public static final String PREFS_KEY_LAST_LICENSE_HISTORY_CHECK_DATE = "lastLicenseHistoryCheckDate";
    /** World: Display date of the license ending notification. */
    public static final String PREFS_KEY_LAST_LICENSE_ENDING_NOTIFICATION_DISPLAY_DATE = "lastLicenseEndingNotificationDisplayDate";
    /** The date when a new consumption or a new training unit was last added. */
    public static final String PREFS_KEY_LAST_NEW_CONSUMPTION_OR_TRAINING_ADD_DATE = "lastNewConsumptionOrTrainingAddDate";
    /** The meal of the last new consumption or training unit that was added. */
    public static final String PREFS_KEY_LAST_NEW_CONSUMPTION_OR_TRAINING_MEAL_DATE = "lastNewConsumptionOrTrainingMealDate";
    /** World: When the user was authenticated. */
    public static final String PREFS_KEY_LAST_USER_AUTH_DATE = "worldLastUserAuthDate";
    /** World: When the user weights were last updated. */
    public static final String PREFS_KEY_LAST_USER_WEIGHTS_UPDATE = "lastUserWeightsUpdate";
    /** World: How to handle user changes. */
    public static final String PREFS_KEY_LOGIN_NOTIFY_USER_CHANGE = "loginNotifyUserChange";
    /** The selected sports date. */
    public static final String PREFS_KEY_SPORTS_DATE = "sportsDate";
    /** For remembering which meal spinner index was last active. */
    public static final String PREFS_KEY_MEALS_SPINNER_INDEX = "mealSpinnerIndex";
    /** Flags for the collapsed/expanded states in the "my day" tab. */
    public static final String PREFS_KEY_MYDAY_COLLAPSE_EXPAND_STATES_FLAGS = "myDayCollapseExpandStatesFlags";
    /** Names of the collapsed/expanded groups in the "my day" tab. */
    public static final String PREFS_KEY_MYDAY_COLLAPSE_EXPAND_STATES_NAMES = "myDayCollapseExpandStatesNames";
    /** World: A user id for offline data transfer. */
    public static final String PREFS_KEY_OFFLINE_DATA_TRANSFER_USER_ID = "offlineDataTransferUserId";
    /** World: Server authentication mode. */
    public static final String PREFS_KEY_SERVER_AUTH_MODE = "worldServerAuthMode";
    /** World: The server user's account id. */
    public static final String PREFS_KEY_SERVER_USER_ACCOUNT_ID = "worldServerUserAccountId";
    /** World: The server user email. */
    public static final String PREFS_KEY_SERVER_USER_EMAIL = "worldServerUserEmail";
    /** World: The password for the server user. */
    public static final String PREFS_KEY_SERVER_USER_PASSWORD = "worldServerUserPassword";
    /** World: The current server user token. */
    public static final String PREFS_KEY_SERVER_USER_TOKEN = "worldServerUserToken";
    /** The time span setting for the analysis display. */
    public static final String PREFS_KEY_TIME_SPAN_CONFIG_ANALYSIS = "timeSpanConfigAnalysis";
    /** The time span setting for the daily values display. */
    public static final String PREFS_KEY_TIME_SPAN_CONFIG_DAILY_VALUES = "timeSpanConfigDailyValues";
    /** The time span setting for the weight diary display. */
    public static final String PREFS_KEY_TIME_SPAN_CONFIG_WEIGHT_DIARY = "timeSpanConfigWeightDiary";
    /** Flag whether the World hint for editing foods was already displayed. */
    public static final String PREFS_KEY_WORLD_DISPLAY_HINT_EDIT_FOOD = "worldHintEditFood";
    /** Flag whether the World hint for unknown barcodes was already displayed. */
    public static final String PREFS_KEY_WORLD_DISPLAY_HINT_UNKNOWN_BARCODE = "worldHint4UnknownBarcode";
    /** Amounts for the water input. */
    public static final String PREFS_KEY_WATER_INPUT_AMOUNTS = "waterInputAmounts";
    /** Foods for the water input. */
    public static final String PREFS_KEY_WATER_INPUT_FOODS = "waterInputFoods";
    /** The last water input amount. */
    public static final String PREFS_KEY_WATER_INPUT_LAST_AMOUNT = "waterInputLastAmount";
    /** The last water input food. */
    public static final String PREFS_KEY_WATER_INPUT_LAST_FOOD = "waterInputLastFood2";
    /** The old preferences key for the last water input food. */
    public static final String PREFS_KEY_WATER_INPUT_LAST_FOOD_LEGACY = "waterInputLastFood";
    /** Display property spinner index in the weight diary view. */
    public static final String PREFS_KEY_WEIGHT_DIARY_DISPLAY_PROPERTY_SPINNER_INDEX = "weightDiaryDisplayPropertySpinnerIndex";
    /** Last synchronization date of weight values with Google Health. */
    public static final String PREFS_KEY_GOOGLE_HEALTH_LAST_WEIGHTS_SYNC_DATE = "garmeRaLastWeightsSyncDate";

}
