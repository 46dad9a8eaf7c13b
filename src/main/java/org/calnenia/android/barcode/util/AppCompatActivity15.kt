/*
 * Base activity that turns on edge-to-edge drawing and pads the window's content container by the
 * system-bar insets. The inset handling is installed again after every setContentView overload.
 * The bottom padding grows when the visible display frame suggests a soft keyboard is covering the
 * screen. On API 35 and later it also paints the container and, when that view has no background,
 * its first child; both colors here resolve to black.
 */
package org.calnenia.android.barcode.util

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children

open class AppCompatActivity15 : AppCompatActivity() {

    private fun resolveSystemBarsBgColor(): Int {
        return ResourcesCompat.getColor(resources, android.R.color.black, theme)
    }

    private fun resolveContentBgColor(): Int {
        return ResourcesCompat.getColor(resources, android.R.color.black, theme)
    }

    /**
     * Example: with measuredHeight 2000, frame bottom 1200, frame top 80 and inset bottom 48, 800
     * > 300, so the result is 2000 - 1200 - 80 + 48 = 768; with frame bottom 1950, 50 < 300 gives
     * just 48.
     */
    private fun calculateBottomMargin(contentContainer: ViewGroup, insets: Insets): Int {
        val displayFrame = Rect()
        contentContainer.getWindowVisibleDisplayFrame(displayFrame)
        // An unfilled frame would make the keyboard test meaningless, so only the bar inset is
        // used.
        if (displayFrame.bottom < 1) {
            // may not be ready yet
            return insets.bottom
        }
        val screenHeight = contentContainer.measuredHeight
        // A gap of more than 15% of the container height below the visible frame is treated as a
        // keyboard.
        return if (screenHeight - displayFrame.bottom > screenHeight * 0.15) {
            // keyboard
            screenHeight - displayFrame.bottom - displayFrame.top + insets.bottom
        } else insets.bottom
    }

    private fun edgeToEdgeFitContentToSystemBars() {
        // fit content to system bars
        val contentContainer = findViewById<ViewGroup>(android.R.id.content)
        // A view holds one such listener, so a repeated setContentView replaces it rather than
        // stacking another.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val insetBottom = calculateBottomMargin(contentContainer, insets)
            view.setPadding(insets.left, insets.top, insets.right, insetBottom)
            // Consuming the insets stops child views from receiving them and padding a second
            // time.
            WindowInsetsCompat.CONSUMED
        }
        // set background colors and apply content color to first content view if no background was set
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            contentContainer.setBackgroundColor(systemBarsBgColor)
            val contentView = contentContainer.children.firstOrNull()
            if (contentView != null && contentView.background == null) {
                contentView.setBackgroundColor(contentBgColor)
            }
        }
    }

    /**
     * The first read happens in onCreate before super.onCreate, so these need resources and theme
     * to be usable at that point.
     */
    private val systemBarsBgColor by lazy { resolveSystemBarsBgColor() }

    private val contentBgColor by lazy { resolveContentBgColor() }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        edgeToEdgeFitContentToSystemBars()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        edgeToEdgeFitContentToSystemBars()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        edgeToEdgeFitContentToSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate so the window is set up for edge-to-edge drawing before
        // any content is set.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(systemBarsBgColor),
        )
        super.onCreate(savedInstanceState)
    }
}
