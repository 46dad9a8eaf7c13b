/*
 * Loads, saves, deletes and splits recipes through asynchronous data-access calls, and each step
 * hands its result to a private callback class that starts the next step. Loading reads the recipe
 * data, resolves its ingredient foods in two batches (regular and virtual) and rebuilds a Recipe
 * whose result amount is computed from the resolved ingredients. A successful save writes the
 * recipe food, clears its portions, may add one serving portion and then runs the delete chain.
 * The delete chain removes the recipe data, optionally a list favorite, and updates consumption
 * and ingredient flags in the internal database. Splitting scales each ingredient to one eaten
 * amount; cancellations and most failures pass straight to the caller's callback.
 */
package app.dataload

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.DefaultDataAccessCallbackWithoutErrorCheck
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.DataAccessErrorCategories
import org.calnenia.android.common.dataaccess.error.DataAccessErrorResolveStrategy
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.error.LocalDbNotAvailableError
import org.calnenia.android.common.util.DateNoMilliseconds
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.dataedit.Recipe
import org.calnenia.ccnf.common.io.data.Consumption
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges
import org.calnenia.ccnf.common.io.data.Ingredient
import org.calnenia.ccnf.common.io.data.IngredientData
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import kotlin.math.max

/**
 * Holds no fields: every operation carries its working data in callback constructor fields, so
 * separate calls share no state here.
 */
object RecipeUtil {
    /**
     * Delete a recipe. The recipe is loaded first; if it is not found, the callback gets false.
     * @param activity Activity used for data access.
     * @param recipeId Id of recipe food id.
     * @param recipeIsFavorite Flag if this recipe is (or was) a favorited.
     * @param callback IDataAccessCallback<Any?> that is being called after deletion is done.
     */
    public fun deleteRecipe(activity: AbstractCalneNiaActivity<*>, recipeId: Long, recipeIsFavorite: Boolean, callback: IDataAccessCallback<*>){
        // The loaded Recipe, or null when no recipe data exists, reaches RecipeLookupCallback. It
        // answers false for null and otherwise feeds the recipe into saveRecipe with the favorite
        // flag. The unchecked cast relies on the callback accepting any result type.
        loadRecipe(activity, recipeId, RecipeUtil.RecipeLookupCallback(callback as IDataAccessCallback<Any?>, activity, recipeIsFavorite));
    }

    /**
     * Save a recipe. This also adds an appropriate food to the database.
     */
    public fun saveRecipe(activity: AbstractCalneNiaActivity<*>, aRecipe: Recipe, recipeIsFavorite: Boolean, pCallback: IDataAccessCallback<*>){
        // The recipe's food id also serves as its recipe id in every later call of the chain.
        val foodId = aRecipe.getFoodId();
        // A negative portion count skips the food write and goes straight to the delete chain.
        if (aRecipe.getNumberOfPortions() < 0) {
            deleteRecipeWithFavorite(activity, foodId, recipeIsFavorite, pCallback);
            return;
        }
        val appContext: ICcnfAppContext = activity.appContext as ICcnfAppContext;
        // In the WORLD edition no recipe food is written; only the delete chain runs.
        if (CcnfEdition.WORLD == appContext.getEdition()) {
            deleteRecipeWithFavorite(activity, foodId, recipeIsFavorite, pCallback);
            return;
        }
        val resultAmount: Double = aRecipe.getResultAmount();
        // A negative result amount is reset to zero on the recipe, and the save ends here with a failure.
        if (resultAmount < 0.0) {
            aRecipe.setResultAmount(0.0);
            // Posting to the main looper delivers the failure after this method has returned, even
            // when it is called on the main thread.
            Handler(Looper.getMainLooper()).post { pCallback.onFailure(MessageError("Invalid result amount " + resultAmount)) }
            return;
        }
        // Water reduction is read only when something remains after cooking, so a result amount of
        // 0 keeps it at 0.
        var waterReduction = 0.0;
        if (resultAmount > 0) {
            waterReduction = aRecipe.getWaterReduction();
            if (waterReduction < 0.0) {
                aRecipe.setWaterReduction(0.0);
                waterReduction = 0.0;
            } else if (waterReduction >= resultAmount) {
                // Keeps the reduction below the result amount: result 500 with reduction 600
                // becomes 499.9, while result 0.05 gives max(0, -0.05) = 0.
                aRecipe.setWaterReduction(max(0.0, resultAmount - 0.1));
                waterReduction = aRecipe.getWaterReduction();
            }
        }
        val items = aRecipe.getItems();
        // The estimated water amount is later subtracted from the result amount to size the
        // serving portion in PortionCallback.
        val estimatedWaterAmount: Double = RecipePurineCalculator.estimateWaterAmount(items, waterReduction);
        val existsCallback = RecipeUtil.RecipeSaver(activity, appContext, items, resultAmount, estimatedWaterAmount, aRecipe, recipeIsFavorite, pCallback as IDataAccessCallback<Any?>);
        // existsFood answers whether the food id is already stored; RecipeSaver then chooses
        // update or insert.
        appContext.getDataAccess().existsFood(activity, existsCallback as IDataAccessCallback<Boolean>, foodId);
    }

