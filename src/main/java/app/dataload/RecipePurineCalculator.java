package app.dataload;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.AlkaliAcid;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.data.UploadIds;
import org.calnenia.ccnf.common.io.prefs.PurineRangeStrategy;
import textutil.AccentRemover;

public abstract class RecipePurineCalculator {

	/**
	 * Food that also sums alkali values, which plain Food does not hold; toFood copies the result
	 * out.
	 */
	private static final class RecipeFood extends Food {

		private double alkali;

		Food toFood() {
			final Food food = new Food();
			food.setName(getName());
			food.setAmountType(getAmountType());
			food.setAlkaliAcid(getAlkaliAcid());
			food.setIsReviewed(false);
			food.setWwFlexException(false);
			food.setWwProPlusException(false);
			food.setCopiedId(getCopiedId());
			food.setDeleted(false);
			food.setStorageTimeoutDate(getStorageTimeoutDate());
			food.setUploadId(getUploadId());
			food.setComment(getComment());
			food.setBrand(getBrand());
			food.setVegetarian(isVegetarian());
			food.setVegan(isVegan());
			food.setLactoseFree(isLactoseFree());
			food.setGlutenFree(isGlutenFree());
			food.setNaturalProduct(isNaturalProduct());
			food.setCreationDate(null);
			food.setChangeDate(null);
			final Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
			// Search keys are lowercased with the display locale. A null name becomes "" while a
			// null brand stays null.
			food.setNameNoAccent(food.getName() == null ? "" : AccentRemover.removeAccents(food.getName().toLowerCase(locale)));
			food.setBrandNoAccent(food.getBrand() != null ? AccentRemover.removeAccents(food.getBrand().toLowerCase(locale)) : null);
			for (FoodValueIndices valueIndex : FoodValueIndices.values()) {
				food.setValue(valueIndex, getValue(valueIndex));
			}
			return food;
		}

		double getAlkali() {
			return alkali;
		}

		void setAlkali(double alkali) {
			this.alkali = alkali;
		}

	}

	/**
	 * Returns the sum of amounts of all ingredients.
	 * 
	 * @param ingredients
	 *            the list of ingredients to sum the amounts of, must not be null
	 * @return sum of all amounts
	 */
	public static double totalIngredientAmount(final List ingredients) {
		double amount = 0.0d;
		for (final Ingredient ingredient : (List<Ingredient>) ingredients) {
			amount += ingredient.getAmount();
		}
		return amount;
	}

	/**
	 * Calculates the portion count from the ingredient amounts (minus the recipe's water reduction) and the average
	 * of the given portion amounts.
	 * 
	 * @param recipe
	 *            the recipe to calculate, must not be null
	 * @param ingredients
	 *            the list of ingredients, must not be null
	 * @param fractions
	 *            the list of portion amounts to average, only used if non-null and non-empty
	 * @return the number of portions for the recipe, at least 1
	 */
	public static int calculatePortionCount(final RecipeData recipe, final List ingredients, final List fractions) {
		// Example: fractions 200 and 300 give portion 250. Ingredients 1000 minus water reduction
		// 200 give 800, and 800/250 + 0.5 = 3.7 truncates to 3.
		if ((fractions == null) || fractions.isEmpty()) {
			return 1;
		}

		double totalPortion = 0.0d;
		for (final Double portionFraction : (List<Double>) fractions) {
			totalPortion += portionFraction;
		}
		final double portion = totalPortion / fractions.size();
		// a portion below 1 counts as not set
		if (portion < 1.0d) {
			return 1;
		}

		double totalAmount = 0.0d;
		for (final IngredientData ingredient : (List<IngredientData>) ingredients) {
			totalAmount += ingredient.getAmount();
		}
		// Only a positive water reduction is subtracted.
		if (recipe.getWaterReduction() > 0.0d) {
			totalAmount -= recipe.getWaterReduction();
		}
		if (totalAmount < 1.0d) {
			return 1;
		}

		return Math.max((int) ((totalAmount / portion) + 0.5d), 1);
	}

