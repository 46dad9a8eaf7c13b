/*
 * Converts quantities between units of distance, energy, length, volume and weight, and picks a
 * display unit for a volume or weight. Each convert method rejects null units and returns the
 * input unchanged when both units are equal. Otherwise one switch scales the value into a base
 * unit and a second switch scales it out to the target. The pick methods call convertVolume or
 * convertWeight on each candidate in turn and return the first that yields at least 1.0, falling
 * back to the source unit or the last candidate; all members are static and the class holds no
 * fields.
 */
package app.dataload;

import org.calnenia.ccnf.common.io.data.DistanceUnit;
import org.calnenia.ccnf.common.io.data.LengthUnit;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;
import org.calnenia.ccnf.common.io.prefs.EnergyUnit;

public abstract class UnitConverter {
	public static double convertDistance(final double aDistance,
			final DistanceUnit aFromUnit, final DistanceUnit aToUnit) {
		if (aFromUnit == null) {
			throw new IllegalArgumentException("fromUnit was null");
		}
		if (aToUnit == null) {
			throw new IllegalArgumentException("toUnit was null");
		}
		if (aFromUnit.equals(aToUnit)) {
			return aDistance;
		}
		// Kilometers are the base: a mile value is multiplied by 1.60934 on the way in and divided
		// on the way out, so 10 miles gives 16.0934 km.
		double result = aDistance;
		switch (aFromUnit) {
			case KILOMETER :
				break;
			case MILE :
				result *= 1.60934;
				break;
			// Any constant besides these two throws, so a new DistanceUnit value must be added to
			// both switches.
			default :
				throw new IllegalArgumentException("Unknown value for fromUnit");
		}
		switch (aToUnit) {
			case KILOMETER :
				break;
			case MILE :
				result /= 1.60934;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for toUnit");
		}
		return result;
	}

	public static double convertEnergy(final double aAmount,
			final EnergyUnit aFromUnit, final EnergyUnit aToUnit) {
		if (aFromUnit == null) {
			throw new IllegalArgumentException("fromUnit was null");
		}
		if (aToUnit == null) {
			throw new IllegalArgumentException("toUnit was null");
		}
		if (aFromUnit.equals(aToUnit)) {
			return aAmount;
		}
		double result = aAmount;
		// Only KCAL is tested: a KCAL source is multiplied by 4.1868, so 100 kcal gives 418.68,
		// and any other source unit is divided by the same factor whatever the target is.
		if (EnergyUnit.KCAL.equals(aFromUnit)) { // from kcal to kJ
			result *= 4.1868;
		} else {
			result /= 4.1868;
		}
		return result;
	}

	public static double convertLength(final double aLength,
			final LengthUnit aFromUnit, final LengthUnit aToUnit) {
		if (aFromUnit == null) {
			throw new IllegalArgumentException("fromUnit was null");
		}
		if (aToUnit == null) {
			throw new IllegalArgumentException("toUnit was null");
		}
		if (aFromUnit.equals(aToUnit)) {
			return aLength;
		}
		// Centimeters are the base, so 2 feet becomes 60.96 cm and then 24 inches after dividing
		// by 2.54.
		double result = aLength;
		switch (aFromUnit) {
			case CENTIMETER :
				break;
			case INCH :
				result *= 2.54;
				break;
			case FEET :
				result *= 30.48;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for fromUnit");
		}
		switch (aToUnit) {
			case CENTIMETER :
				break;
			case INCH :
				result /= 2.54;
				break;
			case FEET :
				result /= 30.48;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for toUnit");
		}
		return result;
	}

	public static VolumeUnit pickVolumeUnit(final double aVolume,
			final VolumeUnit aFromVolumeUnit,
			final VolumeUnit... aUnitCandidates) {
		if (aFromVolumeUnit == null) {
			throw new IllegalArgumentException("fromVolumeUnit was null");
		}
		if (aUnitCandidates == null) {
			throw new IllegalArgumentException("unitCandidates was null");
		}
		// Holds the conversion for the last candidate tried, which the check after the loop reads.
		double convertedVolume = 0.0;
		// Negative volumes skip conversion and return the source unit if it is a candidate,
		// otherwise the last candidate; an empty candidate array makes that index -1 and throws
		// ArrayIndexOutOfBoundsException.
		if (aVolume < 0.0) {
			for (final VolumeUnit aUnitCandidate : aUnitCandidates) {
				if (aUnitCandidate.equals(aFromVolumeUnit)) {
					return aFromVolumeUnit;
				}
			}
			return aUnitCandidates[aUnitCandidates.length - 1];
		}
		// The order of the candidates decides the result: 0.5 liters with candidates LITER then
		// MILLILITER gives 0.5 first, which fails, then 500, which returns MILLILITER.
		for (final VolumeUnit aUnitCandidate : aUnitCandidates) {
			convertedVolume = convertVolume(aVolume, aFromVolumeUnit,
					aUnitCandidate);
			if (convertedVolume >= 1.0) {
				return aUnitCandidate;
			}
		}
		// Reached only when no candidate gave at least 1.0; a last value below 0.0005, including a
		// zero volume, prefers the source unit if listed, while values from 0.0005 up to 1.0 take
		// the last candidate.
		if (convertedVolume < 0.0005) {
			for (final VolumeUnit aUnitCandidate : aUnitCandidates) {
				if (aUnitCandidate.equals(aFromVolumeUnit)) {
					return aFromVolumeUnit;
				}
			}
		}
		return aUnitCandidates[aUnitCandidates.length - 1];
	}

