/*
 * Lists the target-date choices for copying entries, each with a fixed string value.
 */
package org.calnenia.ccnf.common.gui.myday

enum class CopyEntriesTargetDateDefaults(val value: String) {
    CURRENT_DAY("CURRENT"),
    TODAY("TODAY"),
    TOMORROW("TOMORROW"),
    NEXT_DAY("NEXT")
}
