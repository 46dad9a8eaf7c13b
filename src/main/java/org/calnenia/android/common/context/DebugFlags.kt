package org.calnenia.android.common.context

/**
 * Compile-time constants, all off; changing one needs a rebuild.
 */
object DebugFlags {

    /**
     * enables billing debug mode.
     */
    const val BILLING_DEBUG_MODE = false

    /**
     * enables debugging options in consent form.
     */
    const val CONSENT_DEBUG_SETTINGS = false

    const val IGNORE_ALL_LICENSES = false

    const val RESET_CONSENT_INFORMATION = false

}
