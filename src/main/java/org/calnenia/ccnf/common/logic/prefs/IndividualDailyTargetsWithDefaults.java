/*
 * Extends the individual daily targets with a second set of reference values, computed once in the
 * constructor from a reference criteria table built for a given weight. The constructor fills one
 * map entry per nutrient index plus a separate points value. Both clear methods first run the
 * parent's reset and then empty these defaults, after which getDefaultTarget and
 * getDefaultTargetWw return -1.0. No shown method refills the defaults after a clear, so a new
 * instance is needed to get them back.
 */
package org.calnenia.ccnf.common.logic.prefs;

import android.content.Context;

import energy2.ReferenceCriteriaTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;

public class IndividualDailyTargetsWithDefaults extends IndividualDailyTargets {

    /**
     * Holds one default target per nutrient index, filled in the constructor. A ConcurrentHashMap
     * accepts neither null keys nor null values, so a missing entry is the only "no value" case
     * getDefaultTarget has to handle.
     */
    private final Map<FoodValueIndices, Double> defTargets;

    /**
     * Default points target from the same table, or -1.0 after a clear. It is not final because
     * both clear methods overwrite it.
     */
    private double defTargetWw;

    /**
     * The parent is built first from context and prefs. defaultWeight only feeds the reference
     * table and is not kept.
     */
    public IndividualDailyTargetsWithDefaults(final Context context, final double defaultWeight,
            final CcnfPreferences prefs) {
        super(context, prefs);
        this.defTargets = new ConcurrentHashMap<FoodValueIndices, Double>();
        final WwPointsSystem ps = prefs.getWwPointsSystem(context);
        // A weight of zero or below falls back to 75.0. For example, -1 gives a table built for
        // 75.0, while 82.5 is used as it is.
        final double realWeight = (defaultWeight <= 0) ? 75.0 : defaultWeight;
        // The table takes the chosen weight, the fixed arguments 0.0 and false, and prefs. Each
        // getter below reads one value from it.
        final ReferenceCriteriaTable ct =
                new ReferenceCriteriaTable(context, realWeight, 0.0, false, prefs);
        // An index that is not put here reads as -1.0 from getDefaultTarget, just like after a
        // clear.
        defTargets.put(FoodValueIndices.INDEX_ENERGY, Double.valueOf(ct.getEnergy()));
        defTargets.put(FoodValueIndices.INDEX_PURINE, Double.valueOf(ct.getPurine()));
        defTargets.put(FoodValueIndices.INDEX_PROTEIN, Double.valueOf(ct.getProtein()));
        defTargets.put(FoodValueIndices.INDEX_CARB, Double.valueOf(ct.getCarb()));
        defTargets.put(FoodValueIndices.INDEX_SUGAR, Double.valueOf(ct.getSugar()));
        defTargets.put(FoodValueIndices.INDEX_FAT, Double.valueOf(ct.getFat()));
        defTargets.put(FoodValueIndices.INDEX_SFA, Double.valueOf(ct.getSaturatedFat()));
        defTargets.put(FoodValueIndices.INDEX_MUFA, Double.valueOf(ct.getMonounsaturatedFat()));
        defTargets.put(FoodValueIndices.INDEX_PUFA, Double.valueOf(ct.getPolyunsaturatedFat()));
        defTargets.put(FoodValueIndices.INDEX_CHOLESTEROL, Double.valueOf(ct.getCholesterol()));
        defTargets.put(FoodValueIndices.INDEX_FIBER, Double.valueOf(ct.getFiber()));
        defTargets.put(FoodValueIndices.INDEX_NATRIUM, Double.valueOf(ct.getSodium()));
        defTargets.put(FoodValueIndices.INDEX_WATER, Double.valueOf(ct.getWater()));
        defTargets.put(FoodValueIndices.INDEX_ALCOHOL, Double.valueOf(ct.getAlcohol()));
        defTargets.put(FoodValueIndices.INDEX_POTASSIUM, Double.valueOf(ct.getPotassium()));
        defTargets.put(FoodValueIndices.INDEX_CALCIUM, Double.valueOf(ct.getCalcium()));
        defTargets.put(FoodValueIndices.INDEX_IRON, Double.valueOf(ct.getIron()));
        defTargets.put(FoodValueIndices.INDEX_IODINE, Double.valueOf(ct.getIodine()));
        defTargets.put(FoodValueIndices.INDEX_MAGNESIUM, Double.valueOf(ct.getMagnesium()));
        defTargets.put(FoodValueIndices.INDEX_ZINC, Double.valueOf(ct.getZinc()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_A, Double.valueOf(ct.getVitaminA()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_E, Double.valueOf(ct.getVitaminE()));
        defTargets.put(FoodValueIndices.INDEX_FOLIC_ACID, Double.valueOf(ct.getFolicAcid()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B1, Double.valueOf(ct.getVitaminB1()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B2, Double.valueOf(ct.getVitaminB2()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B3, Double.valueOf(ct.getVitaminB3()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B5, Double.valueOf(ct.getVitaminB5()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B6, Double.valueOf(ct.getVitaminB6()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_B12, Double.valueOf(ct.getVitaminB12()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_C, Double.valueOf(ct.getVitaminC()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_D, Double.valueOf(ct.getVitaminD()));
        defTargets.put(FoodValueIndices.INDEX_CHLORINE, Double.valueOf(ct.getChlorine()));
        defTargets.put(FoodValueIndices.INDEX_PHOSPHOR, Double.valueOf(ct.getPhosphorus()));
        defTargets.put(FoodValueIndices.INDEX_VITAMIN_K, Double.valueOf(ct.getVitaminK()));
        defTargets.put(FoodValueIndices.INDEX_OXALIC_ACID, Double.valueOf(ct.getOxalicAcid()));
        // Uses the points system read from prefs at the start of the constructor, with 0.0 for
        // both remaining arguments.
        this.defTargetWw = ct.getWeightWatchersPoints(ps, 0.0, 0.0);
    }

    @Override
    public void clear() {
        // Resets the parent first, then the defaults. After this, both getters report -1.0 for
        // every index.
        super.clear();
        defTargets.clear();
        // -1.0 is the same marker getDefaultTarget returns for a missing entry, so both getters
        // use one "no default" value.
        defTargetWw = -1.0;
    }

    @Override
    public void clearAndSave(final Context context, final CcnfPreferences prefs) {
        // Lets the parent reset and save with the given context and prefs, then drops the defaults
        // in memory the same way clear does.
        super.clearAndSave(context, prefs);
        defTargets.clear();
        defTargetWw = -1.0;
    }

    /**
     * Returns the stored default for index, or -1.0 when there is none, for example after a clear.
     */
    public double getDefaultTarget(final FoodValueIndices index) {
        // A null index is refused with IllegalArgumentException before the lookup, because
        // ConcurrentHashMap.get throws NullPointerException for a null key.
        if (index == null) {
            throw new IllegalArgumentException("index was null");
        }
        final Double value = defTargets.get(index);
        if (value == null) {
            return -1.0;
        }
        return value.doubleValue();
    }

    /**
     * Returns the points default computed in the constructor, or -1.0 after either clear method.
     */
    public double getDefaultTargetWw() {
        return defTargetWw;
    }

}
