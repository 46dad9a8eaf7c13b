/*
 * Callback for loading the source recipe whose ingredients are to be copied, scaled, into another
 * recipe. It collects the food id of every ingredient and loads those foods in one call. It then
 * hands them to ScaledFoodsCallback together with the recipe and a WORLD-edition flag. That class
 * does the scaling and the final add through the activity, using this object's fields. A null
 * recipe, or one without ingredients, ends the flow without saving or closing the screen.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

class RecipeIngredientScaler implements IDataAccessCallback {

    final AddIngredientActivity2 activity;
    /**
     * The total wanted in the target recipe, in grams or millilitres as the activity computed it.
     * ScaledFoodsCallback divides it by the source recipe's total.
     */
    final double amount;
    final long targetRecipeId;
    final ICcnfDataAccess dataAccess;

    RecipeIngredientScaler(final AddIngredientActivity2 activity, final double amount, final long targetRecipeId,
            final ICcnfDataAccess dataAccess) {
        this.activity = activity;
        this.amount = amount;
        this.targetRecipeId = targetRecipeId;
        this.dataAccess = dataAccess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean callOnSuccessFromUiThread() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSuccess(final Object result) {
        onRecipeLoaded((RecipeData) result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFailure(final IDataAccessError dae) {
        // Failures are reported through the activity's error handling; the screen stays open.
        this.activity.handleDataAccessError(dae);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelled() {
        // ignore this event type
    }

    private void onRecipeLoaded(final RecipeData recipe) {
        if (recipe == null) {
            return;
        } else if (recipe.getIngredients().isEmpty()) {
            return;
        } else {
            final boolean isWorldEdition = CcnfEdition.WORLD.equals(this.activity.getAppContext().getEdition());
            final List<Long> foodIdList = new ArrayList<>(recipe.getIngredients().size());
            // The edition is fixed now, because ScaledFoodsCallback needs it when remapping
            // unknown user-defined food ids.
            final IDataAccessCallback callback = new ScaledFoodsCallback(this, recipe, isWorldEdition);
            for (IngredientData id : recipe.getIngredients()) {
                foodIdList.add(id.getFoodId());
            }
            if (foodIdList.isEmpty()) {
                callback.onSuccess(new HashMap<>(0));
            } else {
                // One bulk load; its result is a map from food id to Food, which
                // ScaledFoodsCallback reads.
                this.dataAccess.getFoods(this.activity, this.activity.getAppContext(), callback, foodIdList, true);
            }
        }
    }
}
