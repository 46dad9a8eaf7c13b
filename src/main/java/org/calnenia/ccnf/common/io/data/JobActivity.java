/*
 * Holds one job-activity entry: an activity-rate ID, a calendar date, an optional comment and a
 * mood ID, plus its own ID, which is -1 until assigned. The two-argument constructor and the
 * setters reject a non-positive rate ID and a null date, so the date stays non-null, which
 * toString relies on. toString resolves the rate ID through JobActivityRate to print the rate's
 * name.
 */
package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;
import java.util.Calendar;

import org.calnenia.android.common.database.IDateNoTimeProvider;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.android.common.util.Util;

public class JobActivity implements IIdProvider, IDateNoTimeProvider, Serializable {

	private static final long serialVersionUID = 2384431505729659912L;
	
	/**
	 * Stays -1 until setId is called; setId accepts any value, unlike the rate and date setters.
	 */
	private long id = -1L;

	private DateNoTime date;
	
	private long jobActivityRateId = -1L;

	private String comment;
	
	/**
	 * -1 until set; Moods.getMoodForId maps any negative ID to UNKNOWN.
	 */
	private int moodId = -1;

	public JobActivity() {
		super();
		// Gives the no-argument instance a non-null date, so getDate and toString never see null.
		this.date = new DateNoTime();
	}
	
	public JobActivity(final long jobActivityRateId, final DateNoTime date) {
		super();
		
		if (jobActivityRateId <= 0) {
			throw new IllegalArgumentException("jobActivityRateId was not positive");
		}
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		
		this.jobActivityRateId = jobActivityRateId;
		this.date = date;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return this.comment;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.database.IDateNoTimeProvider#getDate()
	 */
	@Override
	public DateNoTime getDate() {
		return this.date;
	}

	/**
	 * @return the id
	 */
	@Override
	public long getId() {
		return this.id;
	}

	/**
	 * @return the jobActivityRateId
	 */
	public long getJobActivityRateId() {
		return this.jobActivityRateId;
	}

	public int getMoodId() {
		return this.moodId;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(final DateNoTime date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		
		this.date = date;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * @param jobActivityRateId the jobActivityRateId to set
	 */
	public void setJobActivityRateId(final long jobActivityRateId) {
		if (jobActivityRateId < 1L) {
			throw new IllegalArgumentException("jobActivityRateId was not positive");
		}
		
		this.jobActivityRateId = jobActivityRateId;
	}

	public void setMoodId(final int moodId) {
		this.moodId = moodId;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(70);
		
		// The lookup returns null for an ID with no matching rate, including the -1 default, so
		// the raw ID is printed instead, e.g. "jobActivityRateId: -1"; a known ID such as 9991
		// prints SITTING.
		final JobActivityRate rate = JobActivityRate.getJobActivityRateForId(this.jobActivityRateId);
		if (rate == null) {
			sb.append("jobActivityRateId: "); //$NON-NLS-1$
			sb.append(this.jobActivityRateId);
		} else {
			sb.append(rate.name());
		}
		
		final Calendar cal = Calendar.getInstance();
		cal.setTime(this.date.toDate());

		sb.append(", date: "); //$NON-NLS-1$
		sb.append(cal.get(Calendar.DAY_OF_MONTH));
		sb.append('.');
		// Calendar months are zero-based, so January (0) prints as 1, giving day.month.year.
		sb.append(cal.get(Calendar.MONTH) + 1);
		sb.append('.');
		sb.append(cal.get(Calendar.YEAR));

		sb.append(", ID: "); //$NON-NLS-1$
		sb.append(this.id);

		sb.append(", moodId: "); //$NON-NLS-1$
		sb.append(this.moodId);

		// A null or empty comment adds nothing, not even the label.
		if (!Util.isNullOrEmpty(this.comment)) {
			sb.append(", comment: "); //$NON-NLS-1$
			sb.append(this.comment);
		}
		
		return sb.toString();
	}
}
