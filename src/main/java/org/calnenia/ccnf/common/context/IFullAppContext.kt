package org.calnenia.ccnf.common.context

import android.content.Context

/**
 * Adds the Pro Platinum license period, in days, to the shared app context.
 */
interface IFullAppContext : ICcnfAppContext {
    
    /**
     * Returns the period length for Pro Platinum licenses in days.
     */
    fun getProPlatinumLicenseValidityDays(context: Context): Int
}
