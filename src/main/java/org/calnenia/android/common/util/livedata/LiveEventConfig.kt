/*
 * Lists two configuration values, Normal and PreferFirstObserver, with no attached behavior.
 */
package org.calnenia.android.common.util.livedata

enum class LiveEventConfig {
    Normal,
    PreferFirstObserver,
}
