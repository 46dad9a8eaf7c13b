package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;

import org.calnenia.android.common.database.IIdProvider;

/**
 * Flat form of an ingredient: the recipe and the food are held by ID, not by reference.
 */
public class IngredientData implements IIdProvider, Serializable {

	private static final long serialVersionUID = 5460475866734L;

	private long id;
	
	private long recipeId;
	
	private long foodId;
	
	private boolean isVirtualFood;
	
	private double amount;
	
	/**
	 * -1 is the default until an external ID is set.
	 */
	private long externalId = -1L;
	
	/**
	 * Starts empty rather than null, but setComment can still store null.
	 */
	private String comment = "";

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.io.data.Ingredient#getAmount()
	 */
	public double getAmount() {
		return this.amount;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.io.data.Ingredient#getComment()
	 */
	public String getComment() {
		return this.comment;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.ccnf.common.io.data.Ingredient#getExternalId()
	 */
	public long getExternalId() {
		return this.externalId;
	}

	/**
	 * @return the foodId
	 */
	public long getFoodId() {
		return this.foodId;
	}

	/* (non-Javadoc)
	 * @see org.calnenia.android.common.database.IIdProvider#getId()
	 */
	@Override
	public long getId() {
		return this.id;
	}

	/**
	 * @return the recipeId
	 */
	public long getRecipeId() {
		return this.recipeId;
	}

	/**
	 * @return the isVirtualFood
	 */
	public boolean isVirtualFood() {
		return this.isVirtualFood;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(final double amount) {
		// Zero is rejected as well as negative values. The field itself starts at 0 until this is
		// called.
		if (amount <= 0.0) {
			throw new IllegalArgumentException("amount was not positive");
		}
		
		this.amount = amount;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(final String comment) {
		// Surrounding whitespace is trimmed; null is stored as null.
		this.comment = comment == null ? null : comment.trim();
	}

	/**
	 * @param externalId the externalId to set
	 */
	public void setExternalId(final long externalId) {
		this.externalId = externalId;
	}

	/**
	 * @param foodId the foodId to set
	 */
	public void setFoodId(final long foodId) {
		// Zero is accepted here; only negative IDs throw.
		if (foodId < 0L) {
			throw new IllegalArgumentException("foodId was negative");
		}
		
		this.foodId = foodId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(final long id) {
		// Zero is accepted; only negative IDs throw.
		if (id < 0L) {
			throw new IllegalArgumentException("id was negative");
		}
		
		this.id = id;
	}

	/**
	 * @param recipeId the recipeId to set
	 */
	public void setRecipeId(final long recipeId) {
		// Zero is accepted; only negative recipe IDs throw.
		if (recipeId < 0L) {
			throw new IllegalArgumentException("recipeId was negative");
		}
		
		this.recipeId = recipeId;
	}

	/**
	 * @param isVirtualFood the isVirtualFood to set
	 */
	public void setVirtualFood(final boolean isVirtualFood) {
		this.isVirtualFood = isVirtualFood;
	}
}
