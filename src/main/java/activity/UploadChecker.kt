/*
 * Decides whether a food or a barcode assignment should be uploaded and reports the result as an
 * UploadIds value through asynchronous IDataAccessCallback objects. The pair variants also carry a
 * server or upload id, or -1. Each public entry point first checks the edition, the input fields
 * and sometimes the network. It then chains a category eligibility lookup, a local database read
 * or a server barcode search. Each stage wraps the caller's callback and maps success, failure and
 * cancellation to a status. postResult and postResultWithId deliver results, moving to the main
 * looper when the caller asks for UI-thread delivery. No state is kept besides the constants.
 */
package activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.net.NetworkUtil
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

class UploadChecker {
    private companion object {
        /** Categories below this parent category are not eligible for upload. */
        const val BLOCKED_PARENT_CATEGORY_ID = 84L

        /** Category id that is not looked up when checking eligibility. */
        const val IGNORED_CATEGORY_ID = 210L
    }

    /**
     * Nutrient values that the left food leaves undefined are skipped. NaN is also skipped,
     * because the negated comparison is true for it. The right food must define each remaining
     * value within 0.001: left fat 5.0 matches right 5.0005, but fails against right -1 or 5.01.
     */
    private fun matchesNutrients(left: Food, right: Food): Boolean {
        for (index in FoodValueIndices.entries) {
            val leftValue = left.getValue(index)
            // only defined (non-negative) values of the left food are compared
            if (!(leftValue >= 0.0)) continue
            val rightValue = right.getValue(index)
            if (rightValue < 0.0 || abs(leftValue - rightValue) > 0.001) {
                return false
            }
        }
        return true
    }

    /**
     * Accepts ids 100001 through 300000 inclusive.
     */
    private fun isCustomFoodId(foodId: Long): Boolean = foodId > 100000 && foodId < 300001

    private fun checkBarcodeOnServer(
        callback: IDataAccessCallback<Pair<UploadIds, Long>>,
        activity: Context?,
        ccnfApplicationContext: ICcnfAppContext,
        food: Food,
        ean: String?
    ) {
        val cb = object : IDataAccessCallback<Map<Food, Any?>> {
            // The data layer may call back on any thread, because postResultWithId moves delivery
            // to the main thread based on the outer callback's preference.
            override fun callOnSuccessFromUiThread() = false

            override fun onSuccess(serverFoods: Map<Food, Any?>) {
                when {
                    // No server food has this barcode, so the food is reported as a new insert.
                    serverFoods.isEmpty() ->
                        postResultWithId(callback, UploadIds.UPLOAD_PENDING_INSERT, -1)
                    // With a single server hit, equal nutrients mean nothing to upload, and
                    // differing nutrients mean an update of that server food, whose id is passed
                    // on.
                    serverFoods.size == 1 -> {
                        val onlineFood = serverFoods.keys.first()
                        if (matchesNutrients(food, onlineFood)) {
                            postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                        } else {
                            postResultWithId(callback, UploadIds.UPLOAD_PENDING_UPDATE, onlineFood.id)
                        }
                    }
                    else -> {
                        @Suppress("LoopWithTooManyJumpStatements")
                        for (onlineFood in serverFoods.keys) {
                            if (matchesNutrients(food, onlineFood)) {
                                postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                                return
                            }
                        }
                        postResultWithId(callback, UploadIds.UPLOAD_PENDING_INSERT, -1)
                    }
                }
            }

            // Failure and cancellation leave the status undecided as UPLOAD_CHECK_PENDING instead
            // of choosing insert or no upload.
            override fun onFailure(exception: IDataAccessError?) {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }

            override fun onCancelled() {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }
        }
        val offlineServerAccess = ccnfApplicationContext.offlineServerAccess
        // Generic types are erased, so this cast is not checked at runtime; onSuccess reads only
        // the map's keys.
        offlineServerAccess?.getFoodsForBarcode(activity, cb as IDataAccessCallback<Map<Food?, List<Portion?>>>, ean, false, true)
    }

