package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.database.IIdProvider;

/**
 * Represents an entry belonging to favorites.
 */
public class Favorite implements IIdProvider {
	
	/** The associated food or sport id. */
	private	long		associatedId		= -1;

	/**
	 * Gets the associated food or sport id.
	 * 
	 * @return the food or sport id or -1 if it was not set
	 */
	@Override
	public long getId() {
		// Returns -1 until setId succeeds. After that it is always positive.
		return associatedId;
	}
	
	/**
	 * Sets the associated food or sport id.
	 * 
	 * @param associatedId
	 *            the food or sport id
	 * @throws IllegalArgumentException
	 *             id is not positive
	 */
	public void setId(long associatedId) {
		// Zero and negative IDs throw and leave the previous ID in place, so the -1 "not set"
		// value can never be assigned again.
		if (associatedId <= 0) {
			throw new IllegalArgumentException("food/sport ID is not positive");
		}
		this.associatedId = associatedId;
	}

}
