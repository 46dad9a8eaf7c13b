/*
 * Turns a loaded recipe's ingredient records into Ingredient objects once their foods arrive,
 * scales them and appends them to the activity's current recipe. Records whose food resolves under
 * another id are repointed. In the world edition, missing user-defined foods get a fallback id.
 * Any such change is written back with an update whose result is not examined. Failure,
 * cancellation and thread choice follow the outer callback held by LoadIngredientsCallback, which
 * receives onSuccess(null) at the end of every food load.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;

final class FoodsLoadedCallback implements IDataAccessCallback {
	
	private final LoadIngredientsCallback loadCallback;
	private final RecipeData data;
	private final boolean worldEdition;
	
	FoodsLoadedCallback(final LoadIngredientsCallback loadCallback, final RecipeData data, final boolean worldEdition) {
		super();
		this.loadCallback = loadCallback;
		this.data = data;
		this.worldEdition = worldEdition;
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return this.loadCallback.callback.callOnSuccessFromUiThread();
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		this.loadCallback.callback.onFailure(error);
	}
	
	@Override
	public void onCancelled() {
		this.loadCallback.callback.onCancelled();
	}
	
	@Override
	public void onSuccess(final Object param) {
		//noinspection unchecked
		this.onFoodsLoaded((Map<Long, Food>) param);
	}
	
	public void onFoodsLoaded(final Map<Long, Food> foodMap) {
		boolean changedData = false;
		final List<Ingredient> ingredients = new ArrayList<>(this.data.getIngredients().size());
		double totalAmount = 0.0;
		// A null map appends nothing but still reports success below.
		if (foodMap == null) {
			Log.e("EditRecipeActivity", "No foods for ingredients found!");
		} else {
			for (final IngredientData iData : this.data.getIngredients()) {
				final Food food = foodMap.get(iData.getFoodId());
				if (food == null) {
					Log.e("EditRecipeActivity", "No food for ingredient found: " + iData.getFoodId());
					// Missing foods are left out of the appended list. The fallback only changes
					// the stored record.
					if (this.worldEdition && IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(iData.getFoodId())) {
						// Fallback food for a missing user-defined food
						iData.setFoodId(1112);
						changedData = true;
					}
				} else {
					final Ingredient ingredient = new Ingredient(food, iData.getAmount());
					ingredient.setComment(iData.getComment());
					ingredients.add(ingredient);
					totalAmount += iData.getAmount();
					// The loaded food can carry a different id than the one requested, so the
					// record is updated to match.
					if (food.getId() != iData.getFoodId()) {
						iData.setFoodId(food.getId());
						changedData = true;
					}
				}
			}
			if (changedData) {
				this.loadCallback.activity.getAppContext().getDataAccess().updateRecipeData(this.loadCallback.activity, new DefaultDataAccessCallbackWithoutErrorCheck<>(), this.data, true);
			}
		}
		// Each amount is multiplied by targetAmount / totalAmount, so the appended amounts sum to
		// targetAmount. For example, amounts 100 and 300 with target 200 give factor 0.5, that is
		// 50 and 150. A total of 0 appends nothing and avoids dividing by zero.
		if (totalAmount > 0.0) {
			final double totalFactor = this.loadCallback.targetAmount / totalAmount;
			final Recipe recipe = this.loadCallback.activity.getRecipe();
			if (recipe != null) {
				final List<Ingredient> recipeIngredients = recipe.getItems();
				for (final Ingredient originIngredient : ingredients) {
					final Ingredient newIngredient = new Ingredient(originIngredient.getFood(), originIngredient.getAmount() * totalFactor);
					newIngredient.setComment(originIngredient.getComment());
					recipeIngredients.add(newIngredient);
				}
			}
		}
		
		this.loadCallback.callback.onSuccess(null);
	}
}
