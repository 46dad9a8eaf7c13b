/*
 * Numeric theme ids map back to modes through getForId, which yields UNKNOWN for any unmatched id.
 */
package org.calnenia.android.common.util

enum class ThemeMode(val id: Int, val description: String) {

    UNKNOWN(-1, ""),
    LIGHT(0, "light"),
    DARK(1, "dark");

    companion object {
        fun getForId(modeId: Int) = entries.firstOrNull { modeId == it.id } ?: UNKNOWN
    }

}
