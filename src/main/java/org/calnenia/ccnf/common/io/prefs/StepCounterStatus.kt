/*
 * Maps stored string keys to step counter states, defaulting to OFF.
 */
package org.calnenia.ccnf.common.io.prefs

enum class StepCounterStatus(val key: String) {

    OFF("off"),
    ON_STEPSAPP("StepsApp");

    companion object {

        fun getStatusForKey(key: String?): StepCounterStatus {
            // Matching is exact and case-sensitive, so a null or unmatched key yields OFF.
            return values().firstOrNull { status -> status.key == key } ?: OFF
        }

    }

}
