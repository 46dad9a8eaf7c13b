/*
 * Describes one portion size of a food: a factor, a weight or volume, and a unit that is either a
 * predefined constant or, when that constant is UNDEFINED, a free-text custom unit. Setters reject
 * out-of-range values, and equals and hashCode cover every field, so portions can be compared and
 * used as hash keys.
 */
package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;
import java.util.Objects;

import org.calnenia.android.common.database.IIdProvider;

public class Portion implements IIdProvider, Serializable {

	private static final long serialVersionUID = 8351503845766822884L;
	private long id;
	private long foodId = -1L;
	private double portionFactor;
	private String customUnit;
	/**
	 * Defaults to UNDEFINED rather than null, and the setter rejects null, so hashCode and
	 * toString can dereference it.
	 */
	private PredefinedPortionUnit predefinedPortionUnit = PredefinedPortionUnit.UNDEFINED;
	private double weightOrVolume;
	private boolean isReadOnly;
	private long externalId = -1L;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		
		// Exact class match, so a Portion never equals an instance of a subclass.
		if (getClass() != o.getClass()) {
			return false;
		}
		
		final Portion p = (Portion) o;
		
		return this.id == p.id
				&& this.foodId == p.foodId
				&& this.portionFactor == p.portionFactor
				&& this.weightOrVolume == p.weightOrVolume
				&& this.externalId == p.externalId
				&& Objects.equals(this.customUnit, p.customUnit)
				&& Objects.equals(this.predefinedPortionUnit, p.predefinedPortionUnit)
				&& this.isReadOnly == p.isReadOnly;
	}

	public String getCustomUnit() {
		return this.customUnit;
	}

	public long getExternalId() {
		return this.externalId;
	}

	public long getFoodId() {
		return this.foodId;
	}

	@Override
	public long getId() {
		return this.id;
	}

	public double getPortionFactor() {
		return this.portionFactor;
	}

	public PredefinedPortionUnit getPredefinedPortionUnit() {
		return this.predefinedPortionUnit;
	}

	public double getWeightOrVolume() {
		return this.weightOrVolume;
	}

	@Override
	public int hashCode() {
		// Sums per-field contributions; each comes from a field compared in equals, so equal
		// portions hash equally. Doubles are scaled and truncated, e.g. a factor of 1.5 adds (int)
		// 55.5 = 55, and the long sums are narrowed to int.
		int hash = (int) (this.id + this.foodId) +
				((this.customUnit == null) ? 0 : this.customUnit.hashCode()) +
				this.predefinedPortionUnit.hashCode() +
				(int) (this.portionFactor * 37) +
				(int) (this.weightOrVolume * 769) +
				(int) (this.externalId * 7); 
		// Adds one for read-only portions so they hash differently from otherwise identical
		// writable ones.
		if (this.isReadOnly) {
			hash++;
		}
		return hash;
	}

	public boolean isReadOnly() {
		return this.isReadOnly;
	}

	public void setCustomUnit(String customUnit) {
		this.customUnit = customUnit;
	}

	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}

	public void setFoodId(long foodId) {
		// Zero is accepted as a food ID; only negatives are refused.
		if (foodId < 0L) {
			throw new IllegalArgumentException("foodId is not positive");
		}
		this.foodId = foodId;
	}

	public void setId(long id) {
		if (id < 0L) {
			throw new IllegalArgumentException("id is not non-negative");
		}
		this.id = id;
	}

	public void setPortionFactor(double portionFactor) {
		// Zero and negative factors are both refused.
		if (portionFactor <= 0.0) {
			throw new IllegalArgumentException("portionFactor is not positive");
		}
		this.portionFactor = portionFactor;
	}

	public void setPredefinedPortionUnit(PredefinedPortionUnit predefinedPortionUnit) {
		if (predefinedPortionUnit == null) {
			throw new IllegalArgumentException("predefinedPortionUnit was null");
		}
		this.predefinedPortionUnit = predefinedPortionUnit;
	}

	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public void setWeightOrVolume(double weightOrVolume) {
		if (weightOrVolume <= 0.0) {
			// Zero is refused here as well as negative amounts.
			throw new IllegalArgumentException("weightOrVolume is negative");
		}
		this.weightOrVolume = weightOrVolume;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(90);
		sb.append("Portion ID = ");
		sb.append(this.id);
		sb.append(", food ID = ");
		sb.append(this.foodId);
		sb.append(", factor = ");
		sb.append(this.portionFactor);
		sb.append(", unit = ");
		
		// With no predefined unit the custom unit text is shown, which prints null if none was
		// set.
		if (PredefinedPortionUnit.UNDEFINED.equals(this.predefinedPortionUnit)) {
			sb.append(this.customUnit);
		} else {
			sb.append(this.predefinedPortionUnit.toString());
		}
		
		sb.append(", weight/volume = ");
		sb.append(this.weightOrVolume);
		sb.append(", R/O = ");
		sb.append(this.isReadOnly);
		sb.append(", extId = ");
		sb.append(this.externalId);
		
		return sb.toString();
	}
}
