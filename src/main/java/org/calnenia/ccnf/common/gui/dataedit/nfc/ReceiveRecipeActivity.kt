/*
 * Receives a recipe sent over NFC as a compressed JSON NDEF payload and stores it in the local
 * database. The payload is unzipped to text, parsed with Gson into NfcRecipeData, and then passed
 * along a chain of asynchronous data-access callbacks. In order, the chain inserts any foods sent
 * with the recipe under fresh IDs, rewrites ingredient food IDs through the old-to-new map, takes
 * a new food ID for the recipe and loads its ingredient foods. It then inserts a computed recipe
 * food, optionally a serving portion, and finally the recipe data. Each callback keeps a reference
 * to the one before it and reaches the activity and shared state through that chain. Errors end up
 * in handleDataAccessError, and only the final callback updates the screen and finishes the
 * activity.
 */
package org.calnenia.ccnf.common.gui.dataedit.nfc

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.nispok.snackbar.Snackbar
import com.nispok.snackbar.SnackbarManager
import com.nispok.snackbar.enums.SnackbarType
import java.util.zip.DataFormatException
import org.calnenia.android.common.context.AppPermission
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.dataaccess.schedule.DatabaseExecutionError
import org.calnenia.android.common.util.ZipUtil
import org.calnenia.ccnf.common.R
import app.dataload.RecipePurineCalculator
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.gui.dataedit.Recipe
import org.calnenia.ccnf.common.gui.util.AbstractNavDrawerActivity
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.Ingredient
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit
import org.calnenia.ccnf.common.io.data.RecipeData
import org.calnenia.ccnf.common.io.data.nfc.NfcRecipeData
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

