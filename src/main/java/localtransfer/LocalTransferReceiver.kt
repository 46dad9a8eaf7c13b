/*
 * Imports a food or recipe sent from another device as zipped JSON and stores it in the local
 * database as new records. handleReceivedData checks the payload and the app edition, then unzips
 * and parses it on an IO coroutine into a LocalTransferContainer. It hands the food or the recipe
 * to one of two save chains, each built from nested data-access callbacks. The food chain gets a
 * free ID and inserts the food, then its portions, then its barcodes. The recipe chain re-inserts
 * every shipped ingredient food under a new ID, gets an ID for the recipe, resolves its ingredient
 * foods and inserts the recipe. The last success in either chain shows a toast and the
 * add-consumption dialog, and failures go to the activity's data-access error handling.
 */
package localtransfer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.DataFormatException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.schedule.DatabaseExecutionError
import org.calnenia.android.common.util.ZipUtil
import org.calnenia.ccnf.common.R
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.gui.billing.PurchaseSources
import org.calnenia.ccnf.common.gui.dataedit.AskAddConsumptionDialogFragment
import org.calnenia.ccnf.common.gui.dataedit.Recipe
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Ingredient
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.data.localtransfer.LocalTransferContainer
import org.calnenia.ccnf.common.logic.characters.FeatureEnum
import app.dataload.RecipePurineCalculator

/**
 * Holds no fields; every method works on the activity and data passed in, and each transfer keeps
 * its progress in the local values captured by its callbacks.
 */
class LocalTransferReceiver {

