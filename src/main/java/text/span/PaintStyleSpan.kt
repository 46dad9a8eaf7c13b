package text.span

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import drawing.DrawStyle
import drawing.FillStyle
import drawing.StrokeStyle
import graphics.StrokeCap
import graphics.StrokeJoin

/**
 * Applies the given DrawStyle to a text paint: fill, or stroke with width, miter, join and cap.
 */
class PaintStyleSpan(
    private val style: DrawStyle
) : CharacterStyle(), UpdateAppearance {

    /**
     * Cap values that match none of butt, round or square fall back to BUTT.
     */
    private fun toStrokeCap(cap: Int): Paint.Cap {
        val strokeCap = StrokeCap

        return if (StrokeCap.matches(cap, strokeCap.butt())) {
            Paint.Cap.BUTT
        } else if (StrokeCap.matches(cap, strokeCap.round())) {
            Paint.Cap.ROUND
        } else if (StrokeCap.matches(cap, strokeCap.square())) {
            Paint.Cap.SQUARE
        } else Paint.Cap.BUTT
    }

    /**
     * Join values that match none of miter, round or bevel fall back to MITER.
     */
    private fun toStrokeJoin(join: Int): Paint.Join {
        val strokeJoin = StrokeJoin
        return if (StrokeJoin.matches(join, strokeJoin.miter())) {
            Paint.Join.MITER
        } else if (StrokeJoin.matches(join, strokeJoin.round())) {
            Paint.Join.ROUND
        } else if (StrokeJoin.matches(join, strokeJoin.bevel())) {
            Paint.Join.BEVEL
        } else Paint.Join.MITER
    }

    /**
     * A null paint is left untouched.
     */
    override fun updateDrawState(tp: TextPaint?) {
        tp?.run {
            when (this@PaintStyleSpan.style) {
                FillStyle -> {
                    // Only the style changes here; stroke settings already on the paint stay as
                    // they are.
                    this.style = Paint.Style.FILL
                }
                is StrokeStyle -> {
                    val strokeStyle = this@PaintStyleSpan.style
                    this.style = Paint.Style.STROKE
                    strokeWidth = strokeStyle.width
                    strokeMiter = strokeStyle.miter
                    strokeJoin = toStrokeJoin(strokeStyle.join)
                    strokeCap = toStrokeCap(strokeStyle.cap)
                    // the dash effect is read but not applied to the paint
                    strokeStyle.dashEffect()
                    // Clearing pathEffect drops any effect already set on this paint.
                    pathEffect = null
                }
            }
        }
    }
}
