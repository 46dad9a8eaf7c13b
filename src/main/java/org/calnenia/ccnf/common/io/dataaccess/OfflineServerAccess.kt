/*
 * Declares the calls an offline server backend must offer: food lookup by id or barcode, uploads
 * of foods, servings and barcodes, license token reporting, user authentication and deletion, and
 * data transfer upload and download. Every method returns nothing and delivers its outcome through
 * the given IDataAccessCallback, whose type argument carries the result.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import org.calnenia.android.common.context.IAppContext
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.Portion
import org.calnenia.ccnf.common.io.data.server.LoginResult
import org.calnenia.ccnf.common.io.data.server.WorldUserProfile
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData

interface OfflineServerAccess {
    /**
     * The result pairs the food for the given id with its portion list.
     */
    fun getFood(context: Context?, callback: IDataAccessCallback<Pair<Food?, List<Portion?>>>?, id: Long)
    /**
     * The result maps each matching food to its portions, so one barcode can yield several foods.
     */
    fun getFoodsForBarcode(context: Context?,
                           callback: IDataAccessCallback<Map<Food?, List<Portion?>>>?,
                           ean: String?,
                           reviewedFoodsOnly: Boolean,
                           isSilent: Boolean)

    fun updateFood(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        serverFoodId: Long,
        food: Food?,
        servings: List<Portion?>?)

    /**
     * Unlike the other upload calls, which report a Boolean, this one reports a Long.
     */
    fun insertFood(
        context: Context?,
        callback: IDataAccessCallback<Long>?,
        food: Food?,
        servings: List<Portion?>?,
        barcodes: List<String?>?,
        valueSource: String?
    )

    fun insertServing(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        serving: Portion?,
        serverFoodId: Long)

    fun insertBarcode(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        ean: String?,
        serverFoodId: Long)

    fun addInvalidLicenseToken(context: Context?, callback: IDataAccessCallback<Boolean>?, purchaseDetail: String?, purchaseToken: String?)

    /**
     * Unlike authenticateUser, this takes an IAppContext and reports a WorldUserProfile instead of
     * a LoginResult.
     */
    fun authenticateUserAndDownloadProfile(
        context: Context?,
        appContext: IAppContext?,
        callback: IDataAccessCallback<WorldUserProfile?>?,
        loginData: WorldLoginData?)

    fun authenticateUser(context: Context?, callback: IDataAccessCallback<LoginResult?>?, loginData: WorldLoginData?)

    fun deleteUser(context: Context?, callback: IDataAccessCallback<Boolean>?, loginData: WorldLoginData?)

    /**
     * This is the only method whose callback and code parameters are non-null; its result is a
     * triple of Int, String and Long.
     */
    fun isDataTransferDownloadAvailableForCode(
        context: Context?,
        callback: IDataAccessCallback<Triple<Int, String, Long>>,
        downloadCode: String
    )

    fun isDataTransferDownloadAvailableForUser(context: Context?, callback: IDataAccessCallback<Pair<Int?, Long>?>?, userId: String?)

    fun isDataTransferUploadAvailable(context: Context?, callback: IDataAccessCallback<Int?>?, appContext: ICcnfAppContext?, userId: String?)

    fun createDataTransferUser(context: Context?, callback: IDataAccessCallback<String?>?)

    /**
     * The upload and download results both pair an Int with a payload: a String here, and the
     * bytes for downloadDataTransfer.
     */
    fun uploadDataTransfer(
        context: Context?,
        callback: IDataAccessCallback<Pair<Int?, String?>?>?,
        appContext: ICcnfAppContext?,
        userId: String?,
        content: ByteArray?
    )

    fun downloadDataTransfer(context: Context?,
                             callback: IDataAccessCallback<Pair<Int?, ByteArray?>?>?,
                             userId: String?,
                             creationDate: Long)
}