    /**
     * Shows a short multi-line snackbar with the not-supported text; it touches no data and no
     * other method here calls it.
     */
    fun showNotSupportedError(activity: AbstractNavDrawerActivity) {
        SnackbarManager.show(
            Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                .text(R.string.local_transfer_error_not_supported)
                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true), activity)
    }

    /**
     * Opens a non-cancelable AskAddConsumptionDialogFragment for the newly stored item. asQuestion
     * picks the dialog texts: showSentAndFinish passes true for a single food and
     * showRecipeSentAndFinish passes false for a recipe.
     */
    private fun showAddConsumptionInternal(activity: AbstractNavDrawerActivity, id: Long, asQuestion: Boolean) {

        // Quit if no add dialog should be shown.
        if (!activity.supportsAddingOfConsumptionAfterLocalTransfer()) {
            return
        }

        val titleResId: Int
        val textResId: Int
        val registerType: Long
        // The register type serves both as the caller key in the arguments and as the fragment tag
        // below, so the two paths get distinct tags: 1025 gives the tag "1025" and 1031 gives
        // "1031".
        if (asQuestion) {
            titleResId = R.string.add_question_addconsumption_title
            textResId = R.string.add_question_addconsumption_text
            registerType = 1025L
        } else {
            titleResId = R.string.add_list_addconsumption_title
            textResId = R.string.add_list_addconsumption_text
            registerType = 1031L
        }

        // Get dialog text strings.
        val args = Bundle()
        // Title and message are resolved to strings here, so the dialog receives finished text
        // rather than resource IDs; itemIdLong carries the new database ID of the food or recipe.
        args.putLong("callerKey", registerType)
        args.putString("titleString", activity.getString(titleResId))
        args.putString("messageString", activity.getString(textResId))
        args.putLong("itemIdLong", id)

        // Show dialog to add the consumption.
        val addConsumptionDialog = AskAddConsumptionDialogFragment()
        addConsumptionDialog.arguments = args
        // Not cancelable, so the user must answer the dialog and cannot dismiss it with back or an
        // outside tap.
        addConsumptionDialog.isCancelable = false
        // show() can throw, for example when the fragment manager has already saved its state. The
        // failure is only logged, because the data has already been stored by this point.
        try {
            addConsumptionDialog.show(activity.supportFragmentManager, registerType.toString())
        } catch (e: RuntimeException) {
            Log.e("LocalTransferReceiver", "Display of consumption dialog failed.", e)
        }
    }

    /**
     * Entry point for a received payload. The null and edition checks run on the calling thread,
     * so their snackbars and the shop redirect appear at once. Unzipping and parsing then move to
     * an IO coroutine in the activity's lifecycleScope, which is cancelled when the activity is
     * destroyed.
     */
    fun handleReceivedData(activity: AbstractNavDrawerActivity, data: ByteArray?) {

        // A null payload is logged and reported with the generic transfer error, and nothing else
        // happens.
        if (data == null) {
            Log.e("LocalTransferReceiver", "No data transferred!")
            SnackbarManager.show(
                Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                    .text(R.string.transfer_data_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true),
                activity)
            return
        }

        // Only allow transfer in full or purine edition.
        val edition = activity.appContext.edition
        // Any edition other than FULL or PURINE is rejected before any work. PURINE passes without
        // a purchase check, while FULL must also pass the platinum check below.
        if (edition != CcnfEdition.FULL && edition != CcnfEdition.PURINE) {
            Log.e("LocalTransferReceiver", "Local transfer not supported in this app edition!")
            SnackbarManager.show(
                Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                    .text(R.string.local_transfer_error_wrong_edition)
                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT).animation(true),
                activity)
            return
        }

        // Only allow platinum in full edition.
        if (edition == CcnfEdition.FULL && !activity.appContext.isProVersion(activity, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            Toast.makeText(activity, org.calnenia.android.common.R.string.pro_platinum_version_crouton, Toast.LENGTH_SHORT).show()
            // The payload is dropped, not kept: the user is sent to the shop with
            // LOCAL_DATA_TRANSFER as the purchase source, and a later purchase does not replay
            // this transfer.
            activity.pressedNavDrawerShopButton(PurchaseSources.LOCAL_DATA_TRANSFER)
            return
        }
        val scope = activity.lifecycleScope
        // Everything below runs on Dispatchers.IO. UI calls inside the coroutine switch to
        // Dispatchers.Main, and the save chains started from here do their UI work through their
        // own callbacks.
        scope.launch(Dispatchers.IO) {

            // Unzip json data.
            val json: String
            try {
                // A DataFormatException ends the coroutine with the generic transfer error; no
                // other exception type from unzipping is caught here.
                json = ZipUtil().unzipString(data)
            } catch (e: DataFormatException) {
                Log.e("LocalTransferReceiver", "Unzip failed: " + e.message)
                withContext(Dispatchers.Main) {
                    SnackbarManager.show(
                        Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                            .text(R.string.transfer_data_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            .animation(true),
                        activity)
                }
                return@launch
            }

            // Convert received json to LocalTransferContainer object.
            val container: LocalTransferContainer? = try {
                Gson().fromJson(json, LocalTransferContainer::class.java)
            } catch (e: JsonParseException) {
                Log.e("LocalTransferReceiver", "Parse failed: " + e.message)
                null
            }

            // If received a food:
            val food = container?.transferFood
            // A food takes priority: if the container carries both a food and a recipe, only the
            // food is stored.
            if (food != null) {

                // Convert to Food and Barcode data.
                val foodData = food.toFood()
                val portionDataList = food.toPortions()

                // Delete barcode list if in purine edition.
                val barcodeStringSet: Set<String> =
                    if (edition == CcnfEdition.PURINE) emptySet() else food.toBarcodes()

                // Save food to database.
                saveFoodWithBarcodes(activity, foodData, portionDataList, barcodeStringSet)

                // If received a recipe:
            } else {
                // This branch is also reached when the container is null; recipeData is then null
                // and the error branch runs.
                val recipeData = container?.transferRecipeData
                if (recipeData != null) {

                    // Extract Recipe and all Ingredient data.
                    val extractedRecipeData = recipeData.toRecipeData()
                    // foodDataList holds the ingredient foods shipped with the recipe. They keep
                    // the IDs they arrived with until saveNextFood maps them to new ones.
                    val foodDataList = recipeData.toFoodList()

                    // Save to database.
                    saveRecipeWithIngredients(activity, extractedRecipeData, foodDataList)

                    // Otherwise something went wrong...
                } else {
                    // Only the first 50 characters are logged: a 30-character string is logged
                    // whole, and a 200-character one as its first 50. This branch runs when
                    // parsing failed, the container was null, or it held neither a food nor a
                    // recipe.
                    val shortenedLength = if (json.length < 50) json.length else 50
                    val shortenedJson = json.substring(0, shortenedLength)
                    Log.e("LocalTransferReceiver", "Unknown local transfer data type! \"$shortenedJson\"")
                    withContext(Dispatchers.Main) {
                        SnackbarManager.show(
                            Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                                .text(R.string.transfer_data_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .animation(true),
                            activity)
                    }
                }
            }
        }
    }

    /**
     * Inserts one ingredient food under a fresh ID and passes that ID, as a Long, to
     * callback.onSuccess. Both inner callbacks ask to run off the UI thread and forward cancel and
     * failure unchanged, so the caller sees one result. A null or negative ID becomes a
     * DatabaseExecutionError with the generic transfer text.
     */
    private fun assignFreeFoodId(activity: AbstractNavDrawerActivity, food: Food, callback: IDataAccessCallback<Any?>) {
        val dataAccess = activity.appContext.dataAccess
        dataAccess.getNextFreeFoodId(
            activity,
            object : IDataAccessCallback<Long> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError) {
                    callback.onFailure(error)
                }

                override fun onSuccess(result: Long?) {
                    val newFoodId = result
                    if (newFoodId != null && newFoodId >= 0) {

                        // Save food in database.
                        food.setId(newFoodId, true)
                        food.storageTimeoutDate = -1L
                        dataAccess.insertFood(
                            activity,
                            object : IDataAccessCallback<Boolean> {
                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return false
                                }

                                override fun onCancelled() {
                                    callback.onCancelled()
                                }

                                override fun onFailure(error: IDataAccessError) {
                                    callback.onFailure(error)
                                }

                                override fun onSuccess(result: Boolean?) {
                                    // The insert's Boolean result is ignored: any success reply
                                    // counts, and the caller receives the new ID instead of that
                                    // flag.
                                    callback.onSuccess(newFoodId)
                                }
                            },
                            food, null, false)
                    } else {
                        Log.e("LocalTransferReceiver", "No new food ID available from database!")
                        callback.onFailure(DatabaseExecutionError(R.string.transfer_data_error))
                    }
                }
            })
    }

    /**
     * Food chain: free ID, then insert food, then insert portions if there are any, then barcodes.
     * Each step starts only from the previous step's onSuccess, so a failure stops the chain after
     * handing the error to the activity. Nothing already inserted is removed.
     */
    private fun saveFoodWithBarcodes(
        activity: AbstractNavDrawerActivity, food: Food,
        portions: List<Portion>, barcodes: Set<String>) {
        val appContext = activity.appContext

        // Set food ID to 0 to generate a new id.
        food.setId(0, true)

        // Get new free ID for food to avoid any overwriting of existing food.
        appContext.dataAccess.getNextFreeFoodId(
            activity,
            object : IDataAccessCallback<Long> {
                // Requests UI-thread delivery. The handlers in this chain call
                // handleDataAccessError and show snackbars directly, whereas the recipe chain
                // returns false and wraps its error handling in runOnUiThread.
                override fun callOnSuccessFromUiThread(): Boolean {
                    return true
                }

                // Cancellation is silent: the chain stops and no message is shown.
                override fun onCancelled() {}
                override fun onFailure(error: IDataAccessError) {
                    activity.handleDataAccessError(error)
                }

                override fun onSuccess(result: Long?) {
                    val newFoodId = result
                    // Zero passes this check, while null and negative values fail it. For example,
                    // a result of -1 shows the generic transfer error and inserts nothing.
                    if (newFoodId != null && newFoodId >= 0) {

                        // Update food ID.
                        food.setId(newFoodId, true)
                        // The food is forced to be undeleted, so a received food flagged as
                        // deleted is still stored as a live entry.
                        food.isDeleted = false
                        food.storageTimeoutDate = -1L

                        // Save food in database.
                        appContext.dataAccess.insertFood(
                            activity,
                            object : IDataAccessCallback<Boolean> {
                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return true
                                }

                                override fun onCancelled() {}
                                override fun onFailure(error: IDataAccessError) {
                                    activity.handleDataAccessError(error)
                                }

                                override fun onSuccess(result: Boolean?) {

                                    // If no portion data:
                                    if (portions.isEmpty()) {

                                        // Save all barcodes if existing.
                                        saveBarcodes(appContext, activity, food, barcodes, newFoodId, food.getUploadId())
                                        return
                                    }

                                    // Repair missing food IDs and save them too.
                                    for (portion in portions) {
                                        // Every portion is reassigned to the new food ID,
                                        // overwriting any food ID it carried, so no portion stays
                                        // linked to the received ID.
                                        portion.setFoodId(newFoodId)
                                    }
                                    appContext.dataAccess.insertPortions(
                                        activity,
                                        object : IDataAccessCallback<List<Long>> {
                                            override fun callOnSuccessFromUiThread(): Boolean {
                                                return true
                                            }

                                            override fun onCancelled() {}
                                            override fun onFailure(error: IDataAccessError) {
                                                activity.handleDataAccessError(error)
                                            }

                                            // The list of new portion IDs is not used; only
                                            // completion matters before the barcodes are written.
                                            override fun onSuccess(result: List<Long>?) {

                                                // Save all barcodes if existing.
                                                saveBarcodes(appContext, activity, food, barcodes, newFoodId, food.getUploadId())
                                            }
                                        }, portions)
                                }
                            },
                            food, null, false)
                    } else {
                        Log.e("LocalTransferReceiver", "No new food ID available from database!")
                        SnackbarManager.show(
                            Snackbar.with(activity).type(SnackbarType.MULTI_LINE)
                                .text(R.string.transfer_data_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                .animation(true),
                            activity)
                    }
                }
            })
    }

    /**
     * Inserts one BarcodeAssignment per code, starting all inserts at once, and ends the food
     * chain when the last one succeeds. uploadFoodId is the food's upload ID, stored on each
     * assignment next to the new local ID.
     */
    private fun saveBarcodes(
        appContext: ICcnfAppContext, activity: AbstractNavDrawerActivity,
        food: Food, barcodes: Set<String>, newFoodId: Long, uploadFoodId: Long) {
        if (barcodes.isEmpty()) {
            showSentAndFinish(activity, food, newFoodId)
            return
        }
        // Counts successful inserts across the concurrent callbacks, and AtomicInteger keeps the
        // count correct if replies arrive on different threads. With 3 codes the replies raise it
        // to 1, 2 and 3, and only the third calls showSentAndFinish.
        val savedBarcodeCounter = AtomicInteger(0)
        val simpleCallback = object : IDataAccessCallback<Any?> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return true
            }

            override fun onCancelled() {}
            // A failure is not counted, so the total never reaches barcodes.size and no success
            // toast or dialog appears. Each failing insert reports its own error.
            override fun onFailure(error: IDataAccessError) {
                activity.handleDataAccessError(error)
            }

            override fun onSuccess(result: Any?) {
                val finishedCount = savedBarcodeCounter.incrementAndGet()
                if (finishedCount == barcodes.size) {
                    showSentAndFinish(activity, food, newFoodId)
                }
            }
        }
        for (barcodeString in barcodes) {
            val barcodeData = BarcodeAssignment(barcodeString, newFoodId)
            barcodeData.setUploadFoodId(uploadFoodId)
            // One callback object serves every insert. The cast to IDataAccessCallback<Void> is
            // unchecked and only satisfies the declared parameter type, since generics are erased
            // at runtime.
            appContext.dataAccess.insertBarcode(activity, simpleCallback as IDataAccessCallback<Void>, barcodeData, true)
        }
    }

    /**
     * Skips the toast and the dialog when the activity is finishing; the data stays stored either
     * way.
     */
    private fun showSentAndFinish(activity: AbstractNavDrawerActivity, food: Food, id: Long) {
        if (!activity.isFinishing) {
            // The toast shows the sent text with the food name on a second line.
            val toastMessage = activity.getString(R.string.transfer_data_sent) + "\n" + food.name
            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show()
            showAddConsumptionInternal(activity, id, asQuestion = true)
        }
    }

    /**
     * Resolves each received ingredient to a stored Food, appends an Ingredient to ingredients,
     * then calls callback.onSuccess(true). Real and virtual foods come from two sequential
     * queries, with the virtual query started from the real one's success. An empty ID list skips
     * its query, and its callback is called directly with an empty map.
     */
    private fun loadIngredientFoods(activity: AbstractNavDrawerActivity, recipeData: RecipeData,
                                    ingredients: MutableList<Ingredient>, callback: IDataAccessCallback<Any?>
    ) {
        val appContext = activity.appContext

        // Prepare list with all real and virtual foods that need to be loaded.
        val realFoodIds = ArrayList<Long>()
        val virtualFoodIds = ArrayList<Long>()
        // IDs are deduplicated per kind, so real IDs 3, 3 and 9 request only [3, 9]. The same ID
        // can still appear in both lists if it is used as both a real and a virtual food.
        for (ingredientData in recipeData.ingredients) {
            if (ingredientData.isVirtualFood && !virtualFoodIds.contains(ingredientData.foodId)) {
                virtualFoodIds.add(ingredientData.foodId)
            } else if (!ingredientData.isVirtualFood && !realFoodIds.contains(ingredientData.foodId)) {
                realFoodIds.add(ingredientData.foodId)
            }
        }

        val realFoodsCallback = object : IDataAccessCallback<Any?> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onCancelled() {
                callback.onCancelled()
            }

            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }

            override fun onSuccess(result: Any?) {
                // Unchecked cast; a null map is kept here and only checked once both results are
                // in.
                val realFoods = result as Map<Long, Food?>?

                val virtualFoodsCallback = object : IDataAccessCallback<Any?> {
                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }

                    override fun onCancelled() {
                        callback.onCancelled()
                    }

                    override fun onFailure(error: IDataAccessError) {
                        callback.onFailure(error)
                    }

                    override fun onSuccess(result: Any?) {
                        val recipeVirtualFoods = result as Map<Long, Food?>?
                        if (realFoods == null && recipeVirtualFoods == null) {
                            Log.e("LocalTransferReceiver", "No foods for ingredients found!")
                        } else {
                            // Ingredients keep the order of recipeData.ingredients. An ingredient
                            // whose food is missing from its map is logged and skipped, so the
                            // list can be shorter than the received one.
                            for (ingredientData in recipeData.ingredients) {
                                var food: Food? = null
                                if (ingredientData.isVirtualFood && recipeVirtualFoods != null) {
                                    food = recipeVirtualFoods[ingredientData.foodId]
                                } else if (!ingredientData.isVirtualFood && realFoods != null) {
                                    food = realFoods[ingredientData.foodId]
                                }
                                if (food == null) {
                                    Log.e("LocalTransferReceiver", "No food for ingredient found: ${ingredientData.foodId}")
                                    continue
                                }
                                val ingredient = Ingredient(food, ingredientData.amount)
                                ingredient.setExternalId(ingredientData.externalId)
                                ingredient.comment = ingredientData.comment
                                ingredients.add(ingredient)

                                // Replace food ID in received ingredient with new one.
                                if (food.id != ingredientData.foodId) {
                                    ingredientData.setFoodId(food.id)
                                }
                            }
                        }
                        // Honours the outer callback's request for UI-thread delivery by posting
                        // to the main looper when called from another thread; otherwise onSuccess
                        // is called in place. The caller in this file returns false, so it takes
                        // the direct path.
                        if (callback.callOnSuccessFromUiThread() &&
                            Looper.getMainLooper().thread !== Thread.currentThread()) {
                            Handler(Looper.getMainLooper()).post { callback.onSuccess(true) }
                        } else {
                            callback.onSuccess(true)
                        }
                    }
                }

                // Load virtual food recipe items.
                if (virtualFoodIds.isEmpty()) {
                    // Called in place with an empty map, so no query is made when the recipe has
                    // no virtual ingredients.
                    virtualFoodsCallback.onSuccess(emptyMap<Long, Food>())
                } else {
                    // Unchecked cast of the same object to the typed callback that the data-access
                    // call expects.
                    appContext.dataAccess.getVirtualFoodsFromRecipe(
                        activity, appContext, virtualFoodsCallback as IDataAccessCallback<Map<Long, Food>>, virtualFoodIds, false)
                }
            }
        }

        // Load real foods.
        if (realFoodIds.isEmpty()) {
            realFoodsCallback.onSuccess(emptyMap<Long, Food>())
        } else {
            appContext.dataAccess.getFoods(activity, appContext, realFoodsCallback as IDataAccessCallback<Map<Long, Food>>, realFoodIds, true)
        }
    }

    /**
     * Recipe chain: save every shipped ingredient food under a new ID and rewrite the ingredient
     * food IDs through the old-to-new map. Then take another free ID for the recipe, resolve the
     * ingredient foods, set the result amount and insert the recipe data. Foods are saved one at a
     * time, so the map is complete before any ID is rewritten.
     */
    private fun saveRecipeWithIngredients(
        activity: AbstractNavDrawerActivity, recipeData: RecipeData,
        ingredientsFoodDataList: MutableList<Food>?) {
        val appContext = activity.appContext
        // Maps each shipped food's received ID to its new database ID. saveNextFood fills it, and
        // it is read only after all foods are saved.
        val ingredientsFoodIdMap = HashMap<Long, Long>()

        // Recursive call to save one food after another until all are saved.
        // With this callback we know that we can load the ingredient foods for
        // this recipe from the database without having empty ingredients.
        val nextFoodSavedCallback = object : IDataAccessCallback<Any?> {
            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onCancelled() {}
            // Callbacks in this chain ask for delivery off the UI thread, so errors go through
            // showRecipeError, which moves to the UI thread.
            override fun onFailure(error: IDataAccessError) {
                showRecipeError(activity, error)
            }

            override fun onSuccess(success: Any?) {

                // Repair ingredient food IDs using new created foods.
                for (ingredientData in recipeData.ingredients) {
                    val newId = ingredientsFoodIdMap[ingredientData.foodId]
                    if (newId != null) {
                        ingredientData.setFoodId(newId)
                    }
                }

                val nextFreeFoodIdCallback = object : IDataAccessCallback<Any?> {
                    override fun callOnSuccessFromUiThread(): Boolean {
                        return false
                    }

                    override fun onCancelled() {}
                    override fun onFailure(error: IDataAccessError) {
                        showRecipeError(activity, error)
                    }

                    override fun onSuccess(result: Any?) {
                        // The recipe gets its own food ID, requested only after all ingredient
                        // foods are inserted. The same ID is set on recipeData and copied into
                        // every ingredient's recipe ID.
                        val newFoodId = result as Long?
                        if (newFoodId != null && newFoodId >= 0) {
                            recipeData.setId(newFoodId)

                            // Repair recipe ID in ingredient data.
                            for (ingredientData in recipeData.ingredients) {
                                ingredientData.setRecipeId(newFoodId)
                            }

                            // Convert RecipeData to Recipe.
                            val recipe = Recipe()
                            recipe.setFoodId(newFoodId)
                            recipe.setName(recipeData.name)
                            recipe.setAmountType(recipeData.amountType)
                            recipe.waterReduction = recipeData.waterReduction
                            recipe.setComment(recipeData.comment)
                            recipe.setCopiedId(-1L)
                            recipe.storageTimeoutDate = -1L
                            recipe.setUploaded2CommunityServer(-1L)
                            recipe.isPrivate = recipeData.isPrivate
                            recipe.copiedFromPublicRecipeId = -1L
                            val portions = recipeData.numberOfPortions
                            // Zero or negative portion counts become 1, so 0 and -2 both give 1,
                            // while 4 stays 4.
                            recipe.setNumberOfPortions(if (portions <= 0) 1 else portions)

                            // Load ingredient data into recipe item list.
                            val loadIngredientCallback = object : IDataAccessCallback<Any?> {
                                override fun callOnSuccessFromUiThread(): Boolean {
                                    return false
                                }

                                override fun onCancelled() {}
                                override fun onFailure(error: IDataAccessError) {
                                    showRecipeError(activity, error)
                                }

                                override fun onSuccess(result: Any?) {

                                    // Compute result amount from loaded ingredients.
                                    val ingredients = recipe.items
                                    // When no ingredient food was resolved, this returns without
                                    // inserting or reporting anything. The shipped foods stay
                                    // stored, but no recipe row is created.
                                    if (ingredients.isEmpty()) {
                                        return
                                    }
                                    // The result amount comes from
                                    // RecipePurineCalculator.totalIngredientAmount over the
                                    // resolved ingredients only; skipped ingredients do not count.
                                    recipe.setResultAmount(RecipePurineCalculator.totalIngredientAmount(ingredients))

                                    // Insert recipe into database.
                                    appContext.dataAccess.insertRecipeData(
                                        activity,
                                        object : IDataAccessCallback<Boolean> {
                                            override fun callOnSuccessFromUiThread(): Boolean {
                                                return true
                                            }

                                            override fun onCancelled() {}
                                            override fun onFailure(error: IDataAccessError) {
                                                activity.handleDataAccessError(error)
                                            }

                                            override fun onSuccess(result: Boolean?) {
                                                showRecipeSentAndFinish(activity, recipeData, newFoodId)
                                            }
                                        },
                                        recipeData, true)
                                }
                            }
                            // Cleared first because loadIngredientFoods appends to this list, so
                            // the recipe holds exactly the ingredients resolved in this run.
                            recipe.items.clear()
                            loadIngredientFoods(activity, recipeData, recipe.items, loadIngredientCallback)
                        } else {
                            Log.e("LocalTransferReceiver", "No new food ID available from database!")
                            showRecipeError(activity, DatabaseExecutionError(R.string.transfer_data_error))
                        }
                    }
                }

                // Get free food ID and create recipe.
                appContext.dataAccess.getNextFreeFoodId(activity, nextFreeFoodIdCallback as IDataAccessCallback<Long>)
            }
        }

        // Save all recipe ingredients.
        if (ingredientsFoodDataList != null && ingredientsFoodDataList.isNotEmpty()) {
            // saveNextFood consumes the list, removing each food as it is saved. A null or empty
            // list skips straight to the recipe step with the map left empty.
            saveNextFood(activity, ingredientsFoodDataList, ingredientsFoodIdMap, nextFoodSavedCallback)
        } else {
            nextFoodSavedCallback.onSuccess(true)
        }
    }

    /**
     * Saves the head of ingredientList, records its old-to-new ID, and calls itself for the rest
     * until the list is empty, then reports success once. The list must not be empty, or
     * removeAt(0) throws. A failure stops the loop, and the foods saved so far stay in the
     * database.
     */
    private fun saveNextFood(
        activity: AbstractNavDrawerActivity,
        ingredientList: MutableList<Food>, ingredientsFoodIdMap: MutableMap<Long, Long>,
        callback: IDataAccessCallback<Any?>) {

        // Get next food and store old food ID.
        val food = ingredientList.removeAt(0)
        // Read before assignFreeFoodId replaces the ID, because this is the key the ingredients
        // still refer to.
        val oldFoodId = food.id

        // Assign new id.
        assignFreeFoodId(
            activity,
            food,
            object : IDataAccessCallback<Any?> {
                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                override fun onCancelled() {
                    callback.onCancelled()
                }

                override fun onFailure(error: IDataAccessError) {
                    callback.onFailure(error)
                }

                override fun onSuccess(result: Any?) {
                    // assignFreeFoodId reports the ID as a Long; converting through Number accepts
                    // any boxed numeric type.
                    val newFoodId = (result as Number).toLong()

                    // Remember the old ID as key and assign new ID.
                    ingredientsFoodIdMap[oldFoodId] = newFoodId
                    if (ingredientList.isEmpty()) {
                        callback.onSuccess(true)
                    } else {
                        saveNextFood(activity, ingredientList, ingredientsFoodIdMap, callback)
                    }
                }
            })
    }

    /**
     * Recipe callbacks return false for UI-thread delivery, so the error handler is moved onto the
     * UI thread here instead of being called directly.
     */
    private fun showRecipeError(activity: AbstractNavDrawerActivity, error: IDataAccessError) {

        // Handle created database error on UI thread.
        activity.runOnUiThread { activity.handleDataAccessError(error) }
    }

    /**
     * Ends the recipe chain as showSentAndFinish ends the food chain, but with the recipe name and
     * the list-style dialog texts (asQuestion false).
     */
    private fun showRecipeSentAndFinish(activity: AbstractNavDrawerActivity, recipeData: RecipeData, newFoodId: Long) {
        if (!activity.isFinishing) {

            val toastMessage = activity.getString(R.string.transfer_data_sent) + "\n" + recipeData.name
            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show()

            showAddConsumptionInternal(activity, newFoodId, asQuestion = false)
        }
    }
}