	/**
	 * Returns the estimated water amount, given the total recipe amount of ingredients.
	 * 
	 * @param ingredients
	 *            the list of ingredients, must not be null
	 * @param totalAmount
	 *            the total amount of all ingredients, e.g. the value returned by
	 *            {@link #totalIngredientAmount(List)}
	 * @return the positive water amount found in the recipe, at most <code>totalAmount</code>, else 0.0
	 */
	public static double estimateWaterAmount(final List ingredients, final double totalAmount) {
		double result = 0.0d;
		// A total of 0 or less returns 0.
		if (!(totalAmount <= 0.0d)) {
			final FoodValueIndices index = FoodValueIndices.INDEX_WATER;
			for (final Ingredient ingredient : (List<Ingredient>) ingredients) {
				final Food food = ingredient.getFood();
				// Food values are per 100 amount units, e.g. 200 units at 80 water give 160.
				final double value = ingredient.getAmount() * food.getValue(index) / 100d;
				// Non-positive values are skipped, so they never lower the sum.
				if (value > 0.0d) {
					result += value;
				}
			}
			if (result > 0.0d) {
				// Capped so the water never exceeds the whole recipe.
				result = Math.min(result, totalAmount);
			} else {
				result = 0.0d;
			}
		}
		return result;
	}

	/**
	 * Creates a (purine) food from the given list of ingredients. The amount type will be set to what is given to
	 * this method.
	 * 
	 * @param context
	 *            needed to get the "unknown" name and the purine strategy, may be null
	 * @param ccnfContext
	 *            the app context
	 * @param ingredients
	 *            the list of ingredients to calculate the values from, must not be <code>null</code>
	 * @param totalIngredientAmount
	 *            the total amount of all ingredients
	 * @param fixedWaterReduction
	 *            water amount to reduce. If the food contains water, this amount is subtracted from the water value
	 *            (not below 0) and from the total amount. Pass 0.0 for no reduction.
	 * @param amountType
	 *            the amount type to use for all values in the new food
	 * @return the recipe food
	 */
	public static Food createRecipeFood(final Context context, final ICcnfAppContext ccnfContext, final List ingredients, final double totalIngredientAmount, final double fixedWaterReduction, final AmountType amountType) {

		if (totalIngredientAmount < 0.0d) {
			throw new IllegalArgumentException("amount was negative");
		}

		if (fixedWaterReduction < 0.0d) {
			throw new IllegalArgumentException("fixedWaterReduction was negative");
		}

		// A positive reduction must be strictly smaller than the total; 0 always passes.
		if ((fixedWaterReduction > 0.0d) && (fixedWaterReduction >= totalIngredientAmount)) {
			throw new IllegalArgumentException("fixedWaterReduction not smaller than resulting amount");
		}

		final boolean isPurineEdition = CcnfEdition.PURINE.equals(ccnfContext.getEdition());
		// Only the purine edition with a context reads the preference; otherwise WORST_CASE
		// applies.
		final PurineRangeStrategy strategy =
		        isPurineEdition && (context != null) ? ccnfContext.getPreferences().getPurineRangeRecipeStrategy(context)
		                : PurineRangeStrategy.WORST_CASE;

		final RecipeFood result = createBaseFood(context, amountType);

		// we need them all to be true
		boolean wwFlexException = true;
		boolean wwProPlusException = true;
		boolean vegetarian = true;
		boolean vegan = true;
		boolean lactoseFree = true;
		boolean glutenFree = true;
		boolean naturalProduct = true;

		for (final Ingredient ingredient : (List<Ingredient>) ingredients) {
			addIngredient(result, ingredient, isPurineEdition, strategy);
			final Food food = ingredient.getFood();
			wwFlexException = wwFlexException && food.isWwFlexException();
			wwProPlusException = wwProPlusException && food.isWwProPlusException();

			vegetarian = vegetarian && food.isVegetarian();
			vegan = vegan && food.isVegan();
			lactoseFree = lactoseFree && food.isLactoseFree();
			glutenFree = glutenFree && food.isGlutenFree();
			naturalProduct = naturalProduct && food.isNaturalProduct();
		}

		// Runs after all ingredients are summed, since it turns the totals back into per-100
		// values.
		applyWaterReduction(result, totalIngredientAmount, fixedWaterReduction);

		final Food recipeFood = result.toFood();
		// Set after toFood because the base food had these flags false.
		recipeFood.setWwFlexException(wwFlexException);
		recipeFood.setWwProPlusException(wwProPlusException);

		recipeFood.setVegetarian(vegetarian);
		recipeFood.setVegan(vegan);
		recipeFood.setLactoseFree(lactoseFree);
		recipeFood.setGlutenFree(glutenFree);
		recipeFood.setNaturalProduct(naturalProduct);

		recipeFood.setCreationDate(null);
		recipeFood.setChangeDate(null);

		return recipeFood;
	}

