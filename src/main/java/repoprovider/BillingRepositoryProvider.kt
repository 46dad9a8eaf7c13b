package repoprovider

import android.app.Application
import app.billing.AbstractCcnfBillingRepository
import app.billing3.CcnfBillingRepository
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.database.ICcnfDatabase
import org.calnenia.googleplaybilling.prefs.LicensePreferences

/**
 * Hands out the app's Google billing repository.
 */
class BillingRepositoryProvider {

    companion object {
        /**
         * Returns the repository, creating it on the first call; later calls return the same one.
         */
        fun create(
            appContext: ICcnfAppContext,
            application: Application,
            prefs: LicensePreferences,
            database: ICcnfDatabase?,
        ): AbstractCcnfBillingRepository =
            CcnfBillingRepository.getOrCreate(appContext, application, prefs, database)
    }
}
