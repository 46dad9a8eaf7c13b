/*
 * Holds one sport record: category ids, calorie rate, MET value, names and flags, with value-based
 * equals and hashCode. A record is editable only while its id exceeds 100000. Most setters call
 * ensureIsEditable first and throw otherwise, but the deleted flag, the distance display flag and
 * the accent-free name can always change. New instances start with id 100002, so they stay
 * editable until setId(id, true) assigns a lower id, after which the guarded setters refuse
 * changes.
 */
package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;

import org.calnenia.android.common.database.IIdProvider;

public class Sport implements IIdProvider, INameProvider, Serializable {

	private static final long serialVersionUID = -5345215482746822883L;

	/**
	 * Compares every field except nameNoAccent, so two sports that differ only there are equal.
	 * Doubles are compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ. This
	 * matches how hashCode hashes the same doubles.
	 */
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (!(other instanceof Sport)) {
			return false;
		}
		final Sport that = (Sport) other;
		if (this.categoryId != that.categoryId) {
			return false;
		}
		if (this.categoryId2 != that.categoryId2) {
			return false;
		}
		if (this.categoryId3 != that.categoryId3) {
			return false;
		}
		if (this.categoryId4 != that.categoryId4) {
			return false;
		}
		if (this.id != that.id) {
			return false;
		}
		if (Double.doubleToLongBits(this.kcalPerHour) != Double.doubleToLongBits(that.kcalPerHour)) {
			return false;
		}
		if (Double.doubleToLongBits(this.met) != Double.doubleToLongBits(that.met)) {
			return false;
		}
		if (this.name == null) {
			if (that.name != null) {
				return false;
			}
		} else if (!this.name.equals(that.name)) {
			return false;
		}
		if (this.desc == null) {
			if (that.desc != null) {
				return false;
			}
		} else if (!this.desc.equals(that.desc)) {
			return false;
		}
		if (this.displayTrainingDistance != that.displayTrainingDistance) {
			return false;
		}
		if (this.isDeleted != that.isDeleted) {
			return false;
		}
		return true;
	}

	public long getCategoryId() {
		return this.categoryId;
	}

	public long getCategoryId2() {
		return this.categoryId2;
	}

	public long getCategoryId3() {
		return this.categoryId3;
	}

	public long getCategoryId4() {
		return this.categoryId4;
	}

	public String getDescription() {
		return this.desc;
	}

	public long getId() {
		return this.id;
	}

	public double getKcalPerHour() {
		return this.kcalPerHour;
	}

	public double getMet() {
		return this.met;
	}

	public String getName() {
		return this.name;
	}

	public String getNameNoAccent() {
		return this.nameNoAccent;
	}

	/**
	 * Uses the same fields as equals and leaves out nameNoAccent, so equal sports give equal
	 * hashes.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Long.valueOf(this.categoryId).hashCode();
		result = prime * result + Long.valueOf(this.categoryId2).hashCode();
		result = prime * result + Long.valueOf(this.categoryId3).hashCode();
		result = prime * result + Long.valueOf(this.categoryId4).hashCode();
		result = prime * result + Long.valueOf(this.id).hashCode();
		result = prime * result + Double.valueOf(this.kcalPerHour).hashCode();
		result = prime * result + Double.valueOf(this.met).hashCode();
		result = prime * result + (this.name == null ? 0 : this.name.hashCode());
		result = prime * result + (this.desc == null ? 0 : this.desc.hashCode());
		result = prime * result + (this.displayTrainingDistance ? 1 : 0);
		result = prime * result + (this.isDeleted ? 1 : 0);
		return result;
	}

	public boolean isDeleted() {
		return this.isDeleted;
	}

	public boolean isDisplayTrainingDistance() {
		return this.displayTrainingDistance;
	}

	/**
	 * Ids up to 100000 are read-only: 100000 is not editable, 100001 is.
	 */
	public boolean isEditable() {
		return (this.id > 100000L);
	}

	public void setCategoryId(final long categoryId) {
		ensureIsEditable();
		this.categoryId = categoryId;
	}

	public void setCategoryId2(final long categoryId2) {
		ensureIsEditable();
		this.categoryId2 = categoryId2;
	}

	public void setCategoryId3(final long categoryId3) {
		ensureIsEditable();
		this.categoryId3 = categoryId3;
	}

	public void setCategoryId4(final long categoryId4) {
		ensureIsEditable();
		this.categoryId4 = categoryId4;
	}

	/**
	 * Not guarded by ensureIsEditable, so a read-only sport can still be marked deleted.
	 */
	public void setDeleted(final boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setDescription(final String desc) {
		ensureIsEditable();
		this.desc = desc;
	}

	/**
	 * Sets whether to display the training distance (default {@code false}).
	 * 
	 * @param displayTrainingDistance
	 *            whether to display the training distance
	 */
	public void setDisplayTrainingDistance(final boolean displayTrainingDistance) {
		this.displayTrainingDistance = displayTrainingDistance;
	}

	/**
	 * With changeEditableFlag true the editable check is skipped, so any non-negative id can be
	 * set, including one of 100000 or less that makes the sport read-only. With false, the check
	 * runs against the current id before the new one is applied: a sport with id 42 throws even
	 * when asked to move to 500. Zero is accepted.
	 */
	public void setId(final long id, final boolean changeEditableFlag) {
		if (!changeEditableFlag) {
			ensureIsEditable();
		}
		if (id < 0) {
			throw new IllegalArgumentException("id is not positive");
		}
		this.id = id;
	}

	public void setKcalPerHour(final double kcalPerHour) {
		ensureIsEditable();
		this.kcalPerHour = kcalPerHour;
	}

	public void setMet(final double met) {
		ensureIsEditable();
		this.met = met;
	}

	/**
	 * The editable check comes first, so a read-only sport throws for that reason even when name
	 * is null.
	 */
	public void setName(final String name) {
		ensureIsEditable();
		if (name == null) {
			throw new IllegalArgumentException("name was null");
		}
		this.name = name;
	}

	public void setNameNoAccent(final String nameNoAccent) {
		this.nameNoAccent = nameNoAccent;
	}

	private void ensureIsEditable() {
		if (!isEditable()) {
			throw new IllegalArgumentException("Sport " + this.id + " is not editable.");
		}
	}

	private long categoryId;

	private long categoryId2;

	private long categoryId3;

	private long categoryId4;

	private String desc;

	/**
	 * Above 100000, so a freshly created sport passes ensureIsEditable.
	 */
	private long id = 100002L;

	private double kcalPerHour;

	private double met;

	private String name;

	/** Name without accents. */
	private String nameNoAccent;

	private boolean isDeleted;

	private boolean displayTrainingDistance;

	{
		// Runs before any constructor body. categoryId stays 0, while the other three category
		// ids, met and kcalPerHour start at -1, and name starts as an empty string rather than
		// null.
		this.categoryId2 = -1;
		this.categoryId3 = -1;
		this.categoryId4 = -1;
		this.name = "";
		this.met = -1;
		this.kcalPerHour = -1;
	}
}
