package org.calnenia.ccnf.common.io.data;

import org.calnenia.ccnf.common.io.prefs.UnitSystem;

/**
 * Volume units, each with a display code. The imperial and U.S. units share the same codes.
 */
public enum VolumeUnit {

	// The international system SI.
	/** litre (base unit). */
	LITER							("l"),
	/** millilitre (10^-3). */
	MILLILITER						("ml"),

	// Imperial units.
	/** imperial gallon (1 imperial gallon == 4 imperial quarts). */
	IM_GALLON						("gal"),
	/** imperial quart (1 imperial quart == 2 imperial pints). */
	IM_QUART						("qt"),
	/** imperial pint (1 imperial pint == 4 imperial gills). */
	IM_PINT							("pt"),
	/** imperial cup (volume, not dry measure). */
	IM_CUP							("cup"),
	/** imperial gill (1 imperial gill == 5 imperial fluid ounces). */
	IM_GILL							("gi"),
	/** imperial fluid ounce. */
	IM_FLUID_OUNCE					("fl oz"),
	/** imperial fluid dram. */
	IM_FLUID_DRAM					("fl dr"),

	// United States customary units (same as United States food units or food measure).
	/** U.S. gallon (1 U.S. gallon == 4 U.S. quarts). */
	US_GALLON						("gal"),
	/** U.S. quart (1 U.S. quart == 2 U.S. pints). */
	US_QUART						("qt"),
	/** U.S. pint (1 U.S. pint == 4 U.S. gills). */
	US_PINT							("pt"),
	/** U.S. cup (volume, not dry measure). */
	US_CUP							("cup"),
	/** U.S. gill (1 U.S. gill == 4 U.S. fluid ounces). */
	US_GILL							("gi"),
	/** U.S. fluid ounce. */
	US_FLUID_OUNCE					("fl oz"),
	/** U.S. fluid dram. */
	US_FLUID_DRAM					("fl dr");

	/** Predefined sequence of volume units supported by the metric system (consumption value). */
	private static final VolumeUnit[] METRIC_VOLUME_UNITS_CONSUMPTION = { LITER, MILLILITER };

	/** Predefined sequence of volume units supported by the imperial system (consumption value). */
	private static final VolumeUnit[] IMPERIAL_VOLUME_UNITS_CONSUMPTION = { LITER, IM_PINT, IM_FLUID_OUNCE, MILLILITER };

	/** Predefined sequence of volume units supported by the U.S. system (consumption value). */
	private static final VolumeUnit[] US_VOLUME_UNITS_CONSUMPTION = { LITER, US_PINT, US_FLUID_OUNCE, MILLILITER };

	/** Predefined sequence of volume units supported by the metric
	 * system (nutrient amount value). */
	private static final VolumeUnit[] VOLUME_UNITS_NUTRIENT = { MILLILITER };

	/**
	 * Returns the enum value for the provided {@code code}.
	 * 
	 * @param code
	 *            the volume unit code
	 * @return the related enum; or {@code null}, if either no such enum exist or {@code code} is
	 *         {@code null}
	 */
	public static VolumeUnit getVolumeUnitForCode(final String code) {
		if (code == null) {
			return null;
		}
		// Only an exact, case-sensitive match counts. Because imperial and U.S. units share codes
		// such as "gal" and "fl oz", the first declared unit always wins. For example, "pt" always
		// gives IM_PINT and never US_PINT.
		for (final VolumeUnit volumeUnit : VolumeUnit.values()) {
			if (code.equals(volumeUnit.uniqueCode)) {
				return volumeUnit;
			}
		}
		return null;
	}

	/**
	 * Returns the sequence of volume units supported by the current system (consumption value).
	 * 
	 * @param unitSystem
	 *            the unit system to consider; any system other than {@link UnitSystem#METRIC} or
	 *            {@link UnitSystem#IMPERIAL} gets the U.S. units
	 * @return the sequence of volume units supported by the matching system
	 */
	public static VolumeUnit[] getVolumeUnitsForConsumption(final UnitSystem unitSystem) {
		// METRIC is compared first, so a null unit system falls through to the U.S. units.
		if (UnitSystem.METRIC.equals(unitSystem)) {
			return METRIC_VOLUME_UNITS_CONSUMPTION;
		} else if (UnitSystem.IMPERIAL.equals(unitSystem)) {
			return IMPERIAL_VOLUME_UNITS_CONSUMPTION;
		} else {
			return US_VOLUME_UNITS_CONSUMPTION;
		}
	}

	/**
	 * Returns the sequence of volume units supported by the current system (nutrient amount value).
	 * 
	 * @param unitSystem
	 *            the unit system to consider (currently ignored)
	 * @return the sequence of volume units supported by the matching system
	 */
	public static VolumeUnit[] getVolumeUnitsForNutrient(final UnitSystem unitSystem) {
		return VOLUME_UNITS_NUTRIENT;
	}

	/**
	 * Returns the display string of this enumeration (e.g. "ml").
	 * 
	 * @return the display string of this enumeration
	 */
	@Override
	public String toString() {
		// Because codes are shared, toString() does not tell an imperial unit from the U.S. unit
		// of the same name.
		return this.uniqueCode;
	}

	/**
	 * Hidden for enumeration.
	 * 
	 * @param uniqueCode
	 *            the unit code
	 */
	private VolumeUnit(final String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	private final String uniqueCode;
}