    /**
     * Turns the Boolean eligibility result into an id pair, always with -1 as the id. A lookup
     * failure or cancellation gives UPLOAD_CHECK_PENDING.
     */
    private fun checkCategoriesForUpload(
        callback: IDataAccessCallback<Pair<UploadIds, Long>>,
        ccnfApplicationContext: ICcnfAppContext,
        categoryId: Long,
        categoryId2: Long
    ) {
        checkCategoryEligibility(object : IDataAccessCallback<Boolean> {
            override fun callOnSuccessFromUiThread() = false

            // checkCategoryEligibility reports false when a category's parent is
            // BLOCKED_PARENT_CATEGORY_ID. That false maps to NO_UPLOAD, and true maps to
            // UPLOAD_PENDING_INSERT.
            override fun onSuccess(eligible: Boolean) {
                if (!eligible) {
                    postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                } else {
                    postResultWithId(callback, UploadIds.UPLOAD_PENDING_INSERT, -1)
                }
            }

            override fun onFailure(exception: IDataAccessError?) {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }

            override fun onCancelled() {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }
        }, ccnfApplicationContext, categoryId, categoryId2)
    }

    /**
     * Checks up to two categories in order. Each id below 1 or equal to IGNORED_CATEGORY_ID is
     * skipped without a lookup, and a category that is not found counts as eligible. For example,
     * categoryId 210 with categoryId2 5 looks up only category 5, through parentCheck. Failures
     * and cancellations are passed straight to the caller.
     */
    fun checkCategoryEligibility(
        callback: IDataAccessCallback<Boolean>,
        appContext: ICcnfAppContext,
        categoryId: Long,
        categoryId2: Long
    ) {
        // With no usable id, the result is delivered synchronously on the calling thread.
        if (categoryId < 1 && categoryId2 < 1) {
            callback.onSuccess(true)
            return
        }

        // Runs last, for the second category only, so its result is final.
        val parentCheck = object : IDataAccessCallback<Category?> {
            // Both lookup callbacks pass on the outer callback's thread preference instead of
            // fixing one.
            override fun callOnSuccessFromUiThread() = callback.callOnSuccessFromUiThread()

            override fun onSuccess(category: Category?) {
                if (category != null && category.parentId == BLOCKED_PARENT_CATEGORY_ID) {
                    // Unterkategorien dieser Elternkategorie sind für den Upload ungeeignet
                    callback.onSuccess(false)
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

        val primaryCheck = object : IDataAccessCallback<Category?> {
            override fun callOnSuccessFromUiThread() = callback.callOnSuccessFromUiThread()

            override fun onSuccess(category: Category?) {
                if (category != null && category.parentId == BLOCKED_PARENT_CATEGORY_ID) {
                    // Unterkategorien dieser Elternkategorie sind für den Upload ungeeignet
                    callback.onSuccess(false)
                } else if (categoryId2 > 0 && categoryId2 != IGNORED_CATEGORY_ID) {
                    appContext.dataAccess.getFoodCategory(null, parentCheck, categoryId2)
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

        when {
            // Picks the first lookup. If the primary id is skipped, the second id goes straight to
            // parentCheck.
            categoryId > 0 && categoryId != IGNORED_CATEGORY_ID ->
                appContext.dataAccess.getFoodCategory(null, primaryCheck, categoryId)
            categoryId2 > 0 && categoryId2 != IGNORED_CATEGORY_ID ->
                appContext.dataAccess.getFoodCategory(null, parentCheck, categoryId2)
            else -> callback.onSuccess(true)
        }
    }

    /**
     * Only onSuccess is ever delivered here. Every caller first maps its failures and
     * cancellations to a status, so a result always arrives through this path.
     */
    private fun postResult(callback: IDataAccessCallback<UploadIds>, result: UploadIds) {
        if (callback.callOnSuccessFromUiThread() &&
            Looper.getMainLooper().thread !== Thread.currentThread()
        ) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { callback.onSuccess(result) }
        } else {
            callback.onSuccess(result)
        }
    }

    /**
     * Same delivery rule as postResult, packing the status and id into a Pair.
     */
    private fun postResultWithId(
        callback: IDataAccessCallback<Pair<UploadIds, Long>>,
        result: UploadIds,
        serverFoodId: Long
    ) {
        if (callback.callOnSuccessFromUiThread() &&
            Looper.getMainLooper().thread !== Thread.currentThread()
        ) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { callback.onSuccess(result to serverFoodId) }
        } else {
            callback.onSuccess(result to serverFoodId)
        }
    }

    /**
     * Reports NO_UPLOAD for any edition other than FULL, a name shorter than 3 characters, a blank
     * brand, a missing category, or a negative fat, carb or protein value. For example, name "Ab"
     * is rejected. A non-blank ean skips the category lookup and returns UPLOAD_CHECK_PENDING at
     * once. Otherwise an eligible category gives UPLOAD_CHECK_PENDING.
     */
    fun checkNewFoodOnServer(
        callback: IDataAccessCallback<UploadIds>,
        appContext: ICcnfAppContext,
        name: String?,
        brand: String?,
        categoryId: Long,
        categoryId2: Long,
        fat: Double,
        carb: Double,
        protein: Double,
        ean: String?
    ) {
        if (CcnfEdition.FULL != appContext.edition ||
            name == null || name.length < 3 || brand.isNullOrBlank() ||
            categoryId < 1 || fat < 0 || carb < 0 || protein < 0
        ) {
            postResult(callback, UploadIds.NO_UPLOAD)
            return
        }
        if (!ean.isNullOrBlank()) {
            postResult(callback, UploadIds.UPLOAD_CHECK_PENDING)
            return
        }
        checkCategoryEligibility(object : IDataAccessCallback<Boolean> {
            override fun callOnSuccessFromUiThread() = false

            override fun onSuccess(eligible: Boolean) {
                if (eligible) {
                    postResult(callback, UploadIds.UPLOAD_CHECK_PENDING)
                } else {
                    postResult(callback, UploadIds.NO_UPLOAD)
                }
            }

            // In this check, a failure or cancellation counts as NO_UPLOAD rather than pending.
            override fun onFailure(error: IDataAccessError) {
                postResult(callback, UploadIds.NO_UPLOAD)
            }

            override fun onCancelled() {
                postResult(callback, UploadIds.NO_UPLOAD)
            }
        }, appContext, categoryId, categoryId2)
    }

    /**
     * Checks a barcode assignment using only the local database, through BarcodeFoodCallback.
     */
    fun checkBarcodeAssignment(
        callback: IDataAccessCallback<UploadIds>,
        appContext: ICcnfAppContext,
        barcodeAssignment: BarcodeAssignment
    ) {
        if (CcnfEdition.FULL != appContext.edition ||
            barcodeAssignment.foodId < 1 || barcodeAssignment.ean.isNullOrBlank()
        ) {
            postResult(callback, UploadIds.NO_UPLOAD)
            return
        }
        appContext.dataAccess.getInternalDatabaseAccess(
            null,
            BarcodeFoodCallback(barcodeAssignment, this, callback)
        )
    }

    /**
     * A missing food gives NO_UPLOAD. A food outside the custom id range gives
     * UPLOAD_CHECK_PENDING. A custom food is pending unless its uploadId equals the NO_UPLOAD
     * value.
     */
    private class BarcodeFoodCallback(
        private val barcodeAssignment: BarcodeAssignment,
        private val checker: UploadChecker,
        private val callback: IDataAccessCallback<UploadIds>
    ) : IDataAccessCallback<ICcnfDatabase?> {
        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(database: ICcnfDatabase?) {
            val foodFromDb = database?.getFood(barcodeAssignment.foodId)
            if (foodFromDb == null) {
                // Kotlin lets a nested class call its outer class's private members, so the
                // checker reference is all this class needs.
                checker.postResult(callback, UploadIds.NO_UPLOAD)
                return
            }
            if (!checker.isCustomFoodId(barcodeAssignment.foodId)) {
                checker.postResult(callback, UploadIds.UPLOAD_CHECK_PENDING)
                return
            }
            if (foodFromDb.uploadId == UploadIds.NO_UPLOAD.value) {
                checker.postResult(callback, UploadIds.NO_UPLOAD)
                return
            }
            checker.postResult(callback, UploadIds.UPLOAD_CHECK_PENDING)
        }

        override fun onFailure(exception: IDataAccessError?) {
            checker.postResult(callback, UploadIds.NO_UPLOAD)
        }

        override fun onCancelled() {
            checker.postResult(callback, UploadIds.NO_UPLOAD)
        }
    }

    /**
     * Same preconditions as checkBarcodeAssignment. When offline, it stops at UPLOAD_CHECK_PENDING
     * before any database access.
     */
    fun checkBarcodeAssignmentOnline(
        callback: IDataAccessCallback<Pair<UploadIds, Long>>,
        context: Context,
        appContext: ICcnfAppContext,
        barcodeAssignment: BarcodeAssignment
    ) {
        if (CcnfEdition.FULL != appContext.edition ||
            barcodeAssignment.foodId < 1 || barcodeAssignment.ean.isNullOrBlank()
        ) {
            postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
            return
        }
        if (NetworkUtil.getInstance().isOnline(context) == false) {
            // keine Internetverbindung - später online prüfen
            postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            return
        }
        appContext.dataAccess.getInternalDatabaseAccess(
            null,
            BarcodeUploadCallback(barcodeAssignment, this, callback)
        )
    }

    /**
     * A food outside the custom id range becomes an insert keyed by its own foodId. A custom food
     * gives NO_UPLOAD when flagged so, stays pending while its uploadId is below 1, and otherwise
     * becomes an insert keyed by that uploadId.
     */
    private class BarcodeUploadCallback(
        private val barcodeAssignment: BarcodeAssignment,
        private val checker: UploadChecker,
        private val callback: IDataAccessCallback<Pair<UploadIds, Long>>
    ) : IDataAccessCallback<ICcnfDatabase?> {
        override fun callOnSuccessFromUiThread() = false

        override fun onSuccess(database: ICcnfDatabase?) {
            val foodFromDb = database?.getFood(barcodeAssignment.foodId)
            if (foodFromDb == null) {
                checker.postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                return
            }
            if (!checker.isCustomFoodId(barcodeAssignment.foodId)) {
                checker.postResultWithId(callback, UploadIds.UPLOAD_PENDING_INSERT, barcodeAssignment.foodId)
                return
            }
            if (foodFromDb.uploadId == UploadIds.NO_UPLOAD.value) {
                checker.postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                return
            }
            val uploadId = foodFromDb.getUploadId()
            if (uploadId < 1) {
                checker.postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
                return
            }
            checker.postResultWithId(callback, UploadIds.UPLOAD_PENDING_INSERT, foodFromDb.uploadId)
        }

        /**
         * Unlike BarcodeFoodCallback, a failed or cancelled database access here stays pending
         * rather than becoming NO_UPLOAD.
         */
        override fun onFailure(exception: IDataAccessError?) {
            checker.postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
        }

        override fun onCancelled() {
            checker.postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
        }
    }

    /**
     * Full chain for one food. Copied, deleted, recipe-derived and public-recipe foods end with
     * NO_UPLOAD, and an offline device ends pending. Otherwise checkNewFoodOnServer validates the
     * fields. Any result other than NO_UPLOAD then leads to a server barcode search when an ean is
     * given, or to a category re-check that turns eligibility into UPLOAD_PENDING_INSERT.
     */
    fun determineUploadStatus(
        callback: IDataAccessCallback<Pair<UploadIds, Long>>,
        context: Context,
        appContext: ICcnfAppContext,
        food: Food,
        ean: String?
    ) {
        if (CcnfEdition.FULL != appContext.edition || food.copiedId >= 1 ||
            food.isDeleted || food.isVirtualFromRecipe || food.wasFromPublicRecipe()
        ) {
            // keine Upload-Validierung
            postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
            return
        }

        if (NetworkUtil.getInstance().isOnline(context) == false) {
            // keine Internetverbindung - kann nicht direkt validiert werden
            postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            return
        }

        checkNewFoodOnServer(object : IDataAccessCallback<UploadIds> {
            // postResult honours this preference. So when the caller wants UI delivery, the
            // chained barcode or category check starts from the main thread.
            override fun callOnSuccessFromUiThread() = callback.callOnSuccessFromUiThread()

            override fun onSuccess(result: UploadIds) {
                if (result == UploadIds.NO_UPLOAD) {
                    postResultWithId(callback, UploadIds.NO_UPLOAD, -1)
                    return
                }
                // With a non-blank ean, checkNewFoodOnServer has already returned
                // UPLOAD_CHECK_PENDING without checking categories, so only the barcode search
                // decides the result.
                if (ean != null && !ean.isBlank()) {
                    checkBarcodeOnServer(callback, context, appContext, food, ean)
                } else {
                    checkCategoriesForUpload(
                        callback,
                        appContext,
                        food.categoryId,
                        food.categoryId2
                    )
                }
            }

            override fun onFailure(exception: IDataAccessError?) {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }

            override fun onCancelled() {
                postResultWithId(callback, UploadIds.UPLOAD_CHECK_PENDING, -1)
            }
        }, appContext, food.name, food.brand, food.categoryId,
            food.categoryId2, food.getValue(FoodValueIndices.INDEX_FAT),
            food.getValue(FoodValueIndices.INDEX_CARB),
            food.getValue(FoodValueIndices.INDEX_PROTEIN), ean)
    }
}
