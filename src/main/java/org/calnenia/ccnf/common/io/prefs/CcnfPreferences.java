/*
 * Wraps one SharedPreferences store, reached through getSharedPrefs, with typed getters and
 * setters for units, meals, water input lists, daily value charts, sync configs, locales and view
 * toggles. The constructor and setAll both run checkCcnfDefaults, which writes a default for each
 * absent key, some guessed from the display locale or the edition, so most getters find a stored
 * value. Values that are not a single primitive are encoded as strings: pipe-joined lists, water
 * amounts as ints scaled by 100, JSON arrays of JSON strings, and dates as epoch millis. The meal
 * configuration and the energy distribution are also cached in fields under the SYNC lock, and
 * additionalClearBeforeSetAll drops those caches before a bulk import. Getters fall back to
 * defaults on missing, unparsable or unknown values instead of throwing.
 */
package org.calnenia.ccnf.common.io.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.calnenia.android.common.app.ObjectUtils;
import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.prefs.CommonPreferences;
import org.calnenia.android.common.util.CountryCode;
import org.calnenia.android.common.util.DateNoMilliseconds;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.DateUtil;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.android.common.util.Util;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.gui.myday.CopyEntriesTargetDateDefaults;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode;
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import parser.CopyEntriesTargetDateDefaultsParser;

public class CcnfPreferences extends CommonPreferences {

    private static final String TAG = "CcnfPreferences";

    /**
     * Water amounts are stored as ints in hundredths. For example 250.0 ml is stored as 25000 and
     * read back as 25000 / 100 = 250.0, so two decimal places survive the round trip.
     */
    private static final int WATER_INPUT_AMOUNT_SCALE = 100;
    /**
     * Used for every pipe-joined list here, not only the water lists: analysis flags and meal
     * expand states use it too. StringTokenizer treats it as a delimiter character, so a trailing
     * separator or two separators in a row produce no empty tokens when a list is read back.
     */
    private static final String WATER_INPUT_SEPARATOR = "|";

    /**
     * Charset applied to the bytes that come out of Base64 decoding in decryptPassword.
     */
    private static final String BASE64_CHARSET = "UTF-8";

    /**
     * Birthday pattern shared by setUserBirthday and getUserBirthday. Both build their
     * SimpleDateFormat from it with the FORMAT locale, so a string such as "1980.05.17" written by
     * one is parsed by the other.
     */
    private static final String DATE_FORMATTER_STRING_XML = "yyyy.MM.dd";

    /**
     * Fixed at construction. It decides whether the auimcas and backup reminder defaults are
     * written and whether guessCarbsIncludeFiber can ever return true.
     */
    private final CcnfEdition edition;

    /**
     * Meal configuration cache. getMealConfig fills it lazily, setMealConfig replaces it, and
     * additionalClearBeforeSetAll clears it. Every read and write of it happens inside
     * synchronized (SYNC).
     */
    private MealConfig mealConfig;
    /**
     * Energy distribution cache, held under the same SYNC lock. getEnergyDistributionDefinition
     * fills it lazily, setEnergyDistributionDefinition replaces it, and
     * additionalClearBeforeSetAll clears it.
     */
    private EnergyDistributionDefinition energyDistributionDef;

    public CcnfPreferences(final Context context, final CcnfEdition theEdition) {
        super(context);
        edition = theEdition;
        // This runs after edition is assigned, because the auimcas and backup reminder blocks and
        // guessCarbsIncludeFiber all read edition.
        checkCcnfDefaults(context);
    }

