/*
 * Rebuilds the stored food entry of every recipe from its ingredients, and replaces each recipe's
 * portions with one regular serving. The work runs as a chain of asynchronous data-access steps.
 * The public method obtains the internal database; the next step reads all recipe data and
 * requests, in one call, the foods for every recipe id and ingredient food id; the last step
 * recomputes one recipe from the resulting map and writes it back. The WORLD edition is skipped,
 * each step stops if the activity is finishing, and data-access failures go to the activity's
 * error handling.
 */
package org.calnenia.ccnf.common.gui.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError;
import org.calnenia.android.common.util.LocaleUtil;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.FoodValueIndices;
import org.calnenia.ccnf.common.io.data.Ingredient;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.Portion;
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.database.ICcnfDatabase;

import textutil.AccentRemover;

import app.dataload.RecipePurineCalculator;

/**
 * Helper class to recalculate the contents and amount of all recipes and their portions.
 */
public class RecipeRecalculatorUtil {

    private static final String TAG = "RecipeRecalculatorUtil";
    
    public void recalculate(final AbstractCalneNiaActivity<ICcnfAppContext> activity) {
        if (activity.isFinishing()) {
            return;
        }
        final ICcnfAppContext appContext = activity.getAppContext();
        if (CcnfEdition.WORLD.equals(appContext.getEdition())) {
            // WORLD edition has no direct support of recipes
            Log.d(TAG, "No direct support of recipes.");
            return;
        }
        Log.d(TAG, "Acquiring database access...");
        // Reports false from callOnSuccessFromUiThread, so delivery on the UI thread is not
        // requested for the database handle.
        IDataAccessCallback<ICcnfDatabase> dbTask = new IDataAccessCallback<ICcnfDatabase>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(ICcnfDatabase result) {
                if (result == null) {
                    // A null database is turned into a LocalDbNotAvailableError and posted to the
                    // main looper, so the activity's error handling runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> onFailure(new LocalDbNotAvailableError()));
                } else {
                    recalculate(activity, result);
                }
            }

            @Override
            public void onCancelled() {
                // done
            }

            @Override
            public void onFailure(IDataAccessError error) {
                activity.handleDataAccessError(error, appContext.getSupportConfig());
            }
        };
        appContext.getDataAccess().getInternalDatabaseAccess(activity, dbTask);
    }

    private void recalculate(final AbstractCalneNiaActivity<ICcnfAppContext> activity, final ICcnfDatabase db) {
        if (activity.isFinishing()) {
            return;
        }
        // get recipes:
        List<RecipeData> recipeDataList = db.getAllRecipeData();
        // With no recipes there is nothing to recalculate, and no food lookup is made.
        if (recipeDataList.isEmpty()) {
            Log.d(TAG, "No recipes found.");
            return;
        }
        Log.d(TAG, "Got " + recipeDataList.size() + " recipes from database.");
        
        // get foods of recipes
        Set<Long> ingredientIds = new HashSet<Long>();
        // One set holds both the recipe ids and the ingredient food ids, because the last step
        // looks up each recipe's own food entry under the recipe's id. The set also removes
        // duplicates when several recipes share an ingredient.
        for (RecipeData recipe: recipeDataList) {
            ingredientIds.add(recipe.getId());
            for (IngredientData ingredient: recipe.getIngredients()) {
                ingredientIds.add(ingredient.getFoodId());
            }
        }
        final ICcnfAppContext appContext = activity.getAppContext();
        IDataAccessCallback<Map<Long, Food>> foodsTask = new IDataAccessCallback<Map<Long, Food>>() {

            @Override
            public boolean callOnSuccessFromUiThread() {
                return false;
            }

            @Override
            public void onSuccess(Map<Long, Food> result) {
                // A null or empty map updates no recipe at all. A non-empty map is used as is, and
                // any ids missing from it are handled per recipe.
                if ((result != null) && !result.isEmpty()) {
                    Log.d(TAG, "Got " + result.size() + " foods from database.");
                    for (RecipeData recipeData: recipeDataList) {
                        recalculate(activity, db, recipeData, result);
                    }
                } else {
                    Log.e(TAG, "No foods for ingredients found!");
                }
            }

            @Override
            public void onCancelled() {
                // do nothing
            }

            @Override
            public void onFailure(IDataAccessError error) {
                activity.handleDataAccessError(error, appContext.getSupportConfig());
            }
        };
        appContext.getDataAccess().getFoods(activity, appContext, foodsTask, new ArrayList<Long>(ingredientIds), true);
    }
    
    /**
     * Recomputes one recipe and overwrites its stored food. Ingredients whose food is missing from
     * the map are skipped, and their amounts are left out of the total.
     */
    private void recalculate(final AbstractCalneNiaActivity<ICcnfAppContext> activity, final ICcnfDatabase db,
            final RecipeData recipeData, final Map<Long, Food> foodMap) {
        if (activity.isFinishing()) {
            return;
        }
        // get original food
        Food recipeFood = foodMap.get(recipeData.getId());
        if (recipeFood == null) {
            Log.e(TAG, "Food for ID not found: " + recipeData.getId());
            return;
        }
        List<Ingredient> ingredients = new ArrayList<Ingredient>(recipeData.getIngredients().size());
        double amountSum = 0.0d;
        for (IngredientData ingredientData: recipeData.getIngredients()) {
            Food food = foodMap.get(ingredientData.getFoodId());
            if (food == null) {
                Log.e(TAG, "No food for ingredient found: " + ingredientData.getFoodId());
                continue;
            }
            Ingredient ingredient = new Ingredient(food, ingredientData.getAmount());
            ingredient.setComment(ingredientData.getComment());
            ingredients.add(ingredient);
            amountSum += ingredientData.getAmount();
        }
        
        // Example: all ingredients missing or all amounts zero gives a sum of 0, so the stored
        // food is left untouched.
        if (amountSum <= 0.0d) {
            // nothing to update
            Log.d(TAG, "No update required for \"" + recipeFood.getName() + "\" (result amount).");
            return;
        }
        
        double waterReduction = recipeData.getWaterReduction();
        // The water reduction must lie in the range from 0 up to, but not including, the total
        // amount. For example, with a total of 500 a reduction of 500 is skipped, because nothing
        // would remain.
        if ((waterReduction < 0.0d) || (waterReduction >= amountSum)) {
            // nothing to update
            Log.d(TAG, "No update required for \"" + recipeFood.getName() + "\" (water reduction).");
            return;
        }
        
        // compute everything
        double waterAmount = RecipePurineCalculator.estimateWaterAmount(ingredients, waterReduction);
        // The calculator builds a fresh food from the ingredients, the total amount and the
        // estimated water amount. The lines below then copy over the identifying and descriptive
        // fields of the old entry, so only the computed values change.
        Food updatedRecipe = RecipePurineCalculator.createRecipeFood(activity, activity.getAppContext(), ingredients, amountSum, waterAmount,
                recipeFood.getAmountType());
        // set back other potentially relevant characteristics:
        updatedRecipe.setName(recipeFood.getName());
        updatedRecipe.setAmountType(recipeFood.getAmountType());
        updatedRecipe.setComment(recipeFood.getComment());
        updatedRecipe.setBrand(recipeFood.getBrand());
        updatedRecipe.setDeleted(recipeFood.isDeleted());
        updatedRecipe.setIsVirtualFromRecipe(true);
        updatedRecipe.setWasFromPublicRecipe(recipeFood.wasFromPublicRecipe());
        updatedRecipe.setCategoryId(recipeFood.getCategoryId());
        updatedRecipe.setCategoryId2(recipeFood.getCategoryId2());
        // set values that must have a special handling:
        updatedRecipe.setCopiedId(recipeFood.getCopiedId());
        updatedRecipe.setStorageTimeoutDate(recipeFood.getStorageTimeoutDate());
        updatedRecipe.setUploadId(recipeFood.getUploadId());
        Locale dispLocale = LocaleUtil.getDefault(LocaleUtil.Category.DISPLAY);
        // Fills the search fields with the name and brand, lower-cased in the display locale and
        // with accents removed. A null name becomes an empty string, while a null brand stays
        // null.
        updatedRecipe.setNameNoAccent(updatedRecipe.getName() == null ? "" : AccentRemover.removeAccents(updatedRecipe.getName().toLowerCase(dispLocale)));
        updatedRecipe.setBrandNoAccent(updatedRecipe.getBrand() == null ? null : AccentRemover.removeAccents(updatedRecipe.getBrand().toLowerCase(dispLocale)));
        // Clamps a negative computed energy to zero before saving.
        if (updatedRecipe.getValue(FoodValueIndices.INDEX_ENERGY) < 0.0d) {
            // energy value must not be negative
            updatedRecipe.setValue(FoodValueIndices.INDEX_ENERGY, 0.0d);
        }
        
        // Takes the existing entry's id so that updateFood overwrites that row.
        updatedRecipe.setId(recipeFood.getId(), false);
        db.updateFood(updatedRecipe);
        
        // remove old portions
        db.deletePortionsForFood(updatedRecipe.getId());
        // add new standard portion for recipe
        double portionAmount = (amountSum - waterAmount) / recipeData.getNumberOfPortions();
        // Each portion is the cooked weight divided by the number of portions: for example, 600 of
        // ingredients with 100 of water over 4 portions gives (600 - 100) / 4 = 125. Values below
        // 0.1 insert nothing.
        if (portionAmount >= 0.1d) {
            // only insert portion if it is _really_ not nil or below
            Portion portion = new Portion();
            portion.setId(0L);
            portion.setFoodId(updatedRecipe.getId());
            portion.setPortionFactor(1.0d);
            portion.setPredefinedPortionUnit(PredefinedPortionUnit.SERVING_REGULAR);
            portion.setWeightOrVolume(portionAmount);
            portion.setCustomUnit(null);
            portion.setReadOnly(false);
            portion.setExternalId(-1L);
            db.insertPortion(portion);
        }
        Log.d(TAG, "Updated \"" + recipeFood.getName() + "\".");
    }
}
