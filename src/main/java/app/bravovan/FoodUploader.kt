/*
 * Pushes locally stored foods, their portions and barcode assignments to the offline server, then
 * writes the outcome back into the local database as upload IDs. Each public entry point asks
 * appContext.dataAccess for the internal database or uses appContext.offlineServerAccess, and the
 * work continues in a callback object that returns false from callOnSuccessFromUiThread. A food's
 * uploadId picks its route in dispatchBravoVan: a status check through UploadChecker, then an
 * insert or update on the server, and on success the server food ID is stored as the food's new
 * uploadId. Barcodes follow a similar check-then-insert path, and after a successful insert their
 * uploadFoodId becomes the server food ID. Failed server calls leave the stored upload ID
 * unchanged, so the batch methods select still-pending rows again when run later.
 */
package app.bravovan

import activity.UploadChecker
import android.content.Context
import android.util.Log
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BarcodeAssignment
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.PredefinedPortionUnit
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.database.ICcnfDatabase

/**
 * Keeps no state besides the UploadChecker; every operation carries its inputs inside the callback
 * objects it creates.
 */
class FoodUploader {
    /**
     * Database callback behind saveBravoVanId; it stores uploadId on the local food with foodId,
     * where callers pass either NO_UPLOAD or a server food ID above 0.
     */
    private class FoodIdUpdateCallback(
        private val foodId: Long,
        private val uploadId: Long
    ) : IDataAccessCallback<Any?> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onCancelled() {
            // nothing to do here
        }

        /**
         * The cast relies on this callback being handed to getInternalDatabaseAccess; a result of
         * any other type throws ClassCastException.
         */
        override fun onSuccess(result: Any?) {
            onDatabaseReady(result as ICcnfDatabase?)
        }

        /**
         * A failure only logs, so the upload ID that the preceding server call produced is not
         * recorded locally and the food keeps its old uploadId.
         */
        override fun onFailure(error: IDataAccessError?) {
            Log.e(TAG, "Unable to get DB access, aborting updateUploadIdFood(...)")
        }

