/*
 * Callbacks a nutrition screen receives for food selection or edits, portion changes and refresh
 * requests.
 */
package app.food.listener;

import app.ui.callbacks.EditFoodListener;

import datetime.NutritionScreen;

import org.calnenia.ccnf.common.io.data.Portion;

public interface FoodListener extends NutritionScreen {

    void onFoodSelected(EditFoodListener fragment);

    void onFoodChanged(EditFoodListener fragment);

    void onPortionChanged(Portion portion);

    void onRefresh();

}
