package org.calnenia.ccnf.common.io.prefs;

/**
 * Keys under which settings are stored in the preferences. Stored values are looked up by these
 * strings, so changing a string value makes values saved under the old key unreachable. Several
 * constant names differ from their strings; only the string is stored.
 */
public interface IPreferenceKeysVisible {

    /**
     * Configuration of the default meal preset.
     */
    String PREFS_KEY_MEAL_PRESET = "mealPreset";

    /**
     * Prefix of the meal name.
     */
    String PREFS_KEY_PREFIX_MEAL_NAME = "mealName";
    /**
     * Prefix of the meal start time.
     */
    String PREFS_KEY_PREFIX_MEAL_START_TIME = "mealStartTime";
    /**
     * Prefix of the meal end time.
     */
    String PREFS_KEY_PREFIX_MEAL_END_TIME = "mealEndTime";

    /**
     * Default is IPreferencesDefaults#DEFAULT_COPY_LAST_CONSUMPTION_AMOUNT (true).
     */
    String PREFS_KEY_COPY_LAST_CONSUMPTION_AMOUNT = "copyLastConsumptionAmount";

    String PREFS_KEY_TRANSFER_OFFLINE_DATA_ENABLED = "transferOfflineDataEnabled";
    String PREFS_KEY_TRANSFER_OFFLINE_DATA_ALWAYS_SHOW_EDIT = "transferOfflineDataAlwaysShowEdit";
    String PREFS_KEY_SUPPRESS_AUTO_BARCODE_SCANNER_FOR_NEW_FOODS = "suppressAutoBarcodeScannerForNewFoods";
    /**
     * Whether meals should be applied to trainings as well. Configured as Boolean.
     */
    String PREFS_KEY_MEAL_TRAININGS = "mealTrainings";
    /**
     * The meal (0-based) that should always prefer liquids.
     */
    String PREFS_KEY_MEAL_LIQUIDS_PREFER_NUMBER = "mealLiquidsPreferNumber";
    /**
     * The application preference key for selected unit system (metric, imperial, ...).
     */
    String PREFS_KEY_UNIT_SYSTEM = "unitsystem2";
    /**
     * The preference key for adjusting weight values.
     */
    String PREFS_KEY_ADJUST_WEIGHT_UNITS = "adjustWeightValues";
    /**
     * The application preference key for selected energy unit (kcal, kJ, ...).
     */
    String PREFS_KEY_ENERGY_UNIT = "energyunit";
    /**
     * The birthday the user has entered.
     */
    String PREFS_KEY_BIRTHDAY = "birthday";
    /**
     * The gender the user has selected.
     */
    String PREFS_KEY_GENDER = "gender";
    /**
     * The height the user has entered.
     */
    String PREFS_KEY_HEIGHT = "height";
    /**
     * The preference key for preferred application locale.
     */
    String PREFS_KEY_APP_LOCALE = "applocale";
    /**
     * The preference key for preferred database language.
     */
    String PREFS_KEY_DB_LOCALE = "dblocale";
    /**
     * Whether fuzzy search has been enabled. This preference has the name "fuzzysearch".
     */
    String PREFS_KEY_FUZZY_SEARCH = "fuzzysearch";
    /**
     * If portions are preferred over 100g standard portions. This preference has the name "preferportions".
     */
    String PREFS_KEY_PREFER_PORTIONS = "preferportions";
    /**
     * If raw food varieties are preferred over cooked food varieties. This preference has the name "preferrawvariants".
     */
    String PREFS_KEY_PREFER_RAW_VARIANTS = "preferrawvariants";
    /**
     * Sort order in "recently used" search (frequency, date, alphabetical). This preference has the name
     * "recentlyusedorder".
     */
    String PREFS_KEY_RECENTLY_USED_ORDER = "recentlyusedorder";
    /**
     * Search length in "recently used" search. This preference has the name "recentlyusedsearchlength".
     */
    String PREFS_KEY_RECENTLY_USED_SEARCH_LENGTH = "recentlyusedsearchlength";
    /**
     * Whether carbs should contain fiber. This preference has the name "carbsIncludeFiber".
     */
    String PREFS_KEY_CARB_INCLUDE_FIBER = "carbsIncludeFiber";
    /**
     * Default is IPreferencesDefaults#DEFAULT_CARB_UNIT_BASE_10 (true).
     */
    String PREFS_KEY_CARB_UNIT_BASE_10 = "carbUnitBase10";

