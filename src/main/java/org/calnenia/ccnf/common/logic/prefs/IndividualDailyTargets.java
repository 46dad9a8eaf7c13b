package org.calnenia.ccnf.common.logic.prefs;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.logic.characters.FeatureEnum;

/**
 * Class wrapping individual daily targets, that can replace default targets.
 */
public class IndividualDailyTargets {

    /**
     * Deadline used for initialization: only users that started the app
     * <b>before</b> this date should see the legacy rules.
     */
    private static final Date FULL_LEGACY_RULES_DEADLINE;
    
    static {
        // Calendar.getInstance() uses the device's default time zone, so the deadline instant
        // moves with it. Months in Calendar.set count from zero.
        final Calendar cal = Calendar.getInstance();
        cal.set(2020, 11, 1, 0, 0, 0);
        // The six-argument set keeps the milliseconds of the current time; zeroing them puts the
        // deadline exactly on the full second.
        cal.set(Calendar.MILLISECOND, 0);
        FULL_LEGACY_RULES_DEADLINE = cal.getTime();
    }
    
    /**
     * Map of individual targets.
     */
    private final Map<FoodValueIndices, Double> individualTargets = 
            new ConcurrentHashMap<FoodValueIndices, Double>();
    
    /**
     * Individual WW targets.
     */
    private double individualTargetWw = -1;
    
    /**
     * Flag for individual targets to consider additional trainings.
     */
    private boolean considerTrainings;

