/*
 * Carries a recipe with its ingredients and, optionally, the foods they use, as a flat object with
 * public fields. fromRecipeDataAndFoods copies a RecipeData and wraps each Food through
 * LocalTransferFood. toRecipeData and toFoodList rebuild the domain objects, with ingredients and
 * foods kept in separate lists and converted separately.
 */
package org.calnenia.ccnf.common.io.data.localtransfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;

import textutil.AccentRemover;

public class LocalTransferRecipeData {
	
	public double waterReduction;
	public String name;
	public int numPortions;
	public String amountType;
	public List<LocalTransferIngredientData> ingredients;
	public List<LocalTransferFood> foods;
	public String comment;
	
	/**
	 * constructor
	 */
	public LocalTransferRecipeData() {
		super();
		this.name = "";
		// One portion and grams are the defaults for a recipe built without source data.
		this.numPortions = 1;
		this.amountType = AmountType.GRAMS.getAcronym();
		this.ingredients = new ArrayList<LocalTransferIngredientData>();
		this.foods = new ArrayList<LocalTransferFood>();
	}

	/**
	 * Create a new LocalTransferRecipeData data object from a RecipeData and a List of Foods (optional). If foods are
	 * null only Ingredients will be in Recipe.
	 * @param r the RecipeData object
	 * @param fList the list of Foods, may be null
	 * @return new LocalTransferRecipeData object containing all data from RecipeData.
	 */
	public static LocalTransferRecipeData fromRecipeDataAndFoods(final RecipeData r, final List<Food> fList) {
		LocalTransferRecipeData result = new LocalTransferRecipeData();
		
		result.waterReduction = r.getWaterReduction();
		result.name = r.getName();
		result.numPortions = r.getNumberOfPortions();
		result.amountType = r.getAmountType().getAcronym();
		result.comment = r.getComment();
		
		// r.getIngredients() must not be null; each ingredient drops its own id and recipe id,
		// which the transfer form does not hold.
		result.ingredients = new ArrayList<LocalTransferIngredientData>();
		for (IngredientData i : r.getIngredients()) {
			result.ingredients.add(LocalTransferIngredientData.fromIngredientData(i));
		}
		
		// With a null fList the constructor's empty list stays, so toFoodList later returns an
		// empty list, not null.
		if (fList != null) {
			result.foods = new ArrayList<LocalTransferFood>();
			for (Food f : fList) {
				// Foods travel without portions or barcodes, and each one is flagged deleted
				// before it is added.
				LocalTransferFood lf = LocalTransferFood.fromFoodAndPortionsAndBarcodes(f, null, null);
				lf.isDeleted = true;
				result.foods.add(lf);
			}
		}
		
		return result;
	}

	/**
	 * Returns null only when foods was set to null after construction; otherwise it returns one
	 * new Food per entry, in list order.
	 */
	public List<Food> toFoodList() {
		if (this.foods == null) {
			return null;
		}
		final List<Food> result = new ArrayList<Food>();
		for (final LocalTransferFood f : this.foods) {
			result.add(f.toFood());
		}
		return result;
	}

	public RecipeData toRecipeData() {
		final RecipeData result = new RecipeData();

		// The recipe comes back as a new private one, with id 0 and -1 for the public recipe it
		// was copied from.
		result.setId(0L);
		result.setWaterReduction(waterReduction);
		result.setName(name);
		result.setNumberOfPortions(numPortions);
		Locale systemSpecificLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
		// Same derivation as for food names: display-locale lower case, then accent removal, with
		// an empty string for a null name.
		result.setNameNoAccent(this.name == null ? "" : AccentRemover.removeAccents(this.name.toLowerCase(systemSpecificLocale))); 
		AmountType at = AmountType.getAmountTypeForAcronym(this.amountType);
		result.setAmountType(at == null ? AmountType.GRAMS : at);
		result.setComment(comment);
		result.setPrivate(true);
		result.setCopiedFromPublicRecipeId(-1L);
		if (this.ingredients != null) {
			for (LocalTransferIngredientData i : this.ingredients) {
				// Each ingredient gets id 0, recipe id 0 and external id -1, so none is yet tied
				// to a stored recipe.
				result.getIngredients().add(i.toIngredientData());
			}
		}
		
		return result;
	}
}
