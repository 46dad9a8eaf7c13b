/*
 * Reacts to the renew-subscription broadcast by initialising the billing manager again through the
 * app delegate. Any other action, a missing application or a missing delegate leaves it doing
 * nothing.
 */
package org.calnenia.ccnf.common.logic.billing

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.calnenia.android.common.context.CalneNiaStaticApplication
import org.calnenia.ccnf.common.context.ICcnfAppContext

class CheckAppStoreReceiver : BroadcastReceiver() {
    /**
     * Returns null when the static application has no delegate. The delegate's app context is cast
     * to the app's own context type, and a context of any other type makes the cast throw.
     */
    private fun resolveAppContext(context: Context,
                                  application: Application): ICcnfAppContext? {
        val appDelegate = CalneNiaStaticApplication.getInstance(application, context).applicationDelegate
        return if (appDelegate != null) appDelegate.appContext as ICcnfAppContext? else null
    }

    override fun onReceive(context: Context,
                           intent: Intent) {
        val action = intent.action
        if (action == "org.calnenia.ccnf.RENEW_SUBSCRIPTION") {
            val application = context.applicationContext as Application?
            if (application != null) {
                val appContext = resolveAppContext(context, application)
                if (appContext != null) {
                    val
                        instance = CalneNiaStaticApplication.getInstance(application, context)
                    // The delegate is read again from the static application instance and passed
                    // on with the application and a true flag.
                    appContext.initBillingManager(context,
                        instance.applicationDelegate,
                        application,
                        true)
                }
            }
        }
    }
}
