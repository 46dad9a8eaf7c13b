package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;

import org.calnenia.android.common.database.IDateNoMillisecondsProvider;
import org.calnenia.android.common.database.IIdProvider;
import org.calnenia.android.common.util.DateNoMilliseconds;

/**
 * A single training session. Unset numeric fields are -1 and the comment defaults to an empty
 * string.
 */
public class Training implements IIdProvider, IDateNoMillisecondsProvider, Serializable {

	private static final long serialVersionUID = 3384431503849659911L;

	/**
	 * The change date starts equal to the training date.
	 */
	public Training() {
		this.date = new DateNoMilliseconds();
		this.changeDate = new DateNoMilliseconds(this.date.getTime());
	}

	/**
	 * Creates a new training given the input values.
	 * 
	 * @param sportId
	 *            the associated sport ID
	 * @param duration
	 *            the duration of the training (higher than zero)
	 * @param individualKcal
	 *            the individual kcal; {@code -1} if not being set
	 * @param distance
	 *            the training distance; default {@code -1}
	 * @param date
	 *            the date at which the training was performed
	 * @param changeDate
	 *            the last change date
	 * @param comment
	 *            the training comment
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code sportId}, {@code duration}, {@code date} or {@code changeDate} are invalid
	 */
	public Training(final long sportId, final int duration, final double individualKcal, final double distance,
			final DateNoMilliseconds date, final DateNoMilliseconds changeDate, final String comment) {
		// Instance initializers run before the rest of this body, so the values passed in replace
		// the -1 defaults.
		super();
		if (sportId <= 0) {
			throw new IllegalArgumentException("sport ID was not positive");
		}
		if (duration <= 0) {
			throw new IllegalArgumentException("duration was not positive");
		}
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		if (changeDate == null) {
			throw new IllegalArgumentException("changeDate was null");
		}
		this.sportId = sportId;
		this.duration = duration;
		this.individualKcal = individualKcal;
		this.distance = distance;
		this.date = date;
		this.changeDate = changeDate;
		// The comment is stored as given, without the trimming that setComment() applies.
		this.comment = comment;
	}

	/**
	 * Creates a training object with the given ID.
	 * 
	 * @param id
	 *            the database ID of this training (not negative)
	 * @param sportId
	 *            the associated sport ID
	 * @param duration
	 *            the duration of the training (higher than zero)
	 * @param individualKcal
	 *            the individual kcal; {@code -1} if not being set
	 * @param distance
	 *            the training distance; default {@code -1}
	 * @param date
	 *            the date at which the training was performed
	 * @param changeDate
	 *            the last change date
	 * @param comment
	 *            the training comment
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code id}, {@code sportId}, {@code duration}, {@code date} or {@code changeDate} are
	 *             invalid
	 */
	public Training(final long id, final long sportId, final int duration, final double individualKcal,
			final double distance, final DateNoMilliseconds date, final DateNoMilliseconds changeDate,
			final String comment) {
		this(sportId, duration, individualKcal, distance, date, changeDate, comment);
		// The ID is checked only after the delegated constructor has validated the other
		// arguments.
		if (id < 0) {
			throw new IllegalArgumentException("id was not non-negative");
		}
		this.id = id;
	}

	/**
	 * Creates a copy of {@code training}.
	 * 
	 * @param training
	 *            the training to copy
	 */
	public Training(final Training training) {
		// The same date objects are shared with the source training. The secondary server status
		// and source are not copied and take their defaults, NONE and UNKNOWN.
		this(training.sportId, training.duration, training.individualKcal, training.distance,
				training.date, training.changeDate, training.comment);
		this.id = training.id;
		this.sport = training.sport;
		this.externalId = training.externalId;
	}

	/**
	 * Gets the last date the training was modified.
	 * 
	 * @return the change date
	 */
	public DateNoMilliseconds getChangeDate() {
		return this.changeDate;
	}

	public String getComment() {
		return this.comment;
	}

	public DateNoMilliseconds getDate() {
		return this.date;
	}

	public double getDistance() {
		return this.distance;
	}

	public int getDuration() {
		return this.duration;
	}

	/**
	 * Gets the external (long) ID. See {@link #setExternalId(long)}.
	 * 
	 * @return the external ID
	 */
	public long getExternalId() {
		return this.externalId;
	}

	public long getId() {
		return this.id;
	}

	public double getIndividualKcal() {
		return this.individualKcal;
	}

	public SecondaryServerSource getSecondaryServerSource() {
		return this.secServerSource;
	}

	public SecondaryServerStatus getSecondaryServerStatus() {
		return this.secServerStatus;
	}

	public Sport getSport() {
		return this.sport;
	}

	public long getSportId() {
		return this.sportId;
	}

	public void setChangeDate(final DateNoMilliseconds changeDate) {
		if (changeDate == null) {
			throw new IllegalArgumentException("changeDate was null");
		}
		this.changeDate = changeDate;
	}

	public void setComment(final String comment) {
		// Trims surrounding whitespace. Null stays null.
		this.comment = (comment == null ? null : comment.trim());
	}

	public void setDate(final DateNoMilliseconds date) {
		if (date == null) {
			throw new IllegalArgumentException("date was null");
		}
		this.date = date;
	}

	public void setDistance(final double distance) {
		this.distance = distance;
	}

	/**
	 * Zero and negative durations both throw.
	 */
	public void setDuration(final int duration) {
		if (duration < 0) {
			throw new IllegalArgumentException("duration was not positive");
		}
		if (duration == 0) {
			throw new IllegalArgumentException("duration was not positive");
		}
		this.duration = duration;
	}

	/**
	 * Sets the external (long) ID.
	 * 
	 * @param externalId
	 *            the external ID
	 */
	public void setExternalId(final long externalId) {
		this.externalId = externalId;
	}

	/**
	 * No validation is done, so -1 or any other value can be set.
	 */
	public void setId(final long id) {
		this.id = id;
	}

	public void setIndividualKcal(final double individualKcal) {
		this.individualKcal = individualKcal;
	}

	public void setSecondaryServerSource(final SecondaryServerSource secServerSource) {
		if (secServerSource == null) {
			throw new IllegalArgumentException("secServerSource was null");
		}
		this.secServerSource = secServerSource;
	}

	public void setSecondaryServerStatus(final SecondaryServerStatus secServerStatus) {
		if (secServerStatus == null) {
			throw new IllegalArgumentException("secServerStatus was null");
		}
		this.secServerStatus = secServerStatus;
	}

	public void setSport(final Sport sport) {
		this.sport = sport;
	}

	public void setSportId(final long sportId) {
		if (sportId <= 0) {
			throw new IllegalArgumentException("Sport ID was not positive");
		}
		this.sportId = sportId;
	}

	private String comment;

	private DateNoMilliseconds changeDate;

	private DateNoMilliseconds date;

	private double distance;

	private int duration;

	private double individualKcal;

	private long externalId;

	private long id;

	private Sport sport;

	private long sportId;

	private SecondaryServerStatus secServerStatus;

	private SecondaryServerSource secServerSource;

	{
		// A value of -1 marks an unset ID, sport ID, duration, individual kcal or distance.
		this.id = -1;
		this.sportId = -1;
		this.duration = -1;
		this.individualKcal = -1;
		this.distance = -1;
		this.comment = "";
		this.secServerStatus = SecondaryServerStatus.NONE;
		this.secServerSource = SecondaryServerSource.UNKNOWN;
	}
}
