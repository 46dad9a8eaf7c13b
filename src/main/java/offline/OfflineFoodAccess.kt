/*
 * Turns food lookups and edits into requests for the Caloriesofflineserver endpoint and runs each
 * one as a queued task. Each public method builds a request wrapper, usually with a database
 * locale and, for writes, the localAuimcas value, then adds exactly one task to the scheduler. The
 * method returns nothing, and the outcome reaches the caller only through the callback handed to
 * the task. Each nested task calls one server method in fetchData and maps the raw reply to app
 * types in convertResultData. Reads map ClientFood data to Food and Portion, while writes reduce a
 * wrapped reply to a plain Boolean or Long, with a fixed fallback when the reply is missing.
 */
package offline

import android.content.Context

import com.appspot.mycalorieapp.caloriesofflineserver.Caloriesofflineserver
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFood
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFoodCollection
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientServing
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetForBarcodeWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertBarcodeWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertServingWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodUpdateWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedBoolean
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedLong

import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.dataaccess.AbstractOfflineServerAccess
import org.calnenia.ccnf.common.io.dataaccess.AbstractOfflineServerAccessTask
import org.calnenia.ccnf.common.io.dataaccess.mapping.OfflineDataTypeMapper
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

/**
 * scheduler, server, apiKey, dbLanguage and localAuimcas are not declared in this class. Every
 * request method reads them at call time, so each task carries the values that were current when
 * it was queued.
 */
