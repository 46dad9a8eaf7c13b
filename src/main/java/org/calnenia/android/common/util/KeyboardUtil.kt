/*
 * Hides or shows the soft keyboard through the system InputMethodManager. Hiding needs a view that
 * is attached to a window. The callback variant runs its callback on the main thread 100 ms after
 * asking for the hide.
 */
package org.calnenia.android.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {
    @SuppressLint("WrongConstant")
    fun hideKeyboard(context: Context, view: View?) {
        // Nothing happens when the view is null or not attached to a window, since either case
        // gives a null window token.
        view?.windowToken?.also { windowToken ->
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    @SuppressLint("WrongConstant")
    fun hideKeyboard(context: Context, view: View?, callback: () -> Unit) {
        hideKeyboard(context, view)

        // Give the keyboard some time to hide, then run the callback.
        Handler(Looper.getMainLooper()).postDelayed({ callback() }, 100)
    }

    fun showKeyboard(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
            showSoftInput(view, InputMethodManager.SHOW_FORCED)
        }
    }
}
