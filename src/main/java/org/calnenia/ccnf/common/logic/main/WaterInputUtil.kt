/*
 * Fills the water widgets of the main screen and records drinks as consumptions. The glass view
 * shows the day's amount against a target in the user's unit system. Two spinners list the
 * configured amounts and foods; each list ends with an entry that opens its configuration screen.
 * A selection is saved to preferences and restored on the next fill. Pressing add reads both
 * selections, picks a meal, then loads the day's consumptions on a new thread and either raises a
 * matching consumption or inserts a new one, ending with a UI refresh and a snackbar.
 */
package org.calnenia.ccnf.common.logic.main

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import app.dataload.DecimalUtils
import app.dataload.UnitConverter
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.database.IIdProvider
import org.calnenia.android.common.util.DateNoMilliseconds
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.main.water.AmountListConfigActivity
import org.calnenia.ccnf.common.gui.main.water.FoodListConfigActivity
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.gui.util.WaterGlassView
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.VolumeUnit
import org.calnenia.ccnf.common.io.prefs.FoodOrRecipeId
import org.calnenia.ccnf.common.io.prefs.Meal
import org.calnenia.ccnf.common.io.prefs.MealPresets
import org.calnenia.ccnf.common.io.prefs.UnitSystem
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds no state of its own. The wrapper lists passed in by callers are the shared state: the
 * amount list is rebuilt and searched while locked on the list object.
 */
object WaterInputUtil {

    /**
     * Adds amountMl to the last consumption of the day that has the same food id and the same
     * food-or-recipe kind, and, when a meal is given, whose time that meal matches. If there is
     * none, it inserts a new consumption. The load callback does not ask for main-thread delivery,
     * but the insert and update callbacks do, so updateUi runs on the main thread.
     */
    private fun addConsumptionToExistingFoodOrNew(
        activity: AbstractNavDrawerActivity,
        currentDate: DateNoTime,
        foodId: Long, isVirtualFood: Boolean,
        amountMl: Double, meal: Meal?
    ) {
        // The date is computed once up front. It is only used when a new consumption has to be
        // created.
        val milliseconds = calculateConsumptionDate(currentDate, meal)
        val context = activity.appContext
        val callback: IDataAccessCallback<List<IIdProvider>> =
            object : IDataAccessCallback<List<IIdProvider>> {
                override fun onSuccess(consumptionsAndTrainings: List<IIdProvider>?) {
                    // The loaded list mixes consumptions with other id providers, so
                    // filterIsInstance keeps only the consumptions.
                    var consumption: Consumption? = null
                    if (consumptionsAndTrainings != null) {
                        // isFromFood is true for plain foods and false for recipe-based virtual
                        // foods, so a food and a recipe that share an id are never merged.
                        // Example: with no meal, two earlier entries of food 7 that day means the
                        // later one in list order gets the amount.
                        consumption = consumptionsAndTrainings
                            .filterIsInstance<Consumption>()
                            .filter { it.foodId == foodId && it.isFromFood == !isVirtualFood }
                            .lastOrNull { meal == null || meal.matchesTime(it.date.toDate()) }
                    }
                    if (consumption == null) {
                        // The computed date goes into both date arguments of the new consumption.
                        consumption = Consumption(amountMl, foodId, milliseconds, milliseconds)
                        // The flag is stored inverted: a virtual food is not from a food.
                        consumption.setIsFromFood(!isVirtualFood)
                        val insertCallback: IDataAccessCallback<Long> =
                            object : IDataAccessCallback<Long> {
                                override fun onSuccess(consumptionId: Long?) {
                                    activity.updateUi()
                                    displaySuccessSnackbar(activity, foodId, isVirtualFood, amountMl)
                                }

                                // Returning true puts onSuccess on the main thread, where updateUi
                                // and the snackbar lookup start.
                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return true
                                }

                                override fun onCancelled() {}
                                override fun onFailure(error: IDataAccessError) {
                                    activity.handleDataAccessError(error)
                                }
                            }
                        context.dataAccess.insertConsumption(
                            activity,
                            insertCallback,
                            consumption
                        )
                    } else {
                        // The found consumption is changed in place and then written back.
                        // Example: an existing 250 ml plus a new 200 ml is saved as 450 ml.
                        consumption.amount = consumption.amount + amountMl
                        val updateCallback: IDataAccessCallback<Void> =
                            object : IDataAccessCallback<Void> {
                                override fun onSuccess(result: Void?) {
                                    activity.updateUi()
                                    displaySuccessSnackbar(activity, foodId, isVirtualFood, amountMl)
                                }

                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return true
                                }

                                override fun onCancelled() {}
                                override fun onFailure(error: IDataAccessError) {
                                    activity.handleDataAccessError(error)
                                }
                            }
                        context.dataAccess.updateConsumption(
                            activity,
                            updateCallback,
                            consumption
                        )
                    }
                }

