/*
 * First step of loading a recipe's ingredients. It receives the RecipeData, collects each
 * ingredient's food id and requests those foods, handing the result to a FoodsLoadedCallback that
 * reads this object's activity, targetAmount and outer callback. A null recipe reports an
 * UnknownDataAccessError to the outer callback, posted to the main looper because this callback
 * does not ask to run on the UI thread. Failure and cancellation pass straight through to the
 * outer callback.
 */
package org.calnenia.ccnf.common.gui.dataedit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.calnenia.android.common.dataaccess.IDataAccessCallback;
import org.calnenia.android.common.dataaccess.error.IDataAccessError;
import org.calnenia.android.common.dataaccess.error.UnknownDataAccessError;
import org.calnenia.ccnf.common.context.CcnfEdition;
import org.calnenia.ccnf.common.io.data.IngredientData;
import org.calnenia.ccnf.common.io.data.RecipeData;
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess;

final class LoadIngredientsCallback implements IDataAccessCallback {
	
	final EditRecipeActivity activity;
	final IDataAccessCallback callback;
	final double targetAmount;
	private final ICcnfDataAccess access;
	
	LoadIngredientsCallback(final EditRecipeActivity activity, final IDataAccessCallback callback, final double targetAmount, final ICcnfDataAccess access) {
		super();
		this.activity = activity;
		this.callback = callback;
		this.targetAmount = targetAmount;
		this.access = access;
	}
	
	@Override
	public boolean callOnSuccessFromUiThread() {
		return false;
	}
	
	@Override
	public void onFailure(final IDataAccessError error) {
		this.callback.onFailure(error);
	}
	
	@Override
	public void onCancelled() {
		this.callback.onCancelled();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(final Object param) {
		this.onRecipeLoaded((RecipeData) param);
	}
	
	public void onRecipeLoaded(final RecipeData recipeData) {
		if (recipeData == null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new UnknownDataAccessError()));
			return;
		}
		
		// A recipe without ingredients succeeds at once, posted to the main looper, and no foods are loaded.
		if (recipeData.getIngredients().isEmpty()) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
			return;
		}
		
		// The edition decides whether FoodsLoadedCallback replaces missing user-defined foods with
		// a fallback id.
		final boolean worldEdition = CcnfEdition.WORLD.equals(this.activity.getAppContext().getEdition());
		final IDataAccessCallback innerCallback = new FoodsLoadedCallback(this, recipeData, worldEdition);
		
		final List<Long> foodIds = new ArrayList<>(recipeData.getIngredients().size());
		for (final IngredientData ingredientData : recipeData.getIngredients()) {
			foodIds.add(ingredientData.getFoodId());
		}
		
		if (foodIds.isEmpty()) {
			innerCallback.onSuccess(new HashMap<>(0));
		} else {
			// getFoods hands the loaded food map to FoodsLoadedCallback.onSuccess.
			this.access.getFoods(this.activity, this.activity.getAppContext(), innerCallback, foodIds, true);
		}
	}
}