    /**
     * Whether database flags are displayed. This preference has the name "dbFlagsVisible".
     */
    String PREFS_KEY_DB_FLAGS_VISIBLE = "dbFlagsVisible";
    /**
     * See explanation in {@linkplain IPreferencesDefaults#DEFAULT_HIGHLIGHT_NOTES}.
     */
    String PREFS_KEY_HIGHLIGHT_NOTES = "highlightNotes";

    /**
     * Default is IPreferencesDefaults#DEFAULT_MINUTE_PRECISION_OF_TRAININGS (false).
     */
    String PREFS_KEY_MINUTE_PRECISION_OF_TRAININGS = "minutePrecisionOfTrainings";

    /**
     * Default is IPreferencesDefaults#DEFAULT_CHART_VALUE_TEXT_SIZE (6).
     */
    String PREFS_KEY_CHART_VALUE_TEXT_SIZE = "chartValueTextSize";
    String PREFS_KEY_CHECK_FOR_APP_UPDATES = "checkForAppUpdates";
    String PREFS_KEY_TRANSFER_DATE_ON_BACK_MODE = "transferDateOnBackMode";

    /**
     * Default is BasalMetabolicRateAlgorithm.HARRIS_BENEDICT_1984.
     */
    String PREFS_KEY_BASAL_METABOLIC_RATE_ALGORITHM = "basalMetabolicRateAlgorithm";
    String PREFS_KEY_CONSIDER_BASIC_ENERGY_NEEDS_TRAININGS = "considerBasicEnergyNeedsForTrainings";

    String PREFS_KEY_ENERGY_DISTRIBUTION_CARBS = "energyDistributionCarbs";
    String PREFS_KEY_ENERGY_DISTRIBUTION_PROTEIN = "energyDistributionProtein";
    String PREFS_KEY_ENERGY_DISTRIBUTION_FAT = "energyDistributionFat";
    /**
     * Stored as "weightForTrainingEnergy", not under the constant's name. Default is
     * IPreferencesDefaults#DEFAULT_WEIGHT_TRAINING_ENERGY (true).
     */
    String PREFS_KEY_WEIGHT_TRAINING_ENERGY = "weightForTrainingEnergy";

    String PREFS_KEY_MAIN_VIEW_METRICS = "mainViewMetrics";
    String PREFS_KEY_MAIN_VIEW_SEARCH = "mainViewSearch";
    String PREFS_KEY_MAIN_VIEW_ENERGY_SUMMARY = "mainViewEnergySummary";
    String PREFS_KEY_MAIN_VIEW_WATER_SUMMARY = "mainViewWaterSummary";
    String PREFS_KEY_MAIN_VIEW_PURINE_SUMMARY = "mainViewPurineSummary";
    String PREFS_KEY_MAIN_VIEW_ENERGY_DISTRIBUTION = "mainViewEnergyDistribution";
    String PREFS_KEY_MAIN_VIEW_WATER = "mainViewWater";
    String PREFS_KEY_MAIN_VIEW_SHORT_ANALYSIS = "mainViewShortAnalysis";
    String PREFS_KEY_MAIN_VIEW_WEIGHT = "mainViewWeight";

    String PREFS_KEY_MYDAY_VIEW_CURRENT = "mydayViewCurrent";
    String PREFS_KEY_MYDAY_VIEW_REMAINING = "mydayViewRemaining";
    String PREFS_KEY_MYDAY_VIEW_RECOMMENDATION = "mydayViewRecommendation";
    String PREFS_KEY_MYDAY_VIEW_WATER_SUMMARY = "mydayViewWaterSummary";
    String PREFS_KEY_MYDAY_VIEW_SEARCH = "mydayViewSearch";
    String PREFS_KEY_MYDAY_VIEW_WATER = "mydayViewWater";
    String PREFS_KEY_MYDAY_VIEW_NOTE_MOOD = "mydayViewNoteMood";

