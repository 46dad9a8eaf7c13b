package org.calnenia.ccnf.common.io.data;

import java.util.ArrayList;
import java.util.List;

import org.calnenia.ccnf.common.io.prefs.UnitSystem;

public enum DistanceUnit {
	/** Kilometer. */
	KILOMETER			("km"),
	
	/** Mile. */
	MILE				("mi"),
	;
	
	/** Metric distance units. */
	private static final DistanceUnit[]	METRIC_DISTANCE_UNITS		= {
		KILOMETER,
	};

	/** Imperial (US) distance units. */
	private static final DistanceUnit[]	IMPERIAL_US_DISTANCE_UNITS	= {
		MILE,
	};

	/** The acronym of the distance unit. */
	private final String	acronym;

	/**
	 * Instantiates a new distance unit.
	 *
	 * @param acronym
	 *            the acronym of the distance unit
	 */
	private DistanceUnit(String acronym) {
		this.acronym = acronym;
	}

	/**
	 * Gets the distance unit for a code.
	 *
	 * @param acronym
	 *            the code (acronym) of the distance unit
	 * @return the distance unit for the code, null if not found
	 */
	public static DistanceUnit getDistanceUnitForCode(String acronym) {
		// A null code returns null instead of throwing. Matching is exact and case-sensitive, so
		// "KM" finds nothing.
		if (acronym == null) {
			return null;
		}
		for (DistanceUnit distanceUnit : values()) {
			if (acronym.equals(distanceUnit.acronym)) {
				return distanceUnit;
			}
		}
		return null;
	}

	/**
	 * Gets all distance units valid for a unit system.
	 *
	 * @param unitSystem the unit system
	 * @return the distance units for the unit system
	 */
	public static DistanceUnit[] getDistanceUnitsForUnitSystem(
			UnitSystem unitSystem) {
		// Any system other than METRIC, including null, gets the imperial units. The shared static
		// array itself is returned, so writing into it changes the result for every caller.
		if (UnitSystem.METRIC.equals(unitSystem)) {
			return METRIC_DISTANCE_UNITS;
		} else {
			return IMPERIAL_US_DISTANCE_UNITS;
		}
	}
	
	/**
	 * Gets all valid associated unit systems.
	 *
	 * @return the unit systems associated with this distance unit
	 */
	public List<UnitSystem> getUnitSystems() {
		// MILE is not metric, so it reports both IMPERIAL and US. That explains the capacity of 2.
		List<UnitSystem> unitSystems = new ArrayList<UnitSystem>(2);
		for (DistanceUnit metricDistanceUnit : METRIC_DISTANCE_UNITS) {
			if (equals(metricDistanceUnit)) {
				unitSystems.add(UnitSystem.METRIC);
				break;
			}
		}
		if (unitSystems.isEmpty()) {
			unitSystems.add(UnitSystem.IMPERIAL);
			unitSystems.add(UnitSystem.US);
		}
		return unitSystems;
	}

	/**
	 * Returns <code>acronym</code>.
	 * 
	 * @return the distance unit as a string
	 */
	@Override
	public String toString() {
		// The acronym returned here is the code getDistanceUnitForCode accepts, so toString output
		// maps back to the same unit.
		return acronym;
	}

}