class OfflineFoodAccess constructor(
    globalContext: Context,
    prefs: CcnfPreferences
) : AbstractOfflineServerAccess(globalContext, prefs) {

    /**
     * Counts as paid only when the app context reports the FEATURE_FULL_PRO_PLATINUM level. A null
     * appContext throws before any check.
     */
    override fun isPaidVersion(context: Context?, appContext: ICcnfAppContext?): Boolean {
        return appContext!!.isProVersion(context, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)
    }

    override fun getFood(
        context: Context?,
        callback: IDataAccessCallback<Pair<Food?, List<Portion?>>>?,
        id: Long
    ) {
        // Falls back to IPreferencesDefaults.DEFAULT_DB_LOCALE when no database language is set or
        // it has no acronym. The same locale goes into both the request and the task, and the task
        // uses it only for logging.
        val locale = dbLanguage?.acronym ?: IPreferencesDefaults.DEFAULT_DB_LOCALE
        val req = OfflineFoodGetWrapper()
        req.foodId = id
        req.locale = locale
        // The cast only narrows the element type to non-null Portion, which generics do not check
        // at run time. It still throws if callback itself is null, and context must be non-null
        // too.
        scheduler.add(
            FoodGetTask(
                context!!,
                callback as IDataAccessCallback<Pair<Food?, List<Portion>?>>,
                locale,
                id,
                req,
                server,
                apiKey
            )
        )
    }

    /**
     * reviewedOnly travels to the server inside the request, while useCache is handed to the task
     * as its fifth superclass constructor argument.
     */
    override fun getFoodsForBarcode(
        context: Context?,
        callback: IDataAccessCallback<Map<Food?, List<Portion?>>>?,
        ean: String?,
        reviewedOnly: Boolean,
        useCache: Boolean
    ) {
        val locale = dbLanguage?.acronym ?: IPreferencesDefaults.DEFAULT_DB_LOCALE
        val req = OfflineFoodGetForBarcodeWrapper()
        req.ean = ean
        req.locale = locale
        req.setReviewedFoodsOnly(reviewedOnly)
        // ean is copied into the request as given but must be non-null for the task, so a null ean
        // throws here before anything is queued.
        scheduler.add(
            BarcodeSearchTask(
                context!!,
                callback as IDataAccessCallback<Map<Food, List<Portion>>>,
                useCache,
                locale,
                ean!!,
                req,
                server,
                apiKey
            )
        )
    }

    /**
     * Sends the whole food, not only the changed fields, with the id forced onto it and servings
     * attached when any are given.
     */
    override fun updateFood(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        id: Long,
        food: Food?,
        servings: List<Portion?>?
    ) {
        val locale = dbLanguage?.acronym ?: IPreferencesDefaults.DEFAULT_DB_LOCALE
        val req = OfflineFoodUpdateWrapper()
        req.food = OfflineDataTypeMapper.convertFoodToServer(food)
        // Overwrites whatever id the mapper produced, so the id argument always decides the
        // record. For example, id 42 updates food 42 even if food.id is 7.
        req.food.id = id
        // With null or empty servings nothing is attached, so req.food.servings keeps whatever
        // convertFoodToServer set. Otherwise every serving is converted with the same id, tying it
        // to the food being updated.
        if (!servings.isNullOrEmpty()) {
            req.food.servings = OfflineDataTypeMapper.convertServingsToServer(servings as List<Portion>, id)
        }
        req.locale = locale
        req.auimcas = localAuimcas
        scheduler.add(
            UpdateFoodTask(
                context!!,
                callback!!,
                locale,
                req,
                server,
                apiKey
            )
        )
    }

    /**
     * Builds the ClientServing field by field rather than through OfflineDataTypeMapper.
     */
    override fun insertServing(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        serving: Portion?,
        foodId: Long
    ) {
        val servingData = ClientServing()
        // The id is fixed at -1 instead of being copied from the portion. The owning food comes
        // only from foodId, which is also set on the wrapper.
        servingData.id = -1L
        servingData.foodId = foodId
        // serving must be non-null; a null serving throws here, before any request is built or
        // queued.
        servingData.portionFactor = serving!!.portionFactor
        servingData.predefinedUnitId = serving.predefinedPortionUnit.id
        servingData.weightOrVolume = serving.weightOrVolume
        val req = OfflineFoodInsertServingWrapper()
        req.serving = servingData
        req.foodId = foodId
        req.auimcas = localAuimcas
        scheduler.add(
            InsertServingTask(
                context!!,
                callback!!,
                serving,
                foodId,
                req,
                server,
                apiKey
            )
        )
    }

    /**
     * The new food's id reaches the caller through the callback. eans are passed through exactly
     * as given, including a null list or null entries.
     */
    override fun insertFood(
        context: Context?,
        callback: IDataAccessCallback<Long>?,
        food: Food?,
        servings: List<Portion?>?,
        eans: List<String?>?,
        subCategoryCode: String?
    ) {
        val locale = dbLanguage?.acronym ?: IPreferencesDefaults.DEFAULT_DB_LOCALE
        val insertFoodReq = OfflineFoodInsertWrapper()
        insertFoodReq.food = OfflineDataTypeMapper.convertFoodToServer(food)
        if (!servings.isNullOrEmpty()) {
            // Unlike updateFood, the servings are tied to the passed food's own id, so food must
            // be non-null whenever servings is non-empty.
            insertFoodReq.food.servings =
                OfflineDataTypeMapper.convertServingsToServer(servings as List<Portion>, food!!.id)
        }
        insertFoodReq.eans = eans
        insertFoodReq.locale = locale
        insertFoodReq.auimcas = localAuimcas
        scheduler.add(
            InsertFoodTask(
                context!!,
                callback!!,
                locale,
                insertFoodReq,
                server,
                apiKey
            )
        )
    }

    /**
     * Links one barcode to an existing food. ean and id are set on both the request and the task,
     * and the task uses them only for logging.
     */
    override fun insertBarcode(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        ean: String?,
        id: Long
    ) {
        val bcReq = OfflineFoodInsertBarcodeWrapper()
        bcReq.ean = ean
        bcReq.foodId = id
        bcReq.auimcas = localAuimcas
        scheduler.add(
            InsertBarcodeTask(
                context!!,
                callback!!,
                ean!!,
                id,
                bcReq,
                server,
                apiKey
            )
        )
    }

    /**
     * Passes false as the fifth superclass argument, where BarcodeSearchTask passes the caller's
     * useCache. Like the barcode read, it passes true as the sixth.
     */
    class FoodGetTask(
        private val current: Context,
        callback: IDataAccessCallback<Pair<Food?, List<Portion>?>>,
        private val locale: String,
        private val foodId: Long,
        private val req: OfflineFoodGetWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Pair<Food?, List<Portion>?>, ClientFood?>(current, callback, server, apiKey, false, true) {

        /**
         * Blocks on execute() and returns the reply as is. No exception is caught here.
         */
        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): ClientFood {
            android.util.Log.d("FullOfflineServerAccess", "offlineFoodGet($locale, $foodId)")
            return server.offlineFoodGet(curApiKey, req).execute()
        }

        override fun convertResultData(data: ClientFood?): Pair<Food?, List<Portion>?>? {
            // A null response maps to Pair(null, null).
            return mapFoodWithServings(data)
        }

        /**
         * A food that fails to convert or has an id of 0 or below is treated as not found. For
         * example, a reply whose id is 0 gives Pair(null, null) even if it lists servings.
         * Servings are converted only for a valid food, and that list may still be null if the
         * mapper returns null.
         */
        protected fun mapFoodWithServings(cf: ClientFood?): Pair<Food?, List<Portion>?> {
            val food = OfflineDataTypeMapper.convertFullFoodFromServer(current, cf)
            return if (food != null && food.id > 0) {
                val servings = OfflineDataTypeMapper.convertServingsFromServer(
                    cf?.servings?.servings
                )
                Pair(food, servings)
            } else {
                Pair(null, null)
            }
        }
    }

    /**
     * Fetches every food registered for one barcode and keeps each one paired with its servings.
     */
    class BarcodeSearchTask(
        private val current: Context,
        callback: IDataAccessCallback<Map<Food, List<Portion>>>,
        useCache: Boolean,
        private val locale: String,
        private val ean: String,
        private val req: OfflineFoodGetForBarcodeWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Map<Food, List<Portion>>, ClientFoodCollection?>(current, callback, server, apiKey, useCache, true) {

        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): ClientFoodCollection {
            android.util.Log.d("FullOfflineServerAccess", "offlineFoodGetForBarcode($locale, $ean)")
            return server.offlineFoodGetForBarcode(curApiKey, req).execute()
        }

        override fun convertResultData(data: ClientFoodCollection?): Map<Food, List<Portion>>? {
            return mapFoodCollection(data)
        }

        /**
         * Returns an empty map, never null, for a null or empty collection.
         */
        protected fun mapFoodCollection(cfc: ClientFoodCollection?): Map<Food, List<Portion>> {
            // A LinkedHashMap keeps the foods in the order the server listed them.
            val map = LinkedHashMap<Food, List<Portion>>()
            if (cfc == null || cfc.isEmpty()) {
                return map
            }
            for (cf in cfc.items) {
                val food = OfflineDataTypeMapper.convertFullFoodFromServer(current, cf)
                // Items that fail to convert or have an id of 0 or below are dropped. Three items
                // with ids 5, 0 and 9 give a map of two entries, 5 then 9.
                if (food != null && food.id > 0) {
                    // Unlike FoodGetTask, a null serving list becomes an empty list, so every key
                    // maps to a list.
                    val servings = OfflineDataTypeMapper.convertServingsFromServer(
                        cf?.servings?.servings
                    ) ?: emptyList()
                    // If a later item converts to a food equal to an earlier key, its servings
                    // replace that entry's and the map keeps a single entry.
                    map[food] = servings
                }
            }
            return map
        }
    }

    /**
     * The write tasks pass true and false as the last two superclass arguments, the reverse of
     * FoodGetTask.
     */
    class UpdateFoodTask(
        current: Context,
        callback: IDataAccessCallback<Boolean>,
        private val locale: String,
        private val req: OfflineFoodUpdateWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Boolean, WrappedBoolean?>(current, callback, server, apiKey, true, false) {

        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): WrappedBoolean {
            android.util.Log.d("FullOfflineServerAccess", "offlineFoodUpdate($locale, ...)")
            return server.offlineFoodUpdate(curApiKey, req).execute()
        }

        /**
         * A missing reply or a null result counts as failure, so the callback sees false rather
         * than null.
         */
        override fun convertResultData(rb: WrappedBoolean?): Boolean {
            return rb?.result ?: false
        }
    }

    class InsertServingTask(
        current: Context,
        callback: IDataAccessCallback<Boolean>,
        private val portion: Portion,
        private val foodId: Long,
        private val req: OfflineFoodInsertServingWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Boolean, WrappedBoolean?>(current, callback, server, apiKey, true, false) {

        /**
         * Logs the portion as factor, unit name and weight or volume in g/ml, followed by the food
         * id. A null predefinedPortionUnit would throw here, before the server call.
         */
        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): WrappedBoolean {
            android.util.Log.d(
                "FullOfflineServerAccess",
                "offlineFoodInsertServing(" + portion.portionFactor + "x " +
                    portion.predefinedPortionUnit.name + " = " + portion.weightOrVolume + " g/ml, " +
                    foodId + ")"
            )
            return server.offlineFoodInsertServing(curApiKey, req).execute()
        }

        override fun convertResultData(rb: WrappedBoolean?): Boolean {
            return rb?.result ?: false
        }
    }

    /**
     * Inserts a food and yields the id the server assigned to it.
     */
    class InsertFoodTask(
        current: Context,
        callback: IDataAccessCallback<Long>,
        private val locale: String,
        private val req: OfflineFoodInsertWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Long, WrappedLong?>(current, callback, server, apiKey, true, false) {

        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): WrappedLong {
            android.util.Log.d("FullOfflineServerAccess", "offlineFoodInsert($locale, ...)")
            return server.offlineFoodInsert(curApiKey, req).execute()
        }

        override fun convertResultData(data: WrappedLong?): Long? {
            return unwrapResult(data)
        }

        /**
         * A missing reply or a null result becomes -1, so the callback always gets a Long, never
         * null. -1 would fail the id > 0 check the read tasks apply.
         */
        protected fun unwrapResult(wl: WrappedLong?): Long {
            return wl?.result ?: -1L
        }
    }

    /**
     * ean and foodId are kept only for the log line, since the request already holds both.
     */
    class InsertBarcodeTask(
        current: Context,
        callback: IDataAccessCallback<Boolean>,
        private val ean: String,
        private val foodId: Long,
        private val req: OfflineFoodInsertBarcodeWrapper,
        server: Caloriesofflineserver,
        apiKey: String
    ) : AbstractOfflineServerAccessTask<Boolean, WrappedBoolean?>(current, callback, server, apiKey, true, false) {

        override fun fetchData(server: Caloriesofflineserver, curApiKey: String): WrappedBoolean {
            android.util.Log.d("FullOfflineServerAccess", "offlineFoodInsertBarcode($ean, $foodId)")
            return server.offlineFoodInsertBarcode(curApiKey, req).execute()
        }

        /**
         * Same fallback as the other Boolean tasks: a null reply or a null result gives false.
         */
        override fun convertResultData(rb: WrappedBoolean?): Boolean {
            return rb?.result ?: false
        }
    }
}
