/*
 * Reconciles stored licenses with store purchases into the license entries the app accepts, and
 * collects the purchases it rejects. rebuild drives the whole process. It splits characters into
 * lifetime ones (negative validityMonths) and limited-term ones, then gathers lifetime licenses
 * and purchases. Next it merges limited-term licenses and purchases in date order, checking each
 * candidate against the entries accepted before it through isCandidateValid and its per-term
 * helpers. Accepted purchase entries and rejected purchases are then split by whether any of their
 * product IDs is known to the callback, into four lists that stay empty until rebuild has run.
 */
package licensing

import android.util.Log
import velnovio.CharacterInfo
import velnovio.PurchaseInfo
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.SortedSet
import org.calnenia.googleplaybilling.prefs.LicensePreferences
import org.calnenia.googleplaybilling.prefs.StoredLicense
import org.calnenia.android.common.billing.PurchaseTypes

/**
 * validPurchasesMap pairs each purchase with its character; the callback supplies eligibility,
 * known product IDs, purchase types and character lookups.
 */
class PurchaseChecker(
    private val callback: BillingRepository,
    private val validPurchasesMap: Map<PurchaseInfo, CharacterInfo>,
    private val allLicenses: Set<StoredLicense>,
    private val allCharacters: Set<CharacterInfo>,
) {

    /**
     * These four result lists are filled only by rebuild, which clears them first, so each call
     * replaces the previous result.
     */
    private val matchedLicenseEntries = ArrayList<LicenseInfo>()
    private val unmatchedLicenseEntries = ArrayList<LicenseInfo>()
    private val matchedPurchaseEntries = ArrayList<LicenseInfo>()
    private val unmatchedPurchaseEntries = ArrayList<LicenseInfo>()

    /**
     * Compares calendar year and day of year in the device's default time zone, so 23:59 and 00:01
     * of the next day count as different days although they are two minutes apart.
     */
    private fun isSameDay(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.time = date1
        val cal2 = Calendar.getInstance()
        cal2.time = date2
        return cal1[Calendar.YEAR] == cal2[Calendar.YEAR] && cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]
    }

    /**
     * Moves the calendar in place to midnight of its current day, so computed start dates fall on
     * day boundaries.
     */
    private fun clearTime(cal: Calendar) {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
    }

    /**
     * Wraps each stored license of a lifetime character; rebuild calls this before
     * addLifetimePurchases, so these licenses make later purchases of the same character count as
     * duplicates.
     */
    fun addLifetimeLicenses(
        lifetimeCharacterDescs: Set<String>,
        allLifetimeLicensesAndPurchases: MutableSet<LicenseInfo>
    ) {
        val licenses = allLicenses.filter { it.characterDesc in lifetimeCharacterDescs }
        licenses.forEach {
            allLifetimeLicensesAndPurchases.add(LicenseInfo(it))
        }
    }

    fun addLifetimePurchases(
        lifetimeCharacterDescs: Set<String>,
        invalidPurchases: MutableSet<PurchaseInfo>,
        allLifetimeLicensesAndPurchases: MutableSet<LicenseInfo>
    ) {
        // Only purchases already paired with a character are considered, and the character's
        // description decides whether a purchase is lifetime.
        val validLifetimePurchases = validPurchasesMap.filterValues { it.description in lifetimeCharacterDescs }

        purchaseLoop@ for ((purchase, characterInfo) in validLifetimePurchases) {
            // When the callback reports the character as eligible, the purchase is kept even if an
            // entry for that character exists; otherwise any existing license or earlier purchase
            // with the same character description makes it a duplicate, recorded in
            // invalidPurchases and skipped.
            if (!callback.isCharacterEligible(characterInfo)) {
                for (entry in allLifetimeLicensesAndPurchases) {
                    if (entry.characterDescription == characterInfo.description) {
                        val purchaseDate = Date(purchase.purchaseTime)
                        Log.e(TAG, "Duplicate lifetime purchase detected, skipping. " +
                            "Product ID ${purchase.productIds.joinToString(", ")}, purchase token: ${purchase.purchaseToken}, " +
                            "purchase date: $purchaseDate")
                        invalidPurchases.add(purchase)
                        continue@purchaseLoop
                    }
                }
            }
            allLifetimeLicensesAndPurchases.add(LicenseInfo(purchase = purchase, characterInfo = characterInfo))
        }
    }

    /**
     * Builds the limited-term timeline by merging two sorted streams, licenses by creation date
     * and purchases by purchase time, taking the earlier one each time. Each candidate is checked
     * against the list accepted so far, so the order of additions decides which of two conflicting
     * entries wins.
     */
    fun addLimitedTermEntries(
        lifetimeCharacterDescs: Set<String>,
        invalidPurchases: MutableSet<PurchaseInfo>,
        allLimitedTermLicensesAndPurchases: MutableList<LicenseInfo>
    ) {
        // toSortedSet and toSortedMap keep one entry per comparator key, so two licenses with the
        // same creation date, or two purchases with the same purchase time, leave only one of them
        // here.
        val sortedLicenseEntries: SortedSet<StoredLicense> = allLicenses.filterNot { it.characterDesc in lifetimeCharacterDescs }.toSortedSet(LicenseCreationComparator())
        val validLimitedTimePurchases = validPurchasesMap.filterNot { it.value.description in lifetimeCharacterDescs }.toSortedMap(PurchaseTimeComparator())

        // Mutable copies that keep the sorted order while entries are removed below
        val temporaryLicenseEntries = LinkedHashSet<StoredLicense>()
        temporaryLicenseEntries.addAll(sortedLicenseEntries)
        val temporaryPurchaseEntries = LinkedHashMap<PurchaseInfo, CharacterInfo>()
        temporaryPurchaseEntries.putAll(validLimitedTimePurchases)

        // Each pass removes exactly one entry from the copies, so the loop runs once per remaining
        // license and purchase and then stops.
        while (temporaryLicenseEntries.isNotEmpty() || temporaryPurchaseEntries.isNotEmpty()) {
            val license = temporaryLicenseEntries.firstOrNull()
            val purchase = temporaryPurchaseEntries.keys.firstOrNull()
            val purchaseCharacter = temporaryPurchaseEntries.values.firstOrNull()

            // Check which date is older among the next two entries to be added:
            val candidate = when {
                // The while condition guarantees that a purchase remains when no license is left,
                // so the non-null assertion holds.
                license == null -> {
                    LicenseInfo(purchase = purchase!!, characterInfo = purchaseCharacter)
                }
                purchase == null -> {
                    LicenseInfo(license)
                }
                // Licenses are sorted by creationDate but compared here by startDate against
                // purchaseTime; on equal times the else branch takes the license first.
                license.startDate.time > purchase.purchaseTime -> {
                    LicenseInfo(purchase = purchase, characterInfo = purchaseCharacter)
                }
                else -> {
                    LicenseInfo(license)
                }
            }
            // Removing the chosen entry is what advances the merge; without it the same candidate
            // would be picked again on every pass.
            if (candidate.isLicense) {
                temporaryLicenseEntries.remove(candidate.license!!)
            } else {
                temporaryPurchaseEntries.remove(candidate.purchase!!)
            }

            // Evaluate the candidate for addition:
            val candidateIsValid = isCandidateValid(candidate, allLimitedTermLicensesAndPurchases)
            // Accepted purchases get their start and end dates from the last accepted entry before
            // being appended, so the next candidate chains after them.
            if (candidateIsValid) {
                computeDates(candidate, allLimitedTermLicensesAndPurchases)
                allLimitedTermLicensesAndPurchases.add(candidate)
            } else if (candidate.isLicense) {
                // A rejected license is still kept: if the last accepted entry is a purchase, that
                // purchase is dropped and marked invalid, and the license is then appended. Only
                // the last entry is removed, even if earlier ones also overlap the license.
                val lastPurchaseEntry = allLimitedTermLicensesAndPurchases.lastOrNull()
                if (lastPurchaseEntry != null && !lastPurchaseEntry.isLicense) {
                    Log.e(TAG, "Removed already set purchase because of license conflict. " +
                        "license: $candidate, purchase: $lastPurchaseEntry")
                    allLimitedTermLicensesAndPurchases.remove(lastPurchaseEntry)
                    invalidPurchases.add(lastPurchaseEntry.purchase!!)
                }
                allLimitedTermLicensesAndPurchases.add(candidate)
            } else {
                // A rejected purchase is only logged and marked invalid; nothing already accepted
                // changes.
                Log.e(TAG, "Purchase cannot be added because of conflict. $candidate")
                invalidPurchases.add(candidate.purchase!!)
            }
        }
    }

    /**
     * Only purchases get dates here, and licenses are left untouched. The dates chain off the last
     * entry in the list, so this must run before the candidate is appended.
     */
    fun computeDates(candidate: LicenseInfo, allLimitedTermLicensesAndPurchases: List<LicenseInfo>) {
        if (!candidate.isLicense) {
            val last = allLimitedTermLicensesAndPurchases.lastOrNull()
            val purchase = candidate.purchase!!
            val purchaseCharacter = candidate.characterInfo!!
            val (startDate, endDate) = calculateValidity(purchase, purchaseCharacter, last)
            candidate.startDate = startDate
            candidate.endDate = endDate
        }
    }

    /**
     * Example: a purchase at 14:00 on 10 March for 1 month with no earlier entry starts at 10
     * March 00:00. Adding one month and one day and subtracting 1 ms gives 10 April 23:59:59.999,
     * and because the start falls on the purchase day one more day is added, giving 11 April
     * 23:59:59.999.
     */
    fun calculateValidity(purchase: PurchaseInfo, purchaseCharacter: CharacterInfo, last: LicenseInfo?): Pair<Date, Date> {
        // Lifetime characters have no limited validity period
        if (purchaseCharacter.validityMonths < 0) {
            // Lifetime characters get the fixed pair StoredLicense.EARLIEST_DATE and EXPIRED_DATE
            // instead of a computed period.
            return Pair(StoredLicense.EARLIEST_DATE, StoredLicense.EXPIRED_DATE)
        }

        // Limited-term purchase: compute the start date and end date.
        val cal = Calendar.getInstance()
        val purchaseDate = Date(purchase.purchaseTime)
        // If the last entry ends on or after the purchase moment, the new period starts the day
        // after that end, so periods do not overlap. For example, a last end of 10 April
        // 23:59:59.999 gives a start of 11 April 00:00. The last entry's endDate must be set.
        if (last != null && !last.endDate!!.before(purchaseDate)) {
            cal.time = last.endDate!!
            cal.add(Calendar.DAY_OF_YEAR, 1)
        } else {
            cal.time = purchaseDate
        }

        // The start date is the beginning of the day
        clearTime(cal)
        val start = cal.time
        cal.add(Calendar.MONTH, purchaseCharacter.validityMonths)
        cal.add(Calendar.DAY_OF_YEAR, 1)
        cal.add(Calendar.MILLISECOND, -1)
        // Only a start that falls on the purchase day or on today gets one more day; a start
        // chained after an earlier entry on some other day does not.
        if (isSameDay(purchaseDate, start) || isSameDay(Date(), start)) {
            // Add another day.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return Pair(start, cal.time)
    }

    /**
     * Non-recurring 12 month candidates, including a candidate with no purchase, are rejected if
     * they were created more than 9 months ago. Separately, any candidate is rejected when the
     * last accepted entry ends after the end of today plus 40 days; on 1 May that limit is 10 June
     * 23:59:59.999.
     */
    fun isTwelveMonthAllowed(candidate: LicenseInfo, lastEntry: LicenseInfo?): Boolean {
        if (candidate.purchase?.isRecurring != true) {
            val now = Date()
            val creationDate = candidate.creationDate
            val cal = Calendar.getInstance().apply { time = creationDate }
            // Limit creation date to 9 months
            cal.add(Calendar.MONTH, 9)
            if (cal.time.before(now)) {
                // Creation date is too far in the past, reject the candidate
                Log.e(TAG, "(b) Creation date of 12 months candidate is more than 9 months ago. $candidate")
                return false
            }
        }
        if (lastEntry != null) {
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
                add(Calendar.DAY_OF_YEAR, 40)
            }
            val now40days = cal.time
            val endDateOfLastEntry = lastEntry.endDate!!
            if (endDateOfLastEntry.after(now40days)) {
                // Start date too far in the future, reject the candidate
                Log.e(TAG, "(j) End date of last entry is greater than today + 40 days. " +
                    "last entry: $lastEntry, candidate: $candidate")
                return false
            }
        }
        return true
    }

    /**
     * Rejects a 1 month candidate if any accepted license spans 27 to 33 calendar days, or any
     * accepted purchase has a 1 month character, anywhere in the list and not only in the last
     * entry. For example, a license from 1 February to 3 March of a non-leap year spans 30 days
     * and counts. The candidate is also rejected if it was created more than 40 days ago.
     */
    fun isOneMonthAllowed(candidate: LicenseInfo, allLimitedTermLicensesAndPurchases: List<LicenseInfo>): Boolean {
        allLimitedTermLicensesAndPurchases.forEach {
            if (it.isLicense) {
                // The license dates become local dates in the system zone, so the day count
                // ignores the time of day.
                val start = it.license!!.startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                val end = it.license!!.endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                val days = ChronoUnit.DAYS.between(start, end)
                if (days in 27L..33) {
                    // Another 1 month license conflicts with the candidate, reject it
                    Log.e(TAG, "(d) 1 month candidate conflicts with another 1 month paid license. " +
                        "license: $it, candidate: $candidate")
                    return false
                }
            } else {
                if (it.characterInfo!!.validityMonths == 1) {
                    // Another 1 month purchase conflicts with the candidate, reject it
                    Log.e(TAG, "(d) 1 month candidate conflicts with another 1 month paid purchase. " +
                        "purchase: $it, candidate: $candidate")
                    return false
                }
            }
        }
        val now = Date()
        val cal = Calendar.getInstance()
        cal.time = candidate.creationDate
        cal.add(Calendar.DAY_OF_YEAR, 40)
        if (cal.time.before(now)) {
            // Creation date is too far in the past, reject the candidate
            Log.e(TAG, "(e) Creation date of 1 month candidate is more than 40 days ago. $candidate")
            return false
        }
        return true
    }

    /**
     * A 3 month candidate passes only while its creation date plus two months is not before now;
     * it is not compared with other entries.
     */
    fun isThreeMonthAllowed(candidate: LicenseInfo): Boolean {
        val now = Date()
        val cal = Calendar.getInstance()
        cal.time = candidate.creationDate
        cal.add(Calendar.MONTH, 2)
        if (cal.time.before(now)) {
            // Creation date is too far in the past, reject the candidate
            Log.e(TAG, "(c) Creation date of 3 months candidate is more than 2 months ago. $candidate")
            return false
        }
        return true
    }

    /**
     * Licenses are checked only against the last accepted entry: with no entry they always pass,
     * and otherwise their start, cut to midnight, must not be before that entry's end. Purchases
     * go through creation order, term, expiry, token and order ID checks and stop at the first
     * failure.
     */
    fun isCandidateValid(candidate: LicenseInfo, allLimitedTermLicensesAndPurchases: List<LicenseInfo>): Boolean {
        val cal = Calendar.getInstance()
        val lastEntry = allLimitedTermLicensesAndPurchases.lastOrNull()
        val purchaseCharacter: CharacterInfo?

        if (candidate.isLicense) {
            if (lastEntry == null) {
                // Can always be added
                return true
            }

            val linkedSet = lastEntry.endDate!!
            cal.time = candidate.startDate!!
            clearTime(cal)
            if (cal.time.before(linkedSet)) {
                // Conflict with last entry, reject the candidate
                return false
            }
        } else {
            // A purchase created no later than the last entry conflicts unless all three
            // conditions hold: it is recurring, its purchaseState is 1, and the last entry is a
            // license with the same purchaseDetail.
            if (lastEntry != null && !lastEntry.creationDate.before(candidate.creationDate)) {
                // Creation date of last entry is greater than or equal to creation date of candidate
                // -> conflict, reject the candidate unless it may follow the last entry as a recurring purchase
                val candidateMightBeSubsequentRecurringPurchase = candidate.purchase?.isRecurring ?: false
                val candidateIsAcknowledged = candidate.purchase?.purchaseState == 1
                val conflictMightBeAllowed = candidate.purchaseDetail == lastEntry.purchaseDetail
                    && lastEntry.isLicense
                if (!candidateMightBeSubsequentRecurringPurchase || !candidateIsAcknowledged || !conflictMightBeAllowed) {
                    Log.e(TAG, "(a) Creation date of last entry is greater than or equal to creation date " +
                        "of candidate. last entry: $lastEntry, candidate: $candidate")
                    return false
                }
            }

            // A new purchase might be checked against lots of other conditions
            purchaseCharacter = candidate.characterInfo!!
            // Only terms of 12, 1 and 3 months have extra rules; any other validityMonths goes
            // straight to the expiry check.
            when (purchaseCharacter.validityMonths) {
                12 -> if (!isTwelveMonthAllowed(candidate, lastEntry)) {
                    return false
                }
                1 -> if (!isOneMonthAllowed(candidate, allLimitedTermLicensesAndPurchases)) {
                    return false
                }
                3 -> if (!isThreeMonthAllowed(candidate)) {
                    return false
                }
            }

            // The dates are computed here for the expiry and token checks; computeDates later
            // stores the same values on the candidate, because the list does not change in
            // between.
            val (startDate, endDate) = calculateValidity(candidate.purchase!!, purchaseCharacter, lastEntry)
            val now = Date()
            if (endDate.before(now)) {
                Log.e(TAG, "(f) End date of candidate is before now. $candidate")
                return false
            }
            // The token check runs first, so a candidate that fails both checks is logged with the
            // token message only.
            if (hasDuplicateToken(candidate, allLimitedTermLicensesAndPurchases, startDate)) {
                return false
            }
            if (hasDuplicateOrderId(candidate, allLimitedTermLicensesAndPurchases)) {
                return false
            }
        }
        return true
    }

    /**
     * Only purchase-backed entries reach the result lists. Licenses take part in the conflict
     * checks but are filtered out before matching.
     */
    fun rebuild() {
        matchedLicenseEntries.clear()
        unmatchedLicenseEntries.clear()
        matchedPurchaseEntries.clear()
        unmatchedPurchaseEntries.clear()

        // Descriptions of all lifetime characters
        val lifetimeCharacterDescs = allCharacters.filter { it.validityMonths < 0 }.map { it.description }.toSet()

        // Gather all lifetime license entries:
        val allLifetimeLicensesAndPurchases = LinkedHashSet<LicenseInfo>()
        val invalidPurchases = LinkedHashSet<PurchaseInfo>()
        addLifetimeLicenses(lifetimeCharacterDescs, allLifetimeLicensesAndPurchases)
        addLifetimePurchases(lifetimeCharacterDescs, invalidPurchases, allLifetimeLicensesAndPurchases)

        // Gather all non-lifetime license entries:
        val nonLifetimeLicensesAndPurchases = ArrayList<LicenseInfo>()
        addLimitedTermEntries(lifetimeCharacterDescs, invalidPurchases, nonLifetimeLicensesAndPurchases)

        // Create single sorted collection of all valid purchase entries:
        val allLicenseEntries = sortedSetOf(entryComparator())
        // allLicenseEntries is ordered by entryComparator, so entries that compare equal under it
        // are kept only once.
        allLifetimeLicensesAndPurchases.filter { !it.isLicense }.forEach { allLicenseEntries.add(it) }
        nonLifetimeLicensesAndPurchases.filter { !it.isLicense }.forEach { allLicenseEntries.add(it) }
        // An entry counts as matched when at least one of its product IDs is in the callback's
        // known set; an entry with no product IDs is unmatched.
        val knownProductIds = callback.getKnownProductIds()
        val matchedEntries = ArrayList<LicenseInfo>()
        val unmatchedEntries = ArrayList<LicenseInfo>()
        allLicenseEntries.forEach {
            val purchase = it.purchase!!
            val skus = purchase.productIds
            if (skus.any { id -> id in knownProductIds }) {
                matchedEntries.add(it)
            } else {
                unmatchedEntries.add(it)
            }
        }
        matchedLicenseEntries.addAll(matchedEntries)
        unmatchedLicenseEntries.addAll(unmatchedEntries)

        val matchedPurchases = ArrayList<PurchaseInfo>()
        val unmatchedPurchases = ArrayList<PurchaseInfo>()
        // Rejected purchases are split the same way, then wrapped with a character that the
        // callback looks up by product IDs rather than one taken from validPurchasesMap.
        invalidPurchases.forEach { purchase ->
            val skus = purchase.productIds
            if (skus.any { it in knownProductIds }) {
                matchedPurchases.add(purchase)
            } else {
                unmatchedPurchases.add(purchase)
            }
        }
        val mergedMatchedPurchases = matchedPurchases.map {
            LicenseInfo(
                purchase = it,
                characterInfo = callback.findCharacterInfo(it.productIds)
            )
        }
        matchedPurchaseEntries.addAll(mergedMatchedPurchases)
        val mergedUnmatchedPurchases = unmatchedPurchases.map {
            LicenseInfo(
                purchase = it,
                characterInfo = callback.findCharacterInfo(it.productIds)
            )
        }
        unmatchedPurchaseEntries.addAll(mergedUnmatchedPurchases)
    }

    /**
     * These getters return the internal lists themselves, so a later rebuild clears and refills
     * lists that callers already hold.
     */
    fun getMatchedPurchaseEntries(): List<LicenseInfo> {
        return matchedPurchaseEntries
    }

    fun getUnmatchedPurchaseEntries(): List<LicenseInfo> {
        return unmatchedPurchaseEntries
    }

    fun getMatchedLicenseEntries(): List<LicenseInfo> {
        return matchedLicenseEntries
    }

    fun getUnmatchedLicenseEntries(): List<LicenseInfo> {
        return unmatchedLicenseEntries
    }

    /**
     * Order IDs are compared only for non-subscription types and only when purchaseDetail is
     * non-blank and is none of the three listed fixed values; otherwise the check passes. Any
     * accepted entry, license or purchase, with the same detail makes the candidate a duplicate.
     */
    fun hasDuplicateOrderId(candidate: LicenseInfo, allLimitedTermLicensesAndPurchases: List<LicenseInfo>): Boolean {
        // Check duplicate orderId
        val purchaseType = callback.getPurchaseType(candidate.characterInfo!!)
        val purchaseDetail = candidate.purchaseDetail
        if (purchaseType != PurchaseTypes.SUBSCRIPTION
            && !purchaseDetail.isNullOrBlank()
            && purchaseDetail != "UnknownOrderId"
            && purchaseDetail != "<legacy license>"
            && purchaseDetail != "Special Promotion") {
            allLimitedTermLicensesAndPurchases.forEach {
                if (purchaseDetail == it.purchaseDetail) {
                    // Order ID conflict, reject the candidate
                    Log.e(TAG, "(i) Order ID of candidate conflicts with another entry. entry: $it, candidate: $candidate")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Both sides are compared through LicensePreferences.licenseKeyOf. A subscription token
     * conflicts only with an entry whose key matches and whose start falls on the same day as the
     * calculated start. Any other type conflicts with every entry that has the same key, and each
     * accepted entry needs a start date.
     */
    fun hasDuplicateToken(candidate: LicenseInfo, allLimitedTermLicensesAndPurchases: List<LicenseInfo>, calculatedStartDate: Date): Boolean {
        // Check for a duplicate purchase token
        val purchaseToken = candidate.purchaseToken
        // An empty token skips the duplicate check entirely.
        if (purchaseToken == "") {
            return false
        }
        val licenseKey = LicensePreferences.licenseKeyOf(purchaseToken)
        if (callback.getPurchaseType(candidate.characterInfo!!) == PurchaseTypes.SUBSCRIPTION) {
            allLimitedTermLicensesAndPurchases.forEach {
                // It can already exist once with another startDate for this character
                if (LicensePreferences.licenseKeyOf(it.purchaseToken) == licenseKey
                    && isSameDay(it.startDate!!, calculatedStartDate)) {
                    // Purchase token conflict, reject the candidate
                    Log.e(TAG, "(h) Purchase token of candidate conflicts with another entry (subscription). entry: $it, candidate: $candidate")
                    return true
                }
            }
        } else {
            allLimitedTermLicensesAndPurchases.forEach {
                // It can only exist once for this character
                if (LicensePreferences.licenseKeyOf(it.purchaseToken) == licenseKey) {
                    // Purchase token conflict, reject the candidate
                    Log.e(TAG, "(g) Purchase token of candidate conflicts with another entry (no subscription). entry: $it, candidate: $candidate")
                    return true
                }
            }
        }
        return false
    }

    private class PurchaseTimeComparator : Comparator<PurchaseInfo> {
        override fun compare(o1: PurchaseInfo, o2: PurchaseInfo): Int {
            return o1.purchaseTime.compareTo(o2.purchaseTime)
        }
    }

    /**
     * Orders entries by purchase time in whole seconds, then by purchaseDetail, with a blank
     * detail sorting after a non-blank one. For example, purchases 700 ms apart give a diff of 0
     * and fall through to the detail comparison, and if both details are blank the entries compare
     * equal.
     */
    private fun entryComparator(): Comparator<LicenseInfo> {
        return Comparator<LicenseInfo> { e1, e2 ->
            val diff = ((e1.purchase!!.purchaseTime - e2.purchase!!.purchaseTime) / 1000L).toInt()
            if (diff == 0) {
                val a = e1.purchaseDetail
                val b = e2.purchaseDetail
                if (!a.isNullOrBlank() || !b.isNullOrBlank()) {
                    when {
                        a.isNullOrBlank() -> 1
                        b.isNullOrBlank() -> -1
                        else -> a.compareTo(b)
                    }
                } else {
                    0
                }
            } else {
                diff
            }
        }
    }

    /**
     * Orders licenses by creation date alone.
     */
    private class LicenseCreationComparator : Comparator<StoredLicense> {
        override fun compare(o1: StoredLicense, o2: StoredLicense): Int {
            return o1.creationDate.compareTo(o2.creationDate)
        }
    }

    companion object {
        private const val TAG = "PurchaseChecker2"
    }
}
