/*
 * Lists the steps of the add-food wizard, each with a fixed index from 0 to 6.
 */
package org.calnenia.ccnf.common.gui.dataedit;

public enum AddFoodSteps {
	BASIC_DATA(0),
	MATCHES(1),
	BASIC_VALUES(2),
	MORE_BASIC_VALUES(3),
	MINERALS(4),
	VITAMINS(5),
	SERVINGS(6);

	/** The index of the step. */
	private final int index;

	private AddFoodSteps(final int index) {
		this.index = index;
	}

	/**
	 * Searches linearly and returns null for any index outside 0 to 6.
	 */
	public static AddFoodSteps getStepForIndex(final int index) {
		for (final AddFoodSteps step : AddFoodSteps.values()) {
			if (index == step.getIndex()) {
				return step;
			}
		}
		return null;
	}

	public int getIndex() {
		return index;
	}

}