class ReceiveRecipeActivity : AbstractNavDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On any edition other than FULL the activity closes before a layout is set, so no NFC
        // intent is ever handled there.
        if (CcnfEdition.FULL != appContext.edition) {
            finish()
            return
        }
        setContentView(R.layout.receive_recipe_activity)

        // Setup the action bar if available
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.title = getString(R.string.trigger_transfer_title)
            this.setSupportActionBar(toolbar)
        }
        initNavDrawer(R.id.drawerLayout, R.id.navDrawerMainLayout)
    }

    /**
     * These overrides return no ad unit, no banner ad support and a zero date.
     */
    override fun getAdMobUnitId() = null

    override fun supportsBannerAds() = false

    override fun getDateForNextActivity() = 0L

    /**
     * The capacity of one matches the single NFC entry; the boolean flag and the string resource
     * are passed to AppPermission as they stand.
     */
    override fun getLocalAppPermissions() = ArrayList<AppPermission>(1).also {
        it.add(AppPermission(Manifest.permission.NFC, true,
                R.string.permission_nfc_transfer))
    }

    override fun getMainLayoutId() = R.id.mainLayout

    override fun onResume() {
        super.onResume()
        val intent = this.intent
        // The action is cleared before handling, so a later resume with the same stored intent,
        // for example after returning from another screen, does not import the recipe a second
        // time.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
            intent.action = null
            handleNfcIntent(this.intent)
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the stored intent is read by onResume, so replacing it here makes a tag that
        // arrives while the activity is open get handled on the next resume; without this line the
        // new tag would not be handled.
        this.intent = intent
    }

    /**
     * Sets a wait note, checks the pro feature, reads only the first record of the first NDEF
     * message, unzips and parses it, and then starts the callback chain.
     */
    private fun handleNfcIntent(intent: Intent) {
        val noteTextView: TextView? = this.findViewById(R.id.noteTextView)
        if (noteTextView != null) {
            noteTextView.setText(R.string.transfer_data_wait)
        }
        // The note and a snackbar tell of a transfer that can't be read.
        fun showTransferError() {
            noteTextView?.setText(R.string.transfer_data_error)
            val sbM = Snackbar.with(this)
                    .type(SnackbarType.MULTI_LINE).text(R.string.transfer_data_error).duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                    .animation(true)
            SnackbarManager.show(sbM, this)
        }
        // Without the feature, a toast is shown and the activity finishes before anything is read
        // from the intent.
        if (!appContext.isProVersion(this, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
            Toast.makeText(this, R.string.pro_platinum_version_crouton,
                    Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES)
        if (rawMsgs == null) {
            Log.e(TAG, "Transfer failed: rawMsgs was null")
            showTransferError()
            return
        }

        // Only the first message and its first record are read; any further messages or records
        // are ignored.
        val msg = rawMsgs[0] as NdefMessage
        val record = msg.records[0]
        val payload = record.payload
        // When the payload is null, the method returns with the wait note still shown and no chain
        // started.
        if (payload != null) {
            val text: String
            try {
                val uncompressor = ZipUtil()
                // The payload is decompressed to the JSON text; a DataFormatException ends the
                // import with the error note and snackbar.
                text = uncompressor.unzipString(payload)
            } catch (e: DataFormatException) {
                Log.e(TAG, "Unzip failed: " + e.message)
                showTransferError()
                return
            }
            val gson = Gson()
            // A parse exception is turned into null, so it shares one error path with a null
            // result from Gson.
            val data = try {
                gson.fromJson(text, NfcRecipeData::class.java)
            } catch (e: JsonParseException) {
                Log.e(TAG, "Parse failed: " + e.message)
                null
            }
            if (data == null) {
                showTransferError()
                return
            }
            val recipeData = data.toRecipeData()
            // The list must be mutable because insertFoodList consumes it by removing foods from
            // the front.
            val foods = data.toFoodList() as MutableList<Food>?
            val categoryId = data.categoryId
            // Maps each sender-side food ID to the ID assigned on this device; insertFoodList
            // fills it and applyIdMapAndRequestId reads it.
            val idMap = HashMap<Long, Long>()
            val importCallback = RecipeImportCallback(this, recipeData, idMap, categoryId, noteTextView)
            // First insert missing foods
            if (foods != null && foods.isNotEmpty()) {
                // Inserts the foods and generates new IDs
                insertFoodList(foods, idMap, importCallback)
            } else {
                // With no foods to insert, the chain starts directly with an empty map, so every
                // ingredient keeps its received food ID.
                importCallback.applyIdMapAndRequestId(true)
            }
        }
    }

    /**
     * First link of the chain; it holds the activity, recipe data, ID map, category and note view,
     * which the later callbacks reach through their references.
     */
    private class RecipeImportCallback(val activity: ReceiveRecipeActivity,
                                       val recipeData: RecipeData,
                                       private val idMap: MutableMap<Long, Long>,
                                       val categoryId: Long,
                                       val view: TextView?)
        : IDataAccessCallback<Boolean> {

        /**
         * Success need not arrive on the UI thread; for that reason, failures are posted to it
         * explicitly through runOnUiThread.
         */
        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Boolean?) {
            // The result must be non-null for the !! to pass; its value does not change what
            // applyIdMapAndRequestId does.
            applyIdMapAndRequestId(result!!)
        }

        /**
         * Example: with idMap {17→342}, an ingredient with foodId 17 becomes 342, while one with
         * foodId 5, which is not in the map, stays 5.
         */
        fun applyIdMapAndRequestId(result: Boolean) {
            // Rewrite ingredient food IDs
            for (ingredient in recipeData.ingredients) {
                val newId = idMap[ingredient.foodId]
                if (newId != null) {
                    ingredient.foodId = newId
                }
            }
            // Request a new ID for the recipe data
            val idCallback = RecipeIdCallback(this)
            // The recipe is stored as a food as well, so its ID is taken from the free food IDs.
            activity.appContext.dataAccess.getNextFreeFoodId(activity, idCallback)
        }

        override fun onFailure(error: IDataAccessError?) {
            activity.runOnUiThread(ImportErrorRunnable(this, error))
        }

        override fun onCancelled() {
        }

    }

    private class RecipeIdCallback internal constructor(val importCallback: RecipeImportCallback) : IDataAccessCallback<Long> {

        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Long?) {
            // A null or negative result means no ID is available, and the import is routed through
            // this callback's own onFailure.
            if (result != null && result >= 0) {
                val newId = result
                val recipeData = importCallback.recipeData
                // This one ID becomes the recipe data ID, each ingredient's recipeId and the
                // Recipe's foodId, which links all three records.
                recipeData.id = newId
                for (ingredient in recipeData.ingredients) {
                    ingredient.recipeId = newId
                }
                // Name, amount type, water reduction, comment, privacy and portions come from the
                // received data and the category from the transfer's categoryId; the copy,
                // storage, upload and public-origin fields are fixed at -1.
                val recipe = Recipe()
                recipe.foodId = newId
                recipe.name = recipeData.name
                recipe.categoryId = importCallback.categoryId
                recipe.amountType = recipeData.amountType
                recipe.waterReduction = recipeData.waterReduction
                recipe.comment = recipeData.comment
                recipe.setCopiedId(-1)
                recipe.storageTimeoutDate = -1
                recipe.uploaded2CommunityServer = -1
                recipe.isPrivate = recipeData.isPrivate
                recipe.copiedFromPublicRecipeId = -1
                val numPortions = recipeData.numberOfPortions
                // A portion count of zero or less becomes one; for example, 0 gives 1 and 6 stays
                // 6.
                recipe.numberOfPortions = if (numPortions > 0) numPortions else 1
                val insertCallback = RecipeInsertCallback(this, recipe, newId)
                // The item list is emptied so that loadIngredientFoods fills it only with
                // ingredients whose food was found.
                recipe.items.clear()
                // Fills recipe.items with Ingredient objects built from loaded foods and then
                // calls insertCallback.onSuccess.
                forwardLoadIngredientFoods(importCallback.activity, recipeData,
                        recipe.items, insertCallback)
            } else {
                Log.e(TAG, "No new food ID available from database!")
                // The missing ID becomes a DatabaseExecutionError carrying the transfer error
                // string and takes the normal failure path.
                onFailure(DatabaseExecutionError(R.string.transfer_data_error))
            }
        }

        override fun onFailure(error: IDataAccessError) {
            importCallback.activity.runOnUiThread(RecipeIdErrorRunnable(this, error))
        }

        override fun onCancelled() {
        }

    }

    private class ImportErrorRunnable(private val importCallback: RecipeImportCallback, private val error: IDataAccessError?) : Runnable {

        override fun run() {
            importCallback.activity.handleDataAccessError(error)
        }

    }

    private class RecipeIdErrorRunnable(private val idCallback: RecipeIdCallback, private val error: IDataAccessError) : Runnable {

        override fun run() {
            idCallback.importCallback.activity.handleDataAccessError(error)
        }

    }

    /**
     * Builds and inserts the food record that represents the finished recipe, under the recipe's
     * new ID.
     */
    private class RecipeInsertCallback internal constructor(val idCallback: RecipeIdCallback, private val recipe: Recipe, val recipeId: Long) : IDataAccessCallback<Boolean> {

        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Boolean?) {
            insertRecipeFood(result!!)
        }

        fun insertRecipeFood(result: Boolean) {
            val items = recipe.items
            // With no ingredients loaded the chain stops here, so no recipe food, portion or
            // recipe data is inserted and no note changes.
            if (items.isEmpty()) {
                return
            }

            // Prepare recipe food data for database insertion
            val resultAmount = RecipePurineCalculator.totalIngredientAmount(items)
            recipe.resultAmount = resultAmount
            val waterAmount = RecipePurineCalculator.estimateWaterAmount(items, recipe.waterReduction)
            val amountType = recipe.amountType
            val activity = idCallback.importCallback.activity
            val recipeFood = RecipePurineCalculator.createRecipeFood(activity, activity.appContext, items,
                    resultAmount, waterAmount, amountType)
            recipeFood.setCopiedId(-1)
            recipeFood.storageTimeoutDate = recipe.storageTimeoutDate
            recipeFood.uploadId = recipe.uploaded2CommunityServer
            recipeFood.name = recipe.name
            recipeFood.categoryId = recipe.categoryId
            recipeFood.categoryId2 = -1
            recipeFood.amountType = recipe.amountType
            recipeFood.comment = recipe.comment
            recipeFood.brand = ""
            recipeFood.isDeleted = false
            recipeFood.setIsVirtualFromRecipe(false)
            recipeFood.setWasFromPublicRecipe(false)
            // A negative computed energy is stored as zero; for example, -3.0 becomes 0.0.
            if (recipeFood.getValue(FoodValueIndices.INDEX_ENERGY) < 0) {
                recipeFood.setValue(FoodValueIndices.INDEX_ENERGY, 0.0)
            }
            // The recipe food gets the same ID as the recipe, so the portion and the recipe data
            // inserted later point to it.
            recipeFood.setId(recipeId, true)

            val insertCallback = PortionInsertCallback(this, resultAmount, waterAmount)
            val appContext = idCallback.importCallback.activity.appContext
            appContext.dataAccess.insertFood(idCallback.importCallback.activity, insertCallback, recipeFood, null, true)
        }

        override fun onFailure(error: IDataAccessError?) {
            idCallback.importCallback.activity.runOnUiThread(RecipeInsertErrorRunnable(this, error))
        }

        override fun onCancelled() {
        }

    }

    private class RecipeInsertErrorRunnable(private val insertCallback: RecipeInsertCallback, private val error: IDataAccessError?) : Runnable {

        override fun run() {
            insertCallback.idCallback.importCallback.activity.handleDataAccessError(error)
        }

    }

    /**
     * Adds one serving portion sized from the recipe's amounts and then hands off to
     * insertRecipeData; amount and waterAmount come from RecipePurineCalculator.
     */
    private class PortionInsertCallback(val insertCallback: RecipeInsertCallback, private val amount: Double,
                                        private val waterAmount: Double) : IDataAccessCallback<Boolean> {

        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Boolean?) {
            // A total amount below 0.1 skips the portion and stores the recipe data directly.
            if (amount < 0.1) {
                insertRecipeData()
                return
            }
            val servingAmount = amount - waterAmount
            val portionsD = insertCallback.idCallback.importCallback.recipeData.numberOfPortions.let { if (it != 0) it else 1 }
            // Example: amount 500, water 100 and 4 portions give a serving portion of 100. The
            // divisor is the numberOfPortions from the received data, adjusted to one when it is
            // zero.
            val servingAmountPerPortion = servingAmount / portionsD
            // A per-portion amount below 0.1, including a negative one when the water estimate is
            // larger than the total, also skips the portion.
            if (servingAmountPerPortion < 0.1) {
                insertRecipeData()
                return
            }
            // The portion belongs to the recipe food through recipeId and describes one regular,
            // read-only serving with the computed weight or volume.
            val portion = Portion()
            portion.id = 0
            portion.setFoodId(insertCallback.recipeId)
            portion.portionFactor = 1.0
            portion.predefinedPortionUnit = PredefinedPortionUnit.SERVING_REGULAR
            portion.weightOrVolume = servingAmountPerPortion
            portion.customUnit = null
            portion.isReadOnly = true
            portion.externalId = -1
            val idCallback = PortionIdCallback(this)
            val appContext = insertCallback.idCallback.importCallback.activity.appContext
            appContext.dataAccess.insertPortion(insertCallback.idCallback.importCallback.activity, idCallback, portion)
        }

        /**
         * Last database step, reached in three ways: a tiny total, a tiny per-portion amount, or
         * after the portion has been inserted.
         */
        fun insertRecipeData() {
            val transferCallback = TransferCompleteCallback(this)
            val appContext = insertCallback.idCallback.importCallback.activity.appContext
            val recipeData = insertCallback.idCallback.importCallback.recipeData
            appContext.dataAccess.insertRecipeData(insertCallback.idCallback.importCallback.activity, transferCallback, recipeData, true)
        }

        override fun onFailure(error: IDataAccessError) {
            insertCallback.idCallback.importCallback.activity.runOnUiThread(PortionErrorRunnable(this, error))
        }

        override fun onCancelled() {
        }

    }

    private class PortionErrorRunnable(private val portionInsertCallback: PortionInsertCallback, private val error: IDataAccessError) : Runnable {

        override fun run() {
            portionInsertCallback.insertCallback.idCallback.importCallback.activity.handleDataAccessError(error)
        }

    }

    private class PortionIdCallback(val portionInsertCallback: PortionInsertCallback) : IDataAccessCallback<Long> {

        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Long?) {
            // The returned portion ID is not checked; any success moves on to storing the recipe
            // data.
            portionInsertCallback.insertRecipeData()
        }

        override fun onFailure(error: IDataAccessError) {
            portionInsertCallback.insertCallback.idCallback.importCallback.activity.runOnUiThread(PortionIdErrorRunnable(this, error))
        }

        override fun onCancelled() {
        }

    }

    private class PortionIdErrorRunnable(private val portionIdCallback: PortionIdCallback, private val error: IDataAccessError) : Runnable {

        override fun run() {
            portionIdCallback.portionInsertCallback.insertCallback.idCallback.importCallback.activity.handleDataAccessError(error)
        }

    }

    /**
     * The only callback in the chain that asks for success on the UI thread, which lets it change
     * the note view and show a toast.
     */
    private class TransferCompleteCallback(private val portionInsertCallback: PortionInsertCallback) : IDataAccessCallback<Boolean> {

        override fun callOnSuccessFromUiThread() = true

        override fun onSuccess(result: Boolean?) {
            val importCallback = portionInsertCallback.insertCallback.idCallback.importCallback
            // When the activity is already finishing, no note, toast or finish call is made.
            if (!importCallback.activity.isFinishing) {
                val noteTextView = importCallback.view
                noteTextView?.setText(R.string.transfer_data_sent)
                Toast.makeText(importCallback.activity, R.string.transfer_data_sent, Toast.LENGTH_SHORT).show()
                importCallback.activity.finish()
            }
        }

        override fun onFailure(error: IDataAccessError) {
            // Unlike the other callbacks, this one calls handleDataAccessError directly instead of
            // posting a runnable.
            portionInsertCallback.insertCallback.idCallback.importCallback.activity.handleDataAccessError(error)
        }

        override fun onCancelled() {
        }

    }

    companion object {

        val TAG = ReceiveRecipeActivity::class.java.name

        /**
         * Both helpers only pass their arguments on to the activity's private loadIngredientFoods
         * and insertFoodList.
         */
        @JvmStatic fun forwardLoadIngredientFoods(activity: ReceiveRecipeActivity, recipeData: RecipeData,
                                                  ingredients: MutableList<Ingredient>,
                                                  callback: IDataAccessCallback<Boolean>) {
            activity.loadIngredientFoods(recipeData, ingredients, callback)
        }

        @JvmStatic fun forwardInsertFoodList(activity: ReceiveRecipeActivity, foods: MutableList<Food>,
                                             idMap: MutableMap<Long, Long>, callback: IDataAccessCallback<Boolean>) {
            activity.insertFoodList(foods, idMap, callback)
        }
    }

    /**
     * Works in two steps: it asks for a free food ID, then inserts the food under that ID, and
     * reports the new ID to callback once the insert succeeds.
     */
    private fun insertFoodWithNewId(food: Food, callback: IDataAccessCallback<Long>) {
        // First request a new ID
        val idCallback = object : IDataAccessCallback<Long> {

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(newFoodId: Long?) {
                if (newFoodId != null && newFoodId >= 0) {
                    // Then insert the food with explicit ID
                    val insertCallback = object : IDataAccessCallback<Boolean> {

                        override fun callOnSuccessFromUiThread(): Boolean {
                            return false
                        }

                        override fun onSuccess(success: Boolean?) {
                            // Success, ID is returned
                            callback.onSuccess(newFoodId)
                        }

                        override fun onFailure(error: IDataAccessError?) {
                            callback.onFailure(error)
                        }

                        override fun onCancelled() {
                            callback.onCancelled()
                        }

                    }
                    // The received storage timeout and upload ID are replaced with -1, so they are
                    // not carried over to the local copy.
                    food.setId(newFoodId, true)
                    food.storageTimeoutDate = -1
                    food.uploadId = -1
                    // The false flag is passed as it stands, whereas the recipe food insert passes
                    // true.
                    appContext.dataAccess.insertFood(this@ReceiveRecipeActivity, insertCallback, food, null, false)

                } else {
                    Log.e(ReceiveRecipeActivity.TAG, "No new food ID available from database!")
                    onFailure(DatabaseExecutionError(R.string.transfer_data_error))
                }
            }

            override fun onFailure(error: IDataAccessError) {
                callback.onFailure(error)
            }

            override fun onCancelled() {
                callback.onCancelled()
            }

        }
        appContext.dataAccess.getNextFreeFoodId(this, idCallback)
    }

    /**
     * Inserts foods one at a time by chaining through callbacks; each round removes the first
     * food, so the list must not be empty on entry, and both callers ensure that.
     */
    private fun insertFoodList(foods: MutableList<Food>, idMap: MutableMap<Long, Long>, callback: IDataAccessCallback<Boolean>) {
        val food = foods.removeAt(0)
        val oldId = food.id
        insertFoodWithNewId(food, object : IDataAccessCallback<Long> {

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            override fun onSuccess(newId: Long?) {
                // Example: a food that arrived with ID 17 and was given 342 records 17→342; if two
                // foods share an old ID, the later one overwrites the earlier entry.
                idMap[oldId] = newId!!
                if (foods.isEmpty()) {
                    // No more items to insert
                    callback.onSuccess(true)
                } else {
                    // Insert remaining items
                    forwardInsertFoodList(this@ReceiveRecipeActivity, foods, idMap, callback)
                }
            }

            override fun onFailure(error: IDataAccessError?) {
                callback.onFailure(error)
            }

            override fun onCancelled() {
                callback.onCancelled()
            }

        })
    }

    /**
     * Turns the loaded food map into Ingredient objects in the caller's list, in the order of
     * recipeData.ingredients.
     */
    private class RecipeFoodsCallback internal constructor(private val recipeData: RecipeData,
                                                           private val ingredients: MutableList<Ingredient>,
                                                           private val callback: IDataAccessCallback<Boolean>) : IDataAccessCallback<Map<Long, Food>>{

        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(result: Map<Long, Food>?) {
            // A null map is only logged; success is still reported, so the list stays empty and
            // RecipeInsertCallback ends the chain.
            if (result == null) {
                Log.e(TAG, "No foods for ingredients found!")
            } else {
                for (entry in recipeData.ingredients) {
                    val food = result[entry.foodId]
                    // An ingredient whose food was not loaded is left out of the list but stays in
                    // recipeData.
                    if (food == null) {
                        Log.e(TAG, "No food for ingredient found: " + entry.foodId)
                    } else {
                        val ingredient = Ingredient(food, entry.amount)
                        ingredient.externalId = entry.externalId
                        ingredient.comment = entry.comment
                        ingredients.add(ingredient)

                        // When the loaded food carries a different ID from the key it was found
                        // under, the ingredient entry is updated so the stored recipe data points
                        // to that food.
                        if (food.id != entry.foodId) {
                            entry.foodId = food.id
                        }
                    }
                }
            }
            // This honours the next callback's thread choice: if it wants the UI thread and this
            // is not the main thread, the call is posted through a main-looper Handler; otherwise
            // it is made directly.
            if (callback.callOnSuccessFromUiThread() && Looper.getMainLooper().thread != Thread.currentThread()) {
                Handler(Looper.getMainLooper()).post { callback.onSuccess(true) }
            } else {
                callback.onSuccess(true)
            }
        }

        override fun onFailure(error: IDataAccessError) {
            callback.onFailure(error)
        }

        override fun onCancelled() {
            callback.onCancelled()
        }

    }

    @SuppressLint("UseSparseArrays")
    private fun loadIngredientFoods(recipeData: RecipeData, ingredients: MutableList<Ingredient>,
                                    callback: IDataAccessCallback<Boolean>) {
        @Suppress("UNCHECKED_CAST")
        val recipeCallback = RecipeFoodsCallback(recipeData, ingredients, callback)

        // Collect all food IDs of ingredients
        val foodIds = ArrayList<Long>(recipeData.ingredients.size).also { ids ->
            for (recipeImportData in recipeData.ingredients) {
                ids.add(recipeImportData.foodId)
            }
        }

        // Then load all ingredient foods
        if (foodIds.isEmpty()) {
            // With no ingredients there is no database call; the empty map leads straight to
            // success with an empty list.
            recipeCallback.onSuccess(HashMap(0))
        } else {
            appContext.dataAccess.getFoods(this, appContext, recipeCallback, foodIds, true)
        }
    }

}
