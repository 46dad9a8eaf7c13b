package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.util.DateNoTime;

/**
 * A day summary covering several days, counted from the start date.
 */
public class StatisticsSummary extends DaySummary {

	public int getDays() {
		return this.days;
	}

	public DateNoTime getStartDate() {
		return this.startDate;
	}

	/**
	 * Returns a copy of this {@link StatisticsSummary} object with all values normalized by the
	 * number of days (for multi-day values).
	 * 
	 * @return a normalized copy, or this object if the statistics summary is already normalized
	 */
	public StatisticsSummary normalizeValues() {
		// Zero or one day returns this same instance, not a copy. Changes to the result then also
		// change this object.
		if (this.days < 2) {
			return this; // optimization
		}
		final StatisticsSummary result = new StatisticsSummary();
		result.setDays(this.days);
		result.setDate(getDate());
		result.setStartDate(getStartDate());
		result.setWwPoints(getWwPoints() / this.days);
		// The alkali/acid value is copied without dividing. The glyx value is not copied at all.
		result.setValue(DaySummaryValueIndices.INDEX_ALKALI_ACID, getValue(DaySummaryValueIndices.INDEX_ALKALI_ACID));
		for (final DaySummaryValueIndices index : DaySummaryValueIndices.values()) {
			if (!DaySummaryValueIndices.INDEX_ALKALI_ACID.equals(index)
					&& !DaySummaryValueIndices.INDEX_GLYX.equals(index)) {
				final double value = getValue(index);
				// A negative value marks an unset value, so it stays -1 rather than being divided.
				// For example, 140 over 7 days gives 20, and -1 stays -1.
				if (value < 0) {
					result.setValue(index, -1.0);
				} else {
					result.setValue(index, value / this.days);
				}
			}
		}
		return result;
	}

	public void setDays(final int days) {
		if (days < 0) {
			throw new IllegalArgumentException("days was invalid");
		}
		this.days = days;
	}

	public void setStartDate(final DateNoTime startDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.startDate = startDate;
	}

	private int days;

	private DateNoTime startDate = new DateNoTime();
}