    /**
     * Constructor reading targets from the preferences.
     * 
     * @param context
     *            the Android context; must not be {@code null}
     * @param prefs
     *            preferences; must not be {@code null}
     */
    public IndividualDailyTargets(final Context context, CcnfPreferences prefs) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (prefs == null) {
            throw new IllegalArgumentException("prefs was null");
        }
        // The setters called here are final, so a subclass cannot override them while this object
        // is still being built.
        setIndividualTrainingFlag(prefs.getIndividualDailyTarget(context, getPrefsKeyTrainingFlag()) > 0d);
        // A stored value below 0 is dropped by setIndividualTarget, so only non-negative stored
        // targets reach the map.
        setIndividualTarget(FoodValueIndices.INDEX_ENERGY, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_ENERGY)));
        setIndividualTarget(FoodValueIndices.INDEX_PURINE, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_PURINE)));
        setIndividualTarget(FoodValueIndices.INDEX_PROTEIN, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_PROTEIN)));
        setIndividualTarget(FoodValueIndices.INDEX_CARB, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_CARB)));
        setIndividualTarget(FoodValueIndices.INDEX_SUGAR, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_SUGAR)));
        setIndividualTarget(FoodValueIndices.INDEX_FAT, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_FAT)));
        setIndividualTarget(FoodValueIndices.INDEX_SFA, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_SFA)));
        setIndividualTarget(FoodValueIndices.INDEX_MUFA, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_MUFA)));
        setIndividualTarget(FoodValueIndices.INDEX_PUFA, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_PUFA)));
        setIndividualTarget(FoodValueIndices.INDEX_CHOLESTEROL, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_CHOLESTEROL)));
        setIndividualTarget(FoodValueIndices.INDEX_FIBER, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_FIBER)));
        setIndividualTarget(FoodValueIndices.INDEX_NATRIUM, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_NATRIUM)));
        setIndividualTarget(FoodValueIndices.INDEX_WATER, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_WATER)));
        setIndividualTarget(FoodValueIndices.INDEX_ALCOHOL, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_ALCOHOL)));
        setIndividualTarget(FoodValueIndices.INDEX_OXALIC_ACID, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_OXALIC_ACID)));
        setIndividualTarget(FoodValueIndices.INDEX_POTASSIUM, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_POTASSIUM)));
        setIndividualTarget(FoodValueIndices.INDEX_CALCIUM, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_CALCIUM)));
        setIndividualTarget(FoodValueIndices.INDEX_IRON, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_IRON)));
        setIndividualTarget(FoodValueIndices.INDEX_IODINE, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_IODINE)));
        setIndividualTarget(FoodValueIndices.INDEX_MAGNESIUM, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_MAGNESIUM)));
        setIndividualTarget(FoodValueIndices.INDEX_ZINC, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_ZINC)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_A, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_A)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_E, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_E)));
        setIndividualTarget(FoodValueIndices.INDEX_FOLIC_ACID, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_FOLIC_ACID)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B1, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B1)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B2, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B2)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B3, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B3)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B5, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B5)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B6, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B6)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_B12, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_B12)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_C, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_C)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_D, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_D)));
        setIndividualTarget(FoodValueIndices.INDEX_CHLORINE, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_CHLORINE)));
        setIndividualTarget(FoodValueIndices.INDEX_PHOSPHOR, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_PHOSPHOR)));
        setIndividualTarget(FoodValueIndices.INDEX_VITAMIN_K, prefs.getIndividualDailyTarget(context, getPrefsKey(FoodValueIndices.INDEX_VITAMIN_K)));
        // The WW value is kept as read, including negative values, which usesDefaultWw treats as
        // no individual target.
        setIndividualTargetWw(prefs.getIndividualDailyTarget(context, getPrefsKeyWw()));
    }

    /**
     * @param index
     *            the {@link FoodValueIndices} to get the key for; must not be
     *            {@code null}
     * @return preferences key for the individual daily target of the given
     *         {@link FoodValueIndices}
     */
    private String getPrefsKey(final FoodValueIndices index) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // A key is the prefix plus the index, e.g. an index of 3 gives "indValueFvi3". Changing
        // the prefix or the index numbering means existing saved targets are no longer found.
        return "indValueFvi" + index.getIndex();
    }

    /**
     * @return preferences key for the individual training extras flag
     */
    private String getPrefsKeyTrainingFlag() {
        // The flag shares the double-valued target preference with the targets themselves.
        return "indValueTrainings";
    }

    /**
     * @return preferences key for the individual WW value
     */
    private String getPrefsKeyWw() {
        return "indValueFviWw";
    }
    
    /**
     * Determines whether the user is allowed to open the preferences screen
     * to change the individual daily targets. In the purine version and for
     * pro versions, this is always allowed; otherwise, in the world version,
     * this is never allowed; and in the full version only for users who have
     * individual targets set and first launched the app before a given
     * deadline.
     * 
     * @param context the current Android context; must not be {@code null}
     * @param appContext the application context; must not be {@code null}
     * @return whether the user can open the individual daily targets
     */
    public static boolean mayOpenIndividualDailyTargetsPrefs(
            final Context context, final ICcnfAppContext appContext) {
        // The order of checks matters. Pro comes before world so that world pro users are allowed,
        // and every edition other than purine and world falls through to the legacy-rules branch.
        final CcnfEdition edition = appContext.getEdition();
        if (CcnfEdition.PURINE.equals(edition)) {
            return true;
        } else if (appContext.isProVersion(context,
                FeatureEnum.FEATURE_FULL_PRO_CLASSIC,
                FeatureEnum.FEATURE_FULL_PRO_PLATINUM,
                FeatureEnum.FEATURE_WORLD_PRO)) {
            return true;
        } else if (CcnfEdition.WORLD.equals(edition)) {
            return false;
        } else {
            final CcnfPreferences prefs = appContext.getPreferences();
            // The decision is made once and persisted. Later calls return the stored flag without
            // looking at the targets or the launch date again.
            Boolean legacyRules = prefs.getFullIndDailyTargetsLegacyRulesFlag(context);
            if (legacyRules == null) {
                // Targets are read fresh from the preferences here, independent of any instance
                // the caller may hold.
                final IndividualDailyTargets individualTargets = new IndividualDailyTargets(context, prefs);
                if (individualTargets.hasIndividualTargets()) {
                    // At least one value is active. Now the question is only:
                    // when was the first app launch? The deadline is hardcoded in this class!
                    final Date firstAppLaunchDate = prefs.getFirstAppLaunchDate(context);
                    // An unknown first launch date is treated like a launch on or after the
                    // deadline. That user's saved targets are cleared and the flag becomes false.
                    if ((firstAppLaunchDate != null) && firstAppLaunchDate.before(FULL_LEGACY_RULES_DEADLINE)) {
                        // Users who started earlier, need legacy rules.
                        legacyRules = Boolean.TRUE;
                    } else {
                        // Other users: reset individual targets and set false.
                        individualTargets.clearAndSave(context, prefs);
                        legacyRules = Boolean.FALSE;
                    }
                } else {
                    // No active individual targets, so no legacy rules.
                    legacyRules = Boolean.FALSE;
                }
                // Persisting the flag also keeps the clearing above from running again on later
                // calls.
                prefs.setFullIndDailyTargetsLegacyRulesFlag(context, legacyRules);
            }
            return legacyRules.booleanValue();
        }
    }

    /**
     * Clears all individual targets.
     */
    public void clear() {
        // This changes memory only and writes nothing to the preferences; clearAndSave persists
        // the reset.
        individualTargets.clear();
        individualTargetWw = -1;
        considerTrainings = false;
    }
    
    /**
     * Clears all individual targets and saves this to the specified shared
     * preferences.
     * 
     * @param context the current Android context; must not be {@code null}
     * @param prefs the shared preferences; must not be {@code null}
     */
    public void clearAndSave(final Context context, final CcnfPreferences prefs) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // Each target is tested before it is reset, so only targets that were set are overwritten
        // with -1. Preferences for targets already on the default are left untouched.
        if (!usesDefaultWw()) {
            setIndividualTargetWw(-1);
            saveWw(context, prefs);
        }
        // This walks every FoodValueIndices value, not only those the constructor loads. Entries
        // that were never loaded count as default and are skipped.
        for (FoodValueIndices index : FoodValueIndices.values()) {
            if (!usesDefault(index)) {
                setIndividualTarget(index, -1);
                save(context, prefs, index);
            }
        }
    }

    /**
     * @param index
     *            the {@link FoodValueIndices} to get the individual target for;
     *            must not be {@code null}
     * @return the individual daily target for the given
     *         {@link FoodValueIndices} setting, or &lt; 0 if there is no
     *         individual target set
     */
    public double getIndividualTarget(final FoodValueIndices index) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final Double value = individualTargets.get(index);
        // -1 is the same no-target marker used for WW, and the setters accept it to remove a
        // target.
        return value == null ? -1 : value.doubleValue();
    }

    /**
     * @return the individual WW target, or &lt; 0 if there is no individual
     *         target set
     */
    public double getIndividualTargetWw() {
        return individualTargetWw;
    }
    
    /**
     * Determine whether we have individual targets set for any of the main
     * {@link FoodValueIndices} or for WW.
     * 
     * @return {@code true} if at least one of the main {@link FoodValueIndices}
     *         or WW has an individual target value set, {@code false} otherwise
     */
    public boolean hasIndividualTargets() {
        // Each index is listed explicitly. A new FoodValueIndices value is counted here, and
        // loaded by the constructor, only if it is added to both lists.
        return !usesDefault(FoodValueIndices.INDEX_ENERGY)
                || !usesDefault(FoodValueIndices.INDEX_PURINE)
                || !usesDefault(FoodValueIndices.INDEX_PROTEIN)
                || !usesDefault(FoodValueIndices.INDEX_CARB)
                || !usesDefault(FoodValueIndices.INDEX_SUGAR)
                || !usesDefault(FoodValueIndices.INDEX_FAT)
                || !usesDefault(FoodValueIndices.INDEX_SFA)
                || !usesDefault(FoodValueIndices.INDEX_MUFA)
                || !usesDefault(FoodValueIndices.INDEX_PUFA)
                || !usesDefault(FoodValueIndices.INDEX_CHOLESTEROL)
                || !usesDefault(FoodValueIndices.INDEX_FIBER)
                || !usesDefault(FoodValueIndices.INDEX_NATRIUM)
                || !usesDefault(FoodValueIndices.INDEX_WATER)
                || !usesDefault(FoodValueIndices.INDEX_ALCOHOL)
                || !usesDefault(FoodValueIndices.INDEX_OXALIC_ACID)
                || !usesDefault(FoodValueIndices.INDEX_POTASSIUM)
                || !usesDefault(FoodValueIndices.INDEX_CALCIUM)
                || !usesDefault(FoodValueIndices.INDEX_IRON)
                || !usesDefault(FoodValueIndices.INDEX_IODINE)
                || !usesDefault(FoodValueIndices.INDEX_MAGNESIUM)
                || !usesDefault(FoodValueIndices.INDEX_ZINC)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_A)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_E)
                || !usesDefault(FoodValueIndices.INDEX_FOLIC_ACID)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B1)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B2)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B3)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B5)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B6)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_B12)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_C)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_D)
                || !usesDefault(FoodValueIndices.INDEX_CHLORINE)
                || !usesDefault(FoodValueIndices.INDEX_PHOSPHOR)
                || !usesDefault(FoodValueIndices.INDEX_VITAMIN_K)
                || !usesDefaultWw();
    }

    /**
     * @return the flag for individual targets in trainings
     */
    public boolean isIndividualTrainingFlag() {
        return considerTrainings;
    }

    /**
     * Saves the individual target for the given {@link FoodValueIndices} using
     * the given shared preferences.
     * 
     * @param context
     *            the current Android context; must not be {@code null}
     * @param prefs
     *            the {@link CcnfPreferences}; must not be {@code null}
     * @param index
     *            the {@link FoodValueIndices} to save the individual target for;
     *            must not be {@code null}
     */
    public void save(final Context context, final CcnfPreferences prefs,
            final FoodValueIndices index) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // An absent target is written as -1, which the constructor reads back as no target.
        prefs.setIndividualDailyTarget(context, getPrefsKey(index),
                getIndividualTarget(index));
    }

    /**
     * Save the training flag using the given shared preferences.
     * 
     * @param context the current Android context; must not be {@code null}
     * @param prefs the {@link CcnfPreferences}; must not be {@code null}
     */
    public void saveTrainingFlag(final Context context, CcnfPreferences prefs) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (prefs == null) {
            throw new IllegalArgumentException("prefs was null");
        }
        // The flag is stored as 1 or 0 in the double-valued preference; the constructor treats
        // anything above 0 as true.
        prefs.setIndividualDailyTarget(context, getPrefsKeyTrainingFlag(),
                isIndividualTrainingFlag() ? 1d : 0d);
    }

    /**
     * Saves the WW target using the given shared preferences.
     * 
     * @param context
     *            the current Android context; must not be {@code null}
     * @param prefs
     *            the {@link CcnfPreferences}; must not be {@code null}
     */
    public void saveWw(final Context context, final CcnfPreferences prefs) {
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (prefs == null) {
            throw new IllegalArgumentException("prefs was null");
        }
        // A negative WW value is saved as it is and reads back as using the default.
        prefs.setIndividualDailyTarget(context, getPrefsKeyWw(),
                getIndividualTargetWw());
    }

    /**
     * @param index
     *            the {@link FoodValueIndices} to set the individual target for;
     *            must not be {@code null}
     * @param value daily target to set. A value &lt; 0 removes the individual target. 
     */
    public final void setIndividualTarget(final FoodValueIndices index, double value) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        // Negative values never enter the map, so it holds only real targets; 0 is a valid target
        // and is kept.
        if (value < 0d) {
            individualTargets.remove(index);            
        } else {
            individualTargets.put(index, value);
        }
    }

    /**
     * Sets the new individual WW target; &lt; 0 if the individual target shall
     * be deleted so that the default target is used again.
     * 
     * @param ww the new individual target for WW
     */
    public final void setIndividualTargetWw(final double ww) {
        // Any value is kept as given; only values below 0 count as using the default.
        individualTargetWw = ww;
    }

    /**
     * @param considerTrainings
     *            the new flag for individual targets in trainings
     */
    public final void setIndividualTrainingFlag(final boolean considerTrainings) {
        this.considerTrainings = considerTrainings;
    }

    /**
     * @param index
     *            the {@link FoodValueIndices} to test for default targets; must
     *            not be {@code null}
     * @return {@code true} if no individual target value is set for the given
     *         {@link FoodValueIndices}, {@code false} otherwise
     */
    public boolean usesDefault(final FoodValueIndices index) {
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final Double value = individualTargets.get(index);
        // The negative check mirrors usesDefaultWw, even though setIndividualTarget already keeps
        // negatives out of the map.
        return value == null || value.doubleValue() < 0;
    }

    /**
     * @return {@code true} if no individual target value is set for WW,
     *         {@code false} otherwise
     */
    public boolean usesDefaultWw() {
        // Any negative value, not just -1, means the default is used.
        return individualTargetWw < 0;
    }
}
