package org.calnenia.ccnf.common.io.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Recipe header. It is identified by its food ID and holds a list of its ingredients.
 */
public class RecipeData implements INameProvider, Serializable {

	private static final long serialVersionUID = 679375047789124746L;

	private long foodId;
	
	private long copiedFromPublicRecipeId;

	private String name;

	private String nameNoAccent;
	
	private String comment;
	
	private int numPortions;
	
	private double waterReduction;
	
	/**
	 * GRAMS is the default, but the setter also accepts null.
	 */
	private AmountType amountType = AmountType.GRAMS;
	
	/**
	 * Recipes start as private.
	 */
	private boolean isPrivate = true;
	
	/**
	 * Transient, so it is not serialized. A deserialized instance has this field null, because
	 * field initializers do not run for Serializable classes.
	 */
	private transient List<IngredientData> ingredients = new ArrayList<IngredientData>();

	public RecipeData() {
		super();
	}

	public AmountType getAmountType() {
		return this.amountType;
	}

	public String getComment() {
		return this.comment;
	}

	/**
	 * @return the copiedFromPublicRecipeId
	 */
	public long getCopiedFromPublicRecipeId() {
		return this.copiedFromPublicRecipeId;
	}

	/**
	 * @return the food ID of the recipe
	 */
	@Override
	public long getId() {
		return this.foodId;
	}

	/**
	 * @return the ingredients
	 */
	public List<IngredientData> getIngredients() {
		if (this.ingredients == null) {
			this.ingredients = new ArrayList<IngredientData>();
		}
		return this.ingredients;
	}

	/**
	 * @return the name of the recipe
	 * @see INameProvider#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * @return the nameNoAccent
	 */
	public String getNameNoAccent() {
		return this.nameNoAccent;
	}
	
	public int getNumberOfPortions() {
		return this.numPortions;
	}

	public double getWaterReduction() {
		return this.waterReduction;
	}
	
	public boolean isPrivate() {
		return this.isPrivate;
	}

	public void setAmountType(final AmountType amountType) {
		this.amountType = amountType;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * @param copiedFromPublicRecipeId the copiedFromPublicRecipeId to set
	 */
	public void setCopiedFromPublicRecipeId(final long copiedFromPublicRecipeId) {
		this.copiedFromPublicRecipeId = copiedFromPublicRecipeId;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(final long id) {
		// Zero is accepted; only negative IDs throw.
		if (id < 0) {
			throw new IllegalArgumentException("id was negative");
		}
		
		this.foodId = id;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @param nameNoAccent the nameNoAccent to set
	 */
	public void setNameNoAccent(final String nameNoAccent) {
		this.nameNoAccent = nameNoAccent;
	}

	public void setNumberOfPortions(final int portions) {
		this.numPortions = portions;
	}

	public void setPrivate(final boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public void setWaterReduction(final double waterReduction) {
		// Zero is accepted; only negative values throw.
		if (waterReduction < 0.0) {
			throw new IllegalArgumentException("waterReduction was negative");
		}
		
		this.waterReduction = waterReduction;
	}

}
