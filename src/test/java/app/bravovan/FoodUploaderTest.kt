/*
 * Checks what FoodUploader stores for a food marked for update when the server already holds a
 * food with the same barcode. Every collaborator is a reflection proxy from fake that answers by
 * method name and throws on any other call. The app context gives the edition, the data access and
 * the server. The data access hands over the database, which supplies the local food, its portions
 * and its barcode. The server answers the barcode lookup and the update, and the database's
 * updateFood writes the resulting upload id back onto the local food, which the helper returns.
 */
package app.bravovan

import java.lang.reflect.Proxy
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.ccnf.app.StartSupport
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess
import org.calnenia.ccnf.common.io.dataaccess.OfflineServerAccess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A food marked for update whose barcode the server knows with other values: the server's food is
 * updated, and the food keeps the server's id only when the server reports the update done.
 */
@RunWith(RobolectricTestRunner::class)
class FoodUploaderTest {

    /**
     * The Robolectric application, passed both to StartSupport.online and to the uploader.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every call on the returned proxy goes to answer with the method name and its arguments, and
     * answer's result becomes the call's result. A method without parameters gets an empty array
     * in place of the null that Proxy passes.
     */
    private fun <T> fake(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
        })

    /** Uploads the food with the given server answer to the update and gives its stored upload id. */
    @Suppress("UNCHECKED_CAST")
    private fun uploadIdAfterUpdate(updated: Boolean): Long {
        val food = Food()
        food.setId(100001, false)
        food.name = "Oat drink"
        food.brand = "Local dairy"
        food.categoryId = 5
        food.setValue(FoodValueIndices.INDEX_FAT, 1.5)
        food.setValue(FoodValueIndices.INDEX_CARB, 6.5)
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 1.0)
        food.uploadId = UploadIds.UPLOAD_PENDING_UPDATE.value
        val onServer = Food()
        onServer.setValue(FoodValueIndices.INDEX_FAT, 3.0)
        // The server's food has a different fat value and the id 77, which the assertion expects
        // on a reported update.
        onServer.setId(77, false)

        // getFood ignores the requested id and always returns the local food. updateFood copies
        // the upload id of the food it is given onto the local food, so whatever the uploader
        // stores shows in the return value.
        val db = fake(ICcnfDatabase::class.java) { name, args ->
            when (name) {
                "getFood" -> food
                "getPortionsForFood" -> listOf<Any>()
                "getBarcodesForFood" -> setOf("4000000001232")
                "updateFood" -> { food.uploadId = (args[0] as Food).uploadId; null }
                else -> throw UnsupportedOperationException(name)
            }
        }
        // The database callback is the second argument and is answered at once, before this call
        // returns.
        val dataAccess = fake(ICcnfDataAccess::class.java) { name, args ->
            if (name != "getInternalDatabaseAccess") throw UnsupportedOperationException(name)
            (args[1] as IDataAccessCallback<ICcnfDatabase>).onSuccess(db)
            null
        }
        // The barcode lookup answers one server food with no portions. The update answers the
        // outcome the caller chose.
        val server = fake(OfflineServerAccess::class.java) { name, args ->
            when (name) {
                "getFoodsForBarcode" -> (args[1] as IDataAccessCallback<Any>).onSuccess(mapOf(onServer to listOf<Any>()))
                "updateFood" -> (args[1] as IDataAccessCallback<Boolean>).onSuccess(updated)
                else -> throw UnsupportedOperationException(name)
            }
            null
        }
        val appContext = fake(ICcnfAppContext::class.java) { name, _ ->
            when (name) {
                "getEdition" -> CcnfEdition.FULL
                "getDataAccess" -> dataAccess
                "getOfflineServerAccess" -> server
                else -> throw UnsupportedOperationException(name)
            }
        }
        FoodUploader().uploadFoodToOfflineServerIfRequired(app, appContext, food.id, null)
        // Stays UPLOAD_PENDING_UPDATE if the database's updateFood was never called.
        return food.uploadId
    }

    @Test
    fun failedUpdateStaysPending() {
        StartSupport.online(app)

        // Each helper call builds a fresh food and fresh fakes, so the two cases are independent.
        // false leaves the food pending, and true stores the server food's id 77.
        assertEquals(UploadIds.UPLOAD_PENDING_UPDATE.value, uploadIdAfterUpdate(false))
        assertEquals(77L, uploadIdAfterUpdate(true))
    }
}