        fun onDatabaseReady(database: ICcnfDatabase?) {
            if (database == null) {
                Log.e(
                    TAG,
                    "Unable to get DB access (no DB), aborting updateUploadIdFood(...)"
                )
                return
            }

            // The food is read fresh and only uploadId is changed before writing it back; a food
            // that getFood cannot find is skipped without a log.
            val food = database.getFood(foodId)
            if (food != null) {
                food.uploadId = uploadId
                database.updateFood(food)
            }
        }
    }

    /**
     * Database callback behind saveBarcodeUploadId; it stores a new uploadFoodId on one barcode
     * assignment.
     */
    private class BarcodeIdUpdateCallback(
        private val assignment: BarcodeAssignment,
        private val uploadId: Long
    ) : IDataAccessCallback<Any?> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onCancelled() {
            // nothing to do here
        }

        override fun onSuccess(result: Any?) {
            onDatabaseReady(result as ICcnfDatabase?)
        }

        override fun onFailure(error: IDataAccessError?) {
            Log.e(TAG, "Unable to get DB access, aborting updateUploadIdBarcode(...)")
        }

        fun onDatabaseReady(database: ICcnfDatabase?) {
            if (database == null) {
                Log.e(
                    TAG,
                    "Unable to get DB access (no DB), aborting updateUploadIdBarcode(...)"
                )
                return
            }

            // The old barcode assignment is deleted and re-inserted with the updated upload ID.
            database.deleteBarcode(assignment)
            // The delete is given the assignment before uploadFoodId changes; the passed-in object
            // itself is then modified, so anyone else holding that same BarcodeAssignment sees the
            // new value.
            assignment.uploadFoodId = uploadId
            database.insertBarcode(assignment)
        }
    }

    /**
     * Database callback for uploadFoodToOfflineServerIfRequired: it loads one food with its
     * portions and barcodes and hands them, together with the barcode just added, to
     * dispatchBravoVan on the owning uploader.
     */
    private class BravoVanCallback(
        private val foodId: Long,
        private val uploader: FoodUploader,
        private val context: Context,
        private val appContext: ICcnfAppContext,
        private val barcode: String?
    ) : IDataAccessCallback<Any?> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onCancelled() {
            // nothing to do here
        }

        override fun onSuccess(result: Any?) {
            onDatabaseReady(result as ICcnfDatabase?)
        }

        override fun onFailure(error: IDataAccessError?) {
            Log.e(TAG, "Unable to get DB access, aborting uploadFoodToOfflineServerIfRequired(...)")
        }

        fun onDatabaseReady(database: ICcnfDatabase?) {
            if (database == null) {
                Log.e(
                    TAG,
                    "Unable to get DB access (no DB), aborting uploadFoodToOfflineServerIfRequired(...)"
                )
                return
            }

            val food = database.getFood(foodId)
            // Both a missing food and one whose id differs from foodId end the call silently, with
            // nothing dispatched.
            if (food != null && food.id == foodId) {
                val portions = database.getPortionsForFood(foodId)
                // food.id equals foodId at this point, so both reads target the same food.
                val barcodes = database.getBarcodesForFood(food.id)
                uploader.dispatchBravoVan(
                    context,
                    appContext,
                    food,
                    portions,
                    barcodes,
                    barcode
                )
            }
        }
    }

    /**
     * Server callback for uploadServing; it writes nothing back to the local database, so a
     * failure and a false result are only logged.
     */
    private class ServingInsertCallback(
        private val serving: Portion,
        private val context: Context
    ) : IDataAccessCallback<Any?> {
        override fun callOnSuccessFromUiThread(): Boolean {
            return false
        }

        override fun onCancelled() {
            // nothing to do here
        }

        override fun onSuccess(result: Any?) {
            // A non-Boolean result would throw here; a false result is logged with the same
            // message as onFailure.
            onServingInserted(result as Boolean)
        }

        override fun onFailure(error: IDataAccessError?) {
            Log.e(
                TAG,
                "Upload of serving (insert) failed for serving " + serving.id + " and food ID " + serving.foodId
            )
            if (error != null) {
                val errorCategory = error.category
                val errorText = error.getDescription(context)
                Log.e(
                    TAG,
                    "Error category: " + errorCategory + ", description: " + errorText
                )
            }
        }

        fun onServingInserted(success: Boolean) {
            if (!success) {
                Log.e(
                    TAG,
                    "Upload of serving (insert) failed for serving " + serving.id + " and food ID " + serving.foodId
                )
            }
        }
    }

    /**
     * Shared by the food checks in checkBravoVanStatus and the barcode checks in
     * uploadBarcodeIfRequired.
     */
    private val uploadChecker: UploadChecker = UploadChecker()

    /**
     * Sends one portion to the server under serverFoodId, the food's ID on the server rather than
     * the local serving.foodId. Portions with a null or UNDEFINED predefined unit return without a
     * log, and a null offlineServerAccess skips the call silently.
     */
    fun uploadServing(context: Context, appContext: ICcnfAppContext, serving: Portion, serverFoodId: Long) {
        if (serving.predefinedPortionUnit != null &&
            serving.predefinedPortionUnit != PredefinedPortionUnit.UNDEFINED) {

            // IDs below 1 are not accepted as server IDs, matching insertFoodOnServer, which only
            // stores results above 0; for example serverFoodId 0 is logged and nothing is sent.
            if (serverFoodId < 1) { // probably an error
                Log.e(TAG, "Invalid server food ID for insert serving: $serverFoodId, food ID: ${serving.foodId}")
                return
            }

            val callback = ServingInsertCallback(serving, context)

            val offlineServerAccess = appContext.offlineServerAccess
            offlineServerAccess?.insertServing(context, callback as IDataAccessCallback<Boolean>, serving, serverFoodId)
        }
    }


    /**
     * Decides one barcode assignment by its uploadFoodId: NO_UPLOAD returns at once,
     * UPLOAD_PENDING_UPDATE is reset to NO_UPLOAD locally with no server call, and every other
     * value goes through the online check. That check's answer either marks the assignment
     * NO_UPLOAD or inserts the barcode under the returned server food ID.
     */
    fun uploadBarcodeIfRequired(context: Context, appContext: ICcnfAppContext, assignment: BarcodeAssignment) {
        if (assignment.uploadFoodId == UploadIds.NO_UPLOAD.value) {
            return
        }

        // This class has no server update call for barcodes, so a pending update is cleared
        // locally instead.
        if (assignment.uploadFoodId == UploadIds.UPLOAD_PENDING_UPDATE.value) {
            saveBarcodeUploadId(appContext, assignment, UploadIds.NO_UPLOAD.value)
        }
        else {
            val callback = object : IDataAccessCallback<Any?> {
                override fun onSuccess(result: Any?) {
                    // The unchecked cast expects a Pair of status and server food ID from
                    // checkBarcodeAssignmentOnline; a null result is ignored in
                    // onUploadCheckResult.
                    onUploadCheckResult(result as Pair<UploadIds, Long>?)
                }

                override fun onFailure(error: IDataAccessError?) {
                    Log.e(TAG, "2nd upload check failed for barcode " + assignment.ean + " for food " + assignment.foodId)
                    if (error != null) {
                        val errorCategory = error.category
                        val errorText = error.getDescription(context)
                        Log.e(
                            TAG,
                            "Error category: " + errorCategory + ", description: " + errorText
                        )
                    }
                }

                override fun onCancelled() {
                    // nothing to do here
                }

                override fun callOnSuccessFromUiThread(): Boolean {
                    return false
                }

                fun onUploadCheckResult(uploadResult: Pair<UploadIds, Long>?) {
                    if (uploadResult != null) {
                        // Any status other than NO_UPLOAD and UPLOAD_PENDING_INSERT leaves the
                        // stored uploadFoodId unchanged.
                        when (uploadResult.first) {
                            UploadIds.NO_UPLOAD -> {
                                saveBarcodeUploadId(appContext, assignment, UploadIds.NO_UPLOAD.value)
                            }

                            UploadIds.UPLOAD_PENDING_INSERT -> {
                                // Here second is taken as the server food ID to attach the barcode
                                // to; insertBarcodeOnServer rejects values below 1.
                                val foodServerId = uploadResult.second
                                insertBarcodeOnServer(context, appContext, assignment, foodServerId)
                            }

                            else -> {}
                        }
                    }
                }
            }

            // The generic cast is unchecked; the callback still receives results through its Any?
            // overrides and casts them itself.
            uploadChecker.checkBarcodeAssignmentOnline(callback as IDataAccessCallback<Pair<UploadIds, Long>>, context, appContext, assignment)
        }
    }

    /**
     * Batch entry point for barcodes: it opens the internal database and runs
     * uploadBarcodeIfRequired for every assignment whose uploadFoodId is UPLOAD_CHECK_PENDING or
     * UPLOAD_PENDING_INSERT.
     */
    fun uploadBarcodesFromLocalDb(context: Context, appContext: ICcnfAppContext) {
        val callback = object: IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onDatabaseReady(result as ICcnfDatabase?)
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "Unable to get DB access, aborting uploadBarcodesFromLocalDbToOfflineServer(...)")
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            fun onDatabaseReady(database: ICcnfDatabase?) {
                if (database == null) {
                    Log.e(
                        TAG,
                        "Unable to get DB access (no DB), aborting uploadBarcodesFromLocalDbToOfflineServer(...)"
                    )
                    return
                }

                // Assignments marked UPLOAD_PENDING_UPDATE are not selected, although
                // uploadBarcodeIfRequired would clear them to NO_UPLOAD if one were passed in.
                val uploadIds = ArrayList<Long>()
                uploadIds.add(UploadIds.UPLOAD_CHECK_PENDING.value)
                uploadIds.add(UploadIds.UPLOAD_PENDING_INSERT.value)

                val barcodes = database.getBarcodesForUploadIds(uploadIds)
                // Each assignment starts its own callback chain; an empty result does nothing.
                for (assignment in barcodes) {
                    uploadBarcodeIfRequired(context, appContext, assignment)
                }
            }
        }

        appContext.dataAccess.getInternalDatabaseAccess(null, callback as IDataAccessCallback<ICcnfDatabase>)
    }

    /**
     * Handles one food by its local ID; the food is read inside BravoVanCallback rather than
     * passed in, so the row stored at that moment decides the route, and addedBarcode travels
     * along to the server insert.
     */
    fun uploadFoodToOfflineServerIfRequired(
        context: Context,
        appContext: ICcnfAppContext,
        foodId: Long,
        addedBarcode: String?
    ) {
        val callback = BravoVanCallback(foodId, this, context, appContext, addedBarcode)
        appContext.dataAccess.getInternalDatabaseAccess(null, callback as IDataAccessCallback<ICcnfDatabase>)
    }

    /**
     * Batch entry point for foods: every food with uploadId UPLOAD_CHECK_PENDING,
     * UPLOAD_PENDING_INSERT or UPLOAD_PENDING_UPDATE is loaded with its portions and barcodes and
     * dispatched with no added barcode.
     */
    fun uploadFoodsFromLocalDb(context: Context, appContext: ICcnfAppContext) {
        val callback = object:IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onDatabaseReady(result as ICcnfDatabase?)
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "Unable to get DB access, aborting uploadFoodsFromLocalDbToOfflineServer(...)")
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            fun onDatabaseReady(database: ICcnfDatabase?) {
                if (database == null) {
                    Log.e(
                        TAG,
                        "Unable to get DB access (no DB), aborting uploadFoodsFromLocalDbToOfflineServer(...)"
                    )
                    return
                }

                val uploadIds = ArrayList<Long>()
                uploadIds.add(UploadIds.UPLOAD_CHECK_PENDING.value)
                uploadIds.add(UploadIds.UPLOAD_PENDING_INSERT.value)
                // Unlike the barcode batch, pending updates are included, because dispatchBravoVan
                // sends them through a status check and a possible server update.
                uploadIds.add(UploadIds.UPLOAD_PENDING_UPDATE.value)
                val foods = database.getFoodsForUploadIds(uploadIds)
                for (food in foods) {
                    val portions = database.getPortionsForFood(food.id)
                    val assignments = database.getBarcodesForFood(food.id)
                    dispatchBravoVan(context, appContext, food, portions, assignments, null)
                }
            }
        }

        appContext.dataAccess.getInternalDatabaseAccess(null, callback as IDataAccessCallback<ICcnfDatabase>)
    }

    /**
     * Routes a food by its local uploadId: a pending check or pending update goes to
     * checkBravoVanStatus, a pending insert goes straight to insertFoodOnServer without a check,
     * and any other value does nothing.
     */
    private fun dispatchBravoVan(
        context: Context,
        appContext: ICcnfAppContext,
        food: Food,
        portions: List<Portion>,
        assignments: Collection<String>?,
        addedBarcode: String?
    ) {
        val uploadId = food.uploadId
        if (uploadId == UploadIds.UPLOAD_CHECK_PENDING.value) {
            checkBravoVanStatus(context, appContext, food, portions, assignments, addedBarcode)
        } else if (uploadId == UploadIds.UPLOAD_PENDING_INSERT.value) {
            insertFoodOnServer(context, appContext, food, portions, assignments, addedBarcode)
        }
        else if (uploadId == UploadIds.UPLOAD_PENDING_UPDATE.value) {
            // With update flag, we first check the food.
            checkBravoVanStatus(context, appContext, food, portions, assignments, addedBarcode)
        }
        // other uploadId values indicate that nothing is to be done here
    }

    /**
     * Asks UploadChecker for the food's current status and acts on the answer; a null answer is
     * ignored, and a failed check only logs, so the food keeps its local uploadId.
     */
    private fun checkBravoVanStatus(
        context: Context,
        appContext: ICcnfAppContext,
        food: Food,
        portions: List<Portion>,
        assignments: Collection<String>?,
        addedBarcode: String?
    ) {
        val callback = object : IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onUploadCheckResult(result as Pair<UploadIds, Long>?)
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "2nd upload check failed for food with ID " + food.id)
                if (error != null) {
                    val errorCategory = error.category
                    val errorText = error.getDescription(context)
                    Log.e(
                        TAG,
                        "Error category: " + errorCategory + ", description: " + errorText
                    )
                }
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            fun onUploadCheckResult(uploadResult: Pair<UploadIds, Long>?) {
                if (uploadResult != null) {
                    when (uploadResult.first) {
                        // A pending check leaves the food as it is, so a later batch run can check
                        // it again.
                        UploadIds.UPLOAD_CHECK_PENDING -> {
                            // nothing to do here
                        }

                        UploadIds.NO_UPLOAD -> {
                            saveBravoVanId(appContext, food.id, UploadIds.NO_UPLOAD.value)
                        }

                        UploadIds.UPLOAD_PENDING_INSERT -> {
                            insertFoodOnServer(context, appContext,food, portions, assignments, addedBarcode)
                        }

                        UploadIds.UPLOAD_PENDING_UPDATE -> {
                            // second serves as the server food ID; updateFoodOnServer rejects
                            // values below 1.
                            val foodServerId = uploadResult.second
                            updateFoodOnServer(context, appContext, foodServerId, food, portions)
                        }
                    }
                }
            }
        }

        // Only the first barcode of the collection goes to the check, and addedBarcode is not used
        // here; for example ["A","B"] passes "A" in the collection's iteration order, and a null
        // or empty collection passes null.
        var addBarcode: String? = null
        if (assignments != null && !assignments.isEmpty()) {
            addBarcode = assignments.iterator().next()
        }
        uploadChecker.determineUploadStatus(callback as IDataAccessCallback<Pair<UploadIds, Long>>, context, appContext, food, addBarcode)
    }

    /**
     * Writes the upload ID for one local food through FoodIdUpdateCallback; after a successful
     * insert or update this is the server food ID, otherwise NO_UPLOAD.
     */
    private fun saveBravoVanId(appContext: ICcnfAppContext, foodId: Long, uploadId: Long) {
        appContext.dataAccess.getInternalDatabaseAccess(null, FoodIdUpdateCallback(foodId, uploadId) as IDataAccessCallback<ICcnfDatabase>)
    }

    /**
     * Sends the food, its portions, all its barcode strings and addedBarcode to the server; the
     * Long result is taken as the new server food ID when above 0.
     */
    private fun insertFoodOnServer(
        context: Context,
        appContext: ICcnfAppContext,
        food: Food,
        portions: List<Portion>,
        assignments: Collection<String>?,
        addedBarcode: String?
    ) {
        val callback = object : IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onFoodInserted((result as Long))
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "Upload of food (insert) failed for food with ID " + food.id)
                if (error != null) {
                    val errorCategory = error.category
                    val errorText = error.getDescription(context)
                    Log.e(
                        TAG,
                        "Error category: " + errorCategory + ", description: " + errorText
                    )
                }
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            fun onFoodInserted(result: Long) {
                if (result > 0) { // no error occurred, result is the new food ID
                    val foodServerId = result
                    // The local row keeps food.id as its key and gains the server ID in uploadId,
                    // which is the ID later server updates use for this food.
                    saveBravoVanId(appContext, food.id, foodServerId)
                } else { // unexpected result ID (error), do not change database
                    Log.e(
                        TAG,
                        "Upload of food (insert) failed for food with ID " + food.id +
                                ", result: " + result
                    )
                }
            }
        }

        // The server call takes a List, so a null collection becomes an empty list and a non-null
        // one is copied in iteration order.
        val list = assignments?.toList() ?: listOf()
        val offlineServerAccess = appContext.offlineServerAccess
        // When offlineServerAccess is null nothing is sent and the callback never runs, so the
        // food keeps its pending uploadId.
        offlineServerAccess?.insertFood(context, callback as IDataAccessCallback<Long>, food, portions, list, addedBarcode)
    }

    /**
     * Updates an existing server food; barcodes are not sent on this path, only the food and its
     * portions.
     */
    private fun updateFoodOnServer(
        context: Context,
        appContext: ICcnfAppContext,
        foodServerId: Long,
        food: Food,
        portions: List<Portion>
    ) {
        // For example, a check returning UPLOAD_PENDING_UPDATE with second = 0 ends here with a
        // log, leaving the local uploadId unchanged.
        if (foodServerId < 1) { // probably an error
            Log.e(TAG, "Invalid server food ID for update: $foodServerId, food ID: ${food.id}")
            return
        }

        val callback:IDataAccessCallback<Any?> = object : IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onFoodUpdated(result as Boolean)
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "Upload of food (update) failed for food with ID " + food.id)
                if (error != null) {
                    val errorCategory = error.category
                    val errorText = error.getDescription(context)
                    Log.e(
                        TAG,
                        "Error category: " + errorCategory + ", description: " + errorText
                    )
                }
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            // A false result is neither logged nor stored; only success writes foodServerId into
            // the local food, replacing its UPLOAD_PENDING_UPDATE marker.
            fun onFoodUpdated(success: Boolean) {
                if (success) {
                    saveBravoVanId(appContext, food.id, foodServerId)
                }
            }
        }

        val offlineServerAccess = appContext.offlineServerAccess
        offlineServerAccess?.updateFood(context, callback as IDataAccessCallback<Boolean>, foodServerId, food, portions)
    }

    /**
     * Writes a barcode assignment's uploadFoodId through BarcodeIdUpdateCallback, which replaces
     * the stored row by deleting and reinserting it.
     */
    private fun saveBarcodeUploadId(
        appContext: ICcnfAppContext,
        assignment: BarcodeAssignment,
        uploadId: Long
    ) {
        appContext.dataAccess.getInternalDatabaseAccess(null, BarcodeIdUpdateCallback(assignment, uploadId) as IDataAccessCallback<ICcnfDatabase>)
    }

    /**
     * Attaches the barcode's ean to the server food foodServerId; on success the assignment's
     * uploadFoodId becomes that server ID, while on a false result or a failure it stays
     * unchanged.
     */
    private fun insertBarcodeOnServer(
        context: Context,
        appContext: ICcnfAppContext,
        assignment: BarcodeAssignment,
        foodServerId: Long
    ) {
        // For example, a check result of (UPLOAD_PENDING_INSERT, 0) is logged here and no request
        // is sent.
        if (foodServerId < 1) { // probably an error
            Log.e(TAG, "Invalid server food ID for insert barcode: "
                    + foodServerId + ", food ID: " + assignment.foodId
            )
            return
        }

        val callback = object : IDataAccessCallback<Any?> {
            override fun onSuccess(result: Any?) {
                onBarcodeInserted((result as Boolean))
            }

            override fun onFailure(error: IDataAccessError?) {
                Log.e(TAG, "Upload of barcode (insert) failed for barcode " + assignment.ean +
                        " and food ID " + assignment.foodId)
                if (error != null) {
                    val errorCategory = error.category
                    val errorText = error.getDescription(context)
                    Log.e(
                        TAG,
                        "Error category: " + errorCategory + ", description: " + errorText
                    )
                }
            }

            override fun onCancelled() {
                // nothing to do here
            }

            override fun callOnSuccessFromUiThread(): Boolean {
                return false
            }

            fun onBarcodeInserted(success: Boolean) {
                if (success) {
                    saveBarcodeUploadId(appContext, assignment, foodServerId)
                } else { // upload failed, the upload ID stays unchanged
                    Log.e(TAG, "Upload of barcode (insert) failed for barcode " + assignment.ean +
                            " and food ID " + assignment.foodId)
                }
            }
        }

        val offlineServerAccess = appContext.offlineServerAccess
        // Only the ean string and the server food ID are sent, not the local foodId; a null
        // offlineServerAccess skips the call.
        offlineServerAccess?.insertBarcode(context, callback as IDataAccessCallback<Boolean>, assignment.ean, foodServerId)
    }

    private companion object {
        /**
         * Log tag for every message in this class; the nested callback classes can read it because
         * a private companion is visible inside its enclosing class.
         */
        private const val TAG = "FoodUploader"
    }
}