    public fun loadRecipe(activity: AbstractCalneNiaActivity<*>, recipeId: Long, callback: IDataAccessCallback<*>){
        val appContext: ICcnfAppContext = activity.appContext as ICcnfAppContext;
        // Result order: RecipeLoadCallback builds the Recipe shell, loadRecipeIngredients fills
        // its items, and RecipeResultCallback hands the finished Recipe, or null, to the caller.
        val recipeDataCallback: RecipeLoadCallback = RecipeUtil.RecipeLoadCallback(callback as IDataAccessCallback<Any?>, activity, recipeId);
        appContext.getDataAccess().getRecipeData(activity, recipeDataCallback as IDataAccessCallback<RecipeData>, recipeId);
    }

    /**
     * Loads the recipe data and deletes it, together with a list favorite if flagged.
     */
    private fun deleteRecipeWithFavorite(activity: AbstractCalneNiaActivity<*>, recipeId: Long, recipeIsFavorite: Boolean, callback: IDataAccessCallback<*>) {
        val appContext: ICcnfAppContext = activity.appContext as ICcnfAppContext
        // The delete chain starts from the stored recipe data, and RecipeDeleteCallback carries on
        // even if this load fails.
        val deleteCallback = RecipeDeleteCallback(appContext, activity, callback as IDataAccessCallback<Any?>, recipeIsFavorite, recipeId)
        appContext.getDataAccess().getRecipeData(activity, deleteCallback as IDataAccessCallback<RecipeData>, recipeId)
    }

    /**
     * Update the food flag of all Consumption entities of the recipe's food.
     * @param pRecipeId Recipe's ID. This is also the ID of the recipe's food.
     */
    fun updateFoodFlag(pDb: ICcnfDatabase, pIsFavorite: Boolean, pRecipeId: Long): Boolean {
        // The count is only logged; the result is true for any count, including zero.
        val updatedCount: Int = pDb.setFoodFlagOfAllConsumptionsForFoodId(pIsFavorite, pRecipeId);
        Log.d("RecipeUtil", "Updated food flag of " + updatedCount + " Consumption entities.");
        return true;
    }
    fun updateVirtualFoodFlag(pDb: ICcnfDatabase, pIsVirtual: Boolean, pRecipeId: Long): Boolean {
        // Same pattern as updateFoodFlag: the number of updated IngredientData rows is logged and
        // true is returned regardless.
        val updatedCount: Int = pDb.setVirtualFoodFlagOfAllIngredientDataForFoodId(pIsVirtual, pRecipeId);
        Log.d("RecipeUtil", "Updated virtual food flag of " + updatedCount + " IngredientData entities.");
        return true;
    }


