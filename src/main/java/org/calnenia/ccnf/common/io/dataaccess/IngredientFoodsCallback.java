/*
 * Second stage of building a recipe's virtual food. It matches each IngredientData to a food from
 * the two maps, sums the amounts by unit and repairs stale food ids. It then either derives a food
 * through RecipePurineCalculator or builds a bare Food when the portion count is negative. The
 * finished food gets id outer.id and is cached along with any serving portion, then passed to the
 * outer callback. Every result, including null, reaches the main thread when that callback asks
 * for it.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.R;
import org.calnenia.ccnf.common.io.data.AmountType;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.UploadIds;

import textutil.AccentRemover;

import app.dataload.RecipePurineCalculator;

/**
 * Callback that is called when the virtual food for each ingredient has been found.
 */
class IngredientFoodsCallback implements IDataAccessCallback<Map<Long, Food>> {

    /**
     * Foods from the first stage, keyed by food id and used for non-virtual ingredients; when it
     * is null, those ingredients find no food.
     */
    final Map ingredientFoods;

    @Override
    public boolean callOnSuccessFromUiThread() {
        // false means this onSuccess need not run on the UI thread; the code below does its own
        // main-thread handoff for the outer callback.
        return false;
    }

    @Override
    public void onSuccess(Map<Long, Food> virtualFoods) {
        List ingredients = new ArrayList(outer.recipeData.getIngredients().size());
        if (ingredientFoods == null) {
            Log.e("CcnfLocalDatabaseAccess", "No (real) foods for ingredients found!");
        }
        if (virtualFoods == null) {
            Log.e("CcnfLocalDatabaseAccess", "No (virtual) foods for ingredients found!");
        }
        boolean ingredientIdChanged = false;
        double sumGramAmount = 0;
        double sumMlAmount = 0;
        // An ingredient without a food is logged and left out of both the list and the sums, so
        // the result covers only the foods that were found.
        for (IngredientData ingredientData : outer.recipeData.getIngredients()) {
            Food food = null;
            if (ingredientData.isVirtualFood()) {
                if (virtualFoods != null) {
                    food = virtualFoods.get(ingredientData.getFoodId());
                }
            } else {
                if (ingredientFoods != null) {
                    food = (Food) ingredientFoods.get(ingredientData.getFoodId());
                }
            }
            if (food == null) {
                Log.e("CcnfLocalDatabaseAccess", new StringBuilder()
                        .append("No food for ingredient found: ").append(ingredientData.getFoodId()).append(
                                ingredientData.isVirtualFood()
                                        ? " (virtual)" : " (real)"
                        ).toString()
                );
                // In the world edition, a missing food whose id lies in the user-defined range is
                // replaced by the fixed id 1112 and marked for saving; the ingredient still stays
                // out of this computation.
                if (outer.isWorldEdition) {
                    // Try to fix the ingredient if its user-defined food is missing
                    if (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(ingredientData.getFoodId())) {
                        ingredientData.setFoodId(1112L);
                        ingredientIdChanged = true;
                    }
                }
            } else {
                Ingredient ingredient = new Ingredient(food, ingredientData.getAmount());
                ingredient.setComment(ingredientData.getComment());
                ingredients.add(ingredient);
                // Any amount type other than GRAMS is summed as millilitres.
                if (AmountType.GRAMS.equals(food.getAmountType())) {
                    sumGramAmount += ingredientData.getAmount();
                } else {
                    sumMlAmount += ingredientData.getAmount();
                }
                // When the found food's id differs from the stored one, the stored id is updated
                // so the saved recipe points at that food.
                if (food.getId() != ingredientData.getFoodId()) {
                    ingredientData.setFoodId(food.getId());
                    ingredientIdChanged = true;
                }
            }
        }
        // The save is started, and processing continues without waiting for its result.
        if (ingredientIdChanged) {
            // Changed ingredient IDs must be saved
            outer.appContext.getDataAccess().updateRecipeData(outer.activity, new DefaultDataAccessCallbackWithoutErrorCheck<>(),
                    outer.recipeData, true);
        }
        double recipeSumAmount = sumGramAmount + sumMlAmount;
        // When ingredients are present but their total amount is zero or less, the outer callback
        // gets null unless the portion count is negative. That null is posted to the main thread
        // when the callback wants it there and this code runs on another thread.
        if (recipeSumAmount <= 0 && !outer.recipeData.getIngredients().isEmpty()
                && outer.recipeData.getNumberOfPortions() >= 0) {
            /* Recipe contains ingredients but none of them has an amount, so no result is given to the callback */
            if (outer.callback.callOnSuccessFromUiThread()
                    && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        outer.callback.onSuccess(null);
                    }
                });
                return;
            }
            outer.callback.onSuccess(null);
            return;
        }

        AmountType amountType = null;
        Portion servingPortion = null;
        Food virtualFood;
        // A negative portion count skips the calculator and the water step. It builds a fresh Food
        // with both exception flags false, copied id and storage timeout set to -1, and NO_UPLOAD.
        if (outer.recipeData.getNumberOfPortions() < 0) {
            if (outer.recipeData.getAmountType() == null) {
                // Ties go to grams: 200 g against 200 ml gives GRAMS, and only a larger millilitre
                // sum gives MILLILITERS.
                amountType = (sumGramAmount >= sumMlAmount) ? AmountType.GRAMS : AmountType.MILLILITERS;
            } else {
                amountType = outer.recipeData.getAmountType();
            }
            virtualFood = new Food();
            virtualFood.setWwFlexException(false);
            virtualFood.setWwProPlusException(false);
            virtualFood.setCopiedId(-1L);
            virtualFood.setStorageTimeoutDate(-1L);
            virtualFood.setUploadId(UploadIds.NO_UPLOAD.getValue());
        } else {
            double waterReductionTotal = outer.recipeData.getWaterReduction();
            // A negative water reduction, or one at least as large as the summed amount, yields
            // null. An empty recipe sums to 0, so even a reduction of 0 ends here.
            if (waterReductionTotal < 0 || waterReductionTotal >= recipeSumAmount) {
                if (outer.callback.callOnSuccessFromUiThread()
                        && Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            outer.callback.onSuccess(null);
                        }
                    });
                    return;
                }
                outer.callback.onSuccess(null);
                return;
            }

            /* Subtract the estimated water amount, first from the millilitres, then from the grams */
            double waterAmountInGrams = RecipePurineCalculator.estimateWaterAmount(ingredients, waterReductionTotal);
            // Example: with 300 g, 100 ml and 150 of water, this leaves 250 g and 0 ml; with 80 of
            // water it leaves 300 g and 20 ml.
            if (waterAmountInGrams > 0) {
                if (sumMlAmount >= waterAmountInGrams) {
                    sumMlAmount -= waterAmountInGrams;
                } else {
                    sumGramAmount -= (waterAmountInGrams - sumMlAmount);
                    sumMlAmount = 0;
                }
            }

            /* Recipe food's amount type */
            if (outer.recipeData.getAmountType() == null) {
                // This runs after the water step, so the reduced sums decide: 250 g against 0 ml
                // gives GRAMS.
                amountType = (sumGramAmount >= sumMlAmount) ? AmountType.GRAMS : AmountType.MILLILITERS;
            } else {
                amountType = outer.recipeData.getAmountType();
            }
            virtualFood = RecipePurineCalculator.createRecipeFood(outer.context, outer.appContext, ingredients, recipeSumAmount, waterAmountInGrams, amountType);
            if (outer.recipeData.getNumberOfPortions() > 0) {
                // Example: a sum of 600 with 100 of water and 4 portions gives 125 per serving; a
                // result under 0.1 creates no serving portion.
                double singleRecipePortionAmount = (recipeSumAmount - waterAmountInGrams) / outer.recipeData.getNumberOfPortions();
                if (singleRecipePortionAmount >= 0.1) {
                    servingPortion = new Portion();
                    // The portion uses the recipe food's id both as its own id and as its food id,
                    // and it is read-only.
                    servingPortion.setId(outer.id);
                    servingPortion.setFoodId(outer.id);
                    servingPortion.setPortionFactor(1.0);
                    servingPortion.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
                    servingPortion.setWeightOrVolume(singleRecipePortionAmount);
                    servingPortion.setCustomUnit(null);
                    servingPortion.setReadOnly(true);
                    servingPortion.setExternalId(-1L);
                }
            }
        }

        virtualFood.setName(outer.recipeData.getName() != null ? outer.recipeData.getName()
                : outer.context.getString(R.string.display_unknown_food_name));
        virtualFood.setAmountType(amountType);
        virtualFood.setBrand("");
        virtualFood.setDeleted(false);
        String comment = outer.recipeData.getComment();
        if (comment == null || comment.trim().isEmpty()) {
            // An empty or blank recipe comment becomes the ingredient count as text when the
            // portion count is negative, and an empty string otherwise.
            if (outer.recipeData.getNumberOfPortions() < 0) {
                virtualFood.setComment(String.valueOf(ingredients.size()));
            } else {
                virtualFood.setComment("");
            }
        } else {
            virtualFood.setComment(comment);
        }
        Locale locale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        // The name and brand are lowercased with the default display locale before their accents
        // are removed.
        virtualFood.setNameNoAccent(virtualFood.getName() != null
                ? AccentRemover.removeAccents(virtualFood.getName().toLowerCase(locale))
                : "");
        virtualFood.setBrandNoAccent(virtualFood.getBrand() != null
                ? AccentRemover.removeAccents(virtualFood.getBrand().toLowerCase(locale))
                : null);
        if (virtualFood.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0) {
            // Make sure not to store a negative energy value
            virtualFood.setValue(FoodValueIndices.INDEX_ENERGY, 0.0);
        }
        virtualFood.setIsVirtualFromRecipe(true);
        // The food is marked as coming from a public recipe only when the copied-from id is
        // positive.
        virtualFood.setWasFromPublicRecipe(outer.recipeData.getCopiedFromPublicRecipeId() > 0);
        // Cache the virtual food and its portion
        virtualFood.setId(outer.id, false);
        outer.databaseAccess.virtualFoodCache.add(virtualFood);
        if (servingPortion != null) {
            outer.databaseAccess.virtualPortionCache.add(servingPortion);
        }

        // The food is posted to the main thread only when the outer callback asks for UI-thread
        // delivery and this runs on another thread; otherwise it is delivered directly.
        if (outer.callback.callOnSuccessFromUiThread()
                && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            // A final copy, so that the anonymous Runnable can capture the food.
            final Food foodForUiCall = virtualFood;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    outer.callback.onSuccess(foodForUiCall);
                }
            });
            return;
        }
        outer.callback.onSuccess(virtualFood);
    }

    @Override
    public void onFailure(IDataAccessError error) {
        // Failures and cancellation go unchanged to the outer callback, on whatever thread they
        // arrive.
        outer.callback.onFailure(error);
    }

    @Override
    public void onCancelled() {
        outer.callback.onCancelled();
    }

    IngredientFoodsCallback(VirtualFoodsCallback outer, Map foods) {
        this.outer = outer;
        ingredientFoods = foods;
    }

    final VirtualFoodsCallback outer;
}
