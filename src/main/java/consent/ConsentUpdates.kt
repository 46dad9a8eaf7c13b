package consent

/**
 * Callbacks of consent information updates.
 */
object ConsentUpdates {

    /** Told when a consent update has finished; [ConsentFormError] is null on success. */
    fun interface ConsentUpdateListener {
        fun onConsentUpdate(error: ConsentFormError?)
    }
}
