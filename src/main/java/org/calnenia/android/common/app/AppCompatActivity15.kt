/*
 * Shared base activity that draws edge to edge and keeps content clear of the system bars by
 * padding the android.R.id.content container with their insets. Every setContentView overload
 * calls the parent first and then reattaches the inset listener to the new content. The bottom
 * padding switches to a keyboard-sized value when the visible window frame ends well above the
 * container's bottom. On API 35 and later the container takes primary_dark and an unpainted first
 * child takes white.
 */
package org.calnenia.android.common.app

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
import org.calnenia.android.common.R

open class AppCompatActivity15 : AppCompatActivity() {

    private fun resolveSystemBarsBgColor(): Int {
        return ResourcesCompat.getColor(resources, R.color.primary_dark, theme)
    }

    private fun resolveContentBgColor(): Int {
        return ResourcesCompat.getColor(resources, android.R.color.white, theme)
    }

    /**
     * Example: height 1600, frame bottom 900, top 60 and inset bottom 0 give 700 > 240, so 1600 -
     * 900 - 60 + 0 = 640; a frame bottom of 1500 gives 100 < 240, so the result is 0.
     */
    private fun calculateBottomMargin(contentContainer: ViewGroup, insets: Insets): Int {
        val displayFrame = Rect()
        contentContainer.getWindowVisibleDisplayFrame(displayFrame)
        // Before layout the frame can still be empty, so the bar inset alone is returned.
        if (displayFrame.bottom < 1) {
            // may not be ready yet
            return insets.bottom
        }
        val screenHeight = contentContainer.measuredHeight
        return if (screenHeight - displayFrame.bottom > screenHeight * 0.15) {
            // keyboard
            screenHeight - displayFrame.bottom - displayFrame.top + insets.bottom
        } else {
            insets.bottom
        }
    }

    private fun edgeToEdgeFitContentToSystemBars() {
        val contentContainer = findViewById<ViewGroup>(android.R.id.content)
        // Setting this again replaces the previous listener on the same container, so each call
        // leaves one listener.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars(),
            )
            val insetBottom = calculateBottomMargin(contentContainer, insets)
            view.setPadding(insets.left, insets.top, insets.right, insetBottom)
            // Returning CONSUMED keeps the insets from reaching children, so only the container is
            // padded.
            WindowInsetsCompat.CONSUMED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            contentContainer.setBackgroundColor(systemBarsBgColor)
            // Only a child without a background is painted, so a layout's own background is kept.
            val contentView = contentContainer.children.firstOrNull()
            if (contentView != null && contentView.background == null) {
                contentView.setBackgroundColor(contentBgColor)
            }
        }
    }

    /**
     * The value is resolved lazily on first use, which is in onCreate ahead of super.onCreate.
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
        // The status bar gets the dark style with primary_dark; the navigation bar keeps the
        // library default.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                systemBarsBgColor,
            ),
        )
        super.onCreate(savedInstanceState)
    }
}
