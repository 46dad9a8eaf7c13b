package org.calnenia.ccnf.common.io.prefs;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Default values for the preference keys in IPreferenceKeysVisible.
 */
public interface IPreferencesDefaults {

    /**
     * The default birthday.
     */
    Calendar DEFAULT_USER_BIRTHDAY = new GregorianCalendar(2000, Calendar.JANUARY, 1);
    /**
     * The default gender code.
     */
    String DEFAULT_GENDER_CODE = Gender.MALE.getCode();
    /**
     * The default height.
     */
    String DEFAULT_HEIGHT = "175.0";
    /**
     * Whether fuzzy search is enabled by default.
     */
    boolean DEFAULT_FUZZY_SEARCH = true;
    /**
     * The default database locale acronym.
     */
    String DEFAULT_DB_LOCALE = AppLocale.EN.getAcronym();
    /**
     * Whether portions are preferred by default.
     */
    boolean DEFAULT_PREFER_PORTIONS = true;

    /**
     * Time spans are stored as string codes. These values must match a code that the reader of the
     * setting accepts.
     */
    String DEFAULT_TIME_SPAN_CODE_WEIGHT_DIARY = "90days";
    String DEFAULT_TIME_SPAN_CODE_DAILY_VALUES = "90days";
    String DEFAULT_TIME_SPAN_CODE_ANALYSIS = "1day";

    /**
     * Whether raw eaten food varieties with raw and cooked variants are preferred.
     */
    boolean DEFAULT_PREFER_RAW_VARIANTS = true;

    boolean DEFAULT_CARB_UNIT_BASE_10 = true;

    /**
     * The weight default is a double, but DEFAULT_HEIGHT is the string "175.0".
     */
    double DEFAULT_WEIGHT = 75.0;

    /**
     * If true, kcal is active, if false, kJ is active (kcal is active by default).
     */
    boolean DEFAULT_KCAL_ACTIVE = true;

    /**
     * Whether database flags should be visible by default.
     */
    boolean DEFAULT_DB_FLAGS_VISIBILITY = false;
    /**
     * The default sort order for "recently used" search results.
     */
    String DEFAULT_RECENTLY_USED_ORDER_CODE = RecentlyUsedOrder.FREQUENCY.toString();
    /**
     * The default search length for "recently used" search.
     */
    String DEFAULT_RECENTLY_USED_SEARCH_LENGTH_CODE = RecentlyUsedSearchLength.MEDIUM.toString();

    /**
     * The default visibility of notes - should they be highlighted?
     */
    boolean DEFAULT_HIGHLIGHT_NOTES = false;

    /**
     * All cache spans are in milliseconds: one hour is 3,600,000 ms.
     */
    long DEFAULT_MYCALORIEAPP_DB_CACHE_TODAY_TIME_SPAN = DateUtils.HOUR_IN_MILLIS;

    /**
     * One day is 86,400,000 ms.
     */
    long DEFAULT_MYCALORIEAPP_DB_CACHE_PAST_TIME_SPAN = DateUtils.DAY_IN_MILLIS;
    /**
     * 15 minutes is 900,000 ms.
     */
    long DEFAULT_GOOGLE_HEALTH_DB_CACHE_TODAY_TIME_SPAN = DateUtils.MINUTE_IN_MILLIS * 15L;

    boolean DEFAULT_MINUTE_PRECISION_OF_TRAININGS = false;

    int DEFAULT_CHART_VALUE_TEXT_SIZE = 6;
    boolean DEFAULT_COPY_LAST_CONSUMPTION_AMOUNT = true;

    String DEFAULT_HOW_TO_VERSION = "0.0";

    BasalMetabolicRateAlgorithm DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM = BasalMetabolicRateAlgorithm.HARRIS_BENEDICT_1984;
    boolean DEFAULT_CONSIDER_BASIC_ENERGY_NEEDS_TRAININGS = true;

    boolean DEFAULT_WEIGHT_TRAINING_ENERGY = true;

    boolean DEFAULT_DISPLAY_SALT = true;
    boolean DEFAULT_DISPLAY_PURINE_VALUES = true;

    /**
     * Matches PREFS_KEY_AUTO_BACKUP_REMINDER_FREQUENCY_DAYS, so this is 30 days.
     */
    int DEFAULT_AUTO_BACKUP_REMINDER_FREQUENCY = 30;

    PurineRangeStrategy DEFAULT_PURINE_RANGE_RECIPES = PurineRangeStrategy.WORST_CASE;


}
