package org.calnenia.ccnf.common.logic.prefs;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Helper class for individual daily reference values.
 *
 * @see FoodValueIndices
 */
public class IndividualDailyValues {
	/**
	 * Calendar months are zero-based. The deadline is taken in the device's default time zone when
	 * the class loads.
	 */
	private static final Date FULL_LEGACY_RULES_DEADLINE;
	static {
		final Calendar cal = Calendar.getInstance();
		cal.set(2020, 11, 1, 0, 0, 0);
		// set(year, month, day, h, m, s) leaves the current millisecond in place, so it is zeroed
		// to keep the deadline exact.
		cal.set(Calendar.MILLISECOND, 0);
		FULL_LEGACY_RULES_DEADLINE = cal.getTime();
	}

	private boolean considerTrainings;
	/**
	 * A missing key means the default applies; setIndividualValue never stores negative values
	 * here.
	 */
	private final Map<FoodValueIndices, Double> individualValues = new HashMap<FoodValueIndices, Double>();
	/**
	 * A negative value means the default WW value applies.
	 */
	private double individualValueWw = -1.0;

	/**
	 * Creates a new instance. All values (daily reference values and training flag) will be read from the given preference set via {@code prefs}. All unavailable (or invalid)
	 * values will be initialized with {@code -1.0} if not indicated otherwise in the according method. In addition this instance can be initialized manually via
	 * {@link #setIndividualValue(FoodValueIndices, double)}, {@link #setIndividualValueWw(double)} and {@link #setIndividualTrainingFlag(boolean)}.
	 *
	 * @param context a non-null {@link Context}
	 * @param prefs a non-null {@link CcnfPreferences} instance
	 */
	public IndividualDailyValues(final Context context, final CcnfPreferences prefs) {
		/* check parameters: */
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("prefs was null");
		}

