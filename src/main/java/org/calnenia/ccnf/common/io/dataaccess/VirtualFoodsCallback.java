/*
 * First stage of turning a recipe into a cached virtual food. It receives the foods looked up for
 * the recipe's ingredients, fetches the virtual foods listed in virtualFoodIds, and hands both
 * maps to IngredientFoodsCallback, which builds the result. The fields hold the recipe, id,
 * contexts and final callback for that second stage to read. Failures and cancellation at this
 * stage go straight to the final callback.
 */
package org.calnenia.ccnf.common.io.dataaccess;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calnenia.android.common.app.AbstractCalneNiaActivity;
import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.ICcnfAppContext;
import org.calnenia.ccnf.common.io.data.Food;
import org.calnenia.ccnf.common.io.data.RecipeData;

/**
 * Callback that is called when a list of possible real foods for ingredients has been found.
 */
class VirtualFoodsCallback implements IDataAccessCallback<Map<Long, Food>> {

    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    @Override
    public void onSuccess(Map<Long, Food> virtualFoods) {
        // The map received here becomes the second stage's ingredientFoods, which serves the
        // ingredients that are not virtual foods.
        IngredientFoodsCallback parent = new IngredientFoodsCallback(this, virtualFoods);
        // With no virtual ids, the lookup is skipped and the second stage runs at once on the
        // current thread with an empty map.
        if (virtualFoodIds.isEmpty()) {
            parent.onSuccess(new HashMap<Long, Food>(0));
        } else {
            appContext.getDataAccess().getVirtualFoodsFromRecipe(context, appContext, parent, virtualFoodIds, false);
        }
    }

    @Override
    public void onFailure(IDataAccessError error) {
        callback.onFailure(error);
    }

    @Override
    public void onCancelled() {
        callback.onCancelled();
    }

    VirtualFoodsCallback(CcnfLocalDatabaseAccess databaseAccess, RecipeData recipeData, boolean isWorldEdition,
            ICcnfAppContext appContext, AbstractCalneNiaActivity activity, IDataAccessCallback callback, Context context, long id, List virtualFoodIds) {
        this.databaseAccess = databaseAccess;
        this.recipeData = recipeData;
        this.isWorldEdition = isWorldEdition;
        this.appContext = appContext;
        this.activity = activity;
        this.callback = callback;
        this.context = context;
        this.id = id;
        this.virtualFoodIds = virtualFoodIds;
    }

    final CcnfLocalDatabaseAccess databaseAccess;
    final RecipeData recipeData;
    final boolean isWorldEdition;
    final ICcnfAppContext appContext;
    final AbstractCalneNiaActivity activity;
    final IDataAccessCallback callback;
    final Context context;
    final long id;
    final List virtualFoodIds;
}
