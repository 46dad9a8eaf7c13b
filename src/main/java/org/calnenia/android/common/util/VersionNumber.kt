/*
 * Holds the parsed version parts, with special holding any trailing text after the numbers.
 */
package org.calnenia.android.common.util

data class VersionNumber(
    val major: Int,
    val minor: Int,
    val bugfix: Int,
    val special: String? = null
)
