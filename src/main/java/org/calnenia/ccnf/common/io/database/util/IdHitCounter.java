package org.calnenia.ccnf.common.io.database.util;

/**
 * Hit counter for an object id.
 *
 */
public class IdHitCounter implements Comparable<IdHitCounter> {

	private final long objectId;
	private int wordIndex;
	private int counter;
	
	/**
	 * Counter and word index are part of equality and hash. After increment or updateWordIndex, an
	 * instance already stored in a hashed collection no longer matches its bucket.
	 */
	@Override
	public boolean equals(final Object inObject) {
		if (this == inObject) {
			return true;
		}
		if (null == inObject) {
			return false;
		}
		if (this.getClass() != inObject.getClass()) {
			return false;
		}
		final IdHitCounter tmpOther = (IdHitCounter) inObject;
		return (this.counter == tmpOther.counter) && (this.wordIndex == tmpOther.wordIndex)
		&& (this.objectId == tmpOther.objectId);
	}
	
	/**
	 * @return the object id
	 */
	public long getObjectId() {
		return this.objectId;
	}

	@SuppressWarnings("boxing")
	@Override
	public int hashCode() {
		return ((((Long.valueOf(this.objectId).hashCode() + 31) * 31) + (this.wordIndex * 17)) * 31) + this.counter;
	}
	
	/**
	 * Increments the hit counter.
	 */
	public void increment() {
		++this.counter;
	}
	
	/**
	 * Updates the word index.
	 * @param inNewWordIndex the new word index
	 */
	public void updateWordIndex(final int inNewWordIndex) {
		// The index only ever decreases, keeping the earliest word position that hit this object.
		if (inNewWordIndex < this.wordIndex) {
			this.wordIndex = inNewWordIndex;
		}
	}
	
	@SuppressWarnings("boxing")
	@Override
	public int compareTo(final IdHitCounter inIdHitCounter) {
		int result;
		if (this.counter != inIdHitCounter.counter) {
			result = inIdHitCounter.counter - this.counter;
		} else if (this.wordIndex != inIdHitCounter.wordIndex) {
			result = this.wordIndex - inIdHitCounter.wordIndex;
		} else {
			final long tmpDiff = this.objectId - inIdHitCounter.objectId;
			if (tmpDiff == 0) {
				result = 0;
			} else if (tmpDiff > 0) {
				result = 1;
			} else {
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * The constructor.
	 * @param inId id of the object
	 * @param inWordIndex index of the word that was hit
	 */
	public IdHitCounter(final long inId, final int inWordIndex) {
		this.objectId = inId;
		this.wordIndex = inWordIndex;
		// Created on the first hit, so counting starts at 1.
		this.counter = 1;
	}
	
}