    /**
     * Create Consumption entities, one per ingredient, for a consumption of the recipe.
     * @param recipeId Recipe ID of recipe to split into consumptions.
     * @param consumptionAmount Amount of single consumption  (not the whole recipe).
     * @param consumptionDate  Date the recipe is consumed at.
     * @param aCallback IDataAccessCallback<Any?> on success a List<Consumption> containing (unsaved!)
     *                  Consumption entities.
     */
    public fun splitRecipeConsumptions(activity: AbstractCalneNiaActivity<*>, recipeId: Long, consumptionAmount: Double, consumptionDate: DateNoMilliseconds, aCallback: IDataAccessCallback<*>) {
        // Guard conditions:
        if ((recipeId < 1) || (consumptionAmount <= 0.0)) {
            Log.e("RecipeUtil", "splitRecipeConsumptions: Invalid recipeId ("+recipeId+") or consumptionAmount ("+consumptionAmount+").");
            // Posting makes this failure arrive asynchronously on the main thread, like the other
            // outcomes of this method.
            Handler(Looper.getMainLooper()).post(Runnable({ reportInvalidRecipe(aCallback, recipeId, consumptionAmount); }));
            return;
        }
        // SplitCallback receives the loaded Recipe, whose result amount RecipeResultCallback has
        // already set from its resolved ingredients.
        loadRecipe(activity, recipeId, RecipeUtil.SplitCallback(recipeId, consumptionAmount, consumptionDate, aCallback as IDataAccessCallback<Any?>));
    }

    /**
     * Runs after the food's old portions are deleted. It decides whether to add one serving
     * portion, and it ends either by starting the delete chain or by passing on a failure or
     * cancellation.
     */
    private class PortionCallback(private val flag: Boolean, private val activity: AbstractCalneNiaActivity<*>, private val recipe: Recipe, private val callback: IDataAccessCallback<Any?>, private val resultAmount: Double, private val estimate: Double, private val context: ICcnfAppContext) : IDataAccessCallback<Any?> {
        fun insertRemainderPortion(v: Void?) {
            // A favorited recipe gets no new portion, and the delete chain also removes its list
            // favorite.
            if (flag) {
                deleteRecipeWithFavorite(activity, recipe.foodId, true, callback)
                return
            }
            // Result amounts under 0.1 count as empty, so no portion is added.
            if (resultAmount < 0.1) {
                deleteRecipeWithFavorite(activity, recipe.foodId, false, callback)
                return
            }
            // Example: result 500, estimated water 100 and 4 portions give (500 - 100) / 4 = 100
            // per portion.
            val weightPerPortion = (resultAmount - estimate) / recipe.numberOfPortions
            // A per-portion weight under 0.1, for instance when the water estimate eats up the
            // result, also skips the portion.
            if (weightPerPortion < 0.1) {
                deleteRecipeWithFavorite(activity, recipe.foodId, false, callback)
                return
            }
            // One regular serving with factor 1.0 whose weight is the per-portion share; it is
            // editable and has no custom unit.
            val portion = Portion()
            portion.id = 0L
            portion.foodId = recipe.getFoodId()
            portion.portionFactor = 1.0
            portion.predefinedPortionUnit = PredefinedPortionUnit.SERVING_REGULAR
            portion.weightOrVolume = weightPerPortion
            portion.customUnit = null
            portion.isReadOnly = false
            portion.externalId = -1
            val portionCallback = PortionInsertCallback(activity, recipe, flag, callback)
            // Once the insert succeeds, PortionInsertCallback starts the delete chain with this
            // callback's flag.
            context.dataAccess.insertPortion(activity, portionCallback as IDataAccessCallback<Long>, portion)
        }

