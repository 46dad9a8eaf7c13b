package org.calnenia.ccnf.common.context

import android.content.Context

interface IPurineAppContext : ICcnfAppContext {
    
    /**
     * Returns the period length for Pro licenses.
     */
    fun getProLicenseValidityDays(context: Context): Int
    
    /**
     * A fixed compile-time constant shared by every implementation, unlike the Pro period, which
     * each implementation supplies.
     */
    companion object {   
        /**
         * Length of the test period in days.
         */
        const val TEST_PERIOD_DURATION_DAYS = 7
    }
}
