package org.calnenia.android.barcode.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view on which the live barcode scanner draws over the camera preview. Lengths measured in
 * the camera image are turned into view pixels by [scale]; with no camera preview on this view,
 * image and view pixels are the same.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val widthScaleFactor = 1.0f

    fun scale(imagePixel: Float): Float = imagePixel * widthScaleFactor
}
