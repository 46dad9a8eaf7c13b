/*
 * Maps each state to an Android drawable resource id, fixed per constant when the enum is created
 * and read back through getResourceId. The shown code holds no other logic than this lookup.
 */
package org.calnenia.ccnf.common.logic.analysis;

import org.calnenia.ccnf.common.R;

public enum ReferenceCriteriaState {

	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
	GREEN(R.drawable.check),
	YELLOW(R.drawable.check_yellow),
	
	/**
	 * The LOW and HIGH variants carry separate drawables at both the yellow and the red level, so
	 * all four can be told apart by icon alone.
	 */
	YELLOW_LOW(R.drawable.arrow_down_small_yellow),
	YELLOW_HIGH(R.drawable.arrow_up_small_yellow),
	
	RED_LOW(R.drawable.arrow_down_huge_red),
	RED_HIGH(R.drawable.arrow_up_huge_red),
	
	UNKNOWN(R.drawable.help);
	
	// ---------------------------------------------------------------------------
	// Private Members
	// ---------------------------------------------------------------------------
	
	private final int resourceId;
	
	// ---------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------
	
	private ReferenceCriteriaState(final int resourceId) {
		this.resourceId = resourceId;
	}

	// ---------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------
	
	public int getResourceId() {
		return resourceId;
	}
}
