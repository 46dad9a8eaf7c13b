package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;

/**
 * Data object pairing a Food with an amount. The no-argument constructor leaves food null and
 * amount at 0; only the two-argument constructor checks its inputs.
 */
public class Ingredient implements Serializable {

	private static final long serialVersionUID = -8971130627590654098L;

	private Food food;
	
	private double amount;
	
	/**
	 * -1 is the default until an external ID is set.
	 */
	private long externalId = -1L;
	
	/**
	 * Starts empty rather than null, but setComment can still store null.
	 */
	private String comment = "";

	public Ingredient() {
		super();
	}
	
	/**
	 * Rejects a null food and a zero or negative amount.
	 */
	public Ingredient(final Food food, final double amount) {
		this();
		
		if (food == null) {
			throw new IllegalArgumentException("food was null");
		}
		if (amount <= 0.0) {
			throw new IllegalArgumentException("amount was not positive");
		}
		
		this.food = food;
		this.amount = amount;
	}
	
	/**
	 * @return the amount
	 */
	public double getAmount() {
		return this.amount;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return this.comment;
	}

	/**
	 * @return the externalId
	 */
	public long getExternalId() {
		return this.externalId;
	}

	/**
	 * @return the food
	 */
	public Food getFood() {
		return this.food;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(final double amount) {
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
	 * @param food the food to set
	 */
	public void setFood(final Food food) {
		this.food = food;
	}
}
