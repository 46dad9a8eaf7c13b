/*
 * Holds one pending consumption, meaning the food ID, amount, comment, meal and chosen portion, so
 * the selection can be passed along as a single Serializable object.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import java.io.Serializable;

import org.calnenia.ccnf.common.io.prefs.Meal;

/**
 * Class for transferring the currently selected food with meal and amount in one.
 */
public class ConsumptionCandidate implements Serializable {

	private static final long serialVersionUID = 2194731502849959971L;

	private long foodId;
	private double amount;
	private String comment;
	private Meal meal;
	private PortionSpinnerItem portionSpinnerItem;
	private boolean virtualFoodFromRecipe;

	public ConsumptionCandidate() {
		// -1 marks that no food has been chosen yet, and the comment starts empty rather than
		// null.
		this.foodId = -1;
		this.comment = ""; //$NON-NLS-1$
	}

	public double getAmount() {
		return amount;
	}

	public String getComment() {
		return comment;
	}

	public long getFoodId() {
		return foodId;
	}

	public Meal getMeal() {
		return meal;
	}

	public PortionSpinnerItem getPortionSpinnerItem() {
		return portionSpinnerItem;
	}

	public boolean isVirtualFoodFromRecipe() {
		return virtualFoodFromRecipe;
	}

	public void setAmount(final double amount) {
		this.amount = amount;
	}

	public void setComment(final String comment) {
		// Stores the comment trimmed; null is kept as null. For example, "  with milk " is stored
		// as "with milk".
		this.comment = comment == null ? null : comment.trim();
	}

	public void setFoodId(final long foodId) {
		this.foodId = foodId;
	}

	public void setIsVirtualFoodFromRecipe(final boolean isVirtualFoodFromRecipe) {
		this.virtualFoodFromRecipe = isVirtualFoodFromRecipe;
	}

	public void setMeal(final Meal meal) {
		this.meal = meal;
	}

	public void setPortionSpinnerItem(final PortionSpinnerItem portionSpinnerItem) {
		// A placeholder spinner item is ignored, so the portion chosen before stays in place.
		if (portionSpinnerItem instanceof PlaceholderSpinnerItem) {
			return;
		}
		this.portionSpinnerItem = portionSpinnerItem;
	}
}
