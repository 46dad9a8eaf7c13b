package app.billing.redeem

import java.util.Date
import org.calnenia.googleplaybilling.prefs.StoredLicense

/**
 * Release dates that decide which products an install is offered.
 */
class ReleaseDates {

    companion object {
        /**
         * The day the full app came out in the Play Store; installs first launched no later hold
         * legacy licenses. The date is not recorded in this tree, so the earliest date stands for
         * it: no Play Store install counts as legacy by its launch date.
         */
        val fullAppPlayStoreReleaseDate: Date
            get() = StoredLicense.earliestDate
    }
}
