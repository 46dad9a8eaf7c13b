/*
 * Tests UploadChecker's category decisions for a new food, on two paths: the new-food check and
 * the upload status pass. Proxies stand for the data access and the app context. Each proxy
 * answers only the calls the checks need and throws on any other, so an unexpected call fails the
 * test. The category proxy calls back before it returns, and the helpers read the collected result
 * right after the call.
 */
package activity

import java.lang.reflect.Proxy
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.ccnf.app.StartSupport
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.AmountType
import org.calnenia.ccnf.common.io.data.Category
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.FoodValueIndices
import org.calnenia.ccnf.common.io.data.UploadIds
import org.calnenia.ccnf.common.io.dataaccess.ICcnfDataAccess
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A full-edition food without a barcode: one in an allowed category is kept for the upload check
 * and then inserted, one below the blocked parent category (84) is not uploaded.
 */
@RunWith(RobolectricTestRunner::class)
class UploadCheckerTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Category 5 lies below parent 1, category 7 below the blocked parent 84. */
    private val dataAccess = Proxy.newProxyInstance(
        ICcnfDataAccess::class.java.classLoader, arrayOf(ICcnfDataAccess::class.java)
    ) { _, method, args ->
        if (method.name != "getFoodCategory") throw UnsupportedOperationException(method.name)
        // The callback is the second argument of getFoodCategory and the category id the third. Id
        // 7 gets parent 84, any other id parent 1.
        val id = args[2] as Long
        @Suppress("UNCHECKED_CAST")
        (args[1] as IDataAccessCallback<Category?>).onSuccess(
            Category(id, if (id == 7L) 84L else 1L, "Category $id", "", AmountType.GRAMS))
        // The answer goes through the callback only, so the proxied call itself returns null.
        null
    } as ICcnfDataAccess

    private val appContext = Proxy.newProxyInstance(
        ICcnfAppContext::class.java.classLoader, arrayOf(ICcnfAppContext::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "getEdition" -> CcnfEdition.FULL
            "getDataAccess" -> dataAccess
            else -> throw UnsupportedOperationException(method.name)
        }
    } as ICcnfAppContext

    /**
     * Collects one success. A failure or cancellation throws AssertionError, so the test fails
     * inside the callback with the error's text.
     */
    private class Result<T> : IDataAccessCallback<T> {
        var value: T? = null
        override fun onSuccess(result: T) { value = result }
        override fun onFailure(error: IDataAccessError?) = throw AssertionError("failed: $error")
        override fun onCancelled() = throw AssertionError("cancelled")
        override fun callOnSuccessFromUiThread() = false
    }

    private fun newFood(categoryId: Long): UploadIds? {
        val result = Result<UploadIds>()
        // Name, brand, fat 1.5, carbohydrates 6.5 and protein 1.0 match what status sets, so both
        // paths judge the same food and differ only in the category.
        UploadChecker().checkNewFoodOnServer(result, appContext, "Oat drink", "Local dairy", categoryId, 0, 1.5, 6.5, 1.0, null)
        return result.value
    }

    private fun status(categoryId: Long): UploadIds? {
        val food = Food()
        food.name = "Oat drink"
        food.brand = "Local dairy"
        food.categoryId = categoryId
        food.setValue(FoodValueIndices.INDEX_FAT, 1.5)
        food.setValue(FoodValueIndices.INDEX_CARB, 6.5)
        food.setValue(FoodValueIndices.INDEX_PROTEIN, 1.0)
        // The status arrives as a pair, and only its UploadIds part is checked.
        val result = Result<Pair<UploadIds, Long>>()
        UploadChecker().determineUploadStatus(result, app, appContext, food, null)
        return result.value?.first
    }

    @Test
    fun allowedCategoryIsUploadedAndBlockedOneIsNot() {
        StartSupport.online(app)

        // what the new-food wizard stores: pending for the allowed category, no upload for the blocked one
        assertEquals(UploadIds.UPLOAD_CHECK_PENDING, newFood(5))
        assertEquals(UploadIds.NO_UPLOAD, newFood(7))
        // what the upload pass decides
        assertEquals(UploadIds.UPLOAD_PENDING_INSERT, status(5))
        assertEquals(UploadIds.NO_UPLOAD, status(7))
    }
}
