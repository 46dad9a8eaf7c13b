/*
 * Immutable record of an id, a virtual-food flag, a use counter and a change date in milliseconds,
 * ordered for a recently-used list. compareTo ranks higher counters first, then newer change dates
 * by whole second, then real foods before virtual ones, then higher ids. equals and hashCode use
 * all four fields at full precision.
 */
package org.calnenia.ccnf.common.io.database.util;

public class RecentlyUsedObject implements Comparable<RecentlyUsedObject> {
	
	private final long id;
	private final boolean isVirtualFood;
	private final int counter;
	private final long changeDate;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded by XOR of its high and low 32 bits, as Long.hashCode does.
		result = (prime * result) + (int) (this.changeDate ^ (this.changeDate >>> 32));
		result = (prime * result) + this.counter;
		result = (prime * result) + (int) (this.id ^ (this.id >>> 32));
		// The flag adds 1 or 2 at the end, without a multiply.
		result = result + (this.isVirtualFood ? 1 : 2);
		return result;
	}

	@Override
	public boolean equals(final Object inObject) {
		if (this == inObject) {
			return true;
		}
		if (inObject == null) {
			return false;
		}
		if (!(inObject instanceof RecentlyUsedObject)) {
			return false;
		}
		final RecentlyUsedObject other = (RecentlyUsedObject) inObject;
		if (this.changeDate != other.changeDate) {
			return false;
		}
		if (this.counter != other.counter) {
			return false;
		}
		if (this.id != other.id) {
			return false;
		}
		if (this.isVirtualFood != other.isVirtualFood) {
			return false;
		}
		return true;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * @return the isVirtualFood
	 */
	public boolean isVirtualFood() {
		return this.isVirtualFood;
	}

	@Override
	public int compareTo(final RecentlyUsedObject inRecentlyUsedObject) {
		int result;
		// Identity gives 0 before any field is compared.
		if (this == inRecentlyUsedObject) {
			result = 0;
		} else if (this.counter != inRecentlyUsedObject.counter) { // counter: high to low
			// Counters 7 and 3 give -4 for the 7 entry, so it sorts first.
			result = inRecentlyUsedObject.counter - this.counter;
		} else {
			// Change dates are compared in whole seconds. For example, 1200 and 1900 ms fall in the same second, so
			// the virtual-food and id tie-breakers decide.
			final int tmpChangeDateDiffInSeconds = Long.compare(inRecentlyUsedObject.changeDate / 1000, this.changeDate / 1000);
			if (tmpChangeDateDiffInSeconds != 0) { // change date: new to old
				result = tmpChangeDateDiffInSeconds;
			} else if (this.isVirtualFood != inRecentlyUsedObject.isVirtualFood) {
				if (this.isVirtualFood) { // virtual foods after real foods
					result = 1;
				} else {
					result = -1;
				}
			} else { // id: high to low
				// Ids 12 and 9 give -3 for the 12 entry, which places it first; the long
				// difference is narrowed to int.
				final int tmpIdDiff = (int) (inRecentlyUsedObject.id - this.id);
				if (tmpIdDiff != 0) {
					result = tmpIdDiff;
				} else {
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Values are stored without checks, and the change date must be in milliseconds for the
	 * per-second comparison to hold.
	 */
	public RecentlyUsedObject(final long inId, final boolean inIsVirtualFood, final int inCounter, final long inChangeDate) {
		super();
		this.id = inId;
		this.isVirtualFood = inIsVirtualFood;
		this.counter = inCounter;
		this.changeDate = inChangeDate;
	}
	
}
