/*
 * A per-day summary whose numbers live in a sparse array keyed by DaySummaryValueIndices, plus a
 * separate points total clamped at 0. Missing entries read as -1.0. Negative writes remove the
 * entry, except for the alkali/acid and GLYX indices, which may hold any value. isEmpty reports
 * whether points or any other value is above zero.
 */
package org.calnenia.ccnf.common.io.data;

import android.util.SparseArray;

import org.calnenia.android.common.database.IDateNoTimeProvider;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.SerializableSparseArray;

public class DaySummary implements IIdProvider, IDateNoTimeProvider {
	
	private DateNoTime date;
	private long id;
	/**
	 * Keyed by each index's getIndex(); created as a SerializableSparseArray and never replaced.
	 */
	private final SparseArray<Double> values;
	private double wwPoints;

	public DaySummary() {
		super();
		this.date = new DateNoTime();
		this.values = new SerializableSparseArray<Double>();
	}
	
	@Override
	public DateNoTime getDate() {
		return this.date;
	}
	
	@Override
	public long getId() {
		return this.id;
	}
	
	/**
	 * Returns -1.0 for an absent entry, so a stored -1.0 for alkali/acid or GLYX reads the same as
	 * no entry.
	 */
	public double getValue(final DaySummaryValueIndices index) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		final Double v = this.values.get(index.getIndex());
		if (v == null) {
			return -1.0d;
		}
		return v.doubleValue();
	}
	
	public double getWwPoints() {
		return this.wwPoints;
	}

	/**
	 * @return <code>true</code> when this summary does not contain any interesting data at all (i.e. all values are zero)
	 */
	public boolean isEmpty() {
		if (this.wwPoints > 0.0d) {
			return false;
		}
		
		// Alkali/acid and GLYX are skipped, so a day with only those set, for example alkali/acid
		// at -2, still counts as empty.
		for (final DaySummaryValueIndices valueIndex : DaySummaryValueIndices.values()) {
			if (DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(valueIndex)
					|| DaySummaryValueIndices.INDEX_GLYX.equals(valueIndex)) {
				continue;
			}
			final Double value = this.values.get(valueIndex.getIndex());
			if ((value != null) && (value > 0.0d)) {
				return false;
			}
		}
		return true;
	}

	public void setDate(final DateNoTime date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.date = date;
	}
	
	public void setId(final long id) {
		if (id < 0) {
			throw new IllegalArgumentException("id is negative");
		}
		this.id = id;
	}
	
	/**
	 * Example: a negative value for an ordinary index removes its entry, and getValue then returns
	 * -1.0. A negative value for alkali/acid or GLYX is stored. NaN fails v >= 0.0 and is removed
	 * for ordinary indices.
	 */
	public void setValue(final DaySummaryValueIndices index, final double v) {
		if (index == null) {
			throw new IllegalArgumentException("index was null");
		}
		if ((v >= 0.0d) || DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(index) || DaySummaryValueIndices.INDEX_GLYX.equals(index)) {
			this.values.put(index.getIndex(), v);
		} else {
			this.values.remove(index.getIndex());
		}
	}

	public void setWwPoints(final double wwPoints) {
		// Negative input is clamped, so -2 becomes 0.0.
		this.wwPoints = Math.max(wwPoints, 0.0d);
	}
}
