/*
 * Precomputes default daily nutrient values for one body weight, alongside the individual values
 * kept by the parent class. The constructor asks a DailyValuesCalculator for each nutrient and
 * stores the results in a map keyed by FoodValueIndices. It also stores a separate Ww value
 * derived from the points system in the preferences. The defaults are computed only once, so after
 * either clearing method runs, every lookup returns -1.0.
 */
package org.calnenia.ccnf.common.logic.prefs;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences;
import org.calnenia.ccnf.common.io.prefs.WwPointsSystem;
import org.calnenia.ccnf.common.logic.analysis.DailyValuesCalculator;

public class IndividualDailyValuesWithDefaults extends IndividualDailyValues {

	/**
	 * Holds only the indices put in the constructor; any other index has no entry.
	 */
	private final Map<FoodValueIndices, Double> defValues = new HashMap<FoodValueIndices, Double>();
	/**
	 * Set to -1.0 by both clearing methods, the same marker getDefaultValue uses for a missing
	 * entry.
	 */
	private double defValueWw;

	public IndividualDailyValuesWithDefaults(Context context, double bodyWeight, CcnfPreferences ccnfPrefs) {
		super(context, ccnfPrefs);
		final WwPointsSystem wwPs = ccnfPrefs.getWwPointsSystem(context);
		// A weight of zero or below is replaced, so for example -3.0 and 0.0 both become 75.0
		// before the calculator sees it.
		double bW = bodyWeight;
		if (bW <= 0.0) {
			bW = 75.0; // fall back to a default body weight
		}
		// One calculator instance supplies every default below, so all of them come from the same
		// weight and settings.
		final DailyValuesCalculator dVC = new DailyValuesCalculator(context, bW, 0.0, false, ccnfPrefs);
		defValues.put(FoodValueIndices.INDEX_ENERGY, dVC.getEnergy());
		defValues.put(FoodValueIndices.INDEX_PURINE, dVC.getPurine());
		defValues.put(FoodValueIndices.INDEX_PROTEIN, dVC.getProtein());
		defValues.put(FoodValueIndices.INDEX_CARB, dVC.getCarb());
		defValues.put(FoodValueIndices.INDEX_SUGAR, dVC.getSugar());
		defValues.put(FoodValueIndices.INDEX_FAT, dVC.getFat());
		defValues.put(FoodValueIndices.INDEX_SFA, dVC.getSfa());
		defValues.put(FoodValueIndices.INDEX_MUFA, dVC.getMufa());
		defValues.put(FoodValueIndices.INDEX_PUFA, dVC.getPufa());
		defValues.put(FoodValueIndices.INDEX_CHOLESTEROL, dVC.getCholesterol());
		defValues.put(FoodValueIndices.INDEX_FIBER, dVC.getFiber());
		defValues.put(FoodValueIndices.INDEX_NATRIUM, dVC.getNatrium());
		defValues.put(FoodValueIndices.INDEX_WATER, dVC.getWater());
		defValues.put(FoodValueIndices.INDEX_ALCOHOL, dVC.getAlcohol());
		defValues.put(FoodValueIndices.INDEX_POTASSIUM, dVC.getPotassium());
		defValues.put(FoodValueIndices.INDEX_CALCIUM, dVC.getCalcium());
		defValues.put(FoodValueIndices.INDEX_IRON, dVC.getIron());
		defValues.put(FoodValueIndices.INDEX_IODINE, dVC.getIodine());
		defValues.put(FoodValueIndices.INDEX_MAGNESIUM, dVC.getMagnesium());
		defValues.put(FoodValueIndices.INDEX_ZINC, dVC.getZinc());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_A, dVC.getVitaminA());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_E, dVC.getVitaminE());
		defValues.put(FoodValueIndices.INDEX_FOLIC_ACID, dVC.getFolicAcid());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B1, dVC.getVitaminB1());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B2, dVC.getVitaminB2());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B3, dVC.getVitaminB3());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B5, dVC.getVitaminB5());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B6, dVC.getVitaminB6());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_B12, dVC.getVitaminB12());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_C, dVC.getVitaminC());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_D, dVC.getVitaminD());
		defValues.put(FoodValueIndices.INDEX_CHLORINE, dVC.getChlorine());
		defValues.put(FoodValueIndices.INDEX_PHOSPHOR, dVC.getPhosphor());
		defValues.put(FoodValueIndices.INDEX_VITAMIN_K, dVC.getVitaminK());
		// Uses the points system read from the preferences, with 0.0 passed for both remaining
		// arguments.
		defValueWw = dVC.getWwValue(wwPs, 0.0, 0.0);
	}

	@Override
	public void clear() {
	    super.clear();
		// Nothing recomputes the defaults, so they stay empty for the rest of this object's life.
		defValues.clear();
		defValueWw = -1.0;
	}

	@Override
	public void clearAndSave(Context context, CcnfPreferences ccnfPrefs) {
	    super.clearAndSave(context, ccnfPrefs);
		// As in clear, the defaults are dropped after the parent's clear-and-save runs and are
		// never rebuilt.
		defValues.clear();
		defValueWw = -1.0;
	}

	public double getDefaultValue(FoodValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final Double result = defValues.get(index);
		// An unmapped index, including any index after clearing, gives -1.0 rather than null.
		return result == null ? -1.0 : result.doubleValue();
	}

	public double getDefaultValueWw() {
		return defValueWw;
	}

}