    /**
     * These three strings have no "myday" prefix, unlike the constant names.
     */
    String PREFS_KEY_MYDAY_COPY_ENTRIES_FROM_PAST = "copyEntriesFromPast";
    String PREFS_KEY_MYDAY_COPY_ENTRIES_FROM_TODAY = "copyEntriesFromToday";
    String PREFS_KEY_MYDAY_COPY_ENTRIES_FROM_FUTURE = "copyEntriesFromFuture";

    /**
     * Stored as "displayPurineValues" and "displaySalt". Both default to true in
     * IPreferencesDefaults.
     */
    String PREFS_KEY_PURINE_VALUES = "displayPurineValues";
    String PREFS_KEY_SALT = "displaySalt";
    String PREFS_KEY_GOOGLE_HEALTH_ACTIVE = "garmeRaActive";
    String PREFS_KEY_GOOGLE_HEALTH_READ_WEIGHTS_ACTIVE = "garmeRaReadWeightsActive";
    String PREFS_KEY_GOOGLE_HEALTH_READ_TRAININGS_ACTIVE = "garmeRaReadTrainingsActive";
    String PREFS_KEY_GOOGLE_HEALTH_TRAININGS_IGNORE_WITHOUT_ENERGY = "garmeRaTrainingsIgnoreWithoutEnergy";
    String PREFS_KEY_GOOGLE_HEALTH_MIN_SYNC_DATE = "garmeRaMinSyncDate";
    /**
     * The stored string has no "Today", unlike the constant. Its default is
     * DEFAULT_GOOGLE_HEALTH_DB_CACHE_TODAY_TIME_SPAN (15 minutes).
     */
    String PREFS_KEY_GOOGLE_HEALTH_DB_CACHE_TODAY_TIME_SPAN = "garmeRaDbCacheTimeSpan";
    String PREFS_KEY_SEARCH_AND_SYNC_ONLINE_ENABLED = "searchAndSyncOnlineEnabled";
    /**
     * The constant says PLUS but the stored string says premium. Keep the string as it is.
     */
    String PREFS_KEY_PLUS_FOOD_VISIBILITY = "premiumFoodVisibility";

    String PREFS_KEY_OXALIC_ACID_TRAFFIC_LIGHT = "oxalicAcidTrafficLight";

    String PREFS_KEY_WW_POINTS_SYSTEM = "wwPointsSystem";
    /**
     * The stored string does not follow the constant's name. Refer to it only through this
     * constant.
     */
    String PREFS_KEY_WW_DAILY_TARGET = "indValueFviWw";

    String PREFS_KEY_AUTO_BACKUP_REMINDER_ENABLED = "autoBackupReminderEnabled";
    /**
     * Default is IPreferencesDefaults#DEFAULT_AUTO_BACKUP_REMINDER_FREQUENCY (30).
     */
    String PREFS_KEY_AUTO_BACKUP_REMINDER_FREQUENCY_DAYS = "autoBackupReminderFrequencyDays";


    String PREFS_KEY_WIDGET_ADD_CONSUMPTION_TARGET = "widgetAddConsumptionTarget";

    String PREFS_KEY_WATER_FROM_LIQUIDS_ONLY = "waterFromLiquidsOnly";

    String PREFS_KEY_PREFER_PERCENT_DV = "preferPercentDv";

    /**
     * Default is PurineRangeStrategy.WORST_CASE.
     */
    String PREFS_KEY_PURINE_RANGE_RECIPES = "purineRangeRecipes";

    String PREFS_KEY_DAILY_VALUE_CONFIG_LIST = "dailyValueConfigList";
    String PREFS_KEY_DISPLAY_DAILY_VALUE_VALUE_NUMBERS = "displayDailyValueValueNumbers";

    String PREFS_KEY_DISPLAY_WEIGHT_VALUE_NUMBERS = "displayWeightValueNumbers";

    String PREFS_KEY_DISPLAY_ANALYSIS_VALUE_NUMBERS = "displayAnalysisValueNumbers";

    /**
     * This is a suffix, not a complete key. Do not read or write a preference under this string
     * alone.
     */
    String PREFS_KEY_ACTIVE_DATABASE_SUFFIX = "_active";
}