		/* fill instance: */
		setIndividualTrainingFlag(prefs.getIndividualDailyValue(context, getPrefsKeyTrainingFlag()) > 0.0);
		// saveTrainingFlag stores 1.0 or 0.0, and any stored value above 0.0 reads as true.
		// Negative stored values go through the setters and end up as defaults.
		setIndividualValue(FoodValueIndices.INDEX_ENERGY, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_ENERGY)));
		setIndividualValue(FoodValueIndices.INDEX_PURINE, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_PURINE)));
		setIndividualValue(FoodValueIndices.INDEX_PROTEIN, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_PROTEIN)));
		setIndividualValue(FoodValueIndices.INDEX_CARB, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_CARB)));
		setIndividualValue(FoodValueIndices.INDEX_SUGAR, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_SUGAR)));
		setIndividualValue(FoodValueIndices.INDEX_FAT, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_FAT)));
		setIndividualValue(FoodValueIndices.INDEX_SFA, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_SFA)));
		setIndividualValue(FoodValueIndices.INDEX_MUFA, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_MUFA)));
		setIndividualValue(FoodValueIndices.INDEX_PUFA, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_PUFA)));
		setIndividualValue(FoodValueIndices.INDEX_CHOLESTEROL, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_CHOLESTEROL)));
		setIndividualValue(FoodValueIndices.INDEX_FIBER, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_FIBER)));
		setIndividualValue(FoodValueIndices.INDEX_NATRIUM, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_NATRIUM)));
		setIndividualValue(FoodValueIndices.INDEX_WATER, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_WATER)));
		setIndividualValue(FoodValueIndices.INDEX_ALCOHOL, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_ALCOHOL)));
		setIndividualValue(FoodValueIndices.INDEX_POTASSIUM, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_POTASSIUM)));
		setIndividualValue(FoodValueIndices.INDEX_CALCIUM, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_CALCIUM)));
		setIndividualValue(FoodValueIndices.INDEX_IRON, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_IRON)));
		setIndividualValue(FoodValueIndices.INDEX_IODINE, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_IODINE)));
		setIndividualValue(FoodValueIndices.INDEX_MAGNESIUM, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_MAGNESIUM)));
		setIndividualValue(FoodValueIndices.INDEX_ZINC, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_ZINC)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_A, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_A)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_E, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_E)));
		setIndividualValue(FoodValueIndices.INDEX_FOLIC_ACID, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_FOLIC_ACID)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B1, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B1)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B2, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B2)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B3, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B3)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B5, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B5)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B6, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B6)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_B12, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B12)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_C, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_C)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_D, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_D)));
		setIndividualValue(FoodValueIndices.INDEX_CHLORINE, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_CHLORINE)));
		setIndividualValue(FoodValueIndices.INDEX_PHOSPHOR, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_PHOSPHOR)));
		setIndividualValue(FoodValueIndices.INDEX_VITAMIN_K, prefs.getIndividualDailyValue(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_K)));
		setIndividualValueWw(prefs.getIndividualDailyValue(context, getPrefsKeyWw()));
	}

	/**
	 * Returns the shared preference key for the given index.
	 *
	 * @param index a non-null {@link FoodValueIndices} constant
	 * @return the shared preference key for the given index
	 */
	private String getPrefsKey(final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		// The key is the prefix plus the numeric index, e.g. index 5 gives "indValueFvi5".
		// Changing either part leaves earlier saved values unreachable.
		return "indValueFvi" + index.getIndex();
	}

	/**
	 * Pro features always allow access. WORLD and PURINE editions without them never do. Other
	 * editions follow the legacy flag, which is decided once and may clear saved values as a side
	 * effect.
	 */
	public static boolean mayOpenIndividualDailyValuesPrefs(final Context context, final ICcnfAppContext appContext) {
		final boolean result;
		if (appContext.isProVersion(context, FeatureEnum.FEATURE_FULL_PRO_CLASSIC, FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO, FeatureEnum.FEATURE_PURINE_PRO)) {
			result = true;
		} else if (CcnfEdition.WORLD.equals(appContext.getEdition()) || CcnfEdition.PURINE.equals(appContext.getEdition())) {
			result = false;
		} else {
			// legacy rules: individual values set before the deadline stay usable, later ones are reset
			final CcnfPreferences prefs = appContext.getPreferences();
			// Null means the decision has not been made yet; once stored, later calls skip this
			// branch and never clear values again.
			Boolean legacyRules = prefs.getFullIndDailyValuesLegacyRulesFlag(context);
			if (legacyRules == null) {
				final IndividualDailyValues indDailyValues = new IndividualDailyValues(context, prefs);
				if (indDailyValues.hasIndividualValues()) {
					final Date firstAppLaunchDate = prefs.getFirstAppLaunchDate(context);
					// An unknown first launch date is treated like a launch after the deadline, so
					// the values are cleared.
					if ((firstAppLaunchDate != null) && (firstAppLaunchDate.before(FULL_LEGACY_RULES_DEADLINE))) {
						legacyRules = Boolean.TRUE;
					} else {
						// Values are cleared before the flag is stored, so if saving fails the
						// flag stays null and the check repeats on the next call.
						indDailyValues.clearAndSave(context, prefs);
						legacyRules = Boolean.FALSE;
					}
				} else {
					legacyRules = Boolean.FALSE;
				}
				prefs.setFullIndDailyValuesLegacyRulesFlag(context, legacyRules);
			}
			// legacyRules is non-null on every path here, so unboxing cannot fail.
			result = legacyRules;
		}
		return result;
	}

	/**
	 * Translates the current individual values into the state that all values use the defaults. The values will not be saved to any preference set - call
	 * {@link #save(Context, CcnfPreferences, FoodValueIndices)}, {@link #saveWw(Context, CcnfPreferences)} and {@link #saveTrainingFlag(Context, CcnfPreferences)} to persist
	 * the changes. (For the non-default training state use {@link #setIndividualTrainingFlag(boolean)}.)
	 */
	public void clear() {
		// Unlike clearAndSave, this also resets the training flag.
		this.individualValues.clear();
		this.individualValueWw = -1.0;
		this.considerTrainings = false;
	}

	/**
	 * Only entries that differ from the default are written back as -1.0. The training flag is
	 * left unchanged. Every FoodValueIndices constant is covered, not just the ones the
	 * constructor reads.
	 */
	public void clearAndSave(final Context context, final CcnfPreferences prefs) {
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}

		if (!usesDefaultWw()) {
			setIndividualValueWw(-1.0);
			saveWw(context, prefs);
		}
		for (FoodValueIndices fvi : FoodValueIndices.values()) {
			if (!usesDefault(fvi)) {
				setIndividualValue(fvi, -1.0);
				save(context, prefs, fvi);
			}
		}
	}

	public boolean getIndividualTrainingFlag() {
		return this.considerTrainings;
	}

	/**
	 * Returns the individual value for the given {@code index}. {@code -1.0} indicates that the default value should be used.
	 *
	 * @param index a non-null {@link FoodValueIndices} constant
	 * @return the individual value for the given {@code index}
	 */
	public double getIndividualValue(final FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final Double value = this.individualValues.get(index);
		// Defaults read as -1.0, so save writes -1.0 for them instead of removing the key; the
		// constructor turns that back into a default.
		return value == null ? -1.0 : value.doubleValue();
	}

	/**
	 * Returns the individual WW value. {@code -1.0} indicates that the default value should be used.
	 *
	 * @return the individual WW value
	 */
	public double getIndividualValueWw() {
		return this.individualValueWw;
	}

	/**
	 * Checks if this instance consists of individual values at all.
	 *
	 * @return {@code true} if individual values were specified in this instance
	 */
	public boolean hasIndividualValues() {
		// Any single non-default value or WW value counts; the training flag does not.
		if (!usesDefault(FoodValueIndices.INDEX_ENERGY)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_PURINE)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_PROTEIN)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_CARB)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_SUGAR)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_FAT)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_SFA)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_MUFA)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_PUFA)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_CHOLESTEROL)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_FIBER)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_NATRIUM)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_WATER)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_ALCOHOL)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_POTASSIUM)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_CALCIUM)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_IRON)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_IODINE)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_MAGNESIUM)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_ZINC)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_A)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_E)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_FOLIC_ACID)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B1)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B2)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B3)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B5)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B6)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_B12)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_C)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_D)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_CHLORINE)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_PHOSPHOR)) {
			return true;
		}
		if (!usesDefault(FoodValueIndices.INDEX_VITAMIN_K)) {
			return true;
		}
		return !usesDefaultWw();
	}

	/**
	 * Saves the individual value for the given index to the given preference set.
	 *
	 * @param context a non-null {@link Context}
	 * @param prefs a non-null {@link CcnfPreferences} instance
	 * @param index a non-null {@link FoodValueIndices} constant
	 */
	public void save(final Context context, final CcnfPreferences prefs, final FoodValueIndices index) {
		/* check parameters: */
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		/* save value: */
		prefs.setIndividualDailyValue(context, getPrefsKey(index), getIndividualValue(index));
	}

	/**
	 * Saves the individual training flag to the given preference set.
	 *
	 * @param context a non-null {@link Context}
	 * @param prefs a non-null {@link CcnfPreferences} instance
	 */
	public void saveTrainingFlag(final Context context, final CcnfPreferences prefs) {
		/* check parameters: */
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("prefs was null");
		}
		/* save flag: */
		prefs.setIndividualDailyValue(context, getPrefsKeyTrainingFlag(), getIndividualTrainingFlag() ? 1.0 : 0.0);
	}

	/**
	 * Saves the individual WW value to the given preference set.
	 *
	 * @param context a non-null {@link Context}
	 * @param prefs a non-null {@link CcnfPreferences} instance
	 */
	public void saveWw(final Context context, final CcnfPreferences prefs) {
		/* check parameters: */
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (prefs == null) {
			throw new IllegalArgumentException("prefs was null");
		}
		/* save WW value: */
		prefs.setIndividualDailyValue(context, getPrefsKeyWw(), getIndividualValueWw());
	}

	/**
	 * Sets the individual training flag.
	 *
	 * @param considerTrainings the new training state
	 */
	public final void setIndividualTrainingFlag(final boolean considerTrainings) {
		this.considerTrainings = considerTrainings;
	}

	/**
	 * Sets the individual value for the given index. {@code newValue &lt; 0.0} indicates that the default value should be used.
	 *
	 * @param index a non-null {@link FoodValueIndices} constant
	 * @param newValue the new value
	 */
	public final void setIndividualValue(final FoodValueIndices index, final double newValue) {
		/* check parameters: */
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		/* set value: */
		if (newValue < 0.0) {
			// Removing the entry keeps the map free of negatives. A value of 0.0 is stored and
			// counts as an individual value, not the default.
			this.individualValues.remove(index);
		} else {
			this.individualValues.put(index, newValue);
		}
	}

	/**
	 * Sets the individual WW value. {@code newValue &lt; 0.0} indicates that the default value should be used.
	 *
	 * @param newValue the new value
	 */
	public final void setIndividualValueWw(final double newValue) {
		// The WW value is stored as given, so any negative number, not only -1.0, stands for the
		// default.
		this.individualValueWw = newValue;
	}

	public boolean usesDefault(final FoodValueIndices fvi) {
		/* check parameters: */
		if (fvi == null) {
			throw new IllegalArgumentException("index was null");
		}
		/* check value: */
		final Double value = this.individualValues.get(fvi);
		// Both a missing entry and a negative value mean the default applies.
		return (value == null) || (value.doubleValue() < 0.0);
	}

	/**
	 * Checks if the default WW value should be used.
	 *
	 * @return {@code true} if the default WW value should be used
	 */
	public boolean usesDefaultWw() {
		// A WW value of 0.0 counts as individual; only negatives select the default.
		return this.individualValueWw < 0.0;
	}

	/**
	 * Returns the shared preference key for the training state flag.
	 *
	 * @return the shared preference key for the training state flag
	 */
	private String getPrefsKeyTrainingFlag() {
		// This key holds the training flag as 1.0 or 0.0 in the same double-valued preference
		// store.
		return "indValueTrainings";
	}

	/**
	 * Returns the shared preference key for the WW individual daily value.
	 *
	 * @return the shared preference key for the WW individual daily value
	 */
	private String getPrefsKeyWw() {
		// This key shares the "indValueFvi" prefix but ends in "Ww", so it cannot collide with the
		// numeric index keys.
		return "indValueFviWw";
	}

}
