/*
 * Wraps a named object with a score and an id for ranking. compareTo orders by score from high to
 * low, then by lower-cased name in the display locale, then by id ascending. equals and hashCode
 * use all three fields, and the constructor rejects a null object, which compareTo needs in order
 * to read names.
 */
package org.calnenia.ccnf.common.io.database.util;

import java.util.Locale;

import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.INameProvider;

public class ObjectWithScore<T extends INameProvider> implements Comparable<ObjectWithScore<T>> {
	
	private final int score;
	private final T object;
	private final long id;
	
	@Override
	public int hashCode() {
		final int prime = 37;
		int result = 1;
		result = (prime * result) + (this.object == null ? 0 : this.object.hashCode());
		result = (prime * result) + this.score;
		// Only the low 32 bits of the id enter the hash.
		result = (prime * result) + (int) this.id;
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
		// Matching the raw type accepts any type argument, so equality rests on the wrapped
		// objects' equals.
		if (!(inObject instanceof ObjectWithScore)) {
			return false;
		}
		final ObjectWithScore<?> other = (ObjectWithScore<?>) inObject;
		if (this.score != other.score) {
			return false;
		}
		if (this.id != other.id) {
			return false;
		}
		if (this.object == null) {
			if (other.object != null) {
				return false;
			}
		} else if (!this.object.equals(other.object)) {
			return false;
		}
		return true;
	}
	
	/**
	 * @return the object
	 */
	public T getObject() {
		return this.object;
	}
	
	/**
	 * @return the score
	 */
	public int getScore() {
		return this.score;
	}

	@Override
	public int compareTo(final ObjectWithScore<T> inObjectWithScore) {
		int result;
		if (this == inObjectWithScore) {
			result = 0;
		} else {
			// Subtracting this score from the other puts higher scores first: 80 against 50 gives
			// -30, so the 80 entry sorts earlier.
			final int tmpScoreDiff = inObjectWithScore.score - this.score;
			if (tmpScoreDiff != 0) {
				// higher score?
				result = tmpScoreDiff;
			} else {
				// Lower-casing with the device's display locale makes the name order depend on
				// that locale; 'apple' and 'Banana' compare as 'apple' and 'banana'.
				final Locale tmpLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
				// compare names
				final String tmpName1Loc = this.object.getName().toLowerCase(tmpLocale);
				final String tmpName2Loc = inObjectWithScore.object.getName().toLowerCase(tmpLocale);
				final int tmpNameDiff = tmpName1Loc.compareTo(tmpName2Loc);
				if (tmpNameDiff != 0) {
					result = tmpNameDiff;
				} else {
					// When score and name are the same, ids decide in ascending order, with the
					// long difference narrowed to int.
					result = (int) (this.id - inObjectWithScore.id);
				}
			}
		}
		return result;
	}

	/**
	 * The constructor.
	 * @param inScore the score
	 * @param inObject the object
	 * @param inId the object id
	 */
	public ObjectWithScore(final int inScore, final T inObject, final long inId) {
		super();
		if (null == inObject) {
			throw new IllegalArgumentException("object was null");
		}
		this.score = inScore;
		this.object = inObject;
		this.id = inId;
	}

}
