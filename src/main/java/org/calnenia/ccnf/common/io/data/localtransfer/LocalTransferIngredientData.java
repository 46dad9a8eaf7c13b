package org.calnenia.ccnf.common.io.data.localtransfer;

import org.calnenia.ccnf.common.io.data.IngredientData;

/**
 * Local Transfer class for Ingredients (without composite ID)
 */
public class LocalTransferIngredientData {

	public long foodId;
	public boolean isVirtualFood;
	public double amount;
	public String comment;
	
	/**
	 * constructor
	 */
	public LocalTransferIngredientData() {
		super();
		// -1 marks an unset food ID and amount. isVirtualFood defaults to false and comment to an
		// empty string.
		this.foodId = -1;
		this.amount = -1;
		this.comment = "";
	}

	/**
	 * Create a new LocalTransferIngredientData data object from an IngredientData.
	 * @param i the ingredient object
	 * @return new LocalTransferIngredientData object containing all data from IngredientData.
	 */
	public static LocalTransferIngredientData fromIngredientData(final IngredientData i) {
		LocalTransferIngredientData result = new LocalTransferIngredientData();
		
		result.foodId = i.getFoodId();
		result.isVirtualFood = i.isVirtualFood();
		result.amount = i.getAmount();
		result.comment = i.getComment();

		return result;
	}

	/**
	 * Only food ID, virtual flag, amount and comment travel. ID and recipe ID come back as 0 and
	 * the external ID as -1, so the ingredient is not tied to a recipe yet.
	 */
	public IngredientData toIngredientData() {
		final IngredientData result = new IngredientData();

		result.setId(0L);
		result.setRecipeId(0L);
		result.setFoodId(foodId);
		result.setVirtualFood(isVirtualFood);
		result.setAmount(amount);
		result.setExternalId(-1L);
		result.setComment(comment);
		
		return result;
	}
}
