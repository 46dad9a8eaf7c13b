package app.billing

import android.app.Application
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentLinkedQueue
import app.billing2.BillingCharacterManager
import org.calnenia.android.common.billing.appstore.AppStoreManager
import org.calnenia.ccnf.common.context.CcnfEdition
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences

/**
 * The part of the app context that the shop, the license checks and the renewal use, over the
 * real preferences, character manager and app store detection of the full edition. Any other
 * call fails. [initBillingCalls] records the billing restarts that were asked for.
 */
class BillingTestContext(application: Application) {

    val preferences = CcnfPreferences(application, CcnfEdition.FULL)
    val initBillingCalls = ConcurrentLinkedQueue<Boolean>()
    private val appStoreManager = AppStoreManager()

    val appContext: ICcnfAppContext = Proxy.newProxyInstance(
        ICcnfAppContext::class.java.classLoader, arrayOf(ICcnfAppContext::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "getPreferences", "getCommonPreferences" -> preferences
            "getEdition" -> CcnfEdition.FULL
            "getCurrentAppStore" -> appStoreManager.getCurrentAppStore(application)
            "getCharacterManager" -> characterManager
            "initBillingManager" -> { initBillingCalls.add(args[3] as Boolean); null }
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> "BillingTestContext"
            else -> throw UnsupportedOperationException(method.name)
        }
    } as ICcnfAppContext

    val characterManager = BillingCharacterManager(appContext, false)
}
