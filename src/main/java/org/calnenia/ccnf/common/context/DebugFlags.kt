/*
 * Holds compile-time boolean debug switches, each set to false here.
 */
package org.calnenia.ccnf.common.context

object DebugFlags {
    const val CLEAR_ALL_LICENSES = false
    const val DISPLAY_BARCODE_CHECK_RESULT = false
    const val LOG_SERVER_ACCESS = false
}