	private static void addIngredient(final RecipeFood result, final Ingredient ingredient, final boolean isPurineEdition, final PurineRangeStrategy strategy) {
		final Food food = ingredient.getFood();
		// Example: 250 units give factor 2.5, so a food value of 4 per 100 adds 10.
		final double factor = ingredient.getAmount() / 100.0d;

		for (final FoodValueIndices index : FoodValueIndices.values()) {
			// Foods in the special id range use the strategy, and AVERAGE counts half the purine.
			if (FoodValueIndices.INDEX_PURINE.equals(index) && isSpecialPurineFood(isPurineEdition, food.getId())) {
				final double foodValue = food.getValue(index);
				double ingredientValue = 0.0d;
				if (foodValue > 0.0d) {
					switch (strategy) {
						case AVERAGE:
							ingredientValue = factor * foodValue / 2.0d;
							break;

						case WORST_CASE:
							ingredientValue = factor * foodValue;
							break;
						default:
							// 0 is handled correctly below
							break;
					}
				} else {
					// Non-positive values pass unscaled, so accumulateValue treats them as absent.
					ingredientValue = foodValue;
				}
				accumulateValue(result, index, result.getValue(index), ingredientValue);
			} else {
				accumulateValue(result, index, result.getValue(index), factor * food.getValue(index));
			}
		}

		// Alkali is summed scaled and is divided by the amount factor in applyWaterReduction.
		result.setAlkali(result.getAlkali() + factor * food.getAlkaliAcid().getValue());
	}

	/**
	 * Example: total 400, water 300, reduction 100 gives water 200, amount 300 and factor 3, so a
	 * summed value of 60 becomes 20.
	 */
	private static void applyWaterReduction(final RecipeFood result, final double totalIngredientAmount, final double fixedWaterReduction) {
		double amount = totalIngredientAmount;
		if (amount < 0.0d) {
			throw new IllegalArgumentException("amount was negative");
		}

		if (fixedWaterReduction < 0.0d) {
			throw new IllegalArgumentException("fixedWaterReduction was negative");
		}

		if ((fixedWaterReduction > 0.0d) && (fixedWaterReduction >= amount)) {
			throw new IllegalArgumentException("fixedWaterReduction not smaller than resulting amount");
		}
		final FoodValueIndices waterIdx = FoodValueIndices.INDEX_WATER;
		// Without positive water nothing is reduced and the total amount stays as it is.
		if ((result.getValue(waterIdx) > 0.0d) && (fixedWaterReduction > 0.0d)) {
			result.setValue(waterIdx, Math.max(result.getValue(waterIdx) - fixedWaterReduction, 0.0d));
			amount -= fixedWaterReduction;
		}
		final double factor = amount / 100.0d;
		// With a zero total the summed values stay unnormalised.
		if (factor > 0.0d) {
			result.setAlkali(result.getAlkali() / factor);
			for (final FoodValueIndices index : FoodValueIndices.values()) {
				final double foodValue = result.getValue(index);
				// Any negative total is normalised to -1.
				if (foodValue < 0.0d) {
					result.setValue(index, -1.0d);
				} else {
					result.setValue(index, foodValue / factor);
				}
			}
		}
		final AlkaliAcid alkaliAcid = AlkaliAcid.getClosestForValue(result.getAlkali());
		result.setAlkaliAcid(alkaliAcid);
	}

	private static RecipeFood createBaseFood(final Context context, final AmountType amountType) {
		final RecipeFood result = new RecipeFood();
		// Without a context the name is a single space.
		result.setName(context == null ? " " : context.getString(R.string.display_unknown_food_name));
		result.setAmountType(amountType);
		result.setWwFlexException(false);
		result.setWwProPlusException(false);
		result.setCopiedId(-1L);
		result.setDeleted(false);
		result.setStorageTimeoutDate(-1L);
		result.setUploadId(UploadIds.NO_UPLOAD.getValue());
		result.setBrand("");
		result.setVegetarian(false);
		result.setVegan(false);
		result.setLactoseFree(false);
		result.setGlutenFree(false);
		result.setNaturalProduct(false);
		result.setCreationDate(null);
		result.setChangeDate(null);
		return result;
	}

	private static boolean isSpecialPurineFood(final boolean isPurineEdition, final long foodId) {
		// Ids 99901 to 99999 inclusive, and only in the purine edition.
		return isPurineEdition && (foodId >= 99901L) && (foodId < 100000L);
	}

	/**
	 * A non-positive current value is replaced by the ingredient value, even a negative one. A
	 * non-positive ingredient value keeps a positive current. For example, current -1 with 5 gives
	 * 5, and current 3 with -1 gives 3.
	 */
	private static void accumulateValue(final RecipeFood dst, final FoodValueIndices index, final double current,
			final double ingredientValue) {
		double value;
		if (current <= 0.0d) {
			value = ingredientValue;
		} else if (ingredientValue <= 0.0d) {
			value = current;
		} else {
			value = current + ingredientValue;
		}
		dst.setValue(index, value);
	}

}