    /**
     * Writes a default only for keys that are absent and leaves present values alone, so a second
     * run on a complete store writes nothing. Several blocks test one marker key and then write a
     * whole group of keys. A store where the marker is present but a group member is missing
     * therefore keeps that gap. Each block commits with apply(), which updates the in-memory map
     * at once. Later blocks in this method rely on that when they read keys written above.
     */
    private void checkCcnfDefaults(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        // "Business" date for sports etc.
        if (!sharedPreferences.contains("sportsDate")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // getSportsDate treats values of 0 or below as no date, so this default makes it
            // return a new DateNoTime().
            editor.putLong("sportsDate", 0L);
            editor.apply();
        }
        // Set to true only when this run had to write unitsystem2. The dbFlagsVisible block near
        // the end reads it, so unitsystem2 must stay above that block.
        boolean defaultUnitSystemAvailable = false;
        if (!sharedPreferences.contains("unitsystem2")) {
            defaultUnitSystemAvailable = true;
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // The unit system is guessed from the display locale once and then stored as a code. A
            // later locale change does not alter it, because getUnitSystem only guesses when the
            // stored code is missing or unknown.
            editor.putString("unitsystem2", guessUnitSystem().getCode());
            editor.apply();
        }
        if (!sharedPreferences.contains("energyunit")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("energyunit", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("copyLastConsumptionAmount")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("copyLastConsumptionAmount", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("preferportions")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("preferportions", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("fuzzysearch")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("fuzzysearch", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("wwPointsSystem")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // The points system is guessed from the display locale's country and stored as the
            // enum's toString() value.
            editor.putString("wwPointsSystem", guessWwPointsSystem().toString());
            editor.apply();
        }
        if (!sharedPreferences.contains("recentlyusedorder")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("recentlyusedorder", IPreferencesDefaults.DEFAULT_RECENTLY_USED_ORDER_CODE);
            editor.apply();
        }
        if (!sharedPreferences.contains("recentlyusedsearchlength")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("recentlyusedsearchlength", IPreferencesDefaults.DEFAULT_RECENTLY_USED_SEARCH_LENGTH_CODE);
            editor.apply();
        }
        if (!sharedPreferences.contains("carbUnitBase10")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("carbUnitBase10", true);
            editor.apply();
        }
        // This block is under SYNC because it touches the mealConfig cache. A store without
        // mealPreset gets the default meal configuration written and cached through setMealConfig.
        // For an existing store, getMealConfig loads and caches the configuration.
        synchronized (SYNC) {
            if (!sharedPreferences.contains("mealPreset")) {
                mealConfig = null;
                setMealConfig(context, MealConfig.createDefaultMealConfig(context));
            } else {
                final MealConfig config = getMealConfig(context);
                // getMealConfig stops reading at the first missing or negative meal entry, so a
                // broken first entry loads as an empty list. An empty list is treated like a
                // missing configuration and replaced by the defaults.
                if (config.getMeals().isEmpty()) {
                    mealConfig = null;
                    setMealConfig(context, MealConfig.createDefaultMealConfig(context));
                }
            }
        }
        if (!sharedPreferences.contains("preferPercentDv")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Percent daily value display is preferred by default only for the countries and
            // locales listed in guessPreferPercentDv.
            editor.putBoolean("preferPercentDv", guessPreferPercentDv());
            editor.apply();
        }
        if (!sharedPreferences.contains("adjustWeightValues")) {
        	// Reads unitsystem2, which this method wrote above when it was absent. Because apply()
        	// has already updated memory, the value is visible here. METRIC gives false, and any
        	// other unit system gives true.
        	final UnitSystem unitSystem = getUnitSystem(context);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("adjustWeightValues", !UnitSystem.METRIC.equals(unitSystem));
            editor.apply();
        }
        if (!sharedPreferences.contains("considerBasicEnergyNeedsForTrainings")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("considerBasicEnergyNeedsForTrainings", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("weightForTrainingEnergy")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("weightForTrainingEnergy", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("displaySalt")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("displaySalt", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("carbsIncludeFiber")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // True only for the PURINE edition with a matching locale; every other edition starts
            // with false.
            editor.putBoolean("carbsIncludeFiber", guessCarbsIncludeFiber());
            editor.apply();
        }
        if (!sharedPreferences.contains("preferrawvariants")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("preferrawvariants", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("basalMetabolicRateAlgorithm")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as the algorithm's code, the form getBasalMetabolicRateAlgorithm looks up.
            editor.putString("basalMetabolicRateAlgorithm", IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM.getCode());
            editor.apply();
        }
        if (!sharedPreferences.contains("mainViewMetrics")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mainViewMetrics", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mainViewWater")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mainViewWater", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mainViewWaterSummary")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mainViewWaterSummary", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mydayViewWater")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewWater", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mydayViewWaterSummary")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewWaterSummary", false);
            editor.apply();
        }
        // mainViewEnergySummary is the marker for six dashboard toggles, which are all written as
        // true together. If the marker exists, none of the six is checked individually.
        if (!sharedPreferences.contains("mainViewEnergySummary")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mainViewSearch", true);
            editor.putBoolean("mainViewEnergySummary", true);
            editor.putBoolean("mainViewPurineSummary", true);
            editor.putBoolean("mainViewEnergyDistribution", true);
            editor.putBoolean("mainViewShortAnalysis", true);
            editor.putBoolean("mainViewWeight", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("chartValueTextSize")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("chartValueTextSize", String.valueOf(IPreferencesDefaults.DEFAULT_CHART_VALUE_TEXT_SIZE));
            editor.apply();
        }
        // This block also writes mydayViewRemaining. The following block therefore runs only for
        // stores that already had mydayViewCurrent but lacked mydayViewRemaining.
        if (!sharedPreferences.contains("mydayViewCurrent")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewCurrent", true);
            editor.putBoolean("mydayViewRecommendation", true);
            editor.putBoolean("mydayViewRemaining", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mydayViewRemaining")) {
            // Remaining is shown when current or recommendation is shown, and a missing key counts
            // as true. For example, current false and recommendation true gives true, while both
            // false gives false.
            final boolean defaultValue = 
            		sharedPreferences.getBoolean("mydayViewCurrent", true) || sharedPreferences.getBoolean("mydayViewRecommendation", true);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewRemaining", defaultValue);
            editor.apply();
        }
        if (!sharedPreferences.contains("mydayViewSearch")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewSearch", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("mydayViewNoteMood")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("mydayViewNoteMood", true);
            editor.apply();
        }
        // A store without "garmeRaActive" gets every Google Health feature off, except that
        // trainings without energy are ignored. The cache span is stored as a string of
        // milliseconds: 1000 × 60 × 15 = 900000.
        if (!sharedPreferences.contains("garmeRaActive")) {
            final boolean defaultValue = false;
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("garmeRaActive", defaultValue);
            editor.putBoolean("garmeRaReadWeightsActive", defaultValue);
            editor.putBoolean("garmeRaReadTrainingsActive", defaultValue);
            editor.putBoolean("garmeRaTrainingsIgnoreWithoutEnergy", true);
            // 15 mins by default
            editor.putString("garmeRaDbCacheTimeSpan", String.valueOf(1000L // 1s
            		* 60L // per minute
            		* 15L)); // = 15 minutes
            editor.apply();
        } else {
            // An existing setup keeps all its flags; only a missing cache span string is filled
            // in, with the same value as above.
            if (!sharedPreferences.contains("garmeRaDbCacheTimeSpan")) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // 15 mins by default
                editor.putString("garmeRaDbCacheTimeSpan", String.valueOf(1000L // 1s
                		* 60L // per minute
                		* 15L)); // = 15 minutes
                editor.apply();
            }
        }
        if (!sharedPreferences.contains("transferDateOnBackMode")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Stored as the decimal string of the mode code, because getTransferDateOnBackMode
            // reads it with Integer.parseInt.
            editor.putString("transferDateOnBackMode", String.valueOf(TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS.getCode()));
            editor.apply();
        }
        if (!sharedPreferences.contains("waterFromLiquidsOnly")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("waterFromLiquidsOnly", false);
            editor.apply();
        }
        if (!sharedPreferences.contains("energyDistributionCarbs")) {
        	// Only the carbs key is tested, but all three percentages are written from the EUROPE
        	// definition. getEnergyDistributionDefinition therefore reads a complete set instead
        	// of zeros.
        	final EnergyDistributionDefinition euroPercentages =
        			EnergyDistributionDefinitionEnum.EUROPE.getDefinition();
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("energyDistributionCarbs", euroPercentages.getCarbPercentage());
            editor.putInt("energyDistributionProtein", euroPercentages.getProteinPercentage());
            editor.putInt("energyDistributionFat", euroPercentages.getFatPercentage());
            editor.apply();
        }
        if (!sharedPreferences.contains("widgetAddConsumptionTarget")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("widgetAddConsumptionTarget", WidgetAddConsumptionTarget.TOP_LEVEL.getId());
            editor.apply();
        }
        // copyEntriesFromPast marks the group. Past and today default to TODAY and future to
        // NEXT_DAY, which are the same values the three getters fall back to.
        if (!sharedPreferences.contains("copyEntriesFromPast")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("copyEntriesFromPast", CopyEntriesTargetDateDefaults.TODAY.getValue());
            editor.putString("copyEntriesFromToday", CopyEntriesTargetDateDefaults.TODAY.getValue());
            editor.putString("copyEntriesFromFuture", CopyEntriesTargetDateDefaults.NEXT_DAY.getValue());
            editor.apply();
        }
        if (!sharedPreferences.contains("dbFlagsVisible")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // False when unitsystem2 was written in this same run, true when unitsystem2 was
            // already present. A store created just now gets false; a store that already had a
            // unit system but no flag gets true.
            editor.putBoolean("dbFlagsVisible", !defaultUnitSystemAvailable);
            editor.apply();
        }
        if (!sharedPreferences.contains("checkForAppUpdates")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("checkForAppUpdates", true);
            editor.apply();
        }
        if (!sharedPreferences.contains("waterInputAmounts")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Five amounts in hundredths: 25000, 15000, 20000, 30000 and 50000 read back as 250,
            // 150, 200, 300 and 500 ml. The last amount, 25000, reads back as 250.0.
            editor.putString("waterInputAmounts", "25000" + WATER_INPUT_SEPARATOR
            		+ "15000" + WATER_INPUT_SEPARATOR
            		+ "20000" + WATER_INPUT_SEPARATOR
            		+ "30000" + WATER_INPUT_SEPARATOR
            		+ "50000");
            editor.putInt("waterInputLastAmount", 25000);
            editor.apply();
        }
        if (!sharedPreferences.contains("waterInputFoods")) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Each entry is an id with an F suffix, which getWaterInputFoodOrRecipeIds reads as a
            // non-virtual food. The last food is written in the same suffixed form under
            // waterInputLastFood2.
            editor.putString("waterInputFoods", "1997F" + WATER_INPUT_SEPARATOR
            		+ "1077F" + WATER_INPUT_SEPARATOR
            		+ "13642F" + WATER_INPUT_SEPARATOR
            		+ "2240F" + WATER_INPUT_SEPARATOR
            		+ "40550F");
            editor.putString("waterInputLastFood2", "1997F");
            editor.apply();
        }
        if (!sharedPreferences.contains("premiumFoodVisibility")) {
        	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
			editor.putBoolean("premiumFoodVisibility", Boolean.TRUE);
        	editor.apply();
        }
        if (!sharedPreferences.contains("oxalicAcidTrafficLight")) {
            final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("oxalicAcidTrafficLight", Boolean.FALSE);
            editor.apply();
        }
        if (!sharedPreferences.contains("dailyValueConfigList")) {
        	// Writes the five built-in daily value configs described in
        	// applyDailyValueConfigsDefault.
        	applyDailyValueConfigsDefault(context);
        }
        if (!sharedPreferences.contains("transferOfflineDataEnabled")) {
            final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("transferOfflineDataEnabled", Boolean.TRUE);
            editor.apply();
        }
        if (!sharedPreferences.contains("searchAndSyncOnlineEnabled")) {
            final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("searchAndSyncOnlineEnabled", Boolean.TRUE);
            editor.apply();
        }
        if (!sharedPreferences.contains("searchAndSyncOnlineEnabledDummy")) {
            final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("searchAndSyncOnlineEnabledDummy", Boolean.FALSE);
            editor.apply();
        }
        if (!sharedPreferences.contains("transferOfflineDataAlwaysShowEdit")) {
            final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("transferOfflineDataAlwaysShowEdit", Boolean.TRUE);
            editor.apply();
        }
        // A random UUID string, written only for the FULL and PURINE editions and kept for as long
        // as the key exists. For other editions this method never writes it, so getAuimcas returns
        // null unless something else stores it.
        if (!sharedPreferences.contains("auimcas")
        		&& (CcnfEdition.FULL.equals(edition) || CcnfEdition.PURINE.equals(edition))) {
        	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putString("auimcas", UUID.randomUUID().toString());
            editor.apply();
        }
        // The WORLD edition gets neither the enabled flag nor the frequency.
        // isAutoBackupReminderEnabled still returns its own default of true when the key is
        // absent.
        if (!sharedPreferences.contains("autoBackupReminderEnabled")
        		&& !CcnfEdition.WORLD.equals(edition)) {
        	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
            editor.putBoolean("autoBackupReminderEnabled", true);
            editor.putInt("autoBackupReminderFrequencyDays", IPreferencesDefaults.DEFAULT_AUTO_BACKUP_REMINDER_FREQUENCY);
            editor.apply();
        }
    }
    
    /**
     * Drops both caches under SYNC so that getMealConfig and getEnergyDistributionDefinition
     * reload from the store after a bulk write. Without this they would keep returning the values
     * from before the import.
     */
    @Override
    public void additionalClearBeforeSetAll() {
        super.additionalClearBeforeSetAll();
    	synchronized (SYNC) {
	    	mealConfig = null;
	    	energyDistributionDef = null;
    	}
    }
    
    /**
     * Reverses the int scaling. For example 1235 becomes 1235 / 100 = 12.35.
     */
    private double convertDbToWaterAmount(final int dbAmount) {
    	return ((double) dbAmount) / ((double) WATER_INPUT_AMOUNT_SCALE);
    }
    
    /**
     * Every caller passes only positive amounts, and for those, adding 0.5 before the int cast
     * rounds to the nearest hundredth. For example 12.344 gives 1234.4 + 0.5 = 1234.9, cast to
     * 1234, while 12.346 gives 1235.1, cast to 1235.
     */
    private int convertWaterAmountToDb(final double waterAmount) {
    	return (int) ((waterAmount * ((double) WATER_INPUT_AMOUNT_SCALE)) + 0.5d);
    }

    // reverses the stored string and decodes it from Base64
	private String decryptPassword(final String encryptedPassword) {
        final StringBuilder sb = new StringBuilder();
        final int length = encryptedPassword.length();
        // Walks from the last character to the first, so the builder ends up holding the stored
        // string in reverse order.
        for (int i = length - 1; i >= 0; i--) {
            sb.append(encryptedPassword.charAt(i));
        }
        // Base64.decode with DEFAULT flags throws IllegalArgumentException on malformed input, and
        // nothing here catches it.
        final byte[] bytes = Base64.decode(sb.toString(), Base64.DEFAULT);
        try {
            return new String(bytes, BASE64_CHARSET);
        } catch (final UnsupportedEncodingException e) {
            // Reached only if the runtime lacks the named charset; the bytes are then read with
            // the platform default charset.
            return new String(bytes);
        }
    }
	
	/**
	 * Returns the raw stored gender code, or the default code when the key is absent. getGender
	 * and the three female status checks all build on it.
	 */
	private String getGenderCode(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("gender", IPreferencesDefaults.DEFAULT_GENDER_CODE);
    }
	
    /**
     * Checks the edition first: only PURINE can return true, so any other edition gives false
     * regardless of locale. Within PURINE, a display locale of pt-BR gives true through the BR
     * country code, and a locale of de-DE gives false.
     */
    private boolean guessCarbsIncludeFiber() {
        if (CcnfEdition.PURINE.equals(edition)) {
        	final Locale defLongLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        	final CountryCode defLongLocaleCC = CountryCode.getByCode(defLongLocale.getCountry());
            // Country codes are matched through CountryCode.getByCode on the display locale's
            // country. Locale constants are matched with exact equality, so Locale.JAPANESE
            // matches only a language-only "ja" locale with no country.
            if (CountryCode.US.equals(defLongLocaleCC)
            		|| CountryCode.CA.equals(defLongLocaleCC)
            		|| CountryCode.BR.equals(defLongLocaleCC)
            		|| Locale.US.equals(defLongLocale)
            		|| Locale.CANADA.equals(defLongLocale)
            		|| Locale.CANADA_FRENCH.equals(defLongLocale)
            		|| Locale.JAPAN.equals(defLongLocale)
            		|| Locale.JAPANESE.equals(defLongLocale)) {
            	return true;
            } else {
            	return false;
            }
        } else {
        	return false;
        }
    }

    /**
     * For example, a display locale of es-MX gives true through the MX country code, while fr-FR
     * gives false.
     */
    private boolean guessPreferPercentDv() {
    	final Locale defLongLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
    	final CountryCode defLongLocaleCC = CountryCode.getByCode(defLongLocale.getCountry());
        // USA, Canada and Mexico prefer % DV
        return CountryCode.US.equals(defLongLocaleCC) || CountryCode.CA.equals(defLongLocaleCC)
        		|| CountryCode.MX.equals(defLongLocaleCC)
        		|| Locale.US.equals(defLongLocale) || Locale.CANADA.equals(defLongLocale)
        		|| Locale.CANADA_FRENCH.equals(defLongLocale);
    }
	
    /**
     * GB, or a locale equal to Locale.UK, is checked first and gives IMPERIAL. US, or Locale.US,
     * gives US. Anything else gives METRIC, so en-AU, for example, gets METRIC.
     */
    private UnitSystem guessUnitSystem() {
    	final Locale defLongLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
    	final CountryCode defLongLocaleCC = CountryCode.getByCode(defLongLocale.getCountry());
    	if (CountryCode.GB.equals(defLongLocaleCC)
    			|| Locale.UK.equals(defLongLocale)) {
    		return UnitSystem.IMPERIAL;
    	} else if (CountryCode.US.equals(defLongLocaleCC)
    			|| Locale.US.equals(defLongLocale)) {
    		return UnitSystem.US;
    	} else {
    		return UnitSystem.METRIC;
    	}
    }

    /**
     * US, CA, MX, AU and NZ, and the three listed North American locales, give PLUSPOINTS; every
     * other locale gives PROPOINTS. For example en-NZ gives PLUSPOINTS and en-GB gives PROPOINTS.
     */
    private WwPointsSystem guessWwPointsSystem() {
    	final Locale defLongLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
    	final CountryCode defLongLocaleCC = CountryCode.getByCode(defLongLocale.getCountry());
        if (CountryCode.US.equals(defLongLocaleCC)
        		|| CountryCode.CA.equals(defLongLocaleCC)
        		|| CountryCode.MX.equals(defLongLocaleCC)
        		|| CountryCode.AU.equals(defLongLocaleCC)
        		|| CountryCode.NZ.equals(defLongLocaleCC)
        		|| Locale.US.equals(defLongLocale)
        		|| Locale.CANADA.equals(defLongLocale)
        		|| Locale.CANADA_FRENCH.equals(defLongLocale)) {
        	return WwPointsSystem.PLUSPOINTS;
        } else {
        	return WwPointsSystem.PROPOINTS;
        }
    }
    
	/**
	 * Builds five configs with indexes 0 to 4, each with a localized name, a unit, START_AT_0 and
	 * Double.MIN_VALUE for both bounds. Each config is turned into a JSON string and added to the
	 * array as a string, so the stored value is an array of strings. getAllDailyValueConfigs
	 * decodes it in two steps. Any existing list is overwritten, not merged.
	 */
	public void applyDailyValueConfigsDefault(final Context context) {
		final List<DailyValueConfig> configs = new ArrayList<>(5);
		configs.add(new DailyValueConfig(0, context.getString(R.string.prefs_daily_value_config_pulse),
				"/min", DailyValueChartMode.START_AT_0, Double.MIN_VALUE, Double.MIN_VALUE));
		configs.add(new DailyValueConfig(1, context.getString(R.string.prefs_daily_value_config_blood_pressure_systolic),
				"mmHg", DailyValueChartMode.START_AT_0, Double.MIN_VALUE, Double.MIN_VALUE));
		configs.add(new DailyValueConfig(2, context.getString(R.string.prefs_daily_value_config_blood_pressure_diastolic),
				"mmHg", DailyValueChartMode.START_AT_0, Double.MIN_VALUE, Double.MIN_VALUE));
		configs.add(new DailyValueConfig(3, context.getString(R.string.prefs_daily_value_config_blood_sugar),
				"mg/dl", DailyValueChartMode.START_AT_0, Double.MIN_VALUE, Double.MIN_VALUE));
		configs.add(new DailyValueConfig(4, context.getString(R.string.prefs_daily_value_config_blood_uric_acid),
				"mg/dl", DailyValueChartMode.START_AT_0, Double.MIN_VALUE, Double.MIN_VALUE));
		final JSONArray configsJsonArray = new JSONArray();
		configs.forEach(config -> configsJsonArray.put(config.toJson().toString()));
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("dailyValueConfigList", configsJsonArray.toString());
		editor.apply();
	}

	/**
	 * True for any non-empty string, so a stored empty JSON array "[]" still counts as defined.
	 */
	public boolean areDailValueConfigsDefined(final Context context) {
		final String configList = getSharedPrefs(context).getString("dailyValueConfigList", null);
		return configList != null && !configList.isEmpty();
	}

	/**
	 * The false default applies only while the key is absent, and checkCcnfDefaults always writes
	 * it.
	 */
	public boolean areDbFlagsVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("dbFlagsVisible", false);
	}
    
    @Deprecated
    public void clearLoginData(final Context context) {
		// Removes exactly the five keys read by getLoginData. Afterwards getLoginData returns null
		// email, account id, password and token, and the auth mode looked up for id -1.
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.remove("worldServerAuthMode");
		editor.remove("worldServerUserEmail");
		editor.remove("worldServerUserPassword");
		editor.remove("worldServerUserAccountId");
		editor.remove("worldServerUserToken");
		editor.apply();
    }

	public boolean displayAnalysisValueNumbers(final Context context) {
		return getSharedPrefs(context).getBoolean("displayAnalysisValueNumbers", true);
	}

	public boolean displayDailyValueNumbers(final Context context) {
		// The key is displayDailyValueValueNumbers, the same string setDisplayDailyValueNumbers
		// writes; the two must stay identical.
		return getSharedPrefs(context).getBoolean("displayDailyValueValueNumbers", true);
	}

	public boolean displayWeightValueNumbers(final Context context) {
		return getSharedPrefs(context).getBoolean("displayWeightValueNumbers", true);
	}

	public boolean displayWorldHint4UnknownBarcode(final Context context) {
    	return getSharedPrefs(context).getBoolean("worldHint4UnknownBarcode", true);
    }
    
	public boolean displayWorldHintEditFood(final Context context) {
    	return getSharedPrefs(context).getBoolean("worldHintEditFood", true);
    }
    
    public boolean doCheckForAppUpdate(final Context context) {
    	return getSharedPrefs(context).getBoolean("checkForAppUpdates", true);
    }
    
    public boolean doLoginUserChangeNotification(final Context context) {
    	return getSharedPrefs(context).getBoolean("loginNotifyUserChange", true);
    }
    
    /**
     * Disabling also turns off the traffic light and removes the per-index key for the oxalic acid
     * value. All of this goes into one editor and one apply(), so the three changes land together.
     * Enabling only sets the flag.
     */
    public void enableOxalicAcidFeature(final Context context, final boolean enable) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putBoolean("enableOxalicAcidFeature", enable);
        if (!enable) {
            editor.putBoolean("oxalicAcidTrafficLight", Boolean.FALSE);
            editor.remove("indValueFvi" + FoodValueIndices.INDEX_OXALIC_ACID.getIndex());
        }
        editor.apply();
    }

    /**
     * Returns null when no rate code has ever been stored; otherwise the code is resolved through
     * getActivityRateForCode.
     */
    public ActivityRate getActivityRate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String rateCode = sharedPreferences.getString("activityrate", null);
        if (rateCode == null) {
            return null;
        } else {
            return ActivityRate.getActivityRateForCode(rateCode);
        }
    }
    
    /**
     * A missing or empty string gives an empty list. Outer JSON that cannot be parsed is logged
     * and gives an empty list. If any single entry fails to parse, the whole list is discarded and
     * an empty list returned, not just that entry. A new mutable ArrayList is returned on each
     * call, so callers can sort it or remove from it.
     */
    public List<DailyValueConfig> getAllDailyValueConfigs(final Context context) {
		final String configList = getSharedPrefs(context).getString("dailyValueConfigList", null);
		if (configList == null || configList.isEmpty()) {
			return new ArrayList<>(0);
		}
		final JSONArray configsJsonArray;
		try {
			configsJsonArray = new JSONArray(configList);
		} catch (final JSONException e) {
			Log.e(TAG, "Error while reading the daily value configs: " + configList, e);
			return new ArrayList<>(0);
		}
		final List<DailyValueConfig> resultList = new ArrayList<>();
		for (int i = 0; i < configsJsonArray.length(); i++) {
			final JSONObject configJson;
			try {
				// Each array element is a string holding a JSON object, matching writers that put
				// config.toJson().toString() into the array.
				final String configString = configsJsonArray.getString(i);
				configJson = new JSONObject(configString);
			} catch (final JSONException e) {
				Log.e(TAG, "Error while accessing daily value config " + i + " / " + configList, e);
				return new ArrayList<>(0);
			}
			resultList.add(DailyValueConfig.Companion.fromJson(configJson));
		}
		return resultList;
    }

	/**
	 * Sorts by index ascending. setDailyValueConfig appends a replaced config at the end of the
	 * list, so the stored order can differ from index order.
	 */
	public List<DailyValueConfig> getAllDailyValueConfigsSorted(final Context context) {
		final List<DailyValueConfig> resultList = getAllDailyValueConfigs(context);
		resultList.sort(Comparator.comparingInt(DailyValueConfig::getIndex));
		return resultList;
	}
    
	public int getAnalysisDisplayPropertySpinnerIndex(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        // Defaults to 1 while the daily value and weight diary spinners default to 0;
        // setAnalysisDisplayPropertySpinnerIndex rejects negative values.
        return sharedPreferences.getInt("analysisDisplayPropertySpinnerIndex", 1);
	}

	/**
	 * Reverses setAnalysisSectionsExpandCollapseArray: "true|false|true|" gives [true, false,
	 * true]. Any token other than "true", ignoring case, becomes false. Returns null when the key
	 * is missing or the string has no tokens, for example "|||".
	 */
	public boolean[] getAnalysisSectionsExpandCollapseArray(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String statesString = sharedPreferences.getString("analysisCollapseExpandStatesFlags", null);
        if (statesString == null) {
            return null;
        } else {
            final StringTokenizer tk = new StringTokenizer(statesString, WATER_INPUT_SEPARATOR);
            if (tk.countTokens() < 1) {
                return null;
            } else {
            	final List<Boolean> boolList = new ArrayList<>();
                while (tk.hasMoreTokens()) {
                    boolList.add(Boolean.valueOf(tk.nextToken()));
                }
                final boolean[] result = new boolean[boolList.size()];
                for (int i = 0; i < boolList.size(); i++) {
                    result[i] = boolList.get(i).booleanValue();
                }
                return result;
            }
        }
	}

    public TimeSpanConfig getAnalysisTimeSpanConfig(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String serialized = sharedPreferences.getString("timeSpanConfigAnalysis", null);
        // deserialize receives null when the key is missing. A null result gives a one-day span
        // with -1 for both numeric fields.
        final TimeSpanConfig deserialized = TimeSpanConfig.Companion.deserialize(serialized);
        if (deserialized == null) {
            return new TimeSpanConfig("1day", -1L, -1L);
        } else {
            return deserialized;
        }
    }

	public String getAuimcas(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("auimcas", null);
	}
	
	public int getAutoBackupReminderFrequencyDays(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getInt("autoBackupReminderFrequencyDays", IPreferencesDefaults.DEFAULT_AUTO_BACKUP_REMINDER_FREQUENCY);
	}
	
	public Date getAutoBackupReminderLastBackupDate(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
        // Values of 0 or below, including a missing key, read as null;
        // setAutoBackupReminderLastBackupDate removes the key when given null.
        final long lastBackupDateLong = sharedPreferences.getLong("autoBackupReminderLastBackupDate", 0L);
        if (lastBackupDateLong > 0L) {
        	return new Date(lastBackupDateLong);
        } else {
        	return null;
        }
	}
	
	public Date getAutoBackupReminderLastRemindDate(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastRemindDateLong = sharedPreferences.getLong("autoBackupReminderLastRemindDate", 0L);
        if (lastRemindDateLong > 0L) {
        	return new Date(lastRemindDateLong);
        } else {
        	return null;
        }
	}
	
	public boolean getAutoLogin(final Context context) {
    	// A missing key and a stored false both return false; isAutoLoginDefined tells them apart.
    	return getSharedPrefs(context).getBoolean("worldAutoLogin", false);
    }

	/**
	 * A missing code, or one that getAlgorithmForCode does not recognise, gives the default
	 * algorithm. A caller never gets null here.
	 */
	public BasalMetabolicRateAlgorithm getBasalMetabolicRateAlgorithm(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String rateCode = sharedPreferences.getString("basalMetabolicRateAlgorithm", null);
        if (rateCode == null) {
            return IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM;
        } else {
        	final BasalMetabolicRateAlgorithm candidateAlgorithm =
        			BasalMetabolicRateAlgorithm.getAlgorithmForCode(rateCode);
        	return candidateAlgorithm == null ? IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM
        			: candidateAlgorithm;
        }
	}

	/**
	 * The size is stored as a string. For example "7.5" gives 7.5f, while a missing value or "abc"
	 * gives 6.0f.
	 */
	public float getChartValueTextSize(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String valueTextSizeString = sharedPreferences.getString("chartValueTextSize", null);
        if (valueTextSizeString == null) {
            return 6.0f;
        } else {
            try {
            	return Float.parseFloat(valueTextSizeString);
            }    catch (final NumberFormatException e) {
            	return 6.0f;
            }
        }
	}

    public int getDailyValueDisplayPropertySpinnerIndex(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getInt("dailyValueDisplayPropertySpinnerIndex", 0);
	}

    public TimeSpanConfig getDailyValueTimeSpanConfig(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String serialized = sharedPreferences.getString("timeSpanConfigDailyValues", null);
        final TimeSpanConfig deserialized = TimeSpanConfig.Companion.deserialize(serialized);
        if (deserialized == null) {
            return new TimeSpanConfig("90days", -1L, -1L);
        } else {
            return deserialized;
        }
    }

	/**
	 * A missing key is read as DEFAULT_DB_LOCALE's acronym, so this returns a locale even when
	 * isDbLocaleSet is false.
	 */
	public AppLocale getDbLocale(Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return AppLocale.getLocaleForAcronym(
				sharedPreferences.getString("dblocale", IPreferencesDefaults.DEFAULT_DB_LOCALE));
	}

	public int getDisplayPropertySpinnerIndex(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getInt("displayPropertySpinnerIndex", 1);
	}

	/**
	 * The first call reads the three percentages, with 0 for any missing key, and checks isValid.
	 * An invalid set is replaced by the EUROPE definition, which is cached but not written, so the
	 * store keeps its invalid values. Later calls return the cached object itself until a setter
	 * or additionalClearBeforeSetAll changes the cache.
	 */
	public EnergyDistributionDefinition getEnergyDistributionDefinition(final Context context) {
        synchronized (SYNC) {
        	if (energyDistributionDef == null) {
        		final SharedPreferences sharedPrefs = getSharedPrefs(context);
        		final EnergyDistributionDefinition memEnergyDistributionDef = new EnergyDistributionDefinition();
        		memEnergyDistributionDef.setCarbPercentage(sharedPrefs.getInt("energyDistributionCarbs", 0));
        		memEnergyDistributionDef.setProteinPercentage(sharedPrefs.getInt("energyDistributionProtein", 0));
        		memEnergyDistributionDef.setFatPercentage(sharedPrefs.getInt("energyDistributionFat", 0));
        		if (memEnergyDistributionDef.isValid()) {
        			energyDistributionDef = memEnergyDistributionDef;
        			return memEnergyDistributionDef;
        		} else {
        			final EnergyDistributionDefinition energyDistributionDefinition = 
        					EnergyDistributionDefinitionEnum.EUROPE.getDefinition();
        			energyDistributionDef = energyDistributionDefinition;
        			return energyDistributionDefinition;
        		}
        	} else {
        		return energyDistributionDef;
        	}
        }
	}

    public EnergyUnit getEnergyUnit(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        // The stored true, which checkCcnfDefaults writes, means KCAL; false means KJ.
        return sharedPreferences.getBoolean("energyunit", true) ? EnergyUnit.KCAL : EnergyUnit.KJ;
    }
    
    // returns NULL if the legacy flag has never been set, otherwise the flag
    public Boolean getFullIndDailyTargetsLegacyRulesFlag(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        if (sharedPreferences.contains("fullIndividualDailyValuesLegacyRules")) {
        	// The false default passed here is never used, because contains() was checked first.
        	return sharedPreferences.getBoolean("fullIndividualDailyValuesLegacyRules", false);
        } else {
        	return null;
        }
    }

    // returns NULL if the legacy flag has never been set, otherwise the flag
    public Boolean getFullRecipeLegacyRulesFlag(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        if (sharedPreferences.contains("fullRecipeLegacyRules")) {
        	return sharedPreferences.getBoolean("fullRecipeLegacyRules", false);
        } else {
        	return null;
        }
    }

    /**
     * An unknown or unparsable gender code falls back to MALE.
     */
    public Gender getGender(Context context) {
        final String genderCode = getGenderCode(context);
        final Gender candidateGender = Gender.getGenderForCode(genderCode);
        return candidateGender == null ? Gender.MALE : candidateGender;
    }
    
    /**
     * Builds the config from eight keys. Dates of 0 or below read as null, which includes the -1
     * that setGarmeRaConfig writes for a missing last weights sync. The flags default to off,
     * except that trainings without energy are ignored by default.
     */
    public GarmeRaConfig getGarmeRaConfig(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final boolean active = sharedPreferences.getBoolean("garmeRaActive", false);
        
        final DateNoTime minSyncDate;
        final long minSyncDateLong = sharedPreferences.getLong("garmeRaMinSyncDate", -1L);
        if (minSyncDateLong <= 0L) {
        	minSyncDate = null;
        } else {
        	minSyncDate = new DateNoTime(minSyncDateLong);
        }
        
        final boolean readWeightsActive = sharedPreferences.getBoolean("garmeRaReadWeightsActive", false);
        final boolean readTrainingsActive = sharedPreferences.getBoolean("garmeRaReadTrainingsActive", false);
        final boolean trainingsIgnoreWithoutEnergy = sharedPreferences.getBoolean
        		("garmeRaTrainingsIgnoreWithoutEnergy", true);
        
        final DateNoTime lastWeightsSyncDate;
        final long lastWeightsSyncDateLong = sharedPreferences.getLong("garmeRaLastWeightsSyncDate", -1L);
        if (lastWeightsSyncDateLong <= 0L) {
        	lastWeightsSyncDate = null;
        } else {
        	lastWeightsSyncDate = new DateNoTime(lastWeightsSyncDateLong);
        }
        
        long maxDbCacheTimeToday;
        final String dbCacheString = sharedPreferences.getString("garmeRaDbCacheTimeSpan", null);
		// isNullOrTrimEmpty covers both a missing key and a whitespace-only string; either gives
		// 1000 × 60 × 15 = 900000 ms.
		if (Util.isNullOrTrimEmpty(dbCacheString)) {
			// 15 mins as a default
			maxDbCacheTimeToday = 1000L * 60L * 15L;
		} else {
			try {
				// For example "60000" gives 60000 ms. A value of 0 or below, such as "-5", is
				// replaced by 900000 just below.
				maxDbCacheTimeToday = Long.parseLong(dbCacheString);
				if (maxDbCacheTimeToday <= 0L) {
					maxDbCacheTimeToday = 1000L * 60L * 15L;
				}
			} catch (final NumberFormatException e) {
				maxDbCacheTimeToday = 1000L * 60L * 15L;
			}
		}
        
        return new GarmeRaConfig(active, minSyncDate,
        		readWeightsActive, readTrainingsActive, trainingsIgnoreWithoutEnergy,
        		lastWeightsSyncDate, maxDbCacheTimeToday);
    }

    /**
     * Dates of 0 or below read as null, a missing or unknown transfer mode as OFF. A cache span
     * that is blank, not a number, or 0 or below falls back to 900000 ms (15 minutes).
     */
    public GoogleFitConfig getGoogleFitConfig(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long minSyncDateLong = sharedPreferences.getLong("googleFitMinSyncDate", -1L);
        final long lastWeightsSyncDateLong = sharedPreferences.getLong("googleFitLastWeightsSyncDate", -1L);
        final GoogleFitTransferMode weightsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(
                sharedPreferences.getString("googleFitWeightsTransferMode", null));
        final GoogleFitTransferMode trainingsTransferMode = GoogleFitTransferMode.getTransferModeForAbbreviation(
                sharedPreferences.getString("googleFitTrainingsTransferMode", null));
        long maxDbCacheTimeToday = 1000L * 60L * 15L;
        try {
            // A missing key gives "", which Long.parseLong rejects with NumberFormatException. The
            // catch then keeps the default, so a missing value needs no separate null check.
            final long parsed = Long.parseLong(sharedPreferences.getString("googleFitDbCacheTimeSpan", ""));
            if (parsed > 0L) {
                maxDbCacheTimeToday = parsed;
            }
        } catch (final NumberFormatException e) {
            // keep the default
        }
        return new GoogleFitConfig(sharedPreferences.getBoolean("googleFitActive", false),
                minSyncDateLong <= 0L ? null : new Date(minSyncDateLong),
                weightsTransferMode == null ? GoogleFitTransferMode.OFF : weightsTransferMode,
                sharedPreferences.getBoolean("googleFitWeightsKeepForConflicts", true),
                trainingsTransferMode == null ? GoogleFitTransferMode.OFF : trainingsTransferMode,
                sharedPreferences.getBoolean("googleFitTrainingsInclBasicEnergyNeeds", true),
                sharedPreferences.getBoolean("googleFitTrainingsIgnoreWithoutEnergy", true),
                sharedPreferences.getBoolean("googleFitTrainingsConsiderBasicEnergyNeeds4Trainings", false),
                lastWeightsSyncDateLong <= 0L ? null : new Date(lastWeightsSyncDateLong),
                maxDbCacheTimeToday);
    }

    /**
     * Height is stored as a string: "182.5" gives 182.5. A missing or unparsable value gives
     * 175.0, and setHeightCm removes the key for values of 0 or below.
     */
    public double getHeightCm(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String heightString = sharedPreferences.getString("height", "175.0");
        try {
            return Double.parseDouble(heightString);
        } catch (final NumberFormatException e) {
            return 175.0;
        }
    }

	public String getHowToVersion(final Context context) {
		return getSharedPrefs(context).getString("howToVersion", "0.0");
	}
	
	/**
	 * Throws IllegalArgumentException for a null or empty key. A missing or unparsable value
	 * returns -1.0. setIndividualDailyTarget removes the key for negative values, so -1.0
	 * round-trips as "not set".
	 */
	public double getIndividualDailyTarget(final Context context, final String prefsKey) {
		if (Util.isNullOrEmpty(prefsKey)) {
			throw new IllegalArgumentException("prefsKey was null or empty");
		}
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final String targetString = sharedPreferences.getString(prefsKey, null);
		if (targetString == null) {
			return -1.0;
		} else {
			try {
				return Double.parseDouble(targetString);
			} catch (final NumberFormatException e) {
				return -1.0;
			}
		}
	}

	/**
	 * Only a negative value reads as null, so a stored 0 returns the epoch instant rather than
	 * null, unlike the readers that test for values above 0. The Calendar step gives the same
	 * instant as new Date(millis).
	 */
	public Date getLastCopyMyDayEntriesDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastCopyMyDayEntriesDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}

