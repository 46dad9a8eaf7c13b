/*
 * Holds the editable list of water-input foods and keeps it in sync with preferences. On init it
 * reads the stored food-or-recipe ids and loads them asynchronously into itemsLiveData. Adding
 * starts a database browser, and the host activity passes the selected id back to addNewFood. That
 * method skips duplicates, loads either the food or a virtual food built from a recipe, appends it
 * and saves. Changes are persisted through saveCurrentListToPreferences, which stores ids with
 * their virtual flags in list order.
 */
package org.calnenia.ccnf.common.gui.main.water

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import java.util.Date
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.browse.BrowseDatabaseActivity
import org.calnenia.ccnf.common.gui.browse.BrowseMode
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigActivity
import org.calnenia.ccnf.common.gui.util.listconfig.AbstractListConfigViewModel
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.prefs.FoodOrRecipeId
import org.calnenia.ccnf.common.logic.main.FoodWrapper
import org.calnenia.ccnf.common.logic.main.WaterInputUtil

/**
 * View model class for [FoodListConfigFragment].
 *
 */
class FoodListConfigViewModel(activity: AbstractNavDrawerActivity) :
    AbstractListConfigViewModel<Food, FoodWrapper>(activity, ArrayList()) {

    /**
     * Returns the companion constant, a limit of 10 entries.
     */
    override val maxNumberOfItems: Int
        get() = NUM_MAX_ITEMS

    override fun addNewItem(activity: AbstractListConfigActivity<Food, FoodWrapper, out AbstractListConfigViewModel<Food, FoodWrapper>>) {
        // Does nothing when the activity is finishing or is not the water food activity, because
        // only that activity owns the result launcher.
        if (!activity.isFinishing && activity is FoodListConfigActivity) {
            val edition = activity.appContext.edition
            val intent = Intent(activity, BrowseDatabaseActivity::class.java)
            // Category 0 and the current time in milliseconds are passed as the browser's category
            // and display date.
            intent.putExtra(
                "extraCategoryId", 0L
            )
            intent.putExtra(
                "extraDisplayDate", Date().time
            )
            intent.putExtra(
                "extraBrowseMode", BrowseMode.FOOD_LIST_CONFIG
            )
            intent.putExtra(
                "extraSearchPublicLists", false
            )
            intent.putExtra(
                "extraSupportsExpressInput", false
            )
            intent.putExtra(
                "extraSupportsFavoriteItems", true
            )
            // Barcode scanning is offered in every edition except PURINE.
            intent.putExtra(
                "extraSupportsBarcodeScanner", CcnfEdition.PURINE != edition
            )
            intent.putExtra(
                "extraSupportsRecentlyUsedItems", true
            )
            intent.putExtra(
                "extraSupportsUserDefinedItems", true
            )
            intent.putExtra(
                "extraSupportsGotoParent", true
            )
            intent.putExtra(
                "extraSuppressDummyCategoryPurine", true
            )
            intent.putExtra(
                "extraDisplayKeyboard", true
            )
            // The launcher's callback in the activity passes the result to addNewFood; any open
            // snackbar is then dismissed.
            activity.addWaterFoodItemResult.launch(intent)
            activity.cancelSnackbar()
        }
    }

    override fun triggerAsyncItemsInit(
        activity: AbstractNavDrawerActivity,
        itemsLiveData: MutableLiveData<MutableList<FoodWrapper>>
    ) {
        val appContext = activity.appContext
        // Without a preferences facade the list is never loaded and itemsLiveData keeps its
        // current value.
        val preferencesFacade = appContext.preferences ?: return
        val foodOrRecipeIds: List<FoodOrRecipeId> =
            preferencesFacade.getWaterInputFoodOrRecipeIds(activity)
        val callback: IDataAccessCallback<MutableList<FoodWrapper>> =
            object : IDataAccessCallback<MutableList<FoodWrapper>> {
                override fun callOnSuccessFromUiThread(): Boolean = true

                override fun onSuccess(foodWrappers: MutableList<FoodWrapper>) {
                    // Replaces the whole list at once; LiveData allows assigning value only on the
                    // main thread.
                    itemsLiveData.value = foodWrappers
                }

                override fun onFailure(error: IDataAccessError) {
                    // On failure the activity handles the error and the list stays unchanged.
                    activity.handleDataAccessError(error)
                }

                override fun onCancelled() {
                    // currently not used
                }
            }
        WaterInputUtil.loadFoodsAndRecipes(
            activity,
            foodOrRecipeIds,
            callback
        )
    }

    fun addNewFood(
        activity: AbstractListConfigActivity<Food, FoodWrapper, out AbstractListConfigViewModel<Food, FoodWrapper>>,
        foodId: Long,
        isVirtualFood: Boolean
    ) {
        // Ids of zero or below are ignored, including the -1 default used when the result carried
        // no id.
        if (foodId > 0) {
            val oldFoods = itemsLiveData.value
            // If the list has not been loaded yet, the selection is dropped.
            if (oldFoods != null) {
                // Plain foods and recipe-based virtual foods are checked separately. For example,
                // food 7 is still accepted when the list holds virtual food 7, but not when it
                // already holds plain food 7.
                val currentFoodIds: Set<Long> = if (isVirtualFood) {
                    oldFoods.filter { foodWrapper: FoodWrapper ->
                        foodWrapper.isVirtualFood
                    }.map { foodWrapper: FoodWrapper ->
                        foodWrapper.wrapped.id
                    }.toSet()
                } else {
                    oldFoods.filter { foodWrapper: FoodWrapper ->
                        !foodWrapper.isVirtualFood
                    }.map { foodWrapper: FoodWrapper ->
                        foodWrapper.wrapped.id
                    }.toSet()
                }
                if (!currentFoodIds.contains(
                        foodId
                    )
                ) {
                    val appContext = activity.appContext
                    val dataAccessCallback: IDataAccessCallback<Food?> =
                        object : IDataAccessCallback<Food?> {
                            override fun callOnSuccessFromUiThread(): Boolean = true

                            override fun onSuccess(result: Food?) {
                                if (result != null) {
                                    val oldFoodWrappers = itemsLiveData.value
                                    if (oldFoodWrappers != null) {
                                        // The existing list is mutated, then a copy is assigned,
                                        // so observers are notified with a new list object rather
                                        // than the same reference.
                                        oldFoodWrappers.add(
                                            FoodWrapper(
                                                activity,
                                                result,
                                                isVirtualFood
                                            )
                                        )
                                        itemsLiveData.value = ArrayList(oldFoodWrappers)
                                        // The new entry is persisted at once and the options menu
                                        // is rebuilt for the longer list.
                                        saveCurrentListToPreferences(activity)
                                        activity.invalidateOptionsMenu()
                                    }
                                }
                            }

                            override fun onFailure(error: IDataAccessError) {
                                activity.handleDataAccessError(error)
                            }

                            override fun onCancelled() {
                                // currently not used
                            }
                        }
                    if (isVirtualFood) {
                        // Recipe ids are resolved to a virtual food built from the recipe, and
                        // plain ids to the stored food; both report to the same callback.
                        appContext.dataAccess.getVirtualFoodFromRecipe(
                            activity,
                            appContext,
                            dataAccessCallback,
                            foodId,
                            false
                        )
                    } else {
                        appContext.dataAccess.getFood(activity, dataAccessCallback, foodId, true)
                    }
                }
            }
        }
    }

    /**
     * Maps each wrapper to its id and virtual flag in displayed order, so [food 3, recipe 5] is
     * stored as (3,false),(5,true). Nothing is written if the list is not loaded or preferences
     * are missing.
     */
    fun saveCurrentListToPreferences(activity: AbstractNavDrawerActivity) {
        val foodWrappers = itemsLiveData.value
        if (foodWrappers != null) {
            val foodOrRecipeIds = foodWrappers.map { foodWrapper: FoodWrapper ->
                FoodOrRecipeId(
                    foodWrapper.foodId, foodWrapper.isVirtualFood
                )
            }.toList()
            val preferencesFacade = activity.appContext.preferences
            preferencesFacade?.setWaterInputFoodOrRecipeIds(activity, foodOrRecipeIds)
        }
    }

    private companion object {
        private const val NUM_MAX_ITEMS = 10
    }
}
