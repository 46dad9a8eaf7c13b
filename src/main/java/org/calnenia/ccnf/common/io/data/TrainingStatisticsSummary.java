package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.util.DateNoTime;

/**
 * Training totals over a date range. All amounts are non-negative, as enforced by the setters.
 */
public class TrainingStatisticsSummary {

	public int getDays() {
		return this.days;
	}

	public double getDistance() {
		return this.distance;
	}

	public int getDuration() {
		return this.duration;
	}

	public DateNoTime getEndDate() {
		return this.endDate;
	}

	public double getEnergy() {
		return this.energy;
	}

	public double getGarmeRaEnergy() {
		return this.garmeRaEnergy;
	}

	public DateNoTime getStartDate() {
		return this.startDate;
	}

	/**
	 * Empty means no energy, Google Health energy, duration or distance above zero. The dates and
	 * day count are ignored.
	 */
	public boolean isEmpty() {
		if (this.energy > 0) {
			return false;
		}
		if (this.garmeRaEnergy > 0) {
			return false;
		}
		if (this.duration > 0) {
			return false;
		}
		if (this.distance > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a copy of this {@link TrainingStatisticsSummary} object with all values normalized by the
	 * number of days (for multi-day values).
	 * 
	 * @return a normalized copy, or this object if the statistics summary is already normalized
	 */
	public TrainingStatisticsSummary normalizeValues() {
		// Uses the stored day count. Zero or one day returns this same instance.
		return normalizeValues(this.days);
	}

	/**
	 * Returns a copy of this {@link TrainingStatisticsSummary} object with all values normalized by the
	 * given number of days (for multi-day values).
	 * 
	 * @param days
	 *            the number of days to be used for normalizing
	 * 
	 * @return a normalized copy, or this object if {@code days} is less than two
	 */
	public TrainingStatisticsSummary normalizeValues(final int days) {
		// Zero or one day returns this same instance, not a copy, so mutations show in both.
		// Negative days also return this.
		if (days < 2) {
			return this; // optimization
		}
		final TrainingStatisticsSummary result = new TrainingStatisticsSummary();
		// The result records the given day count, which may differ from this.days.
		result.setDays(days);
		result.setStartDate(getStartDate());
		result.setEndDate(getEndDate());
		result.setEnergy(getEnergy() / days);
		result.setGarmeRaEnergy(getGarmeRaEnergy() / days);
		// Duration is an int, so the division truncates. For example, 100 minutes over 7 days
		// gives 14, not 14.29.
		result.setDuration(getDuration() / days);
		// Distance and the energies are doubles and keep fractions. For example, 10.0 over 4 days
		// gives 2.5.
		result.setDistance(getDistance() / days);
		return result;
	}

	public void setDays(final int days) {
		if (days < 0) {
			throw new IllegalArgumentException("days was invalid");
		}
		this.days = days;
	}

	public void setDistance(final double distance) {
		if (distance < 0) {
			throw new IllegalArgumentException("distance was negative");
		}
		this.distance = distance;
	}

	public void setDuration(final int duration) {
		if (duration < 0) {
			throw new IllegalArgumentException("duration was negative");
		}
		this.duration = duration;
	}

	public void setEndDate(final DateNoTime endDate) {
		if (endDate == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.endDate = endDate;
	}

	public void setEnergy(final double energy) {
		if (energy < 0) {
			throw new IllegalArgumentException("energy was negative");
		}
		this.energy = energy;
	}

	public void setGarmeRaEnergy(final double energy) {
		if (energy < 0) {
			throw new IllegalArgumentException("energy was negative");
		}
		this.garmeRaEnergy = energy;
	}

	public void setStartDate(final DateNoTime startDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.startDate = startDate;
	}

	private int days;

	private double energy;

	private double garmeRaEnergy;

	private int duration;

	private double distance;

	private DateNoTime startDate = new DateNoTime();

	private DateNoTime endDate = new DateNoTime();
}
