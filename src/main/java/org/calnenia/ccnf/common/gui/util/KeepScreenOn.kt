/*
 * Keeps the screen on while the composable is in the composition: the effect finds the hosting
 * Activity's window, adds FLAG_KEEP_SCREEN_ON on entry and clears it on dispose.
 */
package org.calnenia.ccnf.common.gui.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * While this Composable is in the composition,
 * the screen of the device will be always on.
 */
@Composable
fun KeepScreenOn() {
    val context = LocalContext.current
    DisposableEffect(Unit) {
        val window = context.findActivity()?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

/**
 * Follows baseContext through ContextWrapper layers until an Activity is found; returns null
 * otherwise, and the window calls above are then skipped.
 */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
