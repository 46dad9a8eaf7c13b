package org.calnenia.android.common.prefs

/**
 * Masked summaries never contain a real percent sign, only the look-alike.
 */
object PrefsUtil {

    /**
     * Replaces every percent sign in the given text with a small percent sign look-alike.
     *
     * @param text text to mask, may be null
     * @return masked text, or an empty string if the text is null
     */
    @JvmStatic
    fun maskSummary(text: String?): String = text?.replace("%", "﹪") ?: ""

}
