/*
 * A text span that draws characters with a Compose DrawStyle by copying it onto the Android
 * TextPaint each time the text is drawn. Fill switches the paint to filled glyphs; Stroke switches
 * it to outlines and maps width, miter, join, cap and dash effect to their android.graphics
 * counterparts through the two private converters. As an UpdateAppearance span it changes only
 * appearance, not layout.
 */
package text.span

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

class PaintStyleSpan(
    private val style: DrawStyle
) : CharacterStyle(), UpdateAppearance {

    private fun toStrokeCap(cap: StrokeCap): Paint.Cap {
        // Any StrokeCap other than the three known values falls back to BUTT.
        return if (cap == StrokeCap.Butt) {
            Paint.Cap.BUTT
        } else if (cap == StrokeCap.Round) {
            Paint.Cap.ROUND
        } else if (cap == StrokeCap.Square) {
            Paint.Cap.SQUARE
        } else Paint.Cap.BUTT
    }

    private fun toStrokeJoin(join: StrokeJoin): Paint.Join {
        // Any StrokeJoin other than the three known values falls back to MITER.
        return if (join == StrokeJoin.Miter) {
            Paint.Join.MITER
        } else if (join == StrokeJoin.Round) {
            Paint.Join.ROUND
        } else if (join == StrokeJoin.Bevel) {
            Paint.Join.BEVEL
        } else Paint.Join.MITER
    }

    override fun updateDrawState(tp: TextPaint?) {
        // A null paint is ignored.
        tp?.run {
            // Any DrawStyle other than Fill or Stroke matches no branch and leaves the paint
            // unchanged.
            when (this@PaintStyleSpan.style) {
                Fill -> {
                    this.style = Paint.Style.FILL
                }
                is Stroke -> {
                    // Inside run, a plain style means the paint's own property, so the span's
                    // style needs the label.
                    val strokeStyle = this@PaintStyleSpan.style
                    this.style = Paint.Style.STROKE
                    strokeWidth = strokeStyle.width
                    strokeMiter = strokeStyle.miter
                    strokeJoin = toStrokeJoin(strokeStyle.join)
                    strokeCap = toStrokeCap(strokeStyle.cap)
                    // the dash effect is applied to the paint
                    // A null pathEffect clears any effect already set on this paint.
                    pathEffect = strokeStyle.pathEffect?.asAndroidPathEffect()
                }
            }
        }
    }
}
