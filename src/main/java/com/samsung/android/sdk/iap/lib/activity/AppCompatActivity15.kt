package com.samsung.android.sdk.iap.lib.activity

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children

/**
 * Base activity: colors the system bars and fits the content to them in edge-to-edge mode.
 */
open class AppCompatActivity15 : AppCompatActivity() {

    private val systemBarsBgColor by lazy { ResourcesCompat.getColor(resources, android.R.color.black, theme) }

    private val contentBgColor by lazy { ResourcesCompat.getColor(resources, android.R.color.white, theme) }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        // Fitting runs after super, so the content container and its first child already exist.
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

    private fun calculateBottomMargin(
        contentContainer: ViewGroup,
        insets: Insets,
    ): Int {
        val containerBounds = Rect()
        contentContainer.getWindowVisibleDisplayFrame(containerBounds)

        return if (containerBounds.bottom < 1) { // no usable visible frame reported
            insets.bottom
        } else {
            // Before the first measure this is 0, so the check below fails and only the inset is
            // used.
            val totalScreenHeight = contentContainer.measuredHeight
            // If more than 15% of the container lies below the visible frame, pad by that hidden
            // part. E.g. height 2000, frame top 100, bottom 1500, inset 48: 500 > 300, so 2000 -
            // 1500 - 100 + 48 = 448.
            if ((totalScreenHeight - containerBounds.bottom) > (totalScreenHeight * 0.15)) {
                // the visible frame is notably shorter than the container → e.g. the keyboard is open
                totalScreenHeight - containerBounds.bottom - containerBounds.top + insets.bottom
            } else {
                // otherwise only the bottom system bar inset is needed
                insets.bottom
            }
        }
    }

    private fun edgeToEdgeFitContentToSystemBars() {
        // pad the content container by the system bar insets
        val contentContainer = findViewById<ViewGroup>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                insets.left,
                insets.top,
                insets.right,
                calculateBottomMargin(contentContainer, insets), // margin-bottom may be necessary
            )
            // Consuming the insets stops child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // nothing more needed here, because enableEdgeToEdge(...) already colors the system bars
        } else {
            // on Android 15 and higher the top-level ViewGroup (as system bars color) and the top-level view (as content background color) are colored here
            contentContainer.setBackgroundColor(systemBarsBgColor)
            contentContainer.children.firstOrNull()?.let { topViewOfContent ->
                if (topViewOfContent.background == null) {
                    // Only a missing background is filled, so a layout's own background is kept.
                    topViewOfContent.setBackgroundColor(contentBgColor)
                }
            }
        }
    }

    /**
     * Edge-to-edge is set before super.onCreate, so before any subclass calls setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // edge-to-edge with a dark status bar style in the system bars color
        enableEdgeToEdge(SystemBarStyle.dark(systemBarsBgColor))

        super.onCreate(savedInstanceState)
    }

}