	public static double convertVolume(final double aVolume,
			final VolumeUnit aFromUnit, final VolumeUnit aToUnit) {
		if (aFromUnit == null) {
			throw new IllegalArgumentException("fromUnit was null");
		}
		if (aToUnit == null) {
			throw new IllegalArgumentException("toUnit was null");
		}
		if (aFromUnit.equals(aToUnit)) {
			return aVolume;
		}
		double result = aVolume;
		// Milliliters are the base, and every other unit is a multiple of a fluid dram size.
		switch (aFromUnit) {
		// mL as base unit
			case LITER :
				// No break: after the scaling by 1000, LITER falls into the MILLILITER break, so a
				// statement added under MILLILITER would also run for liters.
				result *= 1000.0;
			case MILLILITER :
				break;
			// Imperial units count imperial fluid drams of 3.55163303280844 mL: an ounce is 8, a
			// gill 40, a cup 80, a pint 160, a quart 320 and a gallon 1280 drams.
			case IM_FLUID_DRAM :
				result *= 3.55163303280844;
				break;
			case IM_FLUID_OUNCE :
				result *= 8.0;
				result *= 3.55163303280844;
				break;
			case IM_GILL :
				result *= 8.0 * 5.0;
				result *= 3.55163303280844;
				break;
			case IM_CUP :
				result *= 8.0 * 10.0;
				result *= 3.55163303280844;
				break;
			case IM_PINT :
				result *= 8.0 * 20.0;
				result *= 3.55163303280844;
				break;
			case IM_QUART :
				result *= 8.0 * 40.0;
				result *= 3.55163303280844;
				break;
			case IM_GALLON :
				result *= 8.0 * 160.0;
				result *= 3.55163303280844;
				break;
			case US_FLUID_DRAM :
				// US units count US fluid drams of 3.6966911953125 mL: an ounce is 8, a gill 32, a
				// cup 64, a pint 128, a quart 256 and a gallon 1024 drams, so 2 US cups reach
				// about 473.176 mL.
				result *= 3.6966911953125;
				break;
			case US_FLUID_OUNCE :
				result *= 8.0;
				result *= 3.6966911953125;
				break;
			case US_GILL :
				result *= 8.0;
				result *= 4.0;
				result *= 3.6966911953125;
				break;
			case US_CUP :
				result *= 8.0;
				result *= 8.0;
				result *= 3.6966911953125;
				break;
			case US_PINT :
				result *= 8.0;
				result *= 16.0;
				result *= 3.6966911953125;
				break;
			case US_QUART :
				result *= 8.0;
				result *= 32.0;
				result *= 3.6966911953125;
				break;
			case US_GALLON :
				result *= 8.0;
				result *= 128.0;
				result *= 3.6966911953125;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for fromUnit");
		}
		switch (aToUnit) {
			case LITER :
				// The same fall-through as on the way in, dividing by 1000 before the MILLILITER
				// break; the 473.176 mL example ends as about 0.473 L.
				result /= 1000.0;
			case MILLILITER :
				break;
			case IM_FLUID_DRAM :
				result /= 3.55163303280844;
				break;
			case IM_FLUID_OUNCE :
				result /= 3.55163303280844;
				result /= 8.0;
				break;
			case IM_GILL :
				// Each target divides by the same dram count and size used on the way in, so a
				// unit converted out and back returns its value up to floating-point rounding.
				result /= 3.55163303280844 * 8.0 * 5.0;
				break;
			case IM_CUP :
				result /= 3.55163303280844 * 8.0 * 10.0;
				break;
			case IM_PINT :
				result /= 3.55163303280844 * 8.0 * 20.0;
				break;
			case IM_QUART :
				result /= 3.55163303280844 * 8.0 * 40.0;
				break;
			case IM_GALLON :
				result /= 3.55163303280844 * 8.0 * 160.0;
				break;
			case US_FLUID_DRAM :
				result /= 3.6966911953125;
				break;
			case US_FLUID_OUNCE :
				result /= 3.6966911953125;
				result /= 8.0;
				break;
			case US_GILL :
				result /= 3.6966911953125;
				result /= 8.0 * 4.0;
				break;
			case US_CUP :
				result /= 3.6966911953125;
				result /= 8.0 * 8.0;
				break;
			case US_PINT :
				result /= 3.6966911953125;
				result /= 8.0 * 16.0;
				break;
			case US_QUART :
				result /= 3.6966911953125;
				result /= 8.0 * 32.0;
				break;
			case US_GALLON :
				result /= 3.6966911953125;
				result /= 8.0 * 128.0;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for toUnit");
		}
		return result;
	}

