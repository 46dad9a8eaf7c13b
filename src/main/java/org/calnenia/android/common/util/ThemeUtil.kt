/*
 * Reads the night-mode bits of the current resource configuration as a ThemeMode and swaps light
 * with dark. An undefined night mode gives UNKNOWN, and inverting UNKNOWN gives UNKNOWN again.
 */
package org.calnenia.android.common.util

import android.content.Context
import android.content.res.Configuration

object ThemeUtil {

    fun getCurrentThemeMode(context: Context) =
        when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> ThemeMode.LIGHT
            Configuration.UI_MODE_NIGHT_YES -> ThemeMode.DARK
            else -> ThemeMode.UNKNOWN
        }

    fun invert(themeMode: ThemeMode) = when (themeMode) {
        ThemeMode.LIGHT -> ThemeMode.DARK
        ThemeMode.DARK -> ThemeMode.LIGHT
        else -> ThemeMode.UNKNOWN
    }

}
