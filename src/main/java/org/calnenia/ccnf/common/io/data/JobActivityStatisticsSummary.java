package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.util.DateNoTime;

/**
 * Energy total over a date range, together with the number of days it covers.
 */
public class JobActivityStatisticsSummary {
	
	private DateNoTime startDate;
	
	private DateNoTime endDate;
	
	private double energy;
	
	private int days;
	
	public JobActivityStatisticsSummary() {
		super();
		this.startDate = new DateNoTime();
		this.endDate = new DateNoTime();
	}

	/**
	 * Normalizes to the summary's own day count. With 0 or 1 days, this instance itself is
	 * returned.
	 */
	public JobActivityStatisticsSummary normalizeValues() {
		return normalizeValues(this.days);
	}
	
	/**
	 * Returns new instance of JobActivityStatisticsSummary with values normalized to passed days. If passed number of days is smaller or equal {@code 1}, this
	 * method can simply return {@code this}.
	 * 
	 * @param daysCount number of days to normalize to
	 * @return new instance of JobActivityStatisticsSummary normalized to passed number of days
	 */
	public JobActivityStatisticsSummary normalizeValues(final int daysCount) {
		// Returns this instance, not a copy, so later changes to the result also change the
		// original.
		if (daysCount < 2) {
			return this;
		}
		
		final JobActivityStatisticsSummary ret = new JobActivityStatisticsSummary();
		ret.setDays(daysCount);
		// The new summary shares the same DateNoTime objects as this one.
		ret.setStartDate(this.getStartDate());
		ret.setEndDate(this.getEndDate());
		// Per-day average, e.g. an energy of 700.0 over 7 days gives 100.0.
		ret.setEnergy(this.getEnergy() / daysCount);
		return ret;
	}
	
	/**
	 * @return the days
	 */
	public int getDays() {
		return this.days;
	}

	/**
	 * @return the endDate
	 */
	public DateNoTime getEndDate() {
		return this.endDate;
	}

	/**
	 * @return the energy
	 */
	public double getEnergy() {
		return this.energy;
	}

	/**
	 * @return the startDate
	 */
	public DateNoTime getStartDate() {
		return this.startDate;
	}

	/**
	 * setEnergy rejects negative values, so in practice this is true only when the energy is 0.
	 */
	public boolean isEmpty() {
		return this.energy <= 0.0;
	}

	/**
	 * @param days the days to set
	 */
	public void setDays(final int days) {
		// Zero days is accepted.
		if (days < 0) {
			throw new IllegalArgumentException("days was invalid");
		}
		
		this.days = days;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(final DateNoTime endDate) {
		if (endDate == null) {
			throw new IllegalArgumentException("date was null");
		}
		
		this.endDate = endDate;
	}

	/**
	 * @param energy the energy to set
	 */
	public void setEnergy(final double energy) {
		if (energy < 0.0) {
			throw new IllegalArgumentException("energy was negative");
		}
		
		this.energy = energy;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(final DateNoTime startDate) {
		if (startDate == null) {
			throw new IllegalArgumentException("date was null");
		}
		
		this.startDate = startDate;
	}
}