	public static WeightUnit pickWeightUnit(final double aWeight,
			final WeightUnit aFromWeightUnit,
			final WeightUnit... aUnitCandidates) {
		if (aFromWeightUnit == null) {
			throw new IllegalArgumentException("fromWeightUnit was null");
		}
		if (aUnitCandidates == null) {
			throw new IllegalArgumentException("unitCandidates was null");
		}
		// Mirrors pickVolumeUnit with convertWeight: 0.25 kg with candidates KILOGRAM then GRAM
		// returns GRAM, since 0.25 fails and 250 passes.
		double convertedWeight = 0.0;
		if (aWeight < 0.0) {
			for (final WeightUnit aUnitCandidate : aUnitCandidates) {
				if (aUnitCandidate.equals(aFromWeightUnit)) {
					return aFromWeightUnit;
				}
			}
			return aUnitCandidates[aUnitCandidates.length - 1];
		}
		for (final WeightUnit aUnitCandidate : aUnitCandidates) {
			convertedWeight = convertWeight(aWeight, aFromWeightUnit,
					aUnitCandidate);
			if (convertedWeight >= 1.0) {
				return aUnitCandidate;
			}
		}
		// With 0.0001 kg and the same candidates, the last value is 0.1 g, not below 0.0005, so
		// GRAM is returned rather than the source unit.
		if (convertedWeight < 0.0005) {
			for (final WeightUnit aUnitCandidate : aUnitCandidates) {
				if (aUnitCandidate.equals(aFromWeightUnit)) {
					return aFromWeightUnit;
				}
			}
		}
		return aUnitCandidates[aUnitCandidates.length - 1];
	}

	/**
	 * Note: {@code VOLUME_PERCENT} is converted with the fixed factor
	 * {@code 0.000789} kg.
	 * 
	 * @param aWeight
	 *            to be converted
	 * @param aFromUnit
	 *            unit to convert from
	 * @param aToUnit
	 *            unit to convert to
	 * @return the conversion result
	 */
	public static double convertWeight(final double aWeight,
			final WeightUnit aFromUnit, final WeightUnit aToUnit) {
		if (aFromUnit == null) {
			throw new IllegalArgumentException("fromUnit was null");
		}
		if (aToUnit == null) {
			throw new IllegalArgumentException("toUnit was null");
		}
		if (aFromUnit.equals(aToUnit)) {
			return aWeight;
		}
		// Kilograms are the base; metric units divide by powers of 1000 on the way in and multiply
		// on the way out.
		double result = aWeight;
		switch (aFromUnit) {
			case KILOGRAM :
				break;
			case GRAM :
				result /= 1000.0;
				break;
			case MILLIGRAM :
				result /= 1000000.0;
				break;
			case MICROGRAM :
				result /= 1000000000.0;
				break;
			case VOLUME_PERCENT :
				result *= 0.000789;
				break;
			// Avoirdupois units go through the pound of 0.45359237 kg: an ounce is a sixteenth, a
			// dram a 256th, and a grain a 256th further divided by 27.344, so 16 ounces give
			// exactly 0.45359237 kg.
			case POUND :
				result *= 0.45359237;
				break;
			case OUNCE :
				result /= 16.0;
				result *= 0.45359237;
				break;
			case DRAM :
				result /= 16.0;
				result /= 16.0;
				result *= 0.45359237;
				break;
			case GRAIN :
				result /= 16.0;
				result /= 16.0;
				result /= 27.344;
				result *= 0.45359237;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for fromUnit");
		}
		switch (aToUnit) {
			case KILOGRAM :
				break;
			case GRAM :
				result *= 1000.0;
				break;
			case MILLIGRAM :
				result *= 1000000.0;
				break;
			case MICROGRAM :
				result *= 1000000000.0;
				break;
			case VOLUME_PERCENT :
				result /= 0.000789;
				break;
			case POUND :
				result /= 0.45359237;
				break;
			case OUNCE :
				result /= 0.45359237;
				result *= 16.0;
				break;
			case DRAM :
				result /= 0.45359237;
				result *= 16.0;
				result *= 16.0;
				break;
			// The reverse of the GRAIN input steps, reaching pounds first and then multiplying by
			// 16, 16 and 27.344 in turn.
			case GRAIN :
				result /= 0.45359237;
				result *= 16.0;
				result *= 16;
				result *= 27.344;
				break;
			default :
				throw new IllegalArgumentException("Unknown value for toUnit");
		}
		return result;
	}
}