	/**
	 * Same rule as getLastCopyMyDayEntriesDate, applied to its own key: only a negative value
	 * reads as null.
	 */
	public Date getLastCopyMyDayEntriesDateDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastCopyMyDayEntriesDateDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}

	/**
	 * Same rule again for the meal variant: a negative value reads as null, and 0 is a real date.
	 */
	public Date getLastCopyMyDayEntriesMealDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastCopyMyDayEntriesMealDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}

	/**
	 * Returns the raw millis, with -1 when never set; callers must test for it.
	 */
	public long getLastDailyValuesUpdate(final Context context) {
	    final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getLong("lastDailyValuesUpdate", -1L);
	}

	/**
	 * A negative value reads as null. setLastDashboardAutoIncrementDate rejects null, so once set
	 * this key can only be overwritten, never cleared.
	 */
	public Date getLastDashboardAutoIncrementDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastDashboardAutoIncDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}
	
	/**
	 * A missing key or a value of 0 or below reads as null.
	 */
	public Date getLastLicenseEndingNotificationDisplayDate(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastNotificationDate = sharedPreferences.getLong("lastLicenseEndingNotificationDisplayDate", 0L);
        if (lastNotificationDate > 0L) {
        	return new Date(lastNotificationDate);
        } else {
        	return null;
        }
	}
	
	/**
	 * setLastLicenseHistoryCheckDate removes the key on null, which reads back as null here.
	 */
	public Date getLastLicenseHistoryCheckDate(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	final long lastCheckDate = sharedPreferences.getLong("lastLicenseHistoryCheckDate", 0L);
    	if (lastCheckDate > 0L) {
    		return new Date(lastCheckDate);
    	} else {
    		return null;
    	}
    }

	/**
	 * A negative value reads as null. setLastNewConsumptionOrTrainingAddDate writes only non-null
	 * dates.
	 */
	public Date getLastNewConsumptionOrTrainingAddDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastNewConsumptionOrTrainingAddDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}

	/**
	 * Same rule as the add-date reader above, applied to the meal key.
	 */
	public Date getLastNewConsumptionOrTrainingMealDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastDateLong = sharedPreferences.getLong("lastNewConsumptionOrTrainingMealDate", -1L);
        if (lastDateLong < 0L) {
            return null;
        } else {
            final Calendar resultCal = Calendar.getInstance();
            resultCal.setTimeInMillis(lastDateLong);
            return resultCal.getTime();
        }
	}

	/**
	 * setLastUserAuth stores -1 for a null date, and that reads back here as null.
	 */
	public Date getLastUserAuth(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long lastAuth = sharedPreferences.getLong("worldLastUserAuthDate", -1L);
        if (lastAuth < 0L) {
        	return null;
        } else {
        	return new Date(lastAuth);
        }
	}

	/**
	 * Returns the raw millis, with -1 when never set.
	 */
	public long getLastUserWeightsUpdate(final Context context) {
	    final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getLong("lastUserWeightsUpdate", -1L);
	}

	/**
	 * For example 25000 gives 250.0 ml. setLastWaterInputAmountMl stores 0 for an empty entry,
	 * which gives 0.0 here and is reported as -1.0.
	 */
	public double getLastWaterInputAmountMl(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final int lastWaterAmountDb = sharedPreferences.getInt("waterInputLastAmount", 0);
		final double lastAmount = convertDbToWaterAmount(lastWaterAmountDb);
		if (lastAmount <= 0.0) {
			// <0 means invalid
			return -1.0;
		} else {
			return lastAmount;
		}
	}
	
	/**
	 * The last id is stored with a one-letter suffix: F means a non-virtual food, R means virtual,
	 * and a bare number counts as non-virtual. For example "42R" gives id 42, virtual.
	 */
	public FoodOrRecipeId getLastWaterInputFoodOrRecipeId(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final String idAndSuffix = sharedPreferences.getString("waterInputLastFood2", "-1");
		final boolean isVirtualFood;
		final String idText;
		if (idAndSuffix.endsWith("F")) {
			isVirtualFood = false;
			idText = idAndSuffix.substring(0, idAndSuffix.length() - 1);
		} else if (idAndSuffix.endsWith("R")) {
			isVirtualFood = true;
			idText = idAndSuffix.substring(0, idAndSuffix.length() - 1);
		} else {
			isVirtualFood = false;
			idText = idAndSuffix;
		}
		final long id;
		try {
			id = Long.parseLong(idText);
			// The default "-1", as well as "0F", lands here and is answered from the legacy long
			// key, with -1 when that key is absent too.
			if (id < 1L) { // <1 means invalid
				// fall back to the legacy key, which only held non-virtual foods
				final long legacyId = sharedPreferences.getLong("waterInputLastFood", -1L);
				return new FoodOrRecipeId(legacyId, false);
			} else {
				return new FoodOrRecipeId(id, isVirtualFood);
			}
		} catch (final NumberFormatException e) {
			Log.e(TAG, "Unable to parse water input food/recipe ID: " + idText);
			// For example "abcF" leaves idText "abc", which fails to parse and gives id -1 with
			// the suffix's virtual flag.
			return new FoodOrRecipeId(-1L, isVirtualFood);
		}
	}

	@Deprecated
    public WorldLoginData getLoginData(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final UserAuthenticationMode userAuthenticationMode = UserAuthenticationMode.getModeForId(
				sharedPreferences.getInt("worldServerAuthMode", -1));
		final String email = sharedPreferences.getString("worldServerUserEmail", null);
		final String accountId = sharedPreferences.getString("worldServerUserAccountId", null);
		
		final String passwordEncoded = sharedPreferences.getString("worldServerUserPassword", null);
		final String password = passwordEncoded == null ? null : decryptPassword(passwordEncoded);
		
		final String tokenEncoded = sharedPreferences.getString("worldServerUserToken", null);
		final String token = tokenEncoded == null ? null : decryptPassword(tokenEncoded);
		
		final WorldLoginData result = new WorldLoginData();
		result.setAuthMode(userAuthenticationMode);
		result.setEmail(email);
		result.setPassword(password);
		result.setAccountId(accountId);
		result.setToken(token);
		
		return result;
    }
	
	/**
	 * The first call builds the configuration from the store and caches it. Later calls reuse the
	 * cached meal list but refresh the preset, trainings and liquids values from the store on each
	 * call. Everything runs under SYNC, so it cannot interleave with setMealConfig or the cache
	 * clear.
	 */
	public final MealConfig getMealConfig(final Context context) {
	    synchronized (SYNC) {
	    	if (mealConfig == null) {
	    		final MealConfig memMealConfig = new MealConfig();
	    		final SharedPreferences sharedPrefs = getSharedPrefs(context);
	    		memMealConfig.setPreset(sharedPrefs.getBoolean("mealPreset", false) ? 
	    				MealPresets.ON_MEALS : MealPresets.OFF);
	    		memMealConfig.setApplyToTrainings(sharedPrefs.getBoolean("mealTrainings", false));
	    		memMealConfig.setLiquidsPreferMealNumber(sharedPrefs.getInt("mealLiquidsPreferNumber", -1));
	    		// Reads indexes 0 up to MAX_MEALS - 1. The first missing name or negative start or
	    		// end time ends the loop, so entries after a gap are ignored even if they are
	    		// stored.
	    		for (int i = 0; i < MealConfig.MAX_MEALS; i++) {
	    			final String name = sharedPrefs.getString("mealName" + i, null);
	    			if (name == null) {
	    				break;
	    			}
	    			final int startTime = sharedPrefs.getInt("mealStartTime" + i, -1);
	    			if (startTime < 0) { // <0 for invalid entries
	    				break;
	    			}
	    			final int endTime = sharedPrefs.getInt("mealEndTime" + i, -1);
	    			if (endTime < 0) { // <0 for invalid entries
	    				break;
	    			}
	    			final Meal meal = new Meal();
	    			// If a setter rejects a value, only that meal is skipped and logged; the loop
	    			// continues with the next index.
	    			try {
		    			meal.setName(name);
		    			meal.setStartTime(startTime);
		    			meal.setEndTime(endTime);
	    			} catch (final IllegalArgumentException ex) {
	    				Log.e(TAG, "Initialization of meal number " + i + " (" + name + ") failed.");
	    				continue;
	    			}
	    			memMealConfig.getMeals().add(meal);
	    		}
	    		// Runs once the list is complete, on all loaded meals.
	    		memMealConfig.calcDbTimesOfAllMeals();
	    		mealConfig = memMealConfig;
	    		return memMealConfig;
	    	} else {
	    		// refresh the preset, trainings and liquids flags from the stored preferences
	        	final SharedPreferences sharedPreferences = getSharedPrefs(context);
	        	final MealPresets preset = sharedPreferences.getBoolean("mealPreset", false) ? 
						MealPresets.ON_MEALS : MealPresets.OFF;
	        	mealConfig.setPreset(preset);
	        	final boolean applyToTrainings = sharedPreferences.getBoolean("mealTrainings", false);
	        	mealConfig.setApplyToTrainings(applyToTrainings);
	        	final int liquidMealNumber = sharedPreferences.getInt("mealLiquidsPreferNumber", -1);
	        	mealConfig.setLiquidsPreferMealNumber(liquidMealNumber);
	        	// The meal list is returned as cached. Meal keys written to the store by other
	        	// means are not reread until additionalClearBeforeSetAll clears the cache or
	        	// setMealConfig replaces it.
	        	return mealConfig;
	    	}
	    }
	}

	/**
	 * Rebuilds the map from two parallel pipe lists: "Breakfast|Lunch|" with "true|false|" gives
	 * {Breakfast=true, Lunch=false}. Returns null when either key is missing, the names list has
	 * no tokens, or the two token counts differ. Meal names must not contain "|". A duplicate name
	 * keeps the later flag.
	 */
	public Map<String, Boolean> getMealExpandCollapseMap(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String names = sharedPreferences.getString("myDayCollapseExpandStatesNames", null);
        final String flags = sharedPreferences.getString("myDayCollapseExpandStatesFlags", null);
        if (names == null || flags == null) {
        	return null;
        }
        
        final StringTokenizer tk = new StringTokenizer(names, WATER_INPUT_SEPARATOR);
        final StringTokenizer tkBool = new StringTokenizer(flags, WATER_INPUT_SEPARATOR);
        if (tk.countTokens() < 1 || tk.countTokens() != tkBool.countTokens()) {
        	return null;
        }
        
        final Map<String, Boolean> mealExpandCollapseMap = new HashMap<>();
        while (tk.hasMoreTokens()) {
        	mealExpandCollapseMap.put(tk.nextToken(), Boolean.valueOf(tkBool.nextToken()));
        }
        
		return mealExpandCollapseMap;
	}

    public int getMealSpinnerIndex(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getInt("mealSpinnerIndex", 0);
    }

    /**
     * A missing value, or one the parser returns null for, gives NEXT_DAY.
     */
    public CopyEntriesTargetDateDefaults getMyDayCopyEntriesTargetDateDefaultFromFuture(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String defaultsString = sharedPreferences.getString("copyEntriesFromFuture", null);
        if (defaultsString == null) {
            return CopyEntriesTargetDateDefaults.NEXT_DAY;
        } else {
        	final CopyEntriesTargetDateDefaults parsed = CopyEntriesTargetDateDefaultsParser.parse(defaultsString);
        	return parsed == null ? CopyEntriesTargetDateDefaults.NEXT_DAY : parsed;
        }
    }

    /**
     * A missing or unparsable value gives TODAY, the same default checkCcnfDefaults writes.
     */
    public CopyEntriesTargetDateDefaults getMyDayCopyEntriesTargetDateDefaultFromPast(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String defaultsString = sharedPreferences.getString("copyEntriesFromPast", null);
        if (defaultsString == null) {
        	return CopyEntriesTargetDateDefaults.TODAY;
        } else {
        	final CopyEntriesTargetDateDefaults parsed = CopyEntriesTargetDateDefaultsParser.parse(defaultsString);
        	return parsed == null ? CopyEntriesTargetDateDefaults.TODAY : parsed;
        }
    }

    /**
     * A missing or unparsable value gives TODAY.
     */
    public CopyEntriesTargetDateDefaults getMyDayCopyEntriesTargetDateDefaultFromToday(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String defaultsString = sharedPreferences.getString("copyEntriesFromToday", null);
        if (defaultsString == null) {
            return CopyEntriesTargetDateDefaults.TODAY;
        } else {
        	final CopyEntriesTargetDateDefaults parsed = CopyEntriesTargetDateDefaultsParser.parse(defaultsString);
        	return parsed == null ? CopyEntriesTargetDateDefaults.TODAY : parsed;
        }
    }

	public String getOfflineDataTransferUserId(final Context context) {
		return getSharedPrefs(context).getString("offlineDataTransferUserId", null);
	}
	
	public boolean getPlusFoodVisibility(final Context context) {
    	// Defaults to true, the same value checkCcnfDefaults writes.
    	return getSharedPrefs(context).getBoolean("premiumFoodVisibility", Boolean.TRUE);
    }

    /**
     * The stored value is matched by its description. A missing key passes null to
     * getStrategyForDesc, and a null result gives DEFAULT_PURINE_RANGE_RECIPES.
     */
    public PurineRangeStrategy getPurineRangeRecipeStrategy(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String strategyAbbrevation = sharedPreferences.getString("purineRangeRecipes", null);
        final PurineRangeStrategy candidateStrategy = PurineRangeStrategy.getStrategyForDesc(strategyAbbrevation);
        return candidateStrategy == null ? IPreferencesDefaults.DEFAULT_PURINE_RANGE_RECIPES : candidateStrategy;
    }
    
    /**
     * An unknown abbreviation gives FREQUENCY, not the default code used when the key is absent.
     */
    public RecentlyUsedOrder getRecentlyUsedOrder(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String orderAbbreviation =
        		sharedPreferences.getString("recentlyusedorder", IPreferencesDefaults.DEFAULT_RECENTLY_USED_ORDER_CODE);
        final RecentlyUsedOrder candidateOrder = RecentlyUsedOrder.getOrderForAbbreviation(orderAbbreviation);
        return candidateOrder == null ? RecentlyUsedOrder.FREQUENCY : candidateOrder;
    }
    
    /**
     * An unknown abbreviation gives MEDIUM.
     */
    public RecentlyUsedSearchLength getRecentlyUsedSearchLength(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String searchLengthAbbreviation =
        		sharedPreferences.getString("recentlyusedsearchlength", IPreferencesDefaults.DEFAULT_RECENTLY_USED_SEARCH_LENGTH_CODE);
        final RecentlyUsedSearchLength candidateSearchLength = 
        		RecentlyUsedSearchLength.getSearchLengthForAbbreviation(searchLengthAbbreviation);
        return candidateSearchLength == null ? RecentlyUsedSearchLength.MEDIUM : candidateSearchLength;
    }

    /**
     * A value of 0 or below, including the 0 that checkCcnfDefaults writes, gives a new
     * DateNoTime() on each call.
     */
    public DateNoTime getSportsDate(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final long sportsDateValue = sharedPreferences.getLong("sportsDate", -1L);
        if (sportsDateValue <= 0L) {
        	return new DateNoTime();
        } else {
        	return new DateNoTime(sportsDateValue);
        }
    }

	/**
	 * A missing value, an unparsable value and a negative code are all mapped to -1 and skip the
	 * lookup. Those cases, and a code that getModeForCode does not know, give
	 * NOT_FOR_DATE_INTERVALS. For example "abc" is logged and gives the default.
	 */
	public TransferDateOnBackModes getTransferDateOnBackMode(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final String modeString = sharedPreferences.getString("transferDateOnBackMode", null);
		int modeInt;
		if (modeString == null) {
			modeInt = -1;
		} else {
			try {
				modeInt = Integer.parseInt(modeString);
			} catch (final NumberFormatException e) {
				Log.e(TAG, "Unable to parse transfer date mode code", e);
				modeInt = -1;
			}
		}
		final TransferDateOnBackModes transferDateOnBackModes;
		if (modeInt < 0) {
			transferDateOnBackModes = null;
		} else {
			transferDateOnBackModes = TransferDateOnBackModes.getModeForCode(modeInt);
		}
		return transferDateOnBackModes == null ? TransferDateOnBackModes.NOT_FOR_DATE_INTERVALS
				: transferDateOnBackModes;
	}

    /**
     * A missing or unknown code gives a fresh guess from the display locale; the guess is not
     * written back.
     */
    public UnitSystem getUnitSystem(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String unitSystemCode = sharedPreferences.getString("unitsystem2", null);
        final UnitSystem candidateUnitSystem = UnitSystem.getUnitSystemForCode(unitSystemCode);
        return candidateUnitSystem == null ? guessUnitSystem() : candidateUnitSystem;
    }

    /**
     * Uses the years part of the difference between now and the stored or default birthday, as
     * computed by DateUtil.getDateDifference.
     */
    public int getUserAge(Context context) {
    	final Calendar birthday = getUserBirthday(context);
    	return DateUtil.getDateDifference(new Date(), birthday.getTime()).getYears();
    }

    /**
     * The default birthday is formatted with the shared pattern and passed as the getString
     * default, so one parse path serves both cases. A parse failure or a null result falls back to
     * the default date. SimpleDateFormat is lenient unless told otherwise, so "1980.13.01" parses
     * as 1981.01.01.
     */
    public Calendar getUserBirthday(Context context) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATTER_STRING_XML, 
        		LocaleUtil.getDefault(LocaleUtil.Category.FORMAT));
        final Date defaultBirthdayAsDate = IPreferencesDefaults.DEFAULT_USER_BIRTHDAY.getTime();
        final String defaultBirthdayAsString = sdf.format(defaultBirthdayAsDate);
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String birthdayString = sharedPreferences.getString("birthday", defaultBirthdayAsString);
        Date birthdayDate;
        try {
            birthdayDate = sdf.parse(birthdayString);
            if (birthdayDate == null) {
                birthdayDate = defaultBirthdayAsDate;
            }
        } catch (final ParseException e) {
            birthdayDate = defaultBirthdayAsDate;
        }
        final Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.setTime(birthdayDate);
        return birthdayCal;
    }

    public boolean getUserStrictMode(Context context) {
        return false;
    }
    
    /**
     * A missing key gives "" and an empty list. Each token is parsed as an int in hundredths, and
     * unparsable tokens are logged and skipped. For example "25000|abc|33050" gives [250.0,
     * 330.5].
     */
    public List<Double> getWaterInputAmountsMl(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final String waterInputAmountsString = sharedPreferences.getString("waterInputAmounts", "");
        final StringTokenizer tk = new StringTokenizer(waterInputAmountsString, WATER_INPUT_SEPARATOR);
        final List<Double> resultList = new ArrayList<>(tk.countTokens());
        while (tk.hasMoreTokens()) {
        	final String currentToken = tk.nextToken();
        	try {
        		final int currentTokenDb = Integer.parseInt(currentToken);
        		final double currentTokenAmount = convertDbToWaterAmount(currentTokenDb); 
        		resultList.add(Double.valueOf(currentTokenAmount));
        	} catch (final NumberFormatException e) {
        		Log.e(TAG, "Unable to parse water input amount: " + currentToken);
        	}
        }
		return resultList;
    }

	/**
	 * Decodes each token by suffix, as getLastWaterInputFoodOrRecipeId does. For example
	 * "12F|7R|9" gives (12, non-virtual), (7, virtual) and (9, non-virtual). Unparsable tokens are
	 * logged and skipped, and unlike the last-food reader there is no check for ids below 1.
	 */
	public List<FoodOrRecipeId> getWaterInputFoodOrRecipeIds(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
		final String waterInputFoodsString = sharedPreferences.getString("waterInputFoods", "");
        final StringTokenizer tk = new StringTokenizer(waterInputFoodsString, WATER_INPUT_SEPARATOR);
        final List<FoodOrRecipeId> resultList = new ArrayList<>(tk.countTokens());
        while (tk.hasMoreTokens()) {
        	final String currentToken = tk.nextToken();
    		final boolean isVirtualFood;
    		final String foodRecipeIdString;
    		if (currentToken.endsWith("F")) {
    			isVirtualFood = false;
    			foodRecipeIdString = currentToken.substring(0, currentToken.length() - 1);
    		} else if (currentToken.endsWith("R")) {
    			isVirtualFood = true;
    			foodRecipeIdString = currentToken.substring(0, currentToken.length() - 1);
    		} else {
    			isVirtualFood = false;
    			foodRecipeIdString = currentToken;
    		}
        	try {
        		final long currentTokenId = Long.parseLong(foodRecipeIdString);
        		resultList.add(new FoodOrRecipeId(currentTokenId, isVirtualFood));
        	} catch (final NumberFormatException e) {
        		Log.e(TAG, "Unable to parse water input food/recipe ID: " + foodRecipeIdString);
        	}
        }
		return resultList;
	}

	public int getWeightDiaryDisplayPropertySpinnerIndex(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getInt("weightDiaryDisplayPropertySpinnerIndex", 0);
	}

    public TimeSpanConfig getWeightTimeSpanConfig(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String serialized = sharedPreferences.getString("timeSpanConfigWeightDiary", null);
        final TimeSpanConfig deserialized = TimeSpanConfig.Companion.deserialize(serialized);
        // A missing or undeserializable value gives a 90-day span with -1 for both numeric fields.
        if (deserialized == null) {
            return new TimeSpanConfig("90days", -1L, -1L);
        } else {
            return deserialized;
        }
	}

	public WidgetAddConsumptionTarget getWidgetAddConsumptionTarget(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String targetId = sharedPreferences.getString("widgetAddConsumptionTarget", null);
        final WidgetAddConsumptionTarget candidateTarget = 
        		WidgetAddConsumptionTarget.getTargetForId(targetId);
        // A missing or unknown id gives TOP_LEVEL, the same value checkCcnfDefaults writes.
        return candidateTarget == null ? WidgetAddConsumptionTarget.TOP_LEVEL : candidateTarget;
	}

    /**
     * A missing key skips the lookup. A missing or unrecognised abbreviation gives a fresh locale
     * guess, which is not stored.
     */
    public WwPointsSystem getWwPointsSystem(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        final String pointsSystemAbbreviation = sharedPreferences.getString("wwPointsSystem", null);
        WwPointsSystem candidateSystem;
        if (pointsSystemAbbreviation == null) {
            candidateSystem = null;
        } else {
            candidateSystem = WwPointsSystem.getSystemForAbbreviation(pointsSystemAbbreviation);
        }
        return candidateSystem == null ? guessWwPointsSystem() : candidateSystem;
    }
    
    /**
     * Throws IllegalArgumentException when appContext is null. Each branch also requires that the
     * app context supports the candidate locale. Returns null when nothing matches, for example
     * pt-BR, whose language and country appear in none of the lists.
     */
    public AppLocale guessDbLocale(final ICcnfAppContext appContext) {
        if (appContext == null) {
        	throw new IllegalArgumentException("appContext was null");
        }
        final Locale defLongLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        
        final String defLongLocaleLanguage = defLongLocale.getLanguage();
        // Language prefixes are tried first, in the order DE, FR, IT, ES, EN. For example fr-CA
        // gives FR at once when FR is supported.
        if (appContext.isAppLocaleSupported(AppLocale.DE)
                && defLongLocaleLanguage.startsWith("de")) {
        	return AppLocale.DE;
        } else if (appContext.isAppLocaleSupported(AppLocale.FR)
                && defLongLocaleLanguage.startsWith("fr")) {
        	return AppLocale.FR;
        } else if (appContext.isAppLocaleSupported(AppLocale.IT)
                && defLongLocaleLanguage.startsWith("it")) {
        	return AppLocale.IT;
        } else if (appContext.isAppLocaleSupported(AppLocale.ES)
                && (defLongLocaleLanguage.startsWith("es")
                || "ca".equals(defLongLocaleLanguage)
                || "eu".equals(defLongLocaleLanguage))) {
        	return AppLocale.ES;
        } else if (appContext.isAppLocaleSupported(AppLocale.EN)
                && defLongLocaleLanguage.startsWith("en")) {
        	return AppLocale.EN;
        } else if (appContext.isAppLocaleSupported(AppLocale.DE)
                && (Locale.GERMAN.equals(defLongLocale)
                || Locale.GERMANY.equals(defLongLocale))) {
        	return AppLocale.DE;
        } else if (appContext.isAppLocaleSupported(AppLocale.FR)
                && (Locale.FRENCH.equals(defLongLocale)
                || Locale.FRANCE.equals(defLongLocale)
                || Locale.CANADA_FRENCH.equals(defLongLocale))) {
        	return AppLocale.FR;
        } else if (appContext.isAppLocaleSupported(AppLocale.IT)
                && (Locale.ITALIAN.equals(defLongLocale)
                || Locale.ITALY.equals(defLongLocale))) {
        	return AppLocale.IT;
        } else if (appContext.isAppLocaleSupported(AppLocale.EN)
                && (Locale.ENGLISH.equals(defLongLocale)
                || Locale.UK.equals(defLongLocale)
                || Locale.US.equals(defLongLocale))) {
        	return AppLocale.EN;
        } else {
        	// Reached only when no language check matched; the country of the display locale
        	// decides instead. For example ar-MA gives FR through MA, and de-less locales in CH
        	// give DE.
        	final CountryCode defLongLocaleCC = CountryCode.getByCode(defLongLocale.getCountry());
        	// GQ appears in both the FR and the ES lists. FR is tested first, so GQ gives ES only
        	// when FR is not supported.
        	if (appContext.isAppLocaleSupported(AppLocale.FR)
        			&& (CountryCode.FR.equals(defLongLocaleCC)
        					|| CountryCode.MC.equals(defLongLocaleCC)
        					|| CountryCode.BJ.equals(defLongLocaleCC)
        					|| CountryCode.BF.equals(defLongLocaleCC)
        					|| CountryCode.CI.equals(defLongLocaleCC)
        					|| CountryCode.GN.equals(defLongLocaleCC)
        					|| CountryCode.ML.equals(defLongLocaleCC)
        					|| CountryCode.NE.equals(defLongLocaleCC)
        					|| CountryCode.SN.equals(defLongLocaleCC)
        					|| CountryCode.TG.equals(defLongLocaleCC)
        					|| CountryCode.GQ.equals(defLongLocaleCC)
        					|| CountryCode.GA.equals(defLongLocaleCC)
        					|| CountryCode.CM.equals(defLongLocaleCC)
        					|| CountryCode.CD.equals(defLongLocaleCC)
        					|| CountryCode.CG.equals(defLongLocaleCC)
        					|| CountryCode.TD.equals(defLongLocaleCC)
        					|| CountryCode.CF.equals(defLongLocaleCC)
        					|| CountryCode.BI.equals(defLongLocaleCC)
        					|| CountryCode.KM.equals(defLongLocaleCC)
        					|| CountryCode.DJ.equals(defLongLocaleCC)
        					|| CountryCode.MG.equals(defLongLocaleCC)
        					|| CountryCode.YT.equals(defLongLocaleCC)
        					|| CountryCode.RE.equals(defLongLocaleCC)
        					|| CountryCode.RW.equals(defLongLocaleCC)
        					|| CountryCode.SC.equals(defLongLocaleCC)
        					|| CountryCode.GF.equals(defLongLocaleCC)
        					|| CountryCode.GP.equals(defLongLocaleCC)
        					|| CountryCode.HT.equals(defLongLocaleCC)
        					|| CountryCode.MF.equals(defLongLocaleCC)
        					|| CountryCode.MQ.equals(defLongLocaleCC)
        					|| CountryCode.BL.equals(defLongLocaleCC)
        					|| CountryCode.PM.equals(defLongLocaleCC)
        					|| CountryCode.LB.equals(defLongLocaleCC)
        					|| CountryCode.PF.equals(defLongLocaleCC)
        					|| CountryCode.NC.equals(defLongLocaleCC)
        					|| CountryCode.VU.equals(defLongLocaleCC)
        					|| CountryCode.WF.equals(defLongLocaleCC)
        					|| CountryCode.DZ.equals(defLongLocaleCC)
        					|| CountryCode.MA.equals(defLongLocaleCC)
        					|| CountryCode.MR.equals(defLongLocaleCC)
        					|| CountryCode.TN.equals(defLongLocaleCC)
        					|| CountryCode.MU.equals(defLongLocaleCC)
        					|| CountryCode.TF.equals(defLongLocaleCC))) {
        		return AppLocale.FR;
        	} else if (appContext.isAppLocaleSupported(AppLocale.IT)
                    && (CountryCode.IT.equals(defLongLocaleCC)
                    || CountryCode.VA.equals(defLongLocaleCC)
                    || CountryCode.SM.equals(defLongLocaleCC))) {
        		return AppLocale.IT;
        	} else if (appContext.isAppLocaleSupported(AppLocale.DE)
                    && (CountryCode.DE.equals(defLongLocaleCC)
                    || CountryCode.AT.equals(defLongLocaleCC)
                    || CountryCode.CH.equals(defLongLocaleCC)
                    || CountryCode.LI.equals(defLongLocaleCC))) {
        		return AppLocale.DE;
        	} else if (appContext.isAppLocaleSupported(AppLocale.ES)
                    && (CountryCode.ES.equals(defLongLocaleCC)
        					// Equatorial Guinea
        					|| CountryCode.GQ.equals(defLongLocaleCC)
        					// Western Sahara
        					|| CountryCode.EH.equals(defLongLocaleCC)
        					// Central/South America
        					|| CountryCode.CR.equals(defLongLocaleCC)
        					|| CountryCode.DO.equals(defLongLocaleCC)
        					|| CountryCode.SV.equals(defLongLocaleCC)
        					|| CountryCode.GT.equals(defLongLocaleCC)
        					|| CountryCode.HN.equals(defLongLocaleCC)
        					|| CountryCode.CU.equals(defLongLocaleCC)
        					|| CountryCode.MX.equals(defLongLocaleCC)
        					|| CountryCode.NI.equals(defLongLocaleCC)
        					|| CountryCode.PA.equals(defLongLocaleCC)
        					|| CountryCode.PR.equals(defLongLocaleCC)
        					|| CountryCode.AR.equals(defLongLocaleCC)
        					|| CountryCode.BO.equals(defLongLocaleCC)
        					|| CountryCode.CL.equals(defLongLocaleCC)
        					|| CountryCode.EC.equals(defLongLocaleCC)
        					|| CountryCode.CO.equals(defLongLocaleCC)
        					|| CountryCode.PY.equals(defLongLocaleCC)
        					|| CountryCode.PE.equals(defLongLocaleCC)
        					|| CountryCode.UY.equals(defLongLocaleCC)
        					|| CountryCode.VE.equals(defLongLocaleCC))) {
        		return AppLocale.ES;
        	} else {
        		return null;
        	}
        }
    }

    public boolean isAdjustWeightUnits(Context context) {
    	// Defaults to false only while the key is absent; checkCcnfDefaults writes true for every
    	// non-metric unit system.
    	return getSharedPrefs(context).getBoolean("adjustWeightValues", false);
    }

	public boolean isAnalysisDisplaysTotals(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("analysisDisplayTotalsInsteadOfAverages", false);
	}
	
	public boolean isAutoBackupReminderEnabled(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
        // Defaults to true even for the WORLD edition, for which checkCcnfDefaults writes no
        // value.
        return sharedPreferences.getBoolean("autoBackupReminderEnabled", true);
	}

	public boolean isAutoConvertedTimezone(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("autoConvertedTimezone", false);
	}

	public boolean isAutoLoginDefined(final Context context) {
    	// True once setAutoLogin has stored either true or false. setAutoLogin(null) removes the
    	// key and makes this false.
    	return getSharedPrefs(context).contains("worldAutoLogin");
    }

	public boolean isCarbUnitBase10(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("carbUnitBase10", true);
	}

	public boolean isCarbsIncludeFiber(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("carbsIncludeFiber", false);
	}

	public boolean isConsiderBasicEnergyNeeds4Trainings(Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("considerBasicEnergyNeedsForTrainings", true);
    }

	public boolean isCopyLastConsumptionAmount(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("copyLastConsumptionAmount", true);
	}

	public boolean isDashboardDisplaysSugar(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("dashboardDisplaysSugar", false);
    }

	public boolean isDashboardEnergyDistributionVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewEnergyDistribution", true);
	}

	public boolean isDashboardMetricsVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewMetrics", true);
	}

	public boolean isDashboardSearchVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewSearch", true);
	}

	public boolean isDashboardShortAnalysisVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewShortAnalysis", true);
	}

	public boolean isDashboardWaterSummaryVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewWaterSummary", true);
	}

	public boolean isDashboardWaterVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewWater", true);
	}

	public boolean isDashboardWeightVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mainViewWeight", true);
	}

    /**
     * Throws IllegalArgumentException for a null feature. The key is the feature's description
     * plus "_active": a description "X" gives "X_active". A missing key counts as active.
     */
    public boolean isDatabaseActive(Context context, IFeature feature) {
        if (feature == null) {
            throw new IllegalArgumentException("feature was null");
        }
        final String key = feature.getDescription() + "_active";
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean(key, true);
    }

    /**
     * True only when the key holds a string. getDbLocale still returns the default locale when
     * this is false.
     */
    public boolean isDbLocaleSet(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("dblocale", null) != null;
    }

	public boolean isDisplayOfEditButtonForPreInstalledFoodsAlwaysEnabled(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("transferOfflineDataAlwaysShowEdit", true);
	}

	public boolean isFullLifetimeVersionVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("displayFullLifetimeLicense", false);
	}

	public boolean isFuzzySearchEnabled(Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("fuzzysearch", true);
    }

    public boolean isGenderSet(Context context) {
        // setGenderCode(null) removes the key and makes this false again.
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("gender", null) != null;
    }
    
    public boolean isGarmeRaActive(final Context context) {
    	return getSharedPrefs(context).getBoolean("garmeRaActive", false);
    }

    public boolean isHeightSet(Context context) {
        // setHeightCm removes the key for 0 or below, which makes this false and getHeightCm fall
        // back to 175.0.
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("height", null) != null;
    }

	public boolean isHighlightNotes(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("highlightNotes", false);
	}

	public boolean isMinutePrecisionOfTrainings(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("minutePrecisionOfTrainings", false);
	}

	public boolean isMyDayCurrentVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mydayViewCurrent", true);
	}

	public boolean isMyDayNoteMoodVisible(final Context context) {
		// The false default applies only while the key is absent; checkCcnfDefaults writes true.
		return getSharedPrefs(context).getBoolean("mydayViewNoteMood", false);
	}

	public boolean isMyDayRecommendationVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mydayViewRecommendation", true);
	}

	public boolean isMyDayRemainingVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mydayViewRemaining", true);
	}

	public boolean isMyDaySearchVisible(final Context context) {
		// As for note and mood, the false default applies only while the key is absent, since
		// checkCcnfDefaults writes true.
		return getSharedPrefs(context).getBoolean("mydayViewSearch", false);
	}

	public boolean isMyDayWaterSummaryVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mydayViewWaterSummary", false);
	}

	public boolean isMyDayWaterVisible(final Context context) {
		return getSharedPrefs(context).getBoolean("mydayViewWater", true);
	}

	public boolean isOxalicAcidFeatureEnabled(final Context context) {
    	return getSharedPrefs(context).getBoolean("enableOxalicAcidFeature", Boolean.FALSE);
    }

	public boolean isOxalicAcidTrafficLight(final Context context) {
    	return getSharedPrefs(context).getBoolean("oxalicAcidTrafficLight", Boolean.FALSE);
	}

	public boolean isPercentDvPreferred(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("preferPercentDv", false);
    }
	
    public boolean isPortionPreferred(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("preferportions", true);
    }
    
    public boolean isPurine(final Context context) {
    	return getSharedPrefs(context).getBoolean("displayPurineValues", true);
    }
    
    public boolean isRawFoodPreferred(Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("preferrawvariants", true);
    }

	public boolean isSalt(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getBoolean("displaySalt", true);
	}
	
	public boolean isSearchAndSyncOnlineEnabled(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("searchAndSyncOnlineEnabled", true);
	}

	public boolean isSuppressAutoBarcodeScannerForNewFoods(final Context context) {
		return getSharedPrefs(context).getBoolean("suppressAutoBarcodeScannerForNewFoods", false);
	}
	
	public boolean isTransferOfOfflineDataEnabled(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("transferOfflineDataEnabled", true);
	}

    public boolean isUserBirthdaySet(Context context) {
        final SharedPreferences sharedPreferences = getSharedPrefs(context);
        return sharedPreferences.getString("birthday", null) != null;
    }

    /**
     * True only when the code maps to FEMALE and its second character is 'N'. A one-character code
     * gives false because of the length check, which also guards charAt(1).
     */
    public boolean isUserNursing(Context context) {
        final String genderCode = getGenderCode(context);
        final Gender genderForCode = Gender.getGenderForCode(genderCode);
        return Gender.FEMALE.equals(genderForCode) && (genderCode.length() > 1) && ('N' == genderCode.charAt(1));
    }

    /**
     * Same pattern with 'H' as the second character.
     */
    public boolean isUserPartlyNursing(Context context) {
        final String genderCode = getGenderCode(context);
        final Gender genderForCode = Gender.getGenderForCode(genderCode);
        return Gender.FEMALE.equals(genderForCode) && (genderCode.length() > 1) && ('H' == genderCode.charAt(1));
    }

    /**
     * Same pattern with 'P' as the second character.
     */
    public boolean isUserPregnant(Context context) {
        final String genderCode = getGenderCode(context);
        final Gender genderForCode = Gender.getGenderForCode(genderCode);
        return Gender.FEMALE.equals(genderForCode) && (genderCode.length() > 1) && ('P' == genderCode.charAt(1));
    }
    
    public boolean isWaterFromLiquidsOnly(final Context context) {
		final SharedPreferences sharedPreferences = getSharedPrefs(context);
		return sharedPreferences.getBoolean("waterFromLiquidsOnly", false);
	}
    
    public boolean isWeightForTrainingEnergy(final Context context) {
    	final SharedPreferences sharedPreferences = getSharedPrefs(context);
    	return sharedPreferences.getBoolean("weightForTrainingEnergy", true);
    }
    
	public void mergeLicenses(final Context context, final ICcnfAppContext appContext,
			final List<StoredLicense> licensesList) {
		// nothing here
	}
    
    /**
     * A negative index, or one not present in the stored list, is logged and returns false without
     * writing. Otherwise the list is rewritten without that config. The remaining configs keep
     * their own indexes, so gaps can appear.
     */
    public boolean removeDailyValueConfig(final Context context, final int dailyValueConfigIndex) {
    	if (dailyValueConfigIndex < 0) {
    		Log.e(TAG, "Invalid daily value config index: " + dailyValueConfigIndex);
    		return false;
    	}
		final List<DailyValueConfig> allConfigs = getAllDailyValueConfigs(context);
		final DailyValueConfig configToRemove = allConfigs.stream()
				.filter(each -> each.getIndex() == dailyValueConfigIndex).findFirst().orElse(null);
		if (configToRemove == null) {
    		Log.e(TAG, "Invalid daily value config index: " + dailyValueConfigIndex);
    		return false;
    	}
		allConfigs.remove(configToRemove);
		
		final JSONArray configsJsonArray = new JSONArray();
		allConfigs.forEach(config -> configsJsonArray.put(config.toJson().toString()));
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("dailyValueConfigList", configsJsonArray.toString());
		editor.apply();
		
		return true;
    }

	@Override
	public void setAll(Context context, Map<String, ?> allPreferences, boolean preserveNonMatchingPreferences) {
		// The base class imports the map first; the defaults check then fills any keys the
		// imported map did not contain.
		super.setAll(context, allPreferences, preserveNonMatchingPreferences);
		checkCcnfDefaults(context);
	}
    
    /**
     * Negative indexes throw IllegalArgumentException; the same rule holds for every spinner index
     * setter here.
     */
    public void setAnalysisDisplayPropertySpinnerIndex(final Context context, final int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index was negative");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("analysisDisplayPropertySpinnerIndex", index);
        editor.apply();
    }

	public void setAnalysisDisplaysTotals(final Context context, final boolean analysisDisplaysTotals) {
	    final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
	    editor.putBoolean("analysisDisplayTotalsInsteadOfAverages", analysisDisplaysTotals);
	    editor.apply();
	}

	/**
	 * Null or an empty array removes the key, so the getter returns null. Otherwise each flag is
	 * written followed by the separator: [true, false] becomes "true|false|". The trailing
	 * separator is ignored when reading.
	 */
	public void setAnalysisSectionsExpandCollapseArray(final Context context, final boolean... expandCollapseArray) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if ((expandCollapseArray == null) || (expandCollapseArray.length == 0)) {
            editor.remove("analysisCollapseExpandStatesFlags");
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final boolean b : expandCollapseArray) {
                sb.append(b);
                sb.append(WATER_INPUT_SEPARATOR.charAt(0));
            }
            editor.putString("analysisCollapseExpandStatesFlags", sb.toString());
        }
        editor.apply();
	}

    /**
     * Null removes the key, which makes the getter return its one-day default.
     */
    public void setAnalysisTimeSpanConfig(Context context, TimeSpanConfig serializableTimeSpanConfig) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (serializableTimeSpanConfig == null) {
            editor.remove("timeSpanConfigAnalysis");
        } else {
            editor.putString("timeSpanConfigAnalysis", serializableTimeSpanConfig.serialize());
        }
        editor.apply();
    }

	/**
	 * Throws for a null locale. Stores at most the first two characters of the upper-cased
	 * language tag: en-US gives "EN-US", stored as "EN", and "de" gives "DE". No write happens
	 * when the stored value is already equal.
	 */
	public void setAppLocale(final Context context, final Locale locale) {
    	if (locale == null) {
    		throw new IllegalArgumentException("locale was null");
    	}
    	String newLocale = locale.toLanguageTag().toUpperCase(Locale.ENGLISH);
    	if (newLocale.length() > 2) {
    		newLocale = newLocale.substring(0, 2);
    	}
        final SharedPreferences sharedPrefs = getSharedPrefs(context);
    	final String oldLocale = sharedPrefs.getString("applocale", null);
    	if ((oldLocale != null) && oldLocale.equals(newLocale)) {
    		return;
    	}
		final SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("applocale", newLocale);
		editor.apply();
    }
    
	public void setAutoBackupReminderFrequencyDays(final Context context, final int frequencyDays) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("autoBackupReminderFrequencyDays", frequencyDays);
        editor.apply();
	}
	
	/**
	 * Null removes the key, which the getter reads as null.
	 */
	public void setAutoBackupReminderLastBackupDate(final Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (date == null) {
        	editor.remove("autoBackupReminderLastBackupDate");
        } else {
        	editor.putLong("autoBackupReminderLastBackupDate", date.getTime());
        }
        editor.apply();
	}
	
	public void setAutoBackupReminderLastRemindDate(final Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (date == null) {
        	editor.remove("autoBackupReminderLastRemindDate");
        } else {
        	editor.putLong("autoBackupReminderLastRemindDate", date.getTime());
        }
        editor.apply();
	}

	public void setAutoConvertedTimezone(final Context context) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("autoConvertedTimezone", true);
		editor.apply();
	}

    /**
     * Null removes the key, returning the store to the undefined state reported by
     * isAutoLoginDefined.
     */
    public void setAutoLogin(final Context context, final Boolean autoLogin) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (autoLogin == null) {
			editor.remove("worldAutoLogin");
		} else {
			editor.putBoolean("worldAutoLogin", autoLogin);
		}
		editor.apply();
    }

    /**
     * A null algorithm is stored as the default algorithm's code.
     */
    public void setBasalMetabolicRateAlgorithm(Context context, BasalMetabolicRateAlgorithm algorithm) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putString("basalMetabolicRateAlgorithm", 
    			ObjectUtils.firstNonNull(algorithm,
    					IPreferencesDefaults.DEFAULT_BASAL_METABOLIC_RATE_ALGORITHM).getCode());
    	editor.apply();
    }
    
    /**
     * A negative index is logged and returns false. A config with the same index is replaced, and
     * the new one is appended at the end. If the list then holds more than MAX_CONFIGS entries,
     * false is returned and nothing is written; replacing an existing index keeps the size, so it
     * never fails this check.
     */
    public boolean setDailyValueConfig(final Context context, final DailyValueConfig dailyValueConfig) {
    	if (dailyValueConfig.getIndex() < 0) {
    		Log.e(TAG, "Invalid daily value config index: " + dailyValueConfig.getIndex());
    		return false;
    	}
		final List<DailyValueConfig> allConfigs = getAllDailyValueConfigs(context);
		final DailyValueConfig existingConfig = allConfigs.stream()
				.filter(each -> each.getIndex() == dailyValueConfig.getIndex()).findFirst().orElse(null);
		if (existingConfig != null) {
			allConfigs.remove(existingConfig);
		}
		allConfigs.add(dailyValueConfig);
		if (allConfigs.size() > DailyValueConfig.MAX_CONFIGS) {
			Log.e(TAG, "More configs than supported!");
			return false;
		}
		
		final JSONArray configsJsonArray = new JSONArray();
		allConfigs.forEach(config -> configsJsonArray.put(config.toJson().toString()));
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("dailyValueConfigList", configsJsonArray.toString());
		editor.apply();
		
		return true;
    }
    
    public void setDailyValueDisplayPropertySpinnerIndex(final Context context, final int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index was negative");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("dailyValueDisplayPropertySpinnerIndex", index);
        editor.apply();
    }

    /**
     * Null removes the key, giving the 90-day default on the next read.
     */
    public void setDailyValueTimeSpanConfig(Context context, TimeSpanConfig serializableTimeSpanConfig) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (serializableTimeSpanConfig == null) {
            editor.remove("timeSpanConfigDailyValues");
        } else {
            editor.putString("timeSpanConfigDailyValues", serializableTimeSpanConfig.serialize());
        }
        editor.apply();
    }

	public void setDashboardDisplaysSugar(final Context context, final boolean displaysSugar) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("dashboardDisplaysSugar", displaysSugar);
		editor.apply();
	}

	public void setDashboardEnergyDistributionVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewEnergyDistribution", visible);
		editor.apply();
	}

	public void setDashboardMetricsVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewMetrics", visible);
		editor.apply();
	}

	public void setDashboardShortAnalysisVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewShortAnalysis", visible);
		editor.apply();
	}

	public void setDashboardWaterSummaryVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewWaterSummary", visible);
		editor.apply();
	}

	public void setDashboardWaterVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewWater", visible);
		editor.apply();
	}

	public void setDashboardWeightVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mainViewWeight", visible);
		editor.apply();
	}

    /**
     * Throws for a null feature. Writes the same description plus "_active" key that
     * isDatabaseActive reads.
     */
    public void setDatabaseActive(Context context, IFeature feature, boolean active) {
        if (feature == null) {
            throw new IllegalArgumentException("feature was null");
        }
        final String key = feature.getDescription() + "_active";
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putBoolean(key, active);
        editor.apply();
    }
    
    public void setDbFlagsVisible(final Context context, final boolean visible) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("dbFlagsVisible", visible);
    	editor.apply();
    }

    /**
     * Throws for null. getDbLocale reports the default when nothing is stored, so the
     * isDbLocaleSet test makes sure a first explicit choice is written even when it equals the
     * default.
     */
    public void setDbLocale(final Context context, final AppLocale appLocale) {
    	if (appLocale == null) {
    		throw new IllegalArgumentException("locale was null");
    	}
    	final String newLocale = appLocale.getAcronym();
    	final String oldLocale = getDbLocale(context).getAcronym();
    	if (isDbLocaleSet(context) && newLocale.equals(oldLocale)) {
    		return;
    	}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("dblocale", newLocale);
		editor.apply();
    }

	public void setDisplayAnalysisValueNumbers(final Context context, final boolean displayNumbers) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("displayAnalysisValueNumbers", displayNumbers);
		editor.apply();
	}

	public void setDisplayDailyValueNumbers(final Context context, final boolean displayNumbers) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("displayDailyValueValueNumbers", displayNumbers);
		editor.apply();
	}

    public void setDisplayPropertySpinnerIndex(final Context context, final int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index was negative");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("displayPropertySpinnerIndex", index);
        editor.apply();
    }

	public void setDisplayWeightValueNumbers(final Context context, final boolean displayNumbers) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("displayWeightValueNumbers", displayNumbers);
		editor.apply();
	}

	public void setDisplayWorldHint4UnknownBarcode(final Context context, final boolean displayHint) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("worldHint4UnknownBarcode", displayHint);
    	editor.apply();
    }
    
	public void setDisplayWorldHintEditFood(final Context context, final boolean displayHint) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("worldHintEditFood", displayHint);
    	editor.apply();
    }

	/**
	 * Null or invalid definitions are ignored silently: the store and the cache stay unchanged and
	 * no error is raised. A valid one is written and then cached as the caller's own object, under
	 * SYNC.
	 */
	public void setEnergyDistributionDefinition(final Context context,
			final EnergyDistributionDefinition distributionDefinition) {
		synchronized (SYNC) {
			if ((distributionDefinition == null) || (!distributionDefinition.isValid())) {
				return;
			}
    		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    		editor.putInt("energyDistributionCarbs", distributionDefinition.getCarbPercentage());
    		editor.putInt("energyDistributionProtein", distributionDefinition.getProteinPercentage());
    		editor.putInt("energyDistributionFat", distributionDefinition.getFatPercentage());
    		editor.apply();
    		energyDistributionDef = distributionDefinition;
        }
	}

	public void setFullIndDailyTargetsLegacyRulesFlag(final Context context, final boolean legacy) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("fullIndividualDailyValuesLegacyRules", legacy);
		editor.apply();
	}
	
	public void setFullLifetimeVersionVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("displayFullLifetimeLicense", visible);
		editor.apply();
	}

	public void setFullRecipeLegacyRulesFlag(final Context context, final boolean legacy) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("fullRecipeLegacyRules", legacy);
		editor.apply();
	}

    /**
     * Null removes the key, so getGender falls back to MALE and isGenderSet returns false.
     */
    public void setGenderCode(Context context, String genderCode) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (genderCode == null) {
            editor.remove("gender");
        } else {
            editor.putString("gender", genderCode);
        }
        editor.apply();
    }

	public void setGarmeRaActive(final Context context, final boolean active) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putBoolean("garmeRaActive", active);
        editor.apply();
	}
    
    /**
     * A null minimum sync date is stored as a new DateNoTime(). A null last weights sync date is
     * stored as -1, which getGarmeRaConfig reads back as null. All eight values go through one
     * apply().
     */
    public void setGarmeRaConfig(final Context context, final GarmeRaConfig config) {
    	final DateNoTime minSyncDate = config.getMinSyncDate();
    	final DateNoTime reallyMinSyncDate = minSyncDate == null ? new DateNoTime() : minSyncDate;
    	
    	final DateNoTime lastWeightsSyncDate = config.getLastWeightsSyncDate();
    	final long lastWeightsSyncDateLong = lastWeightsSyncDate == null ? -1L : lastWeightsSyncDate.getTime();
    	
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("garmeRaActive", config.getActive());
    	
    	editor.putLong("garmeRaMinSyncDate", reallyMinSyncDate.getTime());
    	
    	editor.putBoolean("garmeRaReadWeightsActive", config.getReadWeightsActive());
    	editor.putBoolean("garmeRaReadTrainingsActive", config.getReadTrainingsActive());
    	editor.putBoolean("garmeRaTrainingsIgnoreWithoutEnergy", config.getTrainingsIgnoreWithoutEnergy());
    	
    	editor.putLong("garmeRaLastWeightsSyncDate", lastWeightsSyncDateLong);
    	
    	// Stored as a decimal string. getGarmeRaConfig replaces a value of 0 or below with 900000
    	// ms when reading.
    	editor.putString("garmeRaDbCacheTimeSpan", String.valueOf(config.getMaxDbCacheTimeToday()));
    	
        editor.apply();
    }

	/**
	 * Null removes the key, which getGarmeRaConfig reads as null.
	 */
	public void setGarmeRaLastWeightsSyncDate(final Context context, final Date garmeRaLastWeightsSyncDate) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (garmeRaLastWeightsSyncDate == null) {
			editor.remove("garmeRaLastWeightsSyncDate");
		} else {
			editor.putLong("garmeRaLastWeightsSyncDate", garmeRaLastWeightsSyncDate.getTime());
		}
        editor.apply();
    }

	public void setGarmeRaMinSyncDate(final Context context, final Date garmeRaMinSyncDate) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putLong("garmeRaMinSyncDate", garmeRaMinSyncDate.getTime());
        editor.apply();
	}

	/**
	 * Null removes the key; getGoogleFitConfig reads a missing value as -1 and returns null.
	 */
	public void setGoogleFitLastWeightsSyncDate(final Context context, final Date googleFitLastWeightsSyncDate) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (googleFitLastWeightsSyncDate == null) {
			editor.remove("googleFitLastWeightsSyncDate");
		} else {
			editor.putLong("googleFitLastWeightsSyncDate", googleFitLastWeightsSyncDate.getTime());
		}
		editor.apply();
	}

	public void setGoogleFitMinSyncDate(final Context context, final Date googleFitMinSyncDate) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("googleFitMinSyncDate", googleFitMinSyncDate.getTime());
		editor.apply();
	}

    /**
     * Values of 0 or below remove the key. Others are stored as strings: 182.5 becomes "182.5".
     */
    public void setHeightCm(Context context, double heightCm) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (heightCm <= 0.0) {
            editor.remove("height");
        } else {
            editor.putString("height", String.valueOf(heightCm));
        }
        editor.apply();
    }

	public void setHowToVersion(final Context context, final String howToVersion) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("howToVersion", howToVersion);
		editor.apply();
	}

	/**
	 * Throws for a null or empty key. A negative target removes the key so that the getter returns
	 * -1.0. Others are stored with String.valueOf, for example 2.5 as "2.5".
	 */
	public void setIndividualDailyTarget(final Context context, final String prefsKey, final double targetValue) {
		if (Util.isNullOrEmpty(prefsKey)) {
			throw new IllegalArgumentException("prefsKey was null or empty");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (targetValue < 0) {
			editor.remove(prefsKey);
		} else {
			editor.putString(prefsKey, String.valueOf(targetValue));
		}
		editor.apply();
	}

	public void setIsPurine(final Context context, final boolean b) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("displayPurineValues", b);
    	editor.apply();
    }

	/**
	 * Null removes the key, which the getter reads as null.
	 */
	public void setLastCopyMyDayEntriesDate(final Context context, final Date calendar) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (calendar == null) {
            editor.remove("lastCopyMyDayEntriesDate");
        } else {
            editor.putLong("lastCopyMyDayEntriesDate", calendar.getTime());
        }
        editor.apply();
	}
	
	public void setLastCopyMyDayEntriesDateDate(final Context context, final Date calendar) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (calendar == null) {
            editor.remove("lastCopyMyDayEntriesDateDate");
        } else {
            editor.putLong("lastCopyMyDayEntriesDateDate", calendar.getTime());
        }
        editor.apply();
	}

	public void setLastCopyMyDayEntriesMealDate(final Context context, final Date calendar) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (calendar == null) {
            editor.remove("lastCopyMyDayEntriesMealDate");
        } else {
            editor.putLong("lastCopyMyDayEntriesMealDate", calendar.getTime());
        }
        editor.apply();
	}
    
	public void setLastDailyValueUpdate(final Context context, final long calendarTimeMillis) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putLong("lastDailyValuesUpdate", calendarTimeMillis);
        editor.apply();
	}

	/**
	 * Null throws IllegalArgumentException instead of removing the key.
	 */
	public void setLastDashboardAutoIncrementDate(final Context context, final Date value) {
        if (value == null) {
            throw new IllegalArgumentException("date was null");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putLong("lastDashboardAutoIncDate", value.getTime());
        editor.apply();
	}

	public void setLastLicenseEndingNotificationDisplayDate(final Context context, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("lastLicenseEndingNotificationDisplayDate", date.getTime());
		editor.apply();
	}
	
	public void setLastLicenseHistoryCheckDate(final Context context, final Date date) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (date != null) {
			editor.putLong("lastLicenseHistoryCheckDate", date.getTime());
		} else {
			editor.remove("lastLicenseHistoryCheckDate");
		}
		editor.apply();
    }

	/**
	 * Null throws. The stored millis come from a DateNoMilliseconds built from the given date.
	 */
	public void setLastNewConsumptionOrTrainingAddDate(final Context context, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("lastNewConsumptionOrTrainingAddDate", new DateNoMilliseconds(date).getTime());
		editor.apply();
	}

	public void setLastNewConsumptionOrTrainingMealDate(final Context context, final Date date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("lastNewConsumptionOrTrainingMealDate", new DateNoMilliseconds(date).getTime());
		editor.apply();
	}

	/**
	 * Null is stored as -1, which getLastUserAuth reads back as null.
	 */
	public void setLastUserAuth(final Context context, final Date lastAuth) {
        final long lastAuthLong;
        if (lastAuth == null) {
        	lastAuthLong = -1L;
        } else {
        	lastAuthLong = lastAuth.getTime();
        }
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putLong("worldLastUserAuthDate", lastAuthLong);
		editor.apply();
	}

	public void setLastUserWeightsUpdate(final Context context, final long calendarTimeMillis) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putLong("lastUserWeightsUpdate", calendarTimeMillis);
        editor.apply();
	}

	/**
	 * Values of 0 or below are stored as 0, which the getter reports as -1.0. Others are scaled:
	 * 330.5 ml becomes 33050.
	 */
	public void setLastWaterInputAmountMl(final Context context, final double lastWaterInputAmountMl) {
		final int lastWaterInputAmountDb;
		if (lastWaterInputAmountMl <= 0.0) {
			// 0 for empty entry
			lastWaterInputAmountDb = 0;
		} else {
			lastWaterInputAmountDb = convertWaterAmountToDb(lastWaterInputAmountMl);
		}
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putInt("waterInputLastAmount", lastWaterInputAmountDb);
		editor.apply();
	}
	
	/**
	 * For example id 42, virtual, is stored as "42R". The legacy long key is left as it is, so the
	 * getter consults it only when the stored id is below 1.
	 */
	public void setLastWaterInputFoodOrRecipeId(final Context context, final FoodOrRecipeId lastFoodOrRecipeId) {
		final String foodRecipeIdString =
	        		lastFoodOrRecipeId.getId() + (lastFoodOrRecipeId.isVirtualFood() ? "R" : "F");
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putString("waterInputLastFood2", foodRecipeIdString);
		editor.apply();
	}

	public void setLoginUserChangeNotification(final Context context, final boolean userChangeNotification) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
    	editor.putBoolean("loginNotifyUserChange", userChangeNotification);
    	editor.apply();
	}

	/**
	 * Null is written as an empty MealConfig. The preset, flags and meals go into one editor, and
	 * the cache is replaced only after apply(), all under SYNC.
	 */
	public final void setMealConfig(final Context context, final MealConfig newMealConfig) {
	    synchronized (SYNC) {
	    	final MealConfig mealConfig;
	    	if (newMealConfig == null) {
	    		mealConfig = new MealConfig();
	    	} else {
	    		mealConfig = newMealConfig;
	    	}
			final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
			editor.putBoolean("mealPreset", !MealPresets.OFF.equals(mealConfig.getPreset()));
			editor.putBoolean("mealTrainings", mealConfig.isApplyToTrainings());
			editor.putInt("mealLiquidsPreferNumber", mealConfig.getLiquidsPreferMealNumber());
			final List<Meal> meals = mealConfig.getMeals();
			// Writes at most MAX_MEALS meals, under indexes 0 upward.
			for (int i = 0; (i < meals.size()) && (i < MealConfig.MAX_MEALS); i++) {
				final Meal meal = meals.get(i);
				editor.putString("mealName" + i, meal.getName());
				editor.putInt("mealStartTime" + i, meal.getStartTime());
				editor.putInt("mealEndTime" + i, meal.getEndTime());
			}
			// Removes keys above the list size, so getMealConfig stops at the right place. For
			// example, going from five meals to three removes the keys for indexes 3 and 4.
			for (int i = meals.size(); i < MealConfig.MAX_MEALS; i++) {
				editor.remove("mealName" + i);
				editor.remove("mealStartTime" + i);
				editor.remove("mealEndTime" + i);
			}
			editor.apply();
    		// The cache becomes the caller's object itself, so later changes to that object show
    		// up in getMealConfig.
    		this.mealConfig = mealConfig;
        }
	}

	/**
	 * Null or an empty map removes both keys. Otherwise the names and flags are written from the
	 * same keySet loop, so their positions match. A null flag is appended as "null" and reads back
	 * as false.
	 */
	public void setMealExpandCollapseMap(final Context context, final Map<String, Boolean> map) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if ((map == null) || map.isEmpty()) {
			editor.remove("myDayCollapseExpandStatesNames");
			editor.remove("myDayCollapseExpandStatesFlags");
		} else {
	        final StringBuilder sbKeys = new StringBuilder();
	        final StringBuilder sbValues = new StringBuilder();
	        for (final String s : map.keySet()) {
	        	sbKeys.append(s);
	        	sbKeys.append(WATER_INPUT_SEPARATOR.charAt(0));
	        	sbValues.append(map.get(s));
	        	sbValues.append(WATER_INPUT_SEPARATOR.charAt(0));
	        }
	        editor.putString("myDayCollapseExpandStatesNames", sbKeys.toString());
	        editor.putString("myDayCollapseExpandStatesFlags", sbValues.toString());
		}
		editor.apply();
	}

    public void setMealSpinnerIndex(Context context, int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index was negative");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("mealSpinnerIndex", index);
        editor.apply();
    }

	public void setMyDayCurrentVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewCurrent", visible);
		editor.apply();
	}

	public void setMyDayNoteMoodVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewNoteMood", visible);
		editor.apply();
	}

	public void setMyDayRecommendedVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewRecommendation", visible);
		editor.apply();
	}

	public void setMyDayRemainingVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewRemaining", visible);
		editor.apply();
	}

	public void setMyDaySearchVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewSearch", visible);
		editor.apply();
	}

	public void setMyDayWaterSummaryVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewWaterSummary", visible);
		editor.apply();
	}

	public void setMyDayWaterVisible(final Context context, final boolean visible) {
		final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		editor.putBoolean("mydayViewWater", visible);
		editor.apply();
	}

	public void setOfflineDataTransferUserId(final Context context, final String userId) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
		if (userId == null) {
    		editor.remove("offlineDataTransferUserId");
    	} else {
    		editor.putString("offlineDataTransferUserId", userId);
    	}
    	editor.apply();
    }
    
    public void setPlusFoodVisibility(final Context context, final boolean visible) {
    	final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putBoolean("premiumFoodVisibility", visible);
        editor.apply();
    }

    /**
     * Throws for null. The code is not checked, and getUnitSystem falls back to a locale guess
     * when it does not recognise it.
     */
    public void setUnitSystemCode(Context context, String code) {
        if (code == null) {
            throw new IllegalArgumentException("code was null");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putString("unitsystem2", code);
        editor.apply();
    }

    /**
     * Null removes the key so the getter returns the default birthday. Otherwise the date is
     * formatted with the shared pattern and the FORMAT locale.
     */
    public void setUserBirthday(Context context, Calendar date) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (date == null) {
            editor.remove("birthday");
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMATTER_STRING_XML, 
            		LocaleUtil.getDefault(LocaleUtil.Category.FORMAT));
            editor.putString("birthday", sdf.format(date.getTime()));
        }
        editor.apply();
    }
    
    /**
     * Non-positive amounts are dropped, and the rest are joined without a trailing separator. For
     * example [250.0, 0.0, 330.5] becomes "25000|33050".
     */
    public void setWaterInputAmountsMl(final Context context, final List<Double> waterInputAmountsMl) {
        final StringBuilder sb = new StringBuilder();
        for (final Double amountMl : waterInputAmountsMl) {
        	if (amountMl > 0.0d) {
	        	final int amountDb = convertWaterAmountToDb(amountMl);
	            if (sb.length() > 0) {
	                sb.append(WATER_INPUT_SEPARATOR);
	            }
	            sb.append(amountDb);
        	}
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putString("waterInputAmounts", sb.toString());
        editor.apply();
    }
    
    /**
     * Joins each id with its suffix, R for virtual and F otherwise. For example (12, food) and (7,
     * virtual) become "12F|7R".
     */
    public void setWaterInputFoodOrRecipeIds(final Context context, final List<FoodOrRecipeId> waterInputFoodOrRecipeIds) {
        final StringBuilder sb = new StringBuilder();
        for (final FoodOrRecipeId foodRecipeId : waterInputFoodOrRecipeIds) {
        	final boolean virtualFood = foodRecipeId.isVirtualFood();
            if (sb.length() > 0) {
                sb.append(WATER_INPUT_SEPARATOR);
            }
            sb.append(foodRecipeId.getId());
            sb.append(virtualFood ? "R" : "F");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putString("waterInputFoods", sb.toString());
        editor.apply();
    }

	public void setWeightDiaryDisplayPropertySpinnerIndex(final Context context, final int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index was negative");
        }
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        editor.putInt("weightDiaryDisplayPropertySpinnerIndex", index);
        editor.apply();
	}

    /**
     * Null removes the key, giving the 90-day default on the next read.
     */
    public void setWeightTimeSpanConfig(Context context, TimeSpanConfig serializableTimeSpanConfig) {
        final SharedPreferences.Editor editor = getSharedPrefs(context).edit();
        if (serializableTimeSpanConfig == null) {
            editor.remove("timeSpanConfigWeightDiary");
        } else {
            editor.putString("timeSpanConfigWeightDiary", serializableTimeSpanConfig.serialize());
        }
        editor.apply();
    }

    /**
     * The base class gets the first chance to handle the key. A "dblocale" string with a known
     * acronym is routed through setDbLocale and reported as handled. An unknown acronym or any
     * other key returns false.
     */
    @Override
    public boolean specialPrefHandlingInSetAll(final Context context, final String key, final Object value) {
    	if (super.specialPrefHandlingInSetAll(context, key, value)) {
    		return true;
    	}
        if ("dblocale".equals(key) && (value instanceof String)) {
        	final String dbLocaleString = (String) value;
        	final AppLocale appLocale = AppLocale.getLocaleForAcronym(dbLocaleString);
        	if (appLocale != null) {
        		setDbLocale(context, appLocale);
        		return true;
        	}
        }
        return false;
    }

}
