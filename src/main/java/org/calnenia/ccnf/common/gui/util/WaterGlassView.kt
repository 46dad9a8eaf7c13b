/*
 * Draws a trapezoid water glass in which a second, empty-coloured trapezoid covers the unfilled
 * part. Both paths are built in a fixed 100 by 200 coordinate space, and PathShape scales them to
 * the drawable bounds. setFillLevel clamps the level, rebuilds both drawables and invalidates the
 * view. onDraw paints the whole glass first and then paints the empty part over it.
 */
package org.calnenia.ccnf.common.gui.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import org.calnenia.ccnf.common.R

class WaterGlassView(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs, 0, 0) {

    /** the current fill level in % between min and max fill level */
    private var fillLevel = MIN_FILL_LEVEL

    @ColorInt
    private val glassColor = ContextCompat.getColor(context, R.color.water_glass_blue)
    @ColorInt
    private val emptyColor = ContextCompat.getColor(context, R.color.water_glass_empty)

    // fields initialized in updateShapes
    private lateinit var glassShape: ShapeDrawable
    private lateinit var emptyPartOfGlassShape: ShapeDrawable

    /**
     * Runs after glassColor and emptyColor are assigned, because properties and init blocks run in
     * declaration order; onSizeChanged and onDraw rely on the shapes existing.
     */
    init {
        updateShapes()
    }

    fun setFillLevel(fillLevel: Double) {
        this.fillLevel = fillLevel.coerceIn(MIN_FILL_LEVEL, MAX_FILL_LEVEL)
        updateShapes()
        invalidate()
    }

    private fun updateShapes() {
        val glassPath = Path()
        glassPath.moveTo(0f, 0f)
        glassPath.lineTo(WIDTH_TOP, 0f)
        // The bottom edge spans x 25 to 75, a width of 50, which equals WIDTH_BOTTOM.
        glassPath.lineTo(WIDTH_TOP - BOTTOM_LEFT, HEIGHT)
        glassPath.lineTo(BOTTOM_LEFT, HEIGHT)
        glassPath.lineTo(0f, 0f)

        // emptyX moves the empty part's bottom corners outward along the slanted sides as the
        // level rises. At 50%, emptyX = 25 * 0.5 = 12.5 and emptyY = 195 - 190 * 0.5 = 100, so the
        // corners sit at x 82.5 and 17.5. At 100% the region flattens onto y = BORDER.
        val emptyX = ((WIDTH_TOP - WIDTH_BOTTOM) / 2.0 * fillLevel / MAX_FILL_LEVEL).toFloat()
        val emptyY = (HEIGHT - BORDER - (HEIGHT - 2 * BORDER) * fillLevel / MAX_FILL_LEVEL).toFloat()
        val emptyPath = Path().apply {
            moveTo(BORDER, BORDER)
            lineTo(WIDTH_TOP - BORDER, BORDER)
            lineTo(WIDTH_TOP - BORDER - BOTTOM_LEFT + emptyX, emptyY)
            lineTo(BOTTOM_LEFT + BORDER - emptyX, emptyY)
            lineTo(BORDER, BORDER)
        }

        // A new ShapeDrawable starts with empty bounds, and onSizeChanged does not run when only
        // the fill changes. The old bounds are therefore carried over; on the first call from init
        // there are none.
        val oldBounds = if (this::glassShape.isInitialized) glassShape.bounds else null

        glassShape = ShapeDrawable(PathShape(glassPath, WIDTH_TOP, HEIGHT)).apply {
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.isAntiAlias = true
            paint.strokeWidth = STROKE_WIDTH
            paint.color = glassColor
        }
        emptyPartOfGlassShape = ShapeDrawable(PathShape(emptyPath, WIDTH_TOP, HEIGHT)).apply {
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.isAntiAlias = true
            paint.strokeWidth = STROKE_WIDTH
            paint.color = emptyColor
        }

        if (oldBounds != null) {
            glassShape.bounds = oldBounds
            emptyPartOfGlassShape.bounds = oldBounds
        }
    }

    override fun onDraw(canvas: Canvas) {
        glassShape.draw(canvas)
        // only draw empty part if we do not have 100% fill level
        if (fillLevel < MAX_FILL_LEVEL) {
            emptyPartOfGlassShape.draw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Uses the full view size, so the glass stretches to the view's aspect ratio.
        glassShape.setBounds(0, 0, w, h)
        emptyPartOfGlassShape.setBounds(0, 0, w, h)
    }

    private companion object {
        /** min fill level in % */
        private const val MIN_FILL_LEVEL = 0.0

        /** max fill level in % */
        private const val MAX_FILL_LEVEL = 100.0

        private const val HEIGHT = 200f
        private const val WIDTH_TOP = 100f
        private const val WIDTH_BOTTOM = 50f
        private const val BOTTOM_LEFT = 25f
        private const val BORDER = 5f
        private const val STROKE_WIDTH = 1f
    }

}
