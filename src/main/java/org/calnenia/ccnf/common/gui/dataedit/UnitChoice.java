/*
 * Spinner item for the recipe unit that holds a weight unit, a volume unit, or neither, in which
 * case it stands for portions. The constructors reject a null context or unit, so at most one unit
 * is ever set. Equality and the hash code look only at the units, never at the context. toString
 * needs the context only to fetch the localized portions label.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.content.Context;

import java.util.Objects;

import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.VolumeUnit;
import org.calnenia.ccnf.common.io.data.WeightUnit;

/**
 * Selectable unit: a weight unit, a volume unit or, if neither is set, portions.
 */
class UnitChoice {
	
	/* Member variables */
	
	private final Context context;
	private final WeightUnit weightUnit;
	private final VolumeUnit volumeUnit;
	
	/* Constructors */

	/**
	 * Constructor.
	 * @param context context
	 */
	UnitChoice(final Context context) {
		super();
		// A context is required even here because toString reads the portions label from it.
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		this.context = context;
		this.weightUnit = null;
		this.volumeUnit = null;
	}

	/**
	 * Constructor, a volume unit is not required.
	 * @param context context
	 * @param weightUnit weightUnit
	 */
	UnitChoice(final Context context, final WeightUnit weightUnit) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (weightUnit == null) {
			throw new IllegalArgumentException("weightUnit was null");
		}
		this.context = context;
		this.weightUnit = weightUnit;
		this.volumeUnit = null;
	}

	/**
	 * Constructor, a weight unit is not required.
	 * @param context context
	 * @param volumeUnit volumeUnit
	 */
	UnitChoice(final Context context, final VolumeUnit volumeUnit) {
		super();
		if (context == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (volumeUnit == null) {
			throw new IllegalArgumentException("volumeUnit was null");
		}
		this.context = context;
		this.weightUnit = null;
		this.volumeUnit = volumeUnit;
	}
	
	/* Bean access */
	
	public VolumeUnit getVolumeUnit() {
		return this.volumeUnit;
	}

	public WeightUnit getWeightUnit() {
		return this.weightUnit;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final UnitChoice other = (UnitChoice) obj;
		// Two portions choices are equal because both units are null on each side, even when their
		// contexts differ.
		final boolean weightUnitMatch = Objects.equals(weightUnit, other.weightUnit);
		final boolean volumeUnitMatch = Objects.equals(volumeUnit, other.volumeUnit);
		return weightUnitMatch && volumeUnitMatch;
	}

	@Override
	public int hashCode() {
		// Hashing the single set unit, or returning 0 for portions, agrees with equals because no
		// instance holds both units.
		if (weightUnit != null) {
			return weightUnit.hashCode();
		}
		if (volumeUnit != null) {
			return volumeUnit.hashCode();
		}
		return 0;
	}

	@Override
	public String toString() {
		// Weight and volume units show their own text; only the portions choice uses the string
		// resource.
		if (weightUnit != null) {
			return weightUnit.toString();
		}
		if (volumeUnit != null) {
			return volumeUnit.toString();
		}
		return context.getString(R.string.add_recipe_portions);
	}
}
