/*
 * Holds two read-only boolean flags, both set to false, reachable without an instance through the
 * companion object.
 */
package org.calnenia.ccnf.common.context

class Debug {
    companion object {
        val DEBUG = false
        val DISPLAY_BARCODE_CHECK_RESULT = false
    }
}
