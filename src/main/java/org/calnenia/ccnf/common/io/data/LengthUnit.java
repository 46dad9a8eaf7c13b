package org.calnenia.ccnf.common.io.data;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.prefs.UnitSystem;

/**
 * Length units. Each constant's acronym doubles as its lookup code and its toString text.
 */
public enum LengthUnit {

	CENTIMETER("cm"), //$NON-NLS-1$

	FEET("ft"), //$NON-NLS-1$

	INCH("in"); //$NON-NLS-1$

	private final String acronym;
	
	private static final LengthUnit[] METRIC_LENGTH_UNITS = {CENTIMETER};
	
	private static final LengthUnit[] IMPERIAL_US_LENGTH_UNITS = {FEET, INCH};
	
	private LengthUnit(String acronym) {
		this.acronym = acronym;
	}
	
	/**
	 * The match is exact and case-sensitive. Null or an unknown code gives null.
	 */
	public static LengthUnit getLengthUnitForCode(final String code) {
		if (code == null) {
			return null;
		}
		for (final LengthUnit l : values()) {
			if (code.equals(l.acronym)) {
				return l;
			}
		}
		return null;
	}
	
	/**
	 * Determines length units for measurements that are typically used for the given 
	 * unit system. E.g., centimeters for the metric system.
	 * 
	 * @param unitSystem The unit system filter
	 * @return Length units used for the given unit system
	 */
	public static LengthUnit[] getLengthUnitsForUnitSystem(final UnitSystem unitSystem) {
		// Any value other than METRIC, including null, gets the imperial/US units.
		if (UnitSystem.METRIC.equals(unitSystem)) {
			return METRIC_LENGTH_UNITS;
		} 
		return IMPERIAL_US_LENGTH_UNITS;
	}
	
	/**
	 * Determines and returns unit systems where this length unit is used.
	 * 
	 * @return List of unit systems where this length unit is used. Never {@code null}.
	 */
	public List<UnitSystem> getUnitSystems() {
		List<UnitSystem> ret = new ArrayList<UnitSystem>(2);
		for (final LengthUnit u : METRIC_LENGTH_UNITS) {
			if (this.equals(u)) {
				ret.add(UnitSystem.METRIC);
				break;
			}
		}
		if (ret.isEmpty()) {
			ret.add(UnitSystem.IMPERIAL);
			ret.add(UnitSystem.US);
		}
		return ret;
	}
	
	/**
	 * Returns the acronym, so use name() where the constant name is needed.
	 */
	@Override
	public String toString() {
		return this.acronym;
	}
}
