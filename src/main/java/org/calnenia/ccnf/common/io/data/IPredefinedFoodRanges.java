package org.calnenia.ccnf.common.io.data;

import org.calnenia.android.common.billing.characters.IdRange;

/**
 * Constants for predefined food ID ranges.
 */
public interface IPredefinedFoodRanges {

	/**
	 * The free ID range.
	 */
	public static final IdRange		FREE_ID_RANGE				= new IdRange(0,
																					10000L);

	/**
	 * The ID range for user-defined foods.
	 */
	public static final IdRange		USER_DEFINED_ID_RANGE		= new IdRange(Food.UPPER_PREDEFINED_FOOD_ID_LIMIT + 1,
																					Food.UPPER_PRIVATE_FOOD_ID_RANGE - 1);
	
	/**
	 * The free ID range covering all IDs.
	 */
	public static final IdRange		FREE_ID_WORLD_RANGE			= new IdRange(0, Long.MAX_VALUE);

}
