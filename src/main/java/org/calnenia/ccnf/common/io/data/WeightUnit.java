package org.calnenia.ccnf.common.io.data;

import org.calnenia.ccnf.common.io.prefs.UnitSystem;

/**
 * Weight units, plus percentage units for alcohol and U.S. daily values. Each has a unique display
 * code.
 */
public enum WeightUnit {

	// The international system SI.
	/** kilogram (10^3). */
	KILOGRAM						("kg"),
	/** gram (base unit). */
	GRAM							("g"),
	/** milligram (10^-3). */
	MILLIGRAM						("mg"),
	/** microgram (10^-6). */
	MICROGRAM						("μg"),

	// U.S. and imperial only.
	/** avoirdupois pound (1 avoirdupois pound == 16 avoirdupois ounces). */
	POUND							("lb"),
	/** avoirdupois ounce (1 avoirdupois ounce == 16 avoirdupois drams). */
	OUNCE							("oz"),
	/** avoirdupois dram (1 avoirdupois dram == 27,34375 grains). */
	DRAM							("dr"),
	/** grain (1 grain == 1/7000 pound). */
	GRAIN							("gr"),

	// Alcohol only.
	/** volume percent. */
    VOLUME_PERCENT					("%Vol"),

	// US-Nutrition only.
	/** % daily value. */
    DV_PERCENT						("%DV");

	/** Predefined sequence of weight units supported by the metric system (consumption value). */
	private static final WeightUnit[] METRIC_WEIGTH_UNITS_CONSUMPTION = { GRAM };

	/** Predefined sequence of weight units supported by the imperial and US system (consumption value). */
    private static final WeightUnit[] IMPERIAL_US_WEIGHT_UNITS_CONSUMPTION = { OUNCE, GRAM };

	/** Predefined sequence of weight units supported by the metric
	 * system (nutrient amount value). */
	private static final WeightUnit[] WEIGTH_UNITS_NUTRIENT = { GRAM, MILLIGRAM, MICROGRAM };

	/** Predefined sequence of weight units supported by the metric
	 * system (nutrient amount value including US-only Daily Value). */
	private static final WeightUnit[] WEIGTH_UNITS_NUTRIENT_DV = { DV_PERCENT,
		GRAM, MILLIGRAM, MICROGRAM };

	/** Predefined sequence of weight units supported by the metric and US system (alcohol value). */
    private static final WeightUnit[] WEIGTH_UNITS_ALCOHOL = { VOLUME_PERCENT, GRAM, MILLIGRAM,
            MICROGRAM };

	/**
	 * Returns the enum value for the provided code.
	 * 
	 * @param code
	 *            the weight unit code
	 * @return the related enum; or {@code null}, if either no such enum exist or {@code code} is {@code
	 *         null}
	 */
	public static WeightUnit getWeightUnitForCode(final String code) {
		if (code == null) {
			return null;
		}
		// Only an exact, case-sensitive match counts, so "KG" gives null. The microgram code
		// contains a non-ASCII micro sign and must match it exactly.
		for (final WeightUnit weightUnit : WeightUnit.values()) {
			if (code.equals(weightUnit.uniqueCode)) {
				return weightUnit;
			}
		}
		return null;
	}

	/**
	 * Returns the sequence of weight units supported by the current system (alcohol value).
	 * 
	 * @param unitSystem
	 *            the unit system to consider (currently ignored)
	 * @return the sequence of weight units supported by the matching system
	 */
	public static WeightUnit[] getWeightUnitsForAlcohol(final UnitSystem unitSystem) {
		// VOLUME_PERCENT comes first, ahead of the mass units, so it leads any list built from
		// this array.
		return WEIGTH_UNITS_ALCOHOL;
	}

	/**
	 * Returns the sequence of weight units supported by the current system (consumption value).
	 * 
	 * @param unitSystem
	 *            the unit system to consider; any system other than {@link UnitSystem#METRIC} gets the
	 *            imperial and US units
	 * @return the sequence of weight units supported by the matching system
	 */
    public static WeightUnit[] getWeightUnitsForConsumption(final UnitSystem unitSystem) {
        // A null unit system is not METRIC, so it gets the ounce/gram list.
        if (UnitSystem.METRIC.equals(unitSystem)) {
            return METRIC_WEIGTH_UNITS_CONSUMPTION;
        } else {
            return IMPERIAL_US_WEIGHT_UNITS_CONSUMPTION;
        }
	}

	/**
	 * Returns the sequence of weight units supported by the current system (nutrient amount value).
	 * 
	 * @param unitSystem
	 *            the unit system to consider (currently ignored)
	 * @return the sequence of weight units supported by the matching system
	 */
	public static WeightUnit[] getWeightUnitsForNutrient(final UnitSystem unitSystem) {
		return WEIGTH_UNITS_NUTRIENT;
	}

	/**
	 * Returns the sequence of weight units supported by the current system (nutrient amount value, US
	 * Daily Value entries included)
	 * 
	 * @param unitSystem
	 *            the unit system to consider (currently ignored)
	 * @return the sequence of weight units supported by the matching system (one element longer than
	 *         {@code getWeightUnitsForNutrient} result)
	 */
	public static WeightUnit[] getWeightUnitsForNutrientWithDv(final UnitSystem unitSystem) {
		// Same as the nutrient list, with DV_PERCENT added in front. For example, index 1 is GRAM
		// here but index 0 in the plain nutrient list.
		return WEIGTH_UNITS_NUTRIENT_DV;
	}

	/**
	 * Returns the display string of this enumeration (e.g. "g").
	 * 
	 * @return the display string of this enumeration
	 */
	@Override
	public String toString() {
		return this.uniqueCode;
	}

	/**
	 * Hidden for enumeration.
	 * 
	 * @param uniqueCode
	 *            the unit code
	 */
    WeightUnit(final String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	private final String uniqueCode;
}
