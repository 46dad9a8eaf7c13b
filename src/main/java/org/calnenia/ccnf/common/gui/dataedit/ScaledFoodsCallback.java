/*
 * Receives the foods of a source recipe's ingredients and adds scaled copies of them to the target
 * recipe. First it repairs the source recipe: in the WORLD edition an unknown user-defined food id
 * is remapped, and an ingredient whose loaded food carries a different id takes that id. A changed
 * source recipe is saved. Found ingredients are then scaled in proportion so their amounts add up
 * to the requested total, and the activity appends them to the target and closes.
 */
package org.calnenia.ccnf.common.gui.dataedit;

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

class ScaledFoodsCallback implements IDataAccessCallback
{
final RecipeIngredientScaler scaler;

final RecipeData recipe;

final boolean worldEdition;

ScaledFoodsCallback(final RecipeIngredientScaler ris, final RecipeData originalRecipe, final boolean isWorldEdition)
{
this.scaler = ris;
this.recipe = originalRecipe;
this.worldEdition = isWorldEdition;
}

/**
 * {@inheritDoc}
 */
@Override
public boolean callOnSuccessFromUiThread()
{
return false;
}

/**
 * {@inheritDoc}
 */
@Override
public void onSuccess(final Object result)
{
onFoodsLoaded((Map<Long,Food>)result);
}

/**
 * {@inheritDoc}
 */
@Override
public void onFailure(final IDataAccessError dae)
{
this.scaler.activity.handleDataAccessError(dae);
}

/**
 * {@inheritDoc}
 */
@Override
public void onCancelled()
{
// ignore this event type
}

private void onFoodsLoaded(final Map<Long,Food> result)
{
// Only ingredients whose food was found are collected and counted in originalGrams.
final List<Ingredient> originalIngredientList = new ArrayList<>(this.recipe.getIngredients().size());
double originalGrams = 0;
if(result != null) {
	boolean foodIdWasUpdated = false;
	for(IngredientData id: this.recipe.getIngredients()) {
		Food food = result.get(id.getFoodId());
		if(food == null) {
			if((this.worldEdition) && (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(id.getFoodId()))) {
				// A remapped ingredient has no loaded food, so it is left out of this scaling and
				// only repaired in the source recipe.
				id.setFoodId(1112); // in world edition, map unknown user defined food ID to a fixed food ID
				foodIdWasUpdated = true;
			}
		} else {
			Ingredient ingredient = new Ingredient(food, id.getAmount());
			ingredient.setComment(id.getComment());
			originalIngredientList.add(ingredient);
			originalGrams += id.getAmount();
			// The food returned for a key may carry another id; the source ingredient is updated
			// to it.
			if(food.getId() != id.getFoodId()) {
				id.setFoodId(food.getId());
				foodIdWasUpdated = true;
			}
		}
	} // for ingredient data
	if(foodIdWasUpdated) {
		final AddIngredientActivity2 activity = this.scaler.activity;
		// This update has no error check, so a failure to save the repaired source recipe is
		// silent.
		activity.getAppContext().getDataAccess().updateRecipeData(activity, new DefaultDataAccessCallbackWithoutErrorCheck<Void>(), this.recipe, true);
	}
}
// If no food was found or all amounts are zero, nothing is added and the screen stays open.
if(originalGrams <= 0) {
	return; // scaling is not possible
}
// For example, a target of 300 with ingredients of 200 and 400 gives a total of 600 and a factor
// of 0.5, so the copies hold 100 and 200, which sum to 300.
double scaleFactor = this.scaler.amount / originalGrams;
final List<IngredientData> targetIngredientDataList = new ArrayList<>(originalIngredientList.size());
for(Ingredient in: originalIngredientList) {
	double newAmount = in.getAmount() * scaleFactor;
	IngredientData id = new IngredientData();
	id.setRecipeId(this.scaler.targetRecipeId);
	id.setFoodId(in.getFood().getId());
	// The virtual-food flag comes from the loaded food, so a nested recipe stays marked as one.
	id.setVirtualFood(in.getFood().isVirtualFromRecipe());
	id.setAmount(newAmount);
	// The comments collected from the source are not carried into the scaled copies.
	id.setComment("");
	targetIngredientDataList.add(id);
}
// addIngredientsToRecipe saves the target and then finishes the activity.
AddIngredientActivity2.addIngredientsFor(this.scaler.activity, this.scaler.targetRecipeId, targetIngredientDataList);
}

}