                // Returning false means the result is not posted to the main thread. The insert or
                // update is issued from whatever thread delivers it.
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onCancelled() {}
                override fun onFailure(error: IDataAccessError) {
                    activity.handleDataAccessError(error)
                }
            }

        val runnable = Runnable {
            // currentDate is passed for both date arguments, so only that one day's entries are
            // requested.
            context.dataAccess.getAllConsumptionsAndTrainings(
                activity,
                context,
                callback,
                currentDate,
                currentDate,
                72.0,
                false,
                null
            )
        }
        // The query is started from a new plain thread, so the caller is not blocked while it is
        // issued.
        Thread(runnable).start()
    }

    /**
     * With a meal, the date of currentDate is handed to meal.adjustDateForMeal to pick the time.
     * Without one, it keeps currentDate's day and takes the current hour and minute, with seconds
     * and milliseconds set to zero. Example: a past day viewed at 14:37:52 gives that day at
     * 14:37:00.
     */
    private fun calculateConsumptionDate(
        currentDate: DateNoTime,
        meal: Meal?
    ): DateNoMilliseconds {
        return if (meal != null) {
            val date = DateNoMilliseconds(
                currentDate.toDate()
            )
            meal.adjustDateForMeal(date)
        } else {
            val now = Calendar.getInstance()
            val timeWithSameDateAndNow = Calendar.getInstance()
            timeWithSameDateAndNow.time = currentDate.toDate()
            timeWithSameDateAndNow[Calendar.HOUR_OF_DAY] = now[Calendar.HOUR_OF_DAY]
            timeWithSameDateAndNow[Calendar.MINUTE] = now[Calendar.MINUTE]
            timeWithSameDateAndNow[Calendar.SECOND] = 0
            timeWithSameDateAndNow[Calendar.MILLISECOND] = 0
            DateNoMilliseconds(timeWithSameDateAndNow.time)
        }
    }

    /**
     * Loads the food or virtual food only for its name and amount type. It then posts a short
     * multi-line snackbar to the main looper. Load failures are ignored, so no message appears.
     */
    internal fun displaySuccessSnackbar(
        activity: AbstractNavDrawerActivity,
        foodId: Long, isVirtualFood: Boolean, amountMl: Double
    ) {
        val foodCallback: IDataAccessCallback<Food> = object : IDataAccessCallback<Food> {
            override fun onSuccess(food: Food?) {
                // The snackbar is skipped if the food no longer loads or the activity is closing.
                if (food == null || activity.isFinishing) {
                    return
                }
                // The amount is formatted with one decimal. The unit label is grams only for foods
                // measured in grams and millilitres for every other amount type.
                val v = DecimalUtils.formatClamped(amountMl, 1, true)
                val volumeUnit = if (food.amountType == AmountType.GRAMS)
                    activity.getString(R.string.display_unit_grams)
                else
                    activity.getString(R.string.display_unit_ml)
                val messageText = activity.getString(
                    R.string.water_input_consumption_added,
                    v, volumeUnit, food.name
                )
                // This blocks the delivering thread for 250 ms before posting. Because
                // callOnSuccessFromUiThread returns false, the callback is not asked to run on the
                // main thread.
                Thread.sleep(250)
                val handler = Handler(Looper.getMainLooper())
                handler.post { displaySnackbar(activity, messageText) }
            }

            private fun displaySnackbar(
                activity: AbstractNavDrawerActivity,
                messageText: String?
            ) {
                // Checked again on the main thread because the activity may have started finishing
                // during the pause and the post.
                if (!activity.isFinishing) {
                    SnackbarManager.show(
                        Snackbar.with(activity)
                            .type(SnackbarType.MULTI_LINE)
                            .text(messageText)
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true), activity
                    )
                }
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onCancelled() {}
            override fun onFailure(error: IDataAccessError) {
            }
        }
        // Recipe-based entries are resolved through getVirtualFoodFromRecipe, plain foods through
        // getFood. This mirrors the kind check used when matching consumptions.
        if (isVirtualFood) {
            activity.appContext.dataAccess.getVirtualFoodFromRecipe(
                activity,
                activity.appContext, foodCallback, foodId, false
            )
        } else {
            activity.appContext.dataAccess.getFood(
                activity,
                foodCallback, foodId, true
            )
        }
    }

    /**
     * Builds the spinner list in the order of foodAndRecipeIds, taking each entry out of its map.
     * Ids that did not load are skipped. A repeated id finds nothing the second time and is
     * dropped. Entries left in the maps follow, foods before recipes. Example: ids [R5, F3, F3]
     * with food 3 and recipe 5 loaded gives [recipe 5, food 3]. Both maps are emptied of matched
     * entries as a side effect.
     */
    internal fun mergeFoodsAndRecipes(
        activity: AbstractNavDrawerActivity,
        foodAndRecipeIds: List<FoodOrRecipeId>,
        foods: MutableMap<Long, Food>,
        recipes: MutableMap<Long, Food>,
        callback: IDataAccessCallback<in MutableList<FoodWrapper>>
    ) {
        val foodWrappers: MutableList<FoodWrapper> = ArrayList()
        for (foodAndRecipeId in foodAndRecipeIds) {
            var wrapper: FoodWrapper? = null
            var food: Food? = null
            try {
                if (foodAndRecipeId.isVirtualFood) {
                    food = recipes.remove(foodAndRecipeId.id)
                } else {
                    food = foods.remove(foodAndRecipeId.id)
                }
            } catch (_: NullPointerException) {
            }
            if (food != null) {
                wrapper = FoodWrapper(activity, food, foodAndRecipeId.isVirtualFood)
            }
            if (wrapper != null) {
                foodWrappers.add(wrapper)
            }
        }
        for (food in foods.values) {
            foodWrappers.add(FoodWrapper(activity, food, false))
        }
        for (recipe in recipes.values) {
            foodWrappers.add(FoodWrapper(activity, recipe, true))
        }
        // Respects the callback's thread preference. fillFoodSpinner's callback asks for the main
        // thread, so its adapter work is posted there.
        if (callback.callOnSuccessFromUiThread()) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { callback.onSuccess(foodWrappers) }
        } else {
            callback.onSuccess(foodWrappers)
        }
    }

    /**
     * Hides the section and returns when not visible. Otherwise it sets the glass fill as a
     * percentage of tableValue and shows both values converted into one unit. Without
     * recommendation rights, the target text and the state icon are replaced by the pro label and
     * the help icon.
     */
    fun displayWaterInput(
        context: Context,
        appContext: ICcnfAppContext,
        visible: Boolean,
        value: Double,
        tableValue: Double,
        volumeUnit: VolumeUnit,
        iconResId: Int,
        displayRecommendationAndState: Boolean,
        waterSection: View, glass: WaterGlassView,
        currentTextView: TextView,
        currentTargetTextView: TextView,
        currentUnitTextView: TextView,
        waterStateIcon: ImageView
    ) {
        waterSection.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!visible) {
            return
        }
        // Example: 1500 out of 2000 gives 75.0. Going over the target gives more than 100 and is
        // passed on unclamped. A negative value or a zero or negative target gives 0, which also
        // avoids dividing by zero.
        val fillLevel =
            if (value < 0.0 || tableValue <= 0.0) 0.0 else 100.0 * (value / tableValue)
        glass.setFillLevel(fillLevel)
        val ccnfPreferences = appContext.preferences
        val unitSystem = ccnfPreferences.getUnitSystem(context)
        // Any unit system other than metric or imperial falls through to US fluid ounces.
        val displayUnit = when (unitSystem) {
            UnitSystem.METRIC -> {
                VolumeUnit.LITER
            }

            UnitSystem.IMPERIAL -> {
                VolumeUnit.IM_FLUID_OUNCE
            }

            else -> {
                VolumeUnit.US_FLUID_OUNCE
            }
        }
        // The unit is chosen from the target value, and the current value is converted into that
        // same unit so the two numbers compare directly. Only the current value is formatted with
        // formatClamped.
        val preferredUnit = UnitConverter.pickVolumeUnit(tableValue, volumeUnit, displayUnit)
        val convertedCurrentValue =
            DecimalUtils.formatClamped(UnitConverter.convertVolume(value, volumeUnit, preferredUnit), 1, false)
        val convertedTableValue =
            DecimalUtils.format(UnitConverter.convertVolume(tableValue, volumeUnit, preferredUnit), 1, false)
        currentTextView.text = convertedCurrentValue
        currentTargetTextView.text =
            if (!displayRecommendationAndState) context.getString(R.string.display_value_pro) else convertedTableValue
        currentUnitTextView.text = preferredUnit.toString()
        waterStateIcon.setImageResource(if (displayRecommendationAndState) iconResId else R.drawable.help)
    }

    /**
     * Rebuilds the amount list from the stored amounts plus a trailing -1 entry that opens the
     * amount configuration. Without a pro feature, choosing any position other than 0 shows a
     * warning and resets the selection. With one, a choice is stored as the last amount.
     */
    fun fillAmountSpinner(
        activity: AbstractNavDrawerActivity,
        amountWrappers: MutableList<AmountWrapper>, spinner: Spinner
    ) {
        val context = activity.appContext
        // The licence check runs once per fill. The listener keeps using this captured value until
        // the spinner is filled again.
        val proVersion = context.isProVersion(
            activity,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
            FeatureEnum.FEATURE_PURINE2_PRO
        )
        val ccnfPreferences = context.preferences

        val unitSystem = ccnfPreferences
            .getUnitSystem(activity)
        val waterInputAmounts = ccnfPreferences.getWaterInputAmountsMl(activity)
        // Locked on the list, the same lock the selection lookup uses, so that lookup never sees a
        // half-rebuilt list.
        synchronized(amountWrappers) {
            amountWrappers.clear()
            amountWrappers.addAll(waterInputAmounts
                .map { AmountWrapper(activity, unitSystem, it) })
            // last entry opens the amount list configuration
            amountWrappers.add(AmountWrapper(activity, unitSystem, -1.0))
        }
        val spinnerArrayAdapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_item, amountWrappers
        )
        spinnerArrayAdapter
            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerArrayAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?, position: Int, id: Long
            ) {
                // For users without a pro feature, position 0 is the only usable entry. The reset
                // below selects 0 for them, unless no last amount is stored, in which case it
                // leaves the selection unchanged.
                if (!proVersion) {
                    if (position > 0) {
                        if (CcnfEdition.FULL == context.edition) {
                            activity.displayProPlatinumVersionWarningSnackbar()
                        } else {
                            activity.displayProVersionWarningSnackbar()
                        }
                    }
                    updateWaterInputAmountSpinnerSelection(
                        activity, context,
                        amountWrappers, spinner
                    )
                    return
                }

                val wrapper = amountWrappers[position]
                // The trailing -1 entry, or any non-positive amount, opens the configuration
                // screen instead of being stored.
                if (wrapper.amountMl <= 0.0) {
                    val intent = Intent(activity, AmountListConfigActivity::class.java)
                    activity.startActivity(intent)
                } else {
                    ccnfPreferences.setLastWaterInputAmountMl(
                        activity,
                        wrapper.amountMl
                    )
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Restores the stored selection right after the adapter is set. The selection update reads
        // the adapter's count, so this order is required.
        updateWaterInputAmountSpinnerSelection(activity, context, amountWrappers, spinner)
    }

    /**
     * Loads the configured foods and recipes asynchronously. The list, the adapter and the
     * listener are only replaced inside the callback, so the spinner keeps its old content until
     * loading finishes. The selection rules match the amount spinner, with DUMMY_FOOD standing for
     * the configuration entry.
     */
    fun fillFoodSpinner(
        activity: AbstractNavDrawerActivity,
        foodWrappers: MutableList<FoodWrapper>, spinner: Spinner
    ) {
        val context = activity.appContext
        val proVersion = context.isProVersion(
            activity,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
            FeatureEnum.FEATURE_PURINE2_PRO
        )
        val ccnfPreferences = context.preferences

        val waterInputFoodOrRecipeIds = ccnfPreferences
            .getWaterInputFoodOrRecipeIds(activity)
        loadFoodsAndRecipes(
            activity,
            waterInputFoodOrRecipeIds,
            object : IDataAccessCallback<List<FoodWrapper>> {
                override fun onSuccess(loadedFoodWrappers: List<FoodWrapper>) {
                    foodWrappers.clear()
                    foodWrappers.addAll(loadedFoodWrappers)
                    // last entry opens the food list configuration
                    foodWrappers.add(FoodWrapper(activity, FoodWrapper.DUMMY_FOOD, false))
                    val spinnerArrayAdapter =
                        ArrayAdapter(
                            activity,
                            android.R.layout.simple_spinner_item, foodWrappers
                        )
                    spinnerArrayAdapter.setDropDownViewResource(
                        android.R.layout
                            .simple_spinner_dropdown_item
                    )
                    spinner.adapter = spinnerArrayAdapter
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?, position: Int, id: Long
                        ) {
                            if (!proVersion) {
                                if (position > 0) {
                                    if (CcnfEdition.FULL == context.edition) {
                                        activity.displayProPlatinumVersionWarningSnackbar()
                                    } else {
                                        activity.displayProVersionWarningSnackbar()
                                    }
                                }
                                updateWaterInputFoodSpinnerSelection(
                                    activity,
                                    context,
                                    foodWrappers,
                                    spinner
                                )
                                return
                            }

                            val wrapper = foodWrappers[position]
                            if (wrapper.wrapped == FoodWrapper.DUMMY_FOOD) {
                                val intent = Intent(activity, FoodListConfigActivity::class.java)
                                activity.startActivity(intent)
                            } else {
                                // Both the id and the recipe flag are stored, because restoring
                                // the selection matches on both.
                                val foodOrRecipeId =
                                    FoodOrRecipeId(wrapper.foodId, wrapper.isVirtualFood)
                                ccnfPreferences.setLastWaterInputFoodOrRecipeId(
                                    activity,
                                    foodOrRecipeId
                                )
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                    updateWaterInputFoodSpinnerSelection(activity, context, foodWrappers, spinner)
                }

                // Returning true makes mergeFoodsAndRecipes post this callback to the main looper,
                // where the spinner is changed.
                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }

                override fun onCancelled() {}
                override fun onFailure(error: IDataAccessError) {
                    activity.handleDataAccessError(error)
                }
            })
    }

    /**
     * Fetches all plain foods in one getFoods call, then requests each recipe separately. When
     * there are no recipes, it merges directly inside the foods callback. A recipe that loads as
     * null still counts toward completion. A failed or cancelled recipe request forwards to the
     * callback without incrementing the counter, so that path does not merge.
     */
    fun loadFoodsAndRecipes(
        activity: AbstractNavDrawerActivity,
        foodAndRecipeIds: List<FoodOrRecipeId>,
        callback: IDataAccessCallback<in MutableList<FoodWrapper>>
    ) {
        val context = activity.appContext
        val foodIds =
            foodAndRecipeIds.filter { !it.isVirtualFood }
                              .map { it.id }
        val foodCallback: IDataAccessCallback<Map<Long, Food>> =
            object : IDataAccessCallback<Map<Long, Food>> {
                override fun onSuccess(foods: Map<Long, Food>?) {
                    // A null result is treated as no foods, and the map is copied so
                    // mergeFoodsAndRecipes can remove entries from it.
                    val foodsWithId = foods?.toMutableMap() ?: mutableMapOf()
                    val recipeIds = foodAndRecipeIds
                        .filter { foodOrRecipeId -> foodOrRecipeId.isVirtualFood }
                        .map { it.id }
                    val recipesWithId = mutableMapOf<Long, Food>()
                    if (recipeIds.isEmpty()) {
                        mergeFoodsAndRecipes(
                            activity,
                            foodAndRecipeIds,
                            foodsWithId,
                            recipesWithId,
                            callback
                        )
                    } else {
                        // The counter is atomic, so exactly one recipe callback reaches
                        // recipeIds.size and triggers the merge. A repeated recipe id is requested
                        // and counted once per occurrence.
                        val counter = AtomicInteger(0)
                        for (recipeId in recipeIds) {
                            val recipeCallback: IDataAccessCallback<Food> =
                                object : IDataAccessCallback<Food> {
                                    override fun onSuccess(recipe: Food?) {
                                        if (recipe != null) {
                                            // Recipe callbacks are not posted to the main thread
                                            // and may run concurrently, so writes to the shared
                                            // map are locked.
                                            synchronized(recipesWithId) {
                                                recipesWithId[recipeId] = recipe
                                            }
                                        }
                                        // merge once every recipe request has answered
                                        if (counter.addAndGet(1) == recipeIds.size) {
                                            mergeFoodsAndRecipes(
                                                activity,
                                                foodAndRecipeIds,
                                                foodsWithId,
                                                recipesWithId,
                                                callback
                                            )
                                        }
                                    }

                                    override fun callOnSuccessFromUiThread(): Boolean {
                                        return false
                                    }

                                    override fun onCancelled() {
                                        callback.onCancelled()
                                    }

                                    override fun onFailure(error: IDataAccessError) {
                                        callback.onFailure(error)
                                    }
                                }
                            context.dataAccess.getVirtualFoodFromRecipe(
                                activity,
                                context, recipeCallback, recipeId, false
                            )
                        }
                    }
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError) {
                    callback.onFailure(error)
                }
            }
        context.dataAccess.getFoods(activity, context, foodCallback, foodIds, true)
    }

    /**
     * Does nothing if either spinner has no selection, the amount is not positive, or the
     * configuration food entry is selected. With meals switched off, no meal is passed and the
     * current time is used.
     */
    fun pressedAddWaterButton(
        activity: AbstractNavDrawerActivity,
        currentDate: DateNoTime,
        amountSpinner: Spinner,
        foodSpinner: Spinner
    ) {
        val amountWrapper = amountSpinner.selectedItem as? AmountWrapper ?: return
        val foodWrapper = foodSpinner.selectedItem as? FoodWrapper ?: return
        val amountMl = amountWrapper.amountMl
        val foodId = foodWrapper.foodId
        val isVirtualFood = foodWrapper.isVirtualFood

        if (amountMl <= 0.0 || foodWrapper.wrapped == FoodWrapper.DUMMY_FOOD) {
            return
        }

        val ccnfPreferences =
            activity.appContext.preferences

        val mealConfig = ccnfPreferences.getMealConfig(activity)
        if (MealPresets.OFF == mealConfig.preset) {
            addConsumptionToExistingFoodOrNew(
                activity,
                currentDate, foodId, isVirtualFood, amountMl, null
            )
        } else {
            val meals = mealConfig.meals
            val liquidsPreferMealNumber = mealConfig.liquidsPreferMealNumber
            // Example: with 4 meals, a preferred number of 1 uses meals[1]. A number of -1 or 4
            // falls back to the meal that getMatchingMeal returns for the current clock time, even
            // when currentDate is another day.
            if (liquidsPreferMealNumber in 0..<meals.size) {
                addConsumptionToExistingFoodOrNew(
                    activity, currentDate, foodId, isVirtualFood,
                    amountMl, meals[liquidsPreferMealNumber]
                )
            } else {
                addConsumptionToExistingFoodOrNew(
                    activity, currentDate, foodId, isVirtualFood,
                    amountMl, mealConfig.getMatchingMeal(Date())
                )
            }
        }
    }

    /**
     * Returns without change when no positive last amount is stored. Pro users get the first entry
     * whose amount equals the stored one exactly, compared as doubles. Everyone else gets position
     * 0. The spinner's adapter must already be set.
     */
    fun updateWaterInputAmountSpinnerSelection(
        context: Context,
        appContext: ICcnfAppContext, amountWrappers: List<AmountWrapper>,
        spinner: Spinner
    ) {
        val proVersion = appContext.isProVersion(
            context,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
            FeatureEnum.FEATURE_PURINE2_PRO
        )
        val ccnfPreferences = appContext.preferences
        val lastAmountMl = ccnfPreferences.getLastWaterInputAmountMl(context)
        if (lastAmountMl <= 0.0) {
            return
        }

        val positionToSelect =
            if (proVersion)
                // Locked on the list to match the lock used while fillAmountSpinner rebuilds it.
                // The result is -1 when no entry matches.
                synchronized(amountWrappers) {
                    amountWrappers.indices
                        .filter { index -> amountWrappers[index].amountMl == lastAmountMl }
                        .minOrNull() ?: -1
                }
            else
                0
        // the last entry is the configuration entry and is never preselected
        if (positionToSelect >= 0 && positionToSelect < spinner.adapter.count - 1) {
            spinner.setSelection(positionToSelect, false)
        }
    }

    /**
     * Ids below 1 mean nothing is stored, and the method returns. For pro users, an entry must
     * match both the stored id and the food-or-recipe kind. Others get position 0. As with
     * amounts, a match on the trailing configuration entry or no match at all leaves the selection
     * unchanged.
     */
    fun updateWaterInputFoodSpinnerSelection(
        context: Context,
        appContext: ICcnfAppContext, foodWrappers: List<FoodWrapper>,
        spinner: Spinner
    ) {
        val proVersion = appContext.isProVersion(
            context,
            FeatureEnum.FEATURE_FULL_PRO_PLATINUM, FeatureEnum.FEATURE_WORLD_PRO,
            FeatureEnum.FEATURE_PURINE2_PRO
        )
        val ccnfPreferences = appContext.preferences
        val lastFoodId = ccnfPreferences
            .getLastWaterInputFoodOrRecipeId(context)
        if (lastFoodId.id < 1L) {
            return
        }

        val positionToSelect =
            if (proVersion)
                synchronized(foodWrappers) {
                    foodWrappers.indices
                        .filter { index ->
                            foodWrappers[index].foodId == lastFoodId.id &&
                                    foodWrappers[index].isVirtualFood == lastFoodId.isVirtualFood
                        }
                        .minOrNull() ?: -1
                }
            else
                0
        // the last entry is the configuration entry and is never preselected
        if (positionToSelect >= 0 && positionToSelect < spinner.adapter.count - 1) {
            spinner.setSelection(positionToSelect, false)
        }
    }

}
