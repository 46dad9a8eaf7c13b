/*
 * Decides whether a food can be looked up online by walking a chain of guards: the app edition,
 * the search-and-sync preference, whether the ID lies outside the user-defined range, a
 * pro-feature check, network connectivity and the presence of offline server access. Only when
 * every guard passes is the food fetched through the data access layer, and the food's deleted and
 * virtual-from-recipe flags decide the answer. A failed guard, a cancellation or a failure yields
 * false. Every answer, true or false, goes out through deliverResult, which honours the caller's
 * thread preference.
 */
package app.bravovan

import android.os.Handler
import android.os.Looper
import org.calnenia.android.common.app.AbstractCalneNiaActivity
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.error.IDataAccessError
import org.calnenia.android.common.net.NetworkUtil
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.Food
import org.calnenia.ccnf.common.io.data.IPredefinedFoodRanges
import org.calnenia.ccnf.common.logic.characters.FeatureEnum

/**
 * Checks whether a food item should be considered online.
 */
class FoodOnlineChecker {

    /**
     * Reports to [callback] whether the food with [foodId] exists on the server and is neither
     * deleted nor virtual from a recipe. Reports false when the online lookup is not possible.
     */
    fun checkFoodOnline(activity: AbstractCalneNiaActivity<*>, foodId: Long, callback: IDataAccessCallback<Boolean>) {
        val appContext = activity.appContext as ICcnfAppContext
        val edition: CcnfEdition = appContext.edition
        if ((edition == CcnfEdition.FULL) || (edition == CcnfEdition.PURINE)) {
            val preferences = appContext.getPreferences()
            val syncEnabled = preferences.isSearchAndSyncOnlineEnabled(activity)
            if (syncEnabled) {
                val userFoodIds = IPredefinedFoodRanges.USER_DEFINED_ID_RANGE
                // User-defined foods skip the lookup and end with false.
                if (!userFoodIds.contains(foodId)) {
                    if (appContext.isProVersion(activity, FeatureEnum.FEATURE_PURINE2_PRO, FeatureEnum.FEATURE_FULL_PRO_PLATINUM)) {
                        val network = NetworkUtil.getInstance()
                        if (network.isOnline(activity)) {
                            if (appContext.getOfflineServerAccess() != null) {
                               // Asks for callbacks off the UI thread, because deliverResult
                               // applies the caller's own thread choice later. Cancellation and
                               // failure both become false rather than being forwarded as errors.
                               val dataAccessCallback = object : IDataAccessCallback<Food> {
                                    override fun callOnSuccessFromUiThread(): Boolean = false
                                    override fun onCancelled() {
                                        deliverResult(callback, false)
                                    }

                                    override fun onFailure(e: IDataAccessError?) {
                                        deliverResult(callback, false)
                                    }

                                    override fun onSuccess(result: Food?) {
                                        // For example, a food that exists but is flagged deleted
                                        // gives false, and so does a null result.
                                        val resultBoolean = (result != null) && !result.isDeleted() && !result.isVirtualFromRecipe()
                                        deliverResult(callback, resultBoolean)
                                    }
                                }
                                appContext.getDataAccess().getFood(activity, dataAccessCallback, foodId, false)
                                // Returns so that the fallback false below is not sent as well;
                                // the answer now comes only from dataAccessCallback.
                                return
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any guard above fails.
        deliverResult(callback, false)
    }

    private fun deliverResult(callback: IDataAccessCallback<Boolean>, result: Boolean) {
        // When the callback asks for the UI thread, the result is posted to the main looper;
        // otherwise onSuccess runs synchronously on the current thread.
        if (callback.callOnSuccessFromUiThread()) {
            val handler: Handler = Handler(Looper.getMainLooper())
            handler.post(Runnable {
                notifySuccess(callback, result)
            })
        } else {
            callback.onSuccess(result)
        }
    }

    private fun notifySuccess(callback: IDataAccessCallback<Boolean>, result: Boolean) {
        callback.onSuccess(result)
    }
}