        override fun onSuccess(portion: Any?) {
            // The delete result carries no payload; the cast only matches the signature of
            // insertRemainderPortion.
            insertRemainderPortion(portion as Void?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        /**
         * No UI-thread delivery is requested for this intermediate step; the caller's own
         * preference is checked where final results are handed on.
         */
        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * Receives the exists answer for the recipe food and writes the food by update or insert. It
     * then deletes the food's portions and hands over to PortionCallback.
     */
    private class RecipeSaver(private val activity: AbstractCalneNiaActivity<*>, private val context: ICcnfAppContext, private val items: List<Ingredient?>, private val resultAmount: Double, private val estimate: Double, private val recipe: Recipe, private val flag: Boolean, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        fun deletePortions() {
            val portionCallback = PortionCallback(flag, activity, recipe, callback, resultAmount, estimate, context)
            context.dataAccess.deletePortionsForFood(activity, portionCallback as IDataAccessCallback<Void>, recipe.foodId)
        }

        fun saveFood(exists: Boolean?) {
            // createRecipeFood derives the food's values from the ingredients, result amount,
            // water estimate and amount type; the assignments below then overwrite identity and
            // bookkeeping fields.
            val f = RecipePurineCalculator.createRecipeFood(activity, context, items, resultAmount, estimate, recipe.amountType)
            // The food reuses the recipe's food id, the same id later used for portion deletion
            // and for the flag updates.
            f.setId(recipe.foodId, true)
            f.name = recipe.name
            f.categoryId = -1L
            f.categoryId2 = -1L
            f.amountType = recipe.amountType
            f.comment = recipe.comment
            f.brand = ""
            // The food is flagged deleted exactly when the favorite flag passed to saveRecipe is
            // true.
            f.isDeleted = flag
            f.setIsVirtualFromRecipe(false)
            f.setWasFromPublicRecipe(false)
            f.setCopiedId(-1L)
            f.setStorageTimeoutDate(-1)
            f.setUploadId(UploadIds.NO_UPLOAD.value)
            val vi = FoodValueIndices.INDEX_ENERGY
            // A negative energy value is raised to 0 before storing.
            if (f.getValue(vi) < 0.0) {
                f.setValue(vi, 0.0)
            }
            // A null answer from existsFood counts as not existing, so the food is inserted.
            if (exists == true) {
                val updateCallback: IDataAccessCallback<Any?> = object : IDataAccessCallback<Any?> {
                    override fun onSuccess(o: Any?) {
                        deletePortions()
                    }

                    override fun onCancelled() {
                        callback.onCancelled()
                    }

                    override fun onFailure(error: IDataAccessError?) {
                        callback.onFailure(error)
                    }

                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }
                }
                // Both branches continue in the same way with deletePortions once the write
                // succeeds.
                context.dataAccess.updateFood(activity, updateCallback as IDataAccessCallback<Void>, f)
            } else {
                val insertCallback: IDataAccessCallback<Any?> = object : IDataAccessCallback<Any?> {
                    override fun onSuccess(o: Any?) {
                        deletePortions()
                    }

                    override fun onCancelled() {
                        callback.onCancelled()
                    }

                    override fun onFailure(error: IDataAccessError?) {
                        callback.onFailure(error)
                    }

                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }
                }
                context.dataAccess.insertFood(activity, insertCallback as IDataAccessCallback<Boolean>, f, null, true)
            }
        }

        override fun onSuccess(exists: Any?) {
            // The Boolean from existsFood arrives untyped and is cast here.
            saveFood(exists as Boolean?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * Bridges loadRecipe to saveRecipe for deleteRecipe. A missing recipe reports success with
     * false, and any loaded recipe goes through the full save and delete chain.
     */
    private class RecipeLookupCallback(private val callback: IDataAccessCallback<Any?>, private val activity: AbstractCalneNiaActivity<*>, private val flag: Boolean) : IDataAccessCallback<Any?> {
        fun onRecipeLoaded(recipe: Recipe?) {
            if (recipe == null) {
                // The caller's UI-thread preference is honoured by posting to the main looper only
                // when running on another thread; on the main thread the call stays synchronous.
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                    Handler(Looper.getMainLooper()).post { callback.onSuccess(false) }
                } else {
                    callback.onSuccess(false)
                }
                return
            }
            // Passing the caller's callback on means its final success result comes from
            // DatabaseCheckCallback, a Boolean true.
            saveRecipe(activity, recipe, flag, callback)
        }

        override fun onSuccess(recipe: Any?) {
            onRecipeLoaded(recipe as Recipe?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    private class PortionInsertCallback(private val activity: AbstractCalneNiaActivity<*>, private val recipe: Recipe, private val flag: Boolean, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        /**
         * The new portion's id is ignored; only the successful insert matters before the delete
         * chain starts.
         */
        fun onPortionInserted(id: Long?) {
            deleteRecipeWithFavorite(activity, recipe.foodId, flag, callback)
        }

        override fun onSuccess(id: Any?) {
            onPortionInserted(id as Long?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * Carries a fixed message and is always categorised INTERNAL with resolve strategy NONE;
     * getDescription ignores its context argument.
     */
    private class MessageError(private val message: String) : IDataAccessError {
        override fun getDescription(context: Context?): String? {
            return message
        }

        override fun getCategory(): DataAccessErrorCategories? {
            return DataAccessErrorCategories.INTERNAL
        }

        override fun getResolveStrategy(): DataAccessErrorResolveStrategy? {
            return DataAccessErrorResolveStrategy.NONE
        }
    }
    /**
     * Creates the consumption entities for the loaded recipe and passes them to the callback.
     */
    private class SplitCallback(private val recipeId: Long, private val amount: Double, private val consumptionDate: DateNoMilliseconds, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        fun onRecipeForSplit(recipe: Recipe?) {
            // Null comes from RecipeLoadCallback when no recipe data exists for the id.
            if (recipe == null) {
                Log.e("RecipeUtil", "splitRecipeConsumptions: Recipe with ID $recipeId not found.")
                Handler(Looper.getMainLooper()).post { callback.onFailure(MessageError("Recipe not found, ID $recipeId")) }
                return
            }
            val consumptions = createSplitConsumptions(recipe, amount, consumptionDate)
            // An empty list means invalid amounts in the recipe or a recipe without resolved
            // ingredients, and both are reported as failure.
            if (consumptions.isEmpty()) {
                Log.e("RecipeUtil", "splitRecipeConsumptions: No consumptions created for recipe with ID $recipeId.")
                Handler(Looper.getMainLooper()).post { callback.onFailure(MessageError("Split of recipe $recipeId failed")) }
                return
            }
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                Handler(Looper.getMainLooper()).post { callback.onSuccess(consumptions) }
            } else {
                callback.onSuccess(consumptions)
            }
        }

        override fun onSuccess(recipe: Any?) {
            onRecipeForSplit(recipe as Recipe?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /** Deletes the recipe data (if any), removes a list favorite if flagged, then updates the food flags.
     */
    private class RecipeDeleteCallback(private val context: ICcnfAppContext, private val activity: AbstractCalneNiaActivity<*>, private val callback: IDataAccessCallback<Any?>, private val flag: Boolean, private val recipeId: Long) : IDataAccessCallback<Any?> {
        /**
         * Steps run in this order: delete the recipe data if present, remove the list favorite if
         * flagged and present, then update flags in the internal database.
         */
        fun queryInternalDatabase() {
            // The final step, also reached from FavoriteCheckCallback; DatabaseCheckCallback
            // reports the outcome to the caller.
            val dbCallback = DatabaseCheckCallback(callback, recipeId)
            (activity.appContext as ICcnfAppContext).dataAccess.getInternalDatabaseAccess(activity, dbCallback as IDataAccessCallback<ICcnfDatabase>)
        }

        fun checkFavorite() {
            // Without the favorite flag, the favorite lookup is skipped entirely.
            if (!flag) {
                queryInternalDatabase()
                return
            }
            val favoriteCheck = FavoriteCheckCallback(context, activity, recipeId, this, callback)
            context.dataAccess.existsListFavorite(activity, favoriteCheck as IDataAccessCallback<Boolean>, recipeId)
        }

        fun deleteRecipeData(recipeData: RecipeData?) {
            // Missing recipe data is not an error; the chain simply skips the data deletion.
            if (recipeData == null) {
                checkFavorite()
                return
            }
            val deleteCallback = object : IDataAccessCallback<Any?> {
                override fun onSuccess(o: Any?) {
                    checkFavorite()
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError?) {
                    callback.onFailure(error)
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }
            }
            context.dataAccess.deleteRecipeData(activity, deleteCallback as IDataAccessCallback<Void>, recipeData)
        }

        override fun onSuccess(o: Any?) {
            deleteRecipeData(o as RecipeData?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            // A failed recipe-data load is swallowed and the chain continues, so the favorite and
            // flag steps still run.
            checkFavorite()
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * With the internal database open, sets the food flag of all consumptions of the recipe food
     * to true and marks all ingredient data using it as non-virtual.
     */
    private class DatabaseCheckCallback(private val callback: IDataAccessCallback<Any?>, private val recipeId: Long) : IDataAccessCallback<Any?> {
        fun onDatabaseReady(db: ICcnfDatabase?) {
            // A null database ends the chain with LocalDbNotAvailableError instead of a success
            // result.
            if (db == null) {
                callback.onFailure(LocalDbNotAvailableError())
                return
            }
            val result1 = updateFoodFlag(db, true, recipeId)
            val result2 = updateVirtualFoodFlag(db, false, recipeId)
            // Both helpers always return true, so success is always true here.
            val success = result1 && result2
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                Handler(Looper.getMainLooper()).post { callback.onSuccess(success) }
            } else {
                callback.onSuccess(success)
            }
        }

        override fun onSuccess(db: Any?) {
            onDatabaseReady(db as ICcnfDatabase?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * Removes the list favorite only if existsListFavorite answered true, then hands back to
     * RecipeDeleteCallback.queryInternalDatabase.
     */
    private class FavoriteCheckCallback(private val context: ICcnfAppContext, private val activity: AbstractCalneNiaActivity<*>, private val recipeId: Long, private val deleteCallback: RecipeDeleteCallback, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        fun onFavoriteChecked(favoriteExists: Boolean?) {
            val deleteFavorite = object : IDataAccessCallback<Any?> {
                override fun onSuccess(o: Any?) {
                    deleteCallback.queryInternalDatabase()
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError?) {
                    callback.onFailure(error)
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }
            }
            if (favoriteExists == true) {
                context.dataAccess.deleteListFavorite(activity, deleteFavorite as IDataAccessCallback<Void>, recipeId)
            } else {
                // Calling the continuation directly gives both cases one path; here it runs
                // synchronously on the current thread.
                deleteFavorite.onSuccess(null)
            }
        }

        override fun onSuccess(o: Any?) {
            onFavoriteChecked(o as Boolean?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    private class RecipeLoadCallback(private val callback: IDataAccessCallback<Any?>, private val activity: AbstractCalneNiaActivity<*>, private val recipeId: Long) : IDataAccessCallback<Any?> {
        /**
         * Turns stored RecipeData into a Recipe shell and starts loading ingredients into its item
         * list.
         */
        fun onRecipeDataLoaded(recipeData: RecipeData?) {
            if (recipeData == null) {
                // A missing recipe is delivered as null immediately, without the main-thread check
                // used elsewhere.
                callback.onSuccess(null)
                return
            }
            val result = Recipe()
            result.foodId = recipeId
            result.name = recipeData.getName()
            result.amountType = recipeData.getAmountType()
            // Copy id and storage timeout get -1, matching what saveFood writes for the food; the
            // community upload marker is also -1.
            result.setCopiedId(-1L)
            result.setStorageTimeoutDate(-1)
            result.setUploaded2CommunityServer(-1L)
            result.comment = recipeData.getComment()
            result.waterReduction = recipeData.getWaterReduction()
            result.numberOfPortions = recipeData.getNumberOfPortions()
            result.isPrivate = recipeData.isPrivate
            result.copiedFromPublicRecipeId = recipeData.getCopiedFromPublicRecipeId()
            val resultCallback = RecipeResultCallback(result, callback)
            // Items are cleared first so that the list holds only the ingredients resolved by this
            // load.
            val filledIngredients = result.items
            filledIngredients.clear()
            // resultAmount is not copied from the recipe data; RecipeResultCallback sets it after
            // the ingredients are resolved.
            loadRecipeIngredients(activity, recipeData, filledIngredients, resultCallback)
        }

        override fun onSuccess(recipeData: Any?) {
            onRecipeDataLoaded(recipeData as RecipeData?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    private class RecipeResultCallback(private val recipe: Recipe, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        /**
         * Finishes a load: true delivers the Recipe and any other answer delivers null.
         * IngredientsCallback always answers true.
         */
        fun onExistsChecked(exists: Boolean?) {
            if (exists == true) {
                // The result amount is computed by totalIngredientAmount from the resolved items,
                // so ingredients skipped for a missing food do not contribute.
                val total = RecipePurineCalculator.totalIngredientAmount(recipe.items)
                recipe.resultAmount = total
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                    Handler(Looper.getMainLooper()).post { callback.onSuccess(recipe) }
                } else {
                    callback.onSuccess(recipe)
                }
            } else {
                if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                    Handler(Looper.getMainLooper()).post { callback.onSuccess(null) }
                } else {
                    callback.onSuccess(null)
                }
            }
        }

        override fun onSuccess(exists: Any?) {
            onExistsChecked(exists as Boolean?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    /**
     * Receives the regular foods, then fetches the virtual foods, then builds Ingredient entries
     * and writes back any corrected food ids before reporting true.
     */
    private class IngredientsCallback(private val virtualFoodIds: List<Long?>, private val context: ICcnfAppContext, private val activity: AbstractCalneNiaActivity<*>, private val ingredients: List<IngredientData>, private val isWorld: Boolean, private val list: MutableList<Ingredient?>, private val recipeData: RecipeData?, private val callback: IDataAccessCallback<Any?>) : IDataAccessCallback<Any?> {
        fun onFoodsLoaded(foods: Map<Long?, Food?>?) {
            val virtualFoodsCallback: IDataAccessCallback<Any?> = object : IDataAccessCallback<Any?> {
                override fun onSuccess(virtualFoods: Any?) {
                    onVirtualFoodsLoaded(virtualFoods as Map<Long?, Food?>?)
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError?) {
                    callback.onFailure(error)
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                fun onVirtualFoodsLoaded(virtualFoods: Map<Long?, Food?>?) {
                    var anyIngredientFixed = false
                    // When both maps are null, no items are added, but the load still reports
                    // success.
                    if ((foods == null) && (virtualFoods == null)) {
                        Log.e("RecipeUtil", "No foods for ingredients found!")
                        // Just continue.
                    } else {
                        for (data in ingredients) {
                            var f: Food? = null
                            // Each ingredient is looked up only in the map that matches its
                            // virtual flag, so a virtual ingredient stays unresolved when the
                            // virtual map is null.
                            if ((data.isVirtualFood) && (virtualFoods != null)) {
                                f = virtualFoods.get(data.foodId)
                            } else if (!data.isVirtualFood) {
                                f = foods?.get(data.foodId)
                            }
                            if (f == null) {
                                Log.e("RecipeUtil", "No food for ingredient found: " + data.foodId)
                                // Only in the WORLD edition and only for ids in the user-defined
                                // range is the stored food id replaced by a fixed regular food id.
                                // The ingredient is still left out of this load.
                                if (isWorld) {
                                    // Patch a default food in for user-defined foods that are missing.
                                    if (IPredefinedFoodRanges.USER_DEFINED_ID_RANGE.contains(data.foodId)) {
                                        data.foodId = 1112
                                        data.isVirtualFood = false
                                        anyIngredientFixed = true
                                    }
                                }
                                continue  // Continue anyway.
                            }
                            // Resolved ingredients keep the order of the stored ingredient data.
                            val ing = Ingredient(f, data.amount)
                            ing.externalId = data.externalId
                            ing.comment = data.comment
                            list.add(ing)
                            // A food returned under a different id than the one requested updates
                            // the stored ingredient to that id.
                            if (f.getId() != data.foodId) {
                                data.foodId = f.getId()
                                anyIngredientFixed = true
                            }
                        }
                        if (anyIngredientFixed) {
                            // The correction is started without waiting for it; the success below
                            // is sent right after the call is made.
                            context.dataAccess.updateRecipeData(activity, DefaultDataAccessCallbackWithoutErrorCheck(), recipeData, true)
                        }
                    }
                    // The answer is true whatever was resolved, including an empty item list.
                    if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                        Handler(Looper.getMainLooper()).post { callback.onSuccess(true) }
                    } else {
                        callback.onSuccess(true)
                    }
                }
            }
            // With no virtual ingredients, the continuation is invoked directly with an empty map
            // and the data-access call is skipped.
            if (virtualFoodIds.isEmpty()) {
                val emptyVirtualFoodMap: Map<Long?, Food?>? = LinkedHashMap<Long?, Food?>(0)
                virtualFoodsCallback.onSuccess(emptyVirtualFoodMap)
                return
            }
            context.dataAccess.getVirtualFoodsFromRecipe(activity, context, virtualFoodsCallback as IDataAccessCallback<Map<Long, Food>>, virtualFoodIds, false)
        }

        override fun onSuccess(foods: Any?) {
            onFoodsLoaded(foods as Map<Long?, Food?>?)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

        override fun onFailure(error: IDataAccessError?) {
            callback.onFailure(error)
        }

        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }
    }

    private fun loadRecipeIngredients(activity: AbstractCalneNiaActivity<*>, recipeData: RecipeData?, list: MutableList<Ingredient?>, callback: IDataAccessCallback<Any?>) {
        val context = activity.appContext as ICcnfAppContext
        val isWorld = CcnfEdition.WORLD == context.edition
        // Requires non-null recipe data; RecipeLoadCallback calls this only after its null check.
        val ingredients = recipeData!!.getIngredients()
        // Possible performance optimization: Compare amount of virtual foods to (regular?) foods,
        // and batch-load the higher number.
        val nonVirtualFoodIds: MutableList<Long?> = ArrayList<Long?>()
        val virtualFoodIds: MutableList<Long?> = ArrayList<Long?>()
        // Ids are split by the virtual flag so that each batch goes to its own lookup; duplicate
        // ids are passed on as they are.
        for (data in ingredients) {
            if (data.isVirtualFood) {
                virtualFoodIds.add(data.foodId)
            } else {
                nonVirtualFoodIds.add(data.foodId)
            }
        }
        val ingredientsCallback: IngredientsCallback = IngredientsCallback(virtualFoodIds, context, activity, ingredients, isWorld, list, recipeData, callback)
        // With no regular ingredients, the first stage runs synchronously with an empty map.
        if (nonVirtualFoodIds.isEmpty()) {
            ingredientsCallback.onSuccess(emptyMap<Long?, Food?>())
        } else {
            context.dataAccess.getFoods(activity, context, ingredientsCallback as IDataAccessCallback<Map<Long, Food>>, nonVirtualFoodIds, true)
        }
    }

    private fun createSplitConsumptions(recipe: Recipe, aConsumptionAmount: Double, aDate: DateNoMilliseconds): List<Consumption> {
        val recipeAmount = recipe.resultAmount
        // A negative water reduction is treated as 0 for this calculation only; the recipe itself
        // is left unchanged.
        var waterReduction = recipe.waterReduction
        if (waterReduction < 0.0) {
            waterReduction = 0.0
        }
        // A result amount of zero or less, or a reduction that would leave nothing, produces an
        // empty list, which SplitCallback reports as failure.
        if ((recipeAmount <= 0.0) || (waterReduction >= recipeAmount)) {
            Log.e("RecipeUtil", "splitRecipeConsumption: Invalid result amount ("+recipeAmount+") or water reduction ("+waterReduction+").");
            return ArrayList<Consumption>(0);
        }
        // Converts the eaten cooked amount to the raw amount it came from: eating 400 of a 1000
        // recipe reduced by 200 gives 400 * 1000 / 800 = 500.
        var afterCookingFactor = aConsumptionAmount
        if (waterReduction > 0.0) {
            afterCookingFactor *= (recipeAmount / (recipeAmount - waterReduction))
        }
        // factorFinal is how many such raw shares the recipe holds, here 1000 / 500 = 2, so a 300
        // ingredient yields a 150 consumption. Without reduction, 400 gives 1000 / 400 = 2.5 and
        // 300 yields 120.
        val factorFinal = recipeAmount / afterCookingFactor
        // The entry date is the current time, while the consumption date comes from the caller.
        val aEntryDate = DateNoMilliseconds()
        val foodItems = recipe.items
        // One Consumption per item in item order. Items loaded by loadRecipe are built only from
        // resolved foods, which the !! dereferences rely on.
        return foodItems.map { ing: Ingredient? -> Consumption(ing!!.getAmount() / factorFinal, ing.food!!.id,  aDate, aEntryDate) }
    }

    private fun reportInvalidRecipe(aCallback: IDataAccessCallback<*>, aRecipeId: Long, aConsumptionAmount: Double) {
        // Reached only through the main-looper post in splitRecipeConsumptions, so this failure is
        // delivered on the main thread.
        aCallback.onFailure(MessageError("Invalid recipe ID " + aRecipeId + " or consumption amount " + aConsumptionAmount));
    }
}
